/*
 * Ignores the event value and posts a PostSetupRunnable to the controller's handler to run
 * configuration.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

import io.reactivex.functions.Consumer

internal class ScheduleConsumer(val setupTask: SetupTask) : Consumer<Any> {
    override fun accept(event: Any?) {
        ShadeFinderCameraCtrl.getHandler(setupTask.ctrl).post(PostSetupRunnable(this))
    }
}
