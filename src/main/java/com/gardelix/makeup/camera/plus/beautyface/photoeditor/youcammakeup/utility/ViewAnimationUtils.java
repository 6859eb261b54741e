/*
 * Creates and plays the short tween animations the panels use: fades, a slide-in from the right
 * and a slide-out to the left. Each factory returns a new Animation that the caller starts on a
 * view. resetAnimation returns a view to full opacity with no offset, so it can be animated again
 * from a known state.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

/**
 * The small view animations the panels share.
 */
public final class ViewAnimationUtils {

    /**
     * Milliseconds for the fade and slide factories; fadeIn and fadeOut take their own time
     * instead.
     */
    private static final long DEFAULT_DURATION = 300L;

    private ViewAnimationUtils() {
    }

    /** An animation listener that does nothing; override the calls needed. */
    public abstract static class SimpleAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /** Plays the animation resource on the view; a null view is ignored. */
    public static void animate(View view, int animResId) {
        if (view != null) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), animResId));
        }
    }

    public static Animation fadeIn(long durationMillis) {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(durationMillis);
        return animation;
    }

    public static Animation fadeOut(long durationMillis) {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(durationMillis);
        return animation;
    }

    /** Fades in over the default time. */
    public static Animation createFadeAnimation() {
        return fadeIn(DEFAULT_DURATION);
    }

    /** Slides in from the right while fading in. */
    public static Animation createInAnimation() {
        // Passing true makes the translate and alpha parts share the set's interpolator, so both
        // ease together.
        AnimationSet set = new AnimationSet(true);
        // X offsets are fractions of the parent's width. With a 1080 px parent, the view starts
        // 1080 px to the right of its place and ends at 0, and Y stays at 0.
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f));
        set.addAnimation(new AlphaAnimation(0f, 1f));
        set.setDuration(DEFAULT_DURATION);
        return set;
    }

    /** Slides out to the left while fading out. */
    public static Animation createOutAnimation() {
        AnimationSet set = new AnimationSet(true);
        // This mirrors the slide-in, running from 0 to -1 parent width, so the view ends one
        // parent width to the left of its place.
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f));
        set.addAnimation(new AlphaAnimation(1f, 0f));
        set.setDuration(DEFAULT_DURATION);
        return set;
    }

    /** Stops any animation of the view and shows it fully. */
    public static void resetAnimation(View view) {
        // Unlike animate, this does not check for a null view. Tweens leave the alpha and
        // translation properties untouched, so those are reset separately after clearAnimation
        // ends any running tween.
        view.clearAnimation();
        view.setAlpha(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }
}
