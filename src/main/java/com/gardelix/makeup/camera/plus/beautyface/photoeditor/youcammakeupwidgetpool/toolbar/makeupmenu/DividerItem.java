/*
 * Divider row in the makeup menu. It inflates makeup_menu_divider, binds nothing, never asks for a
 * rebind and scales in from zero when scrolled. Its bind and holder methods just cast and pass on
 * to the DividerViewHolder variants.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.makeupmenu;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

import java.util.List;

public class DividerItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem {
    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_divider;
    }

    @Override
    public boolean equals(Object obj) {
        // Any DividerItem equals any other, so equals-based lookups such as List.indexOf match the
        // first divider in a list.
        return obj instanceof DividerItem;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public DividerViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return new DividerViewHolder(view, adapter);
    }

    /**
     * Empty because the divider layout has no data to bind.
     */
    public void bindDividerHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, DividerViewHolder holder, int position, List payloads) {
    }

    @Override
    public String toString() {
        return "Divider[" + super.toString() + "]";
    }

    @Override
    public boolean shouldNotifyChange(eu.davidea.flexibleadapter.items.IFlexible iFlexible) {
        // Returns false, so an updated list never rebinds a divider.
        return false;
    }

    public RecyclerView.ViewHolder createRecyclerViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return createViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The cast holds because createViewHolder builds a DividerViewHolder for this item.
        bindDividerHolder(adapter, (DividerViewHolder) holder, position, payloads);
    }

    static final class DividerViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        DividerViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter);
        }

        @Override
        public void scrollAnimators(List<Animator> animators, int position, boolean isScrolling) {
            // Scale animators start from 0, so the divider grows into place.
            eu.davidea.flexibleadapter.helpers.AnimatorHelper.scaleAnimator(animators, itemView, 0.0F);
        }
    }
}
