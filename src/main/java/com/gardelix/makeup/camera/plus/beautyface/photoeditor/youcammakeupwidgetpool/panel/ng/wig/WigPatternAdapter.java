/*
 * Wig pattern list. The default item comes first with the NONE layout, followed by one PATTERN row
 * per Pattern2. Only PATTERN rows get NameViewHolder, which selects the row and shows or hides its
 * name text. getSelectedPattern maps no selection, or the default row, to Pattern2.NONE.
 * findTypeIndex returns the first pattern whose wig model mode is not COLORED.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.wig;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.WigHatSkuUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.FragmentAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("Convert2Lambda")
class WigPatternAdapter extends FragmentAdapter<WigPatternAdapter.PatternItem, WigPatternAdapter.PatternViewHolder> {

    WigPatternAdapter(final @NonNull Fragment fragment, final @NonNull RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    // the default item is held as the base item type, so the list is built untyped
    @SuppressWarnings("unchecked")
    public final List<WigPatternAdapter.PatternItem> buildItems(final @NonNull List<SkuUnit.Pattern2> pattern) {
        // The default item always sits at index 0, followed by the patterns in order, so an empty
        // input gives a one-item list. The list is only returned, not installed in the adapter.
        final List items = new ArrayList<>();
        items.add(defaultItem);
        for (final SkuUnit.Pattern2 patterns : pattern) {
            items.add(createPatternItem2(patterns));
        }

        return items;
    }

    @Override
    protected WigPatternAdapter.PatternItem createItem(SkuUnit.Pattern2 pattern) {
        // Routes through createPatternItem2, so a subclass overriding that hook changes both
        // item-building paths.
        return createPatternItem2(pattern);
    }

    static class PatternViewHolder extends CommonPanelItems.FragmentViewHolder {

        PatternViewHolder(final View itemView) {
            super(itemView);
        }

        /**
         * Does nothing by default. NONE rows use this base holder, so they get no extra binding.
         */
        void bindItem(final @NonNull WigPatternAdapter adapter, final @NonNull WigPatternAdapter.PatternItem patternItem) {
        }

        private static class NameViewHolder extends WigPatternAdapter.PatternViewHolder {

            private final TextView nameView;

            NameViewHolder(final View itemView) {
                super(itemView);
                nameView = findView(R.id.panel_beautify_template_item_name);
            }

            @Override
            void bindItem(final @NonNull WigPatternAdapter adapter, final WigPatternAdapter.PatternItem patternItem) {

                // Selection is applied first because the visibility rule below reads
                // itemView.isActivated().
                setItemSelected(adapter.isItemSelected(getBoundPosition()));
                final String displayName = getDisplayName(patternItem);

                nameView.setText(displayName);

                // The name is always hidden when empty. It is also hidden on an activated row
                // whose pattern is colorable, adjustable or expandable. For example, a selected
                // colorable pattern hides its name, and the same pattern unselected shows it.
                final int visibility;
                if (TextUtils.isEmpty(displayName)) {
                    visibility = View.GONE;
                } else if (itemView.isActivated() && (patternItem.getPattern().isColorable() || patternItem.getPattern().isAdjustable() || patternItem.getPattern().isExpandable())) {
                    visibility = View.GONE;
                } else {
                    visibility = View.VISIBLE;
                }

                nameView.setVisibility(visibility);
            }

            /**
             * When the primitive asks for the product name, the wig product is found by item key.
             * A missing product makes requireNonNull throw, and that or any other exception yields
             * "", which hides the label.
             */
            static String getDisplayName(final WigPatternAdapter.PatternItem patternItem) {
                try {
                    if (((YMKPrimitiveData.PatternPrimitive) patternItem.getPattern().getPrimitive()).isProductNameUsed()) {
                        return Objects.requireNonNull(
                                WigHatSkuUtils.findProduct(
                                        patternItem.getKey(),
                                        BeautyMode.WIG
                                )
                        ).getName();
                    }
                    return (patternItem.getName());
                } catch (final Exception ignored) {
                    return "";
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(final PatternViewHolder holder, final int position) {
        // The base binding runs first, then the holder-specific binding.
        super.onBindViewHolder(holder, position);

        final WigPatternAdapter.PatternItem item = getItem3(position);
        holder.bindItem(this, item);
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    int getNoneViewType() {
        return ViewType.NONE.ordinal();
    }

    /** The selected row's pattern; NONE when nothing or the default row is selected. */
    SkuUnit.Pattern2 getSelectedPattern() {
        // Returns Pattern2.NONE for no selection or the default row. Otherwise returns the
        // selected item's pattern.
        PatternItem item = getSelectedItem();
        return item == null || isDefaultItem(item) ? SkuUnit.Pattern2.NONE : item.getPattern();
    }

    @Override
    public int getItemViewType(final int position) {
        // The default item gets NONE and every other row gets PATTERN.
        if (isDefaultItemAt(position)) {
            return ViewType.NONE.ordinal();
        }

        return ViewType.PATTERN.ordinal();
    }

    protected WigPatternAdapter.PatternItem createPatternItem2(final SkuUnit.Pattern2 pattern) {
        return new WigPatternAdapter.PatternItem(pattern);
    }

    /**
     * Scans from the top and skips the default row through the view-type check. Returns the first
     * pattern whose wig model mode is not COLORED, or Pattern2.EMPTY if there is none.
     */
    SkuUnit.Pattern2 findTypeIndex() {
        for (int i = 0; i < getItemCount(); ++i) {
            if (getItemViewType(i) == getPatternViewType()) {
                if (((YMKPrimitiveData.PatternPrimitive) getItem3(i).getPattern().getData()).getWigModelMode() !=
                        YMKPrimitiveData.WigModelMode.COLORED) {
                    return getItem3(i).getPattern();
                }
            }
        }
        return SkuUnit.Pattern2.EMPTY;
    }

    static class PatternItem extends CommonPanelItems.PatternItem {

        private PatternItem(final SkuUnit.Pattern2 pattern) {
            super(pattern);
        }
    }

    /**
     * NONE has ordinal 0 and PATTERN has ordinal 1, matching the factory list given to super.
     */
    enum ViewType implements HolderTypeFactory.PaletteViewType<WigPatternAdapter.PatternViewHolder> {

        NONE {
            @NonNull
            @Override
            public WigPatternAdapter.PatternViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater, @NonNull final ViewGroup parent) {

                final View view = layoutInflater.inflate(R.layout.item_color_feature_none, parent, false);
                return new WigPatternAdapter.PatternViewHolder(view);
            }
        },

        PATTERN {
            @NonNull
            @Override
            public WigPatternAdapter.PatternViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater, @NonNull final ViewGroup parent) {
                final View view = layoutInflater.inflate(R.layout.item_pattern_wig, parent, false);
                // Only PATTERN rows get NameViewHolder, whose bindItem sets the selection and the
                // name text.
                return new WigPatternAdapter.PatternViewHolder.NameViewHolder(view);
            }
        }

    }

    @Override
    protected int getItemLayoutRes() {
        // Same layout that the PATTERN view type inflates.
        return R.layout.item_pattern_wig;
    }
}
