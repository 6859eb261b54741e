/*
 * Fetches banners for an ad unit type and keeps their images on disk: loadBanners requests a
 * response from the network, and on success compares it with the stored history, downloading and
 * unzipping each banner whose 16:9 image is missing locally or whose lastModified changed, then
 * saves the merged list as history. downloadingBanners is both the lock and the in-flight
 * registry: a banner id is added before its download starts and removed when the unzip ends or
 * fails, and clearIfUnchanged removes a type's entry after its request ends. Helpers parse stored
 * JSON with one Gson instance, check locale changes and request expiry, prune ended banners from
 * history and clear on-disk banner data. Two enums map ad unit types and landing-brand features to
 * server ad unit ids.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.adunit.AdUnitBanners;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BannerResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.result.NetworkResult;
import com.pf.common.network.DownloadTasks;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class BannerUtils {
    /**
     * One Gson instance serves every parse and serialize call; HTML escaping is off, so characters
     * such as < and & in banner text are written as-is into stored JSON.
     */
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    static boolean enabled = true;
    /**
     * Shared registry and lock: downloadBanner keys it by banner id while a download runs, and
     * hasChanged reads it by ad unit type; every access happens inside synchronized
     * (downloadingBanners).
     */
    static final HashMap<String, String> downloadingBanners = new HashMap();

    /**
     * Records the current language and country as the ones in use and drops all stored results and
     * histories, so isLocaleChanged returns false until the locale moves again.
     */
    static void resetBannerState() {
        BannerPreferences.setLanguage(Value.getLanguage());
        BannerPreferences.setCountry(AppUtils.getCountryCode());
        BannerPreferences.clearResults();
    }

    /**
     * Builds "<external files dir>/banner_control/" with a trailing separator, creating it if
     * needed, so callers can append a banner id directly; returns null when the directory cannot
     * be created or any step throws.
     */
    static String getControlDir() {
        try {
            StringBuilder path = new StringBuilder();
            Context context = Globals.getInstance().getApplicationContext();

            path.append(context.getExternalFilesDir(null));
            path.append(File.separator).append("banner_control").append(File.separator);
            File bannerDir = new File(path.toString());

            if (!bannerDir.exists() && !bannerDir.mkdirs()) {
                return null;
            }

            return path.toString();
        } catch (Exception e) {
            Log.error("BannerUtils", e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes the banner_image directory under external files; a failure is only printed.
     */
    static void clearImageCache() {
        try {
            File file = new File(Globals.getInstance().getApplicationContext().getExternalFilesDir(null) + File.separator + "banner_image" + File.separator);
            FileUtils2.delete(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a non-empty current value can count as a change, so an unknown language or country
     * never triggers a reset; e.g. stored "en" with current "" is unchanged, while current "fr" is
     * changed.
     */
    static boolean isLocaleChanged() {
        String lastLang = BannerPreferences.getLanguage();
        String lang = Value.getLanguage();

        String lastCountry = BannerPreferences.getCountry();
        String country = AppUtils.getCountryCode();

        return (!TextUtils.isEmpty(lang) && !lang.equals(lastLang))
                || (!TextUtils.isEmpty(country) && !country.equals(lastCountry));
    }

    /**
     * Never returns null: malformed JSON is swallowed, and an empty or missing list becomes a new
     * empty list.
     */
    static ArrayList<AdUnitBanners.Banner> parseHistory(String historyStr) {
        ArrayList<AdUnitBanners.Banner> list = null;

        try {
            list = gson.fromJson(historyStr, new TypeToken<List<AdUnitBanners.Banner>>() {
            }.getType());
        } catch (Exception ex) {
        }

        if (CollectionUtils.isEmpty(list)) {
            return new ArrayList<>();
        }

        return list;
    }

    /**
     * Returns null when the string cannot be parsed, so callers must check the result before use.
     */
    static BannerResponse parseResult(String resultStr) {
        BannerResponse response = null;

        try {
            response = gson.fromJson(resultStr, BannerResponse.class);
        } catch (Exception ex) {
        }

        return response;
    }

    /**
     * Only a parse exception is replaced by an empty map; any other result from Gson is returned
     * as is.
     */
    static Map<String, List<AdUnitBanners.Banner>> parseLandingBrandMap(String mapStr) {
        Map<String, List<AdUnitBanners.Banner>> map;

        try {
            map = gson.fromJson(mapStr, new TypeToken<Map<String, List<AdUnitBanners.Banner>>>() {
            }.getType());
        } catch (Exception ex) {
            map = Collections.emptyMap();
        }

        return map;
    }

    /**
     * Rewrites the stored history only when filterExpired removed something, so an unchanged
     * history costs no write.
     */
    static void pruneHistory(String historyKey) {
        ArrayList<AdUnitBanners.Banner> history = BannerPreferences.loadHistory(historyKey);
        String historyStr = filterExpired(history);

        if (!TextUtils.isEmpty(historyStr)) {
            BannerPreferences.saveHistoryEntry(historyKey, historyStr);
        }
    }

    /**
     * Three outcomes: null for empty input, "" when no banner has ended, otherwise JSON of the
     * survivors; e.g. three banners with one end date before now give a two-element array, and all
     * ended give "[]". The loop walks the original list and removes from a copy, so the list being
     * iterated is never modified.
     */
    private static String filterExpired(ArrayList<AdUnitBanners.Banner> data) {
        if (CollectionUtils.isEmpty(data)) {
            return null;
        }

        ArrayList<AdUnitBanners.Banner> filtered = new ArrayList(data);
        long date = System.currentTimeMillis();

        for (AdUnitBanners.Banner banner : data) {
            if (date > banner.getEndDate()) {
                filtered.remove(banner);
            }
        }

        return data.size() != filtered.size() ? gson.toJson(filtered) : "";
    }

    /**
     * Refresh when the type's registry entry holds a different client package, or when the cached
     * response has no usable banners.
     */
    public static boolean shouldRefresh(String type, String clientPackage, BannerResponse response) {
        return hasChanged(type, clientPackage) || isEmptyResponse(response);
    }

    /**
     * Only the first AdUnitBanners entry is inspected: the response counts as empty if that entry
     * is missing, has no banners, or has no ad unit.
     */
    private static boolean isEmptyResponse(BannerResponse response) {
        return response == null || response.getBanners() == null || CollectionUtils.isEmpty(response.getBanners()) || CollectionUtils.isEmpty(((AdUnitBanners) response.getBanners().get(0)).getBanners()) || ((AdUnitBanners) response.getBanners().get(0)).getAdUnit() == null;
    }

    /**
     * True only when an entry exists for the type and its value differs from clientPackage; no
     * entry means unchanged.
     */
    private static boolean hasChanged(String type, String clientPackage) {
        String locale;
        synchronized (downloadingBanners) {
            locale = downloadingBanners.get(type);
        }
        return !TextUtils.isEmpty(locale) && !clientPackage.equals(locale);
    }

    /**
     * The fetch always goes to the network at high priority, and both callbacks run on the io
     * scheduler. Success and failure both release the type's registry entry through
     * clearIfUnchanged, but only success goes on to download images.
     */
    static void loadBanners(final BannerAdUnitType adUnitTypeData, final String clientPackage, final BannerPrototype.BannerDownloadListener listener) {
        new NetworkRequests.LookPreviewRequest(adUnitTypeData, clientPackage).setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).setPriority(NetworkTaskManager.TaskPriority.HIGH).fetch().observeOn(Schedulers.io()).subscribeOn(Schedulers.computation()).subscribe((Consumer<BannerResponse>) response -> {
            onBannersLoaded(adUnitTypeData, clientPackage, listener, response);
        }, (Consumer<Throwable>) e -> {
            onBannersLoadFailed(adUnitTypeData, clientPackage, e);
        });
    }

    private static void onBannersLoaded(BannerAdUnitType adUnitTypeData, String clientPackage, BannerPrototype.BannerDownloadListener listener, BannerResponse response) throws Exception {
        String type = adUnitTypeData.getType();
        clearIfUnchanged(type, clientPackage);
        downloadNewBanners(type, response, listener);
    }

    private static void onBannersLoadFailed(BannerAdUnitType type, String clientPackage, Throwable e) throws Exception {
        clearIfUnchanged(type.getType(), clientPackage);
    }

    /**
     * The check and the removal run under one lock, so another thread cannot replace the entry
     * between them; an entry holding a different package is left in place.
     */
    private static void clearIfUnchanged(String type, String clientPackage) {
        synchronized (downloadingBanners) {
            if (hasChanged(type, clientPackage)) {
                return;
            }

            downloadingBanners.remove(type);
        }
    }

    /**
     * Starts from the stored history and walks the first ad unit's banners. A banner skips
     * download only if its folder holds a banner_16to9 file and the history has the same id with
     * the same lastModified; a history entry with the same id but another lastModified is dropped
     * from the list, and the new banner is added and downloaded. The list is saved as history once
     * the iterator ends, before any download finishes.
     */
    private static void downloadNewBanners(String type, BannerResponse response, BannerPrototype.BannerDownloadListener listener) {
        if (CollectionUtils.isEmpty(response.getBanners())) {
            Log.debug("BannerUtils", "Data size is 0");
        } else {
            AdUnitBanners responseResult = (AdUnitBanners) response.getBanners().get(0);
            ArrayList<AdUnitBanners.Banner> history = loadHistory(type);
            Collection<AdUnitBanners.Banner> downloadList = new ArrayList<>(history);
            Iterator bannerIterator = responseResult.getBanners().iterator();

            // The nested loops exit only through the return, once the response's banners are
            // exhausted.
            while (true) {
                while (true) {
                    if (!bannerIterator.hasNext()) {
                        saveHistory(type, gson.toJson(downloadList));
                        return;
                    }

                    AdUnitBanners.Banner banner = (AdUnitBanners.Banner) bannerIterator.next();
                    boolean needDownload = true;
                    // Each banner's images live in a folder named by its id under the control
                    // directory.
                    String mDirPath = getControlDir() + banner.getAdUnitItemId();
                    File file = new File(mDirPath);
                    // Matches any extension, e.g. banner_16to9.jpg or banner_16to9.png; only the
                    // first listed match is checked.
                    String[] files = file.list((dir, name) -> isBanner16to9(dir, name));
                    if (!CollectionUtils.isEmpty(files)) {
                        String filePath = mDirPath + File.separator + files[0];
                        File bannerFile = new File(filePath);
                        if (!CollectionUtils.isEmpty(history) && bannerFile.exists()) {
                            Iterator historyIterator = history.iterator();

                            while (historyIterator.hasNext()) {
                                AdUnitBanners.Banner preBanner = (AdUnitBanners.Banner) historyIterator.next();
                                if (preBanner.getAdUnitItemId().equals(banner.getAdUnitItemId())) {
                                    // Example: history holds id A with lastModified 10; a response
                                    // banner A with 10 is skipped, while A with 12 replaces the
                                    // old entry and is downloaded.
                                    if (preBanner.getLastModified() == banner.getLastModified()) {
                                        needDownload = false;
                                        break;
                                    }

                                    downloadList.remove(preBanner);
                                }
                            }
                        }
                    }

                    // The banner joins the history list as soon as its download starts, whatever
                    // the download's outcome.
                    if (needDownload) {
                        downloadList.add(banner);
                        downloadBanner(banner.getAdUnitItemId(), banner.getAdImageUrl(), listener);
                    }
                }
            }
        }
    }

    /**
     * The dir argument is unused; only the name without its extension is compared.
     */
    private static boolean isBanner16to9(File dir, String name) {
        return "banner_16to9".equals(FilenameUtils.removeExtension(name));
    }

    /**
     * Returns without action when id, url or the control directory is empty, or when the same id
     * is already downloading. The zip goes to the download directory, is unzipped into
     * controlDir/id and then deleted; the id leaves the registry on success or error, and the
     * listener is called only on success.
     */
    private static void downloadBanner(final String id, final String url, final BannerPrototype.BannerDownloadListener listener) {
        final String basePath = getControlDir();
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(basePath)) {
            String fileName = id + ".zip";
            String downloadDir = getDownloadDir();
            synchronized (downloadingBanners) {
                if (downloadingBanners.containsKey(id)) {
                    return;
                }

                // Rejects ids that would resolve outside either directory, e.g. "../x" under
                // basePath; the id is registered only after both checks pass, inside the same lock
                // as the duplicate check.
                if (!isWithinDir(new File(basePath), id) || !isWithinDir(new File(downloadDir), fileName)) {
                    Log.debug("BannerUtils", "Invalid banner id: " + id);
                    return;
                }

                downloadingBanners.put(id, id);
            }
            // Retry limit 0; the download key is "banner_" plus the id.
            NetworkTask task = createDownloadTask(url, fileName, downloadDir, createDownloadKey("banner_" + id), 0);
            task.toSingle().observeOn(Schedulers.computation()).subscribeOn(Schedulers.computation()).flatMapCompletable(new Function<NetworkResult, CompletableSource>() {

                @Override
                public CompletableSource apply(NetworkResult networkResult) throws Exception {
                    File targetDir = new File(basePath, id);
                    File zipFile = networkResult.getFile();
                    // The unzip runs only when the returned Completable is subscribed, here on the
                    // computation scheduler.
                    return BannerUtils.unzipAsync(targetDir, zipFile);
                }
            }).subscribe(new Action() {
                @Override
                public void run() throws Exception {
                    synchronized (downloadingBanners) {
                        downloadingBanners.remove(id);
                        // The listener is called while the lock is held, after the id has already
                        // been removed.
                        if (listener != null) {
                            listener.onBannerDownload();
                        }
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    synchronized (downloadingBanners) {
                        downloadingBanners.remove(id);
                    }
                }
            });
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The base
     * gets a trailing separator so a sibling such as /data/banner2 does not pass for /data/banner;
     * e.g. base /a/b with name "../c" resolves to /a/c and is rejected. An IOException also counts
     * as outside.
     */
    private static boolean isWithinDir(File baseDir, String name) {
        try {
            String base = baseDir.getCanonicalPath();
            String target = new File(baseDir, name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Nothing runs until subscription. The zip is deleted in finally, so it is removed whether the
     * unzip succeeds or throws, and an error still reaches the subscriber.
     */
    private static CompletableSource unzipAsync(File targetDir, File zipFile) {
        return Completable.fromAction(new io.reactivex.functions.Action() {
            @Override
            public void run() throws Exception {
                targetDir.mkdirs();

                try {
                    UnzipHelper.unzip(zipFile, targetDir);
                } finally {
                    if (zipFile.exists()) {
                        FileUtils2.delete(zipFile);
                    }

                }
            }
        });
    }

    private static DownloadKey createDownloadKey(String id) {
        return DownloadKey.GuidKey.of(id);
    }

    /**
     * Builds a task that writes the download to dir/fileName and is tagged by key for the task
     * manager.
     */
    private static NetworkTask createDownloadTask(String url, String fileName, String dir, DownloadKey key, int retryPolicy) {
        return (new DownloadTasks.Builder()).setUri(URI.create(url)).setDownloadFile(createCacheFile(fileName, dir)).setKey(key).setRetryLimit(retryPolicy).build(NetworkTaskManagerProvider.getInstance());
    }

    /**
     * "<storage root>/download/banner" without a trailing separator; isWithinDir checks zip file
     * names against it.
     */
    private static String getDownloadDir() {
        return YMKNetworkAPI.getStorageRoot() + File.separator + "download" + File.separator + "banner";
    }

    /**
     * Pre-creates the parent folders and an empty file; a creation failure is only logged, and the
     * File is still returned.
     */
    private static File createCacheFile(String fileName, String dir) {
        File file = new File(dir, fileName);
        file.getParentFile().mkdirs();

        try {
            file.createNewFile();
            Log.debug("Cache file created: " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.debug("Failed to create cache file: " + file.getAbsolutePath());
        }

        return file;
    }

    private static void saveHistory(String type, String resultStr) {
        BannerPreferences.saveHistoryEntry(type, resultStr);
    }

    private static ArrayList<AdUnitBanners.Banner> loadHistory(String type) {
        return BannerPreferences.loadHistory(type);
    }

    /**
     * Expired when never set (0 or negative), when now is not after the stored time, e.g. after
     * the clock is set back, or when at least duration has passed; e.g. stored 1,000 with duration
     * 86,400,000 is expired from now 86,401,000.
     */
    static boolean isRequestExpired(long lastModified, long duration) {
        long now = System.currentTimeMillis();
        return lastModified <= 0L || now <= lastModified || now - lastModified >= duration;
    }

    /**
     * Reads the rotation of the banner at index in the stored result's first ad unit, with a floor
     * of 5000 ms: 3000 gives 5000, 8000 gives 8000. A missing result, a bad index or any other
     * exception also gives 5000.
     */
    public static long getRotationPeriod(String type, int index) {
        BannerResponse response = BannerPreferences.loadResult(type);

        try {
            long rotation = ((AdUnitBanners.Banner) ((AdUnitBanners) response.getBanners().get(0)).getBanners().get(index)).getRotationMs();
            return rotation <= 5000L ? 5000L : rotation;
        } catch (Exception e) {
            Log.debug("Failed to get rotation period: " + e);
        }

        return 5000L;
    }

    /**
     * Resets locale and stored results, then deletes the banner_control directory with all
     * unzipped banners; getControlDir creates the directory if it is missing, just before it is
     * deleted.
     */
    public static void clearBannerData() {
        BannerUtils.resetBannerState();
        String path = BannerUtils.getControlDir();
        if (!TextUtils.isEmpty(path)) {
            FileUtils2.delete(new File(path));
        }
    }

    /**
     * Each type's string keys its stored result, history and request time, and is paired with the
     * ad unit ids it covers.
     */
    public enum BannerAdUnitType {
        GENERIC_LAUNCHER_BANNER("GENERIC_LAUNCHER_BANNER", ImmutableList.of("PF_YMK_LAUNCHER_BANNER_ROTATE")),
        CONSULTATION_LAUNCHER_BANNER("CONSULTATION_LAUNCHER_BANNER", ImmutableList.of("PF_YMK_CONSULTATION_BANNER")),
        LAUNCHER_BANNER_BOTTOM("LAUNCHER_BANNER_BOTTOM", ImmutableList.of("live_show_card_android")),
        DEDEFP("DEDEFP", ImmutableList.of("YMK-Launcher-DeDEFP-Tile")),
        ONE_ON_ONE("ONE_ON_ONE", ImmutableList.of("BA_1-1_launcher_tile_android")),
        /**
         * Covers the ad unit ids of every DefaultLandingBrand, in declaration order.
         */
        DEFAULT_LANDING_BRAND("DEFAULT_LANDING_BRAND", BannerUtils.DefaultLandingBrand.getAllAdUnitIds());

        private final String type;
        private final List<String> adUnitIds;

        BannerAdUnitType(String type, List<String> adUnitIds) {
            this.type = type;
            this.adUnitIds = adUnitIds;
        }

        public String getType() {
            return this.type;
        }

        /** The type's name, as the launcher's tiles use it. */
        public String getName() {
            return this.type;
        }

        public List<String> getAdUnitIds() {
            return this.adUnitIds;
        }
    }

    /**
     * Maps each live-camera or photo-edit feature to its ad unit id and BeautyMode; several
     * features share a mode, e.g. both foundation entries use SKIN_TONER.
     */
    public enum DefaultLandingBrand {
        LIVE_CAM_FOUNDATION("LIVE_CAM_FOUNDATION", "YMK-Live-Cam-Foundation", BeautyMode.SKIN_TONER),
        LIVE_CAM_BLUSH("LIVE_CAM_BLUSH", "YMK-Live-Cam-Blush", BeautyMode.BLUSH),
        LIVE_CAM_LIPSTICK("LIVE_CAM_LIPSTICK", "YMK-Live-Cam-Lip-Color", BeautyMode.LIP_STICK),
        LIVE_CAM_EYE_LINER("LIVE_CAM_EYE_LINER", "YMK-Live-Cam-Eye-Liner", BeautyMode.EYE_LINES),
        LIVE_CAM_EYELASHES("LIVE_CAM_EYELASHES", "YMK-Live-Cam-Eyelashes", BeautyMode.EYE_LASHES),
        LIVE_CAM_EYE_SHADOW("LIVE_CAM_EYE_SHADOW", "YMK-Live-Cam-Eye-Shadow", BeautyMode.EYE_SHADOW),
        LIVE_CAM_EYE_BROW("LIVE_CAM_EYE_BROW", "YMK-Live-Cam-EyeBrow", BeautyMode.EYE_BROW),
        LIVE_CAM_EYE_COLOR("LIVE_CAM_EYE_COLOR", "YMK-Live-Cam-Eye-Color", BeautyMode.EYE_CONTACT),

        PHOTO_EDIT_FOUNDATION("PHOTO_EDIT_FOUNDATION", "YMK-Photo-Edit-Foundation", BeautyMode.SKIN_TONER),
        PHOTO_EDIT_BLUSH("PHOTO_EDIT_BLUSH", "YMK-Photo-Edit-Blush", BeautyMode.BLUSH),
        PHOTO_EDIT_LIPSTICK("PHOTO_EDIT_LIPSTICK", "YMK-Photo-Edit-Lip-Color", BeautyMode.LIP_STICK),
        PHOTO_EDIT_CONTOUR("PHOTO_EDIT_CONTOUR", "YMK-Photo-Edit-Contour", BeautyMode.FACE_CONTOUR),
        PHOTO_EDIT_EYE_LINER("PHOTO_EDIT_EYE_LINER", "YMK-Photo-Edit-Eye-Liner", BeautyMode.EYE_LINES),
        PHOTO_EDIT_EYELASHES("PHOTO_EDIT_EYELASHES", "YMK-Photo-Edit-Eyelashes", BeautyMode.EYE_LASHES),
        PHOTO_EDIT_EYE_SHADOW("PHOTO_EDIT_EYE_SHADOW", "YMK-Photo-Edit-Eye-Shadow", BeautyMode.EYE_SHADOW),
        PHOTO_EDIT_EYE_BROWS("PHOTO_EDIT_EYE_BROWS", "YMK-Photo-Edit-Eyebrows", BeautyMode.EYE_BROW),
        PHOTO_EDIT_EYE_COLOR("PHOTO_EDIT_EYE_COLOR", "YMK-Photo-Edit-Eye-Color", BeautyMode.EYE_CONTACT),
        PHOTO_EDIT_HAIR_COLOR("PHOTO_EDIT_HAIR_COLOR", "YMK-Photo-Edit-Hair-Color", BeautyMode.HAIR_DYE),
        PHOTO_EDIT_HAIR_STYLE("PHOTO_EDIT_HAIR_STYLE", "YMK-Photo-Edit-Hair-Style", BeautyMode.WIG),
        PHOTO_EDIT_EYE_WEAR("PHOTO_EDIT_EYE_WEAR", "YMK-Photo-Edit-Eyewear", BeautyMode.EYE_WEAR),
        PHOTO_EDIT_HEADBAND("PHOTO_EDIT_HEADBAND", "YMK-Photo-Edit-Headband", BeautyMode.HAIR_BAND),
        PHOTO_EDIT_NECKLACE("PHOTO_EDIT_NECKLACE", "YMK-Photo-Edit-Necklace", BeautyMode.NECKLACE),
        PHOTO_EDIT_EARRING("PHOTO_EDIT_EARRING", "YMK-Photo-Edit-Earrings", BeautyMode.EARRINGS),
        PHOTO_EDIT_HAT("PHOTO_EDIT_HAT", "YMK-Photo-Edit-Hat", BeautyMode.HAT);

        private final String type;
        private final String adUnitId;
        private final BeautyMode beautyMode;

        DefaultLandingBrand(String type, String adUnitId, BeautyMode beautyMode) {
            this.type = type;
            this.adUnitId = adUnitId;
            this.beautyMode = beautyMode;
        }

        public String getAdUnitId() {
            return this.adUnitId;
        }

        /**
         * Builds a new mutable list on each call, one id per constant in declaration order.
         */
        public static List<String> getAllAdUnitIds() {
            List<String> ids = new ArrayList<>();
            DefaultLandingBrand[] values = values();
            int count = values.length;

            for (int i = 0; i < count; ++i) {
                DefaultLandingBrand brand = values[i];
                ids.add(brand.getAdUnitId());
            }

            return ids;
        }
    }
}
