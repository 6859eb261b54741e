/*
 * An immutable pair of an unzip target folder and the package version it holds. Neither value is
 * validated or checked against the disk.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.unzipped;

import java.io.File;

/** The folder a downloaded package was unzipped into, and the package's version. */
public class UnzippedDirectory {
    private final File folder;
    private final int version;

    public UnzippedDirectory(File folder, int version) {
        this.folder = folder;
        this.version = version;
    }

    public File getFolder() {
        return folder;
    }

    /**
     * Delegates to File.getPath(), so the path comes back as it was given to the File and is not
     * made absolute.
     */
    public String getPath() {
        return folder.getPath();
    }

    public int getVersion() {
        return version;
    }
}
