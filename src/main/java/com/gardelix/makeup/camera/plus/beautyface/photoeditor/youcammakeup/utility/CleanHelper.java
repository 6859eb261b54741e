/*
 * Resets the app's local state at several depths: preferences and in-memory singletons, SKU data
 * with its database tables and network caches, whole data folders, or all user data through the
 * system. The SKU and cache cleanups hold the monitor of the current SkuManager2 instance.
 * cleanSkuAndAllCaches runs cleanSku inside that same lock, which Java's reentrant monitors allow.
 * Each cleanup step is wrapped in a DebugLog trace section that is closed as soon as the step
 * returns. File deletion is returned as an RxJava Completable that waits for the network task
 * manager's shutdown to complete.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bumptech.glide.Glide;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.BeautyFilmMetadataDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.CategoryDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.CategoryItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadataDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog.TraceSection;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.NetworkCacheHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.SavedLookPreference;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.CacheProviders;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.lookspanel.MakeupStoreShoppingHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye.TutorialHelper;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.io.File;
import java.util.Collection;
import java.util.Objects;

public final class CleanHelper {

    /**
     *  Clear all preferences and static instances.
     */
    public static void clearAll() {
        // Preferences are cleared first, then the SKU manager and database are released, and only
        // then are the saved looks cleared and the caches refreshed. Each of those two futures is
        // passed to FutureUtils.get before the next step runs.
        PreferenceHelper.clearAll();
        QuickLaunchPreferenceHelper.clear();
        releaseSkuAndDatabase();
        FutureUtils.get(SavedLookPreference.clear());
        FutureUtils.get(CacheProviders.refreshAllAsync());
    }

    /**
     * Drops the SKU manager singleton, deletes the download folder and closes the database, in
     * that order. The instance returned by getInstance is discarded.
     */
    public static void releaseSkuAndDatabase() {
        SkuManager2.getInstance();
        SkuManager2.resetInstance();
        deleteDownloadDir();
        YmkDatabase.closeDatabase();
    }

    private static void deleteDownloadDir() {
        // Deletes only when the download path names an existing directory. A missing folder, or a
        // plain file at that path, is left alone.
        final File downloadDir = new File(DownloadFolderHelper.getDownloadFolder());

        if (downloadDir.exists() && downloadDir.isDirectory()) {
            FileUtils2.delete(downloadDir);
        }
    }

    static void cleanSku() {
        // Locks the same object as cleanSkuAndAllCaches, so the two cleanups cannot interleave as
        // long as getInstance returns the same object.
        synchronized (SkuManager2.getInstance()) {

            // cancel all tasks connecting with network.
            TraceSection section = DebugLog.trace("CleanHelper", "NetworkManager.getInstance().cancelAllTask");
            // Network tasks are cancelled before any table or cache below is cleared.
            NetworkTaskManagerProvider.getInstance().cancelAllTask();
            section.close();

            section = DebugLog.trace("CleanHelper", "MakeupItemDAO.deleteAll");
            MakeupItemMetadataDao.deleteAll(YmkDatabase.writableDatabase());
            section.close();

            section = DebugLog.trace("CleanHelper", "SkuManager.getInstance().cancelAllDownloads");
            // Reloads local SKUs on the manager before clearAll2 is called on it in the next step.
            SkuManager2.getInstance().loadLocalSkus();
            section.close();

            section = DebugLog.trace("CleanHelper", "SkuManager.getInstance().clearAll");
            SkuManager2.getInstance().clearAll2();
            section.close();

            section = DebugLog.trace("CleanHelper", "clearVideoConsultationProducts");
            VideoConsultationUtility.getInstance().release();
            section.close();

            section = DebugLog.trace("CleanHelper", "NetworkCache.clearAll");
            NetworkCacheHelper.clearCache();
            section.close();
        }
    }

    public static void clearApplicationUserData() {
        // Has effect only on API 19 (KITKAT) and above; on older devices the call does nothing.
        // requireNonNull throws NullPointerException if the activity service is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((ActivityManager) Objects.requireNonNull(Globals.getAppContext().getSystemService(Context.ACTIVITY_SERVICE))).clearApplicationUserData();
        }
    }

    public static void cleanSkuAndAllCaches() {
        // Holds the lock for the whole run, including the nested cleanSku call that takes the same
        // monitor again.
        synchronized (SkuManager2.getInstance()) {
            TraceSection totalSection = DebugLog.trace("CleanHelper", "cleanSkuAndAllCaches");
            // Runs the SKU cleanup first, then clears the makeup tree, every listed CacheKeys
            // cache, collage downloads, tutorial post ids and the shopping map.
            cleanSku();

            TraceSection section = DebugLog.trace("CleanHelper", "MakeupItemTreeManager.INSTANCE.cleanCache");
            MakeupItemTreeManager.INSTANCE.clear();
            section.close();

            section = DebugLog.trace("CleanHelper", "PeriodicCacheUtils.AD_UNIT_LIST.clearCache");
            CacheKeys.AD_UNIT_LIST.clear();
            section.close();

            section = DebugLog.trace("CleanHelper", "PeriodicCacheUtils.AD_UNIT_CONTENT.clearCache");
            CacheKeys.AD_UNIT_CONTENT.clear();
            section.close();

            section = DebugLog.trace("CleanHelper", "PeriodicCacheUtils.NATIVE_AD.clearCache");
            CacheKeys.NATIVE_AD.clear();
            section.close();

            section = DebugLog.trace("CleanHelper", "PeriodicCacheUtils.YCS_TILE.clearCache");
            CacheKeys.YCS_TILE.clear();
            section.close();

            section = DebugLog.trace("CleanHelper", "PeriodicCacheUtils.YMK_LAUNCHER_LIVE_BANNER");
            CacheKeys.YMK_LAUNCHER_LIVE_BANNER.clear();
            section.close();

            section = DebugLog.trace("CleanHelper", "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE");
            CacheKeys.INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE.clear();
            section.close();

            section = DebugLog.trace("CleanHelper", "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION");
            CacheKeys.INPLACE_MAKEUP_COLLECTION.clear();
            section.close();

            section = DebugLog.trace("CleanHelper", "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION_METADATA");
            CacheKeys.INPLACE_MAKEUP_COLLECTION_METADATA.clear();
            section.close();

            section = DebugLog.trace("CleanHelper", "PeriodicCacheUtils.TOP_N_MAKEUP_COLLECTION");
            CacheKeys.TOP_N_MAKEUP_COLLECTION.clear();
            section.close();

            section = DebugLog.trace("CleanHelper", "PeriodicCacheUtils.TOP_N_MAKEUP_COLLECTION_METADATA");
            CacheKeys.TOP_N_MAKEUP_COLLECTION_METADATA.clear();
            section.close();

            section = DebugLog.trace("CleanHelper", "CollageTemplateRequest.deleteDownloadContent");
            CollageTemplateRequest.deleteDownloadContent();
            section.close();

            section = DebugLog.trace("CleanHelper", "PeriodicCacheUtils.BC_POST.clearCache");
            CacheKeys.BC_POST.clear();
            section.close();

            section = DebugLog.trace("CleanHelper", "TutorialHelper.clearMap");
            TutorialHelper.clearPostIds();
            section.close();

            section = DebugLog.trace("CleanHelper", "MakeupStoreShoppingHelper.clearMap");
            MakeupStoreShoppingHelper.clearMap();
            section.close();

            section = DebugLog.trace("CleanHelper", "CategoryMetadataDAO.getAll");
            // Categories are read before CategoryDao.deleteAll below, because the loop needs each
            // category id to remove its preferences and beauty film rows.
            final Collection<CategoryItem> collection = CategoryDao.getAll(YmkDatabase.readableDatabase());
            section.close();

            for (CategoryItem item : collection) {
                // This section wraps no work; it only puts the category's log string into the
                // trace.
                section = DebugLog.trace("CleanHelper", "CategoryMetadata=" + item.toLogString(-1L));
                section.close();

                section = DebugLog.trace("CleanHelper", "PreferenceHelper.removeBeautyCategoryLastModified");
                // The last-modified key takes the id as a string, while the total count and the
                // film table take it as is.
                PreferenceHelper.removeBeautyCategoryLastModified(String.valueOf(item.getCategoryId()));
                section.close();

                section = DebugLog.trace("CleanHelper", "PreferenceHelper.removeBeautyFilmTotalCount");
                PreferenceHelper.removeBeautyFilmTotalCount(item.getCategoryId());
                section.close();

                section = DebugLog.trace("CleanHelper", "BeautyFilmMetadataDAO.deleteAll");
                BeautyFilmMetadataDao.deleteAll(YmkDatabase.writableDatabase(), item.getCategoryId());
                section.close();
            }

            section = DebugLog.trace("CleanHelper", "PreferenceHelper.removeBeautyCategoryLastModified");
            // Besides the per-category keys, the last-modified entry stored under the fixed key
            // for all categories is also removed.
            PreferenceHelper.removeBeautyCategoryLastModified("KEY_BEAUTY_CATEGORY_ALL");
            section.close();

            section = DebugLog.trace("CleanHelper", "CategoryMetadataDAO.deleteAll");
            CategoryDao.deleteAll(YmkDatabase.writableDatabase());
            section.close();

            // The returned value is discarded here, whereas clearAll passes it to FutureUtils.get.
            CacheProviders.refreshAllAsync();

            section = DebugLog.trace("CleanHelper", "PreferenceHelper.removeIbonHtmlPackUrl");
            PreferenceHelper.removeIbonHtmlPackUrl();
            section.close();

            totalSection.close();
        }
    }

    public static Completable clearAllFiles() {
        // shutdown() is invoked as soon as clearAllFiles is called. The deletion runs only once
        // the result is subscribed and the shutdown Completable completes; if shutdown fails, no
        // files are deleted.
        return NetworkTaskManagerProvider.getInstance().shutdown().andThen(deleteFilesCompletable());
    }

    private static CompletableSource deleteFilesCompletable() {

        // Deletions run on the subscribing thread in the order listed. An exception from any step
        // ends the run and is delivered as the Completable's error, leaving the later folders in
        // place.
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                deleteSharedPrefsDir();
                YmkDatabase.closeDatabase();

                { // delete download folder
                    deleteDownloadDir();
                }

                { // delete Glide cache.
                    // clearMemory empties only Glide's in-memory caches; its disk cache is not
                    // touched by this step.
                    Glide.get(Globals.getAppContext()).clearMemory();
                }

                { // delete backup folder
                    FileUtils2.delete(new File(Globals.getBackupFolderPath()));
                }

                { // delete tmp folder
                    FileUtils2.delete(new File(Globals.getTempFolderPath()));
                }

                { // delete share folder
                    FileUtils2.delete(new File(Globals.getShareFolderPath()));
                }

                { // delete cache folder
                    FileUtils2.delete(new File(Globals.getCacheFolderPath()));
                }
            }
        });
    }

    private static void deleteSharedPrefsDir() {
        // When the data directory cannot be resolved, getSharedPrefsDir returns null and nothing
        // is deleted.
        final File sharedPrefsDir = getSharedPrefsDir(Globals.getAppContext());

        if (sharedPrefsDir != null && sharedPrefsDir.exists()) {
            FileUtils2.delete(sharedPrefsDir);
        }
    }

    private static File getSharedPrefsDir(final Context context)
    {
        PackageManager pm = context.getPackageManager();
        String path;

        try {
            // Package info for the app's own package name is looked up with no flags. A lookup
            // failure is logged and yields null.
            path = pm.getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.error(e);
            return null;
        }

        // The result is the data directory with /shared_prefs appended; whether it exists is
        // checked by the caller.
        return new File(path + "/shared_prefs");
    }


}
