/*
 * Runnable that refreshes the camera of the given ShadeFinderCameraCtrl when run.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

class RefreshCameraTask(private val ctrl: ShadeFinderCameraCtrl) : Runnable {
    override fun run() {
        ShadeFinderCameraCtrl.refreshCamera(ctrl)
    }
}
