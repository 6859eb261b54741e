package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

import android.hardware.Camera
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

class AiBaCameraCtrl : AbstractCameraCtrl() {

    /**
     * Cancels capture on the calling thread, then clears the focus-moving flag on the UI handler.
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
     * Mirrors the camera's focus-moving state into LiveMakeupCtrl on each callback.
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
    inner class CameraSetupRunnable(private val width: Int, private val height: Int) : Runnable {
        override fun run() {
            try {
                setPreviewSize(width, height)
                // Marked ready before subscribing, so the ready stream is built with the camera
                // already flagged usable.
                setCameraReady(true)
                subscribeCameraReady()
                resetFlags()
                setupListener.onSetupFinished()
            } catch (e: Exception) {
                Log.error("AiBaCameraCtrl", "setupCameraParameters error: ", e)
            }
        }

        private fun subscribeCameraReady() {
            // Completes only after both the configuration signal and the ready signal have
            // emitted; take(1) stops the stream after that first pair, which triggers the close
            // action.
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
            // Whichever source emits first satisfies the zip, so a layout that never arrives still
            // lets setup proceed after five seconds.
            return Observable.mergeArray(
                Observable.timer(5, TimeUnit.SECONDS),
                onCameraViewLaidOut
            )
        }

        private fun applyCameraDefaults() {
            cameraSettings.cameraParams().enableAll(true, true, true, true)
            cameraSettings.cameraParams().setSmoothness(50)
            // Skin care stays disabled only when the first-entry preference is still true and the
            // sync intro check passes; otherwise it is enabled.
            if (!PreferenceHelper.getBoolean("FIRST_ENTER_SKIN_CARE", true) || !ABTestController.syncSkinCareIntro()) {
                cameraSettings.cameraParams().setEnabled(true)
            }
        }

        /**
         * Sets the flag and immediately clears it; the flag stays false until the close action
         * sets it again.
         */
        private fun resetFlags() {
            setSetupFlag(true)
            setSetupFlag(false)
        }

        // Keeps the value of the first source.
        private inner class SetupFirstValueCombiner : BiFunction<Any, Any, Any> {
            override fun apply(t1: Any, t2: Any) = t1
        }

        private inner class PostSetupCloseAction(private val outer: CameraSetupRunnable) : Action {
            override fun run() {
                // Runs on the main thread after the single combined result, marking setup done
                // before closing the controller.
                setSetupFlag(true)
                cameraController.close()
            }
        }

        private inner class SetupResultConsumer(private val outer: CameraSetupRunnable) : Consumer<Any> {
            override fun accept(unused: Any?) {
                // Defaults are applied in a separate posted task rather than inline in the
                // subscriber.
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
