/*
 * Child row of an expandable makeup group. Its makeup mode is taken from its beauty mode, and the
 * group doubles as its section header. Every bind route casts to SubItemViewHolder, whichever
 * holder type the caller uses, and ends in bindSubItemHolder. That method runs the plain item
 * binding, shows or hides the border hiders for the row's position in the group, then replaces the
 * title style with the sub item one.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.makeupmenu;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import eu.davidea.flexibleadapter.items.ISectionable;

import java.util.List;

public class SubItem extends MakeupMenuItem implements ISectionable  {
    /**
     * Group and header are the same object, set through setGroup or setHeader.
     */
    private ExpandableMakeupItem group;
    /**
     * NORMAL until setLayoutType says otherwise; NORMAL hides both borders.
     */
    private LayoutType layoutType = LayoutType.NORMAL;

    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_sub_item;
    }

    public SubItem(int iconResId, int textResId, View.OnClickListener clickListener, BeautyMode beautyMode, ExpandableMakeupItem group) {
        // beautyMode must not be null, because its makeup mode is read here.
        super(iconResId, textResId, clickListener, beautyMode.getMakeupMode(), beautyMode);
        setGroup(group);
    }

    public SubItem(int iconResId, int textResId, View.OnClickListener clickListener, BeautyMode beautyMode, ExpandableMakeupItem expandableItem, ItemSubType itemSubType) {
        super(iconResId, textResId, clickListener, beautyMode.getMakeupMode(), beautyMode, itemSubType);
        setGroup(expandableItem);
    }

    /**
     * Builds the holder type that every bind overload below casts to.
     */
    public SubItemViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return new SubItemViewHolder(view, adapter);
    }

    public void bindSubItemHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, SubItemViewHolder holder, int position, List payloads) {
        // The super call runs MakeupMenuItem's binding directly, so it does not loop back through
        // the overloads here.
        super.bindViewHolder(adapter, holder, position, payloads);
        holder.applyLayoutType(layoutType);
        // Must follow the super call, which sets the plain item style that this replaces.
        holder.title.setTextAppearance(holder.title.getContext(),
                isActivated() ? R.style.EditBottomBarTextSubItemActivated : R.style.EditBottomBarTextSubItem);
    }

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, MakeupMenuItem.MenuItemViewHolder holder, int position, List payloads) {
        bindSubItemHolder(adapter, (SubItemViewHolder) holder, position, payloads);
    }

    public RecyclerView.ViewHolder createRecyclerViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindSubItemHolder(adapter, (SubItemViewHolder) holder, position, payloads);
    }

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, eu.davidea.viewholders.FlexibleViewHolder holder, int position, List payloads) {
        bindSubItemHolder(adapter, (SubItemViewHolder) holder, position, payloads);
    }

    @Override
    public void setHeader(eu.davidea.flexibleadapter.items.IHeader header) {
        // The header must be an ExpandableMakeupItem, or the cast fails.
        setGroup((ExpandableMakeupItem) header);
    }

    @Override
    public eu.davidea.flexibleadapter.items.IHeader getHeader() {
        return getGroup();
    }

    void setLayoutType(LayoutType layoutType) {
        this.layoutType = layoutType;
    }

    public ExpandableMakeupItem getGroup() {
        return group;
    }

    public void setGroup(ExpandableMakeupItem group) {
        this.group = group;
    }

    enum LayoutType {
        ONLY_ONE,
        FIRST,
        NORMAL,
        LAST
    }

    static final class SubItemViewHolder extends MainItem.MainItemViewHolder {
        View leftBorderHider;
        View rightBorderHider;

        SubItemViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter);
            leftBorderHider = view.findViewById(R.id.makeup_menu_sub_item_border_left_hider);
            rightBorderHider = view.findViewById(R.id.makeup_menu_sub_item_border_right_hider);
        }

        /**
         * A hider set to INVISIBLE lets that border show while keeping its space. ONLY_ONE shows
         * both borders, FIRST the left, LAST the right and NORMAL neither.
         */
        void applyLayoutType(LayoutType layoutType) {
            switch (layoutType) {
                case ONLY_ONE:
                    leftBorderHider.setVisibility(View.INVISIBLE);
                    rightBorderHider.setVisibility(View.INVISIBLE);
                    break;
                case FIRST:
                    leftBorderHider.setVisibility(View.INVISIBLE);
                    rightBorderHider.setVisibility(View.VISIBLE);
                    break;
                case NORMAL:
                    leftBorderHider.setVisibility(View.VISIBLE);
                    rightBorderHider.setVisibility(View.VISIBLE);
                    break;
                case LAST:
                    leftBorderHider.setVisibility(View.VISIBLE);
                    rightBorderHider.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    }
}
