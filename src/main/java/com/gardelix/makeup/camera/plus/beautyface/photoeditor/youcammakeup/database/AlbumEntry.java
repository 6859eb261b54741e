/*
 * Pairs a photo's media-store id with its path and derives a grouping key from the name of the
 * directory that holds the file.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

import java.io.File;

/** The file record of a photo: its media-store id and path; its key is the folder name. */
public class AlbumEntry {
    private final long id;
    private final String path;

    public AlbumEntry(long id, String path) {
        this.id = id;
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getKey() {
        // A path with no parent, such as a bare file name, gives an empty key.
        File parent = new File(path).getParentFile();
        return parent != null ? parent.getName() : "";
    }
}
