/*
 * Wraps one shared SQLite open helper behind static methods. Opening for read or write, closing
 * and exporting all synchronize on one lock, so a close cannot interleave with an open. Open
 * failures are logged with diagnostics and turned into null returns. A two-thread executor, also
 * exposed as an RxJava scheduler, is provided for running queries off the caller's thread.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.DatabaseOpenHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SpaceLimitUnit;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.Log;

import io.reactivex.Scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The purpose of this class is to help simplify database operations.
 */
public class YmkDatabase {

    private static final Object lock = new Object();

    // shared executor and scheduler for database queries
    public static final ExecutorService queryExecutor = Executors.newFixedThreadPool(2, ThreadFactories.named("QUERY_EXECUTOR"));
    /**
     * Wraps queryExecutor, so Rx work scheduled here shares the same two threads as tasks
     * submitted to the executor.
     */
    public static final Scheduler queryScheduler = io.reactivex.schedulers.Schedulers.from(queryExecutor);

    /**
     * The database for reading (see {@link #readableDatabase()}).
     * Returns null instead of throwing on any failure, after logging diagnostics; callers must
     * check for null.
     */
    public static SQLiteDatabase getInstance() {
        return readableDatabase();
    }

    public static SQLiteDatabase readableDatabase() {
        synchronized (lock) {
            try {
                // Any Throwable, errors included, is caught so callers get null instead of a
                // crash; diagnostics are logged first.
                return DatabaseOpenHelper.Holder.INSTANCE.getReadableDatabase();
            } catch (Throwable e) {
                logDiagnostics();
                Log.error("YMKDatabase", "getReadableDatabase()", e);
                return null;
            }
        }
    }

    public static SQLiteDatabase writableDatabase() {
        synchronized (lock) {
            try {
                return DatabaseOpenHelper.Holder.INSTANCE.getWritableDatabase();
            } catch (Throwable e) {
                logDiagnostics();
                Log.error("YMKDatabase", "getWritableDatabase()", e);
                return null;
            }
        }
    }

    public static ListenableFuture<SQLiteDatabase> openDatabaseAsync() {
        // Not guarded by the lock, unlike the synchronous open methods.
        return DatabaseOpenHelper.Holder.INSTANCE.getOpenFuture();
    }

    public static void closeDatabase() {
        synchronized (lock) {
            // Close and prepareRecreate run under one lock, so no open call can obtain the closed
            // instance between the two steps.
            DatabaseOpenHelper.Holder.INSTANCE.close();
            DatabaseOpenHelper.Holder.INSTANCE.prepareRecreate();
        }
    }

    public static void releaseDatabase() {
        synchronized (lock) {
            DatabaseOpenHelper.Holder.INSTANCE.exportToExternalStorage();
        }
    }

    public static String queryDatabaseString(SQLiteDatabase db, String tableName) {
        return DatabaseOpenHelper.qualifyTableName(db, tableName);
    }

    public static void logDiagnostics() {
        DatabaseOpenHelper.Holder.INSTANCE.logStatus();
        Log.info("YMKDatabase", "version histories: " + QuickLaunchPreferenceHelper.getVersionHistories());
        // Free space is measured on the data directory and reported in megabytes.
        Log.info("YMKDatabase", "disk usable space: " + SpaceLimitUnit.getAvailableSpace(Environment.getDataDirectory(), CapacityUnit.MBS) + " MB");
    }
}
