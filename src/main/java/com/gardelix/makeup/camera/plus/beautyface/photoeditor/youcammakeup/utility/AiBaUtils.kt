/*
 * Holds process-wide state for one AI recommendation session in a companion object: the current
 * recommendation response, a response-id to look-id map, the current look id, the original and
 * result bitmaps, and a temp folder of saved JPEGs. loadImage fetches a bitmap through Glide on
 * the io scheduler and stores it as the original bitmap. cleanResources deletes the mapped looks
 * through PanelDataCenter, then resets the state, empties the folder and recycles both bitmaps.
 * The look ids must be read before that reset clears the map.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendationList
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.TempFolderHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.pf.common.utility.FileUtils2
import com.pf.common.utility.Log
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.IntentExtraHelper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale

class AiBaUtils {

    companion object AiBaResourceCache {

        /**
         * Filled by each successful loadImage; recycled and set to null by ClearResourcesAction.
         */
        private var originalBitmap: Bitmap? = null
        private var resultBitmap: Bitmap? = null
        private val TAG = "AiBaUtils"

        private val defaultResponse = RecommendationList()
        /**
         * Computed once, when the companion is initialized; saveImage writes into this folder and
         * clearImageFolder deletes all of it.
         */
        private val folderPath = TempFolderHelper.getTempFolder() + "/aiba/"
        /**
         * Its values are the look ids that deleteLooks removes; LinkedHashMap keeps them in
         * insertion order.
         */
        private val lookIdMap: MutableMap<String, String> = LinkedHashMap()
        /**
         * Starts as the shared defaultResponse instance, and ClearResourcesAction resets it to
         * that same instance.
         */
        private var currentResponse: RecommendationList = defaultResponse
        private var currentLookId: String = ""

        fun getDefaultResponse(): RecommendationList = defaultResponse

        fun setCurrentResponse(response: RecommendationList) {
            currentResponse = response
        }

        fun getCurrentResponse(): RecommendationList = currentResponse
        /**
         * Returns the absolute path of the written JPEG, or an empty string when the bitmap is
         * already recycled and nothing is written.
         */
        fun saveImage(image: Bitmap): String {
            if (image.isRecycled) return ""

            // Locale.US keeps the digits ASCII on any device locale; the name runs from the year
            // down to milliseconds, separated by hyphens.
            val timeStamp = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(System.currentTimeMillis())
            val dir = File(folderPath)

            if (!dir.exists()) {
                dir.mkdirs()
            }

            val file = File(dir, "$timeStamp.jpg")
            IntentExtraHelper.saveBitmap(image, Bitmap.CompressFormat.JPEG, file.absolutePath)
            return file.absolutePath
        }

        fun clearImageFolder() {
            FileUtils2.delete(File(folderPath))
        }

        fun putLookId(responseId: String, lookId: String) {
            lookIdMap[responseId] = lookId
        }

        /**
         * An unknown response id gives an empty string, so callers never get null.
         */
        fun getLookId(responseId: String): String {
            return if (lookIdMap.containsKey(responseId))
                lookIdMap[responseId] ?: ""
            else
                ""
        }

        fun setCurrentLookId(lookId: String) {
            currentLookId = lookId
        }

        fun getCurrentLookId(): String = currentLookId

        // Thumbnail URL of the recommendation whose id matches the current look id
        @JvmStatic
        fun getLookName(): String {
            // Example: a currentLookId of "42" matches the recommendation whose id prints as "42"
            // and yields basePath plus its largeThumbnail; no match, or an empty list, gives "".
            return currentResponse.recommendations
                .firstOrNull { currentLookId == it.id.toString() }
                ?.run { currentResponse.basePath + largeThumbnail } ?: ""
        }

        @JvmStatic
        fun getOriginalBitmap(): Bitmap? = originalBitmap

        fun getResultBitmap(): Bitmap? = resultBitmap

        /** The cached result (after) image. */
        @JvmStatic
        fun getCachedBitmap(): Bitmap? = resultBitmap

        private fun setOriginalBitmap(bitmap: Bitmap?) {
            originalBitmap = bitmap
        }

        fun setResultBitmap(bitmap: Bitmap) {
            resultBitmap = bitmap
        }

        /**
         * ArrayList copies the map values when this is called, so cleanResources captures the ids
         * before ClearResourcesAction clears the map.
         */
        private fun deleteLooks() = PanelDataCenter.deleteLooks(ArrayList(lookIdMap.values))

        @JvmStatic
        @SuppressLint("CheckResult")
        fun cleanResources(onFinally: Action) {
            // If deleteLooks fails, the reset never runs. onFinally runs after either outcome, on
            // the thread that ends the chain, and only the two log callbacks move to the main
            // thread. The returned Disposable is dropped.
            deleteLooks()
                .andThen(Completable.fromRunnable(ClearResourcesAction))
                .doFinally(onFinally)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CleanCompletedAction, CleanFailedConsumer)
        }

        /**
         * Glide's submit returns a future, and fromFuture waits on it; subscribeOn(io) keeps that
         * wait off the calling thread.
         */
        @JvmStatic
        fun loadImage(context: Context, imageUrl: String): Single<Bitmap> = Single
            .fromFuture(Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .listener(GlideImageListener())
                .submit())
            .subscribeOn(Schedulers.io())
            .doOnSuccess(BitmapLoadConsumer())

        object ClearResourcesAction : Runnable {
            override fun run() {
                setCurrentResponse(getDefaultResponse())

                lookIdMap.clear()
                clearImageFolder()

                // Each bitmap is recycled and then set to null, so the getters return null rather
                // than a recycled bitmap.
                originalBitmap?.recycle()
                setOriginalBitmap(null)
                resultBitmap?.recycle()
                resultBitmap = null
            }

        }

        object CleanCompletedAction : Action {
            override fun run() {
                Log.debug(TAG, "cleanResources completed.")
            }
        }

        object CleanFailedConsumer : Consumer<Throwable> {

            override fun accept(throwable: Throwable) {
                Log.error(TAG, "cleanResources failed: ", throwable)
            }

        }

        class GlideImageListener : RequestListener<Bitmap> {

            /**
             * Returning false does not consume the event, so Glide goes on with its normal
             * handling; this listener only logs.
             */
            override fun onLoadFailed(e: GlideException?,
                           model: Any?,
                           target: Target<Bitmap>?,
                           isFirstResource: Boolean): Boolean {
                Log.error(TAG, "onLoadFailed: ", e)
                return false
            }

            override fun onResourceReady(resource: Bitmap?,
                           model: Any?,
                           target: Target<Bitmap>?,
                           dataSource: DataSource?,
                           isFirstResource: Boolean): Boolean {
                Log.debug(TAG, "onResourceReady")
                return false
            }
        }

        class BitmapLoadConsumer : Consumer<Bitmap> {

            override fun accept(bitmap: Bitmap?) {
                // A null bitmap leaves the previous original bitmap in place.
                if (bitmap != null) {
                    setOriginalBitmap(bitmap)
                }
            }

        }

    }

}
