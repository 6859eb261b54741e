// Replaces the BeautyCircle top bar: a title, an optional title editor and buttons that report to registered callbacks.
package com.cyberlink.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TopBarFragment extends Fragment {
    public enum ButtonType {
        DEFAULT, NONE
    }

    public interface TopBarCallback {
        void onLeftBtnClick();

        void onLeftSubBtnClick();

        void onRightBtnClick(View view);

        void onRightSubBtnClick(View view);

        void onExpandStateChange(View view, boolean isExpanded);

        void onTitleClick();

        void onTitleChange(String title);

        String getTitle(String defaultTitle);
    }

    private final List<TopBarCallback> callbacks = new CopyOnWriteArrayList<>();
    private TextView titleView;
    private EditText titleEditor;
    private ImageButton leftButton;
    private CharSequence title = "";
    private int mode;
    private int backButtonPolicy;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout bar = new LinearLayout(inflater.getContext());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        leftButton = new ImageButton(inflater.getContext());
        leftButton.setOnClickListener(v -> {
            for (TopBarCallback callback : callbacks) {
                callback.onLeftBtnClick();
            }
        });
        titleView = new TextView(inflater.getContext());
        titleView.setText(title);
        titleView.setOnClickListener(v -> {
            for (TopBarCallback callback : callbacks) {
                callback.onTitleClick();
            }
        });
        titleEditor = new EditText(inflater.getContext());
        titleEditor.setVisibility(View.GONE);
        bar.addView(leftButton);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(titleEditor, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return bar;
    }

    public void registerCallback(TopBarCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(TopBarCallback callback) {
        callbacks.remove(callback);
    }

    public void setTitle(CharSequence text) {
        title = text != null ? text : "";
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /** 0 shows the back button, other values hide it. */
    public void setBackButtonPolicy(int policy) {
        backButtonPolicy = policy;
        if (leftButton != null) {
            leftButton.setVisibility(policy == 0 ? View.VISIBLE : View.GONE);
        }
    }

    public int getBackButtonPolicy() {
        return backButtonPolicy;
    }

    public void setupButtons(int flags, ButtonType type, int leftRes, int rightRes) {
        if (leftButton != null) {
            if (leftRes != 0) {
                leftButton.setImageResource(leftRes);
            }
            leftButton.setVisibility(type == ButtonType.NONE ? View.GONE : View.VISIBLE);
        }
    }

    /** Shows or hides the title editor and returns it. */
    public View showTitleEditor(boolean show) {
        if (titleEditor == null) {
            titleEditor = new EditText(getActivity());
        }
        titleEditor.setVisibility(show ? View.VISIBLE : View.GONE);
        if (titleView != null) {
            titleView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        return titleEditor;
    }

    public void setTitleEditorText(String text) {
        if (titleEditor != null) {
            titleEditor.setText(text);
        }
    }

    public void reset() {
        setTitle("");
        mode = 0;
        setBackButtonPolicy(0);
        showTitleEditor(false);
    }
}
