/*
 * Builds the list of eye shadow palette categories shown in a selector and binds each one to a row
 * with an image and a label. The constructor fixes the order once. FAVORITE comes first, and only
 * when custom eye shadow palettes exist; COLOR_5 down to COLOR_1 follow, and the list goes to
 * replaceItems. Because FAVORITE is optional, every other category's position shifts by one
 * depending on that check, so callers go through positionOf and isFavoriteAt instead of fixed
 * indexes. Binding runs the base adapter's binding first, then fills the holder from the item's
 * category.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class EyeShadowPaletteCategoryAdapter
        extends ItemListAdapter<EyeShadowPaletteCategoryAdapter.CategoryItem, EyeShadowPaletteCategoryAdapter.CategoryViewHolder>
{
    EyeShadowPaletteCategoryAdapter(Activity activity)
    {
        // The adapter declares a single view type, so CATEGORY creates every row.
        super(activity, Collections.singletonList(ViewType.CATEGORY));

        final List<CategoryItem> items = new ArrayList<>();

        // The favorite category is only offered when custom eye shadow palettes exist
        if (PanelDataCenter.hasPalettes(BeautyMode.EYE_SHADOW, YMKPrimitiveData.SourceType.CUSTOM))
        {
            items.add(new CategoryItem(EyeShadowPanel.PaletteCategory.FAVORITE));
        }

        items.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_5));
        items.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_4));
        items.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_3));
        items.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_2));
        items.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_1));

        // The list is not rebuilt anywhere in this class, so the FAVORITE decision holds for the
        // adapter's lifetime.
        replaceItems(items);
    }

    /**
     * Linear scan comparing categories by enum identity; returns -1 when the category is absent,
     * e.g. FAVORITE when no custom palettes exist. With FAVORITE present COLOR_5 is at 1,
     * otherwise at 0.
     */
    int positionOf(final EyeShadowPanel.PaletteCategory paletteCategory)
    {
        for (int position = 0; position < getItemCount(); ++position)
        {
            final CategoryItem item = getItem3(position);

            if (item.category == paletteCategory)
            {
                return position;
            }
        }

        return -1;
    }

    /**
     * Precondition: position must be a valid row index, since getItem3 is called without a range
     * check here.
     */
    boolean isFavoriteAt(final int position)
    {
        return getItem3(position).category == EyeShadowPanel.PaletteCategory.FAVORITE;
    }

    /**
     * The base binding runs first, then the row's image and label are set from its category.
     */
    @Override
    public final void onBindViewHolder(final EyeShadowPaletteCategoryAdapter.CategoryViewHolder viewHolder, final int position)
    {
        super.onBindViewHolder(viewHolder, position);
        viewHolder.bind(getItem3(position));
    }

    enum ViewType implements HolderTypeFactory.PaletteViewType<EyeShadowPaletteCategoryAdapter.CategoryViewHolder>
    {
        CATEGORY
                {
                    @Override
                    public EyeShadowPaletteCategoryAdapter.CategoryViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        return newViewHolder(inflater, parent);
                    }

                    public EyeShadowPaletteCategoryAdapter.CategoryViewHolder newViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        // Inflates from the parent's context rather than the passed inflater, and
                        // without attaching to the parent, as RecyclerView requires.
                        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_perfect_series, parent, false);
                        return new EyeShadowPaletteCategoryAdapter.CategoryViewHolder(view);
                    }
                }
    }

    /**
     * Wraps one category; positionOf matches rows by this field's enum identity.
     */
    static class CategoryItem implements ItemListAdapter.ListItem
    {
        final EyeShadowPanel.PaletteCategory category;

        private CategoryItem(final EyeShadowPanel.PaletteCategory category)
        {
            this.category = category;
        }
    }

    static class CategoryViewHolder extends HolderTypeFactory.TriggerEvent
    {
        /**
         * Views are looked up once, when the holder is constructed, and reused on every bind.
         */
        private final ImageView image = (ImageView) findView(R.id.sku_series_image);
        private final ImageView thumbnail = (ImageView) findView(R.id.sku_series_thumbnail_image);
        private final TextView label = (TextView) findView(R.id.sku_series_text);

        CategoryViewHolder(final View itemView)
        {
            super(itemView);
        }

        void bind(final EyeShadowPaletteCategoryAdapter.CategoryItem categoryItem)
        {
            ActivityImageLoader.displayImage(image, categoryItem.category.imagePath);
            label.setText(categoryItem.category.textRes);
            // The thumbnail is hidden with INVISIBLE, so it still takes its layout space.
            thumbnail.setVisibility(View.INVISIBLE);
        }
    }
}
