/*
 * Lists contour patterns in a RecyclerView owned by a fragment, and every position uses the single
 * PATTERN view type. setPatterns wraps each Pattern2 in a PatternItem, keeping the input order,
 * and replaces the adapter's items with that list. On binding, the base class binds the holder
 * first and then the holder receives the item's pattern.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.FragmentAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContourPatternAdapter extends FragmentAdapter<CommonPanelItems.PatternItem, CommonPanelItems.FragmentViewHolder> {

    ContourPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    @Override
    protected int getPatternViewType() {
        // The pattern view type reported to the base class is the same ordinal that
        // getItemViewType returns.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses PATTERN, including any default item, because this adapter has no
        // "none" holder.
        return ViewType.PATTERN.ordinal();
    }

    public final void setPatterns(Iterable<SkuUnit.Pattern2> patterns) {
        final List<CommonPanelItems.PatternItem> dataItems = new ArrayList<>();
        for (SkuUnit.Pattern2 pattern : patterns) {
            dataItems.add(new CommonPanelItems.PatternItem(pattern));
        }
        // The whole item list is replaced at once; an empty iterable leaves the adapter with no
        // items.
        replaceItems(dataItems);
    }

    @Override
    public void onBindViewHolder(CommonPanelItems.FragmentViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The pattern is bound after super.onBindViewHolder, so whatever the base class sets on
        // the holder is already in place.
        holder.bindPattern(getItem3(position).getPattern());
    }

    @Override
    protected CommonPanelItems.PatternItem createItem(SkuUnit.Pattern2 pattern) {
        return null;
    }

    enum ViewType implements HolderTypeFactory.PaletteViewType<CommonPanelItems.FragmentViewHolder> {
        PATTERN() {
            @Override
            public CommonPanelItems.FragmentViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Holders are inflated from item_contour_pattern, the same layout that
                // getItemLayoutRes reports.
                return new CommonPanelItems.FragmentViewHolder(inflater.inflate(R.layout.item_contour_pattern, parent, false));
            }
        }
    }

    @Override
    protected int getItemLayoutRes() {
        return R.layout.item_contour_pattern;
    }
}
