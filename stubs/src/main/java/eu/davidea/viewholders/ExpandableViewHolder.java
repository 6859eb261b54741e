// Replaces FlexibleAdapter 5 (eu.davidea): view holder of an expandable item; a click toggles it.
package eu.davidea.viewholders;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public abstract class ExpandableViewHolder extends FlexibleViewHolder {
    public ExpandableViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter);
        view.setOnClickListener(this);
    }

    public ExpandableViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view, adapter, stickyHeader);
        view.setOnClickListener(this);
    }

    protected boolean isViewExpandableOnClick() {
        return true;
    }

    protected boolean isViewCollapsibleOnClick() {
        return true;
    }

    protected boolean shouldNotifyParentOnClick() {
        return false;
    }

    protected boolean isViewCollapsibleOnLongClick() {
        return true;
    }

    @Override
    public boolean onLongClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (mAdapter != null && position >= 0 && isViewCollapsibleOnLongClick() && mAdapter.isExpanded(position)) {
            collapseView(position);
        }
        return super.onLongClick(view);
    }

    protected void toggleExpansion() {
        int position = getFlexibleAdapterPosition();
        if (mAdapter == null || position < 0) {
            return;
        }
        if (isViewCollapsibleOnClick() && mAdapter.isExpanded(position)) {
            collapseView(position);
        } else if (isViewExpandableOnClick() && !mAdapter.isSelected(position)) {
            expandView(position);
        }
    }

    /**
     * Unlike FlexibleAdapter, which also notifies the parent item's change after expanding or
     * collapsing when shouldNotifyParentOnClick is true, this stub only calls expand or collapse
     * and never reads that flag.
     */
    protected void expandView(int position) {
        mAdapter.expand(position);
    }

    protected void collapseView(int position) {
        mAdapter.collapse(position);
    }

    @Override
    public void onClick(View view) {
        if (mAdapter != null && mAdapter.isEnabled(getFlexibleAdapterPosition())) {
            toggleExpansion();
        }
        super.onClick(view);
    }
}
