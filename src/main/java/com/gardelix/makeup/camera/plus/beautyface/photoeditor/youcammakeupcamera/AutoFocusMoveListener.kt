/*
 * Logs each autofocus-movement change from the Android camera. It then sets LiveMakeupCtrl's
 * moving flag to true when focus starts moving and to false when it stops.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera

import android.hardware.Camera
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.LiveMakeupCtrl

class AutoFocusMoveListener : Camera.AutoFocusMoveCallback {
    override fun onAutoFocusMoving(start: Boolean, camera: Camera?) {
        Log.debug("onAutoFocusMoving", start.toString())
        if (start) {
            LiveMakeupCtrl.setAutoFocusMoving(true)
        } else {
            LiveMakeupCtrl.setAutoFocusMoving(false)
        }
    }
}
