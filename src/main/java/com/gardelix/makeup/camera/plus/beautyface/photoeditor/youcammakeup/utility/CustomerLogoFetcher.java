/*
 * Downloads vendor and product-series logo images into per-type folders and records where each
 * file landed in process-wide maps keyed by vendor id or series name. Type and SkuSeriesType tie
 * each folder to its own static map. The download methods fill that map as files arrive and hand
 * it back through a future once every download has ended, whether it succeeded or failed. The
 * lookup methods reuse a map already in memory or rebuild it from a string made earlier by the
 * matching serialize method, whose format is id|value rows joined by commas. fetchSkuLogoResponses
 * gathers the distinct series ids of SKU metadata and requests their details.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSeriesResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.FileDownloadTasks;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.VendorInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.VendorName;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomerLogoFetcher {

    /**
     * Each constant pairs a download folder name with its own shared id-to-path map, so general
     * and consultation logos never mix.
     */
    public enum Type {
        GENERAL("customer_info", customerLogoPaths),
        CONSULTATION("consultation_customer", consultationLogoPaths),
        ;

        private final String downloadFolder;
        private final IdLocalPathMap map;

        Type(String downloadFolder, IdLocalPathMap map) {
            this.downloadFolder = downloadFolder;
            this.map = map;
        }
    }

    /**
     * Like Type, but each constant also owns a series-name-to-URL map and decides which preference
     * store that map is saved to.
     */
    public enum SkuSeriesType {
        GENERAL("series_customer_info", seriesLogoUrls, seriesLogoPaths) {
            @Override
            public void persistSeriesUrlMap(SkuSeriesIdImageUrlMap map) {
                PreferenceHelper.setSeriesCustomerUrlMap(serializeSkuSeriesIdImageUrlMap(map));
            }
        },
        CONSULTATION("series_consultation_customer", consultationSeriesLogoUrls, consultationSeriesLogoPaths) {
            @Override
            public void persistSeriesUrlMap(SkuSeriesIdImageUrlMap map) {
                QuickLaunchPreferenceHelper.QuickLaunchSettings2.setSeriesCustomerUrlMap(serializeSkuSeriesIdImageUrlMap(map));
            }
        };

        private final String downloadFolder;
        private final SkuSeriesIdImageUrlMap urlMap;
        private final SkuSeriesIdLocalPathMap map;

        SkuSeriesType(String downloadFolder, SkuSeriesIdImageUrlMap urlMap, SkuSeriesIdLocalPathMap map) {
            this.downloadFolder = downloadFolder;
            this.urlMap = urlMap;
            this.map = map;
        }

        /**
         * Called by downloadSeriesLogos with the constant's own URL map after all downloads have
         * been started.
         */
        public abstract void persistSeriesUrlMap(SkuSeriesIdImageUrlMap map);
    }

    public static class IdLocalPathMap extends HashMap<Long, String> {
        /**
         * One shared instance is returned by the parse methods for bad input, so writing into a
         * returned map would change it for every later caller.
         */
        public static final IdLocalPathMap EMPTY = new IdLocalPathMap();
    }

    public static class SkuSeriesIdImageUrlMap extends HashMap<String, String> {
        public static final SkuSeriesIdImageUrlMap EMPTY = new SkuSeriesIdImageUrlMap();
    }

    public static class SkuSeriesIdLocalPathMap extends HashMap<String, String> {
        public static final SkuSeriesIdLocalPathMap EMPTY = new SkuSeriesIdLocalPathMap();
    }

    /**
     * These maps are static and live for the whole process; each download call adds to them, and
     * the futures return the maps themselves, including entries left by earlier calls.
     */
    private static final IdLocalPathMap customerLogoPaths = new IdLocalPathMap();
    private static final IdLocalPathMap consultationLogoPaths = new IdLocalPathMap();

    private static final SkuSeriesIdImageUrlMap seriesLogoUrls = new SkuSeriesIdImageUrlMap();
    private static final SkuSeriesIdImageUrlMap consultationSeriesLogoUrls = new SkuSeriesIdImageUrlMap();

    private static final SkuSeriesIdLocalPathMap seriesLogoPaths = new SkuSeriesIdLocalPathMap();
    private static final SkuSeriesIdLocalPathMap consultationSeriesLogoPaths = new SkuSeriesIdLocalPathMap();

    private static final String TAG = "CustomerLogoFetcher";

    /**
     * Starts one download per vendor, using the vendor id as the file key and its name field as
     * the image URI. The returned future is set to the type's map after the last download ends.
     * Failed downloads leave no entry, so the map may hold fewer paths than vendors; with an empty
     * collection no download starts and the future is never set.
     */
    public static ListenableFuture<IdLocalPathMap> downloadCustomerLogos(
            final Type type,
            final Collection<VendorInfo> vendorInfoList,
            final ConsultationModeUnit.ConsultationCallback callback) {
        final SettableFuture<IdLocalPathMap> future = SettableFuture.create();
        // Wait until all download and error complete
        final int[] completeCountRef = {0};

        for (final VendorInfo vendorInfo : vendorInfoList) {
            final FileDownloadTasks.WrappedApiDownloadTask downloadTask = new FileDownloadTasks.WrappedApiDownloadTask(new YMKNetworkAPI.ThumbnailRequest(
                    vendorInfo.id, type.downloadFolder, URI.create(vendorInfo.name)));
            // The action runs after the success or error handlers below, so a file's path is
            // already stored when its completion is counted; with three vendors the third
            // termination sets the future whatever the outcomes.
            downloadTask.fetchFile().doAfterTerminate(new io.reactivex.functions.Action() {
                @Override
                public void run() throws Exception {
                    completeCountRef[0]++;
                    if (completeCountRef[0] == vendorInfoList.size()) {
                        future.set(type.map);
                    }
                }
            }).doOnSuccess(new io.reactivex.functions.Consumer<File>() {
                @Override
                public void accept(final File file) throws Exception {
                    // The callback fires once per successful download, before the path is put into
                    // the map.
                    callback.onConfirmed();
                }
            }).subscribe(new io.reactivex.functions.Consumer<File>() {
                @Override
                public void accept(final File file) throws Exception {
                    Log.debug(TAG, "download#success, id:" + vendorInfo.id + ", path:" + file.getPath());
                    // Writes are locked on the shared map so completions of several downloads do
                    // not interleave their puts.
                    synchronized (type.map) {
                        type.map.put(vendorInfo.id, file.getPath());
                    }
                }
            }, new io.reactivex.functions.Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) throws Exception {
                    // Cancellation is expected, so it is logged without a stack trace.
                    if (throwable instanceof CancellationException) {
                        // skip stack trace print
                        Log.error(TAG, "download#cancel");
                    } else {
                        Log.error(TAG, "download#error: id = " + vendorInfo.id + ", imgURL = " + vendorInfo.name, throwable);
                    }
                }
            });
        }
        return future;
    }

    /**
     * Returns the local path for an id, or an empty string when the id is unknown. The serialized
     * string is parsed only when the map is wholly empty. For example, with an empty map and
     * "7|/a.png", id 7 yields /a.png and id 8 yields an empty string, while a map that already
     * holds entries ignores the string.
     */
    public static String getImagePath(final Type type, final long id, final String lastIdLocalPathMapStr) {
        if (type.map.isEmpty()) {
            // restore map from the serialized string
            type.map.putAll(parseIdLocalPathMap(lastIdLocalPathMapStr));
        }
        if (type.map.isEmpty() || !type.map.containsKey(id)) {
            Log.error(TAG, "can't getImagePath, id:" + id);
            return "";
        }
        return type.map.get(id);
    }

    /**
     * Writes each entry as id|path and joins entries with commas in the map's iteration order, so
     * {7=/a.png, 9=/b.png} becomes 7|/a.png,9|/b.png; a path containing a comma or bar will not
     * parse back the same way.
     */
    public static String serializeIdLocalPathMap(final IdLocalPathMap idLocalPathMap) {
        String idLocalPathMapStr = "";
        final Set<Long> keys = idLocalPathMap.keySet();
        for (final Long key : keys) {
            if (!idLocalPathMapStr.isEmpty()) {
                idLocalPathMapStr += ",";
            }
            idLocalPathMapStr += key + "|" + idLocalPathMap.get(key);
        }
        return idLocalPathMapStr;
    }

    /**
     * Reverses serializeIdLocalPathMap. Any row without both parts, a blank one included, discards
     * every row and yields EMPTY. A non-numeric id makes Long.parseLong throw
     * NumberFormatException, and fields after the second are ignored.
     */
    public static IdLocalPathMap parseIdLocalPathMap(final String map) {
        final String[] splitVendorInfo = map.split(",");
        if (splitVendorInfo.length == 0) {
            return IdLocalPathMap.EMPTY;
        }
        final IdLocalPathMap idLocalPathMap = new IdLocalPathMap();
        for (final String row : splitVendorInfo) {
            final String[] pair = row.split("\\|");
            if (pair.length < 2) {
                return IdLocalPathMap.EMPTY;
            }
            idLocalPathMap.put(Long.parseLong(pair[0]), pair[1]);
        }
        return idLocalPathMap;
    }

    /**
     * Works like downloadCustomerLogos but keys files by series display name and retries each
     * failed download. The name-to-URL map is filled and persisted as downloads start, so it
     * records every requested logo even when a download fails.
     */
    public static ListenableFuture<SkuSeriesIdLocalPathMap> downloadSeriesLogos(
            final SkuSeriesType type,
            final Collection<VendorName> vendorNameList) {
        final SettableFuture<SkuSeriesIdLocalPathMap> future = SettableFuture.create();
        // Wait until all download and error complete
        final AtomicInteger completeCountRef = new AtomicInteger(0);

        for (final VendorName vendorInfo : vendorNameList) {
            // Make sure series customer have been cached before download, regardless of success or not
            type.urlMap.put(vendorInfo.getDisplayName(), vendorInfo.getLogoKey());
            final YMKNetworkAPI.SimpleThumbnailRequest request = new YMKNetworkAPI.SimpleThumbnailRequest(
                    vendorInfo.getDisplayName(), type.downloadFolder, URI.create(vendorInfo.getLogoKey()));
            final FileDownloadTasks.ApiDownloadTask downloadTask = new FileDownloadTasks.ApiDownloadTask(request);

            // Each error is paired with the next of 0..3. Counts 0, 1 and 2 emit a value that
            // resubscribes, and the error paired with 3 is passed on, so a logo gets at most three
            // retries and four attempts in all.
            downloadTask.fetchFile().retryWhen((io.reactivex.functions.Function<io.reactivex.Flowable<Throwable>, org.reactivestreams.Publisher<?>>) upstream -> upstream.zipWith(Arrays.asList(0, 1, 2, 3),
                    (io.reactivex.functions.BiFunction<Throwable, Integer, Pair<Throwable, Integer>>) (error, retryCount) -> Pair.create(error, retryCount)
            ).flatMap((io.reactivex.functions.Function<Pair<Throwable, Integer>, org.reactivestreams.Publisher<?>>) attempt -> {
                Integer retryCount = attempt.second;
                if (retryCount != null && retryCount < 3) {
                    return io.reactivex.Flowable.just(0);
                } else {
                    return io.reactivex.Flowable.error(Objects.requireNonNull(attempt.first));
                }
            })).doAfterTerminate(() -> {
                // Terminates only after the final attempt, so retries are not counted; the future
                // completes with the shared map once every series has either a path or a final
                // error.
                if (completeCountRef.incrementAndGet() == vendorNameList.size()) {
                    Log.debug(TAG, "finish downloadSeriesLogos set map to future");
                    future.set(type.map);
                }
            }).subscribe((io.reactivex.functions.Consumer<File>) file -> {
                Log.debug(TAG, "download#success, series customer id:" + vendorInfo.getDisplayName() + ", path:" + file.getPath());
                synchronized (type.map) {
                    type.map.put(vendorInfo.getDisplayName(), file.getPath());
                }
            }, (io.reactivex.functions.Consumer<Throwable>) throwable -> {
                if (throwable instanceof CancellationException) {
                    // skip stack trace print
                    Log.error(TAG, "download#cancel");
                } else {
                    Log.error(TAG, "download#error: series customer id = " + vendorInfo.getDisplayName() + ", imgURL = " + vendorInfo.getLogoKey(), throwable);
                }
            });
        }
        // Runs right after the downloads are started, not after they finish.
        type.persistSeriesUrlMap(type.urlMap);
        return future;
    }

    /**
     * Same lazy restore and empty-string fallback as getImagePath, with series display names as
     * keys.
     */
    public static String getSkuSeriesImagePath(final SkuSeriesType type,
            final String id,
            final String lastIdLocalPathMapStr) {
        if (type.map.isEmpty()) {
            // restore map from the serialized string
            type.map.putAll(parseSkuSeriesIdLocalPathMap(lastIdLocalPathMapStr));
        }
        if (type.map.isEmpty() || !type.map.containsKey(id)) {
            Log.error(TAG, "can't getSkuSeriesImagePath, id: " + id);
            return "";
        }
        return type.map.get(id);
    }

    /**
     * Same id|path, comma-joined format as serializeIdLocalPathMap, with series display names as
     * keys.
     */
    public static String serializeSkuSeriesIdLocalPathMap(final SkuSeriesIdLocalPathMap idLocalPathMap) {
        String idLocalPathMapStr = "";
        final Set<String> keys = idLocalPathMap.keySet();
        for (final String key : keys) {
            if (!idLocalPathMapStr.isEmpty()) {
                idLocalPathMapStr += ",";
            }
            idLocalPathMapStr += key + "|" + idLocalPathMap.get(key);
        }
        return idLocalPathMapStr;
    }

    /**
     * Reverses serializeSkuSeriesIdLocalPathMap. A single malformed row makes the whole result
     * EMPTY, and keys stay strings, so no number parsing can fail.
     */
    public static SkuSeriesIdLocalPathMap parseSkuSeriesIdLocalPathMap(final String map) {
        final String[] splitVendorInfo = map.split(",");
        if (splitVendorInfo.length == 0) {
            return SkuSeriesIdLocalPathMap.EMPTY;
        }
        final SkuSeriesIdLocalPathMap idLocalPathMap = new SkuSeriesIdLocalPathMap();
        for (final String row : splitVendorInfo) {
            final String[] pair = row.split("\\|");
            if (pair.length < 2) {
                return SkuSeriesIdLocalPathMap.EMPTY;
            }
            idLocalPathMap.put(pair[0], pair[1]);
        }
        return idLocalPathMap;
    }

    /**
     * Writes name|URL rows joined by commas; this string is what persistSeriesUrlMap stores.
     */
    public static String serializeSkuSeriesIdImageUrlMap(final SkuSeriesIdImageUrlMap idImageUrlMap) {
        String idImageUrlMapStr = "";
        final Set<String> keys = idImageUrlMap.keySet();
        for (final String key : keys) {
            if (!idImageUrlMapStr.isEmpty()) {
                idImageUrlMapStr += ",";
            }
            idImageUrlMapStr += key + "|" + idImageUrlMap.get(key);
        }
        return idImageUrlMapStr;
    }

    /**
     * Reverses serializeSkuSeriesIdImageUrlMap with the same all-or-nothing handling of malformed
     * rows.
     */
    public static SkuSeriesIdImageUrlMap parseSkuSeriesIdImageUrlMap(final String map) {
        final String[] splitVendorName = map.split(",");
        if (splitVendorName.length == 0) {
            return SkuSeriesIdImageUrlMap.EMPTY;
        }
        final SkuSeriesIdImageUrlMap idImageUrlMap = new SkuSeriesIdImageUrlMap();
        for (final String row : splitVendorName) {
            final String[] pair = row.split("\\|");
            if (pair.length < 2) {
                return SkuSeriesIdImageUrlMap.EMPTY;
            }
            idImageUrlMap.put(pair[0], pair[1]);
        }
        return idImageUrlMap;
    }

    /**
     * A null argument throws at once, but the metadata is only read when the Single is subscribed.
     * Series ids are collected into a set, skipping empty ones, so duplicates are requested once.
     * When none remain, an empty response is emitted without a network request.
     */
    public static io.reactivex.Single<SkuSeriesResponse> fetchSkuLogoResponses(final Iterable<SkuMetadata> skuMetadata){
        Objects.requireNonNull(skuMetadata);
        return io.reactivex.Single.fromCallable(new Callable<Collection<String>>() {
            @Override
            public Collection<String> call() throws Exception {
                Collection<String> seriesCodes = new HashSet<>();
                for (final SkuMetadata metadata : skuMetadata) {
                    if (!TextUtils.isEmpty(metadata.getSeriesId())) {
                        seriesCodes.add(metadata.getSeriesId());
                    }
                }
                return seriesCodes;
            }
        }).flatMap(new io.reactivex.functions.Function<Collection<String>, io.reactivex.SingleSource<SkuSeriesResponse>>() {
            @Override
            public io.reactivex.SingleSource<SkuSeriesResponse> apply(final Collection<String> seriesCodes) throws Exception {
                return CollectionUtils.isEmpty(seriesCodes) ? io.reactivex.Single.just(SkuSeriesResponse.createEmpty()) :
                        new NetworkRequests.UserNamesRequest(seriesCodes)
                        .fetch();
            }
        });
    }

}
