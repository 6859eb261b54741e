/*
 * Final computation-thread step of the recommended-products chain in ShadeFinderPanel. It turns
 * the shade candidates left after colour matching into ShadeMatchProduct results by delegating to
 * ShadeFinderUtils.getBestMatchAndNeighbors.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.shadefinder.PaletteSkuItem as ShadeCandidate
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.shadefinder.ShadeMatchProduct
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ShadeFinderUtils
import io.reactivex.functions.Function

internal object ProductListMapper : Function<List<ShadeCandidate>, List<ShadeMatchProduct>> {
    override fun apply(it: List<ShadeCandidate>): List<ShadeMatchProduct> =
            ShadeFinderUtils.getBestMatchAndNeighbors(it)
}
