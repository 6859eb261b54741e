/*
 * Stores and reads per-photo metadata in the Image table and turns rows into Photo objects. update
 * writes the row with replace-on-conflict, then reads it back through getImageRecord and toPhoto,
 * so the returned photo shows what was actually stored. toPhoto looks up the photo's folder
 * through the settings DAO.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;

/**
 * The Image table of the media database: the metadata of each photo the app opened. An image id
 * is the media-store id of the photo's file.
 */
public class ImageDao {
    /** Where a failed read says why. */
    public static final class ErrorHolder {
        public String message;
    }

    /** The record of the image, or null when the image was never read. */
    public ImageRecord getImageRecord(long imageId) {
        SQLiteDatabase db = MediaHelper.getReadableDatabase2();
        Cursor c = null;
        try {
            c = db.query("Image", new String[]{"FileId", "Width", "Height", "Orientation", "DateTime", "Caption", "ExifPath"},
                    "ImageId=?", new String[]{String.valueOf(imageId)}, null, null, null);
            if (!c.moveToFirst()) {
                return null;
            }
            ImageData data = new ImageData(c.getLong(0), c.getInt(1), c.getInt(2), orientation(c.getString(3)), c.getLong(4), c.getString(5));
            // The photo width and height come from the stored Width and Height, so the record and
            // its metadata agree.
            return new ImageRecord(imageId, data, c.getString(6), data.width, data.height);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Stored names map back to the enum; a null or unknown name falls back to ImageRotate0, so a
     * row with a bad value still loads.
     */
    private static UIImageOrientation orientation(String name) {
        try {
            return name == null ? UIImageOrientation.ImageRotate0 : UIImageOrientation.valueOf(name);
        } catch (IllegalArgumentException e) {
            return UIImageOrientation.ImageRotate0;
        }
    }

    /** The path of the image's file, or null when the file is gone. */
    public String getFilePath(long imageId) {
        // Image ids are file ids, so the id goes to FileDao unchanged.
        FileObj file = MediaHelper.getFileDao().getFile(imageId);
        return file == null ? null : file.getPath();
    }

    public Photo toPhoto(ImageRecord record) {
        if (record == null) {
            return null;
        }
        ImageData data = record.imageData;
        Long albumId = MediaHelper.getSettingsDao().getAlbumId(data.fileId);
        // A photo whose folder can't be found gets album id -1.
        return new Photo(record.imageId, data.fileId, albumId != null ? albumId : -1L, record.photoWidth, record.photoHeight, data.orientation);
    }

    /** Stores the metadata read from the image's file; returns the photo, or null when it can't be written. */
    public Photo update(long imageId, ImageFileMetadata metadata) {
        ContentValues values = new ContentValues();
        values.put("ImageId", imageId);
        values.put("FileId", metadata.fileId);
        values.put("Width", metadata.width);
        values.put("Height", metadata.height);
        // Orientation is stored by enum name, which orientation() reads back; a null orientation
        // stores SQL NULL.
        values.put("Orientation", metadata.orientation == null ? null : metadata.orientation.name());
        values.put("DateTime", metadata.dateTimeOriginal);
        values.put("Caption", metadata.caption);
        // CONFLICT_REPLACE turns a second update of the same ImageId into a full row replacement,
        // so columns not in values, such as ExifPath, go back to NULL.
        long row = MediaHelper.getWritableDatabase2().insertWithOnConflict("Image", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // A negative row id means the insert failed.
        return row < 0 ? null : toPhoto(getImageRecord(imageId));
    }
}
