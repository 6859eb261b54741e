/*
 * Detects a single tap inside the viewer's watermark click rectangle and reports it through a
 * TapCallback. For each event, onTouch first refreshes the rectangle from the view and then feeds
 * the event to a GestureDetector whose inner listener reads that rectangle. The listener records
 * the down point, a scrolled flag and the long-press flag that it shares with the outer class.
 * Nothing is claimed while the watermark toolbar state is disabled.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer;

import android.content.Context;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.WatermarkToolbar;

public class TouchHandler implements PanZoomViewer.TouchListener {
    private final TapCallback callback;
    private final GestureDetector gestureDetector;
    private final TapGestureListener tapListener;
    private final int touchSlopSquared;
    private boolean longPressed;
    private RectF watermarkRect;
    public static interface TapCallback {
        public void onTap();
    }
    private static final TapCallback noOpCallback = new TapCallback() {
        @Override
        public void onTap() {
        }
    };
    public TouchHandler(TapCallback tapCallback) {
        Context context = Globals.getInstance();
        // Converts 5 dip to whole pixels. At density 3 this gives 15 px, so the squared slop is
        // 225 and no square root is needed later.
        int touchSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f,
                context.getResources().getDisplayMetrics());
        this.touchSlopSquared = touchSlop * touchSlop;

        this.tapListener = new TapGestureListener();
        this.gestureDetector = new GestureDetector(context, tapListener);
        // Substituting a no-op callback for null lets onSingleTapConfirmed call onTap without a
        // null check.
        this.callback = tapCallback == null ? noOpCallback : tapCallback;
    }

    @Override
    public boolean onTouch(final PanZoomViewer view, MotionEvent event, ImageViewer.ViewerTouchInfo info) {
        if (WatermarkToolbar.WatermarkToolbarState.isDisabled()) {
            return false;
        }
        // This must run before onTouchEvent, because onDown and onSingleTapConfirmed read
        // watermarkRect during that call.
        watermarkRect = view.getWatermarkClickRect();
        boolean handled = gestureDetector.onTouchEvent(event);
        // A move the detector left unclaimed is still claimed while the finger stays within the
        // slop of the down point.
        if (!handled && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            handled = tapListener.isWithinTapSlop(event.getX(), event.getY());
        }
        // After a long press every event is declined, even one the detector handled.
        return longPressed ? false : handled;
    }

    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        private float downX;
        private float downY;
        private boolean scrolled;

        private boolean isWithinTapSlop(float x, float y) {
            // A coordinate of -1 counts as no recorded press, so nothing is within slop.
            if (downX == -1 || downY == -1) {
                return false;
            }
            // Offsets are truncated toward zero. A move of (3.7, -2.2) gives 9 + 4 = 13, which is
            // under 225 and so stays within slop.
            int dx = (int) (downX - x);
            int dy = (int) (downY - y);
            return (dx * dx + dy * dy < touchSlopSquared);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // A down with more than one pointer leaves the previous press state untouched.
            if (e.getPointerCount() > 1) {
                return false;
            }
            downX = e.getX();
            downY = e.getY();
            scrolled = false;
            longPressed = false;
            // Only claim the event stream when the press starts inside the watermark area.
            return watermarkRect.contains(downX, downY);
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2,
                                float distanceX, float distanceY) {
            if (!isWithinTapSlop(event2.getX(), event2.getY())) {
                // If the scroll gesture moves outside of the touch tolerance, then we won't
                // consider this to be a tap gesture.
                scrolled = true;
                return false;
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // onTouch reads this flag to decline events until the next single-pointer down clears
            // it.
            longPressed = true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Once the finger has left the slop, a later tap confirmation no longer counts as a
            // tap.
            if (scrolled) {
                return false;
            } else {
                float x = event.getX();
                float y = event.getY();
                if (watermarkRect.contains(x, y)) {
                    callback.onTap();
                    return true;
                } else {
                    return false;
                }
            }
        }
    }
}
