/*
 * Drives the mascara color grid: item 0 is the adapter's default entry and each palette after it
 * becomes a ColorItem. The default position gets the "none" layout and every other position gets
 * the color layout. indexOf finds the position of a palette either by object identity or by equal
 * id.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter.ColorItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter.ColorViewHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorPickerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.common.utility.CollectionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class MascaraPaletteAdapter extends ColorPickerAdapter<ColorItem, ColorViewHolder>
{
    /**
     * The default item comes first, so palette index k sits at adapter position k + 1.
     */
    MascaraPaletteAdapter(Activity activity, List<SkuUnit.Palette> palettes)
    {
        super(activity, Arrays.asList(ViewType.values()));
        replaceItems(CollectionUtils.concat(Collections.singletonList(defaultItem), toItems(palettes)));
    }

    /** Position of the item showing the palette with the same id, or -1. */
    public int indexOf(SkuUnit.Palette palette)
    {
        // A null palette returns -1 at once, even when some item holds a null palette.
        if (palette == null)
        {
            return -1;
        }
        for (int i = 0; i < getItemCount(); i++)
        {
            final SkuUnit.Palette itemPalette = getItem3(i).getPalette();
            // A match is either the same object or a different instance with an equal id. For
            // example, a reloaded palette whose id equals the id of the item at position 3 returns
            // 3. Items with a null palette are skipped.
            if (itemPalette == palette || (itemPalette != null && itemPalette.getId().equals(palette.getId())))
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
        // The ordinal must follow the order of ViewType.values() given to the constructor.
        return (isDefaultItemAt(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    enum ViewType implements HolderTypeFactory.PaletteViewType<ColorViewHolder>
    {
        NONE
                {
                    @Override
                    public ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        final View view = inflater.inflate(R.layout.item_color_feature_none, parent, false);
                        return new ColorViewHolder(view);
                    }
                },
        COLOR
                {
                    @Override
                    public ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent)
                    {
                        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);
                        return new ColorViewHolder(view);
                    }
                };
    }
}
