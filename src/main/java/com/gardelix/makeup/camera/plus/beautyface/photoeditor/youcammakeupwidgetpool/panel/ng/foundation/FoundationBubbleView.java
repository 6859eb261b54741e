/*
 * A frame that signals its FoundationBubbleUnit once it has been visible for three seconds, or
 * when it is tapped. Becoming visible restarts the timer and any other visibility cancels it; the
 * idle callback does nothing while unit is null.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.foundation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The cushion brand's speech bubble. A few seconds after it shows, or on a tap, it tells its
 * {@link FoundationBubbleUnit} that it went idle.
 */
public class FoundationBubbleView extends FrameLayout {
    private static final long IDLE_DELAY_MILLIS = 3000;

    FoundationBubbleUnit unit;
    /** Where the unit posts its own timed callbacks. */
    final View callbackHost = this;

    private final Runnable idle = new Runnable() {
        @Override
        public void run() {
            if (unit != null) {
                unit.onBubbleIdle();
            }
        }
    };

    public FoundationBubbleView(Context context) {
        this(context, null);
    }

    public FoundationBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> idle.run());
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility changes of ancestors also arrive here and are ignored, so only this view's
        // own showing and hiding drive the timer.
        if (changedView != this) {
            return;
        }
        // Cleared first, so showing again restarts the full delay instead of queuing a second
        // call.
        removeCallbacks(idle);
        if (visibility == View.VISIBLE) {
            postDelayed(idle, IDLE_DELAY_MILLIS);
        }
    }
}
