/*
 * Logs an upload failure with its throwable under the ShadeFinderCameraCtrl tag and takes no other
 * action.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

internal object UploadErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Log.error("ShadeFinderCameraCtrl", "upload to S3 failed: ", error)
    }
}
