/*
 * Runs the face-scan step: it takes a photo, shows it under a looping scan animation and sends a
 * face crop to the server for look recommendations. The photo is a bitmap from AiBaUtils or, when
 * there is none, a path in the intent loaded through Glide. uploadPhoto builds one RxJava chain on
 * the io scheduler: detect the first face, save a wide avatar crop, expand and check the face
 * rect, crop and scale it, export it to a file, then fetch a timestamp, upload the file and delete
 * it. The main-thread success handler stores the response and sets processingDone. The animation
 * listener reads that flag at each loop boundary; its cancel handler opens the result page only
 * when a response with recommendations and an avatar path both exist, and failures end in an error
 * dialog that finishes the activity.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.widget.ImageView

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendationList
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.TimestampResponse
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AiBaUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Single

import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.Callable

import w.dialogs.AlertDialog

class AiBaPhotoScanActivity : BaseFragmentActivity() {

    companion object {
        /**
         * Lives in the companion, so it outlasts a single activity instance and keeps the last
         * saved path. It is written by saveCroppedFace on the io thread and read by
         * navigateToResultPage, which treats empty as no avatar.
         */
        private var avatarImagePath = ""

        private fun detectFaceRect(photoBitmap: Bitmap): Rect? {
            val imageInput = EngineImageInput(photoBitmap)
            // Detection assumes the bitmap is upright (no rotation).
            val faceDataVector =
                VenusHelper.getInstance().detectFaces(imageInput, UIImageOrientation.ImageRotate0)

            if (CollectionUtils.isEmpty(faceDataVector)) {
                return null
            }

            // Only the first detected face is used when several are found.
            val faceData = faceDataVector[0]
            // An absent face rect falls back to an empty Rect, which step 2 of uploadPhoto rejects
            // through its isEmpty check.
            return faceData.getFaceRect().or(Rect())
        }

        private fun cropAndScale(photoBitmap: Bitmap, faceRect: Rect): Bitmap? {
            // The same short-side check as step 2, so a rect that reached here normally passes it.
            if (!isLargeEnough(faceRect)) return null
            val scaledSize = computeScaledSize(faceRect)
            // The target keeps the source bitmap's config; the !! throws if that config is null.
            val croppedScaledBitmap = Bitmap.createBitmap(scaledSize.width(), scaledSize.height(), photoBitmap.config!!)
            val canvas = Canvas(croppedScaledBitmap)
            // Cropping and scaling happen in one draw: the faceRect region of the source is mapped
            // onto the scaled target, and FILTER_BITMAP_FLAG smooths the resampling.
            canvas.drawBitmap(photoBitmap, faceRect, scaledSize, Paint(Paint.FILTER_BITMAP_FLAG))
            return croppedScaledBitmap
        }

        private fun saveCroppedFace(photoBitmap: Bitmap, faceRect: Rect) {
            // 只保留臉周圍范圍內的圖片
            val imageWidth = photoBitmap.width
            val imageHeight = photoBitmap.height
            val faceRectWidth = faceRect.width()
            val faceRectHeight = faceRect.height()
            val dx: Float
            val dyT: Float
            val dyB: Float

            // Both branches aim at a square of twice the longer face side before clamping. For a
            // landscape face the width grows by w in total, and the height grows by (w - h) + w,
            // giving 2w by 2w; 60% of the extra goes above the face and 40% below.
            if (faceRectWidth > faceRectHeight) {
                // Equal to the face width as a float; the cast round-trip changes nothing.
                val faceSize = (faceRectWidth * 1.0f).toInt().toFloat()
                dx = 0.5f * faceSize // 臉的寬度的一半往左右裁剪
                // Integer division, so an odd difference loses half a pixel.
                val dy = ((faceRectWidth - faceRectHeight) / 2).toFloat()
                dyT = 0.6f * faceSize + dy // 上方裁剪比較多一點
                dyB = dy + faceSize * 0.4f // 下方裁剪比較少一點
            } else {
                // Worked case: a face 200 wide and 300 tall at (100,200) in a 1000x1000 image
                // gives offset 50, dx 200, dyT 180 and dyB 120, so the crop is (0,20,500,620).
                // Left is clamped from -100, and the height of 600 equals 2 x 300.
                val offset = ((faceRectHeight - faceRectWidth) / 2).toFloat()
                val faceSize = (faceRectHeight * 1.0f).toInt().toFloat()
                dx = 0.5f * faceSize + offset
                dyT = 0.6f * faceSize
                dyB = faceSize * 0.4f
            }

            // Each edge is clamped to the image so that createBitmap below receives a region
            // inside the source.
            var left = (faceRect.left - dx).toInt()
            if (left < 0) {
                left = 0
            }
            var right = (faceRect.right + dx).toInt()
            if (right > imageWidth) {
                right = imageWidth
            }
            var top = (faceRect.top - dyT).toInt()
            if (top < 0) {
                top = 0
            }
            var bottom = (faceRect.bottom + dyB).toInt()
            if (bottom > imageHeight) {
                bottom = imageHeight
            }

            val croppedFaceRect = Rect(left, top, right, bottom)
            val faceBitmap = Bitmap.createBitmap(
                photoBitmap,
                croppedFaceRect.left,
                croppedFaceRect.top,
                croppedFaceRect.width(),
                croppedFaceRect.height()
            )

            // save face image
            avatarImagePath = AiBaUtils.saveImage(faceBitmap)
        }

        /**
         * Grows the rect by about 8.7% per axis, capped by the image size. Half of the added width
         * goes on each side, four times half the added height goes above and one half below.
         * Example: rect (100,200,300,500) in a 1000x1000 image gives ML 8.5 and N 13, so the
         * result is (91,148,308,513).
         */
        private fun expandRectWithinBounds(
            width: Int,
            height: Int,
            rect: Rect
        ): Rect {
            val imageWidth = width
            val imageHeight = height

            val faceWidth = rect.width()
            val faceHeight = rect.height()

            // The toInt truncates the margin, so faces under 12 pixels on an axis gain nothing on
            // that axis.
            val faceWidthPlusM = faceWidth + (faceWidth * 0.087f).toInt()
            val faceHeightPlusN = faceHeight + (faceHeight * 0.087f).toInt()

            val ML = ((if (faceWidthPlusM > imageWidth) imageWidth else faceWidthPlusM) - faceWidth) * 0.5f
            val N = ((if (faceHeightPlusN > imageHeight) imageHeight else faceHeightPlusN) - faceHeight) * 0.5f
            val N1 = N * 3
            val N0 = N

            var left = (rect.left - ML).toInt()
            if (left < 0) {
                left = 0
            }
            var right = (rect.right + ML).toInt()
            if (right > imageWidth) {
                right = imageWidth
            }
            var top = (rect.top - N - N1).toInt()
            if (top < 0) {
                top = 0
            }
            var bottom = (rect.bottom + N0).toInt()
            if (bottom > imageHeight) {
                bottom = imageHeight
            }

            return Rect(left, top, right, bottom)
        }

        /**
         * Scales so that the shorter side becomes 160 and keeps the aspect ratio, rounding the
         * longer side up. Examples: 400x500 gives 160x200, and 600x300 gives 320x160. A square
         * takes the else branch and gives 160x160.
         */
        private fun computeScaledSize(faceRect: Rect): Rect {
            val faceRectWidth = faceRect.width()
            val faceRectHeight = faceRect.height()

            // the final size of face photo should have the shorter length equals 160
            val K = 160

            // Face Rect is "portrait", so that the target Boundary will also be portrait
            var targetWidth: Int
            var targetHeight = K
            if (faceRectWidth < faceRectHeight) {
                targetWidth = K
                targetHeight = Math.ceil(targetWidth.toDouble() / faceRectWidth.toDouble() * faceRectHeight.toDouble()).toInt()
            } else {
                // Face Rect is "landscape", so that the target Boundary will also be landscape
                targetWidth = Math.ceil(targetHeight.toDouble() / faceRectHeight.toDouble() * faceRectWidth.toDouble()).toInt()
            }
            return Rect(0, 0, targetWidth, targetHeight)
        }

        /**
         * Checks the shorter side and requires it to be strictly greater than 160, so a short side
         * of exactly 160 fails. A square rect is checked through its width.
         */
        private fun isLargeEnough(faceRect: Rect): Boolean {
            val faceRectWidth = faceRect.width()
            val faceRectHeight = faceRect.height()

            val K = 160
            return if (faceRectWidth > faceRectHeight) {
                faceRectHeight > K
            } else {
                faceRectWidth > K
            }
        }
    }

    /**
     * Marks every pre-processing failure. Its cause is null, so the error handler in uploadPhoto
     * picks the face-incorrect message for it whenever the network is available.
     */
    private class PreProcessedImageException(errorMsg: String) : IOException(errorMsg)

    /**
     * Set from the intent; decides whether leaving this screen by the back button or the error
     * dialog's OK button reopens the camera.
     */
    private var backToCamera = false
    private lateinit var photoImageView: ImageView
    private lateinit var backButton: View

    private lateinit var defaultWatermark: View
    private lateinit var brandWatermark: ImageView
    private lateinit var scanFaceAnimation: LottieAnimationView
    /**
     * Stays null unless the server returned a non-empty recommendation list, which makes
     * navigateToResultPage do nothing.
     */
    private var analysisResult: RecommendationList? = null
    /**
     * Set only by the success handler of the upload chain, on the main thread, and read by the
     * animation listener on each repeat.
     */
    private var processingDone = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_photo_scan)

        readIntentExtras()
        // Must run before setupBackButton, because it assigns the lateinit backButton and also
        // starts loading and uploading the photo.
        bindViews()
        setupBackButton()
    }

    private fun readIntentExtras() {
        if (intent != null) {
            backToCamera = intent.getBooleanExtra("AI_BA_BACK_TO_CAMERA", false)
        }
    }

    private fun bindViews() {
        photoImageView = findViewById(R.id.photoImageView)!!
        backButton = findViewById(R.id.backButton)!!
        defaultWatermark = findViewById(R.id.consultation_watermark)!!
        brandWatermark = findViewById(R.id.consultation_watermark_with_brand)!!
        scanFaceAnimation = findViewById(R.id.scanFaceAnimation)!!// 掃描臉的動畫

        updateWatermark()
        loadPhoto()
    }

    private fun loadPhoto() {
        val resultBitmap = AiBaUtils.getResultBitmap()
        // A bitmap already held by AiBaUtils takes precedence, and the intent path is not read at
        // all in that case.
        if (resultBitmap != null) {
            photoImageView.setImageBitmap(resultBitmap)
            uploadPhoto(resultBitmap)
            return
        }

        if (intent != null) {
            val photoPath = intent.getStringExtra("AI_BA_IMAGE_PATH")
            if (!TextUtils.isEmpty(photoPath)) {
                val requestBuilder = Glide.with(this).asBitmap().load(photoPath)

                // 設置 image 的 request 參數
                val requestOptions = com.bumptech.glide.request.RequestOptions()
                requestBuilder.apply(requestOptions).listener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                        Log.error("AiBaPhotoScanActivity", "load image failed: ", e)
                        // Returning false leaves Glide's own failure handling for the target in
                        // place. No upload starts, so the scan animation never runs.
                        return false
                    }

                    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        Log.debug("AiBaPhotoScanActivity", "load image success")
                        if (resource != null) {
                            // The upload starts from the loaded bitmap; returning false below lets
                            // Glide still put it into photoImageView.
                            uploadPhoto(resource)
                        }
                        return false
                    }
                }).into(photoImageView)
            }
        }
    }

    private fun setupBackButton() {
        backButton.setOnClickListener(
            getClickDebouncer().wrap(View.OnClickListener {
                // Back navigation runs only when the PermissionChecker check passes; otherwise the
                // click does nothing.
                if (PermissionChecker.forActivity(this@AiBaPhotoScanActivity).pass()) {
                    navigateBack()
                }
            })
        )
    }

    fun navigateBack() {
        // The camera is started before finish, so the user lands on it instead of the previous
        // screen.
        if (backToCamera) {
            navigateToCamera()
        }
        finish()
    }

    private fun navigateToCamera() {
        startActivity(Intent(this, AiBaCameraActivity::class.java))
        // Passing 0, 0 turns off the transition animation for the camera launch.
        overridePendingTransition(0, 0)
    }

    private fun updateWatermark() {
        val watermarkPath = QuickLaunchPreferenceHelper.QuickLaunchSettings2.getBrandWatermarkUri()
        // Exactly one of the two watermark views is visible afterwards; a non-empty brand URI
        // picks the branded one.
        if (!TextUtils.isEmpty(watermarkPath)) {
            // watermark with brand
            brandWatermark.setImageURI(Uri.parse(watermarkPath))
            brandWatermark.setVisibility(View.VISIBLE)
            defaultWatermark.setVisibility(View.GONE)
        } else {
            brandWatermark.setVisibility(View.GONE)
            defaultWatermark.setVisibility(View.VISIBLE)
        }
    }

    private fun uploadPhoto(photoBitmap: Bitmap) {
        // The listener added here is what later moves on to the result page, so it is attached
        // before any result can arrive.
        startScanAnimation()

        val globals = Globals.getInstance()
        addDisposable(Single.fromCallable(Callable<Rect> {
            // step 1: detect the face
            detectFaceRect(photoBitmap)
                ?: throw PreProcessedImageException("Pre-ProcessImage failed!")
        }).map(Function<Rect, Rect> { faceRect ->
            // step 2: inspect the face rect
            if (!faceRect.isEmpty) {
                // The avatar crop is saved before the size check, so a face that is too small
                // still leaves a file path in avatarImagePath.
                saveCroppedFace(photoBitmap, faceRect)

                // Expand it a bit
                val faceRectExpanded = expandRectWithinBounds(
                    photoBitmap.width,
                    photoBitmap.height,
                    faceRect
                )
                if (isLargeEnough(faceRectExpanded)) {
                    return@Function faceRectExpanded
                }
            }
            throw PreProcessedImageException("Pre-ProcessImage failed!")
        }).map(Function<Rect, Bitmap> { faceRect ->
            // step 3: crop and scale
            cropAndScale(photoBitmap, faceRect)
                ?: throw PreProcessedImageException("Pre-ProcessImage failed!")
        }).map(Function<Bitmap, Pair<Bitmap, Exporter.ExportOption>> { bitmap ->
            // pair the bitmap with its export option
            Pair.create(bitmap, Exporter.ExportOption.DEFAULT)
        }).flatMap(globals.getExportHelper().saveToFile)
            .flatMap(Function<File, Single<RecommendationList>> { file ->
                // step 4: upload to the server, then delete the temporary image
                val deleteTempImageAction = Action {
                    // Delete errors are swallowed so that they cannot replace the upload result or
                    // error. doFinally runs this on success, error or disposal.
                    try {
                        val filePath = file.absolutePath
                        val result = file.delete()
                        if (result) {
                            // The exporter is notified only when the file was actually removed.
                            Exporter.notifyFileDeleted(filePath)
                        }
                    } catch (e: Throwable) {
                    }
                }

                // The upload waits for this request, because its timestamp is a parameter of
                // FileUploadRequest.
                NetworkRequests.PromotionRequest().fetch()
                    .flatMap(Function<TimestampResponse, Single<RecommendationList>> { response ->
                        NetworkRequests.FileUploadRequest(file, response.getTimestamp()).fetch()
                    }).doFinally(deleteTempImageAction)
            }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe(Consumer<RecommendationList> { result ->
                Log.debug("AiBaPhotoScanActivity", "process and upload image success with response: $result")
                // The flag is set before the checks, so a null or empty response also ends the
                // loop; navigateToResultPage then returns early because analysisResult is still
                // null.
                processingDone = true

                if (result == null) {
                    showErrorDialog(R.string.ai_ba_face_incorrect_message)
                } else if (CollectionUtils.isEmpty(result.recommendations)) {
                    showErrorDialog(R.string.ai_ba_no_look_recommendations_message)
                } else {
                    analysisResult = result
                    AiBaUtils.setCurrentResponse(result)
                }
            }, Consumer<Throwable> { e ->
                Log.error("AiBaPhotoScanActivity", "process and upload image failed: ", e)
                // Only the cause is inspected. A timeout wrapped as a cause, or no network at all,
                // shows the network message; every other failure shows the face-incorrect message.
                val errorMessage = if (YMKNetworkAPI.isNetworkAvailable() && e.cause !is SocketTimeoutException) {
                    R.string.ai_ba_face_incorrect_message
                } else {
                    R.string.network_not_available
                }
                showErrorDialog(errorMessage)
            }))
    }

    private fun navigateToResultPage() {
        if (PermissionChecker.forActivity(this).pass()) {
            // All three guards must hold: a response, at least one recommendation and a saved
            // avatar path.
            if (analysisResult == null) return
            if (CollectionUtils.isEmpty(analysisResult!!.recommendations)) return
            if (TextUtils.isEmpty(avatarImagePath)) return

            startActivity(
                Intent(this, AiBaResultPageActivity::class.java)
                    .putExtra("AI_BA_AVATAR_IMAGE_PATH", avatarImagePath)
                    .putExtra("AI_BA_IMAGE_PATH", intent.getStringExtra("AI_BA_IMAGE_PATH"))
                    .putExtra("AI_BA_IS_SAMPLE_PHOTO", intent.getBooleanExtra("AI_BA_IS_SAMPLE_PHOTO", false))
            )
            finish()
        }
    }

    private fun showErrorDialog(messageRes: Int) {
        if (PermissionChecker.forActivity(this).pass()) {
            // Nothing is shown when the PermissionChecker check fails.
            val alertDialog = AlertDialog.Builder(this)
                .withDefaultStyle()
                .setPositiveButton(R.string.dialog_Ok, DialogInterface.OnClickListener { dialog, which ->
                    if (backToCamera) {
                        // Only the OK button reopens the camera. Any dismissal runs the listener
                        // below, which clears the image folder and finishes.
                        navigateToCamera()
                    }
                    finish()
                })
                .setMessage(messageRes)
                .create()
            alertDialog.setOnDismissListener(DialogInterface.OnDismissListener {
                AiBaUtils.clearImageFolder()
                finish()
            })
            alertDialog.show()
        }
    }

    private fun startScanAnimation() {
        scanFaceAnimation.addAnimatorListener(object : AnimatorListenerAdapter() {
            override fun onAnimationRepeat(animation: Animator) {
                // The flag is checked only at loop boundaries, so the result page opens at the end
                // of the current loop rather than as soon as the response arrives.
                if (processingDone) {
                    // stop looping; cancelling the animation opens the result page
                    animation?.cancel()
                } else {
                    // When processing is not done, the listener calls resumeAnimation so the scan
                    // keeps playing.
                    scanFaceAnimation.resumeAnimation()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
                // Any cancellation ends up here, and navigateToResultPage's guards decide whether
                // the result page actually opens.
                navigateToResultPage()
            }
        })
        scanFaceAnimation.setVisibility(View.VISIBLE)
        scanFaceAnimation.playAnimation()
    }
}
