/*
 * Creates download folders on demand.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import java.io.File;

/**
 * File system helpers of the downloads.
 */
public final class FileHelper {

    private FileHelper() {
    }

    /** Makes sure the folder exists; false when it cannot be made (or a file is in the way). */
    public static boolean prepareFolder(File folder) {
        // The last isDirectory catches a folder made elsewhere between the first check and mkdirs,
        // since mkdirs then returns false.
        return folder != null && (folder.isDirectory() || folder.mkdirs() || folder.isDirectory());
    }
}
