// Replaces the maker's common library (com.pf.common.utility.ViewAnimationUtils).
package com.pf.common.utility;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public final class ViewAnimationUtils {

    private static final long FADE_MILLIS = 300;

    private ViewAnimationUtils() {
    }

    /** Stops and removes the view's animation. */
    public static void resetAnimation(View view) {
        if (view != null) {
            view.clearAnimation();
            view.animate().cancel();
        }
    }

    public static Animation createFadeAnimation() {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(FADE_MILLIS);
        return animation;
    }

    /** An animation listener whose methods do nothing; override what is needed. */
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
}
