// Replaces the BeautyCircle "loading more" list row: a FlexibleAdapter item showing an ellipsis while the next page loads.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.view.View;
import android.widget.TextView;
import java.util.List;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

public class EndlessProgressItem extends AbstractFlexibleItem<EndlessProgressItem.ProgressViewHolder> {
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public int getLayoutRes() {
        return android.R.layout.simple_list_item_1;
    }

    @Override
    public ProgressViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new ProgressViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ProgressViewHolder holder, int position, List<Object> payloads) {
        if (holder.itemView instanceof TextView) {
            ((TextView) holder.itemView).setText("\u2026");
        }
    }

    public static class ProgressViewHolder extends FlexibleViewHolder {
        ProgressViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
        }
    }
}
