/*
 * Supplies eye shadow pattern rows to the shared pattern list code in CommonPanelItems, which owns
 * the items, the selection and the base binding. It registers a single PATTERN view type and
 * reports that type's ordinal and layout to the base class. After the base binding, it hands each
 * row's pattern to its holder. Items here report themselves as not removable, and the adapter's
 * toString lists its items by name.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Joiner;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;

import java.util.Arrays;

final class EyeShadowPatternAdapter extends CommonPanelItems<EyeShadowPatternAdapter.PatternItem, EyeShadowPatternAdapter.PatternViewHolder>
{
    enum ViewType implements HolderTypeFactory.PaletteViewType<PatternViewHolder>
    {
        PATTERN
                {
                    @Override
                    public PatternViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup)
                    {
                        return newViewHolder(layoutInflater, viewGroup);
                    }

                    public PatternViewHolder newViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup)
                    {
                        // Inflates item_pattern_edit, the same layout getItemLayoutRes reports,
                        // from the parent's context without attaching it.
                        View b = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_pattern_edit, viewGroup, false);
                        return new PatternViewHolder(b);
                    }
                }
    }

    public static final class PatternItem extends CommonPanelItems.PatternItem
    {
        PatternItem(SkuUnit.Pattern2 pattern)
        {
            super(pattern);
        }

        @Override
        public String toString()
        {
            return getName();
        }

        @Override
        public boolean isRemovable()
        {
            return false;
        }
    }

    static class PatternViewHolder extends CommonPanelItems.FragmentViewHolder
    {
        PatternViewHolder(View view)
        {
            super(view);
        }
    }

    EyeShadowPatternAdapter(Fragment fragment, RecyclerView recyclerView)
    {
        // Passes every ViewType constant; with only PATTERN defined this is a one-element list.
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    @Override
    protected int getPatternViewType()
    {
        // PATTERN is the only constant, so this is 0.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public void onBindViewHolder(PatternViewHolder patternViewHolder, int i)
    {
        super.onBindViewHolder(patternViewHolder, i);
        // The cast holds only if every item in the list is this class's PatternItem; the base
        // binding runs before the pattern is bound.
        patternViewHolder.bindPattern(((PatternItem) getItem3(i)).getPattern());
    }

    @Override
    public String toString()
    {
        // With a selection, the selected item is printed before the item list, e.g. { activated=A,
        // mItems=A, B }; otherwise only the list is printed.
        if (hasSelection())
        {
            return "{ activated=" + getSelectedItem() + ", mItems=" + Joiner.on(", ").join(items) + " }";
        }
        else
        {
            return "{ mItems=" + Joiner.on(", ").join(items) + " }";
        }
    }

    @Override
    protected int getItemLayoutRes() {
        return R.layout.item_pattern_edit;
    }
}
