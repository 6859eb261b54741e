/*
 * Downloads makeup templates and what they depend on, unpacks and parses them, and records them in
 * the local database. A caller describes a request with DownloadRequestSpec. The resulting
 * DownloadRequest resolves guids to download URIs, starts or joins one task per item, can also
 * fetch a look's template, and runs deferred database work only after every download has
 * succeeded. Each item task is a DownloadMakeupHandle made by MakeupDownloadBuilder: it downloads
 * a zip, unzips it into its target folder, parses makeup_template.xml, fetches the components it
 * references and then saves. Items with sub items or a fun filter guid get a
 * CompositeDownloadHandle that drives child handles, and the DownloadTasks registry lets later
 * requests find running tasks.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities;

import android.text.TextUtils;
import android.util.Pair;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKDbTransaction;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.DbUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.looks.MakeupLookDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.MakeupLookInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event.MakeupTemplate;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.records.TemplateRecord;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.records.TemplateRecordDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.unzipped.UnzippedDirectory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.RetryPolicy;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.download.LookDownloadListeners;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.DownloadResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.ShareLookTemplates;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuStyle;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FileDownloader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.checks.Checks;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.futures.FluentFuture2;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.gson.GsonHolder;
import com.pf.common.network.BaseNetworkTask;
import com.pf.common.network.report.NetworkProgress;
import com.pf.common.network.result.NetworkResult;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadListener;
import com.pf.common.network.DownloadTasks;
import com.pf.common.network.NetworkExecutor;
import com.pf.common.network.Downloader;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.NetworkTaskManager.TaskPriority;
import com.pf.common.network.ProgressListener;
import com.pf.common.rx.Singles;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.ThrowableUtils;
import com.pf.ymk.model.YMKPrimitiveData.Effect;
import com.pf.ymk.model.YMKPrimitiveData.LookPrimitive;
import com.pf.ymk.model.YMKPrimitiveData.SourceType;
import com.pf.ymk.template.TemplateLook;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DownloadMakeupHelper
{
    // Single worker thread; it is released after a minute of idling.
    private static final Executor executor;
    /**
     * Rx view of the executor. prefetchLook subscribes on it, so URL collection for all prefetches
     * runs on the one worker thread, one prefetch at a time in submission order.
     */
    private static final Scheduler scheduler;

    static {
        // The queue is an unbounded LinkedBlockingQueue, so it is never full and no thread beyond
        // the single core thread is created. Work submitted while the thread is busy waits in the
        // queue and is not rejected.
        final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
                1,
                1,
                1,
                TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>(),
                ThreadFactories.named("DownloadMakeupHelper")
        );
        // By default the keep-alive time applies only to threads beyond the core size. Without
        // this call the one core thread would never time out.
        threadPool.allowCoreThreadTimeOut(true);
        executor = threadPool;
        scheduler = Schedulers.from(executor);
    }

    /**
     * Fetches the metadata for one guid and bridges the Rx result into a Guava future that is
     * completed exactly once, with the URI or with the error. No scheduler is set, so the checks
     * run on whatever thread the request emits on. The result is the first entry's download URI,
     * and the other entries only take part in the status checks.
     */
    public static ListenableFuture<URI> getUriByGuid(final String guid)
    {
        final SettableFuture<URI> future = SettableFuture.create();

        new NetworkRequests.MakeupItemMetadataRequest(Lists.newArrayList(guid)).fetch()
        .map(new io.reactivex.functions.Function<List<MakeupItemMetadata>, URI>() {
            @Override
            public URI apply(
                    final List<MakeupItemMetadata> makeupMetadata
            ) throws Exception {

                // An empty response is rejected before the loop. Otherwise it would pass the loop
                // unchecked and fail later at get(0) with an unrelated exception.
                if (makeupMetadata.size() <= 0) {
                    throw new YMKNetworkAPI.TemplateNotFoundException("getMakeupDownloadURIByGuid response size is zero");
                }

                // Status 1 entries are gathered so the exception names every missing guid at once,
                // for example "[a, b]". A status 2 entry throws straight away, so statuses [1, 2]
                // end in TemplateVersionTooLowException and not in TemplateNotFoundException. Any
                // other status passes.
                final Collection<String> missing = new LinkedList<>();
                for (final MakeupItemMetadata metadata : makeupMetadata) {
                    switch (metadata.getStatus()) {
                        case 1:
                            missing.add(metadata.getGuid());
                            break;
                        case 2:
                            throw new YMKNetworkAPI.TemplateVersionTooLowException();
                        default:
                            break;
                    }
                }

                if (!missing.isEmpty()) {
                    throw new YMKNetworkAPI.TemplateNotFoundException(missing.toString());
                }

                return makeupMetadata.get(0).getDownloadUri();
            }
        })
        .subscribe(new Consumer<URI>() {
            @Override
            public void accept(
                    final URI uri
            ) throws Exception {
                future.set(uri);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(
                    final Throwable ex
            ) throws Exception {
                future.setException(ex);
            }
        });
        return future;
    }

    /**
     * Fetches the template base response for one guid and resolves with the URL of its first
     * download item. The mapping runs on the computation scheduler. An empty item list fails the
     * future with IllegalArgumentException. downloadAccessoryComponent uses this to find accessory
     * packages.
     */
    public static ListenableFuture<URI> getFirstItemUri(final String guid)
    {
        final SettableFuture<URI> future = SettableFuture.create();

        new NetworkRequests.MakeupTemplateBaseRequest(Lists.newArrayList(guid)).fetch()
        .observeOn(Schedulers.computation())
        .map(new io.reactivex.functions.Function<DownloadResponse, URI>() {
            @Override
            public URI apply(
                    final DownloadResponse downloadResponse
            ) throws Exception {

                if (downloadResponse.getItems().isEmpty()) {
                    throw new IllegalArgumentException("download item is empty");
                }

                // Use the first item's URI.
                return ((DownloadResponse.DownloadItem) downloadResponse.getItems().get(0)).url;
            }
        })
        .subscribe(new Consumer<URI>() {
            @Override
            public void accept(
                    final URI uri
            ) throws Exception {
                future.set(uri);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(
                    final Throwable error
            ) throws Exception {
                future.setException(error);
            }
        });

        return future;
    }

    /**
     * Downloads what the look still misses (see prefetchLook); resolves with the look.
     * The returned future never fails. It resolves with the same look when offline, when nothing
     * is missing, and when prefetching fails.
     */
    public static ListenableFuture<LookPrimitive> checkLookAndDownloadMissingComponent(final LookPrimitive look)
    {
        return prefetchLook(look);
    }

    /**
     * When the network is available, collectUrls runs on the helper's single worker thread and its
     * ids feed downloadUrls. Both the success and the error callback complete the future with the
     * unchanged look. The guid string from the download and any error are dropped, so the caller
     * learns only that the prefetch ended.
     */
    public static ListenableFuture<LookPrimitive> prefetchLook(final LookPrimitive look)
    {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            return Futures.immediateFuture(look);
        }

        SettableFuture<LookPrimitive> future = SettableFuture.create();
        // fromCallable defers collectUrls until subscription, and subscribeOn moves that call and
        // the following flatMap mapping onto the worker thread instead of the caller's thread.
        Single.fromCallable(() -> collectUrls(look))
         .subscribeOn(scheduler)
         .flatMap(DownloadMakeupHelper::downloadUrls)
         .subscribe(
                 (s) -> onPrefetchSuccess(future, look, s),
                 (e) -> onPrefetchError(future, look, e)
         );
        return future;
    }

    /**
     * Despite the local variable name, this collects pattern and palette ids, not URLs. It takes
     * the ids whose assets PanelDataCenter does not hold yet. Duplicates are kept: if two effects
     * both use a missing pattern P1, the result is [P1, P1].
     */
    private static Collection<String> collectUrls(LookPrimitive look) throws Exception {
        List<Effect> effects = PanelDataCenter.getEffects(look);
        Collection<String> urls = new ArrayList<>();
        for (Effect effect : effects) {
            if (effect == null) {
                // Skip null effects.
                continue;
            }

            // An empty id means the effect has no pattern, so nothing is requested for it.
            if (!TextUtils.isEmpty(effect.getPatternId()) && !PanelDataCenter.hasPattern(effect.getPatternId())) {
                urls.add(effect.getPatternId());
            }

            if (!TextUtils.isEmpty(effect.getPaletteId()) && !PanelDataCenter.hasPalette(effect.getPaletteId())) {
                urls.add(effect.getPaletteId());
            }
        }

        return urls;
    }

    /**
     * An empty collection short-circuits to an empty string, so prefetching a look that misses
     * nothing makes no network request. Otherwise the ids become the guids of a DownloadRequest.
     * Its minimum version equals TEMPLATE_VERSION, so the version check in execute passes.
     * execute(false) means nothing is replaced and maybeSave does not mark the look saved.
     */
    private static SingleSource<String> downloadUrls(Collection<String> urls) throws Exception {
        if (urls.isEmpty()) {
            return Single.just("");
        }

        return DownloadRequestSpec.of(Lists.newArrayList(urls))
                                  .setMinVersion(TemplateUtils.TEMPLATE_VERSION)
                                  .build()
                                  .execute(false);
    }

    private static void onPrefetchSuccess(SettableFuture<LookPrimitive> future, LookPrimitive look, String guid) throws Exception {
        future.set(look);
    }

    /**
     * The error is not passed on, so the future completes normally with the look the caller gave.
     */
    private static void onPrefetchError(SettableFuture<LookPrimitive> future, LookPrimitive look, Throwable error) throws Exception {
        future.set(look);
    }

    /**
     * Picks the handle type from the builder's metadata. The plain handle is used when there is no
     * metadata, or when the metadata has neither sub items nor a fun filter guid. For example,
     * metadata with two sub items, or with a fun filter guid and no sub items, yields a
     * CompositeDownloadHandle.
     */
    private static DownloadMakeupHandle createHandle(final MakeupDownloadBuilder builder) {
        if (builder.metadata == null || (
                CollectionUtils.isEmpty(builder.metadata.getSubItems()) &&
                TextUtils.isEmpty(builder.metadata.getFunFilterGuid()))) {
            return new DownloadMakeupHandle(builder);
        }
        else {
            return new CompositeDownloadHandle(builder);
        }
    }

    /**
     * One holder is shared by the whole process. MakeupDownloadBuilder.build registers every
     * handle it creates here, including nested component downloads.
     */
    private static final ResultSubjectHolder resultHolder = new ResultSubjectHolder();

    /**
     * hide() stops callers from casting the stream back to a Subject and pushing their own
     * results. Because it is a PublishSubject, a subscriber sees only results that complete after
     * it subscribed.
     */
    public static Observable<NetworkResult> getResultStream() {
        return resultHolder.subject.hide();
    }

    private static final class ResultSubjectHolder {
        /**
         * Handles complete on different threads. toSerialized makes concurrent onNext calls reach
         * subscribers one at a time, as Rx requires.
         */
        private final Subject<NetworkResult> subject = PublishSubject.<NetworkResult>create().toSerialized();

        /**
         * Only successful results reach the subject. A failed task's error goes to the empty
         * consumer, so it neither shows up in the stream nor terminates the subject, which would
         * otherwise end the stream for every subscriber.
         */
        private void register(final NetworkTask task) {
            task.toSingle().subscribe(new Consumer<NetworkResult>() {
                @Override
                public void accept(final NetworkResult result) throws Exception {
                    subject.onNext(result);
                }
            }, Functions.emptyConsumer());
        }
    }

    @FunctionalInterface
    public interface ParseFinishedListener
    {
        /**
         * Default listener of both builders, so the handle can call onFinishedParsing without a
         * null check.
         */
        ParseFinishedListener NO_OP = new ParseFinishedListener() {
            @Override
            public void onFinishedParsing(final TemplateUtils.TemplateProcessResult template) {
            }
        };

        void onFinishedParsing(final TemplateUtils.TemplateProcessResult template);
    }

    /**
     * Mutable builder for a DownloadRequest. build copies every field into the new request, so
     * changing the spec afterwards does not affect requests already built. Defaults: minimum
     * version TEMPLATE_VERSION, NORMAL priority, DOWNLOAD source type and the no-op parse
     * listener.
     */
    public static final class DownloadRequestSpec
    {
        private List<String> guids;
        private String       uri;
        private float        minVersion = TemplateUtils.TEMPLATE_VERSION;
        private boolean      forceRefresh;
        private boolean      persist;
        private String       lookGuid;
        private TaskPriority priority = TaskPriority.NORMAL;
        private SourceType sourceType = SourceType.DOWNLOAD;
        private Consumer<NetworkProgress> progressListener;
        private ParseFinishedListener parseListener = ParseFinishedListener.NO_OP;

        public static DownloadRequestSpec of(final List<String> guids)
        {
            return new DownloadRequestSpec().setGuids(guids);
        }

        /**
         * Spec for one guid with a known download URI. execute then takes the downloadUri path,
         * which skips the metadata request and keys the task by this guid.
         */
        public static DownloadRequestSpec of(final String uri, final String guid)
        {
            return new DownloadRequestSpec().setUri(uri).setGuids(Arrays.asList(guid));
        }

        public DownloadRequestSpec setGuids(final List<String> guids)
        {
            // A null list is rejected here. An empty list is accepted and makes execute fail with
            // "guid is empty".
            this.guids = Checks.checkNotNull(guids);
            return this;
        }

        public DownloadRequestSpec setUri(final String uri)
        {
            this.uri = Checks.checkNotNull(uri);
            return this;
        }

        /**
         * execute refuses to start when this value is larger than TEMPLATE_VERSION. An equal or
         * smaller value passes.
         */
        public DownloadRequestSpec setMinVersion(final float minVersion)
        {
            this.minVersion = minVersion;
            return this;
        }

        /**
         * Only takes effect when execute is called with replaceExisting true. Then the resulting
         * guid is marked as a saved look before it is emitted.
         */
        public DownloadRequestSpec setPersist(final boolean persist)
        {
            this.persist = persist;
            return this;
        }

        /**
         * When non-empty, execute also fetches this look's result page and downloads its first
         * template alongside the items. The request fails if that side fails.
         */
        public DownloadRequestSpec setLookGuid(final String guid)
        {
            this.lookGuid = guid;
            return this;
        }

        public DownloadRequestSpec setPriority(TaskPriority priority)
        {
            this.priority = priority;
            return this;
        }

        public DownloadRequestSpec setSourceType(final SourceType sourceType)
        {
            this.sourceType = sourceType;
            return this;
        }

        /**
         * Only the direct-URI path hands this to the task's toSingle. Downloads started from guid
         * metadata do not report to it.
         */
        public DownloadRequestSpec setProgressListener(Consumer<NetworkProgress> progressListener)
        {
            this.progressListener = progressListener;
            return this;
        }

        /**
         * Passed on only to the builder of the direct-URI task. The guid path leaves the metadata
         * handles with the no-op listener.
         */
        public DownloadRequestSpec setParseListener(final DownloadMakeupHelper.ParseFinishedListener parseListener)
        {
            this.parseListener = parseListener;
            return this;
        }

        public DownloadRequest build()
        {
            return new DownloadRequest(this);
        }
    }

    /**
     * Built from a DownloadRequestSpec. It runs one download request and keeps the tasks it
     * started or joined so cancelAll can reach them. It also collects DownloadStateListeners whose
     * database work waits until every download of the request has succeeded.
     */
    public static final class DownloadRequest
    {
        /**
         * Set by markRegisterUnit. It makes the builders created in execute register their handles
         * in DownloadTasks under the guid key, so later requests for the same guid find and join
         * them.
         */
        private       boolean                           registerUnit;
        /**
         * Written by cancelAll. downloadItems reads it before creating each task and stops once it
         * is true.
         */
        private       boolean                           cancelled;
        /**
         * CopyOnWriteArraySet lets cancelAll iterate while downloads are still being added. Being
         * a set, it holds a shared task only once when that task is found again.
         */
        private final Collection<NetworkTask>           tasks          = new CopyOnWriteArraySet<>();
        /**
         * Filled while tasks are created, and read in finishResolve after all downloads have
         * succeeded. A task found already running in DownloadTasks adds no listener here, so its
         * deferred save is left to whoever created it.
         */
        private final List<DownloadStateListener>       stateListeners = Lists.newArrayList();
        private final List<String>                      guids;
        private final String                            uri;
        private final float                             minVersion;
        private final boolean                           forceRefresh;
        private final boolean                           persist;
        private final String                            lookGuid;
        private final TaskPriority                      priority;
        private SourceType sourceType;
        private final Consumer<NetworkProgress> progressListener;
        private final ParseFinishedListener parseListener;

        private DownloadRequest(final DownloadRequestSpec builder)
        {
            this.guids = builder.guids;
            this.uri = builder.uri;
            this.minVersion = builder.minVersion;
            this.forceRefresh = builder.forceRefresh;
            this.persist = builder.persist;
            this.lookGuid = builder.lookGuid;
            this.priority = builder.priority;
            this.sourceType = builder.sourceType;
            this.progressListener = builder.progressListener;
            this.parseListener = builder.parseListener;
        }

        /**
         * Only affects builders created afterwards, so it must be called before execute.
         */
        public DownloadRequest markRegisterUnit()
        {
            registerUnit = true;
            return this;
        }

        /**
         * The checks run in order: an empty guid list fails first, then a minimum version above
         * TEMPLATE_VERSION. A non-empty uri selects the direct download. Otherwise the guids are
         * resolved through metadata. The item download and the look download are zipped, so both
         * must succeed. Then the deferred listeners run, the look is optionally persisted, and the
         * guid is delivered on the Android main thread.
         */
        public Single<String> execute(final boolean replaceExisting)
        {
            if (CollectionUtils.isEmpty(guids)) {
                return Single.error(new IllegalArgumentException("guid is empty"));
            }

            if (minVersion > TemplateUtils.TEMPLATE_VERSION) {
                return Single.error(new YMKNetworkAPI.TemplateVersionTooLowException());
            }

            final Single<String> downloadGuid;
            if (!Strings.isNullOrEmpty(uri)) {
                downloadGuid = downloadUri(replaceExisting);
            } else {
                downloadGuid = downloadGuids(replaceExisting);
            }

            // zip subscribes both sources, so item and look downloads run concurrently. An error
            // from either one fails the whole request.
            return Single.zip(downloadGuid, resolveLookGuid(), DownloadRequest::firstOf)
                    .map(this::finishResolve)
                    .flatMap((guid) -> maybeSave(replaceExisting, guid))
                    .observeOn(AndroidSchedulers.mainThread());
        }

        /**
         * Runs the deferred work of every task this request created only once all of them have
         * succeeded: ExistingDownloadHandle finishes a handle's save, and PendingTemplateSave
         * inserts a template record. It runs before observeOn, so it stays off the main thread. A
         * guid whose look type is USERMADE is then also stored as a new shared look.
         */
        private String finishResolve(final String guid) throws Exception {
            for (final DownloadStateListener sl : stateListeners) {
                sl.onComplete();
            }

            if (PanelDataCenter.getLookType(guid) == PanelDataCenter.LookType.USERMADE) {
                ShareLookTemplates.saveNewLook(guid);
            }

            return guid;
        }

        /**
         * Persists only when both flags are set. markLookSaved completes first, then the guid is
         * emitted. With replaceExisting true and persist false, the guid passes through unchanged.
         */
        private Single<String> maybeSave(final boolean replaceExisting, final String guid) throws Exception {
            if (replaceExisting && persist) {
                return PanelDataCenter.markLookSaved(guid).andThen(Single.just(guid));
            }

            return Single.just(guid);
        }

        /**
         * The look guid is discarded. The look branch of the zip matters only for its download and
         * for the PendingTemplateSave it queues.
         */
        private static String firstOf(final String itemGuid, final String lookGuid) throws Exception {
            return itemGuid;
        }

        /**
         * An empty look guid yields "" at once, so the zip in execute still has a second source
         * that succeeds immediately.
         */
        private Single<String> resolveLookGuid()
        {
            if (TextUtils.isEmpty(lookGuid)) {
                return Single.just("");
            }

            return queryLookPages()
                    .flatMap((templates) -> downloadFirstLook(templates));
        }

        /**
         * Only the first template of the result page is downloaded. An empty page makes get(0)
         * throw inside flatMap, which becomes the Single's error and fails the request.
         */
        private SingleSource<String> downloadFirstLook(final List<MakeupTemplate> templates) throws Exception
        {
            return downloadTemplate(templates.get(0));
        }

        /**
         * Joins a task already registered under the template's guid. Otherwise it creates the
         * template folder, builds a registered task that unzips into it, and queues a
         * PendingTemplateSave for the guid subfolder. Errors from building the task come back as
         * Single.error and are not thrown. The emitted value is the template guid, whatever the
         * NetworkResult holds.
         */
        private Single<String> downloadTemplate(final MakeupTemplate template)
        {
            NetworkTask task = DownloadTasks.find(DownloadKey.GuidKey.of(template.getGuid()));
            if (task == null) {
                final File directory = new File(DownloadFolderHelper.getTemplateFolder(template));
                //noinspection ResultOfMethodCallIgnored
                directory.mkdirs();

                try {
                    task = new DownloadTasks.Builder()
                            .setUri(template.getDownloadUri())
                            .setFileSize((int) template.getFileSize())
                            .setUnzipDirectory(directory)
                            .setDownloadFile(DownloadFolderHelper.createTempDownloadFile(template.getDownloadUri()))
                            .setPriority(priority)
                            .setKey(DownloadKey.GuidKey.of(template.getGuid()))
                            .setListener(LookDownloadListeners.noOpListener)
                            .register()
                            .build(NetworkTaskManagerProvider.getInstance());

                    // The unzipped template is expected under a subfolder named after its guid.
                    // The deferred record points there.
                    final File templateDir = new File(
                            directory.getAbsolutePath() +
                            "/" +
                            template.getGuid()
                    );

                    stateListeners.add(new PendingTemplateSave(template, templateDir));
                } catch (Throwable ex) {
                    return Single.error(ex);
                }
            }

            // Joined tasks are added too, so cancelAll also tries to cancel tasks this request
            // only reused.
            tasks.add(task);
            return task.toSingle().map((result) -> extractGuid(template, result));
        }

        private static String extractGuid(final MakeupTemplate template, final NetworkResult result) throws Exception
        {
            return template.getGuid();
        }

        /**
         * Empty look guid gives an empty page list. Otherwise the look's result page is fetched
         * with the request's priority.
         */
        private Single<List<MakeupTemplate>> queryLookPages()
        {
            if (TextUtils.isEmpty(lookGuid)) {
                return Single.just(Collections.emptyList());
            }

            return new NetworkRequests.ResultPageRequest(Collections.singletonList(lookGuid))
                    .setPriority(priority)
                    .fetch();
        }

        /**
         * Downloads the first guid's package from the given uri into the download folder under
         * that guid, unless a task is already registered under that guid. finishOnComplete false
         * defers the database save until finishResolve runs the ExistingDownloadHandle. The guid
         * is read back from the result's key.
         */
        private Single<String> downloadUri(final boolean replaceExisting)
        {
            NetworkTask task = DownloadTasks.find(DownloadKey.GuidKey.of(guids.get(0)));
            if (task == null) {
                MakeupDownloadBuilder builder = new MakeupDownloadBuilder()
                        .setUri(URI.create(uri))
                        .setTargetFile(new File(DownloadFolderHelper.getDownloadFolder() +
                                                "/" + guids.get(0)))
                        .setPriority(priority)
                        .setDownloadKey(DownloadKey.GuidKey.of(guids.get(0)))
                        .setForceRefresh(forceRefresh)
                        .setReplaceExisting(replaceExisting)
                        .setFinishOnComplete(false)
                        .setLookGuid(lookGuid)
                        .setSourceType(sourceType)
                        .setParseListener(parseListener);
                if (registerUnit) {
                    builder.register();
                }
                task = builder.build();
                // The cast holds because MakeupDownloadBuilder.build returns the handle from
                // createHandle, which is a DownloadMakeupHandle or its composite subclass.
                stateListeners.add(new ExistingDownloadHandle((DownloadMakeupHandle) task));
            }

            tasks.add(task);
            // observeOn moves the key mapping and everything after it onto the computation
            // scheduler.
            return task.toSingle(progressListener)
                    .observeOn(Schedulers.computation())
                    .map(DownloadRequest::keyOfUri);
        }

        /**
         * Expects the result's key to be a DownloadKey.GuidKey. Any other key type throws
         * ClassCastException, which fails the Single.
         */
        private static String keyOfUri(final NetworkResult networkResult) throws Exception
        {
            final DownloadKey.GuidKey key = (DownloadKey.GuidKey) networkResult.getKey();
            return key.getGuid();
        }

        /**
         * Fetches metadata for all guids, honoring forceRefresh, and validates it. It then starts
         * or joins one task per metadata entry and waits for all of them. The result is the first
         * non-empty guid they report.
         */
        private Single<String> downloadGuids(final boolean replaceExisting)
        {
            return new NetworkRequests.MakeupItemMetadataRequest(guids, forceRefresh).setPriority(priority).fetch()
                    .observeOn(Schedulers.computation())
                    .map(DownloadRequest::checkGuidResults)
                    .map((tasks) -> downloadItems(replaceExisting, tasks))
                    .flatMap(DownloadRequest::pickFirst);
        }

        /**
         * Fails on an empty response or on any status 2 entry. Unlike getUriByGuid, status 1
         * entries are not rejected here and go on to download.
         */
        private static List<MakeupItemMetadata> checkGuidResults(final List<MakeupItemMetadata> metadata) throws Exception
        {
            if (metadata.size() <= 0) {
                throw new YMKNetworkAPI.TemplateNotFoundException("downloadGuids response size is zero");
            }

            for (final MakeupItemMetadata m : metadata) {
                if (m.getStatus() == 2) {
                    throw new YMKNetworkAPI.TemplateVersionTooLowException();
                }
            }
            return metadata;
        }

        /**
         * For each entry, the cancelled check, the task lookup or creation and the add to tasks
         * happen while holding this request's monitor, which cancelAll also takes while
         * cancelling. Tasks are keyed by the item guid. The ones created here do not finish on
         * completion, and their save is queued as an ExistingDownloadHandle.
         */
        private List<Single<String>> downloadItems(final boolean replaceExisting, final List<MakeupItemMetadata> metadata)
                throws Exception
        {
            final List<Single<String>> result = new ArrayList<>();

            for (final MakeupItemMetadata m : metadata) {
                final NetworkTask task;
                synchronized (this) {
                    if (cancelled) {
                        // Stops creating tasks once cancelled and returns the Singles of items
                        // started before, so pickFirst waits only on those.
                        return result;
                    }

                    {
                        NetworkTask t = DownloadTasks.find(DownloadKey.GuidKey.of(m.getItemGuid()));
                        if (t == null) {
                            MakeupDownloadBuilder builder = MakeupDownloadBuilder.fromMetadata(m)
                                    .setPriority(priority)
                                    .setDownloadKey(DownloadKey.GuidKey.of(m.getItemGuid()))
                                    .setReplaceExisting(replaceExisting)
                                    .setForceRefresh(forceRefresh)
                                    .setFinishOnComplete(false)
                                    .setSourceType(sourceType);
                            if (registerUnit) {
                                builder.register();
                            }
                            t = builder.build();
                            stateListeners.add(new ExistingDownloadHandle((DownloadMakeupHandle) t));
                        }
                        task = t;
                    }

                    tasks.add(task);
                }

                result.add(task.toSingle()
                               .observeOn(Schedulers.computation())
                               .map(DownloadRequest::keyOfItem)
                );
            }

            return result;
        }

        private static String keyOfItem(final NetworkResult networkResult) throws Exception
        {
            return ((DownloadKey.GuidKey) networkResult.getKey()).getGuid();
        }

        /**
         * Waits for every item Single, and one failure fails the whole. The first non-empty guid
         * in list order wins: ["", "g2", "g3"] gives "g2". A list of only empty strings throws
         * DownloadFailedException.
         */
        private static SingleSource<String> pickFirst(final List<Single<String>> singles) throws Exception
        {
            return Singles.zipList(singles)
                    .map(DownloadRequest::firstNonEmptyString);
        }

        private static String firstNonEmptyString(final List<String> guids) throws Exception
        {
            for (final String guid : guids) {
                if (!TextUtils.isEmpty(guid)) {
                    return guid;
                }
            }

            throw new YMKNetworkAPI.DownloadFailedException();
        }

        /**
         * Asks every tracked task to cancel and ORs the answers, so the result is true if at least
         * one task accepted. DownloadMakeupHandle refuses once unzipping has begun. For two tasks
         * answering false and true the result is true. The field is overwritten with this result,
         * so a later call in which every task refuses sets it back to false.
         */
        public boolean cancelAll()
        {
            boolean cancelled = false;

            synchronized (this) {
                for (final NetworkTask task : tasks) {
                    cancelled |= task.cancel();
                }
            }

            this.cancelled = cancelled;
            return cancelled;
        }
    }

    /**
     * Collects the settings of one DownloadMakeupHandle, and build creates it and starts it
     * immediately. A handle needs either a uri or non-empty metadata, or the constructor throws.
     * Defaults: EMPTY metadata, DOWNLOAD source, NORMAL priority, EMPTY key, no-op listener and
     * finishOnComplete true. Several setters are alternative names for the same field.
     */
    public static final class MakeupDownloadBuilder
    {
        private URI        uri;
        private long       categoryId;
        private TaskPriority priority       = TaskPriority.NORMAL;
        private DownloadKey key          = DownloadKey.EMPTY;
        private boolean    registerUnit;
        private DownloadListener listener   = LookDownloadListeners.noOpListener;
        private File       targetFile;
        private int        fileSize;
        private boolean    forceRefresh;
        private boolean    replaceExisting;
        private String lookGuid;
        private String funFilterGuid;
        private boolean    finishOnComplete = true;
        private ParseFinishedListener parseListener = ParseFinishedListener.NO_OP;
        private MakeupItemMetadata     metadata;
        private List<String> extraTags;
        private SourceType sourceType;

        public MakeupDownloadBuilder()
        {
            metadata = MakeupItemMetadata.EMPTY;
            sourceType = SourceType.DOWNLOAD;
        }

        /**
         * The metadata's file size is stored as fileSize, which downloadZip passes to the
         * downloader as setFileSize. The target folder comes from the metadata.
         */
        public static MakeupDownloadBuilder forMetadata(final MakeupItemMetadata metadata)
        {
            return fromMetadata(metadata);
        }

        public static MakeupDownloadBuilder create(final MakeupItemMetadata metadata)
        {
            return fromMetadata(metadata);
        }

        /**
         * Fills in the metadata, its file size and the metadata's folder as the target. The long
         * size is cast to int, so a size above Integer.MAX_VALUE wraps to a wrong value.
         */
        public static MakeupDownloadBuilder fromMetadata(final MakeupItemMetadata metadata)
        {
            return new MakeupDownloadBuilder()
                    .setMetadata(metadata)
                    .setFileSize((int) metadata.getFileSize())
                    .setTargetFile(new File(DownloadFolderHelper.getMetadataFolder(metadata)));
        }

        public MakeupDownloadBuilder setMetadata(final MakeupItemMetadata metadata)
        {
            this.metadata = Checks.checkNotNull(metadata, "metadata can't be null");
            return this;
        }

        public MakeupDownloadBuilder setUri(final URI uri)
        {
            this.uri = Checks.checkNotNull(uri);
            return this;
        }

        public MakeupDownloadBuilder setCategoryId(final long categoryId)
        {
            this.categoryId = categoryId;
            return this;
        }

        public MakeupDownloadBuilder setPriority(final TaskPriority priority)
        {
            this.priority = Checks.checkNotNull(priority, "priority can't be null");
            return this;
        }

        public MakeupDownloadBuilder setKey(final DownloadKey key)
        {
            return setDownloadKey(key);
        }

        public MakeupDownloadBuilder setDownloadKey(final DownloadKey key)
        {
            // The key is what DownloadTasks.register and find use, and it tags the downloader's
            // progress events, so CompositeDownloadHandle relies on GuidKey keys to match
            // children.
            this.key = Checks.checkNotNull(key, "key can't be null");
            return this;
        }

        /**
         * Makes build put the handle into DownloadTasks under the key after starting it, so
         * DownloadTasks.find returns it to later requests for the same key.
         */
        public MakeupDownloadBuilder register()
        {
            registerUnit = true;
            return this;
        }

        public MakeupDownloadBuilder setListener(final DownloadListener listener)
        {
            this.listener = listener;
            return this;
        }

        public MakeupDownloadBuilder setTargetFile(final File targetFile)
        {
            this.targetFile = Checks.checkNotNull(targetFile);
            return this;
        }

        public MakeupDownloadBuilder setFileSize(final int fileSize)
        {
            this.fileSize = fileSize;
            return this;
        }

        public MakeupDownloadBuilder setForceRefresh(final boolean forceRefresh)
        {
            this.forceRefresh = forceRefresh;
            return this;
        }

        /** The task's own settings (priority, listener) are set on this builder too. */
        public MakeupDownloadBuilder toTaskBuilder()
        {
            return this;
        }

        /**
         * setOverwrite, setAllowOverwrite and setReplaceExisting set the same field, just as
         * setKey and setDownloadKey do.
         */
        public MakeupDownloadBuilder setOverwrite(final boolean overwrite)
        {
            return setReplaceExisting(overwrite);
        }

        public MakeupDownloadBuilder setAllowOverwrite(final boolean allowOverwrite)
        {
            return setReplaceExisting(allowOverwrite);
        }

        /**
         * Passed to TemplateUtils.parseTemplate. When the metadata is non-empty, it also makes
         * saveToDatabase update the look mapping through MakeupLookDao.updateLook.
         */
        public MakeupDownloadBuilder setReplaceExisting(final boolean replaceExisting)
        {
            this.replaceExisting = replaceExisting;
            return this;
        }

        /**
         * Only handed to parseTemplate. createHandle and CompositeDownloadHandle read the fun
         * filter guid from the metadata, not from this field.
         */
        public MakeupDownloadBuilder setFunFilterGuid(final String funFilterGuid)
        {
            this.funFilterGuid = funFilterGuid;
            return this;
        }

        /**
         * With true, the handle saves to the database as soon as its components are done. With
         * false, the save waits until someone calls finishDownload, as ExistingDownloadHandle
         * does.
         */
        public MakeupDownloadBuilder setFinishOnComplete(final boolean finishOnComplete)
        {
            this.finishOnComplete = finishOnComplete;
            return this;
        }

        public MakeupDownloadBuilder setLookGuid(final String lookGuid)
        {
            this.lookGuid = lookGuid;
            return this;
        }

        public MakeupDownloadBuilder setParseListener(final ParseFinishedListener parseListener)
        {
            this.parseListener = parseListener;
            return this;
        }

        /**
         * Passed to parseTemplate. CompositeDownloadHandle sets it to its sub item guids for every
         * child.
         */
        public MakeupDownloadBuilder setExtraTags(final List<String> extraTags)
        {
            this.extraTags = extraTags;
            return this;
        }

        public MakeupDownloadBuilder setSourceType(final SourceType sourceType)
        {
            this.sourceType = sourceType;
            return this;
        }

        /**
         * Read only by setGuid, so setLook has to be called before setGuid for it to take effect.
         */
        private boolean look;

        /** Whether the guid given to setGuid is a look's guid. */
        public MakeupDownloadBuilder setLook(final boolean look)
        {
            this.look = look;
            return this;
        }

        /** The item's guid; for a look (see setLook) it becomes the look guid. */
        public MakeupDownloadBuilder setGuid(final String guid)
        {
            // With look false the guid is dropped and nothing on the builder changes.
            return look ? setLookGuid(guid) : this;
        }

        /** Downloads for a collection report through their handles, not notifications; the flag is not kept. */
        public MakeupDownloadBuilder setNotify(final boolean notify)
        {
            return this;
        }

        /**
         * startDownload, submit and build do the same thing. Each call creates and starts a new
         * handle, so calling twice starts two downloads.
         */
        public NetworkTask startDownload()
        {
            return build();
        }

        /** Starts the download with the settings given so far (see {@link #build()}). */
        public NetworkTask submit()
        {
            return build();
        }

        /**
         * The handle is executed on the shared NetworkTaskManager before it is registered, so it
         * is already running when DownloadTasks can find it. The result stream subscription is
         * added last.
         */
        public NetworkTask build()
        {
            final DownloadMakeupHandle handle = createHandle(this);

            handle.execute(NetworkTaskManagerProvider.getInstance());
            if (registerUnit) {
                DownloadTasks.register(key, handle);
            }
            resultHolder.register(handle);

            return handle;
        }
    }

    /**
     * Runs one package through downloadZip, unzipDownloaded, parseMakeup on ioExecutor,
     * checkAndDownloadInnerFile and insertToDb. The task's future resolves with the target
     * directory. On any failure the zip and target are deleted and the error is rethrown. The
     * database save runs in insertToDb or later through finishDownload, depending on
     * finishOnComplete.
     */
    static class DownloadMakeupHandle extends BaseNetworkTask
    {
        /**
         * One static thread shared by all handles, so parsing of concurrent downloads runs one at
         * a time.
         */
        private static final Executor ioExecutor = Executors.newSingleThreadExecutor(
                ThreadFactories.named("DownloadMakeupHandle")
        );

        private final MakeupItemMetadata          metadata;
        private final long                        categoryId;
        final        TaskPriority                   priority;
        private final DownloadKey              key;
        private final DownloadListener listener;
        private final URI                         uri;
        /**
         * Guards downloadStarted between cancel and unzipDownloaded. Once cancel has succeeded
         * unzipping refuses, and once unzipping has begun cancel refuses.
         */
        private final Object                      lock = new Object();
        private final boolean                     replaceExisting;
        private final int                         fileSize;
        private final boolean                     finishOnComplete;
        private final String lookGuid;
        private final ParseFinishedListener parseListener;
        private final List<String>                extraTags;
        protected final SourceType sourceType;
        private final String                      funFilterGuid;
        /**
         * Set in unzipDownloaded after the zip has downloaded and the task was not cancelled.
         */
        private       boolean                                     downloadStarted;
        /**
         * Written in downloadZip and read by getProgress from other threads, hence volatile.
         */
        private volatile Downloader                               downloader;
        private       TemplateUtils.TemplateProcessResult                 templateResult;

        /**
         * Set by insertToDb and read by finishDownload, which may run later on another thread
         * through ExistingDownloadHandle.
         */
        private volatile ParsedTemplate parsedTemplate;

        private DownloadMakeupHandle(final MakeupDownloadBuilder builder)
        {
            // The base task keeps the key and the target file. getTargetFile later serves as the
            // folder the package is unzipped into.
            super(builder.key, builder.targetFile);

            this.categoryId = builder.categoryId;
            this.metadata = builder.metadata;
            this.priority = builder.priority;
            this.key = builder.key;
            this.listener = builder.listener;
            // resolveUri can throw IllegalArgumentException here, so build fails before anything
            // is downloaded when neither a uri nor metadata is given.
            this.uri = resolveUri(builder);
            this.replaceExisting = builder.replaceExisting;
            this.fileSize = builder.fileSize;
            this.finishOnComplete = builder.finishOnComplete;
            this.lookGuid = builder.lookGuid;
            this.funFilterGuid = builder.funFilterGuid;
            this.parseListener = builder.parseListener;
            this.extraTags = builder.extraTags;
            this.sourceType = builder.sourceType;
        }

        /**
         * Binds the task's future to the pipeline. The catching stage runs cleanupOnError for a
         * failed pipeline and then fails with the same error.
         */
        @Override
        public void execute(final NetworkTaskManager manager)
        {
            getFuture().setFuture(
                    FluentFuture2.from(startPipeline())
                                   .catching(Throwable.class, ex -> cleanupOnError(ex))
            );
        }

        /**
         * Deletes the zip location that createZipFile yields for the uri, then the target
         * directory. It then rethrows, so the future still fails with the original error and
         * cleanup does not turn it into success.
         */
        private File cleanupOnError(final Throwable ex) {
            final File zipFile = createZipFile(uri);
            if (zipFile != null) {
                FileUtils2.delete(zipFile);
            }
            if (getTargetFile() != null) {
                FileUtils2.delete(getTargetFile());
            }
            throw ThrowableUtils.propagate(ex);
        }

        /**
         * 0 until downloadZip has created the downloader, afterwards the downloader's own
         * progress.
         */
        @Override
        public double getProgress()
        {
            //noinspection SimplifiableIfStatement
            if (downloader != null) {
                return downloader.getProgress();
            }

            return 0;
        }

        /**
         * Succeeds only before unzipping has begun. After that it returns false and the pipeline
         * runs to the end.
         */
        @Override
        public boolean cancel()
        {
            synchronized (lock) {
                //noinspection SimplifiableIfStatement
                if (!downloadStarted) {
                    return super.cancel();
                }

                return false;
            }
        }

        /** The parsed template of this download; null before parsing finished. */
        public TemplateUtils.TemplateProcessResult getProcessResult()
        {
            return getTemplate();
        }

        public TemplateUtils.TemplateProcessResult getTemplate()
        {
            return templateResult;
        }

        /**
         * An explicit uri wins over the metadata's download URI when both are set. Only when there
         * is no uri must the metadata be non-empty.
         */
        private static URI resolveUri(final MakeupDownloadBuilder builder)
        {
            if (builder.uri != null) {
                return builder.uri;
            }

            if (MakeupItemMetadata.isEmpty(builder.metadata)) {
                throw new IllegalArgumentException("Didn't provide metadata, or uri for download");
            }

            return builder.metadata.getDownloadUri();
        }

        /**
         * Only the parse step is pinned to ioExecutor. The file from unzipping is not used by
         * parseMakeup, which reads the target directory directly.
         */
        private ListenableFuture<File> startPipeline()
        {
            return FluentFuture2.from(downloadZip(uri))
                                .transformAsync(this::parseMakeup, ioExecutor)
                                .transformAsync(this::checkAndDownloadInnerFile)
                                .transform(this::insertToDb);
        }

        private ListenableFuture<TemplateUtils.TemplateProcessResult> parseMakeup(final File file) throws Exception
        {
            if (VideoConsultationUtility.isEnabled()) {
                Log.debug("YMK183912-0009", "parsingMakeup");
            }

            return parseTemplateXml();
        }

        /**
         * Stores the result and notifies the parse listener before any component is downloaded. A
         * listener such as a composite's templates::add therefore receives the template even if
         * component downloads fail later. The null check comes after the listener has been called.
         */
        private ListenableFuture<ParsedTemplate> checkAndDownloadInnerFile(
                final TemplateUtils.TemplateProcessResult result
        ) throws Exception
        {
            templateResult = result;

            parseListener.onFinishedParsing(templateResult);

            if (VideoConsultationUtility.isEnabled()) {
                Log.debug("YMK183912-0009", "checkAndDownloadInnerFile");
            }

            return downloadComponents(Checks.checkNotNull(result));
        }

        /**
         * Keeps the parsed template for finishDownload and writes to the database only when
         * finishOnComplete is set. The returned directory becomes the task's result.
         */
        private File insertToDb(final ParsedTemplate result)
        {
            if (VideoConsultationUtility.isEnabled()) {
                Log.debug("YMK183912-0009", "insertToDb");
            }

            parsedTemplate = result;

            if (finishOnComplete) {
                finishDownload();
            }

            return Checks.checkNotNull(result).file;
        }

        /**
         * Needs parsedTemplate, so it must run after insertToDb. It saves in one transaction. With
         * non-empty metadata it also prefetches the category's items and writes the metadata files
         * into the template folder. Then it marks the listener finished.
         */
        void finishDownload()
        {
            saveToDatabase(parsedTemplate, this);

            if (!MakeupItemMetadata.isEmpty(metadata)) {
                prefetchMkItems(metadata);
                writeMetadataFiles(parsedTemplate.file, this);
            }

            listener.markFinished();
        }

        /**
         * Fails at once with IOException when no temp zip file can be created. Otherwise it builds
         * a Downloader with the handle's size, priority, retry limit, key and listener, submits it
         * to the shared manager, and chains the unzip step.
         */
        private ListenableFuture<File> downloadZip(final URI uri)
        {
            final File zipFile = createZipFile(uri);
            if (zipFile == null) {
                return Futures.immediateFailedFuture(new IOException("Create zip file failed"));
            }

            downloader = new Downloader.Builder(uri, zipFile)
                    .setFileSize(fileSize)
                    .setPriority(priority)
                    .setRetryLimit(RetryPolicy.getRetryLimit())
                    .setKey(key)
                    .setListener(listener)
                    .build();
            // Copies the download's progress onto this task, so subscribers of the handle see it.
            downloader.setProgressListener(new ProgressListener()
            {
                @Override
                public void onProgress(final double progress)
                {
                    DownloadMakeupHandle.this.setProgress(progress);
                }
            });

            return FluentFuture2.from(
                    NetworkTaskManagerProvider.getInstance()
                                   .submit(downloader)
            )
            .transformAsync(
                    (f) -> this.unzipDownloaded((File) f)
            );
        }

        private static File createZipFile(final URI uri)
        {
            return DownloadFolderHelper.tryCreateTempDownloadFile(uri);
        }

        /**
         * After a cancelled check under the lock, it unzips the downloaded zip into a "_temp"
         * sibling of the target and moves it into place. For target /d/g the temp folder is
         * /d/g_temp. The zip is deleted on completion whether unzipping succeeded or failed.
         */
        private ListenableFuture<File> unzipDownloaded(
                final File ignored
        ) throws Exception {
            synchronized (lock) {
                if (getFuture().isCancelled()) {
                    return Futures.<File>immediateFailedFuture(new CancellationException());
                }
                downloadStarted = true;
            }

            // Unzipping into a sibling keeps half-extracted files out of the target until the
            // move.
            final File unzipDir = new File(getTargetFile().getAbsolutePath() + "_temp");
            return FluentFuture2.from(FileDownloader.unzipAsync(downloader.getFileFuture(), unzipDir))
                                .transform(
                                        new Function<File, File>() {
                                            @Override
                                            public File apply(
                                                    final File input
                                            ) {
                                                if (VideoConsultationUtility.isEnabled()) {
                                                    Log.debug("YMK183912-0009", "unzip");
                                                }

                                                final File file = input;
                                                final File dir = getTargetFile();
                                                try {
                                                    // A missing target takes a single rename. An
                                                    // existing target, from an earlier download, has the
                                                    // new files moved into it by
                                                    // FileUtils2.moveDirectory.
                                                    if (!dir.exists()) {
                                                        if (!file.renameTo(dir)) {
                                                            throw new IOException("Can't rename src=\"" + file + "\" to dst=\"" + dir + '"');
                                                        }
                                                    } else {
                                                        FileUtils2.moveDirectory(file, dir);
                                                    }
                                                } catch (final Throwable ex) {
                                                    // On failure the target is deleted so no half-moved
                                                    // directory is left. The finally block deletes the
                                                    // temp path whether the move succeeded or not.
                                                    FileUtils2.delete(dir);
                                                    throw ThrowableUtils.propagate(ex);
                                                } finally {
                                                    FileUtils2.delete(file);
                                                }

                                                return dir;
                                            }
                                        }
                                )
                                .addCallback(
                                        new FutureCallback2<File>() {
                                            @Override
                                            public void onSuccess(
                                                    final File result
                                            ) {
                                                // noop
                                            }

                                            // Runs after success or failure. A failure to delete
                                            // the zip is only logged and does not affect the
                                            // result.
                                            @Override
                                            public void onComplete() {
                                                try {
                                                    final File zip = downloader.getFileFuture().get();
                                                    FileUtils2.delete(zip);
                                                } catch (Throwable ex) {
                                                    Log.debug("DownloadMakeupHandle", "delete zip file failed", ex);
                                                }

                                            }

                                            @Override
                                            public void onFailure(
                                                    final Throwable e
                                            ) {
                                                // ignored
                                            }

                                        },
                                        CallingThread.ANY
                                );
        }

        /**
         * Parses makeup_template.xml in the target folder with the handle's source type, replace
         * flag, fun filter guid and extra tags. An error reported in the result becomes a failed
         * future, which fails the pipeline and triggers cleanupOnError.
         */
        private ListenableFuture<TemplateUtils.TemplateProcessResult> parseTemplateXml()
        {
            final TemplateUtils.TemplateProcessResult result =
                    TemplateUtils.parseTemplate(
                            getTargetFile().getAbsolutePath() + File.separator,
                            "makeup_template.xml",
                            sourceType,
                            replaceExisting,
                            funFilterGuid,
                            extraTags
                    );

            if (result.getError() != null) {
                return Futures.immediateFailedFuture(result.getError());
            }

            return Futures.immediateFuture(result);
        }

        /**
         * Returns at once when there are no components and no thumbnail URL. Otherwise it starts
         * MAKEUP and ACCESSORY component downloads, ignoring other types, and possibly thumbnail
         * downloads. It waits for all of them, and their failures do not fail the template. The
         * downloaded files are not used. The result is the same ParsedTemplate either way.
         */
        private ListenableFuture<ParsedTemplate> downloadComponents(
                final TemplateUtils.TemplateProcessResult result
        )
        {
            if (CollectionUtils.isEmpty(result.getDownloadComponents()) && !hasFunFilterGuid()) {
                return Futures.immediateFuture(new ParsedTemplate(result, getTargetFile()));
            }

            Collection<ListenableFuture<File>> futures = new ArrayList<>();
            for (final TemplateUtils.DownloadComponent component : result.getDownloadComponents()) {
                switch (component.getType()) {
                    case MAKEUP:
                        futures.add(downloadMakeupComponent(component, sourceType));
                        break;
                    case ACCESSORY:
                        futures.add(downloadAccessoryComponent(component));
                        break;
                }
            }

            // The first look whose guid matches the metadata guid gets a thumbnail download in
            // each list. A guid found in both getLooks and getTemplateLooks therefore downloads
            // two thumbnails, one for each thumbnail path.
            if (hasFunFilterGuid()) {
                for (final MakeupLookInfo look : result.getLooks()) {
                    if (metadata.getGuid().equals(look.getGuid())) {
                        futures.add(downloadLookThumbnail(metadata.getThumbnailUrl(), metadata.getGuid(), look.getThumbnailPath()));
                        break;
                    }
                }

                for (final TemplateLook templateLook : result.getTemplateLooks()) {
                    if (metadata.getGuid().equals(templateLook.getGuid())) {
                        futures.add(downloadLookThumbnail(metadata.getThumbnailUrl(), metadata.getGuid(), templateLook.getThumbnailPath()));
                        break;
                    }
                }
            }

            // successfulAsList turns failed or cancelled inputs into null entries instead of
            // failing. catching maps any remaining error to an empty list.
            return FluentFuture2.from(Futures.successfulAsList(futures))
                    .catching(
                            Throwable.class,
                            new Function<Throwable, List<File>>() {
                                @Override
                                public List<File> apply(
                                        final Throwable input
                                ) {
                                    // Silently ignore error
                                    return Collections.emptyList();
                                }
                            }
                    )
                    .transform(
                            new Function<List<File>, ParsedTemplate>() {
                                @Override
                                public ParsedTemplate apply(
                                        final List<File> input
                                ) {
                                    return new ParsedTemplate(result, getTargetFile());
                                }
                            }
                    );
        }

        /**
         * True when the metadata has a non-empty thumbnail URL. Both downloadComponents checks use
         * this test.
         */
        private boolean hasFunFilterGuid() {
            return !TextUtils.isEmpty(metadata.getThumbnailUrl());
        }

        /**
         * Resolves the component's URI through getUriByGuid, so status checks apply, then
         * downloads it as a nested, unregistered handle into the download folder under its guid.
         * That handle keeps the default finishOnComplete, so it parses and saves itself. The
         * future yields the file of its NetworkResult.
         */
        private static ListenableFuture<File> downloadMakeupComponent(
                final TemplateUtils.DownloadComponent component,
                final SourceType sourceType
        ) {
            return FluentFuture2.from(
                    DownloadMakeupHelper.getUriByGuid(component.getGuid())
            )
            .transformAsync(
                    new AsyncFunction<URI, NetworkResult>() {
                        @Override
                        public ListenableFuture<NetworkResult> apply(
                                final URI input
                        ) throws Exception {
                            return new MakeupDownloadBuilder()
                                    .setUri(input)
                                    .setTargetFile(new File(DownloadFolderHelper.getDownloadFolder() + "/" + component.getGuid()))
                                    .setSourceType(sourceType)
                                    .build()
                                    .toFuture((NetworkExecutor) null);
                        }
                    }
            )
            .transform(
                    new Function<NetworkResult, File>() {
                        @Override
                        public File apply(
                                final NetworkResult input
                        ) {
                            return input.getFile();
                        }
                    }
            );
        }

        /**
         * Resolves the accessory's URI with getFirstItemUri and downloads it as a plain task into
         * a temp file. It unzips into tmp/<guid> and deletes the zip. It then moves every entry
         * into the in-place folder, replacing entries of the same name, and finally removes the
         * tmp folder and resolves with the in-place folder.
         */
        private static ListenableFuture<File> downloadAccessoryComponent(
                final TemplateUtils.DownloadComponent component
        ) {
            return FluentFuture2.from(DownloadMakeupHelper.getFirstItemUri(component.getGuid()))
                    .transformAsync(
                            new AsyncFunction<URI, NetworkResult>() {
                                @Override
                                public ListenableFuture<NetworkResult> apply(
                                        final URI input
                                ) throws Exception {
                                    return new DownloadTasks.Builder()
                                            .setUri(input)
                                            .setDownloadFile(
                                                    DownloadFolderHelper.createTempDownloadFile(input)
                                            )
                                            .setListener(
                                                    LookDownloadListeners.noOpListener
                                            )
                                            .setRetryLimit(RetryPolicy.getRetryLimit())
                                            .build(NetworkTaskManagerProvider.getInstance())
                                            .toFuture((NetworkExecutor) null);
                                }
                            }
                    )
                    .transformAsync(
                            new AsyncFunction<NetworkResult, File>() {
                                @Override
                                public ListenableFuture<File> apply(
                                        final NetworkResult input
                                ) throws Exception {
                                    final File file = new File(DownloadFolderHelper.getDownloadFolder() + "/tmp/" + component.getGuid());
                                    UnzipHelper.unzip(input.getFile(), file);
                                    FileUtils2.delete(input.getFile());
                                    return Futures.immediateFuture(file);
                                }
                            }
                    )
                    .transformAsync(
                            new AsyncFunction<File, File>() {
                                @Override
                                public ListenableFuture<File> apply(
                                        final File input
                                ) {
                                    // Move to accessory folder
                                    final File accessoryDir = new File(DownloadFolderHelper.getInplaceFolder());
                                    // mkdir creates only the last path level, so the folder's
                                    // parent must already exist.
                                    if (!accessoryDir.exists()) {
                                        //noinspection ResultOfMethodCallIgnored
                                        accessoryDir.mkdir();
                                    }

                                    for (File source: input.listFiles()) {
                                        final File target = new File(DownloadFolderHelper.getInplaceFolder() + "/" + source.getName());
                                        if (target.exists()) {
                                            FileUtils2.delete(target);
                                        }

                                        // The first failed rename stops the loop. Entries moved
                                        // before it stay in the in-place folder, and the unzipped
                                        // tmp folder is deleted.
                                        if (!source.renameTo(target)) {
                                            FileUtils2.delete(input);
                                            return Futures.immediateFailedFuture(new RuntimeException("Failed to rename accessory file"));
                                        }
                                    }

                                    FileUtils2.delete(input);

                                    return Futures.<File>immediateFuture(
                                            new File(DownloadFolderHelper.getInplaceFolder())
                                    );
                                }
                            }
                    );
        }

        /**
         * Downloads the thumbnail URL into tmp/<guid> under the download folder, then renames it
         * to the look's thumbnail path, replacing a file already there. A failed rename deletes
         * the download and fails the future. URI.create runs while the request is being built, so
         * a malformed URL throws straight out of this call.
         */
        private static ListenableFuture<File> downloadLookThumbnail(
                final String url,
                final String guid,
                final String path
        ) {
            // The download file lives in tmp, so the folder is created first.
            new File(DownloadFolderHelper.getDownloadFolder() + "/tmp/").mkdirs();

            return FluentFuture2.from(
                    new DownloadTasks.Builder()
                            .setUri(URI.create(url))
                            .setDownloadFile(
                                    new File(DownloadFolderHelper.getDownloadFolder() + "/tmp/" + guid)
                            )
                            .setListener(LookDownloadListeners.noOpListener)
                            .setRetryLimit(RetryPolicy.getRetryLimit())
                            .build(NetworkTaskManagerProvider.getInstance())
                            .toFuture((NetworkExecutor) null)
            )
                    .transformAsync(
                            new AsyncFunction<NetworkResult, File>() {
                                @Override
                                public ListenableFuture<File> apply(
                                        final NetworkResult input
                                ) {
                                    final File source = input.getFile();
                                    final File target = new File(path);
                                    if (target.exists()) {
                                        FileUtils2.delete(target);
                                    }

                                    if (!source.renameTo(target)) {
                                        FileUtils2.delete(source);
                                        return Futures.immediateFailedFuture(new RuntimeException("Failed to rename look thumbnail file"));
                                    }

                                    FileUtils2.delete(source);

                                    return Futures.<File>immediateFuture(target);
                                }
                            }

                    );
        }

        /**
         * One transaction tagged ADD_DOWNLOAD_TEMPLATE. The template is saved first. With
         * non-empty metadata, the look mapping is updated if replaceExisting is set, and a
         * TemplateRecord is inserted. Without metadata, a lookGuid together with exactly one
         * parsed look links that look to lookGuid.
         */
        private void saveToDatabase(final ParsedTemplate parsedTemplate, final DownloadMakeupHandle handle) {
            DbUtility.runInTransactionVoid(
                    YmkDatabase.writableDatabase(),
                    new Runnable() {
                        @Override
                        public void run() {
                            // Update database
                            TemplateUtils.saveTemplate(parsedTemplate.template);

                            // Update Template Record table
                            if (!MakeupItemMetadata.isEmpty(handle.metadata)) {
                                if (handle.replaceExisting) {
                                    MakeupLookDao.updateLook(
                                            YmkDatabase.writableDatabase(),
                                            handle.metadata.getItemGuid(),
                                            handle.metadata.getFunFilterGuid()
                                    );
                                }

                                final UnzippedDirectory template =
                                        new UnzippedDirectory(parsedTemplate.file.getAbsoluteFile(), 0);
                                // categoryId is 0 unless setCategoryId was called, and
                                // CategoryType.fromId maps whatever value it gets.
                                final CategoryType category = CategoryType.fromId(handle.categoryId);
                                // Wall-clock milliseconds at save time serve as the delivery id.
                                final long deliveryId = new Date().getTime();

                                final TemplateRecord record = new TemplateRecord(
                                        handle.metadata.getId(),
                                        handle.metadata.getItemGuid(),
                                        deliveryId,
                                        template,
                                        category,
                                        handle.metadata.getPublishDate(),
                                        handle.metadata.getExpireDate(),
                                        false,
                                        SkuStyle.DEFAULT.getId(),
                                        ""
                                );

                                TemplateRecordDao.insert(YmkDatabase.writableDatabase(), record);
                            } else if (!TextUtils.isEmpty(lookGuid) && !CollectionUtils.isEmpty(parsedTemplate.template.getLooks()) && parsedTemplate.template.getLooks().size() == 1) {
                                final MakeupLookInfo look = parsedTemplate.template.getLooks().get(0);
                                MakeupLookDao.updateLook(
                                        YmkDatabase.writableDatabase(),
                                        look.getGuid(),
                                        lookGuid
                                );
                            }
                        }
                    },
                    YMKDbTransaction.Source.ADD_DOWNLOAD_TEMPLATE
            );
        }

        /**
         * Starts a low-priority load of the items in the metadata's category on the io scheduler.
         * Results and errors are both dropped, so the download does not wait for this load or fail
         * with it.
         */
        private static void prefetchMkItems(final MakeupItemMetadata template) {
            final List<Long> categoryIds = Lists.newArrayList(template.getCategoryId());
            RequestBuilderHelper.loadCategoryItems(categoryIds)
                                .setPriority(TaskPriority.LOW)
                                .build(
                                        NetworkTaskManagerProvider.getInstance(),
                                        Schedulers.io()
                                )
                                .subscribe(
                                        Functions.emptyConsumer(),
                                        Functions.emptyConsumer()
                                );
        }

        /**
         * Writes three files into the template folder: the metadata as JSON, the category id as
         * decimal text such as "0" when none was set, and a BackupData JSON with the source type
         * name. Each write has its own try-with-resources, so an IOException skips only that file.
         */
        private static void writeMetadataFiles(final File file, final DownloadMakeupHandle handle) {
            try (final Writer w = new FileWriter(file + File.separator + "makeup_metadata.json");
                 final BufferedWriter bw = new BufferedWriter(w)) {
                bw.write(handle.metadata.toJson().toString());
            } catch (IOException ignored) {
            }

            // Write the category ID.
            try (final Writer w = new FileWriter(file + File.separator + "makeup_category_id");
                 final BufferedWriter bw = new BufferedWriter(w)) {
                bw.write(Long.toString(handle.categoryId));
            } catch (IOException ignored) {
            }

            // Write the source type.
            try (
                    final Writer w = new FileWriter(file + File.separator + "data_backup.json");
                    final BufferedWriter bw = new BufferedWriter(w)
            ) {
                bw.write(GsonHolder.GSON.toJson(new BackupData(handle.sourceType)));
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Gson writes this into data_backup.json. sourceType holds the SourceType constant's name, and
     * the no-argument constructor makes that DOWNLOAD.
     */
    @ConsultationAnnotation
    public static class BackupData
    {
        public String sourceType;

        BackupData()
        {
            this.sourceType = SourceType.DOWNLOAD.name();
        }

        BackupData(final SourceType sourceType)
        {
            this.sourceType = sourceType.name();
        }
    }

    /**
     * Progress of one guid, weighted by its file size. CompositeDownloadHandle averages these by
     * weight.
     */
    private static class WeightedProgress
    {
        private final String guid;
        private final long weight;

        private double progress;

        WeightedProgress(final String guid, final long weight)
        {
            this.guid = guid;
            this.weight = weight;
            this.progress = 0.0;
        }

        public void setProgress(final double progress)
        {
            this.progress = progress;
        }

        public double getProgress()
        {
            return progress;
        }

        public String getGuid()
        {
            return guid;
        }

        public long getWeight()
        {
            return weight;
        }
    }

    /**
     * Deferred completion step. DownloadRequest and CompositeDownloadHandle run these only after
     * all of their downloads have succeeded.
     */
    interface DownloadStateListener
    {
        void onComplete();
    }

    /**
     * Inserts the template's record pointing at its unzipped folder when the surrounding request
     * or composite completes.
     */
    private static final class PendingTemplateSave implements DownloadStateListener {
        private final MakeupTemplate template;
        private final File file;

        private PendingTemplateSave(final MakeupTemplate template, final File file) {
            this.template = template;
            this.file = file;
        }

        @Override
        public void onComplete()
        {
            TemplateRecordDao.insert(
                    YmkDatabase.writableDatabase(),
                    file,
                    template
            );
        }
    }

    /**
     * Calls finishDownload on a handle built with finishOnComplete false, so its database save and
     * the listener's markFinished happen only after the whole request has succeeded.
     */
    static final class ExistingDownloadHandle implements DownloadStateListener
    {
        private final DownloadMakeupHandle handle;

        ExistingDownloadHandle(final DownloadMakeupHandle handle)
        {
            this.handle = handle;
        }

        @Override
        public void onComplete()
        {
            handle.finishDownload();
        }
    }

    /**
     * Handles an item with sub items or a fun filter. Its own URI is not downloaded directly.
     * execute fetches metadata for the item and all sub items plus the fun filter's templates,
     * starts one child per entry, and waits for all of them. Progress is the size-weighted average
     * of the children, and finishDownload runs the children's deferred saves.
     */
    static final class CompositeDownloadHandle extends DownloadMakeupHandle
    {
        /**
         * The item's own guid first, then the sub item guids in metadata order. fetchMetadata
         * requests all of them.
         */
        private final List<String>          guids           = new ArrayList<>();
        /**
         * One entry per guid, plus entries for fun filter templates added by checkFunFilter. The
         * CopyOnWriteArrayList lets onProgress iterate on io threads while entries are added.
         */
        private final List<WeightedProgress>     progressEntries = new CopyOnWriteArrayList<>();

        /**
         * Gates the weighted average until all weights are known. It is true at construction
         * without a fun filter, and otherwise becomes true once checkFunFilter has added the
         * template entries.
         */
        private final AtomicBoolean         ready           = new AtomicBoolean(false);
        /**
         * The children's deferred completion steps, filled after fetchAll and run by
         * finishDownload.
         */
        private final List<DownloadStateListener> listeners       = new CopyOnWriteArrayList<>();
        /**
         * Filled by each metadata child's parse listener, so the order follows parse completion,
         * not the guid order.
         */
        private final List<TemplateUtils.TemplateProcessResult> templates       = new CopyOnWriteArrayList<>();

        /** The parsed templates of the item and its sub items. */
        public List<TemplateUtils.TemplateProcessResult> getProcessResults()
        {
            return new ArrayList<>(templates);
        }
        // Guids of the sub items, handed to each child download as extra tags.
        private final List<String>          childGuids      = new ArrayList<>();

        /**
         * Written by onProgress on io threads and read by getProgress, hence volatile.
         */
        private volatile double progress;
        /**
         * One consumer instance is shared by every child's toSingle.
         */
        private final Consumer<NetworkProgress> progressConsumer = this::onProgress;
        private final String               funFilterGuid;
        private final boolean              forceRefresh;
        private final boolean               finishOnComplete;

        private CompositeDownloadHandle(final MakeupDownloadBuilder builder)
        {
            super(builder);

            guids.add(builder.metadata.getGuid());
            progressEntries.add(new WeightedProgress(builder.metadata.getGuid(), builder.metadata.getFileSize()));
            for (final MakeupItemMetadata.SubItem item : builder.metadata.getSubItems()) {
                guids.add(item.getGuid());
                progressEntries.add(new WeightedProgress(item.getGuid(), item.getFileSize()));
                childGuids.add(item.getGuid());
            }

            funFilterGuid = builder.metadata.getFunFilterGuid();

            // Without a fun filter no further weights will be added, so progress is computed from
            // the first event.
            if (TextUtils.isEmpty(funFilterGuid)) {
                ready.set(true);
            }

            forceRefresh = builder.forceRefresh;
            finishOnComplete = builder.finishOnComplete;
        }

        @Override
        public double getProgress()
        {
            return progress;
        }

        /**
         * Returns the live list, while getProcessResults returns a copy.
         */
        public List<TemplateUtils.TemplateProcessResult> getTemplates()
        {
            return templates;
        }

        /**
         * Updates the entry whose GuidKey equals the event's key, then recomputes the average over
         * all entries. With weights 100 and 300 and progress 1.0 and 0.5, the result is (100 +
         * 150) / 400 = 0.625. Weights are summed into an int, so totals above Integer.MAX_VALUE
         * wrap, and a total of 0 gives NaN. Before ready, the previous value is reported again.
         */
        private void onProgress(final NetworkProgress networkProgress) throws Exception {
            if (ready.get()) {
                Double progress = 0.0;
                int weights = 0;

                for (int i = 0; i < progressEntries.size(); i++) {
                    if (DownloadKey.GuidKey.of(progressEntries.get(i).getGuid()).equals(networkProgress.getKey())) {
                        progressEntries.get(i).setProgress(networkProgress.getProgress().doubleValue());
                    }
                    progress += progressEntries.get(i).getProgress() * progressEntries.get(i).getWeight();
                    weights += progressEntries.get(i).getWeight();
                }

                this.progress = progress / weights;
            }

            setProgress(this.progress);
        }

        /**
         * Once fetchAll has succeeded, starts one child per metadata entry and per template and
         * zips their results. When finishOnComplete is set, the deferred saves run as soon as all
         * children succeed. The composite's future gets the file of the first result, which is the
         * first metadata entry's result when any metadata came back. The Disposable is not kept,
         * so the chain runs to its end.
         */
        @Override
        public void execute(final NetworkTaskManager manager)
        {
            fetchAll()
            .flatMap(new io.reactivex.functions.Function<List<Object>, Single<NetworkResult>>() {
                    @Override
                    public Single<NetworkResult> apply(
                            final List<Object> tasks
                    ) {
                        // Entries of other types are skipped. A template whose task could not be
                        // built comes back null and is dropped, so nothing waits for it.
                        final Pair<List<DownloadStateListener>, List<Single<NetworkResult>>> allPairs =
                                splitRequests(tasks);

                        listeners.addAll(allPairs.first);
                        return Single.zip(allPairs.second,
                                new io.reactivex.functions.Function<Object[], NetworkResult>() {
                                    @Override
                                    public NetworkResult apply(
                                            final Object[] results
                                    ) throws Exception {
                                        if (finishOnComplete) {
                                            finishDownload();
                                        }
                                        return (NetworkResult) results[0];
                                    }
                                }
                        );
                    }

                    private Pair<List<DownloadStateListener>, List<Single<NetworkResult>>> splitRequests(
                            final List<Object> tasks
                    ) {
                        final List<Single<NetworkResult>> observables = new ArrayList<>();
                        final List<DownloadStateListener> listeners = new ArrayList<>();

                        for (final Object scheduled : tasks) {
                            Pair<DownloadStateListener, Single<NetworkResult>> result = null;
                            if (scheduled instanceof MakeupItemMetadata) {
                                result = toTaskPair((MakeupItemMetadata) scheduled);
                            } else if (scheduled instanceof MakeupTemplate) {
                                result = toTaskPair((MakeupTemplate) scheduled);
                            }
                            if (result != null) {
                                listeners.add(result.first);
                                observables.add(result.second);
                            }
                        }

                        return new Pair<List<DownloadStateListener>, List<Single<NetworkResult>>>(
                                listeners,
                                observables
                        );
                    }

                    // The child handle is constructed directly rather than through build, so it is
                    // neither registered in DownloadTasks nor published on the result stream. It
                    // executes at once with the composite's manager. It defers its save, adds its
                    // parsed template to templates, receives the sub item guids as extra tags, and
                    // reports progress through progressConsumer on the io scheduler.
                    private Pair<DownloadStateListener, Single<NetworkResult>> toTaskPair(
                            final MakeupItemMetadata key
                    ) {
                        final DownloadMakeupHandle handle = new DownloadMakeupHandle(
                                MakeupDownloadBuilder.fromMetadata(key)
                                        .setLookGuid(key.getLookGuid())
                                        .setPriority(priority)
                                        .setDownloadKey(DownloadKey.GuidKey.of(key.getGuid()))
                                        .setListener(LookDownloadListeners.noOpListener)
                                        .setParseListener(templates::add)
                                        .setExtraTags(childGuids)
                                        .setSourceType(sourceType)
                                        .setFinishOnComplete(false)
                        );
                        handle.execute(manager);

                        watchCancel(handle);
                        return new Pair<>(
                            new ExistingDownloadHandle(handle),
                            handle.toSingle(progressConsumer, Schedulers.io())
                        );
                    }

                    // Builds an unregistered task that unzips the template into its folder and
                    // queues a PendingTemplateSave for the guid subfolder. Any throwable during
                    // setup yields null.
                    private Pair<DownloadStateListener, Single<NetworkResult>> toTaskPair(
                            final MakeupTemplate template
                    ) {
                        final File directory = new File(DownloadFolderHelper.getTemplateFolder(template));
                        //noinspection ResultOfMethodCallIgnored
                        directory.mkdirs();

                        try {
                            final NetworkTask task = new DownloadTasks.Builder()
                                    .setUri(template.getDownloadUri())
                                    .setFileSize((int) template.getFileSize())
                                    .setUnzipDirectory(directory)
                                    .setDownloadFile(DownloadFolderHelper.createTempDownloadFile(template.getDownloadUri()))
                                    .setPriority(priority)
                                    .setKey(DownloadKey.GuidKey.of(template.getGuid()))
                                    .setListener(LookDownloadListeners.noOpListener)
                                    .build(manager);
                            watchCancel(task);

                            final Single<NetworkResult> observable = task.toSingle(progressConsumer, Schedulers.io());

                            final String dir = directory.getAbsolutePath();
                            final File templateDir = new File(
                                    dir +
                                    "/" +
                                    template.getGuid()
                            );
                            return new Pair<>(
                                    new PendingTemplateSave(template, templateDir),
                                    observable
                            );
                        } catch (Throwable ex) {
                            return null;
                        }
                    }

                    // When the composite's future fails because it was cancelled, the child is
                    // cancelled too. Other failures leave children running.
                    private void watchCancel(final NetworkTask handle) {
                        FutureUtils.addCallback(getFuture(), new FutureCallback2<File>() {
                            @Override
                            public void onFailure(
                                    final Throwable t
                            ) {
                                if (getFuture().isCancelled()) {
                                    handle.cancel();
                                }
                            }
                        }, CallingThread.ANY);
                    }

            })
            .subscribe(new SingleObserver<NetworkResult>() {
                @Override
                public void onSuccess(final NetworkResult value) {
                    onResult(value);
                }

                public void onResult(
                        final NetworkResult result
                ) {
                    getFuture().set(result.getFile());
                }

                @Override
                public void onError(final Throwable ex) {
                    getFuture().setException(ex);
                }

                @Override
                public void onSubscribe(final Disposable d) {
                }
            });
        }

        /**
         * Requests metadata for the item itself and every sub item, honoring forceRefresh and the
         * handle's priority.
         */
        private SingleSource<List<MakeupItemMetadata>> fetchMetadata()
        {
            if (CollectionUtils.isEmpty(guids)) {
                return Single.just(Collections.emptyList());
            }

            return new NetworkRequests.MakeupItemMetadataRequest(guids, forceRefresh)
                    .setPriority(priority)
                    .fetch();
        }

        /**
         * An empty fun filter guid yields an empty list. Otherwise its result page is fetched.
         */
        private SingleSource<List<MakeupTemplate>> fetchTemplates()
        {
            if (TextUtils.isEmpty(funFilterGuid)) {
                return Single.just(Collections.emptyList());
            }
            return new NetworkRequests.ResultPageRequest(Collections.singletonList(funFilterGuid))
                    .setPriority(priority)
                    .fetch();
        }

        /**
         * zip runs both fetches concurrently. checkFunFilter runs on success and can still turn it
         * into an error.
         */
        private Single<List<Object>> fetchAll()
        {
            return Single.zip(fetchMetadata(), fetchTemplates(), CompositeDownloadHandle::merge)
                    .doOnSuccess((items) -> checkFunFilter(items));
        }

        /**
         * Metadata entries come first, then templates. ImmutableList rejects null elements with a
         * NullPointerException.
         */
        private static List<Object> merge(final List<MakeupItemMetadata> metadata, final List<MakeupTemplate> templates) throws Exception
        {
            return ImmutableList.builder()
                    .addAll(metadata)
                    .addAll(templates)
                    .build();
        }

        /**
         * With a fun filter guid, at least one template must have come back. Each one adds a
         * progress entry keyed by the fun filter guid, weighted by its file size, so two templates
         * add two entries. None fails the composite with TemplateNotFoundException. ready is set
         * last, after the weights are complete.
         */
        private void checkFunFilter(final List<Object> metadata) throws Exception {
            if (!TextUtils.isEmpty(funFilterGuid)) {
                boolean ready = false;
                for (Object o : metadata) {
                    if (o instanceof MakeupTemplate) {
                        final MakeupTemplate t = (MakeupTemplate) o;
                        progressEntries.add(new WeightedProgress(funFilterGuid, t.getFileSize()));
                        ready = true;
                    }
                }
                if (!ready) {
                    throw new YMKNetworkAPI.TemplateNotFoundException("fun filter not found!");
                }
            }
            this.ready.set(true);
        }

        /**
         * Runs only the children's deferred steps. The composite's own metadata is not saved here,
         * and its listener is not marked finished.
         */
        @Override
        void finishDownload()
        {
            for (final DownloadStateListener listener : listeners) {
                listener.onComplete();
            }
        }
    }

    /**
     * Pairs a parse result with the folder it was parsed from, for the database save and metadata
     * files in finishDownload.
     */
    private static final class ParsedTemplate
    {
        private final TemplateUtils.TemplateProcessResult template;
        private final File file;

        ParsedTemplate(final TemplateUtils.TemplateProcessResult template, final File file)
        {
            this.template = template;
            this.file = file;
        }
    }
}
