/*
 * Stores each received SKU guid and item guid pair in a shared reference that the caller reads
 * afterwards, and logs every pair it gets.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

internal class SkuResultConsumer(private val selectedSku: Ref.ObjectRef<Pair<String, String>>) : Consumer<Pair<String, String>> {
    override fun accept(guidAndItemGuid: Pair<String, String>?) {
        Log.debug("ShadeFinderCameraCtrl", "[getAllSkusShadeResult] - guidAndItemGuid pair is: " + guidAndItemGuid)
        // A null pair is logged, but the earlier value stays in the reference.
        guidAndItemGuid?.let {
            selectedSku.element = it
            Log.debug("ShadeFinderCameraCtrl", "[getAllSkusShadeResult] - used sku guid: " + guidAndItemGuid.first + " with sku item guid: " + guidAndItemGuid.second)
        }
    }
}
