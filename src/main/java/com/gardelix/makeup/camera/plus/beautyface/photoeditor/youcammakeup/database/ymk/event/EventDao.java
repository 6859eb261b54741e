/*
 * Maps an event key to a makeup item id in the EventItem table: insert writes one key and id pair,
 * and findByKey reads the first matching row back as an EventEntry.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;

/** The EventItem table: which makeup item (by id) an event key stands for. */
public final class EventDao {
    private EventDao() {
    }

    /** The entry of the key, or null. */
    public static EventEntry findByKey(SQLiteDatabase db, String key) {
        // A null database gives null rather than an exception, but query errors are not caught
        // here and reach the caller.
        if (db == null) {
            return null;
        }
        Cursor c = null;
        try {
            // String.valueOf turns a null key into the text "null", which is then matched as an
            // ordinary value.
            c = db.query("EventItem", new String[]{"ItemId"}, "EventKey=?", new String[]{String.valueOf(key)}, null, null, null);
            return c.moveToFirst() ? new EventEntry(key, c.getLong(0)) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static boolean insert(SQLiteDatabase db, EventEntry entry) {
        ContentValues values = new ContentValues();
        values.put("EventKey", entry.getKey());
        values.put("ItemId", entry.getId());
        return db.insert(YmkDatabase.queryDatabaseString(db, "EventItem"), null, values) >= 0;
    }
}
