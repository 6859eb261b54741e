/*
 * Keeps the app's SKU catalogue as one lazily created singleton. It queries SKU metadata through
 * SkuRequestTask and the category list, downloads and unpacks SKU files, and records the results
 * in per-consultation partitions of SkuCacheManager; it also loads SKUs already stored in the
 * database into those partitions. Downloads pass through downloadSku, which for each SKU either
 * reuses a running chain or picks an update, download, download-and-process or report-ready chain;
 * unpacking and database work run one task at a time on unzipExecutor, in priority order. Many
 * entry points return a cancellation when downloads are blocked or when the request's consultation
 * key is no longer the current one. setLanguageSetting takes effect only before the first metadata
 * request or local load, which otherwise fixes the setting to SkuIds.EMPTY. The generic download,
 * the local load and the download callback are each held in an atomic reference, so only one of
 * each is current.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.cyberlink.beautycircle.model.Sku;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKDbTransaction;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.DbUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandStoreSetting;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.BuildMode;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.checks.Checks;
import com.pf.common.concurrent.ThreadAssert;
import com.pf.common.concurrent.ThreadFactoryBuilder;
import com.pf.common.debug.NotAnError;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.RxRunnables;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ConsultationModeHelper;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toaster;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BooleanSupplier;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

public final class SkuManager2 {
    /**
     * Placeholder metadata objects. The SkuMetadata overloads of isNoSku and isPerfect compare by
     * identity, so only these exact instances match there; another SkuMetadata with the same guid
     * matches only through the String overloads.
     */
    public static final SkuMetadata NO_SKU_METADATA = new SkuMetadata("NO_SKU_ID");
    public static final SkuMetadata PERFECT_METADATA = new SkuMetadata("Perfect");
    public static final SkuMetadata SKU_SET_METADATA = new SkuMetadata("SKU_SET_SKU_ID");

    /**
     * Static lock shared by raisePriority, parseSku and the queued-task cancellation in
     * currentGenericSkuCompletable. Holding it while taskQueue is drained and refilled means a
     * reorder and a new enqueue from parseSku never interleave.
     */
    private static final Object queueLock = new Object();

    /**
     * Guarded by languageLock. setLanguageSetting sets it at most once, and otherwise it is filled
     * with SkuIds.EMPTY on first use, so it is non-null once a query or local load has started.
     * Its hasMultiple() decides the single-language flag passed to request tasks.
     */
    private SkuIds languageSetting;
    /**
     * Guids sent as the guid set of the category-list request when a download asks for
     * forceRefresh. This is a plain ArrayList with no lock; addRequestedGuid may add duplicates,
     * setCurrentBrand does not.
     */
    final List<String> requestedGuids = new ArrayList<>();
    private final Object languageLock = new Object();
    private final Object readySkuLock = new Object();

    /**
     * A single thread at background priority, so work scheduled here runs one piece at a time. By
     * default the metadata requests and download chains of this class use it.
     */
    static final Scheduler downloadScheduler =
            Schedulers.from(Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setName(
                    "SkuManagerThread")
                    .setPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    .build()));

    /**
     * Non-null only while a generic download runs: initGenericSku installs it by compareAndSet and
     * its doFinally clears it. Downloads flagged as generic check isCancelled() on it at several
     * steps, so cancelling it stops them between steps.
     */
    private AtomicReference<SkuDownloadTask> genericSkuDownloader = new AtomicReference<>();
    /**
     * Callback for the current download run. downloadSkuByMetadata installs it by compareAndSet
     * and clears it when a run terminates, so overlapping runs share one callback and the first
     * run to end clears it.
     */
    private final AtomicReference<SkuDownloadCallback> metadataCallback = new AtomicReference<>();
    /**
     * Guids whose priority was raised before their unzip task was queued. Under queueLock,
     * parseSku removes a guid from here and queues its task as HIGH; cancelQueuedTasks drops the
     * guids it cancels.
     */
    final Set<String> pendingPriorityIds = new CopyOnWriteArraySet<>();

    /**
     * The last setting given to setSkuResponse; isSkuWithoutItems and containsItem scan its sku
     * items.
     */
    private BrandStoreSetting skuResponse = new BrandStoreSetting();
    /**
     * Link id chosen by setCurrentLinkKey. getEcLinkForGuid reads only the links under this id and
     * returns null while it is null.
     */
    private String currentLinkKey;

    /**
     * Callback used when the download toast is off, so downloadSkuByMetadata still has a callback
     * to install.
     */
    private static final SkuDownloadCallback NO_OP_CALLBACK = new SkuDownloadCallback() {
        @Override
        void onRequested(Collection<SkuMetadata> metadata) {

        }

        @Override
        void onDownloaded(String guid) {
        }
    };
    /**
     * uriMap, ecLinkMap and productPreviewMap are plain HashMaps, read and written only inside
     * synchronized methods of this instance.
     */
    private final Map<String, URI> uriMap = new HashMap<>();
    private final Map<String, Map<String, List<GetReplacedECLinkResponse.ECLinkItem>>> ecLinkMap = new HashMap<>();
    private final Map<String, Long> productPreviewMap = new HashMap<>();

    /**
     * Feature-type tasks for the local load, shared by every id's load. Elements come out in
     * PrioritizedTask order, and SkuTask equality ignores priority, so promotePriorityTask can
     * find a waiting task by guid and put it back as HIGH.
     */
    private final Queue<SkuTask> priorityQueue = new PriorityBlockingQueue<>();

    /**
     * Holds the loaded flag of the current local load. Resets replace the object instead of
     * clearing the flag, and a load marks the object it captured when it was built. A load that
     * finishes after a reset therefore does not mark the new state.
     */
    private final AtomicReference<LocalLoadState> localLoadState =
            new AtomicReference<>(new LocalLoadState());
    /**
     * The cached completable of the local load, whether in progress or finished; null means none
     * has been built. initLocalSkus shares it between callers, and initSkus, clearAll2 and
     * resetInstance set it back to null so a new load can be built.
     */
    private final AtomicReference<Completable> localLoadCompletable = new AtomicReference<>();
    /**
     * Every feature-type load reports a PendingDownload here. A ReplaySubject replays earlier
     * items, so waitForLocalSku still sees a type loaded before it subscribed. toSerialized
     * serializes onNext calls coming from several threads. clearAll2 swaps in a new subject and
     * completes the old one.
     */
    private final AtomicReference<Subject<PendingDownload>> localLoadSubject =
            new AtomicReference<>(ReplaySubject.<PendingDownload>create().toSerialized());

    /**
     * When true, initGenericSku returns a cancellation without starting. blockDownloadGenericSku
     * sets it true and allowDownloadGenericSku sets it false.
     */
    AtomicBoolean genericSkuAllowed = new AtomicBoolean(false);
    /**
     * When true, downloads, metadata downloads and local loads give CancellationException results
     * or errors. blockDownloadSku sets it and allowDownloadSku clears it.
     */
    private final AtomicBoolean skuDownloadBlocked = new AtomicBoolean(false);

    /**
     * Completed by the doFinally of the running generic download and then reset to null.
     * waitForGenericSku and currentGenericSkuCompletable wait on it, or complete at once when it
     * is null.
     */
    private final AtomicReference<Completable> genericSkuCompletion = new AtomicReference<>();

    /**
     * Subscribed sku ids per consultation key. isNotSubscribed treats a missing or empty list as
     * meaning every sku is subscribed.
     */
    private final Map<String, List<String>> subscribedIdsByKey = new ConcurrentHashMap<>();

    /**
     * Work queue of unzipExecutor. With no comparator, PriorityBlockingQueue needs Comparable
     * elements. raisePriority and cancelQueuedTasks cast every element to SkuDownloadTask2, and
     * parseSku and updateSku only submit SkuDownloadTask2 instances.
     */
    private static final BlockingQueue<Runnable> taskQueue = new PriorityBlockingQueue<>();
    /**
     * One core thread and one maximum thread, so queued unzip and database tasks run one at a
     * time, in the order taskQueue gives them. The queue is unbounded, so execute does not reject
     * a task because the queue is full.
     */
    private static final Executor unzipExecutor = new ThreadPoolExecutor(1, 1,
            0L, TimeUnit.MILLISECONDS, taskQueue,
            new ThreadFactoryBuilder().setName("SkuManagerUnzipThread")
                    .setPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    .build());

    /**
     * Holds one partition per consultation key, with the cached SkuInfo, downloaders and
     * processing chains; it is given this manager.
     */
    private final SkuCacheManager cacheManager = new SkuCacheManager(this);

    /**
     * Tracks whether an activity is resumed, so the progress toast only shows then. It only
     * receives events after the app registers the object returned by getLifecycleCallbacks.
     */
    static final LifecycleTracker lifecycleCallbacks = new LifecycleTracker();

    /**
     * Holder class: the JVM creates INSTANCE once, on first use of the holder, under
     * class-initialization locking.
     */
    private static class SingletonHolder {
        private static final SkuManager2 INSTANCE = new SkuManager2();
    }

    public static SkuManager2 getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private SkuManager2() {
    }

    /**
     * Returns the names of every FeatureType except UNDEFINED, in enum order. createLocalSkuQueue
     * uses them as the guids of the local-load tasks, so the local load proceeds type by type.
     */
    public static List<String> getFeatureTypeNames() {
        List<String> lists = new ArrayList<>();

        for(SkuBeautyMode.FeatureType featureType : SkuBeautyMode.FeatureType.values())
            if(featureType != SkuBeautyMode.FeatureType.UNDEFINED)
                lists.add(featureType.toString());

        return lists;
    }

    /**
     * Only the first call stores a setting; later calls keep the first one and only log. The check
     * and the store share languageLock with the lazy default in checkLanguageSetting, so a call
     * made after that default was applied is also ignored.
     */
    public void setLanguageSetting(SkuIds setting) {
        synchronized (languageLock) {
            if (languageSetting == null) {
                languageSetting = Checks.checkNotNull(setting);
            } else
                ConsultationModeUnit.logInfo("SkuManager", "Should not set languageSetting twice", new NotAnError());
        }
    }

    // Falls back to the default setting when none was set; resets the memory cache for a single default request
    private void checkLanguageSetting(Collection<String> guids) {
        synchronized (languageLock) {
            if (languageSetting == null) {
                ConsultationModeUnit.logInfo("SkuManager", "language is empty, set to default setting before query or download");
                languageSetting = SkuIds.EMPTY;
            }

            // Calls resetMemoryCache only when the setting is single-language and guids holds
            // exactly one id that SkuMetadataManager.containsDefault accepts. For example, a
            // request for that one id alone resets the cache manager, while two ids, or a
            // multi-language setting, leave the cache as it is.
            if (!languageSetting.hasMultiple() && !CollectionUtils.isEmpty(guids) && guids.size() == 1 && SkuMetadataManager.containsDefault(guids)) {
                resetMemoryCache();
            }
        }
    }

    /**
     * Applies the same lazy default as checkLanguageSetting, so calling it first also fixes the
     * setting to SkuIds.EMPTY. Callers pass its negation as the request tasks' single-language
     * flag.
     */
    private boolean isLanguageSupported() {
        synchronized (languageLock) {
            if (languageSetting == null) {
                ConsultationModeUnit.logInfo("SkuManager", "language is empty, set to default setting before query or download");
                languageSetting = SkuIds.EMPTY;
            }

            return languageSetting.hasMultiple();
        }
    }

    /** The icon of a SKU, as SkuManager.getIconUri finds it. */
    public String getIconPath(String skuGuid, boolean preferNetwork) {
        return getDefaultSkuManager().getIconUri(skuGuid, preferNetwork);
    }

    /** The cached SKU of the feature type that holds the shade (item); the white list does not narrow the cache lookup. */
    public SkuMetadata getShadeInfo(String type, String itemGuid, List<String> skuWhiteList) {
        return getSkuMetadata(type, itemGuid, false);
    }

    public void addRequestedGuid(String guid) {
        // Duplicates are kept; the list is later sent as it is with a forceRefresh category
        // request.
        requestedGuids.add(guid);
    }

    /** Makes the brand the one whose skus are requested, once, with the next category list. */
    public void setCurrentBrand(String brandGuid) {
        // The contains check here is the only guard against duplicates; addRequestedGuid does not
        // make it.
        if (!requestedGuids.contains(brandGuid)) {
            requestedGuids.add(brandGuid);
        }
    }

    /**
     * Starts one SkuRequestTask per id, each fetched with downloadScheduler and the current
     * consultation key, and merges them. Bundles complete in any order and are keyed by their
     * accountId, so the map does not follow the order of skuIds. An empty skuIds gives an empty
     * map, and an empty FileObj is still saved.
     */
    public Single<Result<Map<String, Collection<SkuMetadata>>>> requestSkusByTypes(CategoryListResponse categoryListResponse,
                                                                                   Collection<String> skuIds) {
        // Runs before the loop so that isLanguageSupported below already sees the lazy default,
        // and so that a lone default id resets the memory cache before any task starts.
        checkLanguageSetting(skuIds);
        final Collection<Single<Result<SkuRequestTask.SkuBundle>>> tasks = Lists.newArrayList();
        for (String skuId : skuIds) {
            Single<Result<SkuRequestTask.SkuBundle>> task =
                    SkuRequestTask.create(categoryListResponse, skuId, !isLanguageSupported(),
                            ConsultationModeHelper.getConsultationKey()).fetch(downloadScheduler);
            tasks.add(task);
        }

        // These side effects run once all tasks finish, successes and failures alike: the status
        // cache takes the category list and FileObj records the requested ids, before any failure
        // is turned into the result.
        return Single.merge(tasks).toList().map(
                results -> {
                    GenericSkuFlow.updateSkuStatusCache(categoryListResponse);
                    SkuMetadataManager.saveFileObj(new FileObj(skuIds));
                    return results;
                }).map(
                list -> {
                    Map<String, Collection<SkuMetadata>> result = new HashMap<>();
                    // The first failed bundle replaces the whole map with its error, and later
                    // bundles are not read. When two bundles share an accountId, the later one is
                    // kept.
                    for (Result<SkuRequestTask.SkuBundle> bundleResult : list) {
                        if (bundleResult.isPresent()) {
                            result.put(bundleResult.get().accountId, bundleResult.get().skus);
                        } else {
                            return new Result<Map<String, Collection<SkuMetadata>>>(bundleResult.getError());
                        }
                    }
                    return new Result<Map<String, Collection<SkuMetadata>>>(result);
                });
    }

    /**
     * Asks for the category list at HIGH priority under the current consultation key. It emits the
     * sku guids that GenericSkuFlow.fetchSkuIds derives from a config whose only guid is skuId.
     */
    public static Single<Collection<String>> querySkuGuids(String skuId) {
        final SkuRequestTask.SkuRequestConfig skuConfig =
                new SkuRequestTask.SkuRequestConfig.Builder()
                        .guids(Collections.singleton(skuId))
                        .priority(NetworkTaskManager.TaskPriority.HIGH)
                        .taskName(ConsultationModeHelper.getConsultationKey())
                        .build();
        return requestCategorySkus(skuConfig);
    }

    public Single<Result<Collection<SkuMetadata>>> requestSkuMetadataByGuids(Collection<String> skuIds,
                                                                           SkuDownloadConfig downloadConfig) {
        return this.requestSkuMetadataByGuids(skuIds, downloadConfig, downloadScheduler);
    }

    /**
     * The method can end in three different ways. A null collection gives a success carrying a
     * failed Result; an empty or all-invalid collection gives Single.error; otherwise the request
     * task's Result comes through. Invalid ids are logged and dropped: for example ['a', '', null]
     * logs 'a,,null' and queries only 'a'.
     */
    private Single<Result<Collection<SkuMetadata>>> requestSkuMetadataByGuids(Collection<String> skuIds,
                                                                            SkuDownloadConfig downloadConfig,
                                                                            Scheduler scheduler) {
        if (skuIds == null) {
            NullPointerException npe = new NullPointerException();
            Log.error("SkuManager", "requestSkuMetadataByGuids error", npe);
            ConsultationModeUnit.logInfo("SkuManager", "requestSkuMetadataByGuids error", npe);
            return Single.just(new Result<Collection<SkuMetadata>>(npe));
        }

        // checkLanguageSetting inspects the taskName, which is the consultation key. The memory
        // cache is therefore reset when that key is one that SkuMetadataManager.containsDefault
        // accepts and the setting is single-language.
        checkLanguageSetting(Collections.singleton(downloadConfig.taskName));

        // Collections2.filter returns a live view, so its size is recomputed from skuIds each time
        // it is read.
        Collection<String> validSkuIds = Collections2.filter(skuIds, SkuManager2::isValidGuid);
        if (validSkuIds.size() != skuIds.size()) {
            String idToString = Joiner.on(",").useForNull("null").join(skuIds);
            Log.error("SkuManager", "guids validate failed!", new Throwable(idToString));
            ConsultationModeUnit.logInfo("SkuManager", "guids validate failed!", new Throwable(idToString));
        }

        if (CollectionUtils.isEmpty(validSkuIds)) {
            IllegalArgumentException iae =
                    new IllegalArgumentException("empty guid collection");
            return Single.error(iae);
        }

        // Each branch below adds exactly one Single, so firstResult always picks that one result.
        Collection<Single<Result<Collection<SkuMetadata>>>> tasks = Lists.newArrayList();

        // The builder is not built here. fetchRemainingSkus sets fallbackGuids on this same
        // builder before building it, while the plain branch builds it with the empty fallback
        // set.
        SkuRequestTask.SkuRequestConfig.Builder skuRequestConfigBuilder =
                new SkuRequestTask.SkuRequestConfig.Builder()
                        .queryGuids(validSkuIds)
                        .fallbackGuids(Collections.emptySet())
                        .retryOnFailure(downloadConfig.retryOnFailure)
                        .priority(downloadConfig.priority)
                        .background(downloadConfig.background)
                        .wifiOnly(downloadConfig.wifiOnly)
                        .cacheEnabled(downloadConfig.cacheEnabled)
                        .silent(downloadConfig.silent)
                        .taskName(downloadConfig.taskName)
                        .tag(downloadConfig.tag)
                        .downloadTag(downloadConfig.downloadTag);
        // With forceRefresh, the category list for requestedGuids is fetched first. The metadata
        // request then carries, as fallback guids, the requested ids missing from that list.
        // Example: skuIds [a, b] and category skus [a] give fallbackGuids [b], while queryGuids
        // stay the valid ids [a, b].
        if (downloadConfig.forceRefresh) {
            SkuRequestTask.SkuRequestConfig categoryListRequest =
                    new SkuRequestTask.SkuRequestConfig.Builder()
                            .requestSetting(QuickLaunchPreferenceHelper.QuickLaunchSettings2.getRequestSetting())
                            .guids(requestedGuids)
                            .priority(downloadConfig.priority)
                            .taskName(downloadConfig.taskName)
                            .tag(downloadConfig.tag)
                            .downloadTag(downloadConfig.downloadTag)
                            .build();
            Single<Result<Collection<SkuMetadata>>> refreshRequest =
                    requestCategorySkus(categoryListRequest)
                            .flatMap(categorySkus ->
                                    fetchRemainingSkus(skuIds, skuRequestConfigBuilder, scheduler, categorySkus));
            tasks.add(refreshRequest);
        } else {
            // Without forceRefresh, a single request task fetches the metadata of the valid ids on
            // the given scheduler.
            tasks.add(new SkuRequestTask(skuRequestConfigBuilder.build()).fetch(scheduler).map(
                    SkuManager2::extractSkus));
        }

        // concat and toList wait for the one task, then firstResult unwraps the one-element list.
        return Single.concat(tasks)
                .toList()
                .map(SkuManager2::firstResult);

    }

    /**
     * TextUtils.isEmpty is true for null and for an empty string, so both are rejected.
     */
    private static boolean isValidGuid(String skuId) {
        return !TextUtils.isEmpty(skuId);
    }

    /**
     * Keeps the ids of skuIds, invalid ones included, that the category result does not list, and
     * sends them as fallback guids through the shared builder.
     */
    private static SingleSource<Result<Collection<SkuMetadata>>> fetchRemainingSkus(
            Collection<String> skuIds,
            SkuRequestTask.SkuRequestConfig.Builder tmplConfigBuilder,
            Scheduler scheduler,
            Collection<String> validCategorySkus) throws Exception {
        Collection<String> skuIdsInCategories = Collections2.filter(skuIds, skuId -> notContained(validCategorySkus, skuId));
        SkuRequestTask skuRequestTask = new SkuRequestTask(tmplConfigBuilder.fallbackGuids(skuIdsInCategories).build());
        return skuRequestTask
                .fetch(scheduler)
                .map(SkuManager2::extractFilteredSkus);
    }

    private static boolean notContained(Collection<String> categorySkus, String skuId) {
        return !categorySkus.contains(skuId);
    }

    /**
     * Turns a bundle result into its sku collection, or into a failed Result carrying the same
     * error; it does the same as extractSkus.
     */
    private static Result<Collection<SkuMetadata>> extractFilteredSkus(Result<SkuRequestTask.SkuBundle> skuBundleResult) throws Exception {
        if (!skuBundleResult.isPresent()) {
            return new Result<Collection<SkuMetadata>>(skuBundleResult.getError());
        } else {
            return new Result<Collection<SkuMetadata>>(skuBundleResult.get().skus);
        }
    }

    private static Result<Collection<SkuMetadata>> extractSkus(Result<SkuRequestTask.SkuBundle> skuBundleResult) throws Exception {
        if (!skuBundleResult.isPresent()) {
            return new Result<Collection<SkuMetadata>>(skuBundleResult.getError());
        } else {
            return new Result<Collection<SkuMetadata>>(skuBundleResult.get().skus);
        }
    }

    /**
     * Reads index 0 without a size check; requestSkuMetadataByGuids always supplies exactly one
     * element.
     */
    private static Result<Collection<SkuMetadata>> firstResult(List<Result<Collection<SkuMetadata>>> requestResults) throws Exception {
        return requestResults.get(0);
    }

    /**
     * A null response, or a refusal by the gates, gives a one-item observable with a failed Result
     * instead of an error. Otherwise, if no generic download is installed, a new SkuDownloadTask
     * is installed and the local load for the taskName runs before the task's downloadObservable.
     * If a download was already running, its downloadObservable is returned and no new load
     * starts.
     */
    Observable<Result<String>> initGenericSku(CategoryListResponse categoryListResponse,
                                              SkuDownloadConfig downloadConfig) {
        if (categoryListResponse == null) {
            NullPointerException npe = new NullPointerException();
            Log.error("SkuManager", "initGenericSku error", npe);
            ConsultationModeUnit.logInfo("SkuManager", "initGenericSku error", npe);
            return Observable.just(new Result<String>(npe));
        }

        // The call is refused when genericSkuAllowed is true, when all downloads are blocked, or
        // when the tag is not the current consultation key.
        if (genericSkuAllowed.get() || isSkuDownloadBlocked() || isOtherConsultation(downloadConfig.tag)) {
            Log.debug("SkuManager", "ignore sku download, cancel download sku directly.");
            return Observable.just(new Result<String>(new CancellationException()));
        }

        // Runs before the SkuDownloadTask is built, so its single-language flag sees the lazy
        // default.
        checkLanguageSetting(Collections.singleton(downloadConfig.taskName));
        Log.debug("SkuManager", "start download generic sku flow");

        // Read before the exchange: when the exchange fails, this is the task that is already
        // running. The SkuDownloadTask passed to the exchange is built on every call that reaches
        // here, and is dropped when a task is already installed.
        SkuDownloadTask skuDownloadTask = this.genericSkuDownloader.get();
        if (genericSkuDownloader.compareAndSet(
                null,
                new SkuDownloadTask(this, categoryListResponse, downloadConfig, !isLanguageSupported()))) {

            // cs is stored only if no completion is stored yet, but doFinally completes it either
            // way.
            final CompletableSubject cs = CompletableSubject.create();
            genericSkuCompletion.compareAndSet(null, cs);
            // initLocalSkus returns the shared cached load, so a local load that is already done
            // or in flight is not repeated before the download starts.
            return initLocalSkus(Collections.singleton(downloadConfig.taskName), downloadConfig.tag)
                    .andThen(
                            genericSkuDownloader.get().downloadObservable.doFinally(
                                    () -> {
                                        // Completing cs first releases the waiters in
                                        // waitForGenericSku and currentGenericSkuCompletable.
                                        // Clearing both references then lets the next
                                        // initGenericSku start a fresh download.
                                        cs.onComplete();
                                        genericSkuDownloader.set(null);
                                        genericSkuCompletion.set(null);
                                    }));
        }
        return skuDownloadTask.downloadObservable;
    }

    /** Downloads the generic SKUs of the category list; see initGenericSku. */
    public Observable<Result<String>> download(CategoryListResponse categoryListResponse, SkuDownloadConfig downloadConfig) {
        return initGenericSku(categoryListResponse, downloadConfig);
    }

    /**
     * Builds a config with HIGH priority and the builder's other defaults, and copies the varargs
     * array into a list.
     */
    public Observable<Result<String>> downloadSkuByGuids(String... skuGUIDs) {
        SkuDownloadConfig downloadConfig =
                new SkuDownloadConfig.SkuDownloadConfigBuilder().setPriority(NetworkTaskManager.TaskPriority.HIGH).build();
        List<String> skuGUIDList = Lists.newArrayList(skuGUIDs);
        return downloadSkuByGuids(skuGUIDList, downloadConfig);
    }

    public Observable<Result<String>> downloadSkuByGuids(SkuDownloadConfig config, String... skuGuids) {
        List<String> skuGuidList = Lists.newArrayList(skuGuids);
        return downloadSkuByGuids(skuGuidList, config);
    }

    public Observable<Result<String>> downloadSkuByGuids(Collection<String> skuGUIDs) {
        SkuDownloadConfig downloadConfig =
                new SkuDownloadConfig.SkuDownloadConfigBuilder().setPriority(NetworkTaskManager.TaskPriority.HIGH).build();

        return downloadSkuByGuids(skuGUIDs, downloadConfig);
    }

    /** Downloads the SKUs of the given guids (those of SKU sets). */
    public Observable<Result<String>> downloadSkuSets(Collection<String> skuGuids, SkuDownloadConfig config) {
        return downloadSkuByGuids(skuGuids, config);
    }

    /**
     * Entry point for downloads by guid. A null collection, a block, or a tag that is not the
     * current consultation key each give a one-item failed Result. Otherwise metadata is queried
     * and every sku is downloaded on the io scheduler. An empty or all-invalid guid list instead
     * ends the observable with an IllegalArgumentException error.
     */
    public Observable<Result<String>> downloadSkuByGuids(Collection<String> skuGUIDs, SkuDownloadConfig downloadConfig) {
        if (skuGUIDs == null) {
            NullPointerException npe = new NullPointerException();
            Log.error("SkuManager", "downloadSkuByGuids error", npe);
            ConsultationModeUnit.logInfo("SkuManager", "downloadSkuByGuids error", npe);
            return Observable.just(new Result<String>(npe));
        }

        if (isSkuDownloadBlocked() || isOtherConsultation(downloadConfig.tag)) {
            Log.debug("SkuManager", "ignore sku download, cancel download sku directly.");
            return Observable.just(new Result<String>(new CancellationException()));
        }

        Log.debug("SkuManager", "begin query deeplink sku " + skuGUIDs);


        // The query and the download steps that take a scheduler run on the io pool, not on the
        // single SkuManagerThread that downloadScheduler uses.
        final Scheduler generalScheduler = Schedulers.io();
        return this.requestSkuMetadataByGuids(skuGUIDs, downloadConfig, generalScheduler)
                .toObservable()
                .compose(value ->
                        this.composeDownload(skuGUIDs, downloadConfig, generalScheduler, value));
    }

    private ObservableSource<Result<String>> composeDownload(Collection<String> skuIds,
                                                             SkuDownloadConfig downloadConfig,
                                                             Scheduler generalScheduler,
                                                             Observable<Result<Collection<SkuMetadata>>> queryResults) {
        return queryResults.flatMap(result -> this.downloadQueriedResult(skuIds, downloadConfig, generalScheduler, result));
    }

    /**
     * A failed query becomes one failed Result. A successful one downloads every returned sku with
     * fullRetry false, so out-of-date skus are refused.
     */
    private ObservableSource<Result<String>> downloadQueriedResult(Collection<String> skuIds,
                                                                   SkuDownloadConfig downloadConfig,
                                                                   Scheduler generalScheduler,
                                                                   Result<Collection<SkuMetadata>> result) throws Exception {
        if (!result.isPresent()) {
            return Observable.just(new Result<String>(result.getError()));
        } else {
            Log.debug("SkuManager", "begin download deeplink sku " + skuIds);
            return this.downloadSkuByMetadata(result.get(), downloadConfig, false, generalScheduler);
        }
    }

    /**
     * The invalidation runs at subscription, not when the observable is built, and then each sku
     * is emitted. With a featureType, the whole list is collected and sorted before the first
     * emission, with skus of that type first; with null, the input order is kept.
     */
    private Observable<SkuMetadata> prepareSkus(
            Collection<SkuMetadata> skuMetadatas,
            SkuBeautyMode.FeatureType featureType,
            boolean fullRetry,
            String consultationKey) {
        Observable<SkuMetadata> skuObservable = Observable.fromCallable(() -> {
            cacheManager.getPartition(consultationKey).invalidate(skuMetadatas, fullRetry);
            return skuMetadatas;
        }).flatMap(skuMetadatas1 -> Observable.fromIterable(skuMetadatas));
        return featureType != null
                ? skuObservable.sorted((skuMetadata1, skuMetadata2) ->
                        compareByFeatureType(featureType, skuMetadata1, skuMetadata2))
                : skuObservable;
    }

    // Skus of the given feature type are sorted first
    private static int compareByFeatureType(SkuBeautyMode.FeatureType featureType, SkuMetadata skuMetadata1, SkuMetadata skuMetadata2) {
        // Returns -1 when only the first sku has the type, +1 when only the second has it, and 0
        // when both or neither have it. With LIPSTICK, a pair (LIPSTICK, other type) gives -1, so
        // the lipstick sorts first, and two skus of other types give 0. The type string is
        // compared ignoring case.
        int result = 0;
        if(featureType.toString().equalsIgnoreCase(skuMetadata1.getType()))
            result--;
        if(featureType.toString().equalsIgnoreCase(skuMetadata2.getType()))
            result++;
        return result;
    }

    /**
     * Wraps validateSku so it can be used in Observable.map.
     */
    private io.reactivex.functions.Function<SkuMetadata, Result<SkuMetadata>> skuValidator(boolean isGenericSku, boolean fullRetry) {
        return skuMetadata -> this.validateSku(fullRetry, isGenericSku, skuMetadata);
    }

    /**
     * An out-of-date sku fails first, before any cancellation check. A cancelled generic task
     * turns the sku into a CancellationException Result only when isGenericSku is set; when no
     * generic task is installed, the sku passes.
     */
    private Result<SkuMetadata> validateSku(boolean fullRetry, boolean isGenericSku, SkuMetadata skuMetadata) throws Exception {
        if (isOutOfDate(skuMetadata, fullRetry)) {
            ConsultationModeUnit.logInfo("SkuManager", "sku " + skuMetadata.getGuid() + " out od date");
            return new Result<SkuMetadata>(new YMKNetworkAPI.TemplateOutOfDateException());
        } else if (isGenericSku) {
            SkuDownloadTask skuDownloadTask = this.genericSkuDownloader.get();
            if (skuDownloadTask != null && skuDownloadTask.isCancelled()) {
                ConsultationModeUnit.logInfo("SkuManager", "sku  download canceled");
                return new Result<SkuMetadata>(new CancellationException());
            }
        }
        return new Result<>(skuMetadata);
    }

    public Observable<Result<String>> downloadSkuByMetadata(Collection<SkuMetadata> skuMetadatas,
                                                            SkuDownloadConfig downloadConfig) {
        return this.downloadSkuByMetadata(skuMetadatas, downloadConfig, false);
    }

    public Observable<Result<String>> downloadSkuByMetadata(Collection<SkuMetadata> skuMetadatas,
                                                            SkuDownloadConfig downloadConfig,
                                                            boolean fullRetry) {
        return this.downloadSkuByMetadata(skuMetadatas, downloadConfig, fullRetry, downloadScheduler);
    }

    /**
     * For each sku, validates it, then hands it to downloadSku, which returns a shared chain.
     * flatMap subscribes to the chains together, so results arrive in completion order, not input
     * order. Each chain type built in downloadSku ends in onErrorReturn, so a download failure
     * arrives as a failed Result. A null collection or a refused gate gives one failed Result.
     */
    private Observable<Result<String>> downloadSkuByMetadata(final Collection<SkuMetadata> skuMetadatas,
                                                             final SkuDownloadConfig downloadConfig,
                                                             final boolean fullRetry,
                                                             final Scheduler scheduler) {
        Log.debug("SkuManager", "begin download sku by metadata");

        if (skuMetadatas == null) {
            NullPointerException npe = new NullPointerException();
            Log.error("SkuManager", "downloadSkuByMetadata error", npe);
            ConsultationModeUnit.logInfo("SkuManager", "downloadSkuByMetadata error", npe);
            return Observable.just(new Result<String>(npe));
        }

        if (isOtherConsultation(downloadConfig.tag) || isSkuDownloadBlocked()) {
            return Observable.just(new Result<String>(new CancellationException()));
        }

        // The taskName is the key of the cache partition and of the stored files for this run.
        final String consultationKey = downloadConfig.taskName;

        // compareAndSet keeps an existing callback from an overlapping run, and onRequested below
        // adds this run's ids to it. The callback learns about the skus when this method is
        // called, before anyone subscribes.
        metadataCallback.compareAndSet(null, createDownloadCallback(consultationKey));
        SkuDownloadCallback callback = metadataCallback.get();
        // The null check covers a callback that another run cleared between the exchange and this
        // read.
        if (callback != null) {
            callback.onRequested(skuMetadatas);
        }

        // The partition must exist before prepareSkus invalidates entries in it and before
        // downloadSku reads it.
        cacheManager.ensurePartitions(Collections.singleton(consultationKey));

        // LIPSTICK skus are sorted to the front, so their chains start first.
        return this
                .prepareSkus(
                        skuMetadatas,
                        SkuBeautyMode.FeatureType.LIPSTICK,
                        fullRetry,
                        consultationKey)
                .subscribeOn(scheduler)
                .map(this.skuValidator(fullRetry, fullRetry))
                .flatMap((skuMetadata) ->
                        this.downloadSku(downloadConfig,
                                fullRetry,
                                consultationKey,
                                scheduler,
                                skuMetadata))
                .doOnNext(skuGuid -> {
                    // Only successful results reach the callback, so failed skus never advance the
                    // progress count.
                    this.onSkuResult(skuGuid);
                })
                .doAfterTerminate(() -> {
                    // Runs when this run terminates, even if another run still uses the same
                    // callback. doAfterTerminate does not run when the subscription is disposed.
                    this.clearMetadataCallback();
                });
    }

    /**
     * Decides for each sku how it reaches a ready state. Everything after the cancellation checks
     * runs under readySkuLock, so two requests for the same guid cannot both miss the processing
     * map and start two chains; the second request gets the first one's cached chain.
     */
    private ObservableSource<Result<String>> downloadSku(SkuDownloadConfig skuDownloadConfig,
                                                         boolean isGenericSku,
                                                         String consultationKey,
                                                         Scheduler scheduler,
                                                         Result<SkuMetadata> skuMetaData)
            throws Exception {
        // A failed validation passes its error through unchanged; a tag that is no longer the
        // current consultation turns into a cancellation.
        if (!skuMetaData.isPresent()) {
            return Observable.just(new Result<String>(skuMetaData.getError()));
        } else if (isOtherConsultation(skuDownloadConfig.tag)) {
            return Observable.just(new Result<String>(new CancellationException()));
        }
        SkuMetadata sku = skuMetaData.get();
        if (isGenericSku) {
            SkuDownloadTask skuDownloadTask = this.genericSkuDownloader.get();
            if (skuDownloadTask != null && skuDownloadTask.isCancelled()) {
                Log.debug("SkuManager", "generic sku been canceled, cancel downlaod sku " + sku.getGuid());
                return Observable.just(new Result<String>(new CancellationException()));
            }
        }
        synchronized (readySkuLock) {
            Log.debug("SkuManager", "begin check if sku " + sku.getGuid() + " is ready");
            SkuCacheManager.Partition partition = cacheManager.getPartition(consultationKey);
            // A downloader that is still registered means a download is running; a HIGH request
            // cancels its unfinished part before the checks below.
            SkuDownloader downloader = partition.getDownloader(sku.getGuid());
            if (downloader != null) {
                Log.debug("SkuManager", sku.getGuid() + " is downloading");
                if (skuDownloadConfig.priority == NetworkTaskManager.TaskPriority.HIGH) {
                    downloader.cancelUnfinished();
                }
            }
            // A chain already in progress is returned as it is, so the caller shares its result. A
            // HIGH request also moves its unzip task forward, or records the guid in
            // pendingPriorityIds.
            Observable<Result<String>> processing = partition.getProcessing(sku.getGuid());
            if (processing != null) {
                Log.debug("SkuManager", sku.getGuid() + " is processing");
                if (skuDownloadConfig.priority == NetworkTaskManager.TaskPriority.HIGH) {
                    raisePriority(sku.getGuid());
                }
                return processing;
            }
            // A ready sku returns its guid at once; for generic downloads it is also recorded as a
            // generic sku in the partition.
            boolean isSKUReady = partition.isReady(sku);
            Log.debug("SkuManager", "finish check if sku " + sku.getGuid() + " is ready");
            ConsultationModeUnit.logInfo("SkuManager", "sku is ready=" + isSKUReady);
            if (isSKUReady) {
                if (isGenericSku) {
                    partition.addGeneric(sku);
                }
                ConsultationModeUnit.logInfo("SkuManager", "return  sku " + sku.getGuid() + " is ready");
                return Observable.just(new Result<>(sku.getGuid()));
            }

            // The chain is chosen in this order. isJustUpdate applies when all files are ready;
            // isJustDownload when a stored row exists, none of its files are ready and test mode
            // is off; isNeedDownloadAndProcess follows its database checks. Otherwise the sku is
            // only reported ready from what is on disk.
            Observable<Result<String>> sourceChain;
            if (isJustUpdate(sku, consultationKey)) {
                ConsultationModeUnit.logInfo("SkuManager", "isJustUpdate id: " + sku.getGuid());
                sourceChain = this.chainUpdate(sku, skuDownloadConfig.priority, isGenericSku,
                        skuDownloadConfig, scheduler);
            } else if (isJustDownload(sku, consultationKey)) {
                ConsultationModeUnit.logInfo("SkuManager", "isJustDownload id: " + sku.getGuid());
                // The downloader is registered before the chain runs, so a later request finds it;
                // chainDownload's doFinally removes it again.
                SkuDownloader newDownloader = new SkuDownloader(sku, consultationKey, skuDownloadConfig);
                partition.putDownloader(sku.getGuid(), newDownloader);
                sourceChain = this.chainJustDownload(sku, newDownloader.download(), skuDownloadConfig);
            } else if( isNeedDownloadAndProcess(sku, consultationKey)) {
                ConsultationModeUnit.logInfo("SkuManager", "isNeedDownloadAndProcess id: " + sku.getGuid());
                SkuDownloader newDownloader = new SkuDownloader(sku, consultationKey, skuDownloadConfig);
                partition.putDownloader(sku.getGuid(), newDownloader);
                sourceChain = this.chainDownloadAndProcess(
                        sku,
                        newDownloader.download(),
                        skuDownloadConfig.priority,
                        isGenericSku,
                        skuDownloadConfig,
                        scheduler);
            } else {
                ConsultationModeUnit.logInfo("SkuManager", "chainReportReady id: " + sku.getGuid());
                sourceChain = this.chainReportReady(sku, skuDownloadConfig);
            }

            // doAfterTerminate removes the processing entry, so a later request checks readiness
            // afresh. cache() makes the chain run once, on first subscription, and replay its
            // result to every later subscriber that got it from the map.
            Observable<Result<String>> chain = sourceChain.doAfterTerminate(() -> {
                        removeProcessing(partition, sku);
                    }
            )
                    .cache();
            partition.putProcessing(sku.getGuid(), chain);

            return chain;
        }
    }

    private void onSkuResult(Result<String> result) throws Exception {
        SkuDownloadCallback callback = metadataCallback.get();
        if (callback != null && result.isPresent()) {
            callback.onDownloaded(result.get());
        }
    }

    private void clearMetadataCallback() throws Exception {
        metadataCallback.set(null);
    }

    private static void removeProcessing(SkuCacheManager.Partition partition, SkuMetadata skuMetadata) throws Exception {
        partition.removeProcessing(skuMetadata.getGuid());
    }

    /**
     * Drains the whole queue and puts every task back, replacing a task of this guid with a HIGH
     * copy. When no queued task matches, because the task is not queued yet or is already running,
     * the guid goes into pendingPriorityIds so that parseSku queues it as HIGH.
     */
    private void raisePriority(String guid) {
        synchronized (queueLock) {
            boolean found = false;
            Collection<Runnable> tasks = new ArrayList<>();
            taskQueue.drainTo(tasks);
            for (Runnable runnable : tasks) {
                // The cast holds because parseSku and updateSku only queue SkuDownloadTask2
                // instances.
                SkuDownloadTask2 task = (SkuDownloadTask2) runnable;
                if (TextUtils.equals(task.getMetadata().getGuid(), guid)) {
                    SkuDownloadTask2 priorTask = SkuDownloadTask2.withPriority(task, NetworkTaskManager.TaskPriority.HIGH);
                    taskQueue.offer(priorTask);
                    found = true;
                } else {
                    taskQueue.offer(task);
                }
            }
            if (!found) {
                pendingPriorityIds.add(guid);
            }
        }
    }

    /**
     * True only when a stored BrandStoreSetting row exists for the guid and key, none of that
     * stored copy's files are ready, and sku test mode is off. No stored row means false.
     */
    private static boolean isJustDownload(SkuMetadata skuMetadata, String consultationKey) {
        Log.debug("SkuManager", "check sku " + skuMetadata.getGuid() + " just need download");
        SkuMetadata oldSkuMetadata = SkuDaos.BrandStoreSettingDao.get(YmkDatabase.readableDatabase(), skuMetadata.getGuid(), consultationKey);
        if (oldSkuMetadata == null) {
            return false;
        }

        return !SkuDownloader.hasAnyReady(oldSkuMetadata, consultationKey) &&
                !QuickLaunchPreferenceHelper.QuickLaunchSettings2.isSkuTestMode();
    }

    /**
     * Same rule as the database form, but the stored copy comes from the map preloaded for the
     * whole id, so there is no database read per sku.
     */
    private static boolean isJustDownload(SkuMetadata skuMetadata, Map<String, SkuMetadata> skuMetadataMap, String consultationKey) {
        final SkuMetadata oldSkuMetadata = skuMetadataMap.get(skuMetadata.getGuid());
        if (oldSkuMetadata == null) {
            return false;
        } else {
            return !SkuDownloader.hasAnyReady(oldSkuMetadata, consultationKey) &&
                    !QuickLaunchPreferenceHelper.QuickLaunchSettings2.isSkuTestMode();
        }
    }

    /**
     * True when every download type of the sku is ready on disk, so only the database update is
     * needed.
     */
    public static boolean isJustUpdate(SkuMetadata skuMetadata, String consultationKey) {
        return SkuDownloader.isAllReady(skuMetadata, consultationKey);
    }

    private static boolean isNeedDownloadAndProcess(SkuMetadata skuMetadata, String consultationKey) {
        // Check from local database
        if (!SkuDaos.BrandStoreSettingDao.contains(YmkDatabase.readableDatabase(), skuMetadata.getGuid(), consultationKey) &&
                !SkuDownloader.hasAnyReady(skuMetadata, consultationKey)) {
            // Reached only when there is no stored row and no file is ready. Example: a guid with
            // two palettes gives false, so downloadSku falls through to reporting it ready; no
            // palettes and no patterns give true; no palettes but one pattern give false. A stored
            // row or any ready file gives true below.
            if (PanelDataCenter.getPaletteIdsForSku(skuMetadata.getGuid(), new ItemSubType[0]).size() != 0) {
                return false;
            }

            return YmkDatabaseQuery.PatternInfoDao.getBySkuGuid(
                    YmkDatabase.readableDatabase(), skuMetadata.getGuid()).size() == 0;
        }

        return true;
    }

    /**
     * Simpler rule for the local load: true when the preloaded map holds the guid or any file is
     * ready. checkLocalSkuReady treats true as not ready.
     */
    private static boolean isNeedDownloadAndProcess(SkuMetadata skuMetadata, Map<String, SkuMetadata> skuMetadataMap, String consultationKey) {
        return skuMetadataMap.containsKey(skuMetadata.getGuid()) || SkuDownloader.hasAnyReady(skuMetadata, consultationKey);
    }

    /**
     * Emits one Result built from the requested sku, not from the downloaded value. doFinally
     * unregisters the downloader on success, error or dispose, so the next downloadSku does not
     * see a finished download as running. Errors are logged and passed on.
     */
    private ObservableSource<Result<SkuMetadata>> chainDownload(SkuMetadata sku, Single<SkuMetadata> skuMetaData, String consultationKey, Scheduler scheduler) {
        return skuMetaData
                .observeOn(scheduler)
                .doFinally(() -> onChainDownloadFinally(consultationKey, sku))
                .map(skuMetadata2 -> wrapResult(sku, skuMetadata2))
                .doOnSuccess(result -> logDownloadSuccess(sku, result))
                .doOnError(throwable -> logDownloadFailure(sku, throwable))
                .toObservable();
    }

    private void onChainDownloadFinally(String consultationKey, SkuMetadata sku) throws Exception {
        SkuCacheManager.Partition partition = cacheManager.getPartition(consultationKey);
        ConsultationModeUnit.logInfo("SkuManager", "chainDownload#doFinally");
        partition.removeDownloader(sku.getGuid());
    }

    /**
     * Ignores the downloaded metadata and returns the requested sku, so later steps keep the
     * object the caller passed in.
     */
    private static Result<SkuMetadata> wrapResult(SkuMetadata sku, SkuMetadata skuMetadata)
            throws Exception {
        return new Result<>(sku);
    }

    private static void logDownloadSuccess(SkuMetadata sku, Result<SkuMetadata> result)
            throws Exception {
        ConsultationModeUnit.logInfo("SkuManager", "download sku success " + sku.getGuid());
    }

    private static void logDownloadFailure(SkuMetadata sku, Throwable throwable) throws Exception {
        ConsultationModeUnit.logInfo("SkuManager", "download sku failed " + sku.getGuid());
    }

    /**
     * First reports the stored copy ready, with the request's custom info and flag copied onto it,
     * so the memory cache holds the stored version while the new files download. It then downloads
     * on downloadScheduler and ends with the requested guid. Errors become a failed Result.
     */
    private Observable<Result<String>> chainJustDownload(SkuMetadata sku,
                                                         Single<SkuMetadata> skuMetaData,
                                                         SkuDownloadConfig downloadConfig) {
        String consultationKey = downloadConfig.taskName;
        SkuMetadata localSku = SkuDaos.BrandStoreSettingDao.get(YmkDatabase.readableDatabase(), sku.getGuid(), consultationKey);
        if (localSku != null) {
            localSku.setCustomInfo(sku.getCustomInfo());
            localSku.setCustomFlag(sku.getCustomFlag());
        }
        // flatMap runs the download whatever the report Result was, because
        // chainDownloadAfterReport does not read it.
        return chainReportReady(localSku, downloadConfig)
                .flatMap(result ->
                        chainDownloadAfterReport(sku,
                                skuMetaData,
                                downloadConfig,
                                result))
                .map(SkuManager2::toGuidResult)
                .onErrorReturn(SkuManager2::onChainJustDownloadError);
    }

    private ObservableSource<Result<SkuMetadata>> chainDownloadAfterReport(SkuMetadata sku, Single<SkuMetadata> skuMetaData,
                                                                           SkuDownloadConfig downloadConfig,
                                                                           Result<String> skuResult)
            throws Exception {
        String consultationKey = downloadConfig.taskName;
        // Always uses downloadScheduler, whatever scheduler the caller of downloadSku passed.
        return chainDownload(sku, skuMetaData, consultationKey, downloadScheduler);
    }

    /**
     * Expects a present Result; chainDownload only emits present ones.
     */
    private static Result<String> toGuidResult(Result<SkuMetadata> skuMetaData)
            throws Exception {
        return new Result<>(skuMetaData.get().getGuid());
    }

    private static Result<String> onChainJustDownloadError(Throwable t) throws Exception {
        ConsultationModeUnit.logInfo("SkuManager", "chainJustDownload", t);
        return new Result<String>(t);
    }

    /**
     * Downloads, then parses or updates on unzipExecutor, then returns to the scheduler.
     * Single.fromObservable works because chainDownload emits exactly one item or an error. Any
     * error, cancellations included, becomes a failed Result.
     */
    private Observable<Result<String>> chainDownloadAndProcess(SkuMetadata sku,
                                                               Single<SkuMetadata> skuMetaData,
                                                               NetworkTaskManager.TaskPriority priority, boolean isGenericSku,
                                                               SkuDownloadConfig downloadConfig,
                                                               Scheduler scheduler) {
        return Single.fromObservable(
                    this.chainDownload(sku,
                            skuMetaData,
                            downloadConfig.taskName,
                            scheduler))
                .flatMap(skuMetadata ->
                        this.processDownloaded(priority,
                                isGenericSku,
                                downloadConfig,
                                skuMetadata))
                .observeOn(scheduler)
                .doOnSuccess(result -> logProcessSuccess(sku, result))
                .onErrorReturn(SkuManager2::onChainDownloadAndProcessError)
                .toObservable();
    }

    private SingleSource<Result<String>> processDownloaded(NetworkTaskManager.TaskPriority priority,
                                                           boolean isGenericSku,
                                                           SkuDownloadConfig downloadConfig,
                                                           Result<SkuMetadata> skuMetaData)
            throws Exception {
        // chainDownload builds every item with wrapResult, which is always present, so get() has a
        // value.
        SkuMetadata metadata = skuMetaData.get();
        return parseSku(new Result<String>(metadata.getGuid()),
                metadata,
                priority,
                isGenericSku,
                downloadConfig);
    }

    private static void logProcessSuccess(SkuMetadata sku, Result<String> result)
            throws Exception {
        Log.debug("SkuManager", "sku " + sku.getGuid() + " chainDownloadAndProcess success");
    }

    private static Result<String> onChainDownloadAndProcessError(Throwable t)
            throws Exception {
        ConsultationModeUnit.logInfo("SkuManager", "chainDownloadAndProcess", t);
        return new Result<String>(t);
    }

    /**
     * Queues the unpacking and database work of one downloaded sku on unzipExecutor and returns a
     * Single that the task feeds through a PublishSubject. A cancelled generic download or a
     * changed consultation gives an error before anything is queued. The task runs the same checks
     * again when it starts, because time passes while it waits in the queue.
     */
    private Single<Result<String>> parseSku(Result<String> skuGuid,
                                            SkuMetadata skuInfo,
                                            NetworkTaskManager.TaskPriority priority,
                                            boolean isGenericSku,
                                            SkuDownloadConfig downloadConfig) {
        if (isGenericSku) {
            SkuDownloadTask skuDownloadTask = this.genericSkuDownloader.get();
            if (skuDownloadTask != null && skuDownloadTask.isCancelled()) {
                return Single.error(new CancellationException());
            }
        }

        if (isOtherConsultation(downloadConfig.tag)) {
            return Single.error(new CancellationException());
        }

        final Subject<Result<String>> downloadSubject = PublishSubject.<Result<String>>create().toSerialized();

        // queueLock makes taking the guid out of pendingPriorityIds and queueing the task one
        // step, with no raisePriority reorder in between.
        synchronized (queueLock) {
            // Example: if raisePriority earlier found no queued task for this guid, the guid is in
            // pendingPriorityIds, remove returns true, and the task is queued as HIGH even for a
            // NORMAL request.
            NetworkTaskManager.TaskPriority actualPriority =
                    pendingPriorityIds.remove(skuInfo.getGuid()) ? NetworkTaskManager.TaskPriority.HIGH : priority;

            unzipExecutor.execute(
                    new SkuDownloadTask2(
                            new SkuDownloadTask2.CancellableTask() {
                                @Override
                                public void run() {
                                    try {
                                        // Checked again when the task starts, because the
                                        // consultation may have changed while the task waited in
                                        // the queue.
                                        if (isCancelled() ||
                                                isOtherConsultation(downloadConfig.tag)) {
                                            downloadSubject.onError(new CancellationException());
                                            return;
                                        }
                                        Log.debug("SkuManager", "begin parse sku and insert db " +
                                                skuInfo.getGuid() + " with priority " + actualPriority);

                                        // A HIGH request runs at default thread priority instead
                                        // of background; the finally block puts the thread back.
                                        if (priority == NetworkTaskManager.TaskPriority.HIGH) {
                                            int currentPriority = Process.getThreadPriority(Process.myTid());
                                            int newPriority = Process.THREAD_PRIORITY_DEFAULT;

                                            Log.debug("SkuManager", "change thread priority, old:" + currentPriority + ", new:" + newPriority);
                                            Process.setThreadPriority(newPriority);
                                        }

                                        // Files that are ready with no stored row lead to a first
                                        // full parse through DownloadAllHandler. Otherwise
                                        // updateSkus replaces the old templates and files before
                                        // reprocessing.
                                        if (SkuDownloader.hasAnyReady(skuInfo, downloadConfig.taskName) &&
                                                !SkuDaos.BrandStoreSettingDao.contains(YmkDatabase.readableDatabase(),
                                                        skuInfo.getGuid(), downloadConfig.taskName)) {
                                            Log.debug("SkuManager", "sku " + skuInfo.getGuid() + " begin parse sku");
                                            SkuDownloadFileHandlers.DownloadAllHandler handler = new SkuDownloadFileHandlers.DownloadAllHandler(skuInfo, downloadConfig.taskName);
                                            handler.run();
                                        } else {
                                            Log.debug("SkuManager", "sku " + skuInfo.getGuid() + " begin update sku");
                                            updateSkus(Collections.singletonList(skuInfo), downloadConfig.taskName);
                                        }

                                        Log.debug("SkuManager", "finish parse sku and insert db" + skuInfo.getGuid());

                                        // The cache entry is written only after the database work
                                        // succeeds; a throw above skips it and sends the error to
                                        // the subject.
                                        SkuInfo info = createSkuInfo(skuInfo, downloadConfig.taskName);
                                        putIntoMemoryCache(info, downloadConfig);
                                        ConsultationModeUnit.logInfo("SkuManager", "load sku success " + skuInfo.getGuid());
                                        downloadSubject.onNext(skuGuid);
                                        downloadSubject.onComplete();
                                    } catch (Throwable t) {
                                        downloadSubject.onError(t);
                                    } finally {
                                        // Runs after every task, so the single executor thread
                                        // starts the next task at background priority.
                                        if (Process.getThreadPriority(Process.myTid()) != Process.THREAD_PRIORITY_BACKGROUND) {
                                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                        }
                                    }
                                }
                            },
                            skuInfo, actualPriority));
        }

        return downloadSubject.hide().singleOrError();
    }


    /**
     * Defers updateSku until subscription and turns any error into a failed Result.
     */
    private Observable<Result<String>> chainUpdate(SkuMetadata sku,
                                                   NetworkTaskManager.TaskPriority priority,
                                                   boolean isGenericSku,
                                                   SkuDownloadConfig downloadConfig,
                                                   Scheduler scheduler) {
        return Single.just(sku).flatMap(object ->
                this.updateFromMetadata(sku,
                                priority,
                                isGenericSku,
                                downloadConfig,
                                object)).observeOn(scheduler).onErrorReturn(SkuManager2::onChainUpdateError).toObservable();
    }


    private SingleSource<Result<String>> updateFromMetadata(SkuMetadata sku,
                                                            NetworkTaskManager.TaskPriority priority,
                                                            boolean isGenericSku,
                                                            SkuDownloadConfig downloadConfig,
                                                            SkuMetadata skuMetaData) throws Exception {
        return updateSku(sku, priority, isGenericSku, downloadConfig);
    }

    private static Result<String> onChainUpdateError(Throwable t) throws Exception {
        ConsultationModeUnit.logInfo("SkuManager", "chainUpdate", t);
        return new Result<String>(t);
    }

    /**
     * Works like parseSku, with three differences: it always runs updateSkus, it queues without
     * queueLock or pendingPriorityIds, and it keeps the thread at background priority.
     */
    private Single<Result<String>> updateSku(SkuMetadata skuInfo,
                                             NetworkTaskManager.TaskPriority priority,
                                             boolean isGenericSku,
                                             SkuDownloadConfig downloadConfig) {
        if (isGenericSku) {
            SkuDownloadTask skuDownloadTask = this.genericSkuDownloader.get();
            if (skuDownloadTask != null && skuDownloadTask.isCancelled()) {
                return Single.error(new CancellationException());
            }
        }

        if (isOtherConsultation(downloadConfig.tag)) {
            return Single.error(new CancellationException());
        }

        final Subject<Result<String>> updateSubject = PublishSubject.<Result<String>>create().toSerialized();
        unzipExecutor.execute(
                new SkuDownloadTask2(
                        new SkuDownloadTask2.CancellableTask() {
                            @Override
                            public void run() {
                                try {
                                    if (isCancelled() || isOtherConsultation(downloadConfig.tag)) {
                                        updateSubject.onError(new CancellationException());
                                        return;
                                    }
                                    updateSkus(Collections.singletonList(skuInfo), downloadConfig.taskName);
                                    SkuInfo info = createSkuInfo(skuInfo, downloadConfig.taskName);
                                    putIntoMemoryCache(info, downloadConfig);
                                    ConsultationModeUnit.logInfo("SkuManager", "update sku success " + skuInfo.getGuid());
                                    updateSubject.onNext(new Result<>(skuInfo.getGuid()));
                                    updateSubject.onComplete();
                                } catch (Throwable t) {
                                    updateSubject.onError(t);
                                }
                            }
                        }, skuInfo, priority));
        return updateSubject.hide().singleOrError();
    }

    /**
     * reportReady runs inside map, so its CancellationException becomes a failed Result instead of
     * an error.
     */
    private Observable<Result<String>> chainReportReady(SkuMetadata sku,
                                                        SkuDownloadConfig downloadConfig) {
        return Single.just(sku).map(skuMetaData -> this.reportReady(downloadConfig, skuMetaData))
                .onErrorReturn(SkuManager2::onChainReportReadyError)
                .toObservable();
    }

    /**
     * Caches the sku's files as found on disk and returns its guid; a changed consultation throws.
     */
    private Result<String> reportReady(SkuDownloadConfig downloadConfig,
                                       SkuMetadata sku)
            throws Exception {
        if (isOtherConsultation(downloadConfig.tag)) {
            throw new CancellationException();
        }
        SkuInfo skuInfo = createSkuInfo(sku, downloadConfig.taskName);

        putIntoMemoryCache(skuInfo, downloadConfig);

        return new Result<String>(sku.getGuid());
    }

    private static Result<String> onChainReportReadyError(Throwable t)
            throws Exception {
        ConsultationModeUnit.logInfo("SkuManager", "chainReportReady", t);
        return new Result<String>(t);
    }

    /**
     * Throws CancellationException instead of writing into the partition of a consultation that is
     * no longer current. The calling chains turn that into a failed Result or into an error of
     * their Single.
     */
    private void putIntoMemoryCache(SkuInfo skuInfo, SkuDownloadConfig downloadConfig) {
        if (isOtherConsultation(downloadConfig.tag)) {
            throw new CancellationException();
        }

        ConsultationModeUnit.logInfo("SkuManager", "put sku " + skuInfo.getMetadata().getGuid() + " into memory cache");

        cacheManager.getPartition(downloadConfig.taskName).put(skuInfo);
    }

    /**
     * Builds the cache entry from the folder paths for the key. The poster is always the IMAGE_ZIP
     * folder; the DFP file is the DFP_ZIP folder only when the DFP uri has a non-empty path,
     * otherwise SkuInfo.EMPTY_FILE.
     */
    static SkuInfo createSkuInfo(SkuMetadata skuMetadata, String consultationKey) {
        File posterFile = new File(SkuDownloader.getTypeFolderPath(skuMetadata, SkuDownloader.DownloadType.IMAGE_ZIP, consultationKey));
        File dfpFile = SkuInfo.EMPTY_FILE;
        if (skuMetadata.getDfpUri() != null && !TextUtils.isEmpty(skuMetadata.getDfpUri().getPath())) {
            dfpFile = new File(SkuDownloader.getTypeFolderPath(skuMetadata, SkuDownloader.DownloadType.DFP_ZIP, consultationKey));
        }
        return new SkuInfo(skuMetadata, posterFile, dfpFile, skuMetadata.getCustomInfo());
    }

    /** The files of the SKU under the current consultation, or under the default key outside one. */
    static SkuInfo createSkuInfo(SkuMetadata skuMetadata, boolean inConsultation) {
        return createSkuInfo(skuMetadata, inConsultation
                ? ConsultationModeHelper.getConsultationKey() : com.pf.common.utility.IdNormalizer.getDefault());
    }

    /**
     * Passes the guids to the cache manager, which cancels them in its partitions.
     */
    public void cancelDownloads(Iterable<String> skuIds) {
        cacheManager.cancel(skuIds);
    }

    /**
     * Drops nulls, marks the rows deleted, and invalidates the memory cache entries without
     * deleting templates or files, because removeSku gets false. Templates are refreshed even when
     * the marking failed.
     */
    public static void markAsDeleted(final List<String> skuList, String consultationKey) {
        List<String> idList = Lists.newArrayList(Iterables.filter(skuList, Predicates.notNull()));
        SQLiteDatabase db = YmkDatabase.writableDatabase();
        boolean isSuccessful = SkuDaos.SkuMetadataDao.markAsDeleted(db, idList);

        ConsultationModeUnit.logInfo("SkuManager", "SkuCacheDAO.markAsDeleted success=" + isSuccessful + " marked ids:" + idList);

        // Lists.transform is a view, so getSkuMetadata runs for each element every time removeSku
        // reads it, not once here.
        List<SkuMetadata> removedSkuList = Lists.transform(ImmutableList.copyOf(idList), skuId -> getSkuMetadata(consultationKey, skuId));

        SkuManager2.getInstance().removeSku(db, removedSkuList, false, consultationKey);

        TemplateUtils.refreshTemplates();
    }

    private static SkuMetadata getSkuMetadata(String consultationKey, String skuId) {
        // Each call builds a new SkuManager over the key's partition.
        Checks.checkNotNull(skuId);
        SkuManager skuStatusFlag = SkuManager2.getSkuManager(consultationKey);

        return skuStatusFlag.getSkuMetadata(skuId);
    }

    /**
     * Restores the guids only in the partition of the current consultation, whatever key they were
     * marked under; nulls are not filtered out.
     */
    public static void unmarkDeleted(List<String> skuList) {
        SQLiteDatabase db = YmkDatabase.writableDatabase();
        boolean isSuccessful = SkuDaos.SkuMetadataDao.unmarkDeleted(db, skuList);

        SkuCacheManager.Partition partition = getInstance().cacheManager.getPartition(ConsultationModeHelper.getConsultationKey());
        partition.restore(skuList);

        ConsultationModeUnit.logInfo("SkuManager", "SkuCacheDAO.unmarkDeleted success=" + isSuccessful + " unmarked ids:" + skuList);

        TemplateUtils.refreshTemplates();
    }

    /**
     * Fetches the category list at the config's priority, then asks GenericSkuFlow for the ids
     * from the config; the category result itself is not passed on.
     */
    private static Single<Collection<String>> requestCategorySkus(SkuRequestTask.SkuRequestConfig skuRequestConfig) {
        NetworkRequests.DefaultRequest defaultRequest = new NetworkRequests.DefaultRequest();

        return defaultRequest
                .priority(skuRequestConfig.priority)
                .request()
                .flatMap(categoryListResult ->
                        requestFromConfig(skuRequestConfig, categoryListResult));
    }

    /**
     * The return type is a raw SingleSource, so its element type is unchecked.
     */
    private static SingleSource requestFromConfig(SkuRequestTask.SkuRequestConfig skuRequestConfig, CategoryListResponse categoryListResult) throws Exception {
        return GenericSkuFlow.fetchSkuIds(skuRequestConfig);
    }

    /** The guid of the built-in "Perfect" sku. */
    public static boolean isPerfectGuid(String guid) {
        return PERFECT_METADATA.getGuid().equals(guid);
    }

    /**
     * isSe is true in a secret build or in sku test mode. In test mode without isSe, the bypass
     * flag decides; otherwise isSe decides. Example: a secret build returns true; a normal build
     * in test mode returns the bypass flag; outside test mode and without isSe, the result is
     * false.
     */
    public static boolean isIgnoreSkuPeriod() {
        boolean isSe = (BuildMode.SECRET.isCurrent() || QuickLaunchPreferenceHelper.QuickLaunchSettings2.isSkuTestMode());
        return TestConfigHelper.getInstance().isTestMode() && !isSe ? TestConfigHelper.getInstance().isSkuBypassDateCheck() : isSe;
    }


    void resetMemoryCache() {
        ConsultationModeUnit.logInfo("SkuManager", "reset memory cache in SkuManager", new NotAnError());
        cacheManager.reset();
    }

    public void loadLocalSkus() {
        Completable genericSkuDeferer = currentGenericSkuCompletable();

        // The subscription runs the cancellation of the running generic download on this thread at
        // once. The completion is not awaited, so load() starts before the cancelled download has
        // finished.
        genericSkuDeferer.subscribe(RxRunnables.ignoreResult());
        cacheManager.getPartition(ConsultationModeHelper.getConsultationKey()).load();
    }

    /**
     * Must run off the main thread. For each language key in FileObj, it deletes the templates and
     * files of every stored sku that is not in the not-removable table, then clears the metadata,
     * the local load state and the memory caches. A failed template deletion returns at once, so
     * later keys and every reset after the loop are not done.
     */
    public void clearAll2() {
        ThreadAssert.assertNotMainThread();
        ConsultationModeUnit.logInfo("SkuManager", "clearAll()", new NotAnError());

        DebugLog.TraceSection trace = DebugLog.trace("SkuManager", "cleanSkuAndAllCaches");
        DebugLog.TraceSection traceSection = DebugLog.trace("SkuManager", "YMKDatabase.getWritableDatabase");
        SQLiteDatabase db = YmkDatabase.writableDatabase();
        traceSection.close();

        if (db == null) {
            Log.error("SkuManager",
                    "YMKDatabase.getWritableDatabase returns null!", new NullPointerException());
            return;
        }

        final NotRemovableSkus notRemovableTable = NotRemovableSkus.load(db);

        traceSection = DebugLog.trace("SkuManager", "SkuCacheDAO.getAllIds");
        for (String languageKey : SkuMetadataManager.getFileObj().getIds()) {
            List<String> allIds = SkuDaos.SkuMetadataDao.getAllIds(db, languageKey);
            traceSection.close();

            final List<String> deleteIds = new ArrayList<>();
            // An empty table means every id of the key is deleted; otherwise the ids listed in
            // skuIds are kept.
            if (CollectionUtils.isEmpty(notRemovableTable.skuIds)) {
                deleteIds.addAll(allIds);
                ConsultationModeUnit.logInfo("SkuManager", "delete all sku data and downloaded files, because notRemovableTable.skuIds is empty");
            } else {
                for (String itemId : allIds) {
                    if (!notRemovableTable.skuIds.contains(itemId)) {
                        deleteIds.add(itemId);
                        ConsultationModeUnit.logInfo("SkuManager", "delete sku data and download files, id: " + itemId);
                    } else {
                        ConsultationModeUnit.logInfo("SkuManager", "keep sku data and download files, id: " + itemId);
                    }
                }
            }

            // The template deletion runs in one transaction, and DbUtility returns its Boolean
            // result.
            boolean deleteResult = (Boolean) DbUtility.runInTransaction(db, () -> {
                        DebugLog.TraceSection section = DebugLog.trace("SkuManager", "TemplateUtils.deleteSkuTemplates, " + deleteIds.size() + " skus will be deleted...");
                        boolean tempResult = PanelDataCenter.deleteSkuTemplates(db, deleteIds, notRemovableTable.notRemovableIds);
                        section.close();
                        return tempResult;
                    }
                    , YMKDbTransaction.Source.DELETE_ALL_SKU_METADATA_AND_TEMPLATE
            );

            if (!deleteResult) {
                return;
            }

            for (String skuId : deleteIds) {
                traceSection = DebugLog.trace("SkuManager", "getSkuMetadataByGUID");
                // When the lookup yields the PERFECT_METADATA object, the row for this language
                // key is read from the database instead. If that row is missing too, the sku is
                // skipped and its files stay on disk.
                SkuMetadata skuMetadata = getSkuStatusFlag().findSkuMetadata(skuId, SkuUnit.isWhiteListed(skuId));
                traceSection.close();

                if (skuMetadata == PERFECT_METADATA) {
                    skuMetadata = SkuDaos.SkuMetadataDao.get(db, skuId, languageKey);

                    if (skuMetadata == null) {
                        skuMetadata = PERFECT_METADATA;
                    }
                }

                if (skuMetadata == PERFECT_METADATA) {
                    continue;
                }

                traceSection = DebugLog.trace("SkuManager", "deleteDownloadFiles");
                // Deletes under a null consultation key, as deleteDownloadFiles(SkuMetadata) does.
                deleteDownloadFiles(skuMetadata);
                traceSection.close();
            }
        }

        traceSection = DebugLog.trace("SkuManager", "SkuCacheHelper.evictAll");
        boolean evictResult = SkuMetadataManager.clearAllSkuMetadata();
        traceSection.close();

        ConsultationModeUnit.logInfo("SkuManager", "SkuCacheHelper.evictAll() return " + evictResult);

        // init all local load state
        localLoadState.set(new LocalLoadState());
        // Together with the new state above, this lets the next initLocalSkus build a fresh load.
        localLoadCompletable.set(null);
        // The old subject is completed after the swap, so waitForLocalSku callers waiting on it
        // complete instead of waiting forever. Loads that are still running keep emitting into the
        // old subject.
        localLoadSubject.getAndSet(ReplaySubject.<PendingDownload>create().toSerialized()).onComplete();

        traceSection = DebugLog.trace("SkuManager", "resetData");
        resetMemoryCache();
        traceSection.close();

        traceSection = DebugLog.trace("SkuManager", "SkuRequester.RequestProductPreview.cleanCache");
        SkuRequester.ProductPreviewRequester.reset();
        traceSection.close();
        ConsultationModeUnit.logInfo("SkuManager", "end of clearAll()");

        trace.close();
    }

    /**
     * Also deletes templates and files, except for skus listed in the not-removable table.
     */
    public void removeSku(SkuMetadata skuMetadata, String consultationKey) {
        SQLiteDatabase db = YmkDatabase.writableDatabase();
        removeSku(db, Collections.singletonList(skuMetadata), true, consultationKey);
    }

    /**
     * Always invalidates the partition entries. With isDelete it also deletes the templates of
     * removable skus and, only if that succeeded, their files under the null key. An empty or null
     * list logs a NullPointerException and does nothing else.
     */
    private void removeSku(SQLiteDatabase db,
                           List<SkuMetadata> skuList,
                           boolean isDelete,
                           String consultationKey) {
        if (CollectionUtils.isEmpty(skuList)) {
            NullPointerException npe = new NullPointerException();
            Log.error("SkuManager", "removeSku error", npe);
            ConsultationModeUnit.logInfo("SkuManager", "removeSku error", npe);
            return;
        }

        ConsultationModeUnit.logInfo("SkuManager", "[removeSku] sku ids: " + Lists.transform(skuList, SkuMetadata::getGuid));

        cacheManager.getPartition(consultationKey).invalidate(skuList, isDelete);

        if (isDelete) {
            List<SkuMetadata> finalDeleteSkuList = new ArrayList<>();
            NotRemovableSkus notRemovableTable = NotRemovableSkus.load(db);
            for (SkuMetadata skuMetadata : skuList) {
                if (!notRemovableTable.skuIds.contains(skuMetadata.getGuid())) {
                    finalDeleteSkuList.add(skuMetadata);
                }
            }

            // Lists.transform is a view, so the deletion and the log read the same filtered list.
            List<String> deleteIds = Lists.transform(finalDeleteSkuList, SkuMetadata::getGuid);
            boolean result = PanelDataCenter.deleteSkuTemplates(db, deleteIds, notRemovableTable.notRemovableIds);
            if (result) {
                for (SkuMetadata skuMetadata : finalDeleteSkuList) {
                    deleteDownloadFiles(skuMetadata);
                }
            }
            ConsultationModeUnit.logInfo("SkuManager", "[removeSku] delete data sku ids: " + deleteIds);
        }
    }

    /**
     * Runs synchronously on the caller's thread, because command.run() is a plain call. The order
     * is: invalidate the cache, delete the templates and the old files, then process the new files
     * and drop the stored row. A failed template deletion throws SQLiteException out to the caller
     * and skips everything after it.
     */
    public void updateSkus(List<SkuMetadata> filteredList, final String consultationKey) {
        final SQLiteDatabase db = YmkDatabase.writableDatabase();
        Runnable command = new Runnable() {
            @Override
            public void run() {
                removeSku(db, filteredList, false, consultationKey);

                deleteRemovedFeatures();
                startDownloadingFiles();
            }

            void deleteRemovedFeatures() {
                NotRemovableSkus notRemovableTable = NotRemovableSkus.load(db);

                List<String> deleteIds = Lists.transform(filteredList, SkuMetadata::getGuid);
                boolean result = PanelDataCenter.deleteSkuTemplates(db, deleteIds, notRemovableTable.notRemovableIds);
                if (!result) {
                    throw new SQLiteException();
                }

                for (SkuMetadata metadata : filteredList) {
                    if (!notRemovableTable.skuIds.contains(metadata.getGuid())) {
                        // When a stored copy exists, it gives the folder paths of the previous
                        // version, so those are the files deleted.
                        SkuMetadata oldSkuMetadata = SkuDaos.BrandStoreSettingDao.get(
                                YmkDatabase.readableDatabase(), metadata.getGuid(), consultationKey);
                        if (oldSkuMetadata != null) {
                            metadata = oldSkuMetadata;
                        }
                        deleteDownloadFiles(metadata, consultationKey);
                    }
                }
            }

            void startDownloadingFiles()
            {
                for (SkuMetadata metadata : filteredList) {
                    SkuDownloadFileHandlers.DownloadAllHandler handler = new SkuDownloadFileHandlers.DownloadAllHandler(metadata, consultationKey);
                    handler.run();
                    // Removes the stored BrandStoreSetting row that isJustDownload and
                    // isNeedDownloadAndProcess look up.
                    SkuDaos.BrandStoreSettingDao.remove(YmkDatabase.writableDatabase(), metadata.getGuid(), consultationKey);
                }
            }
        };
        command.run();
    }

    /**
     * Must run off the main thread. When the preference lists video consultation skus, the BA
     * status is queried with a 5-second limit, and a result with non-null content protects those
     * skus from deletion. Any failure, a timeout included, leads to deleting every deleted id
     * without protection.
     */
    public void removeDeletedSkus(SQLiteDatabase database) {
        ThreadAssert.assertNotMainThread();

        try {
            List<String> deleteIds = QuickLaunchPreferenceHelper.getStringList("PREFERENCE_KEY_VIDEO_CONSULTATION_SKUS");
            if (!CollectionUtils.isEmpty(deleteIds)) {
                DoNetworkBA.Result<DoNetworkBA.IsBAResult> isProd =
                        (DoNetworkBA.Result) VideoConsultationUtility.queryBaStatus(AccountManager.getAccountInfo() != null ? AccountManager.getAccountInfo().id : -1L, false).get(5L, TimeUnit.SECONDS);
                boolean isBaAccount = isProd != null && isProd.getResult() != null;
                List<String> protectIds = isBaAccount ? deleteIds : Collections.emptyList();
                removeSkusByIds(database, SkuDaos.SkuMetadataDao.getDeletedIds(database), protectIds);
            } else {
                removeSkusByIds(database, SkuDaos.SkuMetadataDao.getDeletedIds(database));
            }
        } catch (Throwable t) {
            ConsultationModeUnit.logInfo("SkuManager", "", t);
            removeSkusByIds(database, SkuDaos.SkuMetadataDao.getDeletedIds(database));
        }
    }

    private void removeSkusByIds(SQLiteDatabase database, List<String> deleteIds) {
        removeSkusByIds(database, deleteIds, null);
    }

    /**
     * Ids in protectIds are skipped; a null or empty protectIds protects nothing. For each
     * language key in FileObj, each id's metadata is read and its rows are deleted, then the
     * metadata that was found is removed together with its templates and files.
     */
    private void removeSkusByIds(SQLiteDatabase database,
                                 List<String> deleteIds,
                                 List<String> protectIds) {
        List<String> finalDeleteIds = new ArrayList<>();
        for (String skuId : deleteIds) {
            if (CollectionUtils.isEmpty(protectIds) ||
                    !protectIds.contains(skuId)) {
                finalDeleteIds.add(skuId);
            }
        }

        if (CollectionUtils.isEmpty(finalDeleteIds)) {
            return;
        }

        for (String consultationKey : SkuMetadataManager.getFileObj().getIds()) {
            List<SkuMetadata> deleteList = new ArrayList<>();
            for (String skuGuid : finalDeleteIds) {
                SkuMetadata metadata = SkuDaos.SkuMetadataDao.get(database, skuGuid, consultationKey);
                // This delete takes no key, so it runs again for the same guid under every key.
                SkuDaos.SkuMetadataDao.delete(database, skuGuid);
                SkuDaos.BrandStoreSettingDao.remove(database, skuGuid, consultationKey);

                if (metadata != null) {
                    deleteList.add(metadata);
                }
            }

            removeSku(database, deleteList, true, consultationKey);
        }
    }

    // Stops deleting once one of the type folders could not be deleted
    private static boolean deleteDownloadFiles(SkuMetadata skuMetadata, String consultationKey) {
        // Example with types A, B and C: if B's folder fails to delete, C is not tried and false
        // is returned.
        SkuDownloader.DownloadType[] types = SkuDownloader.DownloadType.values();
        boolean allTypesDeleted = true;
        for (SkuDownloader.DownloadType type : types) {
            boolean isDeleted = allTypesDeleted &&
                    FileUtils2.delete(
                            new File(SkuDownloader.getTypeFolderPath(skuMetadata, type, consultationKey)));
            allTypesDeleted = isDeleted;
        }

        return allTypesDeleted;
    }

    /**
     * Same loop with a null consultation key; clearAll2 and removeSku use it.
     */
    private static boolean deleteDownloadFiles(SkuMetadata skuMetadata) {
        SkuDownloader.DownloadType[] types = SkuDownloader.DownloadType.values();
        boolean allTypesDeleted = true;
        for (SkuDownloader.DownloadType type : types) {
            boolean isDeleted = allTypesDeleted &&
                    FileUtils2.delete(
                            new File(SkuDownloader.getTypeFolderPath(skuMetadata, type, null))
                    );
            allTypesDeleted = isDeleted;
        }
        return allTypesDeleted;
    }

    public static SkuManager getSkuManager(String consultationKey) {
        // Each call wraps the key's partition in a new SkuManager.
        return getInstance().createSkuManager(consultationKey);
    }

    /** The manager over the current consultation's SKUs. */
    public static SkuManager getSkuManager() {
        return getDefaultSkuManager();
    }

    public static SkuManager getDefaultSkuManager() {
        return getInstance().getSkuStatusFlag();
    }

    private SkuManager createSkuManager(String consultationKey) {
        return new SkuManager(cacheManager.getPartition(consultationKey));
    }

    /**
     * The consultation key is read at call time, so a SkuManager that is kept keeps the partition
     * of the consultation that was current when it was made.
     */
    public SkuManager getSkuStatusFlag() {
        return new SkuManager(cacheManager.getPartition(ConsultationModeHelper.getConsultationKey()));
    }

    /**
     * Times are milliseconds from System.currentTimeMillis. Example: start 1000, end 2000 and now
     * 2500 give out of date, unless fullRetry is set or isIgnoreSkuPeriod is true; a now equal to
     * start or end counts as inside the period.
     */
    static boolean isOutOfDate(SkuMetadata skuMetadata, boolean fullRetry) {
        long currentTime = System.currentTimeMillis();
        long startTime = skuMetadata.getStartTime();
        long endTime = skuMetadata.getEndTime();

        return !fullRetry && !SkuManager2.isIgnoreSkuPeriod() && (startTime > currentTime || endTime < currentTime);
    }

    // as long as one pattern matches the metadata item, it is positive-match
    public static boolean matchesAny(SkuMetadata sku, Collection<ItemSubType> patterns) {
        // An empty pattern collection matches every sku.
        if (patterns.isEmpty()) {
            return true;
        }

        for (ItemSubType pattern : patterns) {
            if (SkuTemplateUtils.matchesSubType(sku, pattern)) {
                return true;
            }
        }

        return false;
    }

    /** The metadata of "no SKU", used where a SKU is needed and none is chosen. */
    public static final SkuMetadata DEFAULT_METADATA = NO_SKU_METADATA;
    /**
     * Same instance as NO_SKU_METADATA, so the identity check in isNoSku accepts it.
     */
    public static final SkuMetadata EMPTY_SKU = NO_SKU_METADATA;

    /** True once the SKUs stored on the device have been loaded. */
    public boolean isInitialized() {
        return isLocalSkuLoaded();
    }

    /** The metadata of a SKU from the current SKU set; preferNetwork fetches it when missing. */
    public SkuMetadata findSkuById(String skuGuid, boolean preferNetwork) {
        return getDefaultSkuManager().findSkuMetadata(skuGuid, preferNetwork);
    }

    public SkuMetadata getMetadata(String skuGuid, boolean preferNetwork) {
        return findSkuById(skuGuid, preferNetwork);
    }

    public SkuMetadata getSku(String skuGuid, boolean preferNetwork) {
        return findSkuById(skuGuid, preferNetwork);
    }

    public static boolean isPerfectMetadata(SkuMetadata skuMetadata) {
        return isPerfect(skuMetadata);
    }

    public static boolean isPerfectMetadata(String skuGuid) {
        return isPerfect(skuGuid);
    }

    /** The SKUs that come with the app rather than from the server: "Perfect" and "no SKU". */
    public static boolean isBuiltInSku(String skuGuid) {
        return isPerfect(skuGuid) || isNoSku(skuGuid);
    }

    /** The brand name of a SKU; empty when unknown. */
    public String getBrandTitle(String skuGuid, boolean preferNetwork) {
        String brand = getDefaultSkuManager().getSkuBrand(skuGuid, preferNetwork);
        return brand != null ? brand : "";
    }

    /** The product picture of a SKU; see getSkuImagePath. */
    public String getProductIcon(String skuGuid, boolean preferNetwork) {
        return getSkuImagePath(skuGuid, preferNetwork);
    }

    /** The name shown for an item (shade) of a SKU: its display name, else its name. */
    public String getShadeName(String skuGuid, String itemGuid, boolean preferNetwork) {
        String displayName = getItemDisplayName(skuGuid, itemGuid, preferNetwork);
        return !TextUtils.isEmpty(displayName) ? displayName : getItemName(skuGuid, itemGuid, preferNetwork);
    }

    public String getEyeShadowName(String skuGuid, String itemGuid, boolean preferNetwork) {
        return getShadeName(skuGuid, itemGuid, preferNetwork);
    }

    public String getLabel(String skuGuid, String itemGuid, boolean preferNetwork) {
        return getShadeName(skuGuid, itemGuid, preferNetwork);
    }

    public String getTitleText(String skuGuid, String itemGuid, boolean preferNetwork) {
        return getShadeName(skuGuid, itemGuid, preferNetwork);
    }

    public String getFallbackLabel(String skuGuid, String itemGuid, boolean preferNetwork) {
        return getItemName(skuGuid, itemGuid, preferNetwork);
    }

    public String getPaletteTitle(String skuGuid, String paletteGuid, boolean preferNetwork) {
        return getShadeName(skuGuid, paletteGuid, preferNetwork);
    }

    public String getPatternTitle(String skuGuid, String patternGuid, boolean preferNetwork) {
        return getShadeName(skuGuid, patternGuid, preferNetwork);
    }

    /** The description of a shade: the SKU's description, as the SKU data has none per shade. */
    public String getPaletteDescription(String skuGuid, String paletteGuid, boolean preferNetwork) {
        String description = getDefaultSkuManager().getSkuDescription(skuGuid, preferNetwork);
        return description != null ? description : "";
    }

    /**
     * Whether the device's copy of a SKU is current: with verifyStatus the stored copy must have
     * the same last-modified time as the server's; without, having a copy is enough.
     */
    public static boolean isUpToDate(SkuMetadata skuMetadata, boolean verifyStatus) {
        SkuMetadata local = getDefaultSkuManager().getSkuMetadata(skuMetadata.getGuid());
        // The placeholder objects count as having no stored copy.
        if (local == null || isDefaultSku(local)) {
            return false;
        }
        return !verifyStatus || local.getLastModified() == skuMetadata.getLastModified();
    }

    /** True for the placeholder SKUs (no SKU, the built-in "Perfect"), which stand for no real product. */
    public static boolean isDefaultSku(SkuMetadata skuMetadata) {
        return isNoSku(skuMetadata) || isPerfect(skuMetadata);
    }

    /**
     * Searches the sku's items linearly for an exact guid match; returns null when the sku or the
     * item is not found.
     */
    private static SkuMetadata.Item findItem(String skuGuid, String itemGuid, boolean preferNetwork) {
        SkuMetadata metadata = getDefaultSkuManager().findSkuMetadata(skuGuid, preferNetwork);
        if (metadata == null) {
            return null;
        }
        for (SkuMetadata.Item item : metadata.getItems()) {
            if (item.getItemGuid().equals(itemGuid)) {
                return item;
            }
        }
        return null;
    }

    /** The display name of an item (shade) of a SKU; empty when it has none. */
    public String getItemDisplayName(String skuGuid, String itemGuid, boolean preferNetwork) {
        SkuMetadata.Item item = findItem(skuGuid, itemGuid, preferNetwork);
        return item != null ? item.getDisplayName() : "";
    }

    public String getItemName(String skuGuid, String itemGuid, boolean preferNetwork) {
        SkuMetadata.Item item = findItem(skuGuid, itemGuid, preferNetwork);
        return item != null ? item.getName() : "";
    }

    public SkuMetadata.ItemInfo getItemInfo(String skuGuid, String itemGuid, boolean preferNetwork) {
        SkuMetadata metadata = getDefaultSkuManager().findSkuMetadata(skuGuid, preferNetwork);
        // An unknown sku gives an ItemInfo built from null instead of null.
        return metadata != null ? metadata.getItemInfo(itemGuid) : new SkuMetadata.ItemInfo(null);
    }

    /** Where the SKU's product picture is found; empty when the SKU has none. */
    public String getSkuImagePath(String skuGuid, boolean preferNetwork) {
        String url = getDefaultSkuManager().getSkuImageUrl(skuGuid, preferNetwork);
        return url != null ? url : "";
    }

    /** The picture of one shade; the SKU data carries one picture per SKU, which every shade shows. */
    public String getPaletteImagePath(String skuGuid, String paletteGuid, boolean preferNetwork) {
        return getSkuImagePath(skuGuid, preferNetwork);
    }

    /** The picture of an item of the SKU's feature type, from the local SKU data. */
    public String findImagePath(String skuGuid, String itemGuid, String featureType) {
        return getPaletteImagePath(skuGuid, itemGuid, false);
    }

    /** The same picture, from the network SKU data; used when the local lookup is empty. */
    public String findFallbackImagePath(String skuGuid, String itemGuid, String featureType) {
        return getPaletteImagePath(skuGuid, itemGuid, true);
    }

    public String getPreviewUri(String skuGuid, String itemGuid, String featureType) {
        return findImagePath(skuGuid, itemGuid, featureType);
    }

    public String getFallbackUri(String skuGuid, String itemGuid, String featureType) {
        return findFallbackImagePath(skuGuid, itemGuid, featureType);
    }

    /**
     * The String forms compare guids; the SkuMetadata forms below compare object identity.
     */
    public static boolean isNoSku(String skuInfo) {
        return "NO_SKU_ID".equals(skuInfo);
    }

    public static boolean isNoSku(SkuMetadata skuInfo) {
        return NO_SKU_METADATA == skuInfo;
    }

    public static boolean isPerfect(String skuInfo) {
        return "Perfect".equals(skuInfo);
    }

    public static boolean isPerfect(SkuMetadata skuInfo) {
        return PERFECT_METADATA == skuInfo;
    }

    public void setSkuResponse(BrandStoreSetting skuResponse) {
        this.skuResponse = skuResponse;
    }

    /**
     * True when some entry of the last skuResponse has this guid and a null or empty item list.
     */
    boolean isSkuWithoutItems(CharSequence skuGuid) {
        for (BrandStoreSetting.SkuItem skuItem : this.skuResponse.getSkuItems()) {
            if (TextUtils.equals(skuItem.skuGUID, skuGuid)
                    && CollectionUtils.isEmpty(skuItem.items)
                    ) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when an entry with this guid lists the item guid.
     */
    public boolean containsItem(String skuGuid, String itemGuid) {
        for (BrandStoreSetting.SkuItem skuItem : this.skuResponse.getSkuItems()) {
            if (TextUtils.equals(skuGuid, skuItem.skuGUID)
                    && skuItem.items.contains(itemGuid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty guid is ignored and an empty uri removes the entry. A uri that URI.create rejects
     * is logged, and any previous entry is kept.
     */
    public synchronized void putUri(String guid, String uri) {
        if (TextUtils.isEmpty(guid))
            return;
        if (TextUtils.isEmpty(uri)) {
            uriMap.remove(guid);
            return;
        }
        try {
            uriMap.put(guid, URI.create(uri));
        } catch (Exception e) {
            ConsultationModeUnit.logInfo("SkuManager", "", e);
        }
    }

    public synchronized URI getUriForKey(String guid) {
        return uriMap.get(guid);
    }

    public synchronized void setCurrentLinkKey(String guid) {
        currentLinkKey = guid;
    }

    /**
     * Rebuilds the lookup from link id to sku guid to a list of link items. Links that share an id
     * are merged, and a null list leaves the lookup empty. Locks both this instance and the map.
     */
    public synchronized void setEcLinks(List<GetReplacedECLinkResponse.ECLink> links) {
        synchronized (ecLinkMap) {
            ecLinkMap.clear();
            if (links == null) return;
            for (GetReplacedECLinkResponse.ECLink link : links) {
                Map<String, List<GetReplacedECLinkResponse.ECLinkItem>> linkResultMap;
                if (!ecLinkMap.containsKey(link.id)) {
                    linkResultMap = new HashMap<>();
                    ecLinkMap.put(link.id, linkResultMap);
                } else {
                    linkResultMap = ecLinkMap.get(link.id);
                }
                if (linkResultMap != null) {
                    for (GetReplacedECLinkResponse.ECLinkItem item : link.items) {
                        List<GetReplacedECLinkResponse.ECLinkItem> guidItemList;
                        if (!linkResultMap.containsKey(item.guid)) {
                            guidItemList = new ArrayList<>();
                            linkResultMap.put(item.guid, guidItemList);
                        } else {
                            guidItemList = linkResultMap.get(item.guid);
                        }
                        if (guidItemList != null) {
                            guidItemList.add(item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks only under currentLinkKey. The first item in list order wins when its item guid
     * matches, when it has no item guid, or when itemGuid is null. Example: items (x, L1) and ('',
     * L2) give L2 when queried with y, and L1 when queried with x.
     */
    public synchronized Uri getEcLinkForGuid(String guid, String itemGuid) {
        if (currentLinkKey == null)
            return null;
        Map<String, List<GetReplacedECLinkResponse.ECLinkItem>> linkResultMap = ecLinkMap.get(currentLinkKey);
        if (linkResultMap == null) return null;
        List<GetReplacedECLinkResponse.ECLinkItem> itemList = linkResultMap.get(guid);
        if (itemList == null) return null;
        for (GetReplacedECLinkResponse.ECLinkItem item : itemList) {
            if (item == null) {
                continue;
            }
            if ((itemGuid == null || item.itemGuid == null || item.itemGuid.isEmpty() || item.itemGuid.equals(itemGuid))) {
                return item.link;
            }
        }
        return null;
    }

    public synchronized void clearPreviewMap() {
        productPreviewMap.clear();
    }

    /**
     * Replaces the map; a null list leaves the old map unchanged. Entries with a null exSkuId are
     * skipped, and when an exSkuId repeats, the last id is kept.
     */
    public synchronized void setPreviewIds(List<Sku.SkuId> skuIds) {
        if (skuIds == null) return;
        clearPreviewMap();
        for (Sku.SkuId skuId : skuIds) {
            if (skuId != null && skuId.exSkuId != null) {
                productPreviewMap.put(skuId.exSkuId, skuId.id);
            }
        }
        ConsultationModeUnit.logInfo("SkuManager", "productPreviewMap.size=" + productPreviewMap.size());
    }

    public synchronized Long getPreviewId(String exSkuId) {
        // An empty or null key gives null without a lookup.
        return TextUtils.isEmpty(exSkuId) ? null : productPreviewMap.get(exSkuId);
    }

    public synchronized boolean isPreviewOnly(String skuGuid, String itemGuid) {
        // The sku guid is looked up as an exSkuId in the preview map.
        return getEcLinkForGuid(skuGuid, itemGuid) == null && getUriForKey(skuGuid) == null && getPreviewId(skuGuid) != null;
    }

    /**
     * Under languageLock, a single default id with a single-language setting makes the manager
     * forget any earlier local load, so a new one is built. The load starts only if none is held,
     * downloads are not blocked and the key is still current; it is started but not awaited.
     */
    public void initSkus(Collection<String> skuIds) {
        synchronized (languageLock) {
            if (languageSetting == null) {
                ConsultationModeUnit.logInfo("SkuManager", "language is empty, set to default setting before query or download");
                languageSetting = SkuIds.EMPTY;
            }
            if (!languageSetting.hasMultiple() && !CollectionUtils.isEmpty(skuIds) && skuIds.size() == 1 && SkuMetadataManager.containsDefault(skuIds)) {
                localLoadCompletable.set(null);
                localLoadState.set(new LocalLoadState());
            }
        }

        String consultationKey = ConsultationModeHelper.getConsultationKey();
        if (localLoadCompletable.get() == null && !isSkuDownloadBlocked() && !isOtherConsultation(consultationKey)) {
            initLocalSkus(skuIds, consultationKey).subscribe(RxRunnables.ignoreResult());
        }
    }

    /**
     * Moves the guid's task to HIGH if it is still queued, then completes once a load reports this
     * guid under this key. As emitLoaded records them, the guid is a feature type name and the key
     * is the id given to initLocalSkus.
     */
    public Completable waitForLocalSku(String guid, String consultationKey) {
        return Completable.fromRunnable(
                (Runnable) () -> {
                    promotePriorityTask(guid);
                })
                .andThen(localSkuLoaded(guid, consultationKey))
                .subscribeOn(Schedulers.io());
    }

    private void promotePriorityTask(String guid) {
        // SkuTask equality uses only the guid, so this removes the task whatever its priority, and
        // it is put back as HIGH only if it was still waiting. Example: a waiting NORMAL
        // 'LIPSTICK' task becomes HIGH; a task that was already polled is not added again.
        if (priorityQueue.remove(new SkuTask(guid, NetworkTaskManager.TaskPriority.NORMAL))) {
            priorityQueue.offer(new SkuTask(guid, NetworkTaskManager.TaskPriority.HIGH));
        }
    }

    private Completable localSkuLoaded(String guid, String consultationKey) {
        // takeUntil lets the matching item through and then completes, and the replay subject
        // makes an earlier match complete at once. If the subject completes with no match, as
        // after clearAll2, this completes too.
        return localLoadSubject
                .get()
                .takeUntil((Predicate<PendingDownload>) downloadPending -> matchesLoaded(guid, consultationKey, downloadPending))
                .toList()
                .toCompletable();
    }

    private static boolean matchesLoaded(String guid, String consultationKey, PendingDownload downloadPending)
            throws Exception {
        return TextUtils.equals(guid, downloadPending.guid) && TextUtils.equals(consultationKey, downloadPending.key);
    }

    public void getPreviewMapEntry(String guid) {
        // Performs the same promotion as waitForLocalSku, started on the io scheduler and not
        // awaited.
        Completable.fromRunnable((Runnable) () -> {
            promoteTaskNormal(guid);
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    private void promoteTaskNormal(String guid) {
        if (priorityQueue.remove(new SkuTask(guid, NetworkTaskManager.TaskPriority.NORMAL))) {
            priorityQueue.offer(new SkuTask(guid, NetworkTaskManager.TaskPriority.HIGH));
        }
    }

    /**
     * Returns at once if the load is done; a block or a key that is not current gives an error.
     * compareAndSet keeps the first load, so every caller shares it. A new load is still assembled
     * on each call that reaches the exchange, and dropped when one is already held.
     */
    public Completable initLocalSkus(Collection<String> skuIds, String consultationKey) {
        if (localLoadState.get().loaded) {
            ConsultationModeUnit.logInfo("SkuManager", "init local sku already complete, just complete init.");
            return Completable.complete();
        }
        if (isSkuDownloadBlocked() || isOtherConsultation(consultationKey)) {
            Log.debug("SkuManager", "ignore sku download, cancel download sku directly.");
            return Completable.error(new CancellationException());
        }

        localLoadCompletable.compareAndSet(null, createLoadLocalSkus(skuIds, localLoadState.get(), consultationKey));
        Completable completable = localLoadCompletable.get();
        // Null only if a reset cleared the reference between the exchange and this read.
        if (completable == null)
        {
            ConsultationModeUnit.logInfo("SkuManager", "init local sku completable is null, just complete init.");
        }
        return (completable == null ? Completable.complete() : completable)
                .subscribeOn(Schedulers.io());
    }

    /**
     * The per-id observables are assembled now but run on subscription: partitions are ensured,
     * each id's load runs in turn through concat, and then the captured state is marked loaded.
     * cache() runs this once and replays its completion or error. After an error the state stays
     * unloaded and the error is replayed until the reference is reset.
     */
    private Completable createLoadLocalSkus(Iterable<String> skuIds, LocalLoadState loadState,
                                            String consultationKey) {
        Collection<Observable<String>> loadLocalSkuObservables = Lists.newArrayList();
        for (String skuId : skuIds) {
            Observable<String> observable = createLoadLocalSkuObservable(skuId, consultationKey);
            loadLocalSkuObservables.add(observable);
        }

        return Completable
                .fromRunnable((Runnable) () -> {
                    prepareCachePartitions(skuIds);
                })
                .andThen(
                        Completable.fromObservable(
                                Observable.concat(loadLocalSkuObservables)
                        )
                )
                .doOnComplete(() -> markLoaded(loadState))
                .cache();
    }

    /** Creates the cache partitions of the given languages on the scheduler, ready for their downloads. */
    public Completable prepareSkus(Collection<String> languages, Scheduler scheduler) {
        return Completable.fromRunnable(() -> prepareCachePartitions(languages)).subscribeOn(scheduler);
    }

    private void prepareCachePartitions(Iterable<String> skuIds) {
        cacheManager.ensurePartitions(skuIds);
    }

    private static void markLoaded(LocalLoadState loadState)
            throws Exception {
        // A volatile write, so isLocalSkuLoaded on other threads sees it.
        loadState.loaded = true;
    }


    private Observable<String> createLoadLocalSkuObservable(String skuId, String consultationKey) {
        ConsultationModeUnit.logInfo("SkuManager", "createLoadLocalSkuObservable for language " + skuId);

        // The subject is captured now, so this load keeps reporting into it even if clearAll2
        // swaps in a new one.
        final Subject<PendingDownload> subject = localLoadSubject.get();

        return Observable.fromCallable(() -> this.createLocalSkuQueue(skuId)).flatMap(
                tasks -> this.loadQueuedSkus(skuId, consultationKey, subject, tasks));
    }

    private LocalSkuQueue createLocalSkuQueue(String skuId) throws Exception {
        // Every call adds a full set of feature-type tasks to the shared queue, so loads for
        // several ids add several sets.
        for (String id : getFeatureTypeNames()) {
            priorityQueue.offer(new SkuTask(id, NetworkTaskManager.TaskPriority.NORMAL));
        }

        // The queue is the shared priorityQueue itself; the map holds every stored row for the id.
        return new LocalSkuQueue(
                priorityQueue,
                SkuDaos.BrandStoreSettingDao.getAll(YmkDatabase.readableDatabase(), skuId));
    }

    private ObservableSource<String> loadQueuedSkus(String skuKey,
                                                    String consultationKey,
                                                    Subject<PendingDownload> downloads,
                                                    LocalSkuQueue tasks) throws Exception {
        // Polls one task per round, so a promotion made between rounds takes effect. Rounds repeat
        // until the shared queue is empty, which can include tasks that were offered for another
        // id.
        return Observable.fromCallable(tasks.queue::poll)
                .flatMap(skuTask ->
                        this.loadQueuedSku(tasks, skuKey, consultationKey, skuTask))
                .map(tmplGuid ->
                        this.emitLoaded(consultationKey, downloads, skuKey, tmplGuid))
                .repeatUntil((BooleanSupplier) priorityQueue::isEmpty);
    }

    private ObservableSource<String> loadQueuedSku(LocalSkuQueue tasks,
                                                   String skuKey,
                                                   String key,
                                                   SkuTask task
    ) throws Exception {
        return loadLocalSku(task.guid, tasks.metadataById, skuKey, key)
                .toObservable();
    }

    /**
     * A block or a changed key throws here. That ends the whole local load with an error, so
     * markLoaded does not run.
     */
    private String emitLoaded(String consultationKey,
                              Subject<PendingDownload> downloads,
                              String skuKey,
                              String skuId) throws Exception {
        if (isSkuDownloadBlocked() || isOtherConsultation(consultationKey)) {
            Log.debug("SkuManager", "ignore sku download, cancel download sku directly.");
            throw new CancellationException();
        }
        downloads.onNext(new PendingDownload(skuId, skuKey));
        return skuId;
    }

    /**
     * Loads the stored skus of one feature type: it lists the valid ones for the id, invalidates
     * their cache entries, validates them and checks whether each one is ready. Per-sku failures
     * are Results, so they do not stop the load, and the feature type name is emitted at the end.
     */
    private Single<String> loadLocalSku(String guid,
                                        Map<String, SkuMetadata> skuMetadataMap,
                                        String language,
                                        String consultationKey) {
        return Single.just(guid).map(skuId -> getLocalSkusByType(guid, language, skuId))
                .toObservable().flatMap(list -> prepareLocalSkus(language, list))
                .map(skuValidator(false, false))
                .flatMap(result ->
                        checkLocalSkuReady(consultationKey,
                                language,
                                skuMetadataMap,
                                result)
                )
                .toList()
                .map(list -> returnGuid(guid, list));
    }

    private static Collection<SkuMetadata> getLocalSkusByType(String guid, String key, String skuId) throws Exception {
        Collection<SkuMetadata> list =
                SkuMetadataManager.getValidSkuMetadataList(Collections.singleton(guid), key);
        ConsultationModeUnit.logInfo("SkuManager", "get local sku by type return skus " + list);
        return list;
    }

    private ObservableSource<SkuMetadata> prepareLocalSkus(String consultationKey, Collection<SkuMetadata> skuMetadataCollection) throws Exception {
        return prepareSkus(skuMetadataCollection, null, false,
                consultationKey);
    }

    private ObservableSource<Result<String>> checkLocalSkuReady(String skuKey, String consultationKey,
                                                                Map<String, SkuMetadata> skuMetadataMap,
                                                                Result<SkuMetadata> skuResult) throws Exception {
        if (!skuResult.isPresent() || isSkuDownloadBlocked() || isOtherConsultation(skuKey)) {
            return Observable.just(new Result<String>(skuResult.getError()));
        }
        SkuMetadata result = skuResult.get();
        // The lock is held from the partition lookup until putLocal, and the finally block
        // releases it.
        Lock lock = cacheManager.getLock();
        lock.lock();
        try {
            SkuCacheManager.Partition partition = cacheManager.findPartition(consultationKey);
            if (partition == null) {
                RuntimeException notReady = new RuntimeException("Template not ready");
                return Observable.just(new Result<String>(notReady));
            }

            // Only skus that are already loaded, or that need no download or update, count as
            // ready. Each of the other cases below returns a 'Template not ready' Result and
            // leaves the sku to a download run.
            if (partition.isLoaded(result.getGuid())) {
                ConsultationModeUnit.logInfo("SkuManager", "return  sku " + result.getGuid() + " is ready");
                return Observable.just(new Result<>(result.getGuid()));
            }

            if (partition.isDownloading(result.getGuid())) {
                ConsultationModeUnit.logInfo("SkuManager", "is downloading id: " + result.getGuid());
                RuntimeException notReady = new RuntimeException("Template not ready");
                return Observable.just(new Result<String>(notReady));
            }

            if (isJustUpdate(result, consultationKey)) {
                ConsultationModeUnit.logInfo("SkuManager", "isJustUpdate id: " + result.getGuid());
                RuntimeException notReady = new RuntimeException("Template not ready");
                return Observable.just(new Result<String>(notReady));
            }

            if (isJustDownload(result, skuMetadataMap, consultationKey)) {
                ConsultationModeUnit.logInfo("SkuManager", "isJustDownload id: " + result.getGuid());
                RuntimeException notReady = new RuntimeException("Template not ready");
                return Observable.just(new Result<String>(notReady));
            }

            if (isNeedDownloadAndProcess(result, skuMetadataMap, consultationKey)) {
                ConsultationModeUnit.logInfo("SkuManager", "isNeedDownloadAndProcess id: " + result.getGuid());
                RuntimeException notReady = new RuntimeException("Template not ready");
                return Observable.just(new Result<String>(notReady));
            }

            ConsultationModeUnit.logInfo("SkuManager", "chainReportReady id: " + result.getGuid());
            // The files on disk are complete and nothing needs updating, so the entry goes in as a
            // local sku.
            partition.putLocal(createSkuInfo(result, consultationKey));
            return Observable.just(new Result<>(result.getGuid()));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Ignores the per-sku results; loadLocalSku always ends with the feature type name.
     */
    private static String returnGuid(String guid, List templateInstances) throws Exception {
        return guid;
    }

    public boolean isLocalSkuLoaded() {
        return localLoadState.get().loaded;
    }

    public static void clearSkuCache() {
        SkuMetadataManager.clearAllCacheRightNow();
    }

    /**
     * Clearing genericSkuAllowed lets initGenericSku start again.
     */
    public void allowDownloadGenericSku() {
        Log.debug("SkuManager", "allowDownloadGenericSku");
        genericSkuAllowed.set(false);
    }

    /**
     * Setting genericSkuAllowed makes initGenericSku refuse with a cancellation.
     */
    public void blockDownloadGenericSku() {
        Log.debug("SkuManager", "blockDownloadGenericSku");
        genericSkuAllowed.set(true);
    }

    public void allowDownloadSku() {
        Log.debug("SkuManager", "allowDownloadSku");
        skuDownloadBlocked.set(false);
    }

    public void blockDownloadSku() {
        Log.debug("SkuManager", "blockDownloadSku");
        skuDownloadBlocked.set(true);
    }


    private boolean isSkuDownloadBlocked() {
        return skuDownloadBlocked.get();
    }

    /**
     * On subscription, cancels the running generic download on the io scheduler and completes once
     * that download has finished.
     */
    public Completable cancelGenericSku() {
        return currentGenericSkuCompletable().subscribeOn(
                Schedulers.io());
    }

    private Completable currentGenericSkuCompletable() {
        // The snapshot is taken now, before the cancellation runs, so a generic download started
        // after this call is not awaited.
        Completable deferer = genericSkuCompletion.get();
        if (deferer == null) {
            deferer = Completable.complete();
        }
        // The cancellation runs first, then this waits for the current generic completion, or
        // completes right away when none is running.
        return Completable.concatArray(
                Completable.fromRunnable(
                        new Runnable() {
                            @Override
                            public void run() {
                                SkuDownloadTask skuDownloadTask = genericSkuDownloader.get();
                                if (skuDownloadTask != null && !skuDownloadTask.isCancelled()) {
                                    // Once the task is cancelled, generic skus fail the
                                    // isCancelled checks in validateSku, downloadSku, parseSku and
                                    // updateSku.
                                    skuDownloadTask.cancel();

                                    cancelCachedDownloads(skuDownloadTask.getSkuIds());
                                    cancelQueuedTasks(skuDownloadTask.getSkuIds());
                                }
                            }

                            private void cancelCachedDownloads(Collection<String> skuIds) {
                                cacheManager.cancel(skuIds);
                            }

                            // Cancels the queued unzip tasks of these skus; all tasks are put back into the queue
                            private void cancelQueuedTasks(Collection<String> skuIds) {
                                synchronized (queueLock) {
                                    Collection<Runnable> tasks = new ArrayList<>();
                                    taskQueue.drainTo(tasks);
                                    for (Runnable runnable : tasks) {
                                        SkuDownloadTask2 task = (SkuDownloadTask2) runnable;
                                        SkuMetadata metadata = task.getMetadata();
                                        if (skuIds.contains(metadata.getGuid())) {
                                            // executeSafely is called on this thread for each
                                            // matching task. The task stays in the drained list,
                                            // so it is queued again below.
                                            task.executeSafely();
                                            pendingPriorityIds.remove(metadata.getGuid());
                                        }
                                    }

                                    for (Runnable task : tasks) {
                                        taskQueue.offer(task);
                                    }
                                }
                            }
                        }
                ),
                deferer
        );
    }


    /**
     * Progress hooks: onRequested receives the skus a run asks for, and onDownloaded each guid
     * that finished successfully.
     */
    private static abstract class SkuDownloadCallback {
        abstract void onRequested(Collection<SkuMetadata> metadata);

        /**
         * A method will be called when one SkuMetadata is download done.
         *
         * @param skuGUID - the guid of SkuMetadata is download done.
         */
        abstract void onDownloaded(String skuGUID);
    }

    /**
     * Counts, for one consultation key, how many requested skus have finished, and shows 'Sku
     * Downloads n/m' at most once per 100 ms, only while an activity is resumed. Example: with 5
     * pending ids and three completions inside one window, the toast shows 'Sku Downloads 3/5'.
     */
    private final class DownloadProgressReporter extends SkuDownloadCallback {
        private final String key;
        private final PublishSubject<Integer> progressSubject = PublishSubject.create();
        private volatile int completedCount;
        private final Collection<String> reportedIds = new ArrayList<>();
        private Collection<String> pendingIds;

        private DownloadProgressReporter(String key) {
            this.key = key;
            // Events are grouped in 100 ms windows; empty windows are dropped, and only the latest
            // count of each window is shown.
            progressSubject.buffer(100L, 100L, TimeUnit.MILLISECONDS)
                    .filter(integers -> !CollectionUtils.isEmpty(integers))
                    .map(integers -> {
                        // Locks the reporter because onRequested may replace pendingIds while this
                        // runs.
                        synchronized (DownloadProgressReporter.this) {
                            int latestProgress = integers.get(integers.size() - 1);
                            return Joiner.on("/")
                                    .appendTo(
                                            new StringBuilder("Sku Downloads "),
                                            latestProgress,
                                            pendingIds.size());
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(progressText -> {
                        if (SkuManager2.lifecycleCallbacks.isResumed()) {
                            new Toaster.Builder().shortDuration().message(progressText).show();
                        }
                    }, Functions.emptyConsumer());
        }


        @Override
        synchronized void onRequested(Collection<SkuMetadata> metadata) {
            // Null metadata maps to an empty id.
            Collection<String> metaDataIds =
                    Collections2.transform(metadata, new Function<SkuMetadata, String>() {
                        @Override
                        public String apply(SkuMetadata metadata) {
                            return metadata != null ? metadata.getGuid() : "";
                        }
                    });

            SkuCacheManager.Partition partition =
                    cacheManager.getPartition(key);
            // On the first request, the pending ids are the requested ones that are not ready yet.
            // Later requests append only ids that are neither ready nor pending. Example: pending
            // [a, b] and a request for [b, c, d], with d ready, give [a, b, c].
            if (CollectionUtils.isEmpty(pendingIds)) {
                pendingIds = ImmutableList.copyOf(
                        Collections2.filter(
                                metaDataIds,
                                Predicates.not(Predicates.in(partition.readyIds()))));
            } else {
                Collection<String> newPendingIds =
                        ImmutableList.copyOf(
                                Collections2.filter(
                                        metaDataIds,
                                        Predicates.not(
                                                Predicates.or(
                                                        Predicates.in(partition.readyIds()),
                                                        Predicates.in(pendingIds)))));
                pendingIds = ImmutableList.copyOf(Iterables.concat(pendingIds, newPendingIds));
            }
        }

        @Override
        synchronized void onDownloaded(String skuGUID) {
            // Each pending guid counts once, even when several runs report it.
            if (pendingIds.contains(skuGUID) && !reportedIds.contains(skuGUID)) {
                reportedIds.add(skuGUID);
                progressSubject.onNext(++completedCount);
            }
        }
    }


    /**
     * Pairs the shared task queue with the stored rows of one id; the queue is not copied.
     */
    private static final class LocalSkuQueue {
        private final Queue<SkuTask> queue;
        private final Map<String, SkuMetadata> metadataById;

        private LocalSkuQueue(Queue<SkuTask> queue,
                              Map<String, SkuMetadata> metadataById) {
            this.queue = queue;
            this.metadataById = metadataById;
        }
    }

    /**
     * Ordering comes from PrioritizedTask, while equality and the hash use only the guid;
     * promotePriorityTask relies on this.
     */
    private static final class SkuTask extends PrioritizedTask {
        private final String guid;

        private SkuTask(String guid, NetworkTaskManager.TaskPriority priority) {
            super(priority);
            this.guid = guid;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof SkuTask && guid.equals(((SkuTask) obj).guid);
        }

        @Override
        public int hashCode() {
            return Checks.hash(guid);
        }
    }

    /**
     * guid is a feature type name, and key is the id whose load emitted it.
     */
    private static final class PendingDownload {
            private final String guid;
            private final String key;

        private PendingDownload(String guid, String key) {
    this.guid = guid;
    this.key = key;
}
    }

    /**
     * volatile, so a load that finishes on a worker thread is seen by isLocalSkuLoaded.
     */
    private static final class LocalLoadState {
        private volatile boolean loaded;
    }

    static final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Written by the activity callbacks and read by the progress subscriber, both on the main
         * thread.
         */
        private boolean resumed;

        boolean isResumed() {
            return resumed;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumed = true;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            resumed = false;
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    public static Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    /**
     * TextUtils.equals handles null, and two nulls count as the same key. Example: current key 'k'
     * with tag 'k' gives false, and a null tag gives true.
     */
    static boolean isOtherConsultation(CharSequence consultationKey) {
        return !TextUtils.equals(ConsultationModeHelper.getConsultationKey(), consultationKey);
    }

    public void putSubscribedIds(String consultationKey, List<String> skuIds) {
        subscribedIdsByKey.put(consultationKey, skuIds);
    }

    /**
     * Returns the stored list itself, not a copy, or an empty list when there is none.
     */
    public List<String> getSubscribedIds(String consultationKey) {
        final List<String> skuIds = subscribedIdsByKey.get(consultationKey);
        return CollectionUtils.isEmpty(skuIds) ? Collections.emptyList() : skuIds;
    }

    public void clearSubscribedIds() {
        subscribedIdsByKey.clear();
    }

    /**
     * No list, or an empty list, means every sku counts as subscribed. Example: with [a, b]
     * stored, the result is true for c and false for a.
     */
    public boolean isNotSubscribed(String consultationKey, String skuId) {
        List<String> skuIds = subscribedIdsByKey.get(consultationKey);
        return !CollectionUtils.isEmpty(skuIds) &&
                !skuIds.contains(skuId);
    }

    /**
     * Returns the toast reporter only when the test setting asks for it; otherwise the shared
     * no-op callback.
     */
    private SkuDownloadCallback createDownloadCallback(String consultationKey) {
        if (TestConfigHelper.getInstance().isShowSkuDownloadToast()) {
            return new DownloadProgressReporter(consultationKey);
        }

        return NO_OP_CALLBACK;
    }

    public static final int NOT_READY = 0;
    public static final int READY = 1;

    /**
     * Try-on guids per feature type; setVirtualTryOnSkuGuids stores a copy of the caller's list.
     */
    private final Map<String, List<String>> virtualTryOnGuids = new ConcurrentHashMap<>();

    /** The cache of the current consultation's SKUs. */
    public static SkuManager getSkuCache() {
        return getDefaultSkuManager();
    }

    /** A SKU is left out when the current consultation subscribes to a list that lacks it. */
    boolean isExcluded(String guid) {
        return isNotSubscribed(ConsultationModeHelper.getConsultationKey(), guid);
    }

    public static boolean isDebugMode() {
        return TestConfigHelper.getInstance().isDebugMode();
    }

    /** A download started for another consultation is cancelled. */
    static boolean shouldCancel(CharSequence downloadKey) {
        return isOtherConsultation(downloadKey);
    }

    /** Metadata updates stop while SKU downloads are blocked. */
    static boolean shouldStopUpdate(CharSequence locale) {
        return getInstance().isSkuDownloadBlocked();
    }

    /** Stores the status of the given SKUs: retired ones are marked deleted for the account. */
    static void updateSkuStatus(ImmutableList<String> skuGuids, String accountId) {
        markAsDeleted(skuGuids, accountId);
    }

    /**
     * Adds to the preview map without clearing it, unlike setPreviewIds.
     */
    public void addPreviewSkus(List<Sku.SkuId> skuIds) {
        if (skuIds == null) return;
        synchronized (this) {
            for (Sku.SkuId skuId : skuIds) {
                if (skuId != null && skuId.exSkuId != null) {
                    productPreviewMap.put(skuId.exSkuId, skuId.id);
                }
            }
        }
    }

    public void putUriForKey(String guid, String uri) {
        putUri(guid, uri);
    }

    public Observable<Result<String>> fetchSkus(String[] skuGuids) {
        return downloadSkuByGuids(skuGuids);
    }

    public boolean isBrandSelectable(String skuGuid, boolean preferNetwork) {
        return !TextUtils.isEmpty(getBrandTitle(skuGuid, preferNetwork));
    }

    public static boolean isPerfectSeries(SkuMetadata skuMetadata) {
        return isPerfect(skuMetadata);
    }

    /**
     * Resets the cache, the subscriptions, the try-on guids and the local load state; the load
     * subject, the generic download and the block flags are left as they are.
     */
    public static void resetInstance() {
        SkuManager2 instance = getInstance();
        instance.cacheManager.reset();
        instance.clearSubscribedIds();
        instance.virtualTryOnGuids.clear();
        instance.localLoadCompletable.set(null);
        instance.localLoadState.set(new LocalLoadState());
    }

    /** Keeps the cached SKUs of the given consultation keys only. */
    public void retainOnly(Set<String> consultationKeys) {
        cacheManager.retain(consultationKeys);
    }

    public void updateSkuList(Set<String> consultationKeys) {
        retainOnly(consultationKeys);
    }

    /**
     * First drops the partitions of other keys, then creates any missing ones for these keys.
     */
    public void setConsultationKeys(Set<String> consultationKeys) {
        retainOnly(consultationKeys);
        cacheManager.ensurePartitions(consultationKeys);
    }

    /** The lookups of SKUs and their items by guid that product pages use. */
    public static SkuManager.DataHandle getDataHandle() {
        return SkuManager.getDataHandle();
    }

    public SkuMetadata.Item getSkuItem(String skuGuid, String itemGuid, boolean preferNetwork) {
        return findItem(skuGuid, itemGuid, preferNetwork);
    }

    /** The cached SKU of the feature type that holds the item, or null. */
    public SkuMetadata getSkuMetadata(String type, String itemGuid, boolean preferNetwork) {
        // Returns the first cached sku of the type, in the cache's order, that has an item with
        // this guid.
        for (SkuMetadata metadata : getDefaultSkuManager().getSkusByType(type)) {
            for (SkuMetadata.Item item : metadata.getItems()) {
                if (TextUtils.equals(item.getItemGuid(), itemGuid)) {
                    return metadata;
                }
            }
        }
        return null;
    }

    public SkuMetadata loadSku(String skuGuid, boolean preferNetwork) {
        return getSku(skuGuid, preferNetwork);
    }

    public List<SkuMetadata> getSkus(String type, ItemSubType[] subTypes) {
        return getDefaultSkuManager().getSkusByType(type, subTypes);
    }

    public List<SkuMetadata> findSkusByFeature(String type, ItemSubType[] subTypes) {
        return getSkus(type, subTypes);
    }

    /** True when the SKU of the guid is cached under the given type. */
    public boolean matches(String type, String skuGuid) {
        for (SkuMetadata metadata : getDefaultSkuManager().getSkusByType(type)) {
            if (TextUtils.equals(metadata.getGuid(), skuGuid)) {
                return true;
            }
        }
        return false;
    }

    /** True when the SKU is cached and not deleted. */
    public static boolean isAvailable(String skuGuid) {
        SkuMetadata metadata = getDefaultSkuManager().getSkuMetadata(skuGuid);
        return metadata != null && !metadata.isDeleted();
    }

    public int getMetadataState(String type, String skuGuid, List<String> whiteList) {
        // READY only for a found sku that is not the Perfect placeholder and whose type equals the
        // given type.
        SkuMetadata metadata = getDefaultSkuManager().lookupSkuMetadata(skuGuid, null, whiteList);
        return metadata != null && metadata != PERFECT_METADATA && TextUtils.equals(type, metadata.getType())
                ? READY : NOT_READY;
    }

    public void setVirtualTryOnSkuGuids(String type, List<String> skuGuids) {
        if (skuGuids == null) {
            virtualTryOnGuids.remove(type);
        } else {
            // Stores a copy, so later changes to the caller's list do not show here; null removes
            // the type.
            virtualTryOnGuids.put(type, new ArrayList<>(skuGuids));
        }
    }

    public List<String> getVirtualTryOnSkuGuids(String type) {
        List<String> guids = virtualTryOnGuids.get(type);
        return guids != null ? guids : Collections.<String>emptyList();
    }

    /** Loads the SKUs stored on the device for the consultation; the type only names the caller. */
    public Completable updateLocalSkus(String type, String consultationKey) {
        // Passes an empty id collection. When no local load is held yet, the new load covers no
        // ids, completes at once and marks the state loaded; when one is held, that load is
        // returned.
        return initLocalSkus(Collections.<String>emptyList(), consultationKey);
    }

    /** Completes once the SKUs of the feature type stored on the device are loaded for the consultation. */
    public Completable waitForSkuReady(String type, String consultationKey) {
        return updateLocalSkus(type, consultationKey);
    }

    /** Completes once the generic SKU download running now, if any, has finished. */
    public Completable waitForGenericSku() {
        Completable pending = genericSkuCompletion.get();
        // The completion subject is only ever completed, and onErrorComplete keeps this from
        // failing in any case.
        return pending != null ? pending.onErrorComplete() : Completable.complete();
    }

    public Single<Result<Map<String, Collection<SkuMetadata>>>> loadSkuUpdates(CategoryListResponse categoryListResponse,
                                                                                Collection<String> brandNames) {
        return requestSkusByTypes(categoryListResponse, brandNames);
    }

    /** Downloads the SKUs; fullRetry also retries SKUs that are out of date. */
    public Observable<Result<String>> downloadSkus(Collection<SkuMetadata> skuMetadatas, SkuDownloadConfig config, boolean fullRetry) {
        return downloadSkuByMetadata(skuMetadatas, config, fullRetry);
    }
}
