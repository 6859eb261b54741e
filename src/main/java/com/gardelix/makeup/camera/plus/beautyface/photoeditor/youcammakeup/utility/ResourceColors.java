/*
 * Looks up a color resource through the Globals resources: API 23 and later use the overload that
 * takes a theme, passing none, and older versions use the older overload.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.annotation.TargetApi;
import android.os.Build;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;

public class ResourceColors {
    @TargetApi(Build.VERSION_CODES.M)
    public static int getColor(int id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return Globals.getInstance().getResources().getColor(id);
        } else {
            return Globals.getInstance().getResources().getColor(id, null);
        }
    }
}
