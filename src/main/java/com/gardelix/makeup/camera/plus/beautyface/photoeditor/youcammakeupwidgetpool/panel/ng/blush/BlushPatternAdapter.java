/*
 * Wraps each Pattern2 in a BlushPatternItem and hands the whole list to CommonPanelItems through
 * replaceItems, keeping the given order. Every position uses the single PATTERN view type, whose
 * holder inflates item_pattern_feature. indexOfGuid maps a pattern id back to its position.
 * setItemClickListener passes the click handler on to the base.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.blush;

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

/**
 * Blush pattern list, one item per pattern in the given order, all with the single PATTERN layout.
 */
final class BlushPatternAdapter extends CommonPanelItems<BlushPatternAdapter.BlushPatternItem, BlushPatternAdapter.PatternViewHolder> {

    BlushPatternAdapter(Fragment fragment, RecyclerView recyclerView, List<SkuUnit.Pattern2> patterns) {
        // values() holds only PATTERN, so its ordinal 0 is the one type getItemViewType can
        // return.
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        List<BlushPatternItem> items = new ArrayList<>();
        // patterns must not be null, since the for-each would throw; an empty list gives an empty
        // adapter.
        for (SkuUnit.Pattern2 pattern : patterns) {
            items.add(new BlushPatternItem(pattern));
        }
        replaceItems(items);
    }

    @Override
    public int getItemViewType(int position) {
        // Always 0, PATTERN's ordinal, whatever the position.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    protected int getItemLayoutRes() {
        // The same layout the PATTERN holder inflates.
        return R.layout.item_pattern_feature;
    }

    /** Position of the pattern with the given guid, or -1. */
    int indexOfGuid(String patternGuid) {
        for (int i = 0; i < getItemCount(); i++) {
            // The first item whose pattern id equals patternGuid wins. A null patternGuid matches
            // no non-null id and gives -1.
            if (getItem3(i).getPattern().getId().equals(patternGuid)) {
                return i;
            }
        }
        return -1;
    }

    void setItemClickListener(HolderTypeFactory.OnTriggerListener listener) {
        setOnTriggerListener(listener);
    }

    static final class BlushPatternItem extends CommonPanelItems.PatternItem {
        BlushPatternItem(SkuUnit.Pattern2 pattern) {
            super(pattern);
        }
    }

    static final class PatternViewHolder extends CommonPanelItems.FragmentViewHolder {
        PatternViewHolder(View itemView) {
            super(itemView);
        }
    }

    enum ViewType implements HolderTypeFactory.PaletteViewType<PatternViewHolder> {
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new PatternViewHolder(inflater.inflate(R.layout.item_pattern_feature, parent, false));
            }
        }
    }
}
