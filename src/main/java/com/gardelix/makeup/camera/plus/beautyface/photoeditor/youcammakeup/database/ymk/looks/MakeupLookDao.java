/*
 * Sets the funFilterGuid field inside one look's stored JSON. updateLook reads the Json column,
 * adds or replaces the field, and writes the whole JSON text back to the row with the same GUID.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.looks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.pf.common.utility.Log;

import org.json.JSONException;
import org.json.JSONObject;

/** Changes stored looks (table LookInfo). */
public final class MakeupLookDao {
    private MakeupLookDao() {
    }

    /** Links the look to its fun filter; false when there is no such look. */
    public static boolean updateLook(SQLiteDatabase db, String lookGuid, String funFilterGuid) {
        Cursor c = null;
        JSONObject json = new JSONObject();
        try {
            c = db.query("LookInfo", new String[]{"Json"}, "GUID=?", new String[]{String.valueOf(lookGuid)}, null, null, null);
            if (!c.moveToFirst()) {
                return false;
            }
            // A row whose Json is null starts from an empty object, so the update still writes a
            // JSON holding only funFilterGuid.
            if (c.getString(0) != null) {
                json = new JSONObject(c.getString(0));
            }
            // A null filter guid is stored as an empty string; stored JSON that will not parse is
            // logged, and then no update runs.
            json.put("funFilterGuid", funFilterGuid == null ? "" : funFilterGuid);
        } catch (JSONException e) {
            Log.error("MakeupLookDao", "updateLook " + lookGuid, e);
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put("Json", json.toString());
        return db.update(YmkDatabase.queryDatabaseString(db, "LookInfo"), values, "GUID=?", new String[]{lookGuid}) > 0;
    }
}
