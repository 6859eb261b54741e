/*
 * Immutable value for one photo file as FileDao reads it, built from a media-store row and only
 * read afterwards.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

/** A photo file of the device (a media-store image). */
public class FileObj {
    private final long id;
    private final String path;
    /**
     * FileDao fills this from the media store's date-taken column.
     */
    private final long dateTime;
    /**
     * FileDao fills this from the media store's title column.
     */
    private final String caption;

    public FileObj(long id, String path, long dateTime, String caption) {
        this.id = id;
        this.path = path;
        this.dateTime = dateTime;
        this.caption = caption;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public long getDateTime() {
        return dateTime;
    }

    public String getCaption() {
        return caption;
    }
}
