/*
 * As a Kotlin data class, its equals, hashCode and copy all cover the SKU, the palette and the
 * category together.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.shadefinder

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ShadeFinderUtils

/**
 * A SKU palette the shade finder proposes, with how it relates to the skin tone (best match,
 * lighter, darker, cooler, warmer).
 */
data class ShadeMatchProduct(
    @get:JvmName("skuGuidValue") val skuGuid: String,
    val paletteId: String,
    val category: ShadeFinderUtils.ShadeFinderCategory
) {
    /**
     * The property getter is renamed skuGuidValue for Java, which frees the name getSkuGuid for
     * this explicit method; it returns the same value.
     */
    fun getSkuGuid(): String = skuGuid

    /** The matched palette's id. */
    fun getItemGuid(): String = paletteId

    /** The id of the palette when it is the best match, else "". */
    fun getLabel(): String = if (category == ShadeFinderUtils.ShadeFinderCategory.BEST_MATCH) paletteId else ""
}
