/*
 * Shows a sliding ad card inside an activity's container view, plus a full-screen barrier view on
 * the window's decor view. Translations are fractions of the card's width, applied by one shared
 * update listener: show() slides it from 0 to -0.236, a click expands it to -1.0, and a later
 * non-down barrier touch brings it back to -0.236. After the slide-in, a pulse sequence can start
 * at most once per process, because a static flag turns it off when it plays or when any card is
 * clicked.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.utility.ResourceUtils;

import java.util.concurrent.TimeUnit;

import w.BarrierView;

public class OneOnOneAdView {
    private final ViewManager container;
    private final View adView;

    private final int bottomMarginRes;
    private final Drawable avatar;
    private final String text;
    private final Activity activity;
    private final Runnable onCollapse;
    private final Runnable onExpand;
    private final long delaySeconds;

    private volatile boolean expanded;
    private volatile boolean shown;

    /**
     * Static, so it spans all instances: once any card is clicked or a pulse plays, no card in the
     * process pulses again.
     */
    private static volatile boolean sPulseEnabled = true;
    /**
     * Swings between -0.236 and -0.336 of the width twice in 400 ms; its listeners are attached
     * only in startPulse and stripped in stopPulse.
     */
    private final ValueAnimator pulseAnimator = ValueAnimator.ofFloat(-0.236f, -0.336f, -0.236f, -0.336f, -0.236f).setDuration(400L);

    private final ValueAnimator.AnimatorUpdateListener translationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // Scales the animated fraction by the current width; for a 400 px card, -0.236 gives a
            // shift of -94.4 px to the left, and before layout a width of 0 leaves the card
            // unmoved.
            float value = (float) valueAnimator.getAnimatedValue();
            adView.setTranslationX(value * adView.getWidth());
        }
    };

    OneOnOneAdView(OneOnOneAdBuilder builder) {
        bottomMarginRes = builder.bottomMarginRes;
        activity = builder.activity;
        avatar = builder.avatar;
        text = builder.text;
        //noinspection ConstantConditions
        adView = activity.getLayoutInflater().inflate(builder.layoutRes, null);
        onCollapse = builder.onCollapse;
        onExpand = builder.onExpand;
        delaySeconds = builder.delaySeconds;
        //noinspection ConstantConditions
        container = (ViewManager) activity.findViewById(builder.containerId);
        setUpViews();
    }

    private void setUpViews() {
        TextView textView = adView.findViewById(R.id.oneOnOneADText);
        ImageView avatarView = adView.findViewById(R.id.oneOnOneADAvatar);
        ViewManager decorView = (ViewManager) activity.getWindow().getDecorView();
        // Given the card as its target and added over the whole decor view at the end of this
        // method; its touch callbacks drive onBarrierTouch.
        BarrierView barrierView = new BarrierView(activity);
        barrierView.setTargetView(adView);

        textView.setText(text);
        avatarView.setImageDrawable(avatar);

        adView.setOnClickListener(this::onAdClicked);
        barrierView.setOnBarrierTouchListener(this::onBarrierTouch);

        FrameLayout.LayoutParams adLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        adLayout.gravity = Gravity.BOTTOM | Gravity.END;
        adLayout.bottomMargin = ResourceUtils.getDimensionPixelSize(bottomMarginRes);
        // Added with no visibility set, so the ad is visible from the start until show slides it
        // to the peek.
        adLayout.rightMargin = ResourceUtils.getDimensionPixelSize(R.dimen.t_170dp);
        container.addView(adView, adLayout);
        decorView.addView(barrierView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void onAdClicked(View view) {
        sPulseEnabled = false;

        // A click on the expanded card only clears the flag and runs onCollapse; no animation
        // starts on this branch.
        if (expanded) {
            expanded = false;
            if (onCollapse != null) {
                onCollapse.run();
            }
        } else {
            expanded = true;
            if (onExpand != null) {
                onExpand.run();
            }
            // The pulse is cancelled and its update listeners removed first, so it no longer moves
            // the card while the expand runs from -0.236 to -1.0.
            stopPulse();
            ValueAnimator expandAnimator = ValueAnimator.ofFloat(-0.236f, -1.0f).setDuration(500L);
            expandAnimator.addUpdateListener(translationListener);
            expandAnimator.setTarget(adView);
            expandAnimator.start();
        }
    }

    /**
     * Slides the expanded ad back when the barrier is touched; never consumes the event.
     */
    private boolean onBarrierTouch(View barrier, MotionEvent event, boolean isDownEvent) {
        // Down events are ignored, so the collapse is decided on later events of the gesture;
        // onCollapse is not called on this path.
        if (!isDownEvent && expanded) {
            expanded = false;
            ValueAnimator collapseAnimator = ValueAnimator.ofFloat(-1.0f, -0.236f).setDuration(500L);
            collapseAnimator.addUpdateListener(translationListener);
            collapseAnimator.setTarget(adView);
            collapseAnimator.start();
        }
        return false;
    }

    public void show() {
        // Guard against running the slide-in twice while the ad is already shown.
        if (shown && adView.getVisibility() == View.VISIBLE) {
            return;
        }
        // After hide() the visibility is GONE, so the guard lets show() run the slide-in again
        // even though shown is still true.
        adView.setVisibility(View.VISIBLE);
        shown = true;

        ValueAnimator showAnimator = ValueAnimator.ofFloat(0.0f, -0.236f).setDuration(1000L);
        showAnimator.addUpdateListener(translationListener);
        showAnimator.setTarget(adView);
        showAnimator.start();
        showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (sPulseEnabled) {
                    startPulse();
                }
            }
        });
    }

    public void hide() {
        adView.setVisibility(View.GONE);
        // Translation is reset to 0 so the next show() slides in from the starting offset; shown
        // is left true.
        adView.setTranslationX(0.0f);
    }

    public boolean isShown() {
        return shown;
    }

    private void startPulse() {
        pulseAnimator.addUpdateListener(translationListener);
        pulseAnimator.setTarget(adView);
        // Each call adds a new end listener with its own count, so one pulse sequence is the first
        // run plus up to two restarts, each after a 1600 ms start delay.
        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            int count;
            @Override
            public void onAnimationEnd(Animator animation) {
                ++count;
                if (count < 3) {
                    pulseAnimator.setStartDelay(1600L);
                    pulseAnimator.start();
                }
            }

        });
        // delaySeconds defaults to 0 in the builder, giving an immediate post; playPulse rechecks
        // the static flag because a click may come during the delay.
        Globals.postDelayed(this::playPulse, TimeUnit.SECONDS.toMillis(delaySeconds));
    }

    private void playPulse() {
        if (sPulseEnabled) {
            sPulseEnabled = false;
            pulseAnimator.start();
        }
    }

    private void stopPulse() {
        pulseAnimator.cancel();
        pulseAnimator.removeAllUpdateListeners();
        pulseAnimator.removeAllListeners();
    }

    public static class OneOnOneAdBuilder {
        private final Activity activity;
        private final int layoutRes;
        private final int bottomMarginRes;
        private String text;
        private Drawable avatar;
        private final Integer containerId;

        private Runnable onCollapse;
        private Runnable onExpand;
        private long delaySeconds;

        /**
         * Text and avatar default to app resources; onCollapse and onExpand stay null unless set,
         * and delaySeconds stays 0.
         */
        public OneOnOneAdBuilder(Activity activity, int bottomMarginRes, Integer containerId) {
            this.activity = activity;
            layoutRes = R.layout.one_on_one_ad_unit;
            this.bottomMarginRes = bottomMarginRes;
            text = ResourceUtils.getString(R.string.one_on_one_ad_text);
            avatar = ResourceUtils.getDrawable(R.drawable.ico_1on1_newentry_avatar);
            this.containerId = containerId;
        }

        public OneOnOneAdBuilder withOnCollapse(Runnable onCollapse) {
            this.onCollapse = onCollapse;
            return this;
        }

        public OneOnOneAdBuilder withOnExpand(Runnable onExpand) {
            this.onExpand = onExpand;
            return this;
        }

        public OneOnOneAdBuilder withDelaySeconds(long delaySeconds) {
            this.delaySeconds = delaySeconds;
            return this;
        }

        public OneOnOneAdView build() {
            return new OneOnOneAdView(this);
        }
    }
}
