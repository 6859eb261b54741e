/*
 * A makeup menu item at the top level, built from an icon, a text, a click listener and the makeup
 * and beauty modes, all passed unchanged to MakeupMenuItem. Its only own work is creating a
 * MainItemViewHolder for the adapter.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.makeupmenu;

import android.view.View;

/**
 * Top-level entry of the makeup menu (not inside an expandable group).
 */
public class MainItem extends MakeupMenuItem<MainItem.MainItemViewHolder> {
    public MainItem(int iconResId, int textResId, View.OnClickListener clickListener, com.pf.ymk.model.MakeupMode makeupMode, com.pf.ymk.model.BeautyMode beautyMode) {
        super(iconResId, textResId, clickListener, makeupMode, beautyMode);
    }

    @Override
    public MainItemViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter) {
        return new MainItemViewHolder(view, adapter);
    }

    /**
     * Adds no members to the base holder.
     */
    static class MainItemViewHolder extends MakeupMenuItem.MenuItemViewHolder {
        MainItemViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter);
        }
    }
}
