/*
 * Shows SKU series as cells in a list. Each cell is inflated from one layout resource through a
 * single view-type factory. The holder constructor rotates and scales the cell to match the shared
 * static orientation. onBindViewHolder fills in the logo, the title, the text sizing and the
 * luxury backgrounds, and shows the checkmark only on the selected position. setOrientation
 * changes that orientation for every adapter at once, but only holders created afterwards pick it
 * up.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.utility.ResourceUtils;

import java.util.Collections;
import java.util.List;

class SkuSeriesAdapter extends com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter<SkuPanel.SeriesItem, SkuSeriesAdapter.SeriesViewHolder> {
    private final boolean selectable;
    /**
     * Resolved once, when the class is initialized, and used as the left and right margin of
     * upright cells.
     */
    private static final int itemMargin = ResourceUtils.getDimensionPixelSize(R.dimen.t4dp);

    /**
     * Static, so all adapters share it. It starts as the current brand's orientation when the
     * class loads, and each holder reads it only in its constructor.
     */
    private static int orientation = ConsultationModeUnit.getCurrentBrand().getOrientation();

    static class SeriesViewHolder extends com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory.TriggerEvent {
        private final View backgroundView;
        private final View checkmarkView;
        private final int layoutResId;
        private final ImageView thumbnailImageView;
        private final TextView textView;
        private final ImageView imageView;
        private final Drawable defaultTextBackground;
        private final Drawable defaultCellBackground;

        SeriesViewHolder(View itemView, int layoutResId) {
            super(itemView);
            // The view was inflated against the parent without being attached, so it carries
            // layout params generated by the parent; this cast requires them to be margin params.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
            // Orientation 1 turns the cell 90 degrees and 3 turns it 270 degrees, both shrunk to
            // 90% with no margins. Any other value gives an upright, full-size cell with
            // itemMargin on both sides. Every branch sets all three properties.
            if (1 == SkuSeriesAdapter.getOrientation()) {
                layoutParams.setMargins(0, 0, 0, 0);
                itemView.setLayoutParams(layoutParams);
                itemView.setScaleX(0.9f);
                itemView.setScaleY(0.9f);
                itemView.setRotation(90.0f);
            } else if (3 == SkuSeriesAdapter.getOrientation()) {
                layoutParams.setMargins(0, 0, 0, 0);
                itemView.setLayoutParams(layoutParams);
                itemView.setScaleX(0.9f);
                itemView.setScaleY(0.9f);
                itemView.setRotation(270.0f);
            } else {
                layoutParams.setMargins(SkuSeriesAdapter.itemMargin, 0, SkuSeriesAdapter.itemMargin, 0);
                itemView.setLayoutParams(layoutParams);
                itemView.setScaleX(1.0f);
                itemView.setScaleY(1.0f);
                itemView.setRotation(0.0f);
            }
            this.imageView = findView(R.id.sku_series_image);
            this.thumbnailImageView = findView(R.id.sku_series_thumbnail_image);
            this.textView = findView(R.id.sku_series_text);
            this.backgroundView = findView(R.id.sku_series_background);
            this.checkmarkView = findView(R.id.checkmarkIcon);
            this.layoutResId = layoutResId;
            // The inflated backgrounds are kept so bind can restore them after a luxury item. The
            // cell background is null when the layout has no sku_series_background view.
            this.defaultTextBackground = this.textView.getBackground();
            this.defaultCellBackground = this.backgroundView != null ? this.backgroundView.getBackground() : null;
        }

        void bind(SkuSeriesAdapter adapter, SkuPanel.SeriesItem item, boolean selectable) {
            // The item's own selectable flag picks the view the logo loads into. The adapter-wide
            // flag passed to this method only controls the text sizing below.
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ActivityImageLoader.displayImage(item.selectable ? this.thumbnailImageView : this.imageView, item.logoUrl);
            // The INVISIBLE image still takes up space, so the cell size does not change between
            // selectable and plain items.
            this.imageView.setVisibility(item.selectable ? View.INVISIBLE : View.VISIBLE);
            this.thumbnailImageView.setVisibility(item.selectable ? View.VISIBLE : View.INVISIBLE);
            if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isBrandSettingEnabled()) {
                if (selectable) {
                    // The two one-brand layouts get the smaller size: when selectable, t6dp
                    // instead of t7dp over two lines; otherwise t9dp instead of t10dp over one
                    // line with no padding. Without the brand setting, the layout's own sizing
                    // stays.
                    this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.layoutResId != R.layout.item_live_one_brand_sku_series && this.layoutResId != R.layout.item_live_one_brand_sku_series_accessibility ? ResourceUtils.getDimensionPixelSize(R.dimen.t7dp) : ResourceUtils.getDimensionPixelSize(R.dimen.t6dp));
                    this.textView.setLines(2);
                } else {
                    this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.layoutResId != R.layout.item_live_one_brand_sku_series && this.layoutResId != R.layout.item_live_one_brand_sku_series_accessibility ? ResourceUtils.getDimensionPixelSize(R.dimen.t10dp) : ResourceUtils.getDimensionPixelSize(R.dimen.t9dp));
                    this.textView.setLines(1);
                    this.textView.setPadding(0, 0, 0, 0);
                }
            }
            String text = item.title;
            if (!TextUtils.isEmpty(text)) {
                this.textView.setText(text);
                this.textView.setVisibility(View.VISIBLE);
                // Screen readers hear the title followed by the accessibility button suffix.
                this.textView.setContentDescription(text + Globals.getInstance().getString(R.string.accessibility_button));
            } else {
                this.textView.setVisibility(View.INVISIBLE);
            }
            // Luxury items get the luxury backgrounds; other items get the layout's original
            // backgrounds back, so a recycled holder does not keep the luxury styling.
            if (SkuUnit.isLuxurySku(item.metadata)) {
                this.textView.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
                this.backgroundView.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
            } else {
                this.textView.setBackground(this.defaultTextBackground);
                if (this.backgroundView != null) {
                    this.backgroundView.setBackground(this.defaultCellBackground);
                }
            }
        }

        void setCheckmarkVisible(boolean visible) {
            View view = this.checkmarkView;
            if (view != null) {
                // GONE, so a hidden checkmark takes no space. Layouts without a checkmarkIcon
                // view get null here, which is why the check is needed.
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    SkuSeriesAdapter(Activity activity, List<SkuPanel.SeriesItem> items, int itemLayoutRes, boolean selectable) {
        // A single factory in the list means every cell has one view type, built from
        // itemLayoutRes. selectable is assigned before replaceItems, so it is already set for any
        // bind that follows.
        super(activity, Collections.singletonList(createViewHolderFactory(itemLayoutRes)));
        this.selectable = selectable;
        replaceItems(items);
    }

    @Override
    public final void onBindViewHolder(SeriesViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bind(this, getItem3(position), this.selectable);
        // Set on every bind, so a recycled holder loses a checkmark from its previous position.
        holder.setCheckmarkVisible(position == getSelectedPosition());
    }

    private static com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory.PaletteViewType<SeriesViewHolder> createViewHolderFactory(final int itemLayoutRes) {
        return new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory.PaletteViewType<SeriesViewHolder>() {
            @Override
            public SeriesViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Inflates with the parent's context; the inflater passed in is not used.
                View itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
                return new SeriesViewHolder(itemView, itemLayoutRes);
            }
        };
    }

    /**
     * Scans the items in order and returns the first index whose metadata GUID equals the series'
     * GUID, or -1 when none matches.
     */
    int indexOfSeries(SkuMetadata series) {
        for (int i = 0; i < getItemCount(); i++) {
            SkuPanel.SeriesItem item = getItem3(i);
            if (item.metadata.getGuid().equals(series.getGuid())) {
                return i;
            }
        }
        return -1;
    }

    public static int getOrientation() {
        return orientation;
    }

    /**
     * Writes the shared static field, so it affects every adapter. Holders that already exist keep
     * their rotation until they are created again.
     */
    public void setOrientation(int brandOrientation) {
        orientation = brandOrientation;
    }
}
