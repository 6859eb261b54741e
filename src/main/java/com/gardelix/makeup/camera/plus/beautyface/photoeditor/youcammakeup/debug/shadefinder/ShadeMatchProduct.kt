package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.shadefinder

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ShadeFinderUtils

/**
 * A SKU palette the shade finder proposes, with how it relates to the skin tone (best match,
 * lighter, darker, cooler, warmer).
 */
data class ShadeMatchProduct(
    val skuGuid: String,
    val paletteId: String,
    val category: ShadeFinderUtils.ShadeFinderCategory
)
