/*
 * Item animator that shrinks removed rows to zero scale and grows added rows from zero to full
 * size, using the interpolator passed to the constructor. Each start is delayed by the row's
 * adapter position, 10 ms per step for removals and 50 ms for additions, so rows animate one after
 * another.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.makeupmenu;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.animation.Interpolator;

public class ScaleItemAnimator extends eu.davidea.flexibleadapter.common.FlexibleItemAnimator {
    private RecyclerView.ItemAnimator.ItemAnimatorFinishedListener listener;

    public ScaleItemAnimator(Interpolator interpolator) {
        // The interpolator is kept in the inherited field mInterpolator and used by both animations.
        mInterpolator = interpolator;
    }

    public void setListener2(RecyclerView.ItemAnimator.ItemAnimatorFinishedListener listener) {
        this.listener = listener;
        // isRunning(listener) calls the listener at once if no animation is running, or once the
        // current animations finish.
        isRunning(this.listener);
    }

    @Override
    protected void animateRemoveImpl(final RecyclerView.ViewHolder holder, final int position) {
        // The delay grows with position: a row at position 4 starts shrinking after 40 ms.
        ViewCompat.animate(holder.itemView)
                .scaleX(0.0F)
                .scaleY(0.0F)
                .setDuration(this.getRemoveDuration())
                .setInterpolator(mInterpolator)
                .setListener(new DefaultRemoveVpaListener(holder))
                .setStartDelay((long)position * 10)
                .start();
    }

    @Override
    protected boolean preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        // Rows start at zero scale so they do not show at full size before animateAddImpl grows
        // them.
        holder.itemView.setScaleX(0f);
        holder.itemView.setScaleY(0f);
        return true;
    }

    @Override
    protected void animateAddImpl(final RecyclerView.ViewHolder holder, final int position) {
        // The add delay is larger: a row at position 4 starts growing after 200 ms.
        ViewCompat.animate(holder.itemView)
                .scaleX(1.0F)
                .scaleY(1.0F)
                .setDuration(this.getAddDuration())
                .setInterpolator(mInterpolator)
                .setListener(new DefaultAddVpaListener(holder))
                .setStartDelay((long)position * 50)
                .start();
    }
}
