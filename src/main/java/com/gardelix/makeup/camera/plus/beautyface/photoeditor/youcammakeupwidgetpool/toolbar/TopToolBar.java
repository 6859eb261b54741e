package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.BeautifierTaskSource;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * The editor's top bar (fragment in R.id.topToolBar). Its buttons are disabled while the shown
 * panel works; the panel's pending beautifier task is reached through it.
 */
public class TopToolBar extends Fragment {
    private boolean buttonsEnabled = true;
    private ImageButton backButton;

    /** The top bar of the host's activity, or null when there is none. */
    public static TopToolBar of(Fragment host) {
        FragmentManager fm = host.getFragmentManager();
        if (fm != null) {
            Fragment f = fm.findFragmentById(R.id.topToolBar);
            if (f instanceof TopToolBar) {
                return (TopToolBar) f;
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout bar = new LinearLayout(inflater.getContext());
        backButton = new ImageButton(inflater.getContext());
        backButton.setImageResource(android.R.drawable.ic_menu_revert);
        backButton.setOnClickListener(v -> {
            if (buttonsEnabled && getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        bar.addView(backButton);
        applyButtonsEnabled();
        return bar;
    }

    @Override
    public void onDestroyView() {
        backButton = null;
        super.onDestroyView();
    }

    public void setButtonsEnabled(boolean enabled) {
        buttonsEnabled = enabled;
        applyButtonsEnabled();
    }

    private void applyButtonsEnabled() {
        if (backButton != null) {
            backButton.setEnabled(buttonsEnabled);
        }
    }

    /** The buttons are off while a panel works. */
    public boolean isBusy() {
        return !buttonsEnabled;
    }

    /** The panel shown in the editor whose beautifier task the bar waits for, or null. */
    public BeautifierTaskSource getTaskSource() {
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return null;
        }
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof BeautifierTaskSource && fragment.isAdded() && !fragment.isHidden()) {
                return (BeautifierTaskSource) fragment;
            }
        }
        return null;
    }

    /**
     * Disables the buttons and gives the shown panel's pending beautifier task; a cancelled future
     * when no panel is shown. {@link #restoreButtons()} turns the buttons on again.
     */
    public ListenableFuture<BeautifierTaskInfo> finishPendingTask() {
        setButtonsEnabled(false);
        BeautifierTaskSource source = getTaskSource();
        return source != null ? source.getTaskInfoFuture() : Futures.<BeautifierTaskInfo>immediateCancelledFuture();
    }

    public void restoreButtons() {
        setButtonsEnabled(true);
    }
}
