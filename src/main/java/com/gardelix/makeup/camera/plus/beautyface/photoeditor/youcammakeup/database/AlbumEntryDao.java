/*
 * Adds folder lookups to FileDao: one query reads a photo's bucket id straight from the media
 * store, and the other wraps FileDao.getFile's result as an AlbumEntry.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

/** File records of photos by id. */
public class AlbumEntryDao extends FileDao {
    /** The folder (media-store bucket) of the file, or null when the file is gone. */
    public Long getAlbumId(long fileId) {
        android.database.Cursor c = null;
        try {
            c = com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals.getInstance().getContentResolver().query(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper.imagesUri,
                    new String[]{android.provider.MediaStore.Images.Media.BUCKET_ID},
                    android.provider.MediaStore.Images.Media._ID + "=?", new String[]{String.valueOf(fileId)}, null);
            // Returns null rather than 0 when no row matches, so callers can tell a missing file
            // from a folder id; the boxed Long return type allows this.
            return c != null && c.moveToFirst() ? c.getLong(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** The file record with the media-store id, or null. */
    public AlbumEntry getAlbumById(long fileId) {
        FileObj file = getFile(fileId);
        return file == null ? null : new AlbumEntry(file.getId(), file.getPath());
    }
}
