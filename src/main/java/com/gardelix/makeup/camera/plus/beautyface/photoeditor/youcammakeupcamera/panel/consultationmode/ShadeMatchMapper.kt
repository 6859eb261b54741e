/*
 * Middle step of the recommended-products chain in ShadeFinderPanel. It keeps the detected colour
 * from construction and, for each emitted candidate list, returns
 * ShadeFinderUtils.matchPantoneColor applied to that colour and list.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.shadefinder.PaletteSkuItem as ShadeCandidate
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ShadeFinderUtils
import io.reactivex.functions.Function

internal class ShadeMatchMapper(private val detectedPantoneColor: Int) : Function<List<ShadeCandidate>, List<ShadeCandidate>> {

    override fun apply(input: List<ShadeCandidate>): List<ShadeCandidate> =
            ShadeFinderUtils.matchPantoneColor(detectedPantoneColor, input)
}
