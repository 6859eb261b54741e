/*
 * An ImageRecord subclass that adds nothing of its own; its constructors copy an existing record
 * or build one from image data, path and photo size.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

public class ImageRecordCopy extends ImageRecord {
    public ImageRecordCopy(final ImageRecord imageRecord) {
        super(imageRecord);
    }

    public ImageRecordCopy(final long openHelperId, final ImageData imageData, final String exifLocalPath, final int photoWidth, final int photoHeight) {
        super(openHelperId, imageData, exifLocalPath, photoWidth, photoHeight);
    }
}
