/*
 * Keeps the app's SQLite data in two files, a built-in database copied from the app's assets and a
 * live database, and exposes them together through a union helper that opens an in-memory
 * database, attaches both files and defines one temporary view per schema table that joins the
 * Live rows with the BuiltIn rows. Callers open through getOpenFuture. The union's future runs on
 * a thread pool, moves an older live file into place and calls getWritableDatabase. That call's
 * onOpen runs constructData, which waits for both sub-helpers to open, attaches them, builds the
 * views and applies templates in one transaction. getReadableDatabase and getWritableDatabase
 * retry once after prepareFiles rebuilds or deletes the files. The newlyCreated, createSucceeded
 * and openSucceeded flags feed the status log written by recordDbStatus.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKDbTransaction;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.DbUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.pf.common.android.AssetStreams;
import com.pf.common.futures.FluentFuture2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.io.IO;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.SharedPrefsWrapper;
import com.pf.common.utility.ThrowableUtils;
import com.pf.common.utility.Toaster;
import com.pf.ymk.template.TemplateConsts;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public abstract class DatabaseOpenHelper extends SQLiteOpenHelper {
    /**
     * Also used as the name of the shared-preferences store behind statusLogger.
     */
    private static final String TAG = "database.ymk.DatabaseOpenHelper";
    /**
     * Read once, when the class loads; it seeds forceUpgradeFailure for every helper.
     */
    private static final boolean testUpgradeFailed = TestConfigHelper.getInstance().isTestUpgradeFailed();
    private static final SharedPrefsWrapper statusLogger = new SharedPrefsWrapper(TAG);
    /**
     * In-memory history of this helper's open results, as JSON objects joined by "===", appended
     * by recordDbStatus.
     */
    private String statusLog;

    /**
     * Created lazily under lock and then reused, so every caller shares a single open attempt and
     * its result or failure.
     */
    protected ListenableFutureTask<SQLiteDatabase> openFuture;
    /**
     * Set by onCreate and prepareRecreate. When it is true, onOpen swallows constructData failures
     * other than DataConstructException, and the union reads the live helper's flag to decide
     * whether to load panel data.
     */
    protected boolean newlyCreated;
    /**
     * Guards creation of openFuture; this is a different monitor from the one getReadableDatabase
     * and getWritableDatabase hold on this.
     */
    protected final Object lock = new Object();
    /**
     * When true, both database getters throw DBUpgradeException before touching the file, which
     * sends them down the retry path; prepareRecreate clears it.
     */
    protected boolean forceUpgradeFailure = testUpgradeFailed;

    /**
     * Starts true so an open that never runs onCreate still reports success; onCreate sets it to
     * false until its transaction has ended.
     */
    private boolean createSucceeded = true;
    private boolean openSucceeded;
    /**
     * One retry per helper instance, shared by both getters; once it is spent, later failures are
     * rethrown without calling prepareFiles.
     */
    private boolean retried;

    private DatabaseOpenHelper(final Context context, final String name, final DatabaseErrorHandler errorHandler) {
        // SQLiteOpenHelper compares this version with the one stored in the file and calls
        // onCreate, onUpgrade or onDowngrade; a null handler gives the platform default corruption
        // handling.
        super(context, name, null, 65560, errorHandler);
        Log.verbose(TAG, "TEST_UPGRADE_FAILED = " + testUpgradeFailed);
    }

    /**
     * Owns youcammakeup.sqlite, which is refilled from the bundled asset whenever the stored
     * template version does not match or the file is missing.
     */
    private static final class BuiltInOpenHelper extends DatabaseOpenHelper {
        static void resetBuiltIn() {
            BuiltInOpenHelper.importBuiltinDatabaseFile();
        }

        /**
         * Test switch: when the test config names the built-in database, the first onOpen fails
         * its integrity check.
         */
        private boolean simulateIntegrityFailure =
                TestConfigHelper.getInstance().getDBIntegrity() == TestConfigHelper.DBIntegrity.BUILT_IN;

        BuiltInOpenHelper(final Context context) {
            super(context, "youcammakeup.sqlite", new DatabaseErrorHandler() {
                private final DatabaseErrorHandler defaultHandler = new DefaultDatabaseErrorHandler();

                @Override
                public void onCorruption(final SQLiteDatabase dbObj) {
                    // The default handler deletes the corrupt file. Zeroing the template version
                    // and then re-importing the asset rebuilds it, and a successful copy stores
                    // the current template version again.
                    defaultHandler.onCorruption(dbObj);
                    QuickLaunchPreferenceHelper.setTemplateVersion(0);
                    resetBuiltIn();
                }
            });
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ListenableFuture<SQLiteDatabase> getOpenFuture() {
            // Decides whether to rebuild before the file is opened; task.run below runs it on the
            // calling thread, and the future keeps any exception it throws.
            final ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {
                @Override
                public Void call() {
                    // A missing file, a template version mismatch or a pending template update
                    // triggers a fresh copy. Otherwise, when templates are enabled, the file is
                    // deleted so the open recreates it through onCreate.
                    if (!BuiltInOpenHelper.this.getDbFile().exists() || shouldRebuild()) {
                        resetBuiltIn();
                    } else if (TemplateUtils.isTemplateEnabled()) {
                        BuiltInOpenHelper.this.prepareRecreate();
                    }
                    return null;
                }
            });
            task.run();

            // Load the writable only after the built-in database has been updated
            return FluentFuture2.from(task).transformAsync(new AsyncFunction<Void, SQLiteDatabase>() {
                @Override
                public ListenableFuture<SQLiteDatabase> apply(final Void input) throws Exception {
                    // The rebuild check runs on every call to this method, but the base class
                    // caches the open itself in openFuture.
                    return BuiltInOpenHelper.super.getOpenFuture();
                }
            });
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void prepareRecreate() {
            super.prepareRecreate();
            // Clears the stored template version so the value saved with the asset copy is written
            // again on the next import.
            QuickLaunchPreferenceHelper.setTemplateVersion(0);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void prepareFiles() {
            // Retry path: deletes the broken file and its side files, then copies the asset back
            // in.
            prepareRecreate();
            importBuiltinDatabaseFile();
        }

        private static void importBuiltinDatabaseFile() {
            File targetFile = Globals.getInstance().getDatabasePath("youcammakeup.sqlite");
            // Removes any journal, WAL and shared-memory files of the old file as well, so none of
            // them is applied to the fresh copy.
            deleteDbFiles(targetFile);
            // The databases directory may not exist yet on a first run.
            targetFile.getParentFile().mkdirs();
            Log.verbose(TAG, "importBuiltinDatabaseFile Target: " + targetFile.getPath());
            InputStream in = null;
            FileOutputStream out = null;
            try {
                in = AssetStreams.open(Globals.getInstance(), ("assets://makeup/".substring(9) + "youcammakeup.sqlite"));
                out = new FileOutputStream(targetFile);
                FileUtils2.copy(in, out);
                // Records the template version the copied file matches, so isSchemaOutdated
                // returns false on later launches.
                QuickLaunchPreferenceHelper.setTemplateVersion(TemplateConsts.parseTemplateId("54900"));
            } catch (java.io.FileNotFoundException e) {
                // No built-in database file ships with the app: the open creates an empty one
                // through onCreate, with the tables of YmkSchema.
                Log.warn(TAG, "no built-in database asset, the schema is created in code");
                // Streams are closed before the partial copy is deleted; the next open then finds
                // no file and onCreate builds the schema.
                IO.closeQuietly(in, out);
                deleteDbFiles(targetFile);
                QuickLaunchPreferenceHelper.setTemplateVersion(TemplateConsts.parseTemplateId("54900"));
                return;
            } catch (Throwable e) {
                // Any other failure is rethrown unchecked after the finally block closes both
                // streams.
                throw ThrowableUtils.propagate(e);
            } finally {
                IO.closeQuietly(in, out);
            }
            Log.verbose(TAG, "copy default database successfully!");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onOpen(final SQLiteDatabase dbObj) {
            // Runs constructData (empty here) before the integrity check. An exception thrown from
            // onOpen makes the database getter fail, which leads to the retry that re-imports the
            // asset.
            super.onOpen(dbObj);
            if (simulateIntegrityFailure) {
                // One-shot, so the retry after prepareFiles opens normally.
                simulateIntegrityFailure = false;  // Only fail for onetime only
                throw new DBNotIntegrityException();
            } else if (!dbObj.isDatabaseIntegrityOk()) {
                throw new DBNotIntegrityException();
            }
        }

        @Override
        void constructData(final SQLiteDatabase dbObj) {
        }

        @Override
        void createSchema(final SQLiteDatabase dbObj) {
            YmkSchema.create(dbObj);
        }

        @Override
        String getLabel() {
            return "BuiltIn";
        }
    }

    /**
     * Owns youcammakeup-live.sqlite. It has no asset behind it, so recovering from a failure means
     * deleting the file and letting onCreate build an empty schema.
     */
    private static final class LiveOpenHelper extends DatabaseOpenHelper {
        private boolean simulateIntegrityFailure =
                TestConfigHelper.getInstance().getDBIntegrity() == TestConfigHelper.DBIntegrity.LIVE;

        LiveOpenHelper(final Context context) {
            super(context, "youcammakeup-live.sqlite", null);
        }

        @Override
        void constructData(final SQLiteDatabase dbObj) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void createSchema(final SQLiteDatabase dbObj) {
            YmkSchema.create(dbObj);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onOpen(final SQLiteDatabase dbObj) {
            super.onOpen(dbObj);
            if (simulateIntegrityFailure) {
                simulateIntegrityFailure = false;  // Only fail for onetime only
                throw new DBNotIntegrityException();
            } else if (!dbObj.isDatabaseIntegrityOk()) {
                throw new DBNotIntegrityException();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void prepareFiles() {
            // Deletes the live file and its side files, so any rows in it are lost before the
            // second open attempt.
            prepareRecreate();
        }

        @Override
        String getLabel() {
            return "Live";
        }
    }

    /** The one open helper of the app: the union of the built-in and live databases. */
    public static final class Holder {
        public static final DatabaseOpenHelper INSTANCE = UnionOpenHelper.INSTANCE;

        private Holder() {
        }
    }

    /**
     * Presents both files as one database through an in-memory connection. Its future runs on a
     * background thread and blocks that thread until both sub-databases are ready.
     */
    public static class UnionOpenHelper extends DatabaseOpenHelper {
        public static final UnionOpenHelper INSTANCE;

        static {
            // Built when the class is first loaded, for example through Holder.INSTANCE.
            final DebugLog.TraceSection ts = DebugLog.trace(TAG, " - construct Union INSTANCE");
            INSTANCE = new UnionOpenHelper(Globals.getInstance());
            ts.close();
        }

        final BuiltInOpenHelper builtInHelper;
        final LiveOpenHelper liveHelper;
        /**
         * Set by migrateLiveData before the open, and read by postProcess during the open, to
         * decide whether panels are restored.
         */
        boolean needsLiveMigration;

        UnionOpenHelper(final Context context) {
            // A null name gives an in-memory database, which starts at version 0 on every process
            // start, so onCreate runs each time and createSchema has nothing to build.
            super(context, null, null);
            this.builtInHelper = new BuiltInOpenHelper(context);
            this.liveHelper = new LiveOpenHelper(context);
            this.forceUpgradeFailure = false;  // Don't force upgrade failure on the union db
            // With newlyCreated true, onOpen logs and swallows constructData failures unless they
            // are DataConstructException.
            this.newlyCreated = true;
        }

        @Override
        void createSchema(final SQLiteDatabase dbObj) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void constructData(final SQLiteDatabase dbObj) {
            try {
                // A DBNotIntegrityException from a sub-database is wrapped so that onOpen rethrows
                // it even though the union counts as newly created.
                waitForSubDatabases();
            } catch (DBNotIntegrityException e) {
                throw new DataConstructException(e);
            }
            // The Live and BuiltIn aliases are the schema names used by the views and by
            // qualifyTableName.
            attachDb(dbObj, "youcammakeup.sqlite", "BuiltIn");
            attachDb(dbObj, "youcammakeup-live.sqlite", "Live");
            for (final String tableName : YmkSchema.getTableNames()) {
                createTempView(dbObj, tableName);
            }

            final SQLiteDatabase db = dbObj;
            // All template and panel changes are committed together or not at all.
            DbUtility.runInTransactionVoid(dbObj, new Runnable() {
                @Override
                public void run() {
                    postProcess(db);
                }
            }, YMKDbTransaction.Source.CONSTRUCT_DATA);
        }

        void waitForSubDatabases() {
            // The built-in helper opens first, then the live one. Both sub-helper futures do their
            // work on this thread, so the union's background thread carries the whole open.
            FutureUtils.get(this.builtInHelper.getOpenFuture());
            FutureUtils.get(this.liveHelper.getOpenFuture());
        }

        void postProcess(final SQLiteDatabase dbObj) {
            TemplateUtils.prepareTemplates(dbObj);
            // Templates are applied only when enabled or when an update is pending;
            // prepareTemplates always runs first.
            if (TemplateUtils.isTemplateEnabled() || TemplateUtils.isUpdateRequired()) {
                TemplateUtils.applyTemplates(dbObj);
            }
            if (needsLiveMigration) {
                restorePanels(dbObj);
            }
            // A live database that was just created or recreated gets its panel data from the
            // "makeup" file in the download folder.
            if (this.liveHelper.newlyCreated) {
                final String downloadFolder = DownloadFolderHelper.getDownloadFolder();
                final String panelConfigFile = downloadFolder + "/makeup";
                PanelDataCenter.loadPanelData(dbObj, panelConfigFile);
            }
        }

        /**
         * 1. Get all the products from old panels.
         * 2. Reset panels.
         * 3. Insert products back if panel and sku are enabled
         */
        static void restorePanels(final SQLiteDatabase dbObj) {
            // Products are read before the reset, because resetPanelData replaces the rows they
            // come from; only products whose panel and SKU are both still enabled are inserted
            // back.
            final List<YmkDatabaseQuery.LipstickResult> oldProductList = YmkDatabaseQuery.LipstickDao.queryAll(dbObj);
            PanelDataCenter.resetPanelData(dbObj);
            for (YmkDatabaseQuery.LipstickResult product : oldProductList) {
                if (PanelDataCenter.isPanelEnabled(product.getPanelId()) && PanelDataCenter.isSkuEnabled(product.getSku())) {
                    YmkDatabaseQuery.LipstickDao.insert(dbObj, product);
                }
            }
        }

        @Override
        public ListenableFuture<SQLiteDatabase> getOpenFuture() {
            // Unlike the base version, the open runs on AsyncTask.THREAD_POOL_EXECUTOR, and this
            // method returns the pending future at once.
            synchronized (this.lock) {
                if (this.openFuture == null) {
                    this.openFuture = ListenableFutureTask.create(new Callable<SQLiteDatabase>() {
                        @Override
                        public SQLiteDatabase call() {
                            final DebugLog.TraceSection ts = DebugLog.trace(TAG, " - Database - DatabaseOpenHelper.Union.INSTANCE.initData");
                            // Runs before the open so the live helper sees the moved file when it
                            // first opens it.
                            migrateLiveData();
                            final SQLiteDatabase dbObj = getWritableDatabase();
                            ts.close();
                            // Reached only after a successful open; a thrown exception skips the
                            // status record and fails the future.
                            recordDbStatus();
                            return dbObj;
                        }

                        void migrateLiveData() {
                            // Migrate Live data from the old database file
                            final File qualityDatabase = getDbFile("youmakeup.sqlite");
                            // Migration happens only while the old file exists and the new live
                            // file does not. For example, if both exist, the old file is left
                            // alone and nothing moves.
                            needsLiveMigration = qualityDatabase.exists() && !liveHelper.getDbFile().exists();
                            if (!needsLiveMigration) {
                                return;
                            }
                            // Because the main file is renamed last, its presence under the new
                            // name shows that every side file has already moved.
                            final List<String> ext = Arrays.asList("-journal", "-wal", "-shm", "");  // Move the .sqlite file last
                            try {
                                for (final String suffix : ext) {
                                    // moveFile returns true when the source is absent, so missing
                                    // side files do not count as failures.
                                    if (!moveFile("youmakeup.sqlite" + suffix, liveHelper.getDatabaseName() + suffix)) {
                                        throw new IOException();
                                    }
                                }
                                Log.info(TAG, "migrateLiveData() OK");
                            } catch (final Throwable e) {
                                Log.warn(TAG, "migrateLiveData() fail", e);
                                // On any failure, the old and new files for every suffix are
                                // deleted, so the live database is then created empty.
                                for (final String suffix : ext) {
                                    getDbFile("youmakeup.sqlite" + suffix).delete();
                                    getDbFile(liveHelper.getDatabaseName() + suffix).delete();
                                }
                            }
                        }

                        boolean moveFile(final String from, final String to) {
                            final File src = getDbFile(from);
                            // Both names resolve in the app's database directory, so renameTo
                            // moves the file within one directory.
                            return !src.exists() || src.renameTo(getDbFile(to));
                        }

                        File getDbFile(final String name) {
                            return Globals.getInstance().getDatabasePath(name);
                        }
                    });

                    AsyncTask.THREAD_POOL_EXECUTOR.execute(this.openFuture);
                }
                return this.openFuture;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void exportToExternalStorage() {
            // Only the two file-backed databases are exported; the union connection lives in
            // memory.
            this.builtInHelper.exportToExternalStorage();
            this.liveHelper.exportToExternalStorage();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close() {
            // Closes both sub-helpers and then the in-memory connection that has them attached.
            this.builtInHelper.close();
            this.liveHelper.close();
            super.close();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void prepareRecreate() {
            // Only the live file is recreated; the built-in file is left as it is.
            this.liveHelper.prepareRecreate();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void prepareFiles() {
            // nothing to prepare in this case
        }

        @Override
        String getLabel() {
            return "Union";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void logStatus() {
            this.builtInHelper.logStatus();
            this.liveHelper.logStatus();
            super.logStatus();
        }

        public DatabaseOpenHelper getLiveHelper() {
            return this.liveHelper;
        }

        private static void attachDb(final SQLiteDatabase db, final String filename, final String schemaName) {
            // Attaches the file on this connection under the given schema alias; each open of the
            // in-memory union has to attach again.
            db.execSQL("ATTACH DATABASE '" + Globals.getInstance().getDatabasePath(filename) + "' AS '" + schemaName + "'");
        }

        private static void createTempView(final SQLiteDatabase db, final String tableName) {
            // For a table T this runs CREATE TEMP VIEW 'T' AS SELECT * FROM 'Live'.'T' UNION ALL
            // SELECT * FROM 'BuiltIn'.'T'. UNION ALL keeps rows that appear in both files.
            db.execSQL("CREATE TEMP VIEW '" + tableName + "' AS "
                    + selectFromSchema("Live", tableName) + " UNION ALL " + selectFromSchema("BuiltIn", tableName));
        }

        private static String selectFromSchema(final String schemaName, final String tableName) {
            return "SELECT * FROM '" + schemaName + "'.'" + tableName + "'";
        }
    }

    /**
     * Each construction posts the exception to the main thread as a Runnable, so run executes once
     * even if the exception is later caught and wrapped.
     */
    private abstract static class DBException extends SQLiteException implements Runnable {
        DBException(final String detailMessage) {
            super(detailMessage);
            new Handler(Looper.getMainLooper()).post(this);
        }

        DBException(final String detailMessage, final Throwable e) {
            super(detailMessage, e);
            new Handler(Looper.getMainLooper()).post(this);
        }
    }

    private static class DataConstructException extends DBException {
        private final String message;

        DataConstructException(final Throwable throwable) {
            super("Database data construct failed!", throwable);
            // The integrity text is chosen only when the direct cause is a
            // DBNotIntegrityException.
            this.message = throwable instanceof DBNotIntegrityException ? "Database data construct failed! Database isn't integrity!" : "Database data construct failed!";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            Toaster.show(this.message);
        }
    }

    private static class DBUpgradeException extends DBException {
        DBUpgradeException(final Throwable throwable) {
            super("Database table upgrade failed!", throwable);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            // The upgrade toast appears only when the test upgrade-failure switch is on.
            if (TestConfigHelper.getInstance().isTestUpgradeFailed()) {
                Toaster.show("Database table upgrade failed!");
            }
        }
    }

    private static class DBNotIntegrityException extends DBException {
        DBNotIntegrityException() {
            super("Database isn't integrity!");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOpen(final SQLiteDatabase db) {
        // Called by SQLiteOpenHelper on every open, after any create or upgrade.
        final DebugLog.TraceSection ts = DebugLog.trace(TAG, " - DatabaseOpenHelper - onOpen - " + this.getDatabaseName());
        Log.verbose(TAG, "Open database: " + this.getLabel());
        final DebugLog.TraceSection ts1 = DebugLog.trace(TAG, " - onOpen - super.onOpen");
        super.onOpen(db);
        ts1.close();
        try {
            final DebugLog.TraceSection ts2 = DebugLog.trace(TAG, " - onOpen - constructData");
            constructData(db);
            ts2.close();
            // Stays false whenever constructData throws, which recordDbStatus then reports.
            this.openSucceeded = true;
        } catch (final DataConstructException e) {
            Log.error(TAG, "constructData failed", e);
            // Always rethrown, so both wrapped sub-database failures and already-wrapped errors
            // fail the open.
            throw e;
        } catch (final Throwable e) {
            Log.error(TAG, "", e);
            // Other failures are fatal only for an existing database; a newly created one
            // continues with openSucceeded left false.
            if (!this.newlyCreated) {
                throw new DataConstructException(e);
            }
        }
        ts.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // createSucceeded stays false if createSchema throws, because the final assignment is then
        // skipped.
        this.newlyCreated = true;
        this.createSucceeded = false;

        final DebugLog.TraceSection createTs = DebugLog.trace(TAG, " - DatabaseOpenHelper - onCreate - " + this.getDatabaseName());
        final long t1;
        final long t2;
        final long t3;
        DebugLog.TraceSection ts = DebugLog.trace(TAG, " - DatabaseOpenHelper db.beginTransaction");
        t1 = System.currentTimeMillis();
        // The whole schema is created in one transaction, so a failure leaves no partial tables.
        db.beginTransaction();
        t2 = System.currentTimeMillis();
        ts.close();
        try {
            Log.verbose(TAG, "database " + this.getLabel() + " creating schema");
            ts = DebugLog.trace(TAG, " - DatabaseOpenHelper createSchema");
            createSchema(db);
            ts.close();
            ts = DebugLog.trace(TAG, " - DatabaseOpenHelper db.setTransactionSuccessful");
            db.setTransactionSuccessful();
            ts.close();
        } finally {
            Log.verbose(TAG, "end transaction");
            ts = DebugLog.trace(TAG, " - DatabaseOpenHelper db.endTransaction");
            // t3 is the time from the end of beginTransaction to just before endTransaction, and
            // t4 is the total since t1; t1 and t2 are sent as absolute timestamps.
            t3 = System.currentTimeMillis() - t2;
            db.endTransaction();
            final long t4 = System.currentTimeMillis() - t1;
            ts.close();
            new YMKDbTransaction(YMKDbTransaction.Source.ON_CREATE, "" + t1, "" + t4, "" + t2, "" + t3).send();
        }

        createTs.close();
        this.createSucceeded = true;
    }

    /**
     * The views on the union connection cannot be written to, so callers qualify table names for
     * writes. On the union, "Foo" becomes "'Live'.Foo"; on a sub-helper's connection the name is
     * returned unchanged.
     */
    public static String qualifyTableName(final SQLiteDatabase db, final String tableName) {
        if (hasAttachedDbs(db)) {
            return "'Live'." + tableName;
        }
        return tableName;
    }

    private static boolean hasAttachedDbs(final SQLiteDatabase db) {
        final Collection<String> attachedDbs = new ArrayList<>();
        for (final Pair<String, String> attachedDb : db.getAttachedDbs()) {
            attachedDbs.add(attachedDb.first);
        }
        // Both aliases must be attached; a connection with only one of them gets unqualified
        // names.
        return attachedDbs.contains("BuiltIn") && attachedDbs.contains("Live");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.debug(TAG,
                "Downgrading database from version " + oldVersion + " to " +
                        newVersion + ", which will destroy all old data");
        // Deletes the file together with its side files.
        deleteDbFile();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.debug(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        final long t1;
        final long t2;
        final long t3;

        t1 = System.currentTimeMillis();
        db.beginTransaction();
        t2 = System.currentTimeMillis();

        Log.verbose(TAG, "updating schema begin transaction");

        try {
            try {
                // Applies every step whose version lies in (oldVersion, newVersion]; for example,
                // going from 5 to 8 applies steps 6, 7 and 8 in the order returned.
                for (final DatabaseUpgradeHelper.DatabaseUpgradeStep step : DatabaseUpgradeHelper.getUpgradeSteps()) {
                    final int stepVersion = step.getVersion();
                    if (stepVersion > oldVersion && stepVersion <= newVersion) {
                        step.apply(db);
                    }
                }
                db.setTransactionSuccessful();
            } catch (final Throwable e) {
                // Any step failure skips setTransactionSuccessful, so endTransaction rolls back
                // every step. The wrapper posts its toast, and the database getters treat it as a
                // first failure.
                throw new DBUpgradeException(e);
            }
        } finally {
            Log.verbose(TAG, "updating schema end transaction");
            t3 = System.currentTimeMillis() - t2;
            db.endTransaction();
            final long t4 = System.currentTimeMillis() - t1;
            new YMKDbTransaction(YMKDbTransaction.Source.ON_UPGRADE, "" + t1, "" + t4, "" + t2, "" + t3).send();
        }

        Log.verbose(TAG, "Upgrading done.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        // On failure it closes the connection, calls prepareFiles once and tries again; the
        // retried flag limits this to one retry per helper.
        synchronized (this) {
            try {
                if (this.forceUpgradeFailure)
                    throw new DBUpgradeException(new Throwable("test upgrade failed!"));
                return super.getReadableDatabase();
            } catch (final Throwable t) {
                // Releases any half-opened connection before the files are replaced.
                close();
                if (!this.retried) {
                    this.retried = true;
                    Log.error(TAG, "getReadableDatabase 1st time error", t);
                    // For the built-in helper this re-imports the asset, for the live helper it
                    // deletes the file, and for the union it does nothing.
                    prepareFiles();
                    try {
                        return super.getReadableDatabase();
                    } catch (final Throwable t1) {
                        close();
                        Log.error(TAG, "getReadableDatabase 2nd time error", t1);
                        throw ThrowableUtils.propagate(t1);
                    }
                }
                Log.warn(TAG, "Database " + this.getLabel() + " still failed to open or create even have a retry.", t);
                // The retry was already used, possibly by the other getter, so the original
                // failure goes to the caller.
                throw t;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Same retry logic as getReadableDatabase, sharing the same retried flag.
        synchronized (this) {
            try {
                if (this.forceUpgradeFailure)
                    throw new DBUpgradeException(new Throwable("test upgrade failed!"));
                return super.getWritableDatabase();
            } catch (final Throwable t) {
                close();
                if (!this.retried) {
                    this.retried = true;
                    Log.error(TAG, "getWritableDatabase 1st time error", t);
                    prepareFiles();
                    try {
                        return super.getWritableDatabase();
                    } catch (final Throwable t1) {
                        close();
                        Log.error(TAG, "getWritableDatabase 2nd time error", t1);
                        throw ThrowableUtils.propagate(t1);
                    }
                }
                Log.warn(TAG, "Database " + this.getLabel() + "still failed to open or create even have a retry.", t);
                throw t;
            }
        }
    }

    public ListenableFuture<SQLiteDatabase> getOpenFuture() {
        synchronized (this.lock) {
            if (this.openFuture == null) {
                // The base open runs synchronously under lock on the first caller's thread. Later
                // callers get the same finished future, with any failure held inside it.
                this.openFuture = ListenableFutureTask.create(new Callable<SQLiteDatabase>() {
                    @Override
                    public SQLiteDatabase call() {
                        final SQLiteDatabase dbObj = getWritableDatabase();
                        recordDbStatus();
                        return dbObj;
                    }
                });
                this.openFuture.run();
            }
            return this.openFuture;
        }
    }

    public void exportDatabase(final File backupDir) {
        // VACUUM compacts the file before it is copied, and it opens the database if it is not
        // open yet.
        this.getWritableDatabase().execSQL("VACUUM");
        FileInputStream src = null;
        FileOutputStream dst = null;
        try {
            final File currentDB = Globals.getInstance().getDatabasePath(this.getDatabaseName());
            // A missing file is skipped silently, and copy errors are only logged.
            if (currentDB.exists()) {
                final File backupDB = new File(backupDir, currentDB.getName());
                src = new FileInputStream(currentDB);
                dst = new FileOutputStream(backupDB);
                IO.copy(src, dst);
            }
        } catch (final Throwable e1) {
            Log.error(TAG, "Can't export databases", e1);
        } finally {
            IO.closeQuietly(src, dst);
        }
    }

    public void exportToExternalStorage() {
        exportDatabase(Environment.getExternalStorageDirectory());
    }

    /**
     * Called inside onCreate's transaction, once per newly created file.
     */
    abstract void createSchema(final SQLiteDatabase dbObj);

    /**
     * Called from onOpen on every open of this helper.
     */
    abstract void constructData(final SQLiteDatabase dbObj);

    abstract String getLabel();

    /**
     * Deleting the file makes the next open call onCreate; forceUpgradeFailure is cleared so that
     * open is not failed on purpose again.
     */
    public void prepareRecreate() {
        this.forceUpgradeFailure = false;
        this.newlyCreated = true;
        deleteDbFile();
    }

    /**
     * Called between the first and second open attempts in the database getters.
     */
    abstract void prepareFiles();

    /**
     * Packs major and minor version numbers into a single int.
     */
    static int packVersion(final int major, final int minor) {
        // For example, packVersion(1, 2) = 65536 | 2 = 65538. The minor number has to fit in 16
        // bits, or it spills into the major bits.
        return (major << 16)
                | minor;
    }

    protected void recordDbStatus() {
        final String loggerKey = getLabel();
        try {
            // Only the last "==="-separated entry is parsed, to carry its count forward. For
            // example, if it holds count "2", the new entry gets count "3" and is appended after
            // another "===".
            final String oldStatus = statusLog;

            String[] statusArray = new String[]{};
            if (!TextUtils.isEmpty(oldStatus))
                statusArray = oldStatus.split("===");
            JSONObject status = statusArray.length > 0 ? new JSONObject(statusArray[statusArray.length - 1]) : new JSONObject();

            int count = 0;
            if (!TextUtils.isEmpty(status.optString("count"))) {
                count = Integer.parseInt(status.optString("count"));
            }
            ++count;
            status.put("count", count + "");
            status.put("isNewCreate", this.newlyCreated + "");
            status.put("isCreateSuccess", this.createSucceeded + "");
            status.put("isOpenSuccess", this.openSucceeded + "");

            statusLog = TextUtils.isEmpty(oldStatus) ? status.toString() : oldStatus + "===" + status.toString();

        } catch (final Throwable e) {
            // On a parse or JSON failure, the preference entry for this label is cleared and
            // statusLog keeps its previous value.
            statusLogger.putString(loggerKey, "");
            Log.error(TAG, "addDBStatus()", e);
        }
    }

    private void logDbStatus() {
        final String loggerKey = getLabel() + " Database status";
        Log.info(TAG, loggerKey + ": " + statusLog);
    }

    private void logTableStatus() {
        try {
            // May open, or retry opening, the database just to count its rows; any failure is
            // logged and not thrown.
            final SQLiteDatabase dbObj = getReadableDatabase();
            String status = "";
            for (final String tableName : DbUtility.getTableNames(dbObj)) {
                final String tableStatus = tableName + " count(*): " + DbUtility.countRows(dbObj, tableName);
                // Builds a comma-separated list, such as "a count(*): 3, b count(*): 0".
                status += TextUtils.isEmpty(status) ? tableStatus : (", " + tableStatus);
            }
            Log.info(TAG, getLabel() + " Table status: " + status);
        } catch (final Throwable e) {
            Log.error(TAG, "logTableStatus()", e);
        }
    }

    public void logStatus() {
        logDbStatus();
        logTableStatus();
    }

    protected File getDbFile() {
        return Globals.getInstance().getDatabasePath(this.getDatabaseName());
    }

    void deleteDbFile() {
        final File dbFile = getDbFile();
        Log.verbose(TAG, "Delete " + this.getLabel() + " database file!");
        deleteDbFiles(dbFile);
    }

    /**
     * True when the stored template version differs from the one the bundled asset is saved with,
     * for example after prepareRecreate stores 0.
     */
    private static boolean isSchemaOutdated() {
        final int applyTemplateVersion = TemplateConsts.parseTemplateId("54900");
        final int currentTemplatesVersion = QuickLaunchPreferenceHelper.getTemplateVersion();
        return currentTemplatesVersion != applyTemplateVersion;
    }

    public static boolean shouldRebuild() {
        return isSchemaOutdated() || TemplateUtils.isUpdateRequired();
    }

    static boolean deleteDbFiles(final File file) {
        if (file == null) {
            throw new IllegalArgumentException("file must not be null");
        }

        // The result is true when any of the files was deleted, so an already missing main file
        // still returns true if a journal was removed.
        boolean deleted = file.delete();
        deleted |= new File(file.getPath() + "-journal").delete();
        deleted |= new File(file.getPath() + "-shm").delete();
        deleted |= new File(file.getPath() + "-wal").delete();

        final File dir = file.getParentFile();
        if (dir != null) {
            // Also removes the file's super-journal files, which SQLite names with the "-mj"
            // suffix followed by random characters.
            final String prefix = file.getName() + "-mj";
            final File[] files = dir.listFiles(new FileFilter() {
                public boolean accept(final File candidate) {
                    return candidate.getName().startsWith(prefix);
                }
            });
            // listFiles returns null when the directory is missing or cannot be read.
            if (files != null) {
                for (final File masterJournal : files) {
                    deleted |= masterJournal.delete();
                }
            }
        }
        return deleted;
    }
}
