/*
 * Keeps one TemplateRecord row per template GUID, holding its path and version. Both public
 * inserts go through replace, which deletes any row with the GUID and then inserts a fresh one.
 * The table name is resolved through YmkDatabase.queryDatabaseString on every call.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.records;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event.MakeupTemplate;

import java.io.File;

/** The TemplateRecord table: where each downloaded template was unpacked. */
public final class TemplateRecordDao {
    private TemplateRecordDao() {
    }

    /**
     * Deleting first means a second insert for the same GUID replaces the row instead of adding a
     * duplicate; the result is false when db.insert reports failure with -1.
     */
    private static boolean replace(SQLiteDatabase db, String guid, String path, long version) {
        String table = YmkDatabase.queryDatabaseString(db, "TemplateRecord");
        db.delete(table, "GUID=?", new String[]{guid});
        ContentValues values = new ContentValues();
        values.put("GUID", guid);
        values.put("Path", path);
        values.put("Version", version);
        return db.insert(table, null, values) >= 0;
    }

    public static boolean insert(SQLiteDatabase db, TemplateRecord record) {
        return replace(db, record.guid, record.directory.getPath(), record.directory.getVersion());
    }

    /**
     * Records a template unpacked to file with version 0; the GUID comes from the template, not
     * from the file.
     */
    public static boolean insert(SQLiteDatabase db, File file, MakeupTemplate template) {
        return replace(db, template.getGuid(), file.getPath(), 0);
    }
}
