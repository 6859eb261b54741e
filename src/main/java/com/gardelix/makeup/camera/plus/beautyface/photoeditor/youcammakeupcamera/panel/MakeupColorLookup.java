/*
 * Reads the colors of the palette a camera panel has selected and hands them out as makeup colors.
 * all() wraps every ColorPrimitive that CameraBasePanel.findColorPrimitives finds for the SKU,
 * beauty mode and palette adapter. first and firstOnly both build on all().
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

/**
 * The colors of the palette selected in a camera panel, as makeup colors (copies, so a panel may
 * change their intensity).
 */
final class MakeupColorLookup {
    private MakeupColorLookup() {
    }

    /** Every color of the selected palette; empty without a selection. */
    static List<YMKPrimitiveData.MakeupColor> all(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        final List<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>();
        for (YMKPrimitiveData.ColorPrimitive color : CameraBasePanel.findColorPrimitives(skuUnit, beautyMode, adapter)) {
            // One new MakeupColor per primitive, in the order the lookup returns them.
            colors.add(new YMKPrimitiveData.MakeupColor(color));
        }
        return colors;
    }

    /** The first color of the selected palette, or null without a selection. */
    static YMKPrimitiveData.MakeupColor first(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        final List<YMKPrimitiveData.MakeupColor> colors = all(skuUnit, beautyMode, adapter);
        return colors.isEmpty() ? null : colors.get(0);
    }

    /** A list holding only the first color; empty without a selection. */
    static List<YMKPrimitiveData.MakeupColor> firstOnly(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        final List<YMKPrimitiveData.MakeupColor> colors = all(skuUnit, beautyMode, adapter);
        // Example: three colors give a new one-element list. subList is copied, so the result is
        // not a view into the full list. An empty result is returned as it is.
        return colors.isEmpty() ? colors : new ArrayList<>(colors.subList(0, 1));
    }
}
