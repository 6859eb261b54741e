/*
 * Shows eyebrow palettes as color cells, with a separate layout for default items, and finds a
 * palette's position by instance or id. The constructor hands the palette list to setItems, and
 * createItem wraps a palette in a ColorItem. The package-private helpers forward to base adapter
 * methods under other names.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyebrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorPickerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;

import java.util.Arrays;
import java.util.List;

class EyebrowsPaletteAdapter extends ColorPickerAdapter<ColorAdapter.ColorItem, ColorAdapter.ColorViewHolder> {
    EyebrowsPaletteAdapter(Activity activity, List<SkuUnit.Palette> paletteList) {
        super(activity, Arrays.asList(EyebrowsPaletteAdapter.ViewType.values()));
        this.setItems(paletteList);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions where isSelectable is true (it reports isDefaultItemAt) get the NONE layout
        // and all others get COLOR. NONE is ordinal 0 and COLOR ordinal 1, matching the values()
        // order given to the superclass.
        return (this.isSelectable(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    List<SkuUnit.Pattern2> getPatterns(SkuUnit skuUnit) {
        return queryTextures(skuUnit);
    }

    boolean hasSelectedItem() {
        return hasSelection();
    }

    boolean isSelectable(int position) {
        return isDefaultItemAt(position);
    }

    /** Position of the item showing the palette with the same id, or -1. */
    public int indexOf(SkuUnit.Palette palette) {
        // A null palette is never found, even where an item holds no palette.
        if (palette == null) {
            return -1;
        }
        for (int i = 0; i < getItemCount(); i++) {
            SkuUnit.Palette itemPalette = getItem3(i).getPalette();
            // The same instance matches first; otherwise the ids must be equal, and items without
            // a palette are skipped. The first matching position wins.
            if (itemPalette == palette || (itemPalette != null && itemPalette.getId().equals(palette.getId()))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ColorAdapter.ColorItem createItem(SkuUnit.Palette resource) {
        return new ColorAdapter.ColorItem(resource);
    }


    static enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
        NONE {
            @Override
            public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // NONE uses the inflater passed in, while COLOR inflates from the parent's
                // context.
                View root = inflater.inflate(R.layout.item_color_feature_none, parent, false);
                ColorAdapter.ColorViewHolder holder = new ColorAdapter.ColorViewHolder(root);
                return holder;
            }
        },
        COLOR {
            @Override
            public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);
                ColorAdapter.ColorViewHolder holder = new ColorAdapter.ColorViewHolder(root);
                return holder;
            }
        };

        private ViewType() {
        }
    }
}
