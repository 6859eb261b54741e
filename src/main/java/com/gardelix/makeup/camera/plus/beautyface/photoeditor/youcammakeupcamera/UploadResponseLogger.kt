/*
 * Logs each upload response under the ShadeFinderCameraCtrl tag by string concatenation, so a null
 * response is logged as the text null.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper
import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

internal object UploadResponseLogger : Consumer<BrandResponseMapper> {
    override fun accept(response: BrandResponseMapper?) {
        Log.debug("ShadeFinderCameraCtrl", "upload to S3 response: " + response)
    }
}
