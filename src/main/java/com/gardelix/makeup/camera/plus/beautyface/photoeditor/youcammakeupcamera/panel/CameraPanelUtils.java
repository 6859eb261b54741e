/*
 * Gives the camera's makeup panels one shared way to give up on a product they cannot apply. The
 * beauty mode is logged as a warning and, when a camera is given, the camera is told to select the
 * NONE live category. The class has only static members and is never instantiated.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.BaseCameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCategoryCtrl;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

/**
 * What the camera's makeup panels share.
 */
public final class CameraPanelUtils {

    private CameraPanelUtils() {
    }

    /**
     * Closes a panel that cannot apply its effect (no colour for the selected product): the camera
     * goes back to its makeup menu.
     */
    public static void dismissPanel(BaseCameraCtrl camera, BeautyMode beautyMode) {
        Log.warn("CameraPanelUtils", "no colour to apply for " + beautyMode + ", panel closed");
        // A null camera still gets the warning logged; only the category switch is skipped.
        if (camera != null) {
            camera.onCategorySelected(LiveCategoryCtrl.LiveCategory.NONE);
        }
    }
}
