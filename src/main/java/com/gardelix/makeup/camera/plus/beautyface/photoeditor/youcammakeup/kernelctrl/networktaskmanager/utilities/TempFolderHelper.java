/*
 * Builds the temp folder path as the base storage folder plus "temp", with the base chosen by
 * isExternalStorageEnabled.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;

public enum TempFolderHelper {
    ;

    public static String getTempFolder() {
        return getBaseStorageFolder() + "/" + "temp";
    }

    public static boolean isExternalStorageEnabled() {
        // Always false, so getBaseStorageFolder returns the internal storage folder from Globals.
        return false;
    }

    public static String getBaseStorageFolder() {
        return isExternalStorageEnabled() ? Globals.getExternalStorageFolder() : Globals.getInternalStorageFolder();
    }
}
