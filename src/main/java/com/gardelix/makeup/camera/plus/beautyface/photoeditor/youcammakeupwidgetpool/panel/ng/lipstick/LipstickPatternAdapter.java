/*
 * Base adapter for lipstick pattern rows. It wraps each Pattern2 in a PatternItem once at
 * construction and finds rows by pattern id. Generic gives every row the same view type and labels
 * it with the localized name of the pattern's lipstick type. The layout and view-type hooks are
 * left to subclasses.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.lipstick;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class LipstickPatternAdapter extends CommonPanelItems<LipstickPatternAdapter.PatternItem, LipstickPatternAdapter.PatternViewHolder> {

    LipstickPatternAdapter(@NonNull final Fragment fragment,
                            @NonNull final RecyclerView recyclerView,
                            @NonNull final List<? extends HolderTypeFactory.PaletteViewType<PatternViewHolder>> typeFactory,
                            @NonNull final Iterable<SkuUnit.Pattern2> patterns) {
        super(fragment, recyclerView, typeFactory);

        // Items keep the iteration order of patterns, and an empty iterable gives an empty
        // adapter.
        final List<PatternItem> items = new ArrayList<>();
        for (final SkuUnit.Pattern2 pattern : patterns) {
            items.add(new PatternItem(pattern));
        }

        setItems(items);
    }

    /**
     * Final, so every path replaces the whole item list through replaceItems.
     */
    final void setItems(final List<PatternItem> items) {
        replaceItems(items);
    }

    final PatternItem getColorGrid(final int position) {
        return getItem3(position);
    }

    /** Position of the pattern with the given guid, or -1. */
    public int indexOf(final String patternGuid) {
        // Linear scan that returns the first row whose pattern id matches. Returns -1 when none
        // does.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem3(i).getPattern().getId().equals(patternGuid)) {
                return i;
            }
        }
        return -1;
    }

    static class Generic extends LipstickPatternAdapter {

        Generic(@NonNull final Fragment fragment,
                @NonNull final RecyclerView recyclerView,
                @NonNull final Iterable<SkuUnit.Pattern2> patterns) {
            // The single PATTERN constant has ordinal 0, which indexes this factory list.
            super(fragment, recyclerView, Arrays.asList(ViewType.values()), patterns);
        }

        @Override
        protected int getItemLayoutRes() {
            return R.layout.item_pattern_lipstick;
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            // Every position uses the same type, so Generic has no "none" cell.
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public void onBindViewHolder(final PatternViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);

            final PatternItem item = getColorGrid(position);

            // The label is looked up on every bind. The pattern data is cast to PatternPrimitive,
            // its profile type is mapped to a string resource id, and the resource is resolved
            // with the application context.
            final TextView text = holder.itemView.findViewById(R.id.camera_lipstick_pattern_text);
            text.setText(Globals.getAppContext().getString(PanelDataCenter.getLipstickTypeNameResId(((YMKPrimitiveData.PatternPrimitive) item.getPattern().getData()).getProfile().getType())));

        }

        enum ViewType implements HolderTypeFactory.PaletteViewType<PatternViewHolder> {
            PATTERN {
                @NonNull
                @Override
                public PatternViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                          @NonNull final ViewGroup parent) {
                    // Inflates from the parent's context rather than the supplied inflater.
                    final View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_pattern_lipstick, parent, false);

                    return new PatternViewHolder(view);
                }
            }
        }
    }

    /**
     * Subclass that pins the item type of this adapter's generics.
     */
    public static final class PatternItem extends CommonPanelItems.PatternItem {

        PatternItem(final SkuUnit.Pattern2 pattern) {
            super(pattern);
        }
    }

    /**
     * Subclass that pins the holder type. It adds no fields or behavior.
     */
    public static class PatternViewHolder extends CommonPanelItems.FragmentViewHolder {

        PatternViewHolder(final View itemView) {
            super(itemView);
        }

    }
}
