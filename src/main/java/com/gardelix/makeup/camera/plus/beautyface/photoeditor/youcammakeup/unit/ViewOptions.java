package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.view.View;
import android.view.Window;

import w.dialogs.OnBackPressedListener;

/**
 * A busy session that can also be set up with views, a dialog, a mode and visibility.
 */
public interface ViewOptions extends BusySession {
    /**
     * Ignores every setting, and closing it does nothing.
     */
    ViewOptions NO_OP = new ViewOptions() {
        @Override
        public void setMode(int mode) {
        }

        @Override
        public void setAnchorView(View anchorView) {
        }

        @Override
        public void setWindowCallback(Window.Callback windowCallback) {
        }

        @Override
        public void setViews(Iterable<View> views) {
        }

        @Override
        public void setDialog(OnBackPressedListener dialog) {
        }

        @Override
        public void setVisible(boolean visible) {
        }

        @Override
        public void close() {
        }
    };

    void setMode(int viewMode);

    void setAnchorView(View anchorView);

    void setWindowCallback(Window.Callback windowCallback);

    void setViews(Iterable<View> views);

    void setDialog(OnBackPressedListener dialog);

    void setVisible(boolean visible);

    /**
     * The views the busy state leaves usable. Only the views given to {@link #setViews} are
     * disabled, so these need no change.
     */
    default void setExcludedViews(Iterable<View> views) {
    }

    /** Whether back cancels the busy state; the same switch as {@link #setVisible}. */
    default void setCancelable(boolean cancelable) {
        setVisible(cancelable);
    }
}
