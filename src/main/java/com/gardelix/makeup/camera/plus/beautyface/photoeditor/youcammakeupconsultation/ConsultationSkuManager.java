/*
 * Downloads a brand's makeup SKUs and reports whether any are missing locally. A single server
 * check supplies the SKU metadata: a category-list request, then a user-stats request built from
 * its parameters, then SkuManager2.loadSkuUpdates for the brand names. That result is shared
 * through skuCache, so counting, update checks and downloading all read one fetch per manager
 * instance. downloadSkus works through the brand names one per round. For each name it looks up
 * that name's metadata in the shared result map and hands it to a SkuDownloadTask. The update
 * check ignores the fetched data and reads the local database once the fetch has finished.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.app.Activity;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI.TemplateNotFoundException;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.LuxuryStatusResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.Result;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuMetadataManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.setting.BrandStoreSettingDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.SkuDownloadUtils.SkuDownloadTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.EmptyChecker;
import com.pf.common.utility.ThrowableUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

public final class ConsultationSkuManager {

    /**
     * Holds the first Single built by fetchSkuStatus. That Single ends in cache(), so every
     * subscriber shares one run of the request chain and its result. Nothing in this class resets
     * the field, so the result lasts for the life of the instance.
     */
    private final AtomicReference<Single<Result<Map<String, Collection<SkuMetadata>>>>> skuCache = new AtomicReference<>();

    /**
     * Emits true when brand store settings are missing or any brand name has no stored metadata.
     * It emits only after the shared server fetch has produced its value.
     */
    SingleSource<Boolean> isSkuUpdateNeeded() {
        return hasPendingSkuDownloads();
    }

    /**
     * Gives the same answer as isSkuUpdateNeeded and shares its cached fetch.
     */
    SingleSource<Boolean> checkSkuUpdate() {
        return isSkuUpdateNeeded();
    }

    /** Nothing to download: the SKUs already stored for the brand languages are loaded. */
    static Completable initLocalCache() {
        // The SKU preparation itself is delegated to SkuManager2 through prepareSkuDownload, on
        // the app IO scheduler.
        return prepareSkuDownload();
    }

    /**
     * Counts how many SKU metadata entries the server result holds across all languages. For
     * example, a map of {A: 3 items, B: 2 items} gives 5. An entry listed under two languages is
     * counted twice, because the values go into a plain list.
     */
    Single<Integer> countSkuDownloads() {
        ConsultationModeUnit.logInfo("Test_Log", "start create consultation sku get download count single");
        // The first caller of getSkuCache starts the shared fetch; later callers reuse its result.
        return getSkuCache()
                .map(new Function<Result<Map<String, Collection<SkuMetadata>>>, Collection>() {
                    @Override
                    public Collection apply(Result<Map<String, Collection<SkuMetadata>>> result)
                            throws Exception {
                        ConsultationModeUnit.logInfo("Test_Log", "finish get sku metadata");
                        if (result.isPresent()) { // server has sku data
                            ConsultationModeUnit.logInfo("Test_Log", "finish get sku metadata, success");
                            final Collection<SkuMetadata> skus = new ArrayList<>();
                            for (Collection<SkuMetadata> values : result.get().values()) {
                                skus.addAll(values);
                            }
                            return skus;
                        } else if (result.getError() instanceof TemplateNotFoundException) {
                            ConsultationModeUnit.logInfo("Test_Log", "No sku in server, return empty list");
                            return Collections.emptyList();
                        } else { // sku request failed
                            ConsultationModeUnit.logInfo("Test_Log", "finish get sku metadata, failed");
                            // Any other error makes the count Single fail with the original cause.
                            throw ThrowableUtils.propagate(result.getError());
                        }
                    }
                })
                .map(new Function<Collection, Integer>() {
                    @Override
                    public Integer apply(Collection collection) throws Exception {
                        return collection.size();
                    }
                });
    }

    /**
     * Takes the brand names once, then runs one round per name until the queue is empty. For names
     * [A, B, C] there are three rounds, each polling one name and downloading its SKUs. The first
     * error ends the whole chain, and the remaining names are not tried. The chain is subscribed
     * on the IO scheduler. cache() makes later subscribers of the returned Completable share one
     * run instead of downloading again, though each subscriber still gets its own error log and
     * end log.
     */
    Completable downloadSkus(final Activity activity,
                             final ConsultationModeUnit.ConsultationCallback callback) {
        final Collection<String> languages = ConsultationModeUnit.getBrandNames();
        // The queue belongs to this call. Each round polls it, and the repeatUntil condition reads
        // it, so both must see the same instance.
        final Queue<String> queue = new ConcurrentLinkedQueue<>(languages);

        ConsultationModeUnit.logInfo("Test_Log", "start download sku");

        // With no brand names the method returns at once, and no server fetch is started.
        if (CollectionUtils.isEmpty(languages)) {
            // if languages are empty, skip to download sku
            return Completable.complete();
        }

        // one language is taken from the queue per round until the queue is drained
        return Single.fromCallable(new Callable<Queue>() {
                    @Override
                    public Queue call() throws Exception {
                        return toQueue(queue);
                    }
                })
                .flatMap((Function) new Function<Queue, SingleSource>() {
                    @Override
                    public SingleSource apply(Queue queue) throws Exception {
                        return downloadNextSku(activity, callback, queue);
                    }
                })
                .repeatUntil(queue::isEmpty)
                .ignoreElements().cache()
                .subscribeOn(Schedulers.io())
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        logSkuDownloadError(error);
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        logSkuDownloadEnd();
                    }
                });
    }

    /**
     * Turns one language's Completable into a Single that emits the queue. repeatUntil needs an
     * emitted element to count a finished round.
     */
    private SingleSource downloadNextSku(final Activity activity,
                                         final ConsultationModeUnit.ConsultationCallback callback,
                                         final Queue queue) throws Exception {
        return downloadNextLanguage(activity, callback, queue)
                .toSingleDefault(queue);
    }

    private static void logSkuDownloadError(Throwable error) throws Exception {
        ConsultationModeUnit.logInfo("Test_Log", "download sku failed", error);
    }

    private static void logSkuDownloadEnd() throws Exception {
        ConsultationModeUnit.logInfo("Test_Log", "download sku end");
    }

    /**
     * Each call consumes exactly one queue element before anything else happens. An empty name
     * ends the round without reading the shared result.
     */
    private Completable downloadNextLanguage(final Activity activity,
                                             final ConsultationModeUnit.ConsultationCallback callback,
                                             final Queue<String> queue) {
        final String language = queue.poll();
        if (EmptyChecker.isEmpty(language)) {
            // if language is empty, skip to download current language
            return Completable.complete();
        }

        // Every language reads the same cached result, so more languages do not cause more server
        // fetches.
        return getSkuCache()
                .flatMapCompletable(new Function<Result<Map<String, Collection<SkuMetadata>>>, CompletableSource>() {
                    @Override
                    public CompletableSource apply(Result<Map<String, Collection<SkuMetadata>>> result) throws Exception {
                        return downloadLanguage(language, activity, callback, result);
                    }
                });
    }

    /**
     * Looks up this language's metadata in the fetched map. A language that is absent or has an
     * empty collection completes without starting a task. Otherwise
     * SkuDownloadTask.download(false, callback) returns a future. Completable.fromFuture waits on
     * that future on the subscribing thread, which is the IO scheduler set in downloadSkus.
     */
    private static CompletableSource downloadLanguage(
            final String language,
            final Activity activity,
            final ConsultationModeUnit.ConsultationCallback callback,
            Result<Map<String, Collection<SkuMetadata>>> result)
            throws Exception {

        final Collection<SkuMetadata> skuMetadataCollection = result.get().get(language);

        if (CollectionUtils.isEmpty(skuMetadataCollection)) {
            return Completable.complete();
        }

        final SkuDownloadTask task = new SkuDownloadTask(activity, language, skuMetadataCollection);

        ConsultationModeUnit.logInfo("Test_Log", "start download sku in language " + language);
        return Completable.fromFuture(task.download(false, callback));
    }

    static Completable prepareSkuDownload() {
        return SkuManager2.getInstance().prepareSkus(ConsultationModeUnit.getBrandNames(), AppUtils.getIoScheduler());
    }

    /**
     * fetchSkuStatus() is called and logs on every call. compareAndSet stores its Single only
     * while the field is still null, so every caller receives the first stored Single, even when
     * called concurrently.
     */
    private Single<Result<Map<String, Collection<SkuMetadata>>>> getSkuCache() {
        skuCache.compareAndSet(null, fetchSkuStatus());
        return skuCache.get();
    }

    /**
     * The order is fixed: the category list must arrive first, because the user-stats request is
     * built from it. The final cache() is what lets skuCache hand one shared outcome to all
     * readers.
     */
    private static Single<Result<Map<String, Collection<SkuMetadata>>>> fetchSkuStatus() {

        ConsultationModeUnit.logInfo("Test_Log", "get status for checking sku status");
        return new NetworkRequests.DefaultRequest()
                .fetch()
                .flatMap((Function) new Function<CategoryListResponse, SingleSource>() {
                    @Override
                    public SingleSource apply(CategoryListResponse categoryListResponse)
                            throws Exception {
                        ConsultationModeUnit.logInfo("Test_Log", "finish get status from server, " +
                                "call  initConsultationSku to check sku update data");
                        return checkSkuUpdate(categoryListResponse);
                    }
                })
                .cache();
    }

    /**
     * Sends the user-stats request with the parameters carried by the category response, then
     * continues to initSkuData.
     */
    private static SingleSource checkSkuUpdate(final CategoryListResponse categoryListResponse) throws Exception {
        return new NetworkRequests.UserStatsRequest(categoryListResponse.getUserStatsParams())
                .fetch()
                .flatMap((Function) new Function<LuxuryStatusResponse, SingleSource>() {
                    @Override
                    public SingleSource apply(LuxuryStatusResponse userStatsResponse)
                            throws Exception {
                        return initSkuData(categoryListResponse, userStatsResponse);
                    }
                });
    }

    /**
     * The Single from SkuManager2.loadSkuUpdates becomes the final value held by skuCache: the
     * per-language SKU metadata for the brand names.
     */
    private static SingleSource initSkuData(CategoryListResponse categoryListResponse,
                                            LuxuryStatusResponse userStatsResponse) throws Exception {
        return SkuManager2.getInstance()
                .loadSkuUpdates(categoryListResponse, ConsultationModeUnit.getBrandNames());
    }

    /**
     * Emits true if the database has no brand store settings, or if any brand name has no stored
     * metadata for SkuManager2's feature types. For example, names [A, B] where only A has
     * metadata gives true. With settings present and no brand names, it gives false.
     */
    private SingleSource<Boolean> hasPendingSkuDownloads() {
        return getSkuCache()
                .map(new Function<Result<Map<String, Collection<SkuMetadata>>>, Boolean>() {
                    @Override
                    public Boolean apply(
                            Result<Map<String, Collection<SkuMetadata>>> result)
                            throws Exception {
                        return !BrandStoreSettingDao.hasSettings(YmkDatabase.getInstance()) ||
                                hasMissingSkuMetadata();
                    }

                    boolean hasMissingSkuMetadata() {
                        Collection<String> languages = ConsultationModeUnit.getBrandNames();
                        // Returns on the first name without metadata, so later names are not
                        // queried.
                        for (String language : languages) {
                            Collection<SkuMetadata> metadata =
                                    SkuMetadataManager.getSkuMetadata(SkuManager2.getFeatureTypeNames(), language);
                            if (CollectionUtils.isEmpty(metadata)) {
                                return true;
                            }
                        }

                        return false;
                    }
                });
    }

    /**
     * Returns the same queue it receives, so each round of downloadSkus works on the one shared
     * instance.
     */
    private static Queue toQueue(Queue queue) throws Exception {
        return queue;
    }

}
