/*
 * Reads one photo's file record from the media store by id with a single query, mapping its id,
 * path, date taken and title into a FileObj.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

import android.database.Cursor;
import android.provider.MediaStore;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;

/** Reads the photo files of the device from the media store. */
public class FileDao {
    /** The file with the media-store id, or null. */
    public FileObj getFile(long fileId) {
        Cursor c = null;
        try {
            c = Globals.getInstance().getContentResolver().query(MediaHelper.imagesUri,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN,
                            MediaStore.Images.Media.TITLE},
                    MediaStore.Images.Media._ID + "=?", new String[]{String.valueOf(fileId)}, null);
            // A null cursor and a missing row both give null; only the first row is read.
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            return new FileObj(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3));
        } finally {
            // Runs on every path, including the early null return, so the cursor is always closed.
            if (c != null) {
                c.close();
            }
        }
    }
}
