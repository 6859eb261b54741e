/*
 * Opens the camera with LivePreviewWebViewFragment as its panel. It holds its own live setting
 * control key from before the base activity is created until after it is destroyed. The fragment
 * is added only on first creation and only when the layout has cameraPanelContainer, and it gets
 * the intent's extras as they are, which may be null. A result for request code 1205 refreshes the
 * purchase state from IAPInfo instead of reaching the base class.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.LivePreviewWebViewFragment
import com.pf.makeupcam.camera.EffectManager

/**
 * Live Preview Activity
 *
 */
class LivePreviewActivity : CameraActivity() {
    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        EffectManager.setLiveSettingControlKey("LIVE_PREVIEW_LIVE_SETTING_CONTROL_KEY")
        super.onCreate(savedInstanceState)
        // The collection's page is the preview's panel; it reads the collection from the intent's extras.
        if (savedInstanceState == null && findViewById<View>(R.id.cameraPanelContainer) != null) {
            val page = LivePreviewWebViewFragment()
            page.arguments = intent.extras
            supportFragmentManager.beginTransaction().replace(R.id.cameraPanelContainer, page).commitAllowingStateLoss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EffectManager.clearLiveSettingControlKey()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode){
            1205 -> {
                updatePurchaseState(true, IAPInfo.getInstance().isPurchased)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
