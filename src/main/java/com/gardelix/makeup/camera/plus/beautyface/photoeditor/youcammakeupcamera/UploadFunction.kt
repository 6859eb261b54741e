/*
 * Maps a saved file to a Single that sends it through NetworkRequests.FileDownloadRequest and
 * yields a BrandResponseMapper.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests
import io.reactivex.functions.Function
import io.reactivex.Single
import java.io.File

internal object UploadFunction : Function<File, Single<BrandResponseMapper>> {
    @Throws(Exception::class)
    override fun apply(fileToUpload: File): Single<BrandResponseMapper> {
        // Every file uses the same true flag and the same "Shade" and "Y4B_Android" arguments;
        // only the file differs.
        return NetworkRequests
                .FileDownloadRequest(fileToUpload, true, "Shade", "Y4B_Android")
                .fetch()
    }
}
