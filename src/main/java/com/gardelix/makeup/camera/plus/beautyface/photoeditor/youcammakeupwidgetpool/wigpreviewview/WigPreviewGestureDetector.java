/*
 * Detects a horizontal swipe from raw touch events: ACTION_DOWN records the x position, and
 * ACTION_UP fires the listener when the finger has travelled at least 48 dp sideways, whatever its
 * vertical travel.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.wigpreviewview;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.MotionEvent;

/**
 * Reports a horizontal swipe: a touch that is lifted at least 48 dp left or right of where it went
 * down.
 */
public class WigPreviewGestureDetector {

    public interface GestureListener {
        void onGestureEvent(MotionEvent e);
    }

    private final float swipeDistance;
    private GestureListener listener;
    private float downX;

    public WigPreviewGestureDetector(Resources resources) {
        // Converted once to pixels; at density 2 the threshold is 96 px, so a lift 100 px to
        // either side fires.
        swipeDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, resources.getDisplayMetrics());
    }

    public void setGestureListener(GestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                // Claiming the down event lets a caller that returns this result from a view's
                // onTouchEvent keep receiving the rest of the gesture.
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) >= swipeDistance && listener != null) {
                    listener.onGestureEvent(event);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
