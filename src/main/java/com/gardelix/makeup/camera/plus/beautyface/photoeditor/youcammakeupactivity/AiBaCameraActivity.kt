/*
 * Hosts the camera screen by building an AiBaCameraCtrl around the GL camera surface and passing
 * each lifecycle step, back press and teardown on to it. If the app is not initialized or not
 * ready to launch, onCreate sets skipCamera, and every later callback then just calls the
 * superclass. The controller becomes null after onDestroy, so the callbacks check for that too.
 * Permissions are requested on create and on each new intent. On resume without a stored GPU
 * benchmark result, the benchmark screen opens instead of the camera starting, and a result other
 * than OK from it closes the camera.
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
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.AiBaCameraCtrl
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl
import com.pf.common.permission.PermissionRequest
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.makeupcam.camera.GPUImageCameraView

class AiBaCameraActivity : ExceptionHandlerActivity() {
    private val ctrlListener: CameraCtrlListener
    private var skipCamera: Boolean = false
    private var cameraCtrl: AiBaCameraCtrl? = null
    private lateinit var cameraGLSurfaceView: GPUImageCameraView

    init {
        ctrlListener = CameraCtrlListener()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is decided once, before super.onCreate. When it is true nothing camera-related is
        // built, so cameraCtrl stays null and cameraGLSurfaceView is never assigned.
        skipCamera = !SplashActivity.isAppInitialized(this) || !SplashActivity.isLaunchReady(this)
        if (skipCamera) {
            super.onCreate(null)
            return
        }
        BeautyCircleSetup.initialize()
        super.onCreate(null)
        Log.debug(TAG, "Create")
        setContentView(R.layout.activity_ai_ba_camera)
        ViewEngine.getInstance().releaseImage(-7L)
        StatusManager.getInstance().clearImageStates()
        StatusManager.getInstance().setImagePath("cameraView")
        // Lets the base activity tell the controller to terminate; onCtrlClosed clears this again.
        setTerminationRunnable(Runnable { cameraCtrl?.onTerminate() })

        cameraGLSurfaceView = findViewById<View>(R.id.cameraGLSurfaceView) as GPUImageCameraView
        cameraCtrl = AiBaCameraCtrl(
            this,
            this,
            window.decorView,
            cameraGLSurfaceView,
            ctrlListener)

        cameraCtrl!!.initialize()
        // The controller receives the surface's create, change and destroy callbacks until
        // onDestroy removes it.
        cameraGLSurfaceView.holder.addCallback(cameraCtrl)
        // No follow-up action is needed on create; a grant still runs the GPS step in
        // requestPermissionsThen.
        requestPermissionsThen(null)
    }

    override fun onNewIntent(intent: Intent) {
        if (skipCamera) {
            super.onNewIntent(intent)
            return
        }
        Log.debug(TAG, "NewIntent")
        super.onNewIntent(intent)
        // The new intent is applied only after permissions are granted; if they are denied,
        // handleNewIntent never runs.
        requestPermissionsThen(Runnable { handleNewIntent(intent) })
    }

    private fun handleNewIntent(intent: Intent) {
        // A sender can set this extra to true to keep the current intent; otherwise the new intent
        // replaces getIntent() as long as the controller still exists.
        if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            return
        }
        if (cameraCtrl == null) {
            return
        }
        setIntent(intent)
    }

    override fun onStart() {
        if (skipCamera) {
            super.onStart()
            return
        }

        if (cameraCtrl == null) {
            super.onStart()
            return
        }
        super.onStart()
        Log.debug(TAG, "Start")
        cameraCtrl!!.onStart()
    }

    override fun onResume() {
        if (skipCamera) {
            super.onResume()
            return
        }
        if (cameraCtrl == null) {
            super.onResume()
            return
        }
        super.onResume()
        Log.debug(TAG, "Resume")

        val globals = Globals.getInstance()
        globals.setLaunchSource(null)
        // If the controller refuses, the camera does not start and image states are not cleared.
        if (!cameraCtrl!!.canResume()) {
            return
        }

        cameraCtrl!!.onResume()
        // The camera starts here only when no benchmark screen was launched; when one was, a
        // failed result is handled in onActivityResult.
        if (!launchGpuBenchmarkIfNeeded()) {
            cameraCtrl!!.startCamera()
        }

        StatusManager.getInstance().clearImageStates()
    }

    override fun onPause() {
        if (skipCamera) {
            super.onPause()
            return
        }

        if (cameraCtrl == null) {
            super.onPause()
            return
        }
        Log.debug(TAG, "Pause")
        // The controller pauses before super.onPause, which is the reverse of start and resume,
        // where super runs first; onStop follows the same order.
        cameraCtrl!!.onPause()
        super.onPause()
    }

    override fun onStop() {
        if (skipCamera) {
            super.onStop()
            return
        }

        if (cameraCtrl == null) {
            super.onStop()
            return
        }
        Log.debug(TAG, "Stop")
        cameraCtrl!!.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        if (skipCamera) {
            super.onDestroy()
            return
        }

        if (cameraCtrl == null) {
            super.onDestroy()
            return
        }
        Log.debug(TAG, "Destroy")
        // The surface callback is detached first, so the controller gets no surface events while
        // or after it is destroyed.
        cameraGLSurfaceView.holder.removeCallback(cameraCtrl)

        cameraCtrl!!.onDestroy()
        // Once this is null, every later callback takes the cameraCtrl == null branch.
        cameraCtrl = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (skipCamera) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        Log.verbose(TAG, "onActivityResult requestCode:$requestCode resultCode:$resultCode data:$data")
        super.onActivityResult(requestCode, resultCode, data)
        // 999 is the request code used by launchGpuBenchmarkIfNeeded; any result other than
        // RESULT_OK, including a cancel, closes the camera the same way the controller would.
        if (requestCode == 999 && resultCode != Activity.RESULT_OK) {
            ctrlListener.onCtrlClosed()
        }
    }

    override fun finish() {
        super.finish()
        // Zero for both animation ids turns off the exit transition.
        overridePendingTransition(0, 0)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (skipCamera) {
            return super.onKeyUp(keyCode, event)
        }

        if (cameraCtrl == null) {
            return super.onKeyDown(keyCode, event)
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun handleBackPressed() {
        // A blocked back press is ignored; otherwise the controller decides whether leaving is
        // allowed.
        if (tryConsumeBackPress()) return
        if (skipCamera) {
            super.handleBackPressed()
            return
        }

        if (cameraCtrl == null) {
            super.handleBackPressed()
            return
        }
        // The controller returns true when leaving is allowed; false keeps the activity open.
        if (cameraCtrl!!.onBack()) {
            super.handleBackPressed()
        }
    }

    /** return false on skip launch GPU Benchmark  */
    private fun launchGpuBenchmarkIfNeeded(): Boolean {
        // A stored result means the benchmark has already run, so the caller can start the camera
        // at once.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.hasBenchmarkResult()) {
            return false
        }
        val intentGpuBenchmark = Intent(applicationContext, GpuBenchmarkActivity::class.java)
        // Tells the benchmark screen it was opened from the camera, passed as the enum's ordinal.
        intentGpuBenchmark.putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal)
        startActivityForResult(intentGpuBenchmark, 999)
        return true
    }

    private fun requestPermissionsThen(onReady: Runnable?) {
        val request = buildPermissionRunner().build()
        request.requestPermissions().subscribe(object : PermissionRequest.PermissionCallback(request) {
            override fun onPermissionGranted() {
                // GPS is turned on after every grant, before the optional follow-up runs.
                CameraCtrl.turnOnGpsWhenPermissionGranted(this@AiBaCameraActivity, request)
                if (onReady != null) {
                    onReady.run()
                }
            }
        }, RxSchedulers.ERROR_CONSUMER)
    }

    private fun buildPermissionRunner(): PermissionRequest.PermissionRequestBuilder {
        return PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail)
            .setRequiredPermissions(CameraCtrl.getRequiredPermissions())
            .setOptionalPermissions(CameraCtrl.getOptionalPermissions())
            .setTargetActivity(PromotionWebViewerActivity::class.java)
    }

    private inner class CameraCtrlListener : AiBaCameraCtrl.Listener {

        override fun onCtrlClosed() {
            clearTerminationHandler()
            // The activity finishes only when the permission check passes; otherwise it stays
            // open.
            if (PermissionChecker.forActivity(this@AiBaCameraActivity).pass()) {
                finish()
            }
        }
    }

    companion object {
        private const val TAG = "AiBaCameraActivity"
    }
}
