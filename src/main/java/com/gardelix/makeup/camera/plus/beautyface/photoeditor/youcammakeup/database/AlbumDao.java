/*
 * Lists photo folders by grouping every media-store image row under its bucket id in a single
 * query, and fetches one folder's photo ids with a second, filtered query. getAlbum reuses the
 * full listing, so each lookup scans all images. Cursors are closed in finally, even when reading
 * a row throws.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

import android.database.Cursor;
import android.provider.MediaStore;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The photo folders (media-store buckets) of the device and the photos in each. */
public class AlbumDao {
    private static final String BUCKET_ID = MediaStore.Images.Media.BUCKET_ID;

    /** Every folder with photos, newest photo first; with includeEmpty false, folders without photos are left out (none are listed anyway). */
    public List<Album> getAlbums(boolean includeEmpty) {
        // The LinkedHashMap keeps buckets in first-seen order; since rows arrive newest first,
        // folders end up ordered by their newest photo.
        Map<Long, Object[]> buckets = new LinkedHashMap<>();
        Cursor c = null;
        try {
            c = Globals.getInstance().getContentResolver().query(MediaHelper.imagesUri,
                    new String[]{BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATA},
                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            while (c != null && c.moveToNext()) {
                long bucket = c.getLong(0);
                Object[] row = buckets.get(bucket);
                if (row == null) {
                    // A bucket's first row is its newest photo, so that row supplies the folder's
                    // name, cover id, date and path, and the count starts at 1. Array slots: name,
                    // count, cover id, date, path.
                    buckets.put(bucket, new Object[]{c.getString(1), 1, c.getLong(2), c.getLong(3), c.getString(4)});
                } else {
                    // Later rows of the same bucket only add to the count; for example, three
                    // photos in one bucket give a count of 3.
                    row[1] = (Integer) row[1] + 1;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        List<Album> albums = new ArrayList<>();
        long order = 0;
        for (Map.Entry<Long, Object[]> entry : buckets.entrySet()) {
            Object[] row = entry.getValue();
            // order numbers the folders in list order, starting at 0.
            albums.add(new Album(entry.getKey(), (String) row[0], (Integer) row[1], (Long) row[2], (Long) row[3], (String) row[4], order++, false));
        }
        return albums;
    }

    /** The folder with the id, or null. */
    public Album getAlbum(long albumId) {
        for (Album album : getAlbums(false)) {
            if (album.getId() == albumId) {
                return album;
            }
        }
        return null;
    }

    /** The media-store ids of the photos of a folder, newest first. */
    public long[] getPhotoIds(long albumId) {
        List<Long> ids = new ArrayList<>();
        Cursor c = null;
        try {
            // The album id is bound as a selection argument against BUCKET_ID, so only that
            // folder's rows come back, newest first.
            c = Globals.getInstance().getContentResolver().query(MediaHelper.imagesUri, new String[]{MediaStore.Images.Media._ID},
                    BUCKET_ID + "=?", new String[]{String.valueOf(albumId)}, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            while (c != null && c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        long[] out = new long[ids.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ids.get(i);
        }
        return out;
    }
}
