// Replaces FlexibleAdapter 5 (eu.davidea): spacing and dividers for chosen item view types.
package eu.davidea.flexibleadapter.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FlexibleItemDecoration extends RecyclerView.ItemDecoration {
    private final Context context;
    private final Set<Integer> offsetViewTypes = new HashSet<>();
    private final Set<Integer> dividerViewTypes = new HashSet<>();
    private int offsetPx;
    private Drawable divider;

    public FlexibleItemDecoration(Context context) {
        this.context = context;
    }

    /** Spaces only items of this view type (all items when none is added). */
    public FlexibleItemDecoration addItemViewType(int viewType) {
        offsetViewTypes.add(viewType);
        return this;
    }

    /**
     * The offset is applied only below each item in this stub, while FlexibleItemDecoration
     * applies the same offset to all sides of the item.
     */
    public FlexibleItemDecoration withOffset(int offsetDp) {
        offsetPx = Math.round(offsetDp * context.getResources().getDisplayMetrics().density);
        return this;
    }

    /** Draws the drawable under the items of the given view types (all items when none given). */
    public FlexibleItemDecoration withDivider(int drawableResId, Integer... viewTypes) {
        divider = ContextCompat.getDrawable(context, drawableResId);
        if (viewTypes != null) {
            dividerViewTypes.addAll(Arrays.asList(viewTypes));
        }
        return this;
    }

    private static boolean matches(Set<Integer> types, RecyclerView parent, View view) {
        if (types.isEmpty()) {
            return true;
        }
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        return holder != null && types.contains(holder.getItemViewType());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int bottom = matches(offsetViewTypes, parent, view) ? offsetPx : 0;
        if (divider != null && matches(dividerViewTypes, parent, view)) {
            bottom += divider.getIntrinsicHeight() > 0 ? divider.getIntrinsicHeight() : 0;
        }
        outRect.set(0, 0, 0, bottom);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!matches(dividerViewTypes, parent, child)) {
                continue;
            }
            int top = child.getBottom() + offsetPx;
            int height = divider.getIntrinsicHeight() > 0 ? divider.getIntrinsicHeight() : 1;
            divider.setBounds(child.getLeft(), top, child.getRight(), top + height);
            divider.draw(canvas);
        }
    }
}
