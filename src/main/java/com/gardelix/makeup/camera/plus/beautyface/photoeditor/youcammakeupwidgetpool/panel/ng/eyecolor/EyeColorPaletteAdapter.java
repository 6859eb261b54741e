/*
 * Shows eye-color palettes as color cells, using one layout for every position. The constructor
 * registers the single COLOR view type, and createItem wraps each palette in a ColorPaletteItem.
 * The holder and item subclasses add no members of their own, only distinct types.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyecolor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;

import java.util.Arrays;

final class EyeColorPaletteAdapter extends ColorAdapter {
    public EyeColorPaletteAdapter(Activity activity) {
        super(activity, Arrays.asList(EyeColorPaletteAdapter.ViewType.values()));
    }

    @Override
    public int getItemViewType(int position) {
        // Always ordinal 0, the only constant, so every cell uses item_color_feature regardless of
        // its item.
        return EyeColorPaletteAdapter.ViewType.COLOR.ordinal();
    }

    @Override
    public ColorPaletteItem createItem(SkuUnit.Palette resource) {
        // Wraps the palette in the subclass so items carry this adapter's own item type.
        return new ColorPaletteItem(resource);
    }

    static enum ViewType implements HolderTypeFactory.PaletteViewType<EyeColorPaletteAdapter.ColorPaletteViewHolder> {
        COLOR {
            @Override
            public EyeColorPaletteAdapter.ColorPaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Inflates from the parent's context, not the inflater argument, and leaves
                // attaching to the list.
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);
                EyeColorPaletteAdapter.ColorPaletteViewHolder holder = new EyeColorPaletteAdapter.ColorPaletteViewHolder(root);
                return holder;
            }
        };

        private ViewType() {
        }
    }

    public static class ColorPaletteViewHolder extends ColorAdapter.ColorViewHolder {
        public ColorPaletteViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ColorPaletteItem extends ColorAdapter.ColorItem {
        public ColorPaletteItem(SkuUnit.Palette resource) {
            super(resource);
        }
    }
}
