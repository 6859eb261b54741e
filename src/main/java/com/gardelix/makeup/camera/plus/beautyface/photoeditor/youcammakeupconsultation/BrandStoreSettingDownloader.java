/*
 * Downloads the consultation camera filter for the current brand and store. It fetches the
 * brand-store setting from the network, picks phone or tablet filter guids, resolves them to
 * makeup templates, and downloads and unzips the first template into a fixed folder under the
 * download directory. The local path of the result is kept in QuickLaunchSettings2 through a
 * PathStore, and FileCache reads that path to reuse an earlier download, report where the filter
 * is, or clear the stored path and the folder. countBrandFilters only reports whether there is a
 * filter to fetch; it does not download anything.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event.MakeupTemplate;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandStoreSetting;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuMetadataManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.android.DeviceUtils;
import com.pf.common.network.DownloadTasks;
import com.pf.common.network.result.NetworkResult;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;

import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

public final class BrandStoreSettingDownloader {

    /**
     * The chain runs when the Completable is subscribed: setting fetch, then guid resolution, then
     * download of the first template. callback.onConfirmed fires on any normal completion,
     * including when no template could be downloaded. An error from any stage flows to the end of
     * the chain. A failed setting fetch is therefore logged by both logBrandSettingError and
     * logFilterDownloadError.
     */
    public static io.reactivex.Completable downloadBrandStoreSetting(final ConsultationModeUnit.ConsultationCallback callback) {
        final String brandId = ConsultationModeUnit.getCurrentBrand().getBrandId();
        final String storeId = ConsultationModeUnit.getFeatureSubType();
        // With a missing brand or store id, the method returns an error at once, makes no request
        // and never calls the callback.
        if (TextUtils.isEmpty(brandId) || TextUtils.isEmpty(storeId)) {
            return io.reactivex.Completable.error(new RuntimeException("brand and store id should not be empty"));
        }
        return new NetworkRequests.ThemeRequest(brandId, storeId)
                .setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .fetch()
                .doOnError(e1 -> logBrandSettingError(e1))
                .flatMap((io.reactivex.functions.Function<BrandStoreSetting, SingleSource<Object>>) setting -> fetchFilterGuids(brandId, storeId, setting))
                .flatMapCompletable(new io.reactivex.functions.Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return downloadFirstTemplate((Collection<MakeupTemplate>) o);
                    }

                    public CompletableSource downloadFirstTemplate(final Collection<MakeupTemplate> templates)
                            throws Exception {
                        // Only the first template in the collection's iteration order counts. The
                        // rest are ignored. An empty collection, or a first URI that is null or
                        // has no path, completes without a download.
                        if (CollectionUtils.isEmpty(templates) || isInvalidUri(templates.iterator().next().getDownloadUri())) {
                            return io.reactivex.Completable.complete();
                        }
                        MakeupTemplate template = templates.iterator().next();
                        String url = template.getDownloadUri().toString();
                        ConsultationModeUnit.logInfo("Test_Log", "begin download live frame with type= " + template.getType() + ", download url=" + url);
                        // UrlDownloader may return an already stored file instead of downloading
                        // again. The emitted path is dropped, because only completion matters
                        // here.
                        return new UrlDownloader(url, createFilterCache()).downloadFilterFile().toCompletable();
                    }

                    private boolean isInvalidUri(final URI uri) {
                        return uri == null || TextUtils.isEmpty(uri.getPath());
                    }
                })
                .doOnError((io.reactivex.functions.Consumer<Throwable>) e1 -> logFilterDownloadError(e1))
                .doOnComplete(callback::onConfirmed);
    }

    private static void logBrandSettingError(final Throwable e1) throws Exception {
        ConsultationModeUnit.logInfo("Test_Log", "getBrandStoreSetting error", e1);
    }

    /**
     * The brand guid is registered with SkuManager2 before the guid lists are checked, so it is
     * registered even when this step then fails. Example: on a tablet with an empty tablet list
     * and phone guids [a, b], the request uses [a, b]. If both lists are empty, the Single fails
     * with "no filter guids".
     */
    private static SingleSource fetchFilterGuids(final String brandId, final String storeId, final BrandStoreSetting setting)
            throws Exception {
        SkuManager2.getInstance().addRequestedGuid(SkuMetadataManager.getBrandGuid(brandId, storeId));
        final boolean isTablet = DeviceUtils.isTablet();
        // Prefer the guids for this device type and fall back to the other list.
        List<String> guids = isTablet
                ? pickGuids(setting.getTabletFilterGuids(), setting.getPhoneFilterGuids())
                : pickGuids(setting.getPhoneFilterGuids(), setting.getTabletFilterGuids());

        if (CollectionUtils.isEmpty(guids)) {
            return Single.error(new IllegalArgumentException("no filter guids"));
        }

        ConsultationModeUnit.logInfo("Test_Log", "get live frame is tablet: " + isTablet + " with guids " + guids);
        return new CollageTemplateRequest.CollageGuidsRequest(guids, brandId).execute();
    }

    private static void logFilterDownloadError(final Throwable e1) throws Exception {
        ConsultationModeUnit.logInfo("Test_Log", "downloadFilter failed", e1);
    }

    /**
     * The backup list is returned without checking it, so the result can still be empty or null.
     * fetchFilterGuids performs that check.
     */
    private static List<String> pickGuids(final List<String> guids, final List<String> backupGuids) {
        return CollectionUtils.isEmpty(guids) ? backupGuids : guids;
    }

    /**
     * Unlike downloadBrandStoreSetting, missing ids give a count of 0 instead of an error. The
     * setting is loaded through RequestBuilderHelper on the io scheduler.
     */
    static Single<Integer> countBrandFilters() {
        final String brandId = ConsultationModeUnit.getCurrentBrand().getBrandId();
        final String storeId = ConsultationModeUnit.getFeatureSubType();

        if (TextUtils.isEmpty(brandId) || TextUtils.isEmpty(storeId)) {
            return Single.just(0);
        }

        return RequestBuilderHelper.loadBrandStoreSetting(brandId, storeId)
                .build(NetworkTaskManagerProvider.getInstance(), io.reactivex.schedulers.Schedulers.io())
                .map(response -> countFilters(response));
    }

    /**
     * The count is 1 when the phone guid list has any entries and 0 otherwise. The number of guids
     * and the tablet list are not considered. For example, phone guids [a, b, c] give 1, and an
     * empty phone list gives 0 even if tablet guids exist.
     */
    private static Integer countFilters(final BrandStoreSetting setting) throws Exception {
        if (CollectionUtils.isEmpty(setting.getPhoneFilterGuids())) {
            return 0;
        }

        return 1;
    }

    /**
     * The value comes from FileCache.getExistingFile, so it is the stored file path, not the cache
     * folder. An empty string means no stored file exists on disk.
     */
    public static String getFilterDirectoryPath() {
        File filterDirectory = getFilterDirectory();
        if (filterDirectory != null) {
            return filterDirectory.getAbsolutePath();
        }
        return "";
    }

    /**
     * The work is deferred until subscription and runs on the io scheduler.
     */
    public static io.reactivex.Completable clearFilterCache() {
        return createFilterCache().clearAsync().subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private static File getFilterDirectory() {
        return createFilterCache().getExistingFile();
    }

    /**
     * Each call builds a new FileCache. All of them share the same folder and the same preference
     * entries, so state set through one instance is seen by the others.
     */
    private static FileCache createFilterCache() {
        final File storeFilterFile = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_filter/CAMERA_FILTER");
        final PathStore pathStore = new PathStore() {
            @Override
            public String getFilePath() {
                return QuickLaunchSettings2.getFilterFilePath();
            }

            @Override
            public void setFilePath(final String filePath) {
                QuickLaunchSettings2.setFilterFilePath(filePath);
            }

            @Override
            public void clearFilePath() {
                QuickLaunchSettings2.clearFilterFilePath();
            }
        };
        return new FileCache(storeFilterFile, pathStore);
    }

    /**
     * Abstracts where the downloaded file's path is persisted, so FileCache does not depend on the
     * preference class.
     */
    interface PathStore {
        String getFilePath();

        void setFilePath(final String filePath);

        void clearFilePath();
    }

    private static final class UrlDownloader {
        private final String url;
        private final FileCache fileCache;

        UrlDownloader(final String url, final FileCache fileCache) {
            this.url = Objects.requireNonNull(url);
            this.fileCache = Objects.requireNonNull(fileCache);
        }

        /**
         * Emits the local path of the filter file. An existing stored file is reused; otherwise
         * the URL is downloaded to a temp file, unpacked into the cache folder, and a path is
         * stored. Example: for a URL whose file name is live01.zip, FilenameUtils.getBaseName
         * gives live01, so the stored path is the cache folder plus "/live01".
         */
        Single<String> downloadFilterFile() {
            return Single.just(fileCache.getDirectory()).flatMap(new io.reactivex.functions.Function() {
                @Override
                public Object apply(Object o) throws Exception {
                    return resolveLocalFile((File) o);
                }

                public SingleSource<String> resolveLocalFile(final File directory)
                        throws Exception {
                    // Reuse the previously downloaded file while it is still on disk.
                    File existFile = fileCache.getExistingFile();
                    // Both the folder and the stored file must exist. If the stored file has been
                    // deleted, the download happens again.
                    if (directory.exists() && existFile != null && existFile.exists()) {
                        return Single.just(existFile.getPath());
                    }
                    return downloadToFile(directory).map(new io.reactivex.functions.Function() {
                        @Override
                        public Object apply(Object o) throws Exception {
                            return saveFilePath((String) o);
                        }

                        // The emitted value is not used. The stored path is built from the cache
                        // folder and the URL's base name.
                        public String saveFilePath(final String directory)
                                throws Exception {
                            String filePath = fileCache.getDirectory() + "/" + getFileName();
                            fileCache.saveFilePath(filePath);
                            return filePath;
                        }

                        private String getFileName() {
                            return FilenameUtils.getBaseName(url);
                        }
                    });
                }

                // The destination is the unzip target. The raw download goes to a separate temp
                // file created by DownloadFolderHelper.
                private Single<String> downloadToFile(final File destination) throws IOException {
                    final URI uri = URI.create(url);
                    return new DownloadTasks.Builder()
                            .setUri(uri)
                            .setDownloadFile(DownloadFolderHelper.createTempDownloadFile(uri))
                            .setUnzipDirectory(destination)
                            .build(NetworkTaskManagerProvider.getInstance())
                            .toSingle()
                            .map(result -> toPath(result));
                }

                private String toPath(final NetworkResult result) throws Exception {
                    return result.getUri().getPath();
                }
            });
        }
    }

    /**
     * Pairs the fixed cache folder with the PathStore that remembers which file inside it was
     * produced.
     */
    private static final class FileCache {
        private final File directory;

        private final PathStore store;

        FileCache(final File directory, final PathStore store) {
            this.directory = Objects.requireNonNull(directory);
            this.store = Objects.requireNonNull(store);
        }

        File getDirectory() {
            return directory;
        }

        /**
         * Returns null when the stored path does not name an existing file, so callers must check
         * for null.
         */
        File getExistingFile() {
            File file = new File(store.getFilePath());
            if (file.exists()) {
                return file;
            }
            return null;
        }

        public void saveFilePath(final String filePath) {
            store.setFilePath(filePath);
        }

        /**
         * The stored path is cleared before the folder is deleted. Nothing runs until the
         * Completable is subscribed.
         */
        io.reactivex.Completable clearAsync() {
            return io.reactivex.Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    store.clearFilePath();
                    FileUtils2.delete(directory);
                }
            });
        }
    }
}
