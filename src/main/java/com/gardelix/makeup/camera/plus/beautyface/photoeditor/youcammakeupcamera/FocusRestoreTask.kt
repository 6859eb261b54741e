/*
 * Restores the controller's focus, then posts AutoFocusOffTask to its handler, which clears the
 * autofocus-moving flag afterwards.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

class FocusRestoreTask(private val ctrl: ShadeFinderCameraCtrl) : Runnable {

    override fun run() {
        ShadeFinderCameraCtrl.restoreFocus(ctrl)
        postFocusReset()
    }

    private fun postFocusReset() {
        ShadeFinderCameraCtrl.getHandler(ctrl).post(AutoFocusOffTask)
    }
}
