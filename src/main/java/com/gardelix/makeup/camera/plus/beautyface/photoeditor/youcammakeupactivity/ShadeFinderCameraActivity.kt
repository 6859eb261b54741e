/*
 * Hosts the shade finder camera screen. If onCreate finds the splash checks unmet, every later
 * lifecycle method only calls super. Otherwise onCreate builds a ShadeFinderCameraCtrl around the
 * GL surface view and registers it as the surface holder callback. It then requests camera
 * permission. Lifecycle events reach the controller after super on start and resume, and before
 * super on pause, stop and destroy. On resume the activity either launches a one-time GPU
 * benchmark or starts the camera. A camera failure or a failed benchmark goes through
 * cameraCtrlListener, which finishes the activity when the permission check passes.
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
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ShadeFinderUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.ShadeFinderCameraCtrl
import com.pf.common.permission.PermissionRequest
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.makeupcam.camera.GPUImageCameraView

class ShadeFinderCameraActivity : ExceptionHandlerActivity() {

    companion object {}

    /**
     * Null until the unblocked onCreate builds it, and set back to null in onDestroy; the
     * lifecycle methods treat null as not set up and only call super.
     */
    private var cameraCtrl: ShadeFinderCameraCtrl? = null
    /**
     * Assigned only on the unblocked onCreate path, so only code reached after cameraCtrl was
     * created reads it.
     */
    private lateinit var cameraGLSurfaceView: GPUImageCameraView

    /**
     * true means the activity was blocked by the splash checks;
     * the lifecycle methods then only call super.
     */
    private var splashBlocked: Boolean = false

    /**
     * Shared failure path, called by the controller and by onActivityResult when the benchmark
     * does not return RESULT_OK.
     */
    private val cameraCtrlListener: ShadeFinderCameraCtrl.CameraListener = object : ShadeFinderCameraCtrl.CameraListener {
        override fun onCameraFailed() {
            clearTerminationHandler()
            // If the permission check does not pass, the activity is left open and image state is
            // not reset.
            if (PermissionChecker.forActivity(this@ShadeFinderCameraActivity).pass()) {
                ShadeFinderUtils.reset()
                finish()
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        // Either check failing blocks the screen, and the flag then holds for the rest of this
        // instance's lifecycle.
        splashBlocked = !SplashActivity.isLaunchReady(this) || !SplashActivity.isAppInitialized(this)
        if (splashBlocked) {
            // Both paths pass null rather than bundle to super.onCreate, so saved instance state
            // is not handed to the base class.
            super.onCreate(null)
            return
        }
        BeautyCircleSetup.initialize()
        super.onCreate(null)
        Log.info("ShadeFinderCameraActivity", "Create")
        setContentView(R.layout.activity_shade_finder_camera)
        ViewEngine.getInstance().releaseImage(-7L)
        // Image states are cleared before the controller is built so it starts from an empty
        // camera image state.
        StatusManager.getInstance().clearImageStates()
        StatusManager.getInstance().setImagePath("cameraView")
        // The safe call makes the termination runnable do nothing once onDestroy has nulled
        // cameraCtrl.
        setTerminationRunnable(Runnable { cameraCtrl?.onTerminate() })
        cameraGLSurfaceView = findViewById<View>(R.id.cameraGLSurfaceView) as GPUImageCameraView
        cameraCtrl = ShadeFinderCameraCtrl(this, this, window.decorView, cameraGLSurfaceView, cameraCtrlListener)
        cameraCtrl?.initialize()
        // Paired with removeCallback in onDestroy, which runs before the controller is destroyed.
        cameraGLSurfaceView.getHolder().addCallback(cameraCtrl)
        // Nothing extra runs on grant here; only the GPS step inside requestCameraPermission does.
        requestCameraPermission(null)
    }

    override fun onNewIntent(intent: Intent) {
        if (splashBlocked) {
            super.onNewIntent(intent)
            return
        }
        Log.info("ShadeFinderCameraActivity", "NewIntent")
        super.onNewIntent(intent)
        // The new intent is applied only once permission is granted; until then getIntent still
        // returns the previous one.
        requestCameraPermission(Runnable { applyIntent(intent) })
    }

    private fun applyIntent(intent: Intent) {
        // Callers can set this extra to keep the current intent.
        if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            return
        }
        if (this.cameraCtrl == null) {
            return
        }
        setIntent(intent)
    }

    override fun onStart() {
        if (splashBlocked) {
            super.onStart()
            return
        }
        if (this.cameraCtrl == null) {
            super.onStart()
            return
        }
        super.onStart()
        Log.info("ShadeFinderCameraActivity", "Start")

        cameraCtrl?.onStart()
    }

    override fun onResume() {
        if (splashBlocked) {
            super.onResume()
            return
        }
        if (cameraCtrl == null) {
            super.onResume()
            return
        }
        super.onResume()
        Log.info("ShadeFinderCameraActivity", "Resume")
        Globals.getInstance().setLaunchSource(null)
        // If the controller refuses to resume, the camera is not started and image states are not
        // cleared on this resume.
        if (!cameraCtrl?.canResume()!!) {
            return
        }

        cameraCtrl?.onResume()
        // On a first run with no stored benchmark result, the benchmark activity opens and the
        // camera is not started in this call.
        if (!startGpuBenchmark()) {
            cameraCtrl?.startCamera()
        }
        StatusManager.getInstance().clearImageStates()
    }

    override fun onPause() {
        if (splashBlocked) {
            super.onPause()
            return
        }
        if (cameraCtrl == null) {
            super.onPause()
            return
        }
        Log.info("ShadeFinderCameraActivity", "Pause")

        // The controller pauses before super.onPause runs.
        cameraCtrl?.onPause()
        super.onPause()
    }

    override fun onStop() {
        if (splashBlocked) {
            super.onStop()
            return
        }
        if (cameraCtrl == null) {
            super.onStop()
            return
        }
        Log.info("ShadeFinderCameraActivity", "Stop")

        cameraCtrl?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        if (splashBlocked) {
            super.onDestroy()
            return
        }
        if (cameraCtrl == null) {
            super.onDestroy()
            return
        }
        Log.info("ShadeFinderCameraActivity", "Destroy")
        // The callback is detached first so surface events stop reaching the controller before it
        // is torn down.
        cameraGLSurfaceView.getHolder().removeCallback(cameraCtrl)
        cameraCtrl?.onDestroy()
        cameraCtrl = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (splashBlocked) {
            super.onActivityResult(requestCode, resultCode, intent)
            return
        }
        Log.debug("ShadeFinderCameraActivity", "onActivityResult requestCode:$requestCode resultCode:$resultCode data:$intent")
        super.onActivityResult(requestCode, resultCode, intent)
        // 999 is the GPU benchmark request
        if (requestCode == 999) {
            // Any result other than RESULT_OK, including a cancel, is handled as a camera failure.
            if (resultCode != Activity.RESULT_OK) {
                cameraCtrlListener.onCameraFailed()
            }
        }
    }

    override fun finish() {
        super.finish()
        // Passing 0 and 0 removes the exit animation for every finish, including the one from
        // cameraCtrlListener.
        overridePendingTransition(0, 0)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (splashBlocked) {
            return super.onKeyUp(keyCode, event)
        }
        if (cameraCtrl == null) {
            return super.onKeyDown(keyCode, event)
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun handleBackPressed() {
        // This check runs before the splash flag, so a consumed back press returns even when the
        // screen is blocked.
        if (tryConsumeBackPress()) {
            return
        }
        if (splashBlocked) {
            super.handleBackPressed()
            return
        }
        if (cameraCtrl == null) {
            super.handleBackPressed()
            return
        }
        cameraCtrl?.let {
            // True from onBack lets the default back handling run; false means the controller kept
            // the press.
            if (it.onBack()) {
                super.handleBackPressed()
            }
        }

    }

    private fun startGpuBenchmark(): Boolean {
        // Returns true only when it launched the benchmark, which tells onResume not to start the
        // camera.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.hasBenchmarkResult()) {
            return false
        }
        startActivityForResult(
                Intent(applicationContext, GpuBenchmarkActivity::class.java).putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal),
                999)
        return true
    }

    private fun requestCameraPermission(callback: Runnable?) {
        val permissionRequest = createPermissionRequest().build()
        // Only the grant case is overridden, so the callback runs only on grant, and stream errors
        // go to RxSchedulers.ERROR_CONSUMER.
        permissionRequest.requestPermissions().subscribe(object : PermissionRequest.PermissionCallback(permissionRequest) {
            override fun onPermissionGranted() {
                CameraCtrl.turnOnGpsWhenPermissionGranted(this@ShadeFinderCameraActivity, permissionRequest)
                callback?.run()
            }
        }, RxSchedulers.ERROR_CONSUMER)
    }

    private fun createPermissionRequest(): PermissionRequest.PermissionRequestBuilder {
        return PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail)
                .setRequiredPermissions(CameraCtrl.getRequiredPermissions()).setOptionalPermissions(CameraCtrl.getOptionalPermissions()).setTargetActivity(PromotionWebViewerActivity::class.java)
    }
}
