/*
 * Expandable header row for a FlexibleAdapter list in the call history, holding a title, an
 * optional arrow and a list of sub-items. When no real sub-items exist, a private placeholder item
 * shows an optional empty message. The constructor inserts the placeholder, addSubItem removes it
 * before adding the first real item, and hasRealSubItems ignores any list that still contains it.
 * The header starts expanded, visible and not selectable. Its arrow shows only when showArrow is
 * set and real sub-items exist, and its activated state follows expansion.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.history;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.utility.CollectionUtils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IHeader;

import java.util.ArrayList;
import java.util.List;

public class CallHistoryItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem implements IExpandable, IHeader {
    private final EmptyItem emptyItem; // placeholder sub item while there are no others

    private final String title;
    private final boolean showArrow;
    private boolean expanded = false;

    @Nullable
    private List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> subItems;

    /**
     * Message for the placeholder row; when null or empty, the placeholder's text view is hidden.
     */
    @Nullable
    private String emptyText;

    /**
     * Inner, not static, so binding reads the outer item's current emptyText each time it binds.
     */
    private class EmptyItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem {
        @Override
        public int getLayoutRes() {
            return R.layout.history_empty_item;
        }

        public EmptyViewHolder newViewHolder(View view, FlexibleAdapter adapter) {
            return new EmptyViewHolder(view, adapter);
        }

        public void bindEmptyViewHolder(FlexibleAdapter adapter, EmptyViewHolder holder, int position, List payloads) {
            if (TextUtils.isEmpty(emptyText)) {
                holder.messageView.setVisibility(View.GONE);
            } else {
                holder.messageView.setVisibility(View.VISIBLE);
                holder.messageView.setText(emptyText);
            }
        }

        /**
         * Identity equality keeps each header's placeholder distinct, so contains and remove on
         * subItems match only this instance.
         */
        @Override
        public boolean equals(Object obj) {
            return this == obj;
        }

        @Override
        public void bindViewHolder(final FlexibleAdapter adapter, final RecyclerView.ViewHolder viewHolder, final int position, final List payloads) {
            // The cast assumes the holder came from this item's createViewHolder.
            bindEmptyViewHolder(adapter, (EmptyViewHolder)viewHolder, position, payloads);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(final View view, final FlexibleAdapter adapter) {
            return newViewHolder(view, adapter);
        }
    }

    private static class EmptyViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        TextView messageView;

        EmptyViewHolder(final View view, final FlexibleAdapter adapter) {
            super(view, adapter);
            messageView = (TextView) view.findViewById(R.id.history_no_item_text);
        }
    }

    /**
     * Header holder whose clicks both expand and collapse the item.
     */
    static final class HeaderViewHolder extends eu.davidea.viewholders.ExpandableViewHolder {
        TextView titleView;
        View arrowView;
        View rootView;

        HeaderViewHolder(final View view, final FlexibleAdapter adapter) {
            super(view, adapter, true);
            rootView = view;
            titleView = (TextView) view.findViewById(R.id.history_header_text);
            arrowView = view.findViewById(R.id.history_header_arrow);
        }

        @Override
        protected boolean isViewExpandableOnClick() {
            return true;
        }

        @Override
        protected boolean isViewCollapsibleOnClick() {
            return true;
        }

        /**
         * Fades the row in from 40% to full opacity during scroll animations; alpha is set first
         * so the row does not appear fully opaque before the animator starts.
         */
        @Override
        public void scrollAnimators(final List<Animator> animators, final int position, final boolean isForward) {
            itemView.setAlpha(0.4f);
            animators.add(
                ObjectAnimator.ofFloat(itemView, "alpha", 0.4f, 1.0f));
        }
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter adapter, final RecyclerView.ViewHolder viewHolder, final int position, final List payloads) {
        bindHeaderViewHolder(adapter, (HeaderViewHolder) viewHolder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(final View view, final FlexibleAdapter adapter) {
        return createHeaderViewHolder(view, adapter);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.history_header_item;
    }

    /**
     * Level 0 makes this a top-level expandable.
     */
    @Override
    public int getExpansionLevel() {
        return 0;
    }

    /**
     * Identity equality, so two headers with the same title stay separate items.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    public HeaderViewHolder createHeaderViewHolder(View view, FlexibleAdapter adapter) {
        return new HeaderViewHolder(view, adapter);
    }

    /**
     * With showArrow false the arrow is always hidden; otherwise it is hidden while only the
     * placeholder, or nothing, is in the list.
     */
    public void bindHeaderViewHolder(final FlexibleAdapter adapter,
                                     final HeaderViewHolder holder, final int position, final List payloads) {
        holder.titleView.setText(title);
        if (showArrow) {
            holder.arrowView.setActivated(isExpanded());
            holder.arrowView.setVisibility(hasRealSubItems() ? View.VISIBLE : View.GONE);
        } else {
            holder.arrowView.setVisibility(View.GONE);
        }
    }

    /**
     * emptyItem must exist before ensureEmptyItem runs, so a new header starts with just the
     * placeholder in its list.
     */
    CallHistoryItem(@NonNull final String title, boolean showArrow) {
        this.emptyItem = new EmptyItem();
        this.title = title;

        setHidden(false);

        // expanded by default
        setExpanded(true);

        setSelectable(false);

        ensureEmptyItem();

        this.showArrow = showArrow;
    }

    public CallHistoryItem(@NonNull final String title) {
        this(title, true);
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    @Nullable
    public List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> getSubItems() {
        return subItems;
    }

    /**
     * False for a null or empty list and for any list holding the placeholder, which addSubItem
     * removes before real items go in.
     */
    public final boolean hasRealSubItems() {
        return !CollectionUtils.isEmpty(subItems) && !subItems.contains(emptyItem);
    }

    /**
     * subItems is never null after the constructor, so only a null argument short-circuits;
     * removing the last real item does not restore the placeholder.
     */
    public boolean removeSubItem(final eu.davidea.flexibleadapter.items.AbstractFlexibleItem subItem) {
        return subItem != null && subItems.remove(subItem);
    }

    /**
     * The placeholder is dropped before the first real item is added, so it never sits beside real
     * items.
     */
    public void addSubItem(final eu.davidea.flexibleadapter.items.AbstractFlexibleItem subItem) {
        if (subItems == null) {
            //Create sub items
            subItems = new ArrayList<>();
        } else if (subItems.contains(emptyItem)) {
            removeSubItem(emptyItem);
        }

        //Add sub items
        subItems.add(subItem);
    }

    /**
     * Called only by the constructor; a list without real items gets the placeholder appended.
     */
    private void ensureEmptyItem() {
        if (subItems == null) {
            //Create sub items, add a empty sub-item
            subItems = new ArrayList<>();
            subItems.add(emptyItem);
        } else if (!hasRealSubItems()) {
            subItems.add(emptyItem);
        }
    }

    /**
     * Clears the placeholder too; nothing here re-adds it, so the next addSubItem simply appends.
     */
    void clearSubItems() {
        if (subItems == null) {
            //Create sub items
            subItems = new ArrayList<>();
        } else {
            subItems.clear();
        }
    }

    /**
     * Read when the placeholder is bound, so a change shows only on the next bind.
     */
    public void setEmptyText(@NonNull final String emptyText) {
        this.emptyText = emptyText;
    }
}
