/*
 * Reports which adapter positions became shown since the previous call. It checks each position
 * with RecyclerViewScrollHelper.isPositionShown and keeps one bit per position holding the last
 * result.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;

public class RecyclerVisibilityTracker
{
    private final RecyclerView recyclerView;

    /**
     * A set bit means the position was shown at the last check.
     */
    private final BitSet visibleItems = new BitSet();

    public RecyclerVisibilityTracker(RecyclerView recyclerView)
    {
        this.recyclerView = recyclerView;
    }

    /** Same as {@link #getNewlyVisiblePositions()}. */
    public final Collection<Integer> getVisiblePositions()
    {
        return getNewlyVisiblePositions();
    }

    /** Same as {@link #resetTracking()}. */
    public final void reset()
    {
        resetTracking();
    }

    public final void resetTracking()
    {
        visibleItems.clear();
    }

    public final Collection<Integer> getNewlyVisiblePositions()
    {
        Collection<Integer> newlyVisiblePositions = new ArrayList<>();
        if (recyclerView.getAdapter() == null) {
            return newlyVisiblePositions;
        }
        int itemSize = recyclerView.getAdapter().getItemCount();
        // Every position is checked on each call, so the cost grows with the adapter's item count.
        for (int pos = 0; pos < itemSize; pos++) {
            if (!visibleItems.get(pos) && RecyclerViewScrollHelper.isPositionShown(recyclerView, pos)) {
                newlyVisiblePositions.add(pos);
            }
            // Stores the current state so a position that scrolls away and returns is reported
            // again; e.g. shown {0..3}, then {2..5}, returns 4 and 5.
            visibleItems.set(pos, RecyclerViewScrollHelper.isPositionShown(recyclerView, pos));
        }

        StringBuilder visiblePositionStr = new StringBuilder();
        for (Integer pos : newlyVisiblePositions) {
            visiblePositionStr.append(pos).append(", ");
        }
        return newlyVisiblePositions;
    }
}
