/*
 * Deletes every cached film row of one category by passing the call to FilmDao.deleteByCategory,
 * and returns the row count; it keeps no state.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category;

import android.database.sqlite.SQLiteDatabase;

/** Clears the cached film metadata (the BeautyFilm rows) of a category. */
public final class BeautyFilmMetadataDao {
    private BeautyFilmMetadataDao() {
    }

    public static int deleteAll(SQLiteDatabase db, long categoryId) {
        return FilmDao.deleteByCategory(db, categoryId);
    }
}
