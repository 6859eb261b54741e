/*
 * Downloads and serves a brand's promotion web page. If the current brand's promotion URL is an
 * action URL, a page key is taken from it. That key is sent in a style request, and the URL in the
 * returned ad-unit entry is downloaded and unzipped by WebPageManager.WebPageDownloader. The page
 * lands in a per-key folder under consultation_promotion_page in the download folder, and the
 * found index.html path is stored in QuickLaunchSettings2 under the same key. getPageFile reads
 * that path back. countPageDownloads reports 0 or 1 using the same URL test as the download.
 * downloadCachedPages treats every folder name found there as a page key and clears it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.AdUnitsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class PromotionPageManager {

    /**
     * When the promotion URL is not an action URL, the method completes at once and the callback
     * is never called. Otherwise the callback's onConfirmed runs only after the page has been
     * fetched or found in the cache.
     */
    static Completable downloadPromotionPages(
            final ConsultationModeUnit.ConsultationCallback callback) {
        final String url = ConsultationModeUnit.getCurrentBrand().getPromotionUrl();
        if (!ActionUrlHelper.isActionUrl(url)) {
            ConsultationModeUnit.logInfo("Test_Log", "download promotion page complete with empty result");
            return Completable.complete();
        }

        ConsultationModeUnit.logInfo("Test_Log", "start download promotion page");

        return downloadPageWithCallback(ActionUrlHelper.extractPageKey(url), callback)
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        logDownloadError(error);
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        logDownloadFinish();
                    }
                });
    }

    private static void logDownloadError(Throwable error) throws Exception {
        ConsultationModeUnit.logInfo("Test_Log", "download promotion page failed", error);
    }

    private static void logDownloadFinish() throws Exception {
        ConsultationModeUnit.logInfo("Test_Log", "download promotion page finish");
    }

    /**
     * Downloads a page by key without the promotion logging and with a callback that does nothing.
     */
    public static Completable downloadPage(String pageKey) {
        return downloadPageWithCallback(pageKey, ConsultationModeUnit.ConsultationCallback.NO_OP);
    }

    /**
     * The page record is always requested first, even when the page is already cached.
     * WebPageDownloader decides afterwards whether the folder and the saved index file make a new
     * download unnecessary.
     */
    private static Completable downloadPageWithCallback(final String pageKey,
                                                        final ConsultationModeUnit.ConsultationCallback callback) {
        return fetchPageUrl(pageKey)
                .flatMapCompletable(new Function<String, CompletableSource>() {
                    @Override
                    public CompletableSource apply(String url) throws Exception {
                        WebPageManager.PageStore store = getPageStore(pageKey);
                        return new WebPageManager.WebPageDownloader(pageKey, url, store)
                                .fetchPage()
                                .toCompletable()
                                .doOnComplete(new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        callback.onConfirmed();
                                    }
                                });
                    }
                });
    }

    /**
     * Returns the saved index file for the key, or null when that file is not on disk.
     */
    public static File getPageFile(String pageKey) {
        return getPageStore(pageKey).getCachedFile();
    }

    // Removes every downloaded promotion page together with its saved path.
    static Completable downloadCachedPages() {
        return Single.fromCallable(new Callable<List<String>>() {
                    @Override
                    public List<String> call() throws Exception {
                        final File folder = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page");

                        if (folder.exists()) {
                            // File.list() returns null on an I/O error. That case, a missing
                            // folder and an empty folder all give an empty list, and merging no
                            // Completables completes at once.
                            final String[] fileNames = folder.list();
                            if (fileNames != null && fileNames.length > 0) {
                                return Lists.newArrayList(fileNames);
                            }
                        }

                        return Collections.emptyList();
                    }
                })
                .flatMapCompletable(new Function<List<String>, CompletableSource>() {
                    @Override
                    public CompletableSource apply(List<String> files) throws Exception {
                        final List<Completable> completables = Lists.newArrayList();
                        for (String file : files) {
                            // Each folder name is reused as a page key. getPageStore then resolves
                            // the same folder and clears the saved path stored under that name.
                            completables.add(getPageStore(file).clearPage());
                        }

                        // Runs all the clears concurrently on the IO scheduler. The merged
                        // Completable fails if any one clear fails.
                        return Completable.merge(completables).subscribeOn(Schedulers.io());
                    }
                });
    }

    /**
     * The brand's promotion URL is read when the Single is subscribed, not when it is created. The
     * result is 1 exactly when downloadPromotionPages would start a download, and 0 otherwise.
     */
    static Single<Integer> countPageDownloads() {
        ConsultationModeUnit.logInfo("Test_Log", "start create promotion page download count single");
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                ConsultationModeUnit.logInfo("Test_Log", "promotion page download count single begin");
                final String url = ConsultationModeUnit.getCurrentBrand().getPromotionUrl();
                if (!ActionUrlHelper.isActionUrl(url)) {
                    ConsultationModeUnit.logInfo("Test_Log", "promotion page download count single return 0");
                    return 0;
                }

                ConsultationModeUnit.logInfo("Test_Log", "promotion page download count single return 1");
                return 1;
            }
        });
    }

    /**
     * Requests the ad-unit record for the key and keeps the URL of the entry stored under that
     * same key.
     */
    private static Single<String> fetchPageUrl(final String pageKey) {
        return requestPageRecord(pageKey)
                .map(new Function<AdUnitsResponse.AdUnitsMap, String>() {
                    @Override
                    public String apply(AdUnitsResponse.AdUnitsMap photoEditorConsultationAdResultItem) throws Exception {
                        return photoEditorConsultationAdResultItem.getEntry(pageKey).url;
                    }
                });
    }

    /**
     * Sends a one-key style request. observeOn moves the mapping and the download setup that
     * follow onto the IO scheduler.
     */
    public static Single<AdUnitsResponse.AdUnitsMap> requestPageRecord(String pageKey) {
        return new NetworkRequests.StyleRequest(ImmutableList.of(pageKey))
                .fetch()
                .observeOn(Schedulers.io());
    }

    /**
     * The folder path is the download folder plus /consultation_promotion_page/ plus the key, so
     * the key "spring" maps to .../consultation_promotion_page/spring. The saved path is read,
     * written and cleared under the same key, which keeps each folder paired with its own
     * preference entry.
     */
    private static WebPageManager.PageStore getPageStore(final String pageKey) {
        final File file = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page/" + pageKey);
        return new WebPageManager.FilePageStore(file, new WebPageManager.PagePreferences() {
            @Override
            public String getSavedUrl() {
                return QuickLaunchSettings2.getSavedUrl(pageKey);
            }

            @Override
            public void saveUrl(String url) {
                QuickLaunchSettings2.saveUrl(pageKey, url);
            }

            @Override
            public void clearSavedUrl() {
                QuickLaunchSettings2.clearSavedUrl(pageKey);
            }
        });
    }
}
