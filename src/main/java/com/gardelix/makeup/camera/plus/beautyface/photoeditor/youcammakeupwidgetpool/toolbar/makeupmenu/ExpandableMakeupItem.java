/*
 * Header row of an expandable makeup menu built on FlexibleAdapter. It shows an icon and title
 * from resource ids, keeps its own ordered list of SubItem children, and relabels their first,
 * last or only position each time one is added. When bound, it switches between a collapsed look
 * (icon and title shown) and an expanded look (back button shown, narrower margins). It marks
 * itself activated when its MakeupMode matches the one StatusManager reports. A click while
 * expanded goes to the holder's own onClick; a click while collapsed goes to the
 * ExpandableItemListener passed to setListener.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.makeupmenu;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSavingPageEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.pf.common.utility.ResourceUtils;
import com.pf.ymk.model.MakeupMode;

import java.util.ArrayList;
import java.util.List;

public final class ExpandableMakeupItem extends eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem {
    /**
     * Every instance shares this one view type, so the adapter treats all header rows as the same
     * layout.
     */
    public static final int VIEW_TYPE = ExpandableMakeupItem.class.hashCode();

    private final int titleRes;
    private final int iconRes;

    private final MakeupMode mode;
    private final YMKSavingPageEvent.Operation operation;
    /**
     * getSubItems is overridden to return this list, and addSubItem appends here before also
     * passing the item to super.
     */
    private final List<SubItem> subItems = new ArrayList<>();
    private ExpandableItemListener listener;

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The generic entry point casts, so the holder must be one made by createViewHolder below.
        bindViewHolder(adapter, (ExpandableViewHolder) holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return newViewHolder(view, adapter);
    }

    @Override
    public eu.davidea.flexibleadapter.items.AbstractExpandableItem addSubItem(eu.davidea.flexibleadapter.items.IFlexible item) {
        // Anything that is not a SubItem fails here with a ClassCastException.
        return addSubItem((SubItem) item);
    }

    public ExpandableMakeupItem(final int icon, final int textResId, final MakeupMode mode, final YMKSavingPageEvent.Operation operation) {
        titleRes = textResId;
        iconRes = icon;
        // New headers start visible, expanded and not selectable.
        setHidden(false);
        setExpanded(true);
        setSelectable(false);

        this.mode = mode;
        this.operation = operation;
    }

    @Override
    public int hashCode() {
        // Only the two resource ids feed the hash, matching equals, so two headers with the same
        // ids but different modes or operations count as equal.
        return Objects.hashCode(titleRes, iconRes);
    }

    @Override
    public int getItemViewType() {
        return VIEW_TYPE;
    }

    public YMKSavingPageEvent.Operation getOperation(){
        return operation;
    }

    public eu.davidea.flexibleadapter.items.AbstractExpandableItem addSubItem(final SubItem item) {
        subItems.add(item);
        // Children are relabelled before super sees the new item, so the whole list is consistent
        // on every add.
        updateLayoutTypes();
        return super.addSubItem(item);
    }


    /**
     * Every child is reset to NORMAL and then the ends are marked. With three children this gives
     * FIRST, NORMAL, LAST; after a fourth is added, the old LAST goes back to NORMAL. An empty
     * list is left untouched.
     */
    private void updateLayoutTypes() {
        if (subItems.isEmpty()) {
            return;
        }

        for (SubItem subItem : subItems) {
            subItem.setLayoutType(SubItem.LayoutType.NORMAL);
        }

        SubItem first = subItems.get(0);
        SubItem last = subItems.get(subItems.size() - 1);
        // A reference match holds for a single child, and also when the same SubItem object sits
        // at both ends.
        if (first == last) {
            first.setLayoutType(SubItem.LayoutType.ONLY_ONE);
        } else {
            first.setLayoutType(SubItem.LayoutType.FIRST);
            last.setLayoutType(SubItem.LayoutType.LAST);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ExpandableMakeupItem) {
            ExpandableMakeupItem giObj = (ExpandableMakeupItem) o;
            return titleRes == giObj.titleRes && iconRes == giObj.iconRes;
        }

        return false;
    }

    public ExpandableViewHolder newViewHolder(View view, final eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return new ExpandableViewHolder(view, adapter);
    }

    public void bindViewHolder(final eu.davidea.flexibleadapter.FlexibleAdapter adapter, final ExpandableViewHolder holder, final int position, final List payloads) {
        // A payload bind only logs and leaves the icon and title from the last full bind. The
        // expanded look and activated state below are still reapplied in both cases.
        if (!payloads.isEmpty()) {
            Log.d(this.getClass().getSimpleName(), "GroupItem Payload " + payloads + " - " + titleRes);
        } else {

            Log.d(this.getClass().getSimpleName(), "GroupItem NoPayload - " + titleRes);
            holder.icon.setImageResource(iconRes);
            holder.title.setText(titleRes);
        }

        // isExpanded() drives the expanded look: a visible back button, a 6dp margin instead of 16dp, and a
        // hidden icon and title.
        if(isExpanded()){
            holder.backButton.setVisibility(View.VISIBLE);
        }else{
            holder.backButton.setVisibility(View.INVISIBLE);
        }

        // This cast needs the back button's parent to give it MarginLayoutParams.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.backButton.getLayoutParams();
        // The left and right margins are 6dp when expanded and 16dp when collapsed.
        final int margin = isExpanded() ? ResourceUtils.getDimensionPixelSize(R.dimen.t6dp) : ResourceUtils.getDimensionPixelSize(R.dimen.t16dp);
        lp.setMargins(margin, 0, margin, 0);
        holder.backButton.setLayoutParams(lp);

        holder.icon.setVisibility(isExpanded() ? View.INVISIBLE : View.VISIBLE);
        holder.title.setVisibility(!isExpanded() ? View.VISIBLE : View.INVISIBLE);

        // Active means this header's mode is identical (==) to the makeup mode StatusManager
        // currently holds; the title style and the activated state follow it.
        boolean isActive = isModeActive();
        holder.title.setTextAppearance(
                    holder.title.getContext(),
                    isActive ? R.style.EditBottomBarItemTextActivated : R.style.EditBottomBarItemText);

        holder.getContentView().setActivated(isActive);

        // A new listener is set on each bind; position is the one captured at bind time. When isExpanded()
        // holds, the click goes to the holder's own handler; otherwise it goes to the listener,
        // and nothing happens if none is set.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(isExpanded()) {
                    holder.onClick(holder.itemView);
                } else if(listener != null) {
                    listener.onExpandableItemClick(position, holder);
                }
            }
        });
    }

    public void setListener(final ExpandableItemListener listener){
        this.listener = listener;
    }

    @Override
    public List<SubItem> getSubItems() {
        return subItems;
    }

    public MakeupMode getMode() {
        return mode;
    }

    /**
     * Read fresh on each bind, so the look only changes when the row is rebound.
     */
    private boolean isModeActive(){
        return mode == StatusManager.getInstance().getMakeupMode();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_expandable_item;
    }

    static class ExpandableViewHolder extends eu.davidea.viewholders.ExpandableViewHolder {
        RelativeLayout layout;
        ImageView icon;
        View backButton;
        TextView title;

        ExpandableViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter, true);

            layout = (RelativeLayout) view.findViewById(R.id.makeup_menu_layout);
            icon = (ImageView) view.findViewById(R.id.makeup_menu_expandable_image);
            backButton = view.findViewById(R.id.makeup_menu_expandable_back_btn);
            title = (TextView) view.findViewById(R.id.makeup_menu_expandable_title);
        }

        /**
         * A click may collapse the row, but a long click may not.
         */
        @Override
        protected boolean isViewCollapsibleOnClick() {
            return true;
        }

        @Override
        protected boolean isViewCollapsibleOnLongClick() {
            return false;
        }

        /**
         * A click may also expand the row.
         */
        @Override
        protected boolean isViewExpandableOnClick() {
            return true;
        }
    }

    /**
     * Called only for clicks on a collapsed header, with the position captured when the row was
     * last bound.
     */
    public interface ExpandableItemListener {
        void onExpandableItemClick(final int position, final eu.davidea.viewholders.ExpandableViewHolder holder);
    }
}
