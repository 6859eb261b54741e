/*
 * Completion action for the setup stream: it pauses the controller and then closes its setup
 * signal, in that order.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

import io.reactivex.functions.Action

internal class CloseAction(private val setupTask: SetupTask) : Action {
    override fun run() {
        ShadeFinderCameraCtrl.setPaused(setupTask.ctrl, true)
        setupTask.ctrl.getSetupSignal().close()
    }
}
