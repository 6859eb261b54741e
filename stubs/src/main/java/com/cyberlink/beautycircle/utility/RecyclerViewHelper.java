// Replaces the BeautyCircle list helper: scrolls an item to the middle of a RecyclerView.
package com.cyberlink.beautycircle.utility;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public final class RecyclerViewHelper {
    private RecyclerViewHelper() {
    }

    public static void scrollToCenter(RecyclerView recyclerView, int position) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            LinearLayoutManager linear = (LinearLayoutManager) manager;
            boolean horizontal = linear.getOrientation() == LinearLayoutManager.HORIZONTAL;
            int size = horizontal ? recyclerView.getWidth() : recyclerView.getHeight();
            linear.scrollToPositionWithOffset(position, size / 3);
        } else {
            recyclerView.scrollToPosition(position);
        }
    }

    /** Scrolls so the item is at the start of the list. */
    public static void scrollToPosition(RecyclerView recyclerView, int position) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) manager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
    }
}
