/*
 * Builds a FrameLayout subclass whose touches go first to a caller-supplied GestureDetector, and
 * keeps an expanded flag that transitions report to a listener. The constructor takes one object
 * that is both the Activity used as the layout's context and the transition listener. Callers
 * fetch the layout with getDragLayout, create a transition with newTransition, optionally chain
 * withAnimation, and call start to push the current expanded value to the listener. Static helpers
 * convert the bottom gap to pixels and test whether a Uri uses the scheme held in the app's string
 * resource.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.pip;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

/**
 * The picture-in-picture camera panel of a web page: a draggable layout over the page that
 * expands to the camera and collapses back, telling its listener each change.
 */
public class CameraPanelUIControl {
    /** Gap kept under the collapsed panel, in pixels. */
    private static final int BOTTOM_MARGIN_DP = 48;

    /** The layout that holds the dragged camera view. */
    public static class DragLayout extends FrameLayout {
        /**
         * May be null; onTouchEvent then goes straight to FrameLayout's own handling.
         */
        private final GestureDetector gestureDetector;
        private View draggedView;

        DragLayout(Context context, GestureDetector gestureDetector) {
            super(context);
            this.gestureDetector = gestureDetector;
        }

        public View getDraggedView() {
            // Falls back to the layout itself when no separate dragged view is set, so callers
            // never get null.
            return draggedView != null ? draggedView : this;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The detector sees each event first; when it reports the event consumed,
            // FrameLayout's handling is skipped for that event.
            return (gestureDetector != null && gestureDetector.onTouchEvent(event)) || super.onTouchEvent(event);
        }
    }

    /** A change of the panel between expanded and collapsed. */
    public class CameraPanelTransition {
        private boolean animated = true;

        public CameraPanelTransition withAnimation(boolean animated) {
            this.animated = animated;
            return this;
        }

        /** Shows the panel's current state again (at once when not animated) and tells the listener. */
        public void start() {
            if (listener != null) {
                // Reports the outer control's expanded flag as it stands when start runs, read
                // directly through this inner class.
                listener.onPanelExpandChanged(expanded);
            }
        }

        /** Told when the panel expands or collapses. */
        public interface Listener {
            void onPanelExpandChanged(boolean isExpanded);
        }
    }

    private final DragLayout dragLayout;
    private final CameraPanelTransition.Listener listener;
    private CameraPanelCallback callback;
    private boolean expanded;
    private boolean paused;

    /**
     * The intersection bound forces the activity to implement the listener, so one argument serves
     * as both layout context and listener.
     */
    public <A extends Activity & CameraPanelTransition.Listener> CameraPanelUIControl(A activity, GestureDetector gestureDetector) {
        this.listener = activity;
        this.dragLayout = new DragLayout(activity, gestureDetector);
    }

    public static int getBottomMargin() {
        // Converts the dp constant with the display density and rounds, so 2.0 gives 96 pixels and
        // 1.5 gives 72.
        return Math.round(BOTTOM_MARGIN_DP * Globals.getAppContext().getResources().getDisplayMetrics().density);
    }

    /** Links of this app's own scheme open in the panel. */
    public static boolean isSupportedUri(Uri uri) {
        // A null Uri, a null scheme or a different scheme yields false, and the comparison is
        // case-sensitive.
        return uri != null && Globals.getAppContext().getString(R.string.appscheme).equals(uri.getScheme());
    }

    public void setCallback(CameraPanelCallback callback) {
        this.callback = callback;
    }

    public DragLayout getDragLayout() {
        return dragLayout;
    }

    public CameraPanelTransition newTransition() {
        return new CameraPanelTransition();
    }

    public void onPause() {
        paused = true;
    }
}
