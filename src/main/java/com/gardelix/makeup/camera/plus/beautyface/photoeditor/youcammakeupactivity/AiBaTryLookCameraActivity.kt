/*
 * Opens the camera with a try-look panel. It sets its own live setting control key before the base
 * camera activity is created and clears it after the base is destroyed. On first creation, it
 * places BaseAiBaTryLookFragment in the panel container with the intent's extras.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity

import android.os.Bundle
import android.view.View
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.BaseAiBaTryLookFragment
import com.pf.makeupcam.camera.EffectManager

/**
 * AI B&A Try Look Activity
 */
class AiBaTryLookCameraActivity : CameraActivity() {
    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        EffectManager.setLiveSettingControlKey("AI_BA_TRY_LOOK_LIVE_SETTING_CONTROL_KEY")
        super.onCreate(savedInstanceState)
        // The similar looks are the camera's panel; AI_BA_TRY_LOOK_ID of the intent picks the first one tried.
        if (savedInstanceState == null && findViewById<View>(R.id.cameraPanelContainer) != null) {
            val tryLook = BaseAiBaTryLookFragment()
            // When the intent has no extras, the fragment gets an empty Bundle, so its arguments
            // are never null.
            tryLook.arguments = intent.extras ?: Bundle()
            supportFragmentManager.beginTransaction().replace(R.id.cameraPanelContainer, tryLook).commitAllowingStateLoss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EffectManager.clearLiveSettingControlKey()
    }
}
