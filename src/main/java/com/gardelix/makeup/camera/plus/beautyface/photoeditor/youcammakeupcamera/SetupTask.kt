/*
 * Sets up the shade finder camera in order: apply parameters, mark setup started, subscribe a
 * one-shot trigger stream, toggle the paused flag, then report setup done. Setup done is reported
 * without waiting for the trigger. When the trigger fires, ScheduleConsumer posts configuration to
 * the handler, then CloseAction pauses the controller and closes the setup signal.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

import com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode
import com.pf.common.utility.Log
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.internal.functions.Functions
import java.util.concurrent.TimeUnit

class SetupTask(val ctrl: ShadeFinderCameraCtrl) : Runnable {

    override fun run() {
        try {
            ShadeFinderCameraCtrl.applyCameraParameters(ctrl)
            ShadeFinderCameraCtrl.setSetupStarted(ctrl, true)
            subscribeSetup()
            resetFlags()
            ShadeFinderCameraCtrl.getSetupCallback(ctrl).onSetupDone()
        } catch (e: Exception) {
            Log.error("ShadeFinderCameraCtrl", "setupCameraParameters error: ", e)
        }
    }

    private fun subscribeSetup() {
        // combineLatest emits only after both sources have emitted, and FirstValueCombiner keeps
        // the camera event. take(1) completes the stream after the first pair, and the disposable
        // is stored on the controller.
        val disposable: Disposable = Observable.combineLatest(
                ShadeFinderCameraCtrl.getCameraEvents(ctrl), createTriggerObservable(),
                FirstValueCombiner())
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(CloseAction(this))
                .subscribe(ScheduleConsumer(this), Functions.emptyConsumer())

        ShadeFinderCameraCtrl.setSetupDisposable(ctrl, disposable)
    }

    /**
     * Sets only the last detection flag to true, selects the V4 mode without calibration and
     * enables the shade finder. It is reached only through runConfigure.
     */
    private fun configureShadeFinder() {
        ShadeFinderCameraCtrl.getLiveCtrl(ctrl).getLiveMakeupCtrl().setDetectionFlags(false, false, false, true)
        ShadeFinderCameraCtrl.getLiveCtrl(ctrl).getLiveMakeupCtrl().setShadeFinderMode(ShadeFinderMode.SHADE_FINDER_WITHOUT_CALIBRATION_V4)
        ShadeFinderCameraCtrl.getLiveCtrl(ctrl).getLiveMakeupCtrl().setShadeFinderEnabled(true)
    }

    // Emits after a 5 second timeout or once the camera view is laid out.
    private fun createTriggerObservable(): ObservableSource<Any> = Observable.ambArray(
            Observable.timer(5, TimeUnit.SECONDS),
            ShadeFinderCameraCtrl.getOnCameraViewLaidOut(ctrl)
    )

    /**
     * Pausing and then unpausing leaves the controller unpaused.
     */
    private fun resetFlags() {
        ShadeFinderCameraCtrl.setPaused(ctrl, true)
        ShadeFinderCameraCtrl.setPaused(ctrl, false)
    }

    companion object {
        fun runConfigure(task: SetupTask) {
            task.configureShadeFinder()
        }
    }

}
