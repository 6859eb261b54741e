/*
 * Opens the front camera for a single shot, feeds its preview frames into the live engine, and
 * hands the saved JPEG to AiBaPhotoScanActivity. Opening needs resumed, surfaceReady, the
 * permissions from hasPermissions and no open camera, so surfaceCreated, startCamera and
 * cancelCapture can all try: the first to find every condition true opens the camera, and later
 * calls return. The first open shows the host's busy session and posts CameraSetupRunnable, which
 * zips the BehaviorSubject of opened cameras with the first of a layout pass or a five-second
 * timer. When that completes, setupDone becomes true, the busy session closes and the engine
 * defaults are applied. Capture needs cameraReady, setupDone and the capturing flag, and
 * closeCamera clears cameraReady again.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.support.v4.app.FragmentActivity
import android.view.SurfaceHolder
import android.view.View
import com.cyberlink.clgpuimage.GPUImage
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.AiBaPhotoScanActivity
import com.pf.common.permission.PermissionRequest
import com.pf.common.utility.Toaster
import com.pf.makeupcam.camera.CameraSession
import com.pf.makeupcam.camera.GPUImageCameraView
import com.pf.makeupcam.utility.CameraUtils
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.abtest.ABTestController
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.LiveMakeupCtrl
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.internal.functions.Functions
import java.util.concurrent.TimeUnit

/**
 * The AI beauty advisor's camera: opens the front camera with the live engine's detection and
 * skin smoothing on, takes one photo and opens it in the advisor's face scan. Setup covers the
 * screen with a busy session until the camera has reported in and the view is laid out.
 */
class AiBaCameraCtrl(
    private val activity: FragmentActivity,
    private val host: ActivityCameraHost,
    private val rootView: View,
    private val cameraGLSurfaceView: GPUImageCameraView,
    private val listener: Listener
) : AbstractCameraCtrl(), SurfaceHolder.Callback {

    /** Told when the camera screen should close. */
    interface Listener {
        /**
         * Called after a successful capture has started the scan screen, when openCamera fails,
         * and when onBack lets the back button leave.
         */
        fun onCtrlClosed()
    }

    /** Told when the camera is set up. */
    interface SetupListener {
        fun onSetupFinished()
    }

    /** The live engine settings the camera starts with. */
    inner class CameraSettings {
        /**
         * Returns a new CameraParams on each call; every instance writes straight into the shared
         * session's liveMakeupCtrl, so no state is kept between calls.
         */
        fun cameraParams(): CameraParams = CameraParams()
    }

    /**
     * Setters that pass values straight to session.liveMakeupCtrl; applyCameraDefaults calls them.
     */
    inner class CameraParams {
        /**
         * The four flags go to setDetectionFlags in the order face, alignment, skin, eyebrow;
         * applyCameraDefaults turns all four on.
         */
        fun enableAll(face: Boolean, alignment: Boolean, skin: Boolean, eyebrow: Boolean) {
            session.liveMakeupCtrl.setDetectionFlags(face, alignment, skin, eyebrow)
        }

        /**
         * applyCameraDefaults passes 50.
         */
        fun setSmoothness(level: Int) {
            session.liveMakeupCtrl.setSmoothLevel(level)
        }

        /** Skin care on the preview. */
        fun setEnabled(enabled: Boolean) {
            session.liveMakeupCtrl.setSkinCareMode(enabled)
        }
    }

    /**
     * Every engine call goes through this session's liveMakeupCtrl: settings, frame processing,
     * capture and release. It is built with a null second argument and the center-crop YUV scale
     * type.
     */
    private val session = CameraSession(cameraGLSurfaceView, null, GPUImage.ScaleType.CENTER_CROP_CAMERA_YUV_BUFFER)
    private val cameraSettings = CameraSettings()
    /** The busy session that covers the screen while the camera is set up. */
    private val cameraController = BusySession.BusySessionHolder()
    /**
     * BehaviorSubject replays its latest value, so a camera that openCamera emits before
     * subscribeCameraReady subscribes still reaches the zip.
     */
    private val onCameraConfigured = BehaviorSubject.create<Any>()
    /**
     * Also a BehaviorSubject: every layout pass of the camera view pushes the view here, and a
     * pass that happened before setup subscribes still counts.
     */
    private val onCameraViewLaidOut = BehaviorSubject.create<Any>()
    private val disposables = CompositeDisposable()
    /**
     * openCamera needs both resumed and surfaceReady; onResume and surfaceCreated set them, and
     * onPause and surfaceDestroyed clear them.
     */
    private val resumed = AtomicBoolean(false)
    private val surfaceReady = AtomicBoolean(false)
    /**
     * Taken by compareAndSet in capturePhoto and cleared by onCaptured's failure path and by
     * cancelCapture. While it is set, onBack refuses and a second tap is refused.
     */
    private val capturing = AtomicBoolean(false)
    private var camera: Camera? = null
    /**
     * -1 until the first openCamera looks up the front camera.
     */
    private var cameraId = -1
    private var shotButton: View? = null
    /**
     * Written by CameraSetupRunnable or by a later reopen, read by capturePhoto on the click path,
     * and cleared by closeCamera.
     */
    @Volatile
    private var cameraReady = false
    /**
     * Stays true only once PostSetupCloseAction runs. From then on openCamera skips the busy
     * session and the setup runnable, and resetCapture enables the shutter.
     */
    @Volatile
    private var setupDone = false

    /**
     * Enables the shutter as the last step of CameraSetupRunnable. setupDone can still be false at
     * that point; a tap then reaches resetCapture, which disables the shutter again until setup
     * completes.
     */
    private val setupListener = object : SetupListener {
        override fun onSetupFinished() {
            uiHandler.post { shotButton?.isEnabled = true }
        }
    }

    private fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    private fun setCameraReady(ready: Boolean) {
        cameraReady = ready
    }

    private fun setSetupFlag(done: Boolean) {
        setupDone = done
    }

    /**
     * Read-modify-write: the Parameters taken from camera.parameters must be assigned back for the
     * new size to apply. Synchronized with openCamera and closeCamera, and does nothing once the
     * camera is closed.
     */
    @Synchronized
    private fun setPreviewSize(width: Int, height: Int) {
        val camera = camera ?: return
        val parameters = camera.parameters
        parameters.setPreviewSize(width, height)
        camera.parameters = parameters
    }

    /**
     * Runs before the camera opens. The shutter stays disabled until setup, a tap disables it
     * again before capturing, and back leaves only when onBack allows it.
     */
    override fun initialize() {
        CameraUtils.initialize(activity)
        shotButton = rootView.findViewById(R.id.cameraShotButton)
        shotButton?.isEnabled = false
        shotButton?.setOnClickListener {
            prepareCapture()
            capturePhoto()
        }
        rootView.findViewById<View>(R.id.cameraBackButton)?.setOnClickListener {
            if (onBack()) {
                listener.onCtrlClosed()
            }
        }
        cameraGLSurfaceView.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> onCameraViewLaidOut.onNext(v) }
    }

    /**
     * Only marks the controller resumed and clears the engine's global busy flag; the camera opens
     * later from startCamera or surfaceCreated.
     */
    override fun onResume() {
        resumed.set(true)
        LiveMakeupCtrl.setBusy(false)
    }

    override fun startCamera() {
        openCamera()
    }

    /**
     * The camera is released here rather than in onDestroy, so each resume reopens it through
     * openCamera.
     */
    override fun onPause() {
        resumed.set(false)
        closeCamera()
    }

    /**
     * Disposing first stops a pending setup zip from closing the busy session or applying defaults
     * after destruction. Posted UI work is then dropped, and the engine is released last.
     */
    override fun onDestroy() {
        disposables.dispose()
        cameraController.close()
        uiHandler.removeCallbacksAndMessages(null)
        session.liveMakeupCtrl.release()
    }

    /** Leaving is allowed unless a photo is being taken. */
    override fun onBack(): Boolean {
        // The camera is released before true is returned, so it is already closed when
        // initialize's back handler calls onCtrlClosed.
        if (capturing.get()) {
            return false
        }
        closeCamera()
        return true
    }

    override fun stopCamera() {
        closeCamera()
    }

    override fun hasPermissions(): Boolean =
        PermissionRequest.hasPermissions(activity, CameraCtrl.getRequiredPermissions())

    override fun prepareCapture() {
        shotButton?.isEnabled = false
    }

    /** Takes the photo, saves it and opens it in the advisor's face scan. */
    override fun capturePhoto() {
        // The compareAndSet comes last, so the capturing flag is taken only when the camera is
        // ready and setup is done. Example: a tap during setup finds setupDone false, and
        // resetCapture leaves the shutter disabled.
        if (!cameraReady || !setupDone || !capturing.compareAndSet(false, true)) {
            resetCapture()
            return
        }
        // The engine's callback is moved onto the UI thread, where onCaptured writes the file and
        // starts the next activity.
        session.liveMakeupCtrl.capture(LiveMakeupCtrl.CaptureCallback { result ->
            uiHandler.post { onCaptured(result) }
        })
    }

    private fun onCaptured(result: LiveMakeupCtrl.CaptureResult?) {
        val bitmap = result?.bitmap
        // No bitmap: release the flag, reopen the camera through cancelCapture, and tell the user
        // no camera is available.
        if (bitmap == null) {
            capturing.set(false)
            cancelCapture()
            Toaster.show(R.string.launcherNoCameraAvailable)
            return
        }
        // Fixed name in the cache directory, so each shot overwrites the previous one; use closes
        // the stream even if compress throws. JPEG quality is 95.
        val file = File(activity.cacheDir, "ai_ba_photo.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // The camera is released before the scan screen starts. The path extra names the file to
        // read, and the second extra asks that screen to return to the camera.
        closeCamera()
        activity.startActivity(Intent(activity, AiBaPhotoScanActivity::class.java)
            .putExtra("AI_BA_IMAGE_PATH", file.absolutePath).putExtra("AI_BA_BACK_TO_CAMERA", true))
        listener.onCtrlClosed()
    }

    /**
     * openCamera does nothing while a camera is still open, so this reopens only after
     * closeCamera. The shutter then follows setupDone through resetCapture.
     */
    override fun cancelCapture() {
        capturing.set(false)
        LiveMakeupCtrl.setBusy(false)
        openCamera()
        resetCapture()
    }

    override fun resetCapture() {
        shotButton?.isEnabled = setupDone
    }

    @Synchronized
    private fun openCamera() {
        // All four conditions are needed. Each caller may find one missing and return, which
        // leaves the open to whichever caller finds them all true.
        if (camera != null || !resumed.get() || !surfaceReady.get() || !hasPermissions()) {
            return
        }
        val opened: Camera
        try {
            cameraId = CameraUtils.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT)
            opened = Camera.open(cameraId)
            camera = opened
            // The engine gets the preview size, then the camera, then resume, all before the
            // callback and startPreview, so the first frame already has its sizes.
            opened.parameters.previewSize?.let { session.liveMakeupCtrl.setPreviewSize(it) }
            session.liveMakeupCtrl.setCamera(opened, cameraId)
            session.liveMakeupCtrl.resume()
            opened.setPreviewCallback { data, frameCamera -> onPreviewFrame(data, frameCamera) }
            opened.startPreview()
        } catch (e: Exception) {
            Log.error("AiBaCameraCtrl", "openCamera", e)
            closeCamera()
            uiHandler.post {
                Toaster.show(R.string.launcherNoCameraAvailable)
                listener.onCtrlClosed()
            }
            return
        }
        // First open: cover the screen with the host's busy session and run setup with the
        // camera's preview size, or 0x0 if the camera reports none.
        if (!setupDone) {
            cameraController.setSession(host.acquireDefaultSession())
            val size = opened.parameters.previewSize
            uiHandler.post(CameraSetupRunnable(size?.width ?: 0, size?.height ?: 0))
        } else {
            // Set up before: the camera opened again (resume) is ready at once.
            setCameraReady(true)
        }
        // Emitted after the setup post, so the BehaviorSubject already holds this camera when
        // CameraSetupRunnable subscribes on the UI thread.
        onCameraConfigured.onNext(opened)
    }

    /** Hands each preview frame to the engine, as the live camera does, so the shot has a picture. */
    private fun onPreviewFrame(data: ByteArray?, frameCamera: Camera) {
        // Frames without a preview size or without data are dropped; the size is read from the
        // camera for each frame.
        val size = frameCamera.parameters.previewSize ?: return
        val frame = LiveMakeupCtrl.PreviewFrame()
        frame.data = data ?: return
        frame.width = size.width
        frame.height = size.height
        session.liveMakeupCtrl.processFrame(frame)
    }

    @Synchronized
    private fun closeCamera() {
        val opened = camera ?: return
        try {
            opened.stopPreview()
            opened.release()
        } catch (e: Exception) {
            Log.error("AiBaCameraCtrl", "closeCamera", e)
        }
        camera = null
        cameraReady = false
        session.liveMakeupCtrl.onCameraStopped()
    }

    /**
     * A created surface is one of the conditions openCamera waits for.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady.set(true)
        openCamera()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    /**
     * Clearing surfaceReady before closing makes later open attempts wait for a new surface.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady.set(false)
        closeCamera()
    }

    /**
     * Cancels the capture, which reopens the camera, then clears the engine's autofocus-moving
     * flag on the UI thread.
     */
    private class AiBaCameraCtrlStopRunnable(private val ctrl : AiBaCameraCtrl) : Runnable {
        override fun run() {
            ctrl.cancelCapture()
            ctrl.uiHandler.post { LiveMakeupCtrl.setAutoFocusMoving(false) }
        }
    }

    private class PrepareCaptureRunnable( private val ctrl : AiBaCameraCtrl) : Runnable {
        override fun run() {
            ctrl.prepareCapture()
        }
    }

    private class ResetCaptureRunnable( private val ctrl : AiBaCameraCtrl) : Runnable {
        override fun run() {
            ctrl.resetCapture()
        }
    }

    private class TakePictureRunnable(private val ctrl: AiBaCameraCtrl) : Runnable {

        override fun run() {
            ctrl.capturePhoto()
        }
    }


    /**
     * Mirrors the camera's autofocus movement into the engine's global flag.
     */
    private class AutoFocusMoveListener : Camera.AutoFocusMoveCallback {
        override fun onAutoFocusMoving(start: Boolean, camera: Camera?) {
            Log.debug("onAutoFocusMoving", start.toString())
            if (start) {
                LiveMakeupCtrl.setAutoFocusMoving(true)
            } else {
                LiveMakeupCtrl.setAutoFocusMoving(false)
            }
        }
    }
    /**
     * Runs on the UI thread, posted by the first openCamera. The order is: apply the preview size,
     * mark the camera ready, subscribe for the ready signal, then enable the shutter. Any
     * exception is logged and skips the remaining steps.
     */
    inner class CameraSetupRunnable(private val width: Int, private val height: Int) : Runnable {
        override fun run() {
            try {
                setPreviewSize(width, height)
                setCameraReady(true)
                subscribeCameraReady()
                resetFlags()
                setupListener.onSetupFinished()
            } catch (e: Exception) {
                Log.error("AiBaCameraCtrl", "setupCameraParameters error: ", e)
            }
        }

        private fun subscribeCameraReady() {
            // Pairs the first opened camera with the first ready signal, and take(1) completes the
            // chain. onNext posts applyCameraDefaults, then doOnComplete sets setupDone and closes
            // the busy session. Errors go to an empty consumer, and the disposable is kept so
            // onDestroy can cancel it.
            Observable.zip(
                onCameraConfigured,
                buildReadyObservable(),
                SetupFirstValueCombiner()
            )
                .take(1L)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(PostSetupCloseAction(this))
                .subscribe(SetupResultConsumer(this), Functions.emptyConsumer())
                .also { addDisposable(it) }
        }

        // Emits once the camera view is laid out, or after five seconds at the latest.
        private fun buildReadyObservable(): Observable<Any> {
            return Observable.mergeArray(
                Observable.timer(5, TimeUnit.SECONDS),
                onCameraViewLaidOut
            )
        }

        /**
         * Turns on all detection flags and sets smoothness to 50. Skin care is enabled unless the
         * first-enter preference (default true) and the skin-care intro test both return true; for
         * example, a false preference turns it on whatever the test says.
         */
        private fun applyCameraDefaults() {
            cameraSettings.cameraParams().enableAll(true, true, true, true)
            cameraSettings.cameraParams().setSmoothness(50)
            if (!PreferenceHelper.getBoolean("FIRST_ENTER_SKIN_CARE", true) || !ABTestController.syncSkinCareIntro()) {
                cameraSettings.cameraParams().setEnabled(true)
            }
        }

        /**
         * Ends with setupDone false, so capture stays refused until PostSetupCloseAction sets it.
         */
        private fun resetFlags() {
            setSetupFlag(true)
            setSetupFlag(false)
        }

        // Keeps the value of the first source.
        private inner class SetupFirstValueCombiner : BiFunction<Any, Any, Any> {
            override fun apply(t1: Any, t2: Any) = t1
        }

        /**
         * Completion of the ready chain: only here does setupDone stay true, after which the busy
         * session covering the screen closes.
         */
        private inner class PostSetupCloseAction(private val outer: CameraSetupRunnable) : Action {
            override fun run() {
                setSetupFlag(true)
                cameraController.close()
            }
        }

        /**
         * Receives the zipped camera and posts the engine defaults to the UI thread instead of
         * applying them inside the Rx callback.
         */
        private inner class SetupResultConsumer(private val outer: CameraSetupRunnable) : Consumer<Any> {
            override fun accept(unused: Any?) {
                uiHandler.post(SetupResultRunnable(this))
            }

            private inner class SetupResultRunnable(private val consumer: SetupResultConsumer) : Runnable {
                override fun run() {
                    outer.applyCameraDefaults()
                }
            }
        }
    }
}
