/*
 * Backs the contour color-palette list in live makeup. The default item gets a plain "none"
 * holder, and every other position gets a two-color chooser holder. Each palette item reports its
 * colors through ContourPaletteItem.getColors. If the palette's SKU is the SKU currently active
 * for face contour, those are the colors the EffectManager has applied. Otherwise they are the
 * palette's own colors. Chooser holders take these colors in setColors, and all of them share one
 * static bitmap cache for their on and off button images.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter.ColorItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter.ColorViewHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorPickerAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.pf.common.cache.BitmapCache;
import com.pf.common.utility.Bitmaps;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ContourPaletteAdapter extends ColorPickerAdapter<ColorItem, ColorViewHolder> {

    public ContourPaletteAdapter(@NonNull Activity activity) {
        // The view types are passed in enum order, so each constant's ordinal is the index that
        // getItemViewType returns for it.
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    protected List<ColorPrimitive> getColors(@NonNull ColorItem item) {
        return item.getColors();
    }

    @Override
    protected ColorItem createItem(@NonNull SkuUnit.Palette palette) {
        return new ContourPaletteItem(palette);
    }

    @Override
    public int getItemViewType(int position) {
        // The default item maps to NONE (ordinal 0) and every other position maps to PALETTE
        // (ordinal 1).
        return (isDefaultItemAt(position) ? ViewType.NONE : ViewType.PALETTE).ordinal();
    }

    /**
     * Uses the colors currently applied for face contour when this palette's SKU is the active one.
     */
    static class ContourPaletteItem extends ColorItem {

        public ContourPaletteItem(@NonNull SkuUnit.Palette palette) {
            super(palette);
        }

        @Override
        public List<ColorPrimitive> getColors() {
            // This is the SKU guid currently active for face contour; an empty or null value skips
            // the override below.
            String tempSkuId = EffectManager.getInstance().getSkuGuid(BeautyMode.FACE_CONTOUR);
            SkuUnit.Palette palette = getPalette();
            List<ColorPrimitive> previewList;
            // The SKU comparison ignores case, so for example "ABC" and "abc" count as the same
            // SKU.
            if (!TextUtils.isEmpty(tempSkuId) && palette.getSkuId().equalsIgnoreCase(tempSkuId)) {
                previewList = EffectManager.getInstance().getColors(BeautyMode.FACE_CONTOUR);
                // If the EffectManager holds no contour colors yet, the palette's own colors are
                // shown instead.
                if (previewList == null || previewList.isEmpty()) {
                    return super.getColors();
                }
                // The applied colors are returned as a read-only view, so callers cannot change
                // the EffectManager's list through this item.
                return Collections.unmodifiableList(previewList);
            }
            return super.getColors();
        }
    }

    static class ColorPaletteViewHolder extends ColorViewHolder {
        ColorPaletteViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        static final class ColorChooserViewHolder extends ColorPaletteViewHolder {

            /**
             * The cache is static, so every chooser holder shares it; it is keyed by drawable
             * resource id and constructed with 64.
             */
            private static final BitmapCache<Integer> imageCache = new BitmapCache<Integer>(64) {
                @Override
                protected Bitmap create(Integer key) {
                    // The base cache's create is tried first, and decoding the resource is the
                    // fallback when that gives no valid bitmap.
                    Bitmap bmp = super.create(key);

                    if (Bitmaps.isValid(bmp)) {
                        return bmp;
                    }

                    bmp = BitmapFactory.decodeResource(Globals.getAppContext().getResources(), key);

                    if (Bitmaps.isValid(bmp)) {
                        return bmp;
                    }

                    // Placeholder when the resource cannot be decoded
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
            };

            @NonNull
            private final ColorChooserPanel colorChooser;

            ColorChooserViewHolder(@NonNull View itemView) {
                super(itemView);

                // Only the first two chooser ids are used, to fit the two-color layout; no arrows
                // are set, labels are enabled, and the off and on drawables come from the shared
                // cache.
                colorChooser = new ColorChooserPanel.ColorChooserBuilder(itemView)
                        .setColors(ColorChooserPanel.colorChooserIds.subList(0, 2))
                        .setArrowIds(Collections.<Integer>emptyList())
                        .enableLabels()
                        .setOffDrawable(new BitmapDrawable(Globals.getAppContext().getResources(), imageCache.get(R.drawable.colorbtn_eyeshadow_color)))
                        .setOnDrawable(new BitmapDrawable(Globals.getAppContext().getResources(), imageCache.get(R.drawable.colorbtn_eyeshadow_color_shine)))
                        .build();

                // The close icon is made INVISIBLE rather than GONE, so it still takes up its
                // space in the layout.
                itemView.findViewById(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
            }

            @Override
            public void setColors(@NonNull List<ColorPrimitive> colors) {
                colorChooser.setColors(colors);
                // The item view is shown only once colors have been pushed into the chooser.
                itemView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected enum ViewType implements HolderTypeFactory.PaletteViewType<ColorViewHolder> {

        NONE() {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // The "none" entry uses the plain holder on the eye-color "none" layout.
                return new ColorPaletteViewHolder(inflater.inflate(R.layout.item_color_none_eye_color_video, parent, false));
            }
        },

        PALETTE() {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ColorPaletteViewHolder.ColorChooserViewHolder(inflater.inflate(R.layout.item_live_palette_color_previewer_two_color, parent, false));
            }
        }
    }
}
