/*
 * Runnable singleton that marks autofocus as no longer moving in LiveMakeupCtrl.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

import com.pf.makeupcam.camera.LiveMakeupCtrl

object AutoFocusOffTask : Runnable {
    override fun run() {
        LiveMakeupCtrl.setAutoFocusMoving(false)
    }
}
