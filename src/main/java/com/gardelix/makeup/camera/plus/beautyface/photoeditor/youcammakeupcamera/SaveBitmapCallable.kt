/*
 * Turns a preview frame's raw data into a bitmap of the frame's width and height. It writes that
 * bitmap as a JPEG to a new export path and returns the file. The work runs inside call, on
 * whichever thread executes it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

import android.graphics.Bitmap
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter
import com.pf.common.utility.ImageUtils
import com.pf.common.utility.Bitmaps
import com.pf.makeupcam.camera.LiveMakeupCtrl
import java.io.File
import java.util.concurrent.Callable

internal class SaveBitmapCallable(private val frame: LiveMakeupCtrl.PreviewFrame) : Callable<File> {
    override fun call(): File {
        val bitmap = ImageUtils.createBitmap(frame.data, frame.width, frame.height)
        val fileToUpload = Exporter.newExportFilePath()
        Bitmaps.Writer.JPEG.write(bitmap, fileToUpload)
        return File(fileToUpload)
    }
}
