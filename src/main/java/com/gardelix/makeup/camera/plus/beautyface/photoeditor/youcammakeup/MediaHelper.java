/*
 * Holds lazily created, process-wide singletons for the media database: one DatabaseHelper, cached
 * readable and writable SQLiteDatabase handles, five DAO objects and the develop path. Every
 * getter is static synchronized on the class, so the first caller creates the instance and all
 * later callers get the same object. The class also exposes the MediaStore image and thumbnail
 * URIs, the accepted image extensions, and the lower-cased external cache path, which is computed
 * once when the class loads.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.AlbumDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.AlbumEntryDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.DatabaseHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.FileDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.LegacyDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ThumbnailDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DevelopSetting;

import java.io.File;
import java.util.Locale;

public class MediaHelper {
    public static final Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final Uri thumbnailsUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    public static final String ONE_STRING = String.valueOf(1);
    /**
     * Entries are lower-case with a leading dot, so a name like "A.JPG" matches only after it is
     * lower-cased.
     */
    public static final String[] imageExtensions = new String[]{".jpg", ".jpeg", ".png"};
    /**
     * Holds either no entries or one entry: the external cache directory path, lower-cased with
     * Locale.US. Compare it against paths that are lower-cased the same way.
     */
    public static String[] cacheDirPaths;

    static {
        File externalCacheDir = null;
        // Any Throwable raised while getting the cache directory is swallowed and yields an empty
        // array, so class initialization does not fail.
        try {
            externalCacheDir = Globals.getInstance().getExternalCacheDir();
        } catch (Throwable e) {
            //Ignore
        }
        if (externalCacheDir != null) {
            // Locale.US keeps lower-casing stable on devices with locales that map letters
            // differently, such as the dotted and dotless i in Turkish.
            final String externalCacheDirPath = externalCacheDir.getPath().toLowerCase(Locale.US);
            cacheDirPaths = new String[]{externalCacheDirPath};
        } else {
            cacheDirPaths = new String[0];
        }
    }

    private static DatabaseHelper databaseHelper;
    private static SQLiteDatabase readableDb;
    private static SQLiteDatabase writableDb;

    private static AlbumDao albumDao;
    private static FileDao fileDao;
    private static AlbumEntryDao settingsDao;
    private static LegacyDao legacyDao;
    private static ThumbnailDao thumbnailDao;

    private static String developPath;

    /**
     * Created once from Globals.getInstance(); both cached database handles come from this one
     * helper.
     */
    private static synchronized DatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            Globals globals = Globals.getInstance();
            databaseHelper = new DatabaseHelper(globals);
        }
        return databaseHelper;
    }

    /**
     * The readable and writable handles are cached in separate fields. Each is fetched once and
     * then returned for the rest of the process, and nothing in this class closes them.
     */
    public static synchronized SQLiteDatabase getReadableDatabase2() {
        if (readableDb == null) {
            readableDb = getDatabaseHelper().getReadableDatabase();
        }
        return readableDb;
    }

    public static synchronized SQLiteDatabase getWritableDatabase2() {
        if (writableDb == null) {
            writableDb = getDatabaseHelper().getWritableDatabase();
        }
        return writableDb;
    }

    /**
     * Each DAO takes no constructor arguments, is created on its first request, and is shared
     * afterwards.
     */
    public static synchronized AlbumDao getAlbumDao() {
        if (albumDao == null) {
            albumDao = new AlbumDao();
        }
        return albumDao;
    }

    public static synchronized FileDao getFileDao() {
        if (fileDao == null) {
            fileDao = new FileDao();
        }
        return fileDao;
    }

    public static synchronized AlbumEntryDao getSettingsDao() {
        if (settingsDao == null) {
            settingsDao = new AlbumEntryDao();
        }
        return settingsDao;
    }

    public static synchronized LegacyDao getLegacyDao() {
        if (legacyDao == null) {
            legacyDao = new LegacyDao();
        }
        return legacyDao;
    }

    public static synchronized ThumbnailDao getThumbnailDao() {
        if (thumbnailDao == null) {
            thumbnailDao = new ThumbnailDao();
        }
        return thumbnailDao;
    }

    /**
     * The path is read from DevelopSetting only once, so later changes to that setting are not
     * seen through this method.
     */
    public static synchronized String getDevelopPath() {
        if (developPath == null) {
            developPath = DevelopSetting.getInstance().getPath();
        }
        return developPath;
    }
}
