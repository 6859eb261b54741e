/*
 * Drives the eyelash palette grid: item 0 is the adapter's default entry and each palette after it
 * becomes a ColorItem. Binding a cell puts the pattern thumbnail linked to its palette into the
 * mask image and shows the palette name. The thumbnail comes from a database lookup on every bind.
 * getItemViewType gives the default position the "none" layout and every other position the
 * eyelash layout. Helper methods expose the selected item, click listeners and a lookup of a
 * palette's position by guid.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter.ColorItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter.ColorViewHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorPickerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class EyelashesPaletteAdapter extends ColorPickerAdapter<ColorItem, EyelashesPaletteAdapter.NameViewHolder>
{
    @Override
    public void onBindViewHolder(NameViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);

        ColorItem item = getColorGrid(position);
        SkuUnit.Palette palette = item.getPalette();

        // The thumbnail is not cached on the item, so every bind runs findPalettePattern and its
        // database query again.
        holder.setThumbnail(findPalettePattern(palette).getThumbnail());
        holder.setItemName(item.getName());
        // The name stays hidden while the selected palette shows any of its extra options.
        holder.setNameVisibility(!TextUtils.isEmpty(item.getName()) && !(holder.itemView.isActivated() && (palette.hasColorOptions() || palette.hasIntensityOptions() || palette.hasStyleOptions())) ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks LipstickDao.queryGuids for the pattern guids linked to the palette's guid, with no
     * source-type filter, and resolves the chosen guid through PanelDataCenter. If the query
     * returns three guids, only the first one in query order is used.
     */
    private static YMKPrimitiveData.PatternPrimitive findPalettePattern(SkuUnit.Palette palette)
    {
        List<String> list = YmkDatabaseQuery.LipstickDao.queryGuids(YmkDatabase.readableDatabase(),
                ((YMKPrimitiveData.PalettePrimitive) palette.getPrimitive()).getGuid(), (YMKPrimitiveData.SourceType) null);

        // Falls back to the default pattern when the palette has none.
        String patternId = YMKPrimitiveData.PatternPrimitive.DEFAULT.getGuid();

        if (!list.isEmpty()) {
            patternId = list.get(0);
        } else
        {
            // The new Throwable attaches the caller's stack trace to the log entry, so it shows
            // which bind hit a palette with no pattern.
            Log.wtf("EyelashesPaletteAdapter", "no available pattern for the palette: " + palette, new Throwable());
        }

        return PanelDataCenter.getPatternPrimitive(patternId);
    }

    /**
     * Because the default item is put first, a palette at index k of the palettes list ends up at
     * adapter position k + 1.
     */
    EyelashesPaletteAdapter(Activity activity, List<SkuUnit.Palette> palettes)
    {
        // All ViewType values are handed to the base class, so the ordinal returned by
        // getItemViewType maps back to the enum constant that creates the holder.
        super(activity, Arrays.asList(ViewType.values()));
        replaceItems(CollectionUtils.concat(Collections.singletonList(defaultItem), toItems(palettes)));
    }

    ColorItem getActivatedItem()
    {
        return getSelectedItem();
    }

    ColorItem getColorGrid(int position)
    {
        return getItem3(position);
    }

    void setClickHandler(int viewType, HolderTypeFactory.OnTriggerListener listener)
    {
        setOnTriggerListener(viewType, listener);
    }

    /** Position of the palette with the given guid, or -1. */
    int indexOfPaletteGuid(String paletteGuid)
    {
        // Linear scan where the first match wins. Items with a null palette are skipped, and a
        // null guid never matches because String.equals(null) is false.
        for (int i = 0; i < getItemCount(); i++)
        {
            final SkuUnit.Palette palette = getItem3(i).getPalette();
            if (palette != null && palette.getId().equals(paletteGuid))
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ColorItem createItem(SkuUnit.Palette palette)
    {
        return new ColorItem(palette);
    }

    @Override
    public int getItemViewType(int position)
    {
        // The ordinal must stay in step with the order of ViewType.values() given to the
        // constructor. Reordering the constants swaps the layouts.
        return (isDefaultItemAt(position) ? ViewType.NONE : ViewType.PATTERN).ordinal();
    }

    enum ViewType implements HolderTypeFactory.PaletteViewType<NameViewHolder>
    {
        /**
         * NONE inflates with the inflater it is given, while PATTERN builds a new inflater from
         * the parent's context.
         */
        NONE
                {
                    @Override
                    public NameViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        final View view = inflater.inflate(R.layout.item_color_feature_none, parent, false);
                        return new NameViewHolder(view);
                    }
                },
        PATTERN
                {
                    @Override
                    public NameViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_eyelash_sku_feature, parent, false);
                        return new NameViewHolder(view);
                    }
                };
    }

    public static class NameViewHolder extends ColorViewHolder
    {
        /**
         * Field initializers run right after super(view) returns and before the constructor body,
         * so these lookups happen before closeIcon is hidden below.
         */
        private final TextView nameView = (TextView) findView(R.id.panel_beautify_template_name);
        private final View closeIcon = findView(R.id.panel_beautify_template_close_icon);
        private final View newIcon;

        public NameViewHolder(View view) {
            super(view);
            // The close and "new" badges are always hidden in this holder. Nothing in this adapter
            // shows them again.
            closeIcon.setVisibility(View.GONE);
            newIcon = findView(R.id.panel_beautify_template_new_icon);
            newIcon.setVisibility(View.GONE);
        }

        /** Shows the pattern thumbnail at the given file path in the mask image; an empty path clears it. */
        public void setThumbnail(String path) {
            if (TextUtils.isEmpty(path)) {
                setMaskDrawable(null);
            } else {
                // BitmapFactory.decodeFile returns null when the file can't be read or decoded,
                // and that null is passed on to setMaskBitmap as is. Decoding happens on the
                // calling thread during binding.
                setMaskBitmap(android.graphics.BitmapFactory.decodeFile(path));
            }
        }

        public void setItemName(CharSequence name) {
            Log.d("eyelash","itemName: " + name);
            nameView.setText(name);
        }

        /**
         * Does nothing when nameView is null.
         */
        final void setNameVisibility(int visibility) {
            TextView view = nameView;
            if(view != null) {
                view.setVisibility(visibility);
            }
        }
    }
}
