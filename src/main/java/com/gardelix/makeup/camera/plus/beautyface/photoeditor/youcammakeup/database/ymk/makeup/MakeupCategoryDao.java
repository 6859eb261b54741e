/*
 * Stores makeup categories as rows of id, JSON text and an Updated column. insert adds a row,
 * update rewrites the JSON and flag of the row whose CategoryId matches the category's own id,
 * query rebuilds one category with its flag, and deleteAll empties the table. insert takes the id
 * as an argument, so it can differ from the id inside the JSON that update uses.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.pf.common.utility.Log;

import org.json.JSONObject;

/** The MakeupCategory table: the cached makeup categories by id, with their "updated" mark. */
public final class MakeupCategoryDao {
    private static final String TAG = "MakeupCategoryDao";
    private static final String TABLE = "MakeupCategory";

    private MakeupCategoryDao() {
    }

    public static boolean insert(SQLiteDatabase db, long id, MakeupCategory category) {
        ContentValues values = new ContentValues();
        values.put("CategoryId", id);
        values.put("Json", category.toJson().toString());
        // The flag is stored as 1 or 0 and read back as true for any nonzero value.
        values.put("Updated", category.isUpdated() ? 1 : 0);
        return db.insert(YmkDatabase.queryDatabaseString(db, TABLE), null, values) >= 0;
    }

    public static boolean update(SQLiteDatabase db, MakeupCategory category) {
        ContentValues values = new ContentValues();
        values.put("Json", category.toJson().toString());
        values.put("Updated", category.isUpdated() ? 1 : 0);
        // Returns false when no row has the category's id, for example when getId falls back to -1
        // because the JSON has no id; no row is inserted in that case.
        return db.update(YmkDatabase.queryDatabaseString(db, TABLE), values, "CategoryId=?",
                new String[]{String.valueOf(category.getId())}) > 0;
    }

    /** The category, or null. */
    public static MakeupCategory query(SQLiteDatabase db, long id) {
        if (db == null) {
            return null;
        }
        Cursor c = null;
        try {
            c = db.query(TABLE, new String[]{"Json", "Updated"}, "CategoryId=?", new String[]{String.valueOf(id)}, null, null, null);
            if (!c.moveToFirst()) {
                return null;
            }
            MakeupCategory category = new MakeupCategory(new JSONObject(c.getString(0)));
            category.setUpdated(c.getInt(1) != 0);
            return category;
        } catch (Throwable e) {
            Log.error(TAG, "query " + id, e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static int deleteAll(SQLiteDatabase db) {
        return db.delete(YmkDatabase.queryDatabaseString(db, TABLE), null, null);
    }
}
