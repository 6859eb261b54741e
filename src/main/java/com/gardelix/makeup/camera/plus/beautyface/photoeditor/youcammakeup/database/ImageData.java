/*
 * Immutable value holding one Image row's stored fields, built by ImageDao.getImageRecord from a
 * query and carried inside an ImageRecord.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;

/** The stored metadata of an image: its file, size, orientation, time and caption. */
public class ImageData {
    public final long fileId;
    public final int width;
    public final int height;
    /**
     * Never null when built by ImageDao: a missing or unknown name is read as ImageRotate0.
     */
    public final UIImageOrientation orientation;
    public final long dateTime;
    public final String caption;

    public ImageData(long fileId, int width, int height, UIImageOrientation orientation, long dateTime, String caption) {
        this.fileId = fileId;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.dateTime = dateTime;
        this.caption = caption;
    }
}
