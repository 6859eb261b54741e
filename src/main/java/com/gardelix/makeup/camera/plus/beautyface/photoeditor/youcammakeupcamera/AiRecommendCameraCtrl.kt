package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

import android.graphics.Bitmap
import android.util.Pair
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.EventHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendResponses
import com.pf.makeupcam.camera.LiveMakeupCtrl
import io.reactivex.Single
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import java.io.File
import java.util.concurrent.Callable

class AiRecommendCameraCtrl : AbstractCameraCtrl() {

    private class RecommendHandlerRunnable(private val ctrl: AiRecommendCameraCtrl) : Runnable {
        override fun run() {
            ctrl.prepareCapture()
        }
    }

    private class RecommendResetRunnable( private val ctrl: AiRecommendCameraCtrl) : Runnable {
        /**
         * Posting the reset keeps the focus flag update on the UI handler after the cancel.
         */
        override fun run() {
            ctrl.cancelCapture()
            ctrl.uiHandler.post { LiveMakeupCtrl.setAutoFocusMoving(false) }
        }
    }

    private class RecommendFinishRunnable(private val ctrl: AiRecommendCameraCtrl) : Runnable {
        override fun run() {
            ctrl.capturePhoto()
        }
    }

    // Keeps the value of the first source.
    private class RecommendFirstValueCombiner : BiFunction<Any, Any, Any>{
        override fun apply(t1: Any, t2: Any): Any = t1
    }

    private class PhotoCaptureCallable(private val photo: LiveMakeupCtrl.CaptureResult?) : Callable<Bitmap?> {
        /**
         * The event is tracked and the session timer started before validation, so both happen
         * even when the frame is rejected.
         */
        override fun call(): Bitmap? {
            EventHelper.trackCameraEvent(EventHelper.CamType.AI_TRANSFER_TAKE_PHOTO)
            ConsultationModeUnit.SessionTimer.start()
            // A missing or recycled bitmap cannot be exported, so the call fails with
            // PreProcessedImageException instead.
            if (photo == null || photo.bitmap == null || photo.bitmap.isRecycled) {
                throw PreProcessedImageException("Pre-ProcessImage failed!")
            }
            // Falls back to the second export path when the first yields no bitmap.
            return tryExport(photo) ?: exportFallback(photo)
        }
    }

    /**
     * Pairs the bitmap with the default export result.
     */
    private object BitmapToPairMapper : Function<Bitmap, Pair<Bitmap, Exporter.ExportOption>> {
        override fun apply(bitmap: Bitmap): Pair<Bitmap, Exporter.ExportOption> {
            return Pair.create(bitmap, Exporter.ExportOption.DEFAULT)
        }
    }



    /**
     * Best effort: any throwable is ignored, and the deletion is reported only when delete()
     * returns true.
     */
    private class DeleteFileAction(private val file: File) : Action {
        override fun run() {
            try {
                // Path is read before deletion so it can still be reported afterwards.
                val absolutePath = file.absolutePath
                if (file.delete()) {
                    Exporter.notifyFileDeleted(absolutePath)
                }
            } catch (ignore: Throwable) {
            }
        }
    }

    private class UploadUrlPairMapper(private val uploadUrl: String) :
        Function<RecommendResponses, Single<kotlin.Pair<String, RecommendResponses>>> {
        /**
         * Attaches the upload URL captured at construction to every response.
         */
        override fun apply(response: RecommendResponses): Single<kotlin.Pair<String, RecommendResponses>> {
            return Single.just(kotlin.Pair(uploadUrl, response))
        }
    }


}
