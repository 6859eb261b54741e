/*
 * Static accessors for the version name read from BuildInfo and for the name of the
 * StoreProvider.CURRENT enum constant.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.about;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.StoreProvider;
import com.pf.common.android.BuildInfo;

/**
 * The app version shown on the about page and sent with web requests.
 */
public final class VersionInfo {

    private VersionInfo() {
    }

    public static String getVersionName() {
        return BuildInfo.getVersionName();
    }

    /** The store build of this install. */
    public static String getBuildFlavor() {
        // The constant's declared name, so renaming the constant changes this string.
        return StoreProvider.CURRENT.name();
    }
}
