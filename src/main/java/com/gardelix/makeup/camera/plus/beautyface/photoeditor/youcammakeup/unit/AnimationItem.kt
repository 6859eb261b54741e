/*
 * Plays one timed banner. A container view is shown while a Lottie animation runs and a text view
 * fades in, holds and fades out; then the container is hidden and a caller callback fires. The
 * text fades alone set the timing, because the Lottie view is only started at the beginning and
 * its length does not end the sequence. The companion supplies a shared no-op callback and the
 * fade animator factory.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView

/**
 * Holds the three views of one banner, which the caller has already found in its layout.
 */
internal class AnimationItem(val container: View, val animationView: LottieAnimationView, private val textView: TextView) {

    fun playAnimation(callback: EndCallback) {
        AnimatorSet().apply {
            // The steps run one after another, 231 + 759 + 330 = 1320 ms in all; the middle step
            // animates alpha from 1 to 1, so the text stays fully visible for 759 ms.
            playSequentially(createFadeAnimator(231, textView, 0.3f, 1.0f),
                    createFadeAnimator(759, textView, 1f, 1f),
                    createFadeAnimator(330, textView, 1f, 0f))
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    container.visibility = View.VISIBLE
                    animationView.playAnimation()
                }

                // The container is hidden before the callback runs, so the callback sees the
                // banner already gone.
                override fun onAnimationEnd(animation: Animator) {
                    container.visibility = View.GONE
                    callback.onAnimationEnd()
                }
            })
            start()
        }
    }

    internal interface EndCallback {
        fun onAnimationEnd()
    }

    companion object AnimationItemCompanion {
        private val EMPTY_CALLBACK = object : EndCallback {
            override fun onAnimationEnd() {}
        }

        fun getEmptyCallback(): EndCallback {
            return EMPTY_CALLBACK
        }

        private fun createFadeAnimator(duration: Long, view: View, fromAlpha: Float, toAlpha: Float): Animator {
            return ObjectAnimator.ofFloat(view, View.ALPHA, fromAlpha, toAlpha).setDuration(duration)
        }
    }
}
