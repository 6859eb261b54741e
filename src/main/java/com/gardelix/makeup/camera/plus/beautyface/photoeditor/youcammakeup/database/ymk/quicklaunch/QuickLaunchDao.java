/*
 * Deletes stored quick-launch rows by Id from the table name that YmkDatabase.queryDatabaseString
 * gives for "QuickLaunch"; the private constructor means no instance is ever made.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.quicklaunch;

import android.database.sqlite.SQLiteDatabase;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;

/** The QuickLaunch table: the stored quick-launch (in-store) configurations, one row per id. */
public final class QuickLaunchDao {
    private QuickLaunchDao() {
    }

    /** Removes the configuration with the id; whether a row was removed. */
    public static boolean delete(SQLiteDatabase db, String id) {
        // delete returns the number of rows removed, so an id with no row gives false and an id
        // matching a row gives true.
        return db.delete(YmkDatabase.queryDatabaseString(db, "QuickLaunch"), "Id=?", new String[]{id}) > 0;
    }
}
