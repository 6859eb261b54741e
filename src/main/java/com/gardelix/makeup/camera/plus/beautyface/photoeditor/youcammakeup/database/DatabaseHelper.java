/*
 * Opens or creates the app's SQLite file at schema version 1 and defines the single Image table
 * that ImageDao reads and writes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own data about the photos of the device: the image metadata read when a photo is
 * opened (table Image, keyed by the media-store id of the photo's file).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        super(context, "youcammakeup-media.sqlite", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade rerun this without error; an existing table keeps its rows
        // and columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS Image (ImageId INTEGER PRIMARY KEY, FileId INTEGER, Width INTEGER,"
                + " Height INTEGER, Orientation TEXT, DateTime INTEGER, Caption TEXT, ExifPath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
