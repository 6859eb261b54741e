/*
 * Runnable that closes the camera of the given ShadeFinderCameraCtrl when run.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

class CloseCameraTask(private val ctrl: ShadeFinderCameraCtrl) : Runnable {
    override fun run() {
        ctrl.closeCamera()
    }
}
