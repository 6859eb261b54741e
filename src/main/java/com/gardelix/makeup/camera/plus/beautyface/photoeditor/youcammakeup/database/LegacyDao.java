/*
 * Lets callers work with photo ids by treating them as media-store file ids: every lookup goes
 * through mapId, which returns the id unchanged, into ImageDao, FileDao and the settings DAO.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;

/** Photos by photo id (the media-store id of the file), as the editor and exporter ask for them. */
public class LegacyDao extends ImageDao {
    public Photo getPhoto(long photoId) {
        return toPhoto(getImageRecord(photoId));
    }

    /** The file id of a photo: photo ids are file ids. */
    public long mapId(long photoId) {
        return photoId;
    }

    public AlbumEntry getAlbum(long photoId) {
        return MediaHelper.getSettingsDao().getAlbumById(mapId(photoId));
    }

    /**
     * The photo id of the file at the path, or -1 when the media store has no such file. API 29+
     * stores the file's name, not the app's path (Exporter): the latest photo of that name.
     */
    public long findId(String path) {
        boolean byName = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
        android.database.Cursor c = null;
        try {
            c = com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals.getInstance().getContentResolver().query(
                    MediaHelper.imagesUri, new String[]{android.provider.MediaStore.Images.Media._ID},
                    (byName ? android.provider.MediaStore.Images.Media.DISPLAY_NAME : android.provider.MediaStore.Images.Media.DATA) + "=?",
                    new String[]{byName ? new java.io.File(String.valueOf(path)).getName() : String.valueOf(path)},
                    byName ? android.provider.MediaStore.Images.Media._ID + " DESC" : null);
            // Returns -1 when no row matches or the query returns no cursor.
            return c != null && c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public String getPath(long photoId) {
        return getFilePath(mapId(photoId));
    }
}
