/*
 * Builds the cloud album folder path by appending "cloud_album" to the internal storage folder
 * that getBaseFolder takes from Globals.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;

public enum CloudAlbumFolderHelper {
    ;

    public static String getCloudAlbumFolder() {
        return getBaseFolder() + "/" + "cloud_album";
    }
    public static String getBaseFolder() {
        return Globals.getInternalStorageFolder();
    }
}
