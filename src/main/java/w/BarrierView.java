/*
 * Overlay view that hands every touch it receives to a listener, together with a flag saying
 * whether the touch lies inside the target view's visible area. The listener's answer becomes the
 * onTouchEvent result, so false on ACTION_DOWN leaves the gesture to the views below.
 */
package w;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent overlay that reports touches to a listener, telling it whether the touch fell on the
 * target view. A touch the listener does not consume passes on to the views below.
 */
public class BarrierView extends View {

    /** Returns true to consume the touch; {@code onTarget} is true when it hit the target view. */
    public interface OnBarrierTouchListener {
        boolean onBarrierTouch(View view, MotionEvent event, boolean onTarget);
    }

    private View targetView;
    private OnBarrierTouchListener listener;

    public BarrierView(Context context) {
        super(context);
    }

    public BarrierView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarrierView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTargetView(View targetView) {
        this.targetView = targetView;
    }

    public void setOnBarrierTouchListener(OnBarrierTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener nothing is consumed and every touch passes through.
        return listener != null && listener.onBarrierTouch(this, event, isOnTarget(event));
    }

    private boolean isOnTarget(MotionEvent event) {
        // A missing, invisible or gone target, or one with no visible area, never counts as hit.
        if (targetView == null || targetView.getVisibility() != VISIBLE) {
            return false;
        }
        Rect bounds = new Rect();
        if (!targetView.getGlobalVisibleRect(bounds)) {
            return false;
        }
        // The raw touch point is rounded and tested against the rectangle from
        // getGlobalVisibleRect.
        return bounds.contains(Math.round(event.getRawX()), Math.round(event.getRawY()));
    }
}
