/*
 * RelativeLayout with a switch that, while on, takes every touch away from its children and
 * consumes it itself; while off it behaves as a plain RelativeLayout.
 */
package w;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/** RelativeLayout that can keep touches from reaching its children. */
public class InterceptableRelativeLayout extends RelativeLayout {

    private boolean intercepted;

    public InterceptableRelativeLayout(Context context) {
        super(context);
    }

    public InterceptableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** While set, touches stop at this layout and its children get none. */
    public void setIntercepted(boolean intercepted) {
        this.intercepted = intercepted;
    }

    public boolean isIntercepted() {
        return intercepted;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting routes the rest of the gesture to this layout's onTouchEvent, and children
        // already tracking it receive ACTION_CANCEL.
        return intercepted || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming here keeps a blocked touch from bubbling on to the parent's handler.
        return intercepted || super.onTouchEvent(event);
    }
}
