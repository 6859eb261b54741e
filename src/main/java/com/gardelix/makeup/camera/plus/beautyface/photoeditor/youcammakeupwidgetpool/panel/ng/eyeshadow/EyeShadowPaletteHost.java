/*
 * Base for the panel side of a perfect-style eye shadow palette list. It carries the Glide
 * BitmapTransformation and the "on" drawable used to draw swatches, and declares the callbacks for
 * palette, favorite-button and colour taps. The nested EyeShadowState holds one row's applied
 * palette, its shown palette, that palette's colour list and the picked colour index. A state
 * built from a previous one keeps the pick only when the index still fits the new colour list.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a perfect-style eye shadow palette list needs from its panel: how the swatches look and
 * where palette, favorite and color taps go.
 */
abstract class EyeShadowPaletteHost {
    /**
     * Both are set once at construction and are package-visible, so code in this package reads
     * them directly.
     */
    final BitmapTransformation transformation;
    final Drawable onDrawable;

    EyeShadowPaletteHost(BitmapTransformation transformation, Drawable onDrawable) {
        this.transformation = transformation;
        this.onDrawable = onDrawable;
    }

    abstract void onPaletteClicked();

    abstract void onFavoriteClicked(View favoriteButton, PerfectStylePaletteAdapter.PaletteItem item);

    abstract void onColorSelected(int index, boolean selected);

    /**
     * One palette row's state: the palette it applies, the palette whose colors it shows and the
     * picked color (-1 for none).
     */
    static final class EyeShadowState {
        /**
         * A shared sentinel with NONE as both palettes; clearSelection leaves it untouched, so its
         * index stays -1 for every user.
         */
        static final EyeShadowState EMPTY = new EyeShadowState(SkuUnit.Palette.NONE, SkuUnit.Palette.NONE);

        private final SkuUnit.Palette config;
        private final SkuUnit.Palette palette;
        private final List<YMKPrimitiveData.ColorPrimitive> colors;
        private int selectedColorIndex = -1;

        EyeShadowState(SkuUnit.Palette config, SkuUnit.Palette palette) {
            this.config = config;
            this.palette = palette;
            List<YMKPrimitiveData.MakeupColor> paletteColors = palette.getColors();
            // A null colour list becomes an empty list. Otherwise the colours are copied into an
            // unmodifiable list, so later changes to the palette's own list do not reach this
            // state.
            this.colors = paletteColors == null
                    ? Collections.<YMKPrimitiveData.ColorPrimitive>emptyList()
                    : Collections.<YMKPrimitiveData.ColorPrimitive>unmodifiableList(new ArrayList<>(paletteColors));
        }

        EyeShadowState(EyeShadowState source) {
            this.config = source.config;
            this.palette = source.palette;
            // The colour list is shared rather than copied because it cannot be modified; only the
            // selected index is independent afterwards.
            this.colors = source.colors;
            this.selectedColorIndex = source.selectedColorIndex;
        }

        /** A new shown palette; the previous pick stays when the new palette has that many colors. */
        EyeShadowState(SkuUnit.Palette config, SkuUnit.Palette palette, EyeShadowState previous) {
            this(config, palette);
            // A pick of 3 is kept when the new palette has 5 colours and reset to -1 when it has
            // 3; a previous -1 stays -1.
            if (previous != null && previous.selectedColorIndex < colors.size()) {
                this.selectedColorIndex = previous.selectedColorIndex;
            }
        }

        SkuUnit.Palette getPalette() {
            return palette;
        }

        List<YMKPrimitiveData.ColorPrimitive> getColors() {
            return colors;
        }

        int getSelectedColorIndex() {
            return selectedColorIndex;
        }

        void clearSelection() {
            if (this != EMPTY) {
                selectedColorIndex = -1;
            }
        }
    }
}
