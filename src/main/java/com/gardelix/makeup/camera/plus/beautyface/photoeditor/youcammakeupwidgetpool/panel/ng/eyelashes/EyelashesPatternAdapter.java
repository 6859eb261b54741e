/*
 * Drives the eyelash pattern grid on top of FragmentAdapter. buildItems lists the default item
 * first and then one EyelashPatternItem for each Pattern2. Every onBindViewHolder overload casts
 * the holder and calls bindPatternHolder. That method runs the base bind first and then binds the
 * item's pattern. getItemViewType picks the NONE or PATTERN layout, and indexOfPatternGuid finds a
 * pattern's position.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyelashes;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems.FragmentViewHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.BaseItemAdapter.BaseViewHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.FragmentAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class EyelashesPatternAdapter extends FragmentAdapter
{
    EyelashesPatternAdapter(Fragment fragment, RecyclerView view)
    {
        super(fragment, view, Arrays.asList(ViewType.values()));
    }

    /**
     * Builds the list and returns it without storing it in the adapter. For N patterns it returns
     * N + 1 entries, with defaultItem at index 0.
     */
    List<CommonPanelItems.PatternItem> buildItems(List<SkuUnit.Pattern2> patterns)
    {
        // The list is raw so that defaultItem can be added next to the pattern items.
        List items = new ArrayList<>();
        items.add(defaultItem);

        for (SkuUnit.Pattern2 pattern : patterns) {
            items.add(createPatternItem(pattern));
        }

        return items;
    }

    @Override
    protected CommonPanelItems.PatternItem createItem(SkuUnit.Pattern2 pattern)
    {
        return createPatternItem(pattern);
    }

    CommonPanelItems.PatternItem getActivatedItem()
    {
        return (CommonPanelItems.PatternItem) getSelectedItem();
    }

    void setClickHandler(int viewType, HolderTypeFactory.OnTriggerListener listener)
    {
        setOnTriggerListener(viewType, listener);
    }

    /** Position of the pattern with the given guid, or -1. */
    int indexOfPatternGuid(String patternGuid)
    {
        // Each item is cast to PatternItem and items with a null pattern are skipped. The first
        // matching guid wins, and a null guid returns -1.
        for (int i = 0; i < getItemCount(); i++)
        {
            final SkuUnit.Pattern2 pattern = ((CommonPanelItems.PatternItem) getItem3(i)).getPattern();
            if (pattern != null && pattern.getId().equals(patternGuid))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * buildItems and createItem both use this factory, so overriding it changes the items made on
     * both paths.
     */
    protected EyelashPatternItem createPatternItem(SkuUnit.Pattern2 pattern)
    {
        return new EyelashPatternItem(pattern);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds for holders from this adapter's ViewType factories, since each of them
        // returns a PatternViewHolder.
        bindPatternHolder((PatternViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(FragmentViewHolder holder, int position)
    {
        bindPatternHolder((PatternViewHolder) holder, position);
    }

    /** Typed bind; the untyped overloads above route here. */
    public void onBindViewHolder(PatternViewHolder holder, int position)
    {
        bindPatternHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(HolderTypeFactory.TriggerEvent holder, int position)
    {
        bindPatternHolder((PatternViewHolder) holder, position);
    }

    public void bindPatternHolder(PatternViewHolder holder, int position)
    {
        // The base bind runs first and the pattern is bound after it, so bindPattern works on a
        // holder the base class has already set up.
        super.onBindViewHolder(holder, position);
        holder.bindPattern(((EyelashPatternItem) getItem3(position)).getPattern());
    }

    @Override
    protected int getPatternViewType()
    {
        // Patterns report the PATTERN ordinal, the same value getItemViewType gives non-default
        // positions.
        return ViewType.PATTERN.ordinal();
    }

    /**
     * Worked cases: a visible item at the default position gives NONE, and a visible item anywhere
     * else gives PATTERN. A null item or an invisible pattern also gives PATTERN, even at the
     * default position.
     */
    @Override
    public int getItemViewType(int position)
    {
        // Only visible patterns may be shown as the "none" item.
        return (getItem3(position) != null && ((EyelashPatternItem) getItem3(position)).getPattern().getData().isVisible()) ? (isDefaultItemAt(position) ? ViewType.NONE : ViewType.PATTERN).ordinal() : ViewType.PATTERN.ordinal();
    }

    enum ViewType implements HolderTypeFactory.PaletteViewType<PatternViewHolder>
    {
        NONE
                {
                    @Override
                    public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        // NONE uses the original-feature layout. Both constants ignore the
                        // inflater argument and inflate from the parent's context.
                        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_original_feature, parent, false);
                        return new PatternViewHolder(view);
                    }
                },
        PATTERN
                {
                    @Override
                    public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false);
                        return new PatternViewHolder(view);
                    }
                };
    }

    static class EyelashPatternItem extends CommonPanelItems.PatternItem
    {
        EyelashPatternItem() { }

        EyelashPatternItem(SkuUnit.Pattern2 pattern)
        {
            super(pattern);
        }
    }

    static class PatternViewHolder extends FragmentViewHolder
    {
        PatternViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * Returns the same layout that the PATTERN view type inflates.
     */
    @Override
    protected int getItemLayoutRes() {
        return R.layout.item_pattern_feature;
    }
}
