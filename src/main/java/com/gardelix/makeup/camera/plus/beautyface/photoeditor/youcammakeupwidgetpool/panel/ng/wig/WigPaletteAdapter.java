/*
 * Wig hair color list with one row type. Each holder draws a fixed hair texture image, and its
 * color view is filled with the palette's first color at 204 alpha. indexOf finds a row by palette
 * id.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.wig;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

class WigPaletteAdapter extends ColorAdapter<ColorAdapter.ColorItem, WigPaletteAdapter.ColorViewHolder> {

    WigPaletteAdapter(final @NonNull Activity activity) {

        // COLOR has ordinal 0 and indexes this factory list.
        super(activity, Arrays.asList(WigPaletteAdapter.ViewType.values()));

    }

    public static class ColorViewHolder extends ColorAdapter.ColorViewHolder {

        public ColorViewHolder(final View itemView) {
            super(itemView);

            // Set once when the holder is created, not per bind, because every row shows the same
            // texture.
            final ImageView textureView = findView(R.id.colorItemColorTexture);
            textureView.setImageResource(R.drawable.texture_hair);

        }

        @Override
        public final void setColors(final List<YMKPrimitiveData.ColorPrimitive> colors) {

            if (!colors.isEmpty()) {

                final YMKPrimitiveData.ColorPrimitive color = colors.get(0);

                updateSerialColor(color);

                // Alpha 204 of 255 makes the fill about 80% opaque.
                colorView.setBackgroundColor(
                        Color.argb(
                                204,
                                color.getRed(),
                                color.getGreen(),
                                color.getBlue()
                        )
                );
            }

        }
    }

    /** The position of the palette with this id, or -1. */
    public int indexOf(final String paletteId) {
        // Linear scan that returns the first matching palette id, or -1.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem3(i).getPalette().getId().equals(paletteId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(final int position) {
        // Every row uses the single COLOR type.
        return ViewType.COLOR.ordinal();
    }

    @NonNull
    @Override
    public ColorItem createItem(@NonNull final SkuUnit.Palette palette) {

        return new ColorItem(palette);

    }

    enum ViewType implements HolderTypeFactory.PaletteViewType<ColorViewHolder> {
        COLOR {
            @NonNull
            @Override
            public ColorViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater, @NonNull final ViewGroup parent) {
                final View view = layoutInflater.inflate(R.layout.item_color_feature, parent, false);
                return new ColorViewHolder(view);
            }
        }

    }

}
