/*
 * Reads the app's version name from the package manager for the application context's own package,
 * returning an empty string instead of null or an exception.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pf.common.AppContext;

/** Facts about the installed app. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The installed version name, or "" when the package manager does not know it. */
    public static String getVersionName() {
        Context context = AppContext.getContext();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be null when the package declares none.
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
