/*
 * Reads the rotation of the default display through the window service of the application context.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import com.pf.common.AppContext;

/**
 * Current rotation of the default display, as a {@link Surface} ROTATION_* value (0..3).
 */
public final class DeviceOrientation {

    private DeviceOrientation() {
    }

    public static int getDisplayRotation() {
        WindowManager windowManager = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
        // Without a window service it reports ROTATION_0, as if the device were upright.
        return windowManager != null ? windowManager.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
    }
}
