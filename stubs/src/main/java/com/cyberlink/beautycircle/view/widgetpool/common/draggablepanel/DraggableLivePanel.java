// Replaces the BeautyCircle floating live panel: a layout that can be scaled down, moved, and animated.
package com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class DraggableLivePanel extends FrameLayout {
    public interface AnimationCompleteCallback {
        void onAnimationComplete();
    }

    private AnimationCompleteCallback animationCompleteCallback;
    private float xScaleRatio = 1f;
    private float yScaleRatio = 1f;
    private GestureDetector gestureDetector;

    public DraggableLivePanel(Context context) {
        super(context);
    }

    public DraggableLivePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationCompleteCallback(AnimationCompleteCallback callback) {
        animationCompleteCallback = callback;
    }

    /** Touches on the panel go to this detector first. */
    public void setGestureDetector(GestureDetector detector) {
        gestureDetector = detector;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    public float getXScaleRatio() {
        return xScaleRatio;
    }

    public float getYScaleRatio() {
        return yScaleRatio;
    }

    public void setScaleRatio(float x, float y) {
        xScaleRatio = x;
        yScaleRatio = y;
    }

    /** Moves the panel's content so its top-left corner is at (x, y). */
    public void moveTo(int x, int y) {
        setVisibility(VISIBLE);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setPivotX(0f);
            getChildAt(i).setPivotY(0f);
            getChildAt(i).setScaleX(xScaleRatio);
            getChildAt(i).setScaleY(yScaleRatio);
            getChildAt(i).setTranslationX(x);
            getChildAt(i).setTranslationY(y);
        }
    }

    /** Plays the panel's entry animation and reports when it has ended. */
    public void startPanelAnimation() {
        animate().alpha(1f).setDuration(300).withEndAction(() -> {
            if (animationCompleteCallback != null) {
                animationCompleteCallback.onAnimationComplete();
            }
        }).start();
    }
}
