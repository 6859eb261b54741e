/*
 * Opens a KissAndTryDialog for the given activity only after PermissionChecker passes for it;
 * otherwise showDialog returns without showing anything. The subtitle flag is applied before
 * show().
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit

import android.app.Activity
import com.pf.common.utility.PermissionChecker
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.KissAndTryDialog

class DialogLauncher {

    companion object {

        @JvmStatic
        fun showDialog(activity: Activity, showSubtitle: Boolean) {
            if (!PermissionChecker.forActivity(activity).pass()) {
                return
            }
            val kissAndTryDialog = KissAndTryDialog(activity)
            kissAndTryDialog.showSubtitle(showSubtitle)
            kissAndTryDialog.show()
        }
    }
}
