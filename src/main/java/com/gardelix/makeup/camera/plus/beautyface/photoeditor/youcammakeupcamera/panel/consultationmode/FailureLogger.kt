/*
 * Error consumer for the recommended-products Single in ShadeFinderPanel; it logs each throwable
 * under a fixed tag and message.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

internal object FailureLogger : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Log.error("OneBrandShadeFinderPanel", "[getRecommendedProducts] failed.", throwable)
    }
}
