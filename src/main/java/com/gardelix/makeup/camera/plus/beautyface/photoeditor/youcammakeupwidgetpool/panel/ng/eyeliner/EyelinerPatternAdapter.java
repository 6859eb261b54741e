/*
 * Feeds the eyeliner pattern list, built on CommonPanelItems with a single PATTERN view type. The
 * constructor wraps each pattern in an EyelinerPatternItem and keeps their order. Binding lets the
 * superclass bind first, then shows the row's pattern on the holder. Each view-type query answers
 * with the PATTERN ordinal, and the layout it reports is the same one the holder inflates.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeliner;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class EyelinerPatternAdapter extends CommonPanelItems<EyelinerPatternAdapter.EyelinerPatternItem, EyelinerPatternAdapter.PatternViewHolder> {

    static class EyelinerPatternItem extends com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems.PatternItem {
        EyelinerPatternItem(SkuUnit.Pattern2 pattern) {
            super(pattern);
        }
    }

    static class PatternViewHolder extends CommonPanelItems.FragmentViewHolder {
        PatternViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * As the only constant, its ordinal is 0, which is the view type of every row.
     */
    enum ViewType implements HolderTypeFactory.PaletteViewType<PatternViewHolder> {
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PatternViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                return new PatternViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false));
            }
        }
    }

    EyelinerPatternAdapter(Fragment fragment, RecyclerView recyclerView, List<SkuUnit.Pattern2> patterns) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        List<EyelinerPatternItem> items = new ArrayList<>();
        // One item per pattern in list order; duplicates are kept, and an empty list gives no
        // rows.
        for (SkuUnit.Pattern2 p : patterns) {
            items.add(new EyelinerPatternItem(p));
        }
        replaceItems(items);
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        // Superclass binding runs first, and the pattern is bound afterwards.
        super.onBindViewHolder(holder, position);
        holder.bindPattern(((EyelinerPatternItem) getItem3(position)).getPattern());
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int i) {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    protected int getItemLayoutRes() {
        // The same layout that ViewType.PATTERN inflates.
        return R.layout.item_pattern_feature;
    }
}
