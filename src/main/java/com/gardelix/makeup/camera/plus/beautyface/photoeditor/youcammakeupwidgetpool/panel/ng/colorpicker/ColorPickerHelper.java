/*
 * Records colour-picker state in one eager singleton, in three collections keyed by ids joined
 * with "/". SKU keys mark edited SKUs, "sku/palette" keys mark palettes showing picked colours,
 * and "sku/palette/index" keys hold the picked colours. setColor and markModified also mark the
 * palette applied. markReset drops a palette's applied mark together with all of its picked
 * colours by key prefix. Every method synchronizes on the instance, so callers on different
 * threads see one consistent state.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the colour picker changed in this run: SKUs edited (and not yet uploaded), palettes whose
 * picked colours were applied, and single colours picked for a palette.
 */
public final class ColorPickerHelper {
    private static final ColorPickerHelper INSTANCE = new ColorPickerHelper();

    private final Set<String> modifiedSkus = new HashSet<>();
    private final Set<String> appliedPalettes = new HashSet<>();
    private final Map<String, YMKPrimitiveData.ColorPrimitive> pickedColors = new HashMap<>();

    private ColorPickerHelper() {
    }

    public static ColorPickerHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Palette-level key; for example, SKU "A" and palette "B" give "A/B".
     */
    private static String key(String skuId, String paletteId) {
        return skuId + "/" + paletteId;
    }

    /**
     * Colour-level key such as "A/B/0" for the first colour. markReset depends on every such key
     * starting with the palette key plus "/".
     */
    private static String key(String skuId, String paletteId, int index) {
        return skuId + "/" + paletteId + "/" + index;
    }

    /** The SKU (or SKU set) was edited since its last upload. */
    public synchronized void markModified(String skuId) {
        modifiedSkus.add(skuId);
    }

    public synchronized void markModified(String skuId, String paletteId) {
        // Marks the palette applied as well as the SKU edited.
        modifiedSkus.add(skuId);
        appliedPalettes.add(key(skuId, paletteId));
    }

    public synchronized boolean isModified(String skuId) {
        return modifiedSkus.contains(skuId);
    }

    /** Uploaded or reset: no longer edited. */
    public synchronized void clearModified(String skuId) {
        // Only the SKU flag goes; applied palettes and picked colours stay until markReset or
        // clear.
        modifiedSkus.remove(skuId);
    }

    /** The palette now shows picked colours. */
    public synchronized void markApplied(String skuId, String paletteId) {
        appliedPalettes.add(key(skuId, paletteId));
    }

    public synchronized boolean isApplied(String skuId, String paletteId) {
        return appliedPalettes.contains(key(skuId, paletteId));
    }

    /** The palette is back to its own colours. */
    public synchronized void markReset(String skuId, String paletteId) {
        appliedPalettes.remove(key(skuId, paletteId));
        // The trailing "/" stops palette "B" from also clearing palette "B2": "A/B/" is not a
        // prefix of "A/B2/0".
        String prefix = key(skuId, paletteId) + "/";
        pickedColors.keySet().removeIf(k -> k.startsWith(prefix));
    }

    /** Keeps the colour picked for one colour of a palette. */
    public synchronized void setColor(String skuId, String paletteId, int index, YMKPrimitiveData.ColorPrimitive color) {
        // A new ColorPrimitive built from color is kept, and getColor hands out another new one,
        // never the kept instance. Picking a colour also marks the palette applied.
        pickedColors.put(key(skuId, paletteId, index), new YMKPrimitiveData.ColorPrimitive(color));
        appliedPalettes.add(key(skuId, paletteId));
    }

    /** The colour picked for one colour of a palette, or null. */
    public synchronized YMKPrimitiveData.ColorPrimitive getColor(String skuId, String paletteId, int index) {
        YMKPrimitiveData.ColorPrimitive color = pickedColors.get(key(skuId, paletteId, index));
        return color != null ? new YMKPrimitiveData.ColorPrimitive(color) : null;
    }

    /**
     * The colour picked for the palette's first colour as an opaque ARGB int, for the item's
     * swatch; 0 (transparent, no swatch) when nothing was picked.
     */
    public synchronized int toColorInt(String skuId, String paletteId) {
        YMKPrimitiveData.ColorPrimitive color = pickedColors.get(key(skuId, paletteId, 0));
        // The alpha byte is forced to FF; for example, a value of 0x123456 becomes 0xFF123456,
        // whatever alpha bits the value had.
        return color != null ? 0xFF000000 | color.getColorValue() : 0;
    }

    /** One colour of the palette was picked (shows the adjusted mark on it). */

    public synchronized boolean isAdjusted(String skuId, String paletteId, int index) {
        // Only colour-level keys are checked, so a palette marked applied without setColor reports
        // no adjusted colour.
        return pickedColors.containsKey(key(skuId, paletteId, index));
    }

    public synchronized void clear() {
        // Resets all three collections together.
        modifiedSkus.clear();
        appliedPalettes.clear();
        pickedColors.clear();
    }
}
