// Replaces the BeautyCircle list decorations: even spacing between grid items.
package com.cyberlink.beautycircle.controller.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class AdapterDecorations {
    private AdapterDecorations() {
    }

    /** Half the spacing around every item, so neighbours are a full spacing apart. */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacingDimenRes;

        public SpacingDecoration(int spacingDimenRes) {
            this.spacingDimenRes = spacingDimenRes;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int half = view.getResources().getDimensionPixelSize(spacingDimenRes) / 2;
            outRect.set(half, half, half, half);
        }
    }
}
