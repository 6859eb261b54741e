/*
 * Drives three favorite banners (add, remove, delete) that live inside one root view, each wrapped
 * in an AnimationItem. Only the add banner reports its end to the caller, through
 * AddAnimationEndListener; remove and delete pass the shared no-op callback. The views are looked
 * up once at construction, so the root view must already contain all nine ids.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit

import android.view.View
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R

class FavoriteAnimator(rootView: View) {
    private val addFavoriteItem = createAnimationItem(rootView, R.id.addFavoriteContainer, R.id.addFavoriteAnimationView, R.id.addFavoriteTextView)

    private val removeFavoriteItem = createAnimationItem(rootView, R.id.removeFavoriteContainer, R.id.removeFavoriteAnimationView, R.id.removeFavoriteTextView)

    private val deleteFavoriteItem = createAnimationItem(rootView, R.id.deleteFavoriteContainer, R.id.deleteFavoriteAnimationView, R.id.deleteFavoriteTextView)

    /**
     * Adapts the public listener to AnimationItem's callback type, which is internal to the
     * module.
     */
    fun playAddAnimation(callback: AddAnimationEndListener) = addFavoriteItem.playAnimation(object : AnimationItem.EndCallback {
        override fun onAnimationEnd() {
            callback.onAddAnimationEnd()
        }
    })

    fun playRemoveAnimation() = removeFavoriteItem.playAnimation(AnimationItem.getEmptyCallback())

    fun playDeleteAnimation() = deleteFavoriteItem.playAnimation(AnimationItem.getEmptyCallback())

    /**
     * Each !! throws a NullPointerException during construction if that id is not found under
     * rootView.
     */
    private fun createAnimationItem(rootView: View, container: Int, animationView: Int, textView: Int): AnimationItem {
        return AnimationItem(rootView.findViewById(container)!!, rootView.findViewById(animationView)!!, rootView.findViewById(textView)!!)
    }

    interface AddAnimationEndListener {
        fun onAddAnimationEnd()
    }

    companion object FavoriteAnimatorCompanion {
        /**
         * Exposed as a static field so Java callers can pass a do-nothing listener.
         */
        @JvmField
        val emptyListener: AddAnimationEndListener = object : AddAnimationEndListener {
            override fun onAddAnimationEnd() {
            }
        }
    }
}
