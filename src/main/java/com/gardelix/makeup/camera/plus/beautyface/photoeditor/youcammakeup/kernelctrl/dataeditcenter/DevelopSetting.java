/*
 * Hands out one shared instance and builds the develop folder path under the download storage
 * folder. The class has no fields of its own, so every instance, shared or newly made, behaves
 * alike.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;

/**
 * How an image is developed (decoded) for editing, and where developed images are kept.
 */
public class DevelopSetting {

    private static final DevelopSetting INSTANCE = new DevelopSetting();

    public static DevelopSetting getInstance() {
        return INSTANCE;
    }

    /**
     * The folder of developed images.
     */
    public String getPath() {
        // The path is built anew on each call rather than stored.
        return DownloadFolderHelper.getStorageFolder() + "/develop";
    }
}
