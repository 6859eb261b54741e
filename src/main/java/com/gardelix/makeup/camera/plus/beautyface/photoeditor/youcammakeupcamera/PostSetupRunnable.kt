/*
 * When run, configures the shade finder for the SetupTask held by the given ScheduleConsumer.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

internal class PostSetupRunnable(private val scheduleConsumer: ScheduleConsumer) : Runnable {
    override fun run() {
        SetupTask.runConfigure(scheduleConsumer.setupTask)
    }
}
