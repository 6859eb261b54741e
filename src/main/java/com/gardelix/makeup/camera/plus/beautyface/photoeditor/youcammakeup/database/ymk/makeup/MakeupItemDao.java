/*
 * Rewrites the MakeupItem table from the item-to-category id map that
 * MakeupItemTreeManager.INSTANCE returns, one row per map entry.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.pf.common.utility.Log;

import java.util.Map;

/** The MakeupItem table: the makeup items of the item tree, each with the category it is listed in. */
public final class MakeupItemDao {
    private static final String TAG = "MakeupItemDao";
    private static final String TABLE = "MakeupItem";

    private MakeupItemDao() {
    }

    /**
     * Replaces the table with the items of the trees the tree manager holds now; false when
     * nothing could be written.
     */
    public static boolean save(SQLiteDatabase db) {
        if (db == null) {
            return false;
        }
        Map<Long, Long> categoryOfItem = MakeupItemTreeManager.INSTANCE.getIdMap();
        String table = YmkDatabase.queryDatabaseString(db, TABLE);
        // The delete and all inserts run in one transaction, so if any of them throws,
        // endTransaction rolls everything back and the old rows stay.
        db.beginTransaction();
        try {
            db.delete(table, null, null);
            for (Map.Entry<Long, Long> entry : categoryOfItem.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("ItemId", entry.getKey());
                values.put("CategoryId", entry.getValue());
                // SQLiteDatabase.insert reports a failed row as -1 rather than throwing, and that
                // value is not checked here, so only thrown errors lead to false.
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Throwable e) {
            Log.error(TAG, "save", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }
}
