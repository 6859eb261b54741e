/*
 * Immutable value for one Image row, joining its id, its ImageData and its EXIF path with the
 * photo size; getImageRecord fills the size from the same stored width and height.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

/** A row of the Image table: an image id, its metadata and where its EXIF copy is. */
public class ImageRecord {
    public final long imageId;
    public final ImageData imageData;
    public final String exifLocalPath;
    public final int photoWidth;
    public final int photoHeight;

    public ImageRecord(long imageId, ImageData imageData, String exifLocalPath, int photoWidth, int photoHeight) {
        this.imageId = imageId;
        this.imageData = imageData;
        this.exifLocalPath = exifLocalPath;
        this.photoWidth = photoWidth;
        this.photoHeight = photoHeight;
    }

    /**
     * Copy constructor: the ImageData object is shared with the original, not copied; ImageData
     * has only final fields.
     */
    public ImageRecord(ImageRecord other) {
        this(other.imageId, other.imageData, other.exifLocalPath, other.photoWidth, other.photoHeight);
    }
}
