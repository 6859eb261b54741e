/*
 * Holds one photo's identifiers, pixel size and orientation as immutable values fixed by the
 * constructor. Nothing here reads or writes storage.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;

/** A photo the app knows: its image id, file and stored metadata. */
public class Photo {
    /**
     * Both getId and getImageId return this value, so callers can use either.
     */
    private final long imageId;
    private final long fileId;
    private final long albumId;
    /**
     * Width and height are stored as given. Nothing checks that they are positive or relates them
     * to the orientation.
     */
    private final int width;
    private final int height;
    private final UIImageOrientation orientation;

    public Photo(long imageId, long fileId, long albumId, int width, int height, UIImageOrientation orientation) {
        this.imageId = imageId;
        this.fileId = fileId;
        this.albumId = albumId;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }

    public long getId() {
        return imageId;
    }

    public long getImageId() {
        return imageId;
    }

    public long getFileId() {
        return fileId;
    }

    /** The folder (media-store bucket) of the photo, or -1. */
    public long getAlbumId() {
        return albumId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public UIImageOrientation getOrientation() {
        return orientation;
    }
}
