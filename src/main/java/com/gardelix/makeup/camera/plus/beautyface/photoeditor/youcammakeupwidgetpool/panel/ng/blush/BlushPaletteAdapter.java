/*
 * Feeds blush palettes into the shared ColorPickerAdapter, which builds one ColorItem per palette
 * through createItem and creates holders from the ViewType enum. getItemViewType chooses NONE for
 * the base's default item and COLOR for every other position. indexOf maps a palette back to its
 * position. The package-private methods are thin wrappers that give the blush panel access to the
 * base's refresh calls, its per-type click listeners and its texture query.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.blush;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorPickerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;

import java.util.Arrays;
import java.util.List;

/**
 * Blush colour list: the "none" item first, then one colour item per palette.
 */
final class BlushPaletteAdapter extends ColorPickerAdapter<ColorAdapter.ColorItem, ColorAdapter.ColorViewHolder> {

    BlushPaletteAdapter(Activity activity, List<SkuUnit.Palette> palettes) {
        // Built from values(), so each type's ordinal, which getItemViewType returns, equals its
        // index in this list.
        super(activity, Arrays.asList(ViewType.values()));
        setItems(palettes);
    }

    @Override
    public int getItemViewType(int position) {
        return (isDefaultItemAt(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @Override
    protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette) {
        return new ColorAdapter.ColorItem(palette);
    }

    /** Position of the item showing the palette with the given id, or -1. */
    public int indexOf(SkuUnit.Palette palette) {
        // A null palette returns -1 at once and never matches an item that has no palette.
        if (palette == null) {
            return -1;
        }
        for (int i = 0; i < getItemCount(); i++) {
            SkuUnit.Palette itemPalette = getItem3(i).getPalette();
            // Matches by reference first and then by id, so a palette reloaded as a new object
            // still finds its item. Items with no palette are passed over.
            if (itemPalette == palette || (itemPalette != null && itemPalette.getId().equals(palette.getId()))) {
                return i;
            }
        }
        return -1;
    }

    List<SkuUnit.Pattern2> getPatterns(SkuUnit skuUnit) {
        return queryTextures(skuUnit);
    }

    void refreshAll() {
        notifyItemsChanged();
    }

    void refreshItem(int position) {
        notifyItemChanged(position);
    }

    void setViewTypeClickListener(int viewType, HolderTypeFactory.OnTriggerListener listener) {
        setOnTriggerListener(viewType, listener);
    }

    int getDataCount() {
        // The same as getItemCount, counting the default item too.
        return getItemCount();
    }

    /**
     * Each constant inflates its own layout, so the none item and the colour items look different.
     */
    enum ViewType implements HolderTypeFactory.PaletteViewType<ColorAdapter.ColorViewHolder> {
        NONE {
            @Override
            public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ColorAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        COLOR {
            @Override
            public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ColorAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature, parent, false));
            }
        }
    }
}
