// Replaces the BeautyCircle bottom tab bar: a row of tab buttons reporting clicks.
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import java.util.EnumMap;
import java.util.Map;

public class BottomBarFragment extends Fragment {
    public enum Tab {
        Home, Search, Add, Shop, Notifications, Me
    }

    public interface OnTabClickListener {
        /** @return false when the click was not handled */
        boolean onTabClicked(Tab tab);
    }

    /** Set when the last tab change came from the user's click. */
    public boolean clickedByUser;
    private final Map<Tab, Button> buttons = new EnumMap<>(Tab.class);
    private OnTabClickListener listener;
    private Tab selected = Tab.Add;
    private Runnable launcherCameraAction;
    private Runnable launcherRefreshAction;
    private boolean launcherTab;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout bar = new LinearLayout(inflater.getContext());
        for (Tab tab : Tab.values()) {
            Button button = new Button(inflater.getContext());
            button.setText(tab.name());
            button.setOnClickListener(v -> onTabClick(tab));
            buttons.put(tab, button);
            bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        refresh();
        return bar;
    }

    private void onTabClick(Tab tab) {
        if (launcherTab && tab == Tab.Add && selected == Tab.Add) {
            if (launcherRefreshAction != null) {
                launcherRefreshAction.run();
            }
            return;
        }
        clickedByUser = true;
        if (listener == null || listener.onTabClicked(tab)) {
            selectTab(tab, false);
        }
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.listener = listener;
    }

    /** The Add tab is the app's launcher: tapping it again refreshes, its camera action opens the camera. */
    public void setupLauncherTab(boolean enabled, Runnable cameraAction, Runnable refreshAction) {
        launcherTab = enabled;
        launcherCameraAction = cameraAction;
        launcherRefreshAction = refreshAction;
    }

    public void selectTab(Tab tab, boolean fromCode) {
        selected = tab;
        if (fromCode) {
            clickedByUser = false;
        }
        refresh();
    }

    public Tab getSelectedTab() {
        return selected;
    }

    public void refresh() {
        for (Map.Entry<Tab, Button> entry : buttons.entrySet()) {
            entry.getValue().setSelected(entry.getKey() == selected);
        }
    }
}
