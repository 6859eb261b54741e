/*
 * Source of the recommended-products chain in ShadeFinderPanel. Single.fromCallable runs call on
 * an io thread, and call flattens the panel's SKU metadata and palette primitives into shade
 * candidates through ShadeFinderUtils.flattenSkuItems.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.shadefinder.PaletteSkuItem as ShadeCandidate
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ShadeFinderUtils
import com.pf.ymk.model.YMKPrimitiveData
import java.util.concurrent.Callable

internal class RecommendedProductsCallable(private val metadata: SkuMetadata,
                                           private val items: List<YMKPrimitiveData.PalettePrimitive>) : Callable<List<ShadeCandidate>> {

    override fun call(): List<ShadeCandidate> {
        return computeRecommendations()
    }

    /**
     * Holds no state besides the two constructor values, so each call recomputes from them.
     */
    fun computeRecommendations(): List<ShadeCandidate> =
            ShadeFinderUtils.flattenSkuItems(metadata, items)
}
