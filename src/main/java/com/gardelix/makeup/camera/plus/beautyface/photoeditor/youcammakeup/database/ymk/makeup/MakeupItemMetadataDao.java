/*
 * Stores each makeup item's metadata as a row of item id, guid and JSON text, and reads it back by
 * either id or guid through one private query helper. insert first removes any row with the same
 * item id, so it acts as a replace, and deleteAll empties the table.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.pf.common.utility.Log;

import org.json.JSONObject;

/** The MakeupItemMetadata table: the download metadata of makeup items, by item id. */
public final class MakeupItemMetadataDao {
    private static final String TAG = "MakeupItemMetadataDao";
    private static final String TABLE = "MakeupItemMetadata";

    private MakeupItemMetadataDao() {
    }

    /** Stores (or replaces) the metadata of the item. */
    public static boolean insert(SQLiteDatabase db, long id, MakeupItemMetadata metadata) {
        String table = YmkDatabase.queryDatabaseString(db, TABLE);
        // Deleting first keeps one row per item id; the delete and the insert run outside a
        // transaction unless the caller has opened one.
        db.delete(table, "ItemId=?", new String[]{String.valueOf(id)});
        ContentValues values = new ContentValues();
        values.put("ItemId", id);
        // The GUID column holds metadata.getGuid, which is empty when the JSON has none, and
        // queryByGuid searches that column.
        values.put("GUID", metadata.getGuid());
        values.put("Json", metadata.toJson().toString());
        return db.insert(table, null, values) >= 0;
    }

    public static int deleteAll(SQLiteDatabase db) {
        return db.delete(YmkDatabase.queryDatabaseString(db, TABLE), null, null);
    }

    private static MakeupItemMetadata query(SQLiteDatabase db, String selection, String arg) {
        if (db == null) {
            return null;
        }
        Cursor c = null;
        try {
            c = db.query(TABLE, new String[]{"Json"}, selection, new String[]{arg}, null, null, null);
            // A null database, a missing row and an unreadable row all give null; only the
            // unreadable row is logged.
            return c.moveToFirst() ? new MakeupItemMetadata(new JSONObject(c.getString(0))) : null;
        } catch (Throwable e) {
            Log.error(TAG, "query " + arg, e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** The metadata of the item, or null. */
    public static MakeupItemMetadata queryById(SQLiteDatabase db, long id) {
        return query(db, "ItemId=?", String.valueOf(id));
    }

    public static MakeupItemMetadata queryByGuid(SQLiteDatabase db, String guid) {
        return query(db, "GUID=?", String.valueOf(guid));
    }
}
