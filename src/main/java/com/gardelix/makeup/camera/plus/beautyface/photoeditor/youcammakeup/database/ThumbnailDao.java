/*
 * Looks up a photo's thumbnail file path in the Android media store by image id, using the
 * app-wide content resolver from Globals.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

import android.database.Cursor;
import android.provider.MediaStore;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;

/** The media-store thumbnails of photos. */
public class ThumbnailDao {
    /** The path of the photo's thumbnail, or null when the media store has none. */
    public String getThumbnailPath(long imageId) {
        Cursor c = null;
        try {
            c = Globals.getInstance().getContentResolver().query(MediaHelper.thumbnailsUri, new String[]{MediaStore.Images.Thumbnails.DATA},
                    MediaStore.Images.Thumbnails.IMAGE_ID + "=?", new String[]{String.valueOf(imageId)}, null);
            // When several thumbnails share the image id only the first row is read; a null cursor
            // or an empty result gives null.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // The cursor is closed on every path, including when the query or the read throws.
            if (c != null) {
                c.close();
            }
        }
    }
}
