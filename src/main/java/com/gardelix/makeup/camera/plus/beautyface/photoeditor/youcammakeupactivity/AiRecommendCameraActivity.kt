/*
 * Runs the AI recommendation camera by creating an AiRecommendCameraCtrl in onCreate and
 * forwarding lifecycle steps, back presses and surface holder callbacks to it. When the splash
 * checks fail at creation, isRedirect is true and every override only calls its base method, so no
 * camera work happens. With a controller present, permissions are requested at creation and again
 * on every new intent. If no GPU benchmark result is stored, resuming starts GpuBenchmarkActivity
 * instead of the camera. After onDestroy the controller is null, and the callbacks fall back to
 * their base behaviour.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import com.cyberlink.beautycircle.BeautyCircleSetup
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.PermissionHelper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.AiRecommendCameraCtrl
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl
import com.pf.common.permission.PermissionRequest
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.makeupcam.camera.GPUImageCameraView

class AiRecommendCameraActivity : ExceptionHandlerActivity() {
    companion object {
        private const val TAG = "AiRecommendCameraActivity"
        /**
         * Request code that ties the benchmark launch in launchBenchmarkIfNeeded to its result in
         * onActivityResult.
         */
        private const val REQ_BENCHMARK = 999
        /**
         * Intents whose extra under this key is true are ignored by applyIntent.
         */
        private const val IGNORE_ON_NEW_INTENT = "IGNORE_ON_NEW_INTENT"
    }

    /**
     * Null before setup, when redirected and after onDestroy; the null checks in the lifecycle
     * methods rely on this, and the termination runnable set in onCreate uses a safe call, so it
     * does nothing once this is cleared.
     */
    private var cameraCtrl: AiRecommendCameraCtrl? = null

    private lateinit var cameraGLSurfaceView: GPUImageCameraView

    private var isRedirect = false
    override fun onCreate(savedInstanceState: Bundle?) {
        // Skip the camera setup when the splash checks fail
        isRedirect = !SplashActivity.isAppInitialized(this) || !SplashActivity.isLaunchReady(this)
        if (isRedirect) {
            // Saved state is passed to the base as null in both paths, so the base never restores
            // anything from an earlier instance.
            super.onCreate(null)
            return
        }

        BeautyCircleSetup.initialize()
        super.onCreate(null)

        Log.debug(TAG, "Create")
        setContentView(R.layout.activity_ai_recommend_camera)

        // Reset view engine
        ViewEngine.getInstance().releaseImage(-7L)

        // Reset status manager
        StatusManager.getInstance().clearImageStates()
        StatusManager.getInstance().setImagePath("cameraView")

        // Set Termination Runnable
        setTerminationRunnable(Runnable { cameraCtrl?.onTerminate() })

        // Create new instance for each new onCreate()
        cameraGLSurfaceView = findViewById<View>(R.id.cameraGLSurfaceView) as GPUImageCameraView
        // cameraListener is a property initializer declared later in the class, but initializers
        // run when the activity is constructed, so it is already set when onCreate passes it here.
        cameraCtrl = AiRecommendCameraCtrl(this, this, window.decorView, cameraGLSurfaceView, cameraListener)
        cameraCtrl?.initialize()
        // The controller receives the surface's lifecycle callbacks; onDestroy removes it before
        // the controller is torn down.
        cameraGLSurfaceView.holder.addCallback(cameraCtrl)

        // Request Permission
        requestPermission(null)
    }

    private val cameraListener = object : AiRecommendCameraCtrl.CameraCtrlListener {
        // Clears the termination handler before finishing, and the activity closes only when the
        // permission check passes. This is also called when the benchmark returns without
        // RESULT_OK.
        override fun onAction() {
            clearTerminationHandler()
            if (PermissionChecker.forActivity(this@AiRecommendCameraActivity).pass()) {
                finish()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        if (isRedirect) {
            super.onNewIntent(intent)
            return
        }

        Log.debug(TAG, "NewIntent")
        super.onNewIntent(intent)
        // The new intent becomes the activity's intent only after permissions are granted; until
        // then getIntent still returns the previous one.
        requestPermission(Runnable { applyIntent(intent) })
    }

    private fun applyIntent(intent: Intent) {
        // Returns without changes for intents marked with IGNORE_ON_NEW_INTENT, or when the
        // controller is gone.
        if (intent.getBooleanExtra(IGNORE_ON_NEW_INTENT, false)) {
            return
        }

        if (null == cameraCtrl) {
            return
        }
        setIntent(intent)
    }

    override fun onStart() {
        if (isRedirect) {
            super.onStart()
            return
        }

        if (null == cameraCtrl) {
            super.onStart()
            return
        }

        super.onStart()
        Log.debug(TAG, "Start")
        cameraCtrl?.onStart()
    }

    override fun onResume() {
        if (isRedirect) {
            super.onResume()
            return
        }

        if (null == cameraCtrl) {
            super.onResume()
            return
        }

        super.onResume()
        Log.debug(TAG, "Resume")
        Globals.getInstance().setLaunchSource(null)
        // When the controller refuses to resume, both the camera start and the clearing of image
        // states below are skipped.
        if (!cameraCtrl?.canResume()!!) {
            return
        }
        cameraCtrl?.onResume()
        // With no stored benchmark result, the benchmark activity starts and the camera stays off.
        // A later resume starts the camera once a result is stored. For example, on a first launch
        // the benchmark runs, and the resume after it returns with a result starts the camera.
        if (!launchBenchmarkIfNeeded()) {
            cameraCtrl?.startCamera()
        }

        // Reset status manager
        StatusManager.getInstance().clearImageStates()
    }

    override fun onPause() {
        if (isRedirect) {
            super.onPause()
            return
        }

        if (null == cameraCtrl) {
            super.onPause()
            return
        }

        Log.debug(TAG, "Pause")
        // The controller pauses before the base onPause; onStop follows the same order, while
        // onStart starts the controller after the base.
        cameraCtrl?.onPause()
        super.onPause()
    }

    override fun onStop() {
        if (isRedirect) {
            super.onStop()
            return
        }

        if (null == cameraCtrl) {
            super.onStop()
            return
        }

        Log.debug(TAG, "Stop")
        cameraCtrl?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        if (isRedirect) {
            super.onDestroy()
            return
        }

        if (null == cameraCtrl) {
            super.onDestroy()
            return
        }

        Log.debug(TAG, "Destroy")
        // The holder callback is removed, then the controller is torn down and set to null, all
        // before the base onDestroy.
        cameraGLSurfaceView.holder.removeCallback(cameraCtrl)
        cameraCtrl?.onDestroy()
        cameraCtrl = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (isRedirect) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        Log.verbose(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data)

        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Any benchmark result other than RESULT_OK, including a cancel, goes to
            // cameraListener.onAction, which may finish the activity.
            REQ_BENCHMARK -> if (resultCode != Activity.RESULT_OK) {
                cameraListener.onAction()
            }
        }
    }

    override fun finish() {
        super.finish()
        // Passing 0 for both animations turns off the transition when the activity closes.
        overridePendingTransition(0, 0)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (isRedirect) {
            return super.onKeyUp(keyCode, event)
        }

        if (null == cameraCtrl) {
            return super.onKeyDown(keyCode, event)
        }

        return super.onKeyUp(keyCode, event)
    }

    override fun handleBackPressed() {
        // A back press consumed here stops all further handling, even for a redirected activity.
        if (tryConsumeBackPress()) {
            return
        }

        if (isRedirect) {
            super.handleBackPressed()
            return
        }

        if (null == cameraCtrl) {
            super.handleBackPressed()
            return
        }

        cameraCtrl?.let {
            // The base back handling runs only when the controller's onBack returns true; false
            // keeps the activity open.
            if (it.onBack()) {
                super.handleBackPressed()
            }
        }
    }

    /**
     * Returns true when it launched the benchmark, which tells onResume not to start the camera.
     */
    private fun launchBenchmarkIfNeeded(): Boolean {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.hasBenchmarkResult()) {
            return false
        }

        // The trigger source is sent as the ordinal of GpuBenchmarkActivity.Source.CAMERA.
        startActivityForResult(Intent(applicationContext, GpuBenchmarkActivity::class.java)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal), REQ_BENCHMARK)
        return true
    }

    private fun requestPermission(onPermissionGranted: Runnable?) {
        val builder = createPermissionBuilder().build()

        builder.requestPermissions()
                .subscribe(object : PermissionRequest.PermissionCallback(builder) {
                    override fun onPermissionGranted() {
                        // Runs the GPS step first, then the optional runnable; with null, as
                        // passed from onCreate, only the GPS step runs. Errors from the request go
                        // to RxSchedulers.ERROR_CONSUMER.
                        CameraCtrl.turnOnGpsWhenPermissionGranted(this@AiRecommendCameraActivity, builder)

                        if (null != onPermissionGranted) {
                            onPermissionGranted.run()
                        }
                    }
                }, RxSchedulers.ERROR_CONSUMER)
    }

    private fun createPermissionBuilder(): PermissionRequest.PermissionRequestBuilder {


        // The dialog uses the permission_camera_fail string, and both permission lists come from
        // CameraCtrl's static getters.
        return PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail)
                .setRequiredPermissions(CameraCtrl.getRequiredPermissions())
                .setOptionalPermissions(CameraCtrl.getOptionalPermissions())
                .setTargetActivity(PromotionWebViewerActivity::class.java)
    }
}
