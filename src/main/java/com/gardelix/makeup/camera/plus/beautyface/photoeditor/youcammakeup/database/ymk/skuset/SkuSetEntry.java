/*
 * Immutable pair of the SKU guid and the palette guid of one color of a SKU set.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset;

/** A color of a SKU set: the palette and the SKU it comes from. */
public class SkuSetEntry {
    private final String skuGuid;
    private final String paletteGuid;

    public SkuSetEntry(String skuGuid, String paletteGuid) {
        this.skuGuid = skuGuid;
        this.paletteGuid = paletteGuid;
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    public String getPaletteGuid() {
        return paletteGuid;
    }
}
