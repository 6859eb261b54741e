/*
 * Reads, inserts and deletes rows of the EventTemplate table, which links an event id to template
 * GUIDs. queryTemplateGuids collects every TemplateGUID stored for one event, insert writes an
 * EventTemplateRecord's column values, and delete removes a single event/template pair. Query and
 * delete report failures as empty results or false, while insert logs and rethrows exceptions.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.DbUtility;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkSchema;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class EventTemplateDao {

    /**
     * Returns distinct GUIDs, since the HashSet drops duplicates. Returns an empty set both when
     * no row matches and on any error, which is logged rather than thrown.
     */
    public static Collection<String> queryTemplateGuids(SQLiteDatabase db, String eventId) {
        Cursor c = null;
        try {
            c = db.query("EventTemplate", YmkSchema.columns("EventTemplate"), "EventId=?", new String[]{eventId}, null, null, null);

            // The do-while below reads the current row before advancing, so the cursor must
            // already sit on a row once this check passes.
            if (!DbUtility.hasRows(c)) {
                return Collections.emptySet();
            }


            Collection<String> results = new HashSet<>();
            do {
                results.add(c.getString(c.getColumnIndex("TemplateGUID")));
            } while (c.moveToNext());
            return results;
        } catch (Throwable e) {
            Log.error("EventTemplateDao", e.getMessage(), e);
            return Collections.emptySet();
        } finally {
            // Runs on every path, including the early empty returns. c may still be null here if
            // the query itself threw.
            IO.closeQuietly(c);
        }
    }

    /**
     * On success returns the same record object that was passed in. Returns null when insert
     * reports a negative row id.
     */
    public static EventTemplateRecord insert(SQLiteDatabase db, EventTemplateRecord eventTemplateRecord) {
        ContentValues values = eventTemplateRecord.toContentValues();

        try {
            Log.debug("EventTemplateDao", "db.insert to EventTemplate: " + values);
            long id = db.insert(YmkDatabase.queryDatabaseString(db, "EventTemplate"), null, values);
            if (id < 0) {
                Log.error("EventTemplateDao", "db.insert failed. id: " + id);
                return null;
            }

            return eventTemplateRecord;
        } catch (Throwable e) {
            Log.error("EventTemplateDao", "db.insert exception: " + e.getMessage());
            // Unlike the other methods, exceptions are rethrown to the caller rather than
            // swallowed.
            throw ThrowableUtils.propagate(e);
        }
    }

    public static boolean delete(SQLiteDatabase db, String itemGuid, String templateGuid) {
        try {
            String[] whereArgs = new String[]{itemGuid, templateGuid};
            int rowsAffected = db.delete(YmkDatabase.queryDatabaseString(db, "EventTemplate"),
                    "EventId=? AND TemplateGUID=?", whereArgs);
            // Only exactly one deleted row counts as success. Zero rows (no such pair) gives
            // false, and so do two or more duplicate rows, even though those rows have already
            // been removed.
            if (1 != rowsAffected) {
                Log.debug("EventTemplateDao", "[delete]  delete event id: " + itemGuid + ", templateGUID: " + templateGuid + ", rowsAffected != 1, rowsAffected: " + rowsAffected);
                return false;
            }
        } catch (Throwable e) {
            Log.error("EventTemplateDao", e.getMessage(), e);
            return false;
        }

        return true;
    }

}
