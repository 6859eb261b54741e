/*
 * A candidate record that links a SKU, one of its palettes and a colour index. The constructor
 * values are fixed, while index and deltaE stay mutable and are exposed as plain Java fields
 * through @JvmField, so the matcher can write them directly. skuGuid and paletteId read through to
 * the wrapped objects on each access.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.shadefinder

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata
import com.pf.ymk.model.YMKPrimitiveData

/**
 * One color of a SKU's palette as a shade finder candidate. The matching engine fills in the
 * candidate's rank ([index], 0 = best) and its color distance to the skin tone ([deltaE]).
 */
class PaletteSkuItem(
    val skuMetadata: SkuMetadata,
    val palette: YMKPrimitiveData.PalettePrimitive,
    val colorIndex: Int,
    val color: Int
) {
    @JvmField
    var index: Int = 0

    @JvmField
    var deltaE: Float = 0f

    val skuGuid: String
        get() = skuMetadata.guid

    val paletteId: String
        get() = palette.guid

    override fun toString(): String =
        "PaletteSkuItem(sku=$skuGuid, palette=$paletteId, colorIndex=$colorIndex, index=$index, deltaE=$deltaE)"
}
