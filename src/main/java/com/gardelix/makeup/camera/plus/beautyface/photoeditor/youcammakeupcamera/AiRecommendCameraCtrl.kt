/*
 * Captures a front-camera photo for the AI product recommendation, uploads a face crop and returns
 * the recommended products as JSON in the activity result. Camera open, stop, reopen and preview
 * start run on CameraSession.EXECUTOR through RecommendDispatcher, and openCamera needs
 * cameraStarted, resumed and surfaceReady all true plus a closed camera. After opening,
 * setupPreviewSize picks a size from stored benchmark data and FrameCallback crops each frame and
 * feeds it to the engine. The preview stays transparent until startDelayedPreview sees a rendered
 * frame and either a layout pass or five seconds. A shot goes through requestCapture,
 * capturePhotoFuture, the preview dialog and then uploadAndRecommend; the cancel, error-dialog and
 * timeout-dialog paths release LiveMakeupCtrl's global busy flag and reopen the camera.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.Display
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.cyberlink.clgpuimage.GPUImage
import com.cyberlink.clgpuimage.GPUImageFilterGroup
import com.cyberlink.clgpuimage.GPUImageRenderer
import com.cyberlink.clgpuimage.Rotation
import com.google.common.collect.Range
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.Runnables
import com.google.common.util.concurrent.SettableFuture
import com.google.gson.GsonBuilder
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.AppSchedulers
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKCountlyEvent
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.EventHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.engine.MakeupEngine
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendResponses
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BenchmarkRepository
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.CustomBusySession
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.Factory
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.GpuBenchmarkActivity
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.AiRecommendPreviewDialog
import com.pf.common.AppContext
import com.pf.common.android.PackageUtils
import com.pf.common.annotation.GsonModel
import com.pf.common.concurrent.ThreadAssert
import com.pf.common.futures.FutureCallback2
import com.pf.common.futures.FutureUtils
import com.pf.common.permission.PermissionRequest
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.CameraButtonsHelper
import com.pf.common.utility.ClickDebouncer
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.common.utility.ResourceUtils
import com.pf.common.utility.Toaster
import com.pf.makeupcam.camera.CameraEventListener
import com.pf.makeupcam.camera.CaptureConfig
import com.pf.makeupcam.camera.GPUImageCameraView
import com.pf.makeupcam.camera.LiveMakeupCtrl
import com.pf.makeupcam.camera.CameraSession
import com.pf.makeupcam.utility.AspectRatio
import com.pf.makeupcam.utility.CameraUtils
import com.pf.makeupcam.utility.LiveMakeupBenchmark
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.internal.functions.Functions
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.Single
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil
import kotlin.math.roundToInt
import w.Resolution
import w.dialogs.AlertDialog
import w.dialogs.OnBackPressedListener

/**
 * initialize must run before onResume, because it binds the lateinit views and registers this
 * object as the surface callback that delivers surfaceCreated and surfaceDestroyed.
 */
class AiRecommendCameraCtrl(

    val activity: FragmentActivity,
    private val baseSupport: ActivityCameraHost,
    private val rootView: View,
    val cameraGLSurfaceView: GPUImageCameraView,
    private val cameraCtrlListener: CameraCtrlListener
) : AbstractCameraCtrl(), SurfaceHolder.Callback {

    /**
     * Called by finishCapture, both when the screen should close and after a result has been set.
     */
    interface CameraCtrlListener {
        fun onAction()
    }

    /**
     * Registered in initialize and unregistered in onDestroy.
     */
    private var screenReceiver: BroadcastReceiver? = null
    /**
     * Set by requestCapture when a capture starts and cleared by openCamera once a camera is open
     * again. While it is true, requestCapture fails with CameraBusyException.
     */
    private var skipInitPending: Boolean = false
    /**
     * True when the chosen preview size is exactly 640x480 or the benchmark's estimated fps is
     * negative.
     */
    private var useBenchmarkSize: Boolean = false
    /**
     * Busy session from startProcessing. It is closed on capture failure, on cancel, and when the
     * upload chain finishes either way.
     */
    private var pendingSkuResult: CustomBusySession? = null
    var cameraId: Int = 0
        private set
    private var camera: Camera? = null
    /**
     * Written by the filter group on the render side whenever the output size changes;
     * capturePhotoFuture cancels while this is false.
     */
    @Volatile
    private var cameraReady: Boolean = false
    private lateinit var display: Display
    private lateinit var cameraArea: View
    private lateinit var shotButton: View
    private lateinit var backButton: View
    private lateinit var shadowView: View
    private lateinit var transferingText: View
    private lateinit var snapHintText: View
    private lateinit var defaultWatermark: View
    private lateinit var brandWatermark: ImageView
    /**
     * Assigned by setupPreviewSize inside openCamera and read right after it for the preview
     * callback size. Reading it before the first open throws UninitializedPropertyAccessException.
     */
    private lateinit var benchmarkResult: LiveMakeupBenchmark.Result
    private lateinit var bottomBackground: View

    private val recommendTimer = RecommendTimer()
    /**
     * Cleared by screen off and onPause, set by screen on and onResume; it is one of the three
     * openCamera checks.
     */
    private val cameraStarted = AtomicBoolean(false)
    private val resumed = AtomicBoolean(false)
    private val surfaceReady = AtomicBoolean(false)
    /**
     * Latency in ms of each rendered frame. A PublishSubject delivers only to current subscribers,
     * so startDelayedPreview subscribes in the same posted block before dispatcher.startPreview
     * queues the preview start.
     */
    private val frameTimeSubject = PublishSubject.create<Long>()
    /**
     * Fed once per open by the one-shot layout listener in updateCameraArea. The layout pass runs
     * after requestLayout, outside the posted block, so the subscription made later in that block
     * still sees it.
     */
    private val onCameraViewLaidOut = PublishSubject.create<Any>()
    /**
     * Closed once the preview is revealed, and again in onDestroy.
     */
    val sessionHolder = BusySession.BusySessionHolder()
    @Volatile
    private var cameraInitAllowed = true
    private var lastRotation = -1
    /**
     * Main-looper handler used for posted Runnables; its callback returns false for every Message.
     */
    private val mainHandler = Handler(Looper.getMainLooper(), MessageCallback())
    /**
     * Uses the host's debouncer when it has one, otherwise a private one.
     */
    private val clickDebouncer = baseSupport.clickDebouncer ?: ClickDebouncer()
    /**
     * Moves camera open, reopen, stop and preview start off the main thread; openCamera and
     * reopenCamera assert that they are not on it.
     */
    private val dispatcher = RecommendDispatcher(this)
    /**
     * Uses the shared MakeupEngine with the center-inside scale type. initialize switches the
     * view's GPUImage to center-crop and turns every detection flag off.
     */
    val makeupCamKernel = CameraSession(
        cameraGLSurfaceView,
        MakeupEngine.getInstance(),
        GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER
    )
    /**
     * Starts out disposed, so onPause can dispose it before any preview has been set up.
     */
    private var pendingDisposable: Disposable = Disposables.disposed()
    /**
     * Height of the camera area's parent, recorded by updateCameraArea; this is not the camera
     * preview height.
     */
    @Volatile
    private var previewHeight: Int = 0

    /**
     * Opens only when both started and resumed. Otherwise surfaceReady stays false, and opening
     * waits for a later surfaceCreated or for screen on, which sets the flag directly.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        Log.debug("AiRecommendCameraCtrl", "surfaceCreated")
        if (cameraStarted.get() && resumed.get()) {
            surfaceReady.set(true)
            dispatcher.openCamera()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        Log.debug("AiRecommendCameraCtrl", "surfaceChanged")
    }

    /**
     * The stop is queued on the executor, and the preview goes transparent so it stays hidden
     * until startDelayedPreview reveals the next open.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        Log.debug("AiRecommendCameraCtrl", "surfaceDestroyed")
        surfaceReady.set(false)
        dispatcher.stopCamera()
        setPreviewAlpha(false)
    }

    /**
     * Order matters: display and views are bound before listeners and onResume touch them, and the
     * benchmark is stored before the first openCamera reads it in setupPreviewSize. The live
     * engine starts with no camera event listener and every detection flag off.
     */
    override fun initialize() {
        display = activity.windowManager.defaultDisplay
        bindViews()
        setupListeners()
        registerScreenReceiver()
        handleBenchmark()
        CameraUtils.setupWindow(activity)
        Log.debug("AiRecommendCameraCtrl", "setIntentFromCamera to false")
        StatusManager.getInstance().setIntentFromCamera(false)
        StatusManager.getInstance().setIntentFromShortcut(false)
        StatusManager.getInstance().setFaceList(emptyList())
        setupFilter()
        makeupCamKernel.liveMakeupCtrl.setCameraEventListener(null as CameraEventListener?)
        makeupCamKernel.liveMakeupCtrl.setDetectionFlags(false, false, false, false)
        cameraGLSurfaceView.gpuImage.setScaleType(GPUImage.ScaleType.CENTER_CROP_CAMERA_YUV_BUFFER)
    }

    /**
     * Buttons stay disabled until setupCameraParameters or an already-open camera enables them.
     * The flags are set before dispatcher.openCamera because the executor task checks them. The
     * timer's first network fetch is posted with delay 0 unless an upload has paused it.
     */
    override fun onResume() {
        Log.error("AiRecommendCameraCtrl", "Resume")
        LiveMakeupCtrl.setBusy(false)
        setButtonsEnabled(false)
        cameraStarted.set(true)
        resumed.set(true)
        makeupCamKernel.liveMakeupCtrl.resume()
        if (surfaceReady.get()) {
            dispatcher.openCamera()
        } else {
            setPreviewAlpha(false)
            cameraGLSurfaceView.visibility = View.INVISIBLE
            cameraGLSurfaceView.visibility = View.VISIBLE
        }
        setOrientation(Surface.ROTATION_0)
        recommendTimer.start(0)
    }

    /**
     * The stop is queued before the flags are cleared, and the cleared flags keep later openCamera
     * calls from opening until onResume. Disposing pendingDisposable stops a pending reveal from
     * showing the preview after the pause.
     */
    override fun onPause() {
        Log.debug("AiRecommendCameraCtrl", "Pause")
        dispatcher.stopCamera()
        cameraStarted.set(false)
        resumed.set(false)
        surfaceReady.set(false)
        setPreviewAlpha(false)
        makeupCamKernel.liveMakeupCtrl.clearFrames()
        makeupCamKernel.liveMakeupCtrl.pause()
        pendingDisposable.dispose()
    }

    override fun onStop() {
        Log.debug("AiRecommendCameraCtrl", "Stop")
    }

    /**
     * Removes the timer's queued task, unregisters the receiver, releases the engine and closes
     * the busy session; the camera itself is stopped in onPause and surfaceDestroyed.
     */
    override fun onDestroy() {
        Log.debug("AiRecommendCameraCtrl", "Destroy")
        recommendTimer.cancel()
        activity.unregisterReceiver(screenReceiver)
        makeupCamKernel.liveMakeupCtrl.release()
        sessionHolder.close()
    }

    /**
     * Stops the session timer and notifies the listener, then always returns false.
     */
    override fun onBack(): Boolean = finishCapture(true).let { false }

    /**
     * Wraps the engine's live filter in a group to watch output-size changes: cameraReady becomes
     * true once both sides are positive and false again on a zero size.
     */
    private fun setupFilter() {
        val filter = makeupCamKernel.liveMakeupCtrl.liveFilter
        val filterGroup = object : GPUImageFilterGroup() {
            override fun onOutputSizeChanged(width: Int, height: Int) {
                Log.debug("AiRecommendCameraCtrl", "onOutputSizeChanged width " + width + " height " + height)
                super.onOutputSizeChanged(width, height)
                cameraReady = width > 0 && height > 0
            }
        }.apply { addFilter(filter) }
        cameraGLSurfaceView.setFilter(filterGroup)
    }

    /**
     * Gson serializes these by field name, private fields included. With every parameter
     * defaulted, Kotlin also generates a no-argument constructor.
     */
    @GsonModel
    class RecommendProductsInfo(
        private val photoURL: List<String> = listOf(),
        private val products: List<RecommendResponses.RecommendedProduct> = listOf(),
        private val misc: RecommendResponses.RecommendProductMisc = RecommendResponses.RecommendProductMisc()
    ) {
        fun toJson(): String = GSON.toJson(this)
    }

    /**
     * finishWithResult puts this JSON under AI_RECOMMEND_CAM_RESULT in the activity result.
     */
    @GsonModel
    class RecommendResult(
        val productsInfo: RecommendProductsInfo = RecommendProductsInfo(),
        private val sessionId: String = ""
    ) {
        fun toJson(): String =
            GSON.toJson(this)
    }

    companion object {

        private val GSON = GsonBuilder().create()

        /**
         * Camera plus external storage write; hasPermissions, and through it handleBenchmark,
         * require both.
         */
        fun requiredPermissions(): Collection<String> = arrayListOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        /**
         * Stores resolution, fps and camera scores, then refreshes the live-support flags so they
         * read the new values.
         */
        fun saveBenchmark(result: GpuBenchmarkActivity.BenchmarkResult) {
            QuickLaunchPreferenceHelper.CameraBenchmark.setBenchmark(result.resolution, result.cpuFps, result.gpuFps)
            QuickLaunchPreferenceHelper.CameraBenchmark.setFrontCameraResult(result.frontCameraResult)
            QuickLaunchPreferenceHelper.CameraBenchmark.setBackCameraResult(result.backCameraResult)
            CameraFeatureFlags.updateLiveSupport()
        }


        /**
         * Caps the longer side at 1024 and keeps the aspect ratio. Example: 2048x1536 gives
         * 1024x768, and 1536x2048 gives 768x1024. An image within 1024 on both sides goes through
         * createBitmap unscaled.
         */
        private fun downscale(h: LiveMakeupCtrl.CaptureResult): Bitmap {
            val src = h.originalResultImage
            if (src.width <= 1024 && src.height <= 1024) {
                return Bitmap.createBitmap(src)
            }
            val targetWidth: Int
            val targetHeight: Int
            if (src.width >= src.height) {
                targetWidth = 1024
                targetHeight = (1024 * (src.height.toFloat() / src.width)).roundToInt()
            } else {
                targetWidth = (1024 * (src.width.toFloat() / src.height)).roundToInt()
                targetHeight = 1024
            }
            return Bitmap.createScaledBitmap(src, targetWidth, targetHeight, true)
        }

        /**
         * Only the first detected face is used. No capture or no face gives null, which
         * uploadAndRecommend turns into PreProcessedImageException.
         */
        private fun toExportBitmap(h: LiveMakeupCtrl.CaptureResult?): Bitmap? {
            return if (h != null && h.hasFace) {
                val face = h.faceDataList[0]
                cropBitmap(
                    h.originalResultImage,
                    face.faceRect.or(Rect())
                )
            } else {
                null
            }
        }

        /**
         * Round-trips through JPEG at quality 85 and recycles the input, so the caller must not
         * use exportBitmap afterwards.
         */
        private fun toJpegBitmap(exportBitmap: Bitmap): Bitmap {
            val output = ByteArrayOutputStream()
            exportBitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
            exportBitmap.recycle()
            val byteArray = output.toByteArray()
            return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        }

        /**
         * Returns null for a missing or empty face rect. Otherwise the face is widened by 15%,
         * clamped to the image, drawn with filtering into a target whose longer side is 512, and
         * round-tripped through JPEG.
         */
        private fun cropBitmap(src: Bitmap, r: Rect?): Bitmap? {

            if (r == null || r.isEmpty) return null

            val expandedRect = expandRect(src.width, src.height, r)
            val scaledRect = scaleTarget(expandedRect)
            val target = Bitmap.createBitmap(
                scaledRect.width(),
                scaledRect.height(),
                src.config ?: Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(target)
            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
            canvas.drawBitmap(src, expandedRect, scaledRect, paint)

            return toJpegBitmap(target)
        }

        /**
         * The longer side becomes 512 and the other side scales with it, rounded up; a square
         * takes the else branch and gives 512x512. Example: 400x300 gives 512 x ceil(1.28*300) =
         * 512x384.
         */
        private fun scaleTarget(rect: Rect): Rect {
            val w = rect.width()
            val h = rect.height()
            val max = 512
            return if (w > h) {
                Rect(0, 0, max, ceil(max.toDouble() / w * h).toInt())
            } else {
                Rect(0, 0, ceil(max.toDouble() / h * w).toInt(), max)
            }
        }

        /**
         * Grows each dimension by 15% (truncated), capped at the image size, and splits the growth
         * evenly on both sides before clamping the edges to the image. Example: rect
         * 100,100-300,300 in a 1000x1000 image grows from 200 to 230 per side, giving
         * 85,85-315,315. Near an image edge only that side is cut, so the result can be
         * off-centre.
         */
        private fun expandRect(width: Int, height: Int, r: Rect): Rect {
            val originW = r.width()
            val originH = r.height()
            val scaleRatio = 0.15f
            val expandedW = originW + (originW * scaleRatio).toInt()
            val expandedH = originH + (originH * scaleRatio).toInt()
            val w = if (expandedW <= width) expandedW else width
            val h = if (expandedH <= height) expandedH else height
            val leftRightDelta = (w - originW) * 0.5f
            val topBottomDelta = (h - originH) * 0.5f
            val left = (r.left - leftRightDelta).toInt()
            val right = (r.right + leftRightDelta).toInt()
            val top = (r.top - topBottomDelta).toInt()
            val bottom = (r.bottom + topBottomDelta).toInt()
            return Rect(
                if (left >= 0) left else 0,
                if (top >= 0) top else 0,
                if (right <= width) right else width,
                if (bottom <= height) bottom else height
            )
        }
    }

    /**
     * Sets RESULT_OK with the JSON and notifies the listener without stopping the session timer;
     * nothing happens when the activity check fails.
     */
    private fun finishWithResult(recommendResult: RecommendResult) {
        if (PermissionChecker.forActivity(activity).pass()) {
            val intent = Intent().putExtra("AI_RECOMMEND_CAM_RESULT", recommendResult.toJson())
            activity.setResult(Activity.RESULT_OK, intent)
            finishCapture(false)
        }
    }

    /**
     * Crops the face and writes it to a temp JPEG at quality 100 on an io thread, uploads on
     * AppSchedulers.UPLOAD, requests products with the upload URL, then handles the result on the
     * main thread. subscribeOn(io) places the crop and the write; the observeOn calls move the
     * later steps. The host holds the disposable.
     */
    private fun uploadAndRecommend(h: LiveMakeupCtrl.CaptureResult?) {
        if (PermissionChecker.forActivity(activity).pass()) {

            baseSupport.addDisposable(
                Single
                    .fromCallable(Callable<Bitmap> {
                        // No face becomes PreProcessedImageException, which the error consumer
                        // reports as a no-face event.
                        toExportBitmap(h) ?: throw PreProcessedImageException("No face detected.")
                    })
                    .map(Function<Bitmap, File> { bitmap ->
                        val file = File.createTempFile("ai_recommend", ".jpg")
                        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                        file
                    })
                    .observeOn(AppSchedulers.UPLOAD)
                    .flatMap(Function<File, Single<String>> {
                        // The periodic fetch is stopped and paused for the upload, and the temp
                        // file is deleted once the upload Single ends, on success or failure.
                        val deleteTempImageAction = Action { it.delete() }
                        recommendTimer.stop()
                        ConsultationModeUnit.uploadFileForAi(it.absolutePath).doFinally(deleteTempImageAction)
                    })
                    .flatMap(Function<String, Single<Pair<String, RecommendResponses>>> { uploadUrl ->
                        Log.debug(javaClass.simpleName, "uploadUrl: $uploadUrl")
                        // An empty URL fails the chain with IOException, which reaches the same
                        // error dialog.
                        if (TextUtils.isEmpty(uploadUrl)) {
                            throw IOException("GetAIRecommendProducts failed!")
                        } else {
                            // The eye-shadow flag comes from the launching intent and is false
                            // when absent.
                            Factory.GetAIRecommendProducts(
                                uploadUrl,
                                activity.intent.getBooleanExtra("MAIN_COLOR_EYE_SHADOW", false)
                            )
                                .execute().map(Function<RecommendResponses, Pair<String, RecommendResponses>> { response ->
                                    Pair(uploadUrl, response)
                                })
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(Action {
                        // setPaused(false) has to come first: start returns immediately while
                        // paused, and stop left the timer paused.
                        recommendTimer.setPaused(false)
                        recommendTimer.start(0)
                        pendingSkuResult?.close()
                    })
                    .subscribeOn(Schedulers.io())
                    .subscribe(Consumer<Pair<String, RecommendResponses>> { photoUrlAndResponse ->
                        val photoUrl = photoUrlAndResponse.first
                        val response = photoUrlAndResponse.second
                        Log.debug(javaClass.simpleName, "photoUrl: $photoUrl")
                        Log.debug(javaClass.simpleName, "response: $response")
                        Log.debug(javaClass.simpleName, "response errorCode: ${response.errorCode}")
                        Log.debug(javaClass.simpleName, "response errorType: ${response.errorType}")
                        Log.debug(javaClass.simpleName, "response sessionId: ${response.sessionId}")

                        // With products, return them together with the photo URL. Without
                        // products, stop the session timer and choose the message by the
                        // INVALIDFACE status. The response's event is sent in both cases.
                        if (hasProducts(response)) {
                            val productsInfo = RecommendProductsInfo(
                                listOf(photoUrl), response.products, response.misc
                            )
                            Log.debug(
                                javaClass.simpleName,
                                "has products countlyEvent: ${response.countlyEvent}"
                            )
                            finishWithResult(
                                RecommendResult(
                                    productsInfo,
                                    response.sessionId
                                )
                            )
                        } else {
                            Log.debug(
                                javaClass.simpleName,
                                "no products countlyEvent: ${response.countlyEvent}"
                            )
                            ConsultationModeUnit.SessionTimer.stop()
                            val errorMessage =
                                if (isInvalidFaceError(response)) R.string.ai_recommend_face_incorrect_message
                                else R.string.ai_recommend_no_products_message
                            showErrorDialog(errorMessage)
                        }
                        sendEvent(response.countlyEvent)
                    }, Consumer<Throwable> { e ->
                        Log.debug(javaClass.simpleName, "error: ", e)
                        ConsultationModeUnit.SessionTimer.stop()
                        // Only the crop failure sends the no-face event; the message depends on
                        // network availability at this moment.
                        if (e is PreProcessedImageException) sendNoFaceEvent()
                        val errorMessage =
                            if (YMKNetworkAPI.isNetworkAvailable()) R.string.ai_recommend_face_incorrect_message
                            else R.string.network_not_available
                        showErrorDialog(errorMessage)
                    })
            )
        }
    }


    private fun hasProducts(recommendResponse: RecommendResponses?): Boolean {
        return recommendResponse != null && !CollectionUtils.isEmpty(recommendResponse.products)
    }

    private fun isInvalidFaceError(response: RecommendResponses?): Boolean {
        Log.debug(
            javaClass.simpleName,
            "isInvalidFaceError response status: ${response?.status}"
        )
        return response != null &&
                response.status == YMKNetworkAPI.ResponseStatus.INVALIDFACE
    }

    /**
     * Sends only the first event name; an empty list sends nothing.
     */
    private fun sendEvent(countlyEvent: RecommendResponses.RecommendEvents) {

        val events = countlyEvent.events
        if (!CollectionUtils.isEmpty(events)) {
            val eventName = events[0]
            Log.debug(javaClass.simpleName, "sendEvent")
            YMKCountlyEvent.Builder(eventName).send()
        }
    }

    /**
     * Fixed event fields for an analysis that failed because no face was found.
     */
    private fun sendNoFaceEvent() {
        val NO_FACE_EVENT = mapOf(
            "event_name" to "YMK_AI_Transfer_Result",
            "operation" to "analyze_failed",
            "analyzing_time" to "",
            "fail_reason" to "no_face",
            "upload_option" to "take_photo",
            "ver" to "1"
        )

        YMKCountlyEvent.Builder(NO_FACE_EVENT).send()
    }


    /**
     * A subtype of IOException, so it travels the same error path and is told apart by its type.
     */
    private class PreProcessedImageException(errorMsg: String) : IOException(errorMsg)


    /**
     * Any dismissal, not only OK, clears the busy flag, queues a camera reopen and restores the
     * controls.
     */
    private fun showErrorDialog(errorMessageId: Int) {
        if (PermissionChecker.forActivity(activity).pass()) {
            val dialog = AlertDialog.Builder(activity).withoutTitle()
                .setPositiveButton(R.string.dialog_Ok, null as DialogInterface.OnClickListener?)
                .setMessage(errorMessageId)
                .create()

            dialog.setOnDismissListener {
                LiveMakeupCtrl.setBusy(false)
                dispatcher.reopenCamera()
                stopProcessing()
            }
            dialog.show()
        }
    }

    /**
     * Blocks touches with the host's busy session except on the back button, and a back press
     * finishes the capture. The host must return a CustomBusySession or the cast throws. The
     * shutter is dimmed to 0.5 and made unclickable until stopProcessing.
     */
    private fun startProcessing() {
        if (PermissionChecker.forActivity(activity).pass()) {
            val sku =
                baseSupport.acquireSession(0L, 0) as CustomBusySession
            pendingSkuResult = sku
            pendingSkuResult?.setInterceptTouch(true)
            pendingSkuResult?.setPassThroughViews(
                CameraButtonsHelper.of(
                    activity,
                    R.id.cameraBackButton
                )
            )
            pendingSkuResult?.setBackPressListener(object : OnBackPressedListener {
                override fun onBackPressed(): Boolean {
                    finishCapture(true)
                    return false
                }
            })
            shadowView.visibility = View.VISIBLE
            showTransferingText()
            shotButton.isClickable = false
            shotButton.alpha = 0.5f
        }
    }

    /**
     * Resets every control to the idle state; bindViews calls it to set the initial layout.
     */
    private fun stopProcessing() {
        shadowView.visibility = View.GONE
        hideSnapHint()
        backButton.visibility = View.VISIBLE
        shotButton.isClickable = true
        shotButton.alpha = 1f
        shotButton.visibility = View.VISIBLE
        bottomBackground.visibility = View.VISIBLE
    }

    private fun hideShotButton() {
        shotButton.visibility = View.INVISIBLE
        bottomBackground.visibility = View.INVISIBLE
    }

    /**
     * Fades in the transfer text and hides the snap hint; hideSnapHint does the reverse.
     */
    private fun showTransferingText() {
        val showSnapHint = AnimationUtils.loadAnimation(activity, R.anim.bc_fade_in)
        transferingText.startAnimation(showSnapHint)
        transferingText.visibility = View.VISIBLE
        snapHintText.visibility = View.GONE
    }

    private fun hideSnapHint() {
        transferingText.visibility = View.GONE
        val showSnapHint = AnimationUtils.loadAnimation(activity, R.anim.bc_fade_in)
        snapHintText.startAnimation(showSnapHint)
        snapHintText.visibility = View.VISIBLE
    }

    /**
     * Only the alpha changes; the view keeps rendering while it is transparent.
     */
    private fun setPreviewAlpha(visible: Boolean) {
        cameraGLSurfaceView.alpha = if (visible) 1.0f else 0.0f
    }

    /**
     * Rotates the shot button by the mapped angle and clears its margins; onResume passes
     * ROTATION_0.
     */
    fun setOrientation(orientation: Int) {
        val rotation = when (orientation) {
            Surface.ROTATION_0 -> 0f
            Surface.ROTATION_90 -> 90f
            Surface.ROTATION_180 -> 0f
            Surface.ROTATION_270 -> 270f
            else -> 0f
        }
        val params = shotButton.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(0, 0, 0, 0)
        shotButton.layoutParams = params
        shotButton.rotation = rotation
    }

    /**
     * Must run before any other use of the lateinit views, and ends by setting the watermark and
     * the idle control state.
     */
    private fun bindViews() {
        cameraArea = findView(R.id.CameraArea)
        shotButton = findView(R.id.aiRecommendShotButton)
        backButton = findView(R.id.cameraBackButton)
        shadowView = findView(R.id.aiRecommendShadowView)
        transferingText = findView(R.id.aiRecommendTransferingText)
        snapHintText = findView(R.id.aiRecommendSnapHintText)
        defaultWatermark = findView(R.id.consultation_watermark)
        brandWatermark = findView(R.id.consultation_watermark_with_brand)
        bottomBackground = findView(R.id.cameraPanel)

        updateWatermark()
        stopProcessing()
    }

    /**
     * Registers this object as the surface callback, which is what delivers surfaceCreated and
     * surfaceDestroyed. The back button finishes only when it wins LiveMakeupCtrl's busy flag, so
     * it is ignored while a capture holds the flag.
     */
    private fun setupListeners() {
        cameraGLSurfaceView.setKeepScreenOn(true)
        cameraGLSurfaceView.holder.addCallback(this)

        // prepareCapture runs before capturePhoto, so the busy session and the dimmed shutter are
        // in place before the capture request.
        shotButton.setOnClickListener(clickDebouncer.wrap(View.OnClickListener {
            prepareCapture()
            capturePhoto()
        }))
        backButton.setOnClickListener(clickDebouncer.wrap(View.OnClickListener {
            if (LiveMakeupCtrl.compareAndSetBusy(false, true)) {
                finishCapture(true)
            }
        }))
        val windowManager = activity.windowManager
        val display = windowManager.defaultDisplay
        val rotation = display.rotation
    }

    override fun startCamera() {
        dispatcher.openCamera()
    }

    override fun prepareCapture() {
        startProcessing()
    }

    /**
     * Takes the photo and shows it in a preview dialog: OK uploads it, Cancel releases the capture
     * lock and reopens the camera.
     */
    override fun capturePhoto() {
        // requestCapture's future may already have failed. onSuccess shows the preview on the UI
        // thread; onFailure closes the busy session and shows the timeout dialog. The busy flag
        // taken by requestCapture is released by cancel, by the error dialog or by the timeout
        // dialog's OK.
        FutureUtils.addCallback(
            requestCapture(),
            object : FutureCallback2<LiveMakeupCtrl.CaptureResult>() {
                override fun onSuccess(result: LiveMakeupCtrl.CaptureResult?) {
                    Log.debug("AiRecommendCameraCtrl", "shotButton onSuccess result: $result")
                    AppContext.runOnUiThread(Runnable {
                        val previewDialog = AiRecommendPreviewDialog(activity)
                        // The dialog shows the original image kept because of CaptureConfig's
                        // keep-original setting.
                        previewDialog.setImage(result?.originalResultImage)
                        previewDialog.setListener(object : AiRecommendPreviewDialog.Listener {
                            override fun onOkClicked() {
                                Log.debug(
                                    "AiRecommendCameraCtrl",
                                    "AiRecommendPreviewDialog onOkClicked"
                                )
                                hideShotButton()
                                uploadAndRecommend(result)
                            }

                            override fun onCancelClicked() {
                                Log.debug(
                                    "AiRecommendCameraCtrl",
                                    "AiRecommendPreviewDialog onCancelClicked"
                                )
                                cancelCapture()
                            }
                        })
                        previewDialog.show()
                    })
                }

                override fun onFailure(t: Throwable) {
                    Log.error("AiRecommendCameraCtrl", "shotButton click", t)
                    pendingSkuResult?.close()
                    showTimeoutDialog()
                }

            })
    }

    /**
     * Undoes a capture: close the busy session, release the busy flag, reopen the camera on the
     * executor and restore the controls.
     */
    override fun cancelCapture() {
        pendingSkuResult?.close()
        LiveMakeupCtrl.setBusy(false)
        dispatcher.reopenCamera()
        stopProcessing()
    }

    /**
     * Posted through mainHandler and wrapped by the permission checker; OK releases the busy flag,
     * reopens the camera and restores the controls.
     */
    private fun showTimeoutDialog() {
        mainHandler.post(PermissionChecker.wrap(PermissionChecker.forActivity(activity), Runnable {
            AlertDialog.Builder(activity).withoutTitle()
                .setPositiveButton(R.string.dialog_Ok, DialogInterface.OnClickListener { _, _ ->
                    LiveMakeupCtrl.setBusy(false)
                    dispatcher.reopenCamera()
                    stopProcessing()
                })
                .setMessage(R.string.camera_take_picture_time_out)
                .show()
        }))
    }

    /**
     * Screen off clears cameraStarted, so openCamera will not open; screen on sets both
     * cameraStarted and surfaceReady. The camera button calls requestCapture directly, without
     * startProcessing or the preview dialog.
     */
    private fun registerScreenReceiver() {
        val screenFilter = IntentFilter()
        screenFilter.addAction(Intent.ACTION_SCREEN_ON)
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF)
        screenFilter.addAction(Intent.ACTION_CAMERA_BUTTON)

        screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_SCREEN_OFF) {
                    cameraStarted.set(false)
                } else if (intent.action == Intent.ACTION_SCREEN_ON) {
                    cameraStarted.set(true)
                    surfaceReady.set(true)
                } else if (intent.action == Intent.ACTION_CAMERA_BUTTON) {
                    requestCapture()
                }
                Log.error("isScreenOn", "" + cameraStarted.get())
            }
        }
        activity.registerReceiver(screenReceiver, screenFilter)
    }

    /**
     * With the brand watermark enabled and a URI present, the brand image shows; enabled without a
     * URI, the default shows; disabled, both are hidden.
     */
    private fun updateWatermark() {
        if (QuickLaunchPreferenceHelper.Consultation.isBrandWatermarkEnabled()) {
            val watermarkUri = QuickLaunchPreferenceHelper.Consultation.getBrandWatermarkUri()
            if (!TextUtils.isEmpty(watermarkUri)) {
                brandWatermark.setImageURI(Uri.parse(watermarkUri))
                brandWatermark.visibility = View.VISIBLE
                defaultWatermark.visibility = View.GONE
            } else {
                brandWatermark.visibility = View.GONE
                defaultWatermark.visibility = View.VISIBLE
            }
        } else {
            brandWatermark.visibility = View.GONE
            defaultWatermark.visibility = View.GONE
        }
    }

    private inner class MessageCallback : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            return false
        }
    }

    /**
     * Disabling also clears clickable, while enabling only sets enabled; stopProcessing restores
     * the shutter's clickable.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        val buttons = CameraButtonsHelper.of(
            shotButton,
            backButton
        )
        if (!enabled) {
            buttons.setClickable(false)
        }
        buttons.setEnabled(enabled)
    }

    /**
     * Must run on the executor, not the main thread. It disables the buttons on the UI thread,
     * stops the camera, clears the engine's frames and opens again, and that open clears
     * skipInitPending.
     */
    private fun reopenCamera() {
        ThreadAssert.assertNotMainThread().also { Log.error("AiRecommendCameraCtrl", "reopenCamera") }
        activity.runOnUiThread { setButtonsEnabled(false) }

        stopCamera()
        val ctrl = makeupCamKernel.liveMakeupCtrl
        ctrl?.clearFrames()
        openCamera()
    }

    /**
     * Synchronized with stopCamera and run on the executor. It opens only when allowed, with no
     * camera open and with started, resumed and surfaceReady all true; when a camera is already
     * open it just enables the buttons.
     */
    @Synchronized
    private fun openCamera() {
        ThreadAssert.assertNotMainThread()
        if (!cameraInitAllowed) return
        val surfaceReady = surfaceReady.get() && cameraStarted.get() && resumed.get()
        if (camera == null && surfaceReady) {
            try {
                // Facing 1 is Camera.CameraInfo.CAMERA_FACING_FRONT.
                setCameraFacing(1)
                // Open failure: release any partly opened camera, show the permission warning and
                // close the screen through finishCapture(true).
                try {
                    camera = Camera.open(cameraId)
                } catch (e: Exception) {
                    try {
                        camera?.release()

                    } catch (ignored: Exception) {
                    }

                    camera = null
                    if (PackageUtils.isInstalled(Globals.getInstance(), "com.huawei.pmplus") ||
                        PackageUtils.isInstalled(Globals.getInstance(), "com.lbe.security.miui") ||
                        "Xiaomi".equals(Build.MANUFACTURER, true) ||
                        "HUAWEI".equals(Build.MANUFACTURER, true)
                    ) {
                        Toaster.show(R.string.camera_permission_warning_message)
                    } else {
                        Toaster.show(R.string.camera_permission_warning_message)
                    }
                    finishCapture(true)
                    return
                }

                // A camera is open again, so requestCapture can take a new shot.
                skipInitPending = false
                val previewSize = setupPreviewSize()
                // The parameters are read after setupPreviewSize wrote them, so the write-back
                // keeps the chosen size and focus mode.
                val param = camera?.parameters

                applyDisplayOrientation()
                camera?.parameters = param

                // The frame callback is built from the benchmark size chosen in setupPreviewSize.
                val previewWidth = benchmarkResult.previewSize.width
                val previewHeight = benchmarkResult.previewSize.height
                camera?.setPreviewCallback(FrameCallback(previewWidth, previewHeight))
                makeupCamKernel.liveMakeupCtrl.setCamera(camera, cameraId)
                notifyPreviewStarted()
                // This posts to the main thread: lay out the view, enable the buttons, start
                // preview, then run dispatcher.startPreview(), which calls camera.startPreview on the executor.
                setupCameraParameters(previewWidth, previewHeight)
            } catch (e: Exception) {
                // Any other failure releases the camera and closes the screen on the UI thread
                // with a long toast.
                if (camera != null) {
                    camera?.release()
                    camera = null
                }
                activity.runOnUiThread {
                    Toaster.Builder()
                        .longDuration()
                        .message(ResourceUtils.getString(R.string.launcherNoCameraAvailable))
                        .show()
                    finishCapture(true)
                }
            }
        } else {
            if (camera != null) activity.runOnUiThread { setButtonsEnabled(true) }
        }
    }

    /**
     * Resumes the engine on the preview side through runOnPreview.
     */
    private fun notifyPreviewStarted() {
        makeupCamKernel.runOnPreview(Runnable { makeupCamKernel.liveMakeupCtrl.resume() })
    }

    private fun setupCameraParameters(previewWidth: Int, previewHeight: Int) {
        // Exceptions in the posted block are only logged.
        mainHandler.post {
            try {
                updateCameraArea(previewWidth, previewHeight)
                setButtonsEnabled(true)
                startDelayedPreview()
                resetCameraState()
                dispatcher.startPreview()
            } catch (e: Exception) {
                Log.error("AiRecommendCameraCtrl", "setupCameraParameters error: ", e)
            }
        }
    }

    // Shows the preview once a frame has been rendered and either the view was laid out or 5 seconds passed.
    private fun startDelayedPreview() {
        // combineLatest needs one latency value plus one value from ambArray, which takes
        // whichever of the five-second timer and the layout signal comes first and drops the
        // other. take(1) then completes, which reveals the preview and closes sessionHolder on the
        // main thread. It is stored in pendingDisposable so onPause can cancel it.
        pendingDisposable = Observable.combineLatest(
            frameTimeSubject,
            Observable.ambArray(
                *arrayOf<ObservableSource<out Any>>(
                    Observable.timer(5L, TimeUnit.SECONDS),
                    onCameraViewLaidOut
                )
            ),
            BiFunction<Long, Any, Any> { _, _ -> Unit }
        ).take(1L).observeOn(AndroidSchedulers.mainThread())
            .doOnComplete(Action {
                setPreviewAlpha(true)
                sessionHolder.close()
            })
            .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer())
    }

    /**
     * Leaves alpha at 0, so the preview stays hidden until startDelayedPreview completes.
     */
    private fun resetCameraState() {
        setPreviewAlpha(true)
        setPreviewAlpha(false)
    }

    /**
     * Sizes are taken portrait-first. Example: a 1280x720 preview becomes 720x1280, and with a
     * parent 1080 wide the layout height is 1280*1080/720 = 1920. The one-shot layout listener
     * feeds onCameraViewLaidOut and then removes itself.
     */
    private fun updateCameraArea(previewWidth: Int, previewHeight: Int) {
        val parent = cameraArea.parent as ViewGroup
        val maxWidth = parent.width
        this.previewHeight = parent.height
        val finalWidth: Int
        val finalHeight: Int
        if (previewWidth > previewHeight) {
            finalWidth = previewHeight
            finalHeight = previewWidth
        } else {
            finalWidth = previewWidth
            finalHeight = previewHeight
        }
        val layoutWidth = maxWidth
        val layoutHeight = finalHeight * layoutWidth / finalWidth
        val layoutHeightUnity = layoutHeight
        val fixLayoutPlace = BaseCameraCtrl.getPreviewPadding(
            finalWidth,
            finalHeight,
            layoutWidth,
            this.previewHeight,
            layoutHeight,
            layoutHeightUnity
        )
        applyPadding(cameraArea, fixLayoutPlace)

        cameraGLSurfaceView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                v.removeOnLayoutChangeListener(this)
                onCameraViewLaidOut.onNext(this)
            }
        })
        cameraGLSurfaceView.requestLayout()
    }

    private fun applyPadding(view: View, r: Rect) {
        view.setPadding(0, 0, 0, 0)
    }

    /**
     * Passed to LiveMakeupBenchmark.choosePreviewSize as the threshold.
     */
    private fun getBenchmarkThreshold() = 15.0f

    private fun isFrameValid(ratioRange: Range<Float>, width: Int, height: Int): Boolean {
        return true
    }

    /**
     * Created for each open with the benchmark preview size. busy marks the first frame and is
     * cleared after every call; pendingFrame lets retryFrame post only one relayout until a valid
     * frame sets it again.
     */
    private inner class FrameCallback(val previewWidth: Int, val previewHeight: Int) : Camera.PreviewCallback {

        private var busy = true
        private var pendingFrame = true
        private val screenRatio = readScreenRatio()
        private val previewRatio = previewWidth.toFloat() / previewHeight
        private val ratio = previewRatio
        /**
         * Open range of plus or minus 0.1 around width/height; for example, 1280x720 gives about
         * 1.678 to 1.878.
         */
        private val ratioRange = Range.open(ratio - 0.1f, ratio + 0.1f)
        private var lastWidth = previewWidth
        private var lastHeight = previewHeight
        private fun readScreenRatio(): Float {
            val point = Point()
            display.getSize(point)
            return point.y.toFloat() / point.x.toFloat()
        }

        /**
         * Null data is dropped. The time from a frame's arrival to its render goes into
         * frameTimeSubject, which is what lets startDelayedPreview reveal the preview.
         */
        override fun onPreviewFrame(bs: ByteArray?, camera: Camera?) {
            val startTime = System.currentTimeMillis()

            if (bs == null) {
                return
            }


            try {
                // The renderer's output size is the shape each frame is cropped to match.
                val imageHeight =
                    cameraGLSurfaceView.gpuImage.renderer.outputHeight.toFloat()
                val imageWidth =
                    cameraGLSurfaceView.gpuImage.renderer.outputWidth.toFloat()
                if (!isFrameValid(ratioRange, imageWidth.toInt(), imageHeight.toInt())) {
                    retryFrame()
                    return
                }

                pendingFrame = true

                val frame = prepareFrame(bs, camera, imageHeight.toInt(), imageWidth.toInt())

                frame.renderListener = object : GPUImageRenderer.RenderListener<GPUImageRenderer.FrameInfo> {
                    override fun onFrameRendered(frame: GPUImageRenderer.FrameInfo) {
                        val globalLatencyMs =
                            System.currentTimeMillis() - startTime
                        frameTimeSubject.onNext(globalLatencyMs)
                    }

                    override fun onFrameSkipped(frame: GPUImageRenderer.FrameInfo) {}
                }

                makeupCamKernel.liveMakeupCtrl.processFrame(frame)
            } finally {
                busy = false
            }
        }

        private fun retryFrame() {
            if (pendingFrame) {
                pendingFrame = false
                mainHandler.post { updateCameraArea(previewWidth, previewHeight) }
            }
        }

        /**
         * Tracks the last frame size: the engine preview size and the filter frame size are
         * updated only when cropping changes it. The starting values equal the preview size, so
         * uncropped frames trigger nothing.
         */
        private fun prepareFrame(
            bs: ByteArray,
            camera: Camera?,
            imageHeight: Int,
            imageWidth: Int
        ): LiveMakeupCtrl.PreviewFrame {
            val preparedFrame = buildFrameParams(bs, previewWidth, previewHeight, imageHeight, imageWidth)
            if (preparedFrame.width != lastWidth || preparedFrame.height != lastHeight) {
                lastWidth = preparedFrame.width
                lastHeight = preparedFrame.height
                camera?.let { makeupCamKernel.liveMakeupCtrl.setPreviewSize(it.Size(lastWidth, lastHeight)) }
                makeupCamKernel.liveMakeupCtrl.liveFilter.setFrameSize(lastWidth, lastHeight)
            }

            return preparedFrame
        }

        /**
         * Works out the frame rotation from the camera orientation and the display rotation, and
         * swaps the renderer sizes for 90 and 270. Example: orientation 270 with ROTATION_0 gives
         * (360 - 270) % 360 = 90. A 1280x720 preview (ratio 0.5625) against a 1080x1920 renderer
         * swaps to 1920x1080, also 0.5625, so nothing is cropped. The ratios are compared exactly,
         * and any difference crops the NV21 data in place and gives the frame the crop size.
         */
        private fun buildFrameParams(
            frameData: ByteArray,
            previewWidth: Int,
            previewHeight: Int,
            imageHeight: Int,
            imageWidth: Int
        ): LiveMakeupCtrl.PreviewFrame {

            val frame = LiveMakeupCtrl.PreviewFrame()
            frame.data = frameData
            frame.width = previewWidth
            frame.height = previewHeight
            frame.isFirstFrame = busy
            val info: Camera.CameraInfo

            try {
                info = CameraUtils.getCameraInfo(cameraId)
            } catch (e: Exception) {
                Log.error("AiRecommendCameraCtrl", "onApplyOnPreview", e)
                // Without camera info the frame goes out uncropped.
                return frame
            }


            val degrees = toDegrees(display.rotation)
            val rotation = toRotation((360 - (info.orientation + degrees) % 360) % 360)
            val screenW: Int
            val screenH: Int
            if (rotation == Rotation.ROTATION_270 ||
                rotation == Rotation.ROTATION_90
            ) {
                screenW = imageHeight
                screenH = imageWidth
            } else {
                screenW = imageWidth
                screenH = imageHeight
            }
            val previewR = previewHeight.toFloat() / previewWidth.toFloat()
            val screenR = screenH.toFloat() / screenW.toFloat()
            if (previewR != screenR) {
                val r = BaseCameraCtrl.computeCropRect(
                    previewWidth,
                    previewHeight,
                    previewR,
                    screenR
                )
                CameraUtils.cropNV21(frameData, previewWidth, previewHeight, r)
                frame.data = frameData
                frame.width = r.width()
                frame.height = r.height()
            }
            return frame
        }

        private fun toRotation(degrees: Int) = when (degrees) {
            90 -> Rotation.ROTATION_90
            180 -> Rotation.ROTATION_180
            270 -> Rotation.ROTATION_270
            else -> Rotation.NORMAL
        }

        private fun toDegrees(rotation: Int) = when (rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    /**
     * Holds the controller weakly, and each call returns quietly once the controller has been
     * collected. All work goes to CameraSession.EXECUTOR.
     */
    private class RecommendDispatcher(cameraCtrl: AiRecommendCameraCtrl) {

        private val executor = CameraSession.EXECUTOR
        private val cameraCtrlWeakRef = WeakReference(cameraCtrl)
        /**
         * A startPreview failure releases and nulls the camera; the engine's preview state is set
         * to 1 in both cases.
         */
        fun startPreview() {
            executor.execute {
                val ctrl = cameraCtrlWeakRef.get() ?: return@execute
                ctrl.camera ?: return@execute
                try {
                    ctrl.camera?.startPreview()
                } catch (e: Exception) {
                    try {
                        ctrl.camera?.release()

                    } catch (ignored: Exception) {
                    }
                    ctrl.camera = null
                }
                ctrl.makeupCamKernel.liveMakeupCtrl.setPreviewState(1)
            }
        }

        fun openCamera() {
            val ctrl = cameraCtrlWeakRef.get() ?: return
            // The buttons are disabled on the caller's thread before the open is queued.
            ctrl.setButtonsEnabled(false)
            executor.execute {
                ctrl.openCamera()
            }
        }

        fun reopenCamera() {
            val ctrl = cameraCtrlWeakRef.get() ?: return
            executor.execute {
                ctrl.reopenCamera()
            }
        }

        fun stopCamera() {
            val ctrl = cameraCtrlWeakRef.get() ?: return
            executor.execute {
                ctrl.stopCamera()
            }
        }
    }


    /**
     * Schedules fetchNetworkCache through Globals: start(0) fetches right away and then once a
     * minute. stop cancels and pauses the timer, and only setPaused(false) followed by start
     * resumes it.
     */
    private inner class RecommendTimer(private var enabled: Boolean = true) {

        private var paused = false
        private val timeoutMillis = TimeUnit.MINUTES.toMillis(1)
        private var task = Runnables.doNothing()

        fun start(delay: Long) {
            // Does nothing while paused; otherwise it cancels the previous task, so only one is
            // queued at a time.
            if (paused) return
            cancel()
            task = Runnable {
                if (enabled) {
                    fetchNetworkCache()
                    start(timeoutMillis)
                }
            }
            Globals.postDelayed(task, delay)
        }

        fun cancel() {
            Globals.removeCallbacks(task)
        }

        fun setPaused(paused: Boolean) {
            this.paused = paused
        }

        fun stop() {
            cancel()
            paused = true
        }

    }

    /**
     * Synchronized with openCamera. The order is: drop the render listener, pause the engine, stop
     * the preview, tell the engine, then release. Each camera call's error is only logged, so
     * release is still attempted and camera always ends null.
     */
    @Synchronized
    override fun stopCamera() {
        if (camera == null) return

        Log.error("AiRecommendCameraCtrl", "stopCamera")
        cameraGLSurfaceView.setRenderFrameRateListener(null)
        makeupCamKernel.liveMakeupCtrl.pause()

        try {
            camera?.stopPreview()
        } catch (e: Exception) {
            Log.error("AiRecommendCameraCtrl", "stopCamera", e)
        }

        makeupCamKernel.liveMakeupCtrl.onCameraStopped()
        try {
            camera?.release()
        } catch (e: Exception) {
            Log.error("AiRecommendCameraCtrl", "stopCamera", e)
        }

        camera = null
    }

    /**
     * Needs an open camera. A valid stored device size selects 16:9 or 4:3 and a ratio-constrained
     * choice; otherwise any ratio is allowed. The recommended resolution is width*height, for
     * example 921600 for 1280x720. The picture size is set only on an exact match, auto focus is
     * preferred over continuous-picture, and the format is NV21.
     */
    private fun setupPreviewSize(): android.hardware.Camera.Size {

        val param = camera?.parameters
        val sizes = param?.supportedPreviewSizes
        var ratio = AspectRatio.RATIO_16_TO_9
        val recommendPrioritySize = QuickLaunchPreferenceHelper.CameraBenchmark.getDeviceModel()
        var cpuChecked = false

        if (recommendPrioritySize.width > 0 && recommendPrioritySize.height > 0) {
            ratio =
                if (AspectRatio.RATIO_16_TO_9.matches(recommendPrioritySize.width, recommendPrioritySize.height))
                    AspectRatio.RATIO_16_TO_9
                else
                    AspectRatio.RATIO_4_TO_3

            cpuChecked = true
        }

        val cpuScore = QuickLaunchPreferenceHelper.CameraBenchmark.getCpuScore()
        val recommendSize = QuickLaunchPreferenceHelper.CameraBenchmark.getBenchmarkSize()
        val recommendResolution = (recommendSize.width * recommendSize.height).toFloat()

        benchmarkResult = if (cpuChecked) {
            LiveMakeupBenchmark.choosePreviewSize(ratio, sizes, cpuScore, recommendResolution, getBenchmarkThreshold())
        } else {
            LiveMakeupBenchmark.choosePreviewSize(sizes, cpuScore, recommendResolution, getBenchmarkThreshold())
        }

        val previewSize = camera!!.Size(
            benchmarkResult.previewSize.width,
            benchmarkResult.previewSize.height
        )

        param?.run {
            makeupCamKernel.liveMakeupCtrl.liveFilter.setFrameSize(previewSize.width, previewSize.height)
            setPreviewSize(previewSize.width, previewSize.height)
            previewFormat = ImageFormat.NV21

            for (item in this.supportedPictureSizes) {
                if (item.width == previewSize.width && item.height == previewSize.height) {
                    setPictureSize(previewSize.width, previewSize.height)
                }
            }

            val modes = this.supportedFocusModes
            if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                focusMode = Camera.Parameters.FOCUS_MODE_AUTO
            } else if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
            camera?.parameters = this
        }
        makeupCamKernel.liveMakeupCtrl.setPreviewSize(previewSize)

        useBenchmarkSize = if (benchmarkResult.previewSize.width == 640 && benchmarkResult.previewSize.height == 480) {
            true
        } else {
            benchmarkResult.estimatedFps < 0
        }

        return previewSize
    }

    private fun applyDisplayOrientation() {
        // The display orientation comes from the current screen rotation and the camera id.
        val deg = CameraUtils.getDisplayOrientation(display.rotation, cameraId)
        camera?.setDisplayOrientation(deg)
    }

    fun onSurfaceIdle() {

    }

    fun setCameraFacing(facing: Int) {
        cameraId = CameraUtils.findCameraId(facing)
    }

    override fun hasPermissions(): Boolean {
        return PermissionRequest.hasPermissions(activity, requiredPermissions())
    }

    /**
     * closeFlag true stops the consultation session timer; the listener is told in every case.
     */
    fun finishCapture(closeFlag: Boolean) {
        if (closeFlag) {
            ConsultationModeUnit.SessionTimer.stop()
        }
        cameraCtrlListener.onAction()
    }

    /**
     * Needs permissions. A stored result only refreshes the flags. Otherwise a cached server
     * benchmark becomes a BenchmarkResult, with the front score from estimateBenchmark called with
     * 1 and the back score from estimateBenchmark called with 0, and it is saved and marked done
     * so later calls take the early return. With no cached result nothing is stored.
     */
    fun handleBenchmark() {
        if (!hasPermissions()) return
        if (QuickLaunchPreferenceHelper.CameraBenchmark.hasResult()) {
            CameraFeatureFlags.updateLiveSupport()
            return
        }
        val benchmarkInfo = BenchmarkRepository.getCachedResult() ?: return
        QuickLaunchPreferenceHelper.CameraBenchmark.setServerInfo(benchmarkInfo.info)
        val result = benchmarkInfo.benchmark
        val res = Resolution(result.res_width, result.res_height)
        val recommendResolution = (res.width * res.height).toFloat()
        val recommendFrameRate = CameraUtils.estimateBenchmark(1, result.fps, recommendResolution)
        val maxFrameRate = CameraUtils.estimateBenchmark(0, result.fps, recommendResolution)
        val recommendSizeInfoJson = GpuBenchmarkActivity.BenchmarkResult
            .Builder()
            .setResolution(res)
            .setCpuFps(result.cpu_fps)
            .setGpuFps(result.fps)
            .setFrontCameraResult(CameraUtils.toScore(recommendFrameRate))
            .setBackCameraResult(CameraUtils.toScore(maxFrameRate))
            .build()
        saveBenchmark(recommendSizeInfoJson)

        QuickLaunchPreferenceHelper.CameraBenchmark.setRecommendSize(res)
        QuickLaunchPreferenceHelper.CameraBenchmark.markBenchmarkDone()
    }

    private fun requestCapture(): ListenableFuture<LiveMakeupCtrl.CaptureResult> {
        // Fails at once when the camera is closed, the busy flag is already held, or
        // skipInitPending is set. Otherwise it marks the capture pending, disables the buttons and
        // runs capturePhotoFuture on CAPTURE_EXECUTOR, and the returned future follows that one
        // through setFuture.
        if (camera == null) return Futures.immediateFailedFuture<LiveMakeupCtrl.CaptureResult>(IllegalStateException("Camera is closed."))
        // someone has been taking picture.
        return if (!LiveMakeupCtrl.compareAndSetBusy(false, true) || skipInitPending) {
            Futures.immediateFailedFuture<LiveMakeupCtrl.CaptureResult>(CameraBusyException())
        } else {
            skipInitPending = true
            val future = SettableFuture.create<LiveMakeupCtrl.CaptureResult>()
            setButtonsEnabled(false)
            CameraSession.CAPTURE_EXECUTOR.execute {
                future.setFuture(capturePhotoFuture())
            }
            future
        }
    }

    private fun capturePhotoFuture(): ListenableFuture<LiveMakeupCtrl.CaptureResult> {
        // Not ready yet: enable the buttons and return a cancelled future. Otherwise the capture
        // keeps the original image, which the preview dialog and the face crop read.
        if (!cameraReady) {
            mainHandler.post { setButtonsEnabled(true) }
            return Futures.immediateCancelledFuture<LiveMakeupCtrl.CaptureResult>()
        }
        val future = SettableFuture.create<LiveMakeupCtrl.CaptureResult>()
        val config = CaptureConfig.Builder()
            .setKeepOriginalImage(true)
            .build()
        makeupCamKernel.liveMakeupCtrl.capture(object : LiveMakeupCtrl.CaptureCallback {

            override fun onCaptured(captureResult: LiveMakeupCtrl.CaptureResult) {
                future.set(captureResult)
            }

            // The kernel stops the preview for the capture, so the camera is closed here and
            // reopened later by dispatcher.reopenCamera.
            override fun onStopPreview() {
                dispatcher.stopCamera()
            }

        }, config)

        return future
    }

    /**
     * Unchecked cast: a wrong V only fails where the caller uses the result.
     */
    fun <V : View> findView(id: Int): V = rootView.findViewById<View>(id) as V

    private class CameraBusyException : RuntimeException("Camera is busy.")

    /**
     * Errors go to RxSchedulers.ERROR_CONSUMER, and the host holds the disposable.
     */
    private fun fetchNetworkCache() {
        baseSupport.addDisposable(
            Factory.PeriodicTask()
                .execute()
                .subscribeOn(Schedulers.io())
                .subscribe(Functions.emptyConsumer(), RxSchedulers.ERROR_CONSUMER)
        )
    }


    /**
     * Runnable forms of prepareCapture, cancelCapture and capturePhoto; the reset one also clears
     * the autofocus-moving flag on the UI thread.
     */
    private class RecommendHandlerRunnable(private val ctrl: AiRecommendCameraCtrl) : Runnable {
        override fun run() {
            ctrl.prepareCapture()
        }
    }

    private class RecommendResetRunnable( private val ctrl: AiRecommendCameraCtrl) : Runnable {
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
         * Sets the camera type and starts the session timer before validating, so both happen even
         * when it throws for a null, missing or recycled bitmap.
         */
        override fun call(): Bitmap? {
            EventHelper.setCamType(EventHelper.CamType.AI_TRANSFER_TAKE_PHOTO)
            ConsultationModeUnit.SessionTimer.start()
            if (photo == null || photo.bitmap == null || photo.bitmap.isRecycled) {
                throw PreProcessedImageException("Pre-ProcessImage failed!")
            }
            // Falls back to the second export path when the first yields no bitmap.
            return toExportBitmap(photo) ?: downscale(photo)
        }
    }

    /**
     * Pairs the bitmap with the default export option.
     */
    private object BitmapToPairMapper : Function<Bitmap, android.util.Pair<Bitmap, Exporter.ExportOption>> {
        override fun apply(bitmap: Bitmap): android.util.Pair<Bitmap, Exporter.ExportOption> {
            return android.util.Pair.create(bitmap, Exporter.ExportOption.DEFAULT)
        }
    }



    /**
     * Notifies Exporter only when the delete succeeds; any throwable is swallowed.
     */
    private class DeleteFileAction(private val file: File) : Action {
        override fun run() {
            try {
                val absolutePath = file.absolutePath
                if (file.delete()) {
                    Exporter.notifyFileDeleted(absolutePath)
                }
            } catch (ignore: Throwable) {
            }
        }
    }

    /**
     * Wraps the response together with the upload URL in a Single that emits at once.
     */
    private class UploadUrlPairMapper(private val uploadUrl: String) :
        Function<RecommendResponses, Single<kotlin.Pair<String, RecommendResponses>>> {
        override fun apply(response: RecommendResponses): Single<kotlin.Pair<String, RecommendResponses>> {
            return Single.just(kotlin.Pair(uploadUrl, response))
        }
    }
}
