/*
 * Carries an image file's metadata from the reader to ImageDao.update, keeping eight of the
 * constructor's arguments in package-private fields that ImageDao reads directly.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;

/** The metadata of an image file as the codec reads it (sizes, orientation, times, caption). */
public class ImageFileMetadata {
    final long dateTimeDigitized;
    final UIImageOrientation orientation;
    final long fileId;
    final String caption;
    final int height;
    final int width;
    final long dateTimeOriginal;
    final UIImageOrientation originalOrientation;

    public ImageFileMetadata(long dateTimeDigitized, UIImageOrientation orientation, String make, long fileId, int flash,
                       String caption, int height, int width, int iso, String model, long dateTimeOriginal, int exposure,
                       UIImageOrientation originalOrientation, UIImageOrientation displayOrientation, long sourceId) {
        this.dateTimeDigitized = dateTimeDigitized;
        // A non-null displayOrientation replaces orientation; orientation is kept only when
        // displayOrientation is null, and this is the value update stores.
        this.orientation = displayOrientation != null ? displayOrientation : orientation;
        this.fileId = fileId;
        this.caption = caption;
        this.height = height;
        this.width = width;
        this.dateTimeOriginal = dateTimeOriginal;
        this.originalOrientation = originalOrientation;
    }
}
