/*
 * Looks up one row of the LookInfo table by GUID and returns its guid, name and MetadataId as a
 * LookInfo.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.look;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Reads the LookInfo table as the look list needs it. */
public final class LookInfoDao {
    private LookInfoDao() {
    }

    /** The look with the guid, or null. */
    public static LookInfo findByGuid(SQLiteDatabase db, String guid) {
        // A null database gives null; query errors are not caught, and when several rows match
        // only the first is used.
        if (db == null) {
            return null;
        }
        Cursor c = null;
        try {
            c = db.query("LookInfo", new String[]{"GUID", "Name", "MetadataId"}, "GUID=?", new String[]{String.valueOf(guid)},
                    null, null, null);
            return c.moveToFirst() ? new LookInfo(c.getString(0), c.getString(1), c.getLong(2)) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
