package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity

import android.os.Bundle
import com.pf.makeupcam.camera.EffectManager

/**
 * AI B&A Try Look Activity
 */
class AiBaTryLookCameraActivity : CameraActivity() {
    companion object {}

    /**
     * The control key is set before super.onCreate so the camera setup in the base class already
     * sees it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        EffectManager.setLiveSettingControlKey("AI_BA_TRY_LOOK_LIVE_SETTING_CONTROL_KEY")
        super.onCreate(savedInstanceState)
    }

    /**
     * The key is cleared only after the base class has finished tearing down.
     */
    override fun onDestroy() {
        super.onDestroy()
        EffectManager.clearLiveSettingControlKey()
    }
}
