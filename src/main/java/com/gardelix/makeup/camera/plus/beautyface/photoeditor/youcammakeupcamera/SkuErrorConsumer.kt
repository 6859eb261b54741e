/*
 * Logs any error from the all-SKU shade result lookup under the ShadeFinderCameraCtrl tag, and
 * does nothing else.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

internal object SkuErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable?) {
        Log.error("ShadeFinderCameraCtrl", "[getAllSkusShadeResult] - failed with error: ", error)
    }
}
