/*
 * Animates RecyclerView item additions and removals by scaling each item view, built on
 * FlexibleAdapter's FlexibleItemAnimator. Added items start at scale 0 and grow to 1, and removed
 * items shrink to 0. Each item's start is delayed by its adapter position, so the items move one
 * after another. Whenever rotation is non-null, the pre-animate and finish hooks copy its rotation
 * onto the item view, so the item keeps that rotation before and after scaling.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility

import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.view.animation.Interpolator
import com.pf.common.utility.RotationProvider
import eu.davidea.flexibleadapter.common.FlexibleItemAnimator

/**
 * The interpolator is stored in the superclass field and used by both the add and remove
 * animations.
 */
class ScaleItemAnimator(interpolator: Interpolator) : FlexibleItemAnimator() {

    init {
        mInterpolator = interpolator
    }

    /**
     * RecyclerView's isRunning(listener) calls the listener at once if nothing is running;
     * otherwise it calls the listener when all current animations finish.
     */
    fun addAnimatorListener(listener: RecyclerView.ItemAnimator.ItemAnimatorFinishedListener) {
        isRunning(listener)
    }

    private var rotation: RotationProvider? = null

    override fun preAnimateRemoveImpl(holder: RecyclerView.ViewHolder?): Boolean {
        val r = rotation
        if (r != null) {
            holder!!.itemView.rotation = r.rotationDegrees()
        }
        return true
    }

    /**
     * The start delay grows by 10 ms per position, so the item at position 5 starts shrinking 50
     * ms after position 0; DefaultRemoveVpaListener handles the end of the animation.
     */
    override fun animateRemoveImpl(holder: RecyclerView.ViewHolder?, position: Int) {
        // Execute the animation: OVERRIDING SUPERCLASS.
        ViewCompat.animate(holder!!.itemView)
            .scaleX(0f)
            .scaleY(0f)
            .setDuration(removeDuration)
            .setInterpolator(mInterpolator)
            .setStartDelay(position * 10L)
            .setListener(DefaultRemoveVpaListener(holder))
            .start()
    }

    override fun onRemoveFinished(holder: RecyclerView.ViewHolder?) {
        val r = rotation
        if (r != null) {
            holder!!.itemView.rotation = r.rotationDegrees()
        }
    }

    /**
     * Adds are spread more widely than removes, 50 ms per position, so the item at position 5
     * starts growing after 250 ms.
     */
    override fun animateAddImpl(holder: RecyclerView.ViewHolder?, position: Int) {
        // Execute the animation: OVERRIDING SUPERCLASS.
        ViewCompat.animate(holder!!.itemView)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(addDuration)
            .setInterpolator(mInterpolator)
            .setStartDelay(position * 50L)
            .setListener(DefaultAddVpaListener(holder))
            .start()
    }

    /**
     * Setting the scale to 0 here gives animateAddImpl a starting point to grow from; without it
     * the item would show at full size and the scale to 1 would have no visible effect.
     */
    override fun preAnimateAddImpl(holder: RecyclerView.ViewHolder?): Boolean {
        holder!!.itemView.scaleX = 0f
        holder.itemView.scaleY = 0f
        val r = rotation
        if (r != null) {
            holder.itemView.rotation = r.rotationDegrees()
        }
        return true
    }

    override fun onAddFinished(holder: RecyclerView.ViewHolder?) {
        val r = rotation
        if (r != null) {
            holder!!.itemView.rotation = r.rotationDegrees()
        }
    }
}
