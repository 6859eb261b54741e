package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings2;
import com.pf.common.network.DownloadTasks;
import com.pf.common.network.result.NetworkResult;
import com.pf.common.utility.FileUtils2;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class WebPageManager {


    /**
     * Downloads every page the current brand has a URL for. Because delayErrors is true, one
     * failed page does not stop the others, and the error is reported after all have finished. The
     * callback runs once for each page that completes. A brand with QR code and share URLs gives
     * two downloaders and up to two onConfirmed calls.
     */
    static Completable downloadWebPages(
            final ConsultationModeUnit.ConsultationCallback onMobileDataConfirmed) {
        ConsultationModeUnit.logInfo("Test_Log", "start download web page");
        // Observable.just reads the current brand when this method is called, not when the result
        // is subscribed.
        return Observable.just(ConsultationModeUnit.getCurrentBrand())
                .flatMapIterable(new Function<ConsultationModeUnit.ConsultationBrand, Iterable<WebPageDownloader>>() {
                    @Override
                    public Iterable<WebPageDownloader> apply(ConsultationModeUnit.ConsultationBrand brand)
                            throws Exception {
                        ConsultationModeUnit.logInfo("Test_Log", "start create web page downloader from setting");
                        return collectWebPageDownloaders(brand);
                    }
                })
                .flatMapCompletable(new Function<WebPageDownloader, CompletableSource>() {
                    @Override
                    public CompletableSource apply(WebPageDownloader downloader) throws Exception {
                        return downloadWebPage(onMobileDataConfirmed, downloader);
                    }
                }, true)
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        logWebPageError(error);
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        logWebPageFinish();
                    }
                });
    }

    /**
     * The callback runs only after the page has been fetched or found in the cache and its index
     * path saved. A failed page does not call it.
     */
    private static CompletableSource downloadWebPage(final ConsultationModeUnit.ConsultationCallback onMobileDataConfirmed, final WebPageManager.WebPageDownloader downloader) throws Exception {
        return downloader.fetchPage()
                .toCompletable()
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        onMobileDataConfirmed.onConfirmed();
                    }
                });
    }

    private static void logWebPageError(Throwable error) throws Exception {
        ConsultationModeUnit.logInfo("Test_Log", "download web page failed", error);
    }

    private static void logWebPageFinish() throws Exception {
        ConsultationModeUnit.logInfo("Test_Log", "download web page finish");
    }

    /**
     * The ibon URL is supplied by the caller because it is not taken from the brand. On success
     * the Single emits the name "IBON_PAGE", not a path.
     */
    public static Single<String> downloadIbonPage(final String url) {
        return new WebPageDownloader("IBON_PAGE", url, getIbonPageStore()).fetchPage();
    }

    /**
     * Counts the brand's non-empty QR code, share and expired brand URLs when the method is
     * called. A brand with only QR code and expired brand URLs gives 2.
     */
    static Single<Integer> countWebPageDownloads() {
        ConsultationModeUnit.logInfo("Test_Log", "Start create web page download count single");
        final ConsultationModeUnit.ConsultationBrand brand = ConsultationModeUnit.getCurrentBrand();
        int webPageCount = 0;

        if (!TextUtils.isEmpty(brand.getQrCodeUrl())) {
            ++webPageCount;
        }

        if (!TextUtils.isEmpty(brand.getShareUrl())) {
            ++webPageCount;
        }

        if (!TextUtils.isEmpty(brand.getExpiredBrandUrl())) {
            ++webPageCount;
        }

        ConsultationModeUnit.logInfo("Test_Log", "Finish create web page download count single");
        return Single.just(webPageCount);
    }

    // Removes the downloaded QR code, share, ibon and expired brand pages with their saved paths.
    static Completable downloadAllWebPages() {
        final List<WebPageManager.PageStore> stores = ImmutableList.of(
                getQrCodePageStore(),
                getSharePageStore(),
                getIbonPageStore(),
                getExpiredBrandPageStore());

        // The clears are lazy and run concurrently on the IO scheduler once the merged Completable
        // is subscribed. The first failure fails the merge.
        final List<Completable> completables = Lists.newArrayListWithExpectedSize(stores.size());
        for (PageStore store : stores) {
            completables.add(store.clearPage());
        }

        return Completable.merge(completables).subscribeOn(Schedulers.io());
    }

    public static File getQrCodePage() {
        return getQrCodePageStore().getCachedFile();
    }

    /**
     * Gives an empty string instead of null when no QR code page is stored.
     */
    public static String getQrCodePath() {
        final File file = getQrCodePageStore().getCachedFile();
        return file != null ? file.getAbsolutePath() : "";
    }

    static boolean hasQrCodePage() {
        return getQrCodePage() != null;
    }

    public static File getSharePageFile() {
        return getSharePageStore().getCachedFile();
    }

    public static File getIbonPageFile() {
        return getIbonPageStore().getCachedFile();
    }

    public static File getExpiredBrandPageFile() {
        return getExpiredBrandPageStore().getCachedFile();
    }

    public static File getVirtualTryonPageFile() {
        return getVirtualTryonPageStore().getCachedFile();
    }

    public static String getIbonPageUrl() {
        final File ibonPage = getIbonPageFile();
        return ibonPage != null ? "file://" + ibonPage + "?locale=" + Value.getLocale() : "";
    }

    public static String getSharePageUrl() {
        final File sharePage = getSharePageFile();
        // Adds android=1 after the locale; the expired brand URL below has only the locale.
        return sharePage != null ? "file://" + sharePage + "?locale=" + QuickLaunchSettings2.locale() + "&android=1" : "";
    }

    public static String getExpiredBrandPageUrl() {
        final File expiredBrandPage = getExpiredBrandPageFile();
        return expiredBrandPage != null ? "file://" + expiredBrandPage + "?locale=" + QuickLaunchSettings2.locale() : "";
    }

    public static String getVirtualTryonPageUrl() {
        final File virtualTryonPage = getVirtualTryonPageFile();
        // This URL carries no query parameters.
        return virtualTryonPage != null ? "file://" + virtualTryonPage : "";
    }

    /**
     * Builds downloaders in a fixed order: QR code, share, expired brand, virtual try-on. A URL is
     * skipped when TextUtils.isEmpty is true for it, which covers null as well as "". Ibon is not
     * part of this list.
     */
    private static Iterable<WebPageDownloader> collectWebPageDownloaders(
            ConsultationModeUnit.ConsultationBrand brand) {
        final Collection<WebPageDownloader> downloaders = new ArrayList<>();

        final String qrCodeUrl = brand.getQrCodeUrl();
        if (!TextUtils.isEmpty(qrCodeUrl)) {
            downloaders.add(new WebPageDownloader("QR_CODE_PAGE", qrCodeUrl, getQrCodePageStore()));
        }

        final String shareUrl = brand.getShareUrl();
        if (!TextUtils.isEmpty(shareUrl)) {
            downloaders.add(new WebPageDownloader("SHARE_PAGE", shareUrl, getSharePageStore()));
        }

        final String expiredBrandUrl = brand.getExpiredBrandUrl();
        if (!TextUtils.isEmpty(expiredBrandUrl)) {
            downloaders.add(new WebPageDownloader("EXPIRED_BRAND_PAGE", expiredBrandUrl, getExpiredBrandPageStore()));
        }

        final String virtualTryonUrl = brand.getVirtualTryonUrl();
        if (!TextUtils.isEmpty(virtualTryonUrl)) {
            downloaders.add(new WebPageDownloader("VIRTUAL_TRYON_FILTER_PAGE", virtualTryonUrl, getVirtualTryonPageStore()));
        }

        return downloaders;
    }

    /**
     * Each call builds a new store object. A page's state lives only in its folder and in
     * QuickLaunchSettings2, so separate instances for the same page behave the same.
     */
    private static PageStore getQrCodePageStore() {

        final File file = new File(
                DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/QR_CODE_PAGE");

        return new FilePageStore(file, new PagePreferences() {
            @Override
            public String getSavedUrl() {
                return QuickLaunchSettings2.getQrCodeUrl();
            }

            @Override
            public void saveUrl(String url) {
                QuickLaunchSettings2.setQrCodeUrl(url);
            }

            @Override
            public void clearSavedUrl() {
                QuickLaunchSettings2.clearQrCodeUrl();
            }
        });
    }

    private static PageStore getSharePageStore() {
        final File file = new File(
                DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/SHARE_PAGE");
        return new FilePageStore(file, new PagePreferences() {
            @Override
            public String getSavedUrl() {
                return QuickLaunchSettings2.getShareUrl();
            }

            @Override
            public void saveUrl(String url) {
                QuickLaunchSettings2.setShareUrl(url);
            }

            @Override
            public void clearSavedUrl() {
                QuickLaunchSettings2.clearShareUrl();
            }
        });
    }

    private static PageStore getIbonPageStore() {
        final File file = new File(
                DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/IBON_PAGE");
        return new FilePageStore(file, new PagePreferences() {
            @Override
            public String getSavedUrl() {
                return QuickLaunchSettings2.getIbonUrl();
            }

            @Override
            public void saveUrl(String url) {
                QuickLaunchSettings2.setIbonUrl(url);
            }

            @Override
            public void clearSavedUrl() {
                QuickLaunchSettings2.clearIbonUrl();
            }
        });
    }

    private static PageStore getExpiredBrandPageStore() {
        final File file = new File(
                DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/EXPIRED_BRAND_PAGE");
        return new FilePageStore(file, new PagePreferences() {
            @Override
            public String getSavedUrl() {
                return QuickLaunchSettings2.getExpiredBrandUrl();
            }

            @Override
            public void saveUrl(String url) {
                QuickLaunchSettings2.setExpiredBrandUrl(url);
            }

            @Override
            public void clearSavedUrl() {
                QuickLaunchSettings2.clearExpiredBrandUrl();
            }
        });
    }

    private static PageStore getVirtualTryonPageStore() {
        final File file = new File(
                DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/VIRTUAL_TRYON_FILTER_PAGE");
        return new FilePageStore(file, new PagePreferences() {
            @Override
            public String getSavedUrl() {
                return QuickLaunchSettings2.getVirtualTryonUrl();
            }

            @Override
            public void saveUrl(String url) {
                QuickLaunchSettings2.setVirtualTryonUrl(url);
            }

            @Override
            public void clearSavedUrl() {
                QuickLaunchSettings2.clearVirtualTryonUrl();
            }
        });
    }

    /**
     * Fetches one named page into its store. The constructor rejects a null name, URL or store
     * immediately.
     */
    static final class WebPageDownloader {

        private final String pageName;

        private final String url;

        private final PageStore store;

        WebPageDownloader(String pageName,
                          String url,
                          PageStore store) {
            this.pageName = Objects.requireNonNull(pageName);
            this.url = Objects.requireNonNull(url);
            this.store = Objects.requireNonNull(store);
        }

        /**
         * Uses the cached copy when it is still present; otherwise downloads and unzips into the
         * store's folder. It then searches from the resulting path for index.html, saves its
         * absolute path in the store and emits pageName. Exceptions thrown in these steps, such as
         * a malformed URL or a missing index page, reach the subscriber as an error.
         */
        Single<String> fetchPage() {
            return Single.just(store.getDirectory())
                    .flatMap(new Function<File, SingleSource<String>>() {
                        @Override
                        public SingleSource<String> apply(File directory) throws Exception {
                            return fetchFromFile(directory);
                        }

                        public SingleSource<String> fetchFromFile(final File group) throws Exception {

                            final File pageFile = store.getCachedFile();
                            // The cache is used only when both the folder and the saved index file
                            // exist. A saved path whose file was deleted forces a new download.
                            if (group.exists() && pageFile != null && pageFile.exists()) {
                                return Single.just(group.getPath());
                            }

                            return downloadToFile(group);
                        }

                        // Downloads into a temporary file built from the URI and unzips into the
                        // store's folder. It emits the path of the file the network result
                        // reports, and the index search then starts from that path.
                        private SingleSource<String> downloadToFile(final File directory) throws IOException {
                            final URI uri = URI.create(url);
                            return new DownloadTasks.Builder()
                                    .setUri(uri)
                                    .setDownloadFile(DownloadFolderHelper.createTempDownloadFile(uri))
                                    .setUnzipDirectory(directory)
                                    .build(NetworkTaskManagerProvider.getInstance())
                                    .toSingle()
                                    .map(new Function<NetworkResult, String>() {
                                        @Override
                                        public String apply(NetworkResult result) throws Exception {
                                            return getFilePath(result);
                                        }

                                        public String getFilePath(NetworkResult result) throws Exception {
                                            return result.getFile().getPath();
                                        }
                                    });
                        }
                    })
                    .map(new Function<String, String>() {
                        @Override
                        public String apply(String path) throws Exception {
                            return resolveIndexPage(path);
                        }

                        public String resolveIndexPage(String from) throws Exception {
                            // If no index.html is found, the Single fails with
                            // FileNotFoundException and the store's saved path is left unchanged.
                            final File file = findIndexFile(new File(from), "index.html");
                            if (file == null) {
                                throw new FileNotFoundException("index html is missing");
                            }
                            store.savePath(file.getAbsolutePath());
                            return pageName;
                        }

                        // Searches depth-first. Inside a directory, children whose names equal
                        // name ignoring case are tried first; if there are none, every child is
                        // searched in turn. A plain file matches only when its name equals name
                        // exactly. For dir/a/index.html, dir has no direct match, so a is
                        // searched, and its filtered child index.html is returned.
                        private File findIndexFile(final File directory,
                                                   final String name) {
                            if (directory.isDirectory()) {
                                File[] possible = directory.listFiles(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File file, String s) {
                                        return matchesName(name, file, s);
                                    }
                                });
                                // no direct match: search every child
                                if (possible == null || possible.length <= 0) {
                                    possible = directory.listFiles();
                                }
                                for (File file : possible) {
                                    final File result = findIndexFile(file, name);
                                    if (result != null) {
                                        return result;
                                    }
                                }
                            } else {
                                if (TextUtils.equals(directory.getName(), name)) {
                                    return directory;
                                }
                            }

                            return null;
                        }

                        private boolean matchesName(final String name, File file, String s) {
                            return s.equalsIgnoreCase(name);
                        }

                    });
        }
    }

    /**
     * Keeps a page's unzipped files in one folder and its index path in a PagePreferences. The
     * path saved through savePath is stored with saveUrl, so those preference values are local
     * file paths.
     */
    static final class FilePageStore implements PageStore {

        private final File directory;

        private final PagePreferences preferences;

        FilePageStore(File directory,
                      PagePreferences preferences) {
            this.directory = Objects.requireNonNull(directory);
            this.preferences = Objects.requireNonNull(preferences);
        }

        @Override
        public File getDirectory() {
            return directory;
        }

        @Override
        public File getCachedFile() {
            // Gives null when the saved path no longer points to an existing file.
            // FilePageStore.fetchPage relies on this to decide whether to download again.
            final File file = new File(preferences.getSavedUrl());
            return file.exists() ? file : null;
        }

        @Override
        public void savePath(String url) {
            preferences.saveUrl(url);
        }

        @Override
        public Completable clearPage() {
            // Runs only when subscribed. It clears the saved path first and then deletes the whole
            // page folder.
            return Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    preferences.clearSavedUrl();
                    FileUtils2.delete(directory);
                }
            });
        }
    }

    /**
     * Persists one saved path for one page kind.
     */
    interface PagePreferences {
        String getSavedUrl();

        void saveUrl(String url);

        void clearSavedUrl();
    }

    /**
     * Pairs a page's folder with its saved index path. getCachedFile gives null when that path
     * does not exist on disk, and clearPage removes both.
     */
    interface PageStore {

        File getDirectory();

        void savePath(String path);

        File getCachedFile();

        Completable clearPage();
    }

}
