// Stand-in for the camera device view library: a plain view with no camera device behind it.
package com.pf.cameraview.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.pf.cameraview.BaseCamera;

public final class CameraUtils {
    private CameraUtils() {
    }

    /** A 4:3 preview no wider than the screen's short side (at least 480 wide). */
    public static BaseCamera.Parameters getCameraParameters(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = Math.max(480, Math.min(metrics.widthPixels, metrics.heightPixels));
        return new BaseCamera.Parameters(width, width * 4 / 3);
    }
}
