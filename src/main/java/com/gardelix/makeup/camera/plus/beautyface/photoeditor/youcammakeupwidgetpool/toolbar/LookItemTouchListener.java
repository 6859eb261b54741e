/*
 * Runs a hand-made long-press detector over the look list. Every event stores itself and its
 * position in fields that LookLongPressRunnable reads when it fires. A down posts the runnable on
 * the touched view; an early up cancels it and reports a click to the toolbar; a cancel or a move
 * outside the slop-widened item cancels it silently. Events are never consumed.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter;

/**
 * Detects long presses on look items by hand: a delayed runnable fires after the delay unless the
 * press ends or leaves the item first.
 */
class LookItemTouchListener implements LooksImageAdapter.OnItemTouchListener {

    final MakeupLooksBottomToolbar toolbar;

    /**
     * Wall-clock time of the last down, compared against the delay on up.
     */
    private long downTime;
    /**
     * Press length in milliseconds that counts as a long press.
     */
    private long longPressDelay = 250L;
    /**
     * Overwritten by every event, so the runnable sees the latest touch rather than the original
     * down.
     */
    MotionEvent touchEvent;
    int position = -1;
    /**
     * One shared instance, so removeCallbacks always matches what postDelayed scheduled.
     */
    private final Runnable longPressRunnable = new LookLongPressRunnable(this);

    LookItemTouchListener(MakeupLooksBottomToolbar toolbar) {
        this.toolbar = toolbar;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event, int position) {
        this.touchEvent = event;
        this.position = position;
        // A release before the delay counts as a tap; moving outside the item cancels the long press
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            this.downTime = System.currentTimeMillis();
            // The long-press runnable is scheduled here.
            view.postDelayed(this.longPressRunnable, this.longPressDelay);
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            // A release within 250 ms is treated as a click.
            long elapsed = System.currentTimeMillis() - this.downTime;
            // A release at or after the delay produces no click and leaves the posted runnable in
            // place.
            if(elapsed < this.longPressDelay) {
                view.removeCallbacks(this.longPressRunnable);
                this.toolbar.onLookClicked(view, position);
            }
        } else if(event.getAction() == MotionEvent.ACTION_CANCEL || !this.isTouchInside(view, event.getX(), event.getY(), ViewConfiguration.get(view.getContext()).getScaledTouchSlop())) {
            view.removeCallbacks(this.longPressRunnable);
        }

        // Returns false so the adapter still receives the events for its own handling.
        return false;
    }

    private boolean isTouchInside(View view, float x, float y, float slop) {
        // Coordinates are relative to the view; the bounds are widened by the touch slop on every
        // side.
        return x >= -slop && y >= -slop && x < view.getRight() - view.getLeft() + slop && y < view.getBottom() - view.getTop() + slop;
    }
}
