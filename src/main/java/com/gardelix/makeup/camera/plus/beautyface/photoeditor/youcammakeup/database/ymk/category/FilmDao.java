/*
 * Keeps each category's films as rows keyed by category id and position, each holding the film's
 * JSON text. insert adds one row, query reads back the row at one position, and deleteByCategory
 * clears a category so its films can be written again.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.pf.common.utility.Log;

import org.json.JSONObject;

/** Rows of the BeautyFilm table: the cached films of each category, by position. */
public final class FilmDao {
    private static final String TAG = "FilmDao";
    static final String TABLE = "BeautyFilm";

    private FilmDao() {
    }

    /** The film at the given position of a category, or null when none is cached there. */
    public static Film query(SQLiteDatabase db, int index, long categoryId) {
        Cursor c = null;
        try {
            c = db.query(TABLE, new String[]{"Json"}, "CategoryId=? AND SortIndex=?",
                    new String[]{String.valueOf(categoryId), String.valueOf(index)}, null, null, null);
            // If several rows match, only the first is used. A missing row and a failed read or
            // parse both give null, and only the failure is logged.
            return c.moveToFirst() ? new Film(new JSONObject(c.getString(0))) : null;
        } catch (Throwable e) {
            Log.error(TAG, "query", e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static boolean insert(SQLiteDatabase db, int index, long categoryId, Film film) {
        ContentValues values = new ContentValues();
        values.put("CategoryId", categoryId);
        values.put("SortIndex", index);
        // FilmId comes from the film's JSON and is -1 when the key is absent, while CategoryId is
        // the argument, not the film's own categoryId field.
        values.put("FilmId", film.getFilmId());
        values.put("Json", film.toJson().toString());
        return db.insert(YmkDatabase.queryDatabaseString(db, TABLE), null, values) >= 0;
    }

    public static int deleteByCategory(SQLiteDatabase db, long categoryId) {
        return db.delete(YmkDatabase.queryDatabaseString(db, TABLE), "CategoryId=?", new String[]{String.valueOf(categoryId)});
    }
}
