/*
 * Stores and reads the cached category list. insert writes one row per CategoryItem with its
 * position and full JSON text, queryAll rebuilds items from that JSON in SortIndex order, and
 * deleteAll empties the table so a fresh list can be inserted. The index the caller passes to
 * insert is the only thing that sets the order read back later.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.pf.common.utility.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Rows of the Category table: the cached "more makeup" category list in display order. */
public final class CategoryDao {
    private static final String TAG = "CategoryDao";
    static final String TABLE = "Category";

    private CategoryDao() {
    }

    /**
     * A read failure, including a row whose JSON will not parse, is logged and ends the loop.
     * Items read before it are still returned, so the result may be partial or empty but is never
     * null.
     */
    public static Collection<CategoryItem> queryAll(SQLiteDatabase db) {
        List<CategoryItem> items = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.query(TABLE, new String[]{"Json"}, null, null, null, null, "SortIndex");
            while (c.moveToNext()) {
                items.add(new CategoryItem(new JSONObject(c.getString(0))));
            }
        } catch (Throwable e) {
            Log.error(TAG, "queryAll", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return items;
    }

    public static Collection<CategoryItem> getAll(SQLiteDatabase db) {
        return queryAll(db);
    }

    public static boolean insert(SQLiteDatabase db, int index, CategoryItem item) {
        ContentValues values = new ContentValues();
        values.put("CategoryId", item.getId());
        values.put("SortIndex", index);
        values.put("Json", item.toJson().toString());
        return db.insert(YmkDatabase.queryDatabaseString(db, TABLE), null, values) >= 0;
    }

    public static int deleteAll(SQLiteDatabase db) {
        return db.delete(YmkDatabase.queryDatabaseString(db, TABLE), null, null);
    }
}
