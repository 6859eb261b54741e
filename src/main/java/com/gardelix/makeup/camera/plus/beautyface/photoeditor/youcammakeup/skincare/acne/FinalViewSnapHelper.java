/*
 * Snaps a RecyclerView so that the child whose center is nearest a configurable pixel offset ends
 * with its center on that offset, instead of on the middle of the list as the base
 * LinearSnapHelper does. findSnapView picks that child and calculateDistanceToFinalSnap measures
 * how far to scroll it. Both use orientation helpers cached per layout manager, and both use the
 * shared centerOffset. snapToPosition lets callers snap to an adapter position, but only after
 * attachToRecyclerView has stored the list. It jumps to the position, then posts the view lookup
 * and the smooth scroll so they run after layout.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.acne;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.pf.common.utility.Log;

public class FinalViewSnapHelper extends LinearSnapHelper {

    private OrientationHelper verticalHelper;

    private OrientationHelper horizontalHelper;

    private RecyclerView recyclerView;

    /**
     * Pixel position, in the same coordinates getDecoratedStart returns, that child centers are
     * snapped to. It stays 0 until setCenterOffset is called, which puts centers on the start
     * edge.
     */
    private int centerOffset;

    // attaches to the list and keeps it for programmatic snapping
    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
        // Attaching null also clears this field, after which snapToPosition only logs and returns.
        this.recyclerView = recyclerView;
    }

    public void setCenterOffset(int centerOffset) {
        this.centerOffset = centerOffset;
    }

    // returns the child whose center is closest to the center offset
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {

        // Vertical is tested first, so a layout manager that scrolls both ways is judged on its
        // vertical axis only. One that scrolls neither way gives no snap view.
        if (layoutManager.canScrollVertically()) {
            return findCenterView(layoutManager, getVerticalHelper(layoutManager));
        } else if (layoutManager.canScrollHorizontally()) {
            return findCenterView(layoutManager, getHorizontalHelper(layoutManager));
        }

        return null;
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        // The helper is rebuilt when the list gets a different layout manager, because each helper
        // is bound to the manager it was created for.
        if (verticalHelper == null || verticalHelper.getLayoutManager() != layoutManager) {
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return verticalHelper;
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper == null || horizontalHelper.getLayoutManager() != layoutManager) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }


    /**
     * Scans only the children currently laid out. Example: with centerOffset 140, a child starting
     * at 100 and 72 tall has center 136 and distance 4, so it beats a child starting at 172
     * (center 208, distance 68). The strict comparison keeps the earlier child on a tie.
     */
    private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }

        View closestChild = null;
        int absClosest = Integer.MAX_VALUE;

        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            int childCenter = helper.getDecoratedStart(child) + (helper.getDecoratedMeasurement(child) / 2);
            int absDistance = Math.abs(childCenter - centerOffset);

            // if child center is closer than previous closest, set it as closest
            if (absDistance < absClosest) {
                absClosest = absDistance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    // distances to scroll so that the target view's center lands on the center offset
    @Override
    public int[] calculateDistanceToFinalSnap(
            RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        // When both axes scroll, both entries are filled; an axis that does not scroll stays 0.
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToCenter(targetView, getHorizontalHelper(layoutManager));
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToCenter(targetView, getVerticalHelper(layoutManager));
        }
        return out;
    }

    /**
     * Signed distance from the target's center to centerOffset; a positive value scrolls forward.
     * Example: start 200 and height 73 give 236.5 - 140 = 96.5, which rounds to 97.
     */
    private int distanceToCenter(View targetView,
                                 OrientationHelper helper) {
        return Math.round(helper.getDecoratedStart(targetView) + helper.getDecoratedMeasurement(targetView) * 0.5f
                - centerOffset);
    }

    /**
     * scrollToPosition only jumps far enough for the item to be laid out. The posted task then
     * looks up its view holder after that layout and passes it to snapToView for the exact smooth
     * scroll.
     */
    public void snapToPosition(final int position) {
        if (recyclerView == null) {
            Log.debug("FinalViewSnapHelper", "recyclerView null");
            return;
        }

        recyclerView.scrollToPosition(position);

        Globals.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (recyclerView == null) {
                    return;
                }

                RecyclerView.ViewHolder nextView = recyclerView.findViewHolderForAdapterPosition(position);
                if (nextView != null) {
                    snapToView(nextView.itemView);
                } else {
                    // retry once after a delay
                    Globals.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If the item is still not laid out after 300 ms, snapIfPresent gives
                            // up without a snap.
                            snapIfPresent(position);
                        }
                    }, 300);
                }
            }
            private void snapIfPresent(int position) {
                RecyclerView.ViewHolder nextView = recyclerView.findViewHolderForAdapterPosition(position);
                if (nextView != null) {
                    snapToView(nextView.itemView);
                }
            }
        });
    }

    /**
     * Posts again so the distance is measured from where the view is when the task runs, not where
     * it was when the task was queued.
     */
    private void snapToView(final View view) {
        Globals.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (recyclerView == null) {
                    return;
                }

                // The list's current layout manager is passed in, so the cached helpers are
                // rebuilt if it has changed.
                int[] snapDistance = calculateDistanceToFinalSnap(recyclerView.getLayoutManager(), view);
                recyclerView.smoothScrollBy(snapDistance[0], snapDistance[1]);
            }
        });
    }
}
