/*
 * Supplies the five eyebrow editing tabs as a list adapter. The constructor fixes one item per
 * category in a set order, and each bind sets the tab label from that category's text resource.
 * Tab widths come from a separate list of integers indexed by position, which a caller can set at
 * any time with setTabWidths. Later binds use those widths, and until a list is set the empty
 * default leaves layout widths untouched.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyebrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EyeBrowsTabCategoryAdapter extends ItemListAdapter<EyeBrowsTabCategoryAdapter.TabCategoryItem, EyeBrowsTabCategoryAdapter.TabViewHolder> {
    /**
     * Widths by position. setWidths stores the caller's list itself, so later changes to that list
     * show up on the next bind.
     */
    private List<Integer> widths = Collections.emptyList();

    public static enum ViewType implements HolderTypeFactory.PaletteViewType<EyeBrowsTabCategoryAdapter.TabViewHolder> {
        TAB {
            @Override
            public EyeBrowsTabCategoryAdapter.TabViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Inflates from the parent's context rather than the given inflater; attachToRoot
                // is false because the holder's view is added by the list, not here.
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_feature_room_tab_item, parent, false);
                EyeBrowsTabCategoryAdapter.TabViewHolder holder = new EyeBrowsTabCategoryAdapter.TabViewHolder(root);
                return holder;
            }
        };

        private ViewType() {
        }
    }

    EyeBrowsTabCategoryAdapter(Activity activity) {
        super(activity, Arrays.asList(EyeBrowsTabCategoryAdapter.ViewType.values()));
        // Item positions 0 to 4 follow this order, so index i of the widths list sizes the tab
        // added i-th here.
        List<EyeBrowsTabCategoryAdapter.TabCategoryItem> items = new ArrayList();
        items.add(new EyeBrowsTabCategoryAdapter.TabCategoryItem(EyebrowsPanel.TabCategory.COLOR));
        items.add(new EyeBrowsTabCategoryAdapter.TabCategoryItem(EyebrowsPanel.TabCategory.PATTERN));
        items.add(new EyeBrowsTabCategoryAdapter.TabCategoryItem(EyebrowsPanel.TabCategory.ARCH));
        items.add(new EyeBrowsTabCategoryAdapter.TabCategoryItem(EyebrowsPanel.TabCategory.THICKNESS));
        items.add(new EyeBrowsTabCategoryAdapter.TabCategoryItem(EyebrowsPanel.TabCategory.PLACEMENT));
        this.replaceItems(items);
    }

    @Override
    public final void onBindViewHolder(EyeBrowsTabCategoryAdapter.TabViewHolder holder, int position) {
        // Example: with widths [120, 90], tab 0 gets width 120 and tab 1 gets 90, while tabs 2 to
        // 4 keep whatever width their layout params already hold.
        if (position < this.widths.size()) {
            holder.itemView.getLayoutParams().width = (Integer) this.widths.get(position);
        }

        super.onBindViewHolder(holder, position);
        holder.bind(this.getItemAt(position));
    }

    /**
     * Same lookup as getCategoryItem: both return getItem3 at the position.
     */
    TabCategoryItem getItemAt(int position) {
        return getItem3(position);
    }

    TabCategoryItem getCategoryItem(int position) {
        return getItem3(position);
    }

    void setTabWidths(List<Integer> widths) {
        setWidths(widths);
    }

    void setWidths(List<Integer> widths) {
        this.widths = widths;
    }

    public static class TabCategoryItem implements ItemListAdapter.ListItem {
        private final EyebrowsPanel.TabCategory category;
        private final int textRes;

        private TabCategoryItem(EyebrowsPanel.TabCategory category) {
            this.category = category;
            // The label id is read once from the category when the item is made.
            this.textRes = category.textRes;
        }

        public int getTextRes() {
            return this.textRes;
        }

        public EyebrowsPanel.TabCategory getCategory() {
            return this.category;
        }
    }

    static class TabViewHolder extends HolderTypeFactory.TriggerEvent {
        /**
         * This initializer runs after the superclass constructor returns, so the lookup happens
         * once the holder already has its item view.
         */
        final TextView tabText = (TextView) this.findView(R.id.tabText);

        TabViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(EyeBrowsTabCategoryAdapter.TabCategoryItem item) {
            this.tabText.setText(item.getTextRes());
        }
    }
}
