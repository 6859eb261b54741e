/*
 * Downloads the looks, makeup items and SKUs of a store payload and saves them through
 * PanelDataCenter, either as a trackable NetworkTask or as a Single that first checks whether the
 * item is already present. Creating a task registers it in downloadTasks under its guid, starts
 * the download at once, saves on success and then removes the entry, so findDownloadTask finds
 * only downloads still running. Results reach callers through replaying subjects, so a late
 * subscriber still gets the outcome and every earlier progress event. Collection tasks average
 * per-item progress through ItemProgressTracker; single-guid tasks forward the request's own
 * progress.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadRequestBuilder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkExecutor;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.report.NetworkProgress;
import com.pf.common.network.result.NetworkResult;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.checks.Checks;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.NotImplementedException;

public final class MakeupCollectionDownloader {

    private static final ProgressCallback progressCallback = MakeupCollectionDownloader::reportProgress;
    /**
     * Keyed by the guid each task was created with; a concurrent map because tasks are added and
     * removed from download threads.
     */
    private static final Map<String, CollectionDownloadTask> downloadTasks = new ConcurrentHashMap<>();

    @FunctionalInterface
    public interface ProgressCallback {
        void onProgress(String guid, double progress);
    }

    /**
     * Downloads one makeup guid as its own task, saved under that guid; a null or empty guid
     * throws before any task is registered.
     */
    public static NetworkTask createDownloadTask(IAPWebStoreHelper.Payload payload, String guid) {
        if (TextUtils.isEmpty(guid)) {
            throw new InvalidParameterException("guid is null or empty");
        }
        return CollectionDownloadTask.createTask(payload, guid,
                new DownloadRequestBuilder.Builder().addMakeupGuids(Lists.newArrayList(guid)).build());
    }

    /**
     * Returns null when no download for the guid is running, including after one finished and was
     * removed.
     */
    public static NetworkTask findDownloadTask(String guid) {
        return downloadTasks.get(guid);
    }

    /**
     * Builds the request from all sub items and tracks progress per item; the task is registered
     * under the payload's collectionGUID.
     */
    public static NetworkTask createCollectionDownload(IAPWebStoreHelper.Payload payload) {
        final DownloadRequestBuilder request = buildRequest(payload);
        return CollectionDownloadTask.createTask(payload, payload.collectionGUID, request, false);
    }

    /**
     * Emits true at once when the item is already present; otherwise it downloads with no progress
     * follower and emits whether the download succeeded.
     */
    public static Single<Boolean> downloadIfNeeded(IAPWebStoreHelper.Payload payload, String type) {
        return downloadCollection(payload, type, null, null);
    }

    /**
     * Tells whether the collection has been downloaded.
     *
     * @param guid The guid of the collection.
     */
    public static Single<Boolean> checkCollectionDownloaded(String guid) {
        // fromCallable defers the lookup until subscription and turns a thrown exception into an
        // error signal.
        return Single.fromCallable(() -> queryDownloaded(guid));
    }

    private static Boolean queryDownloaded(String guid) throws Exception {
        return PanelDataCenter.isCollectionDownloaded(guid);
    }

    public static Single<Boolean> checkCollectionReady(String guid) {
        return PanelDataCenter.checkCollectionExists(guid);
    }

    /**
     * Only the MakeupCollection type is checked; any other type emits false, so downloadIfNeeded
     * always downloads it.
     */
    public static Single<Boolean> checkItemDownloaded(String guid, String type) {
        if ("MakeupCollection".equals(type)) {
            return MakeupCollectionDownloader.checkCollectionReady(guid);
        }
        return Single.just(false);
    }

    private static Single<Boolean> downloadCollection(final IAPWebStoreHelper.Payload payload,
                                                      final String type,
                                                      final Consumer<NetworkProgress> follower,
                                                      final Scheduler scheduler) {
        // subscribeOn runs the check, and the download chain it starts, on the io scheduler
        // instead of the caller's thread.
        return checkItemDownloaded(payload.collectionGUID, type)
                .flatMap(downloaded -> continueIfNotDownloaded(payload, follower, scheduler, downloaded))
                .subscribeOn(Schedulers.io());
    }

    private static SingleSource continueIfNotDownloaded(
            IAPWebStoreHelper.Payload payload, Consumer follower, Scheduler scheduler, Boolean downloaded) throws Exception {
        if (downloaded) {
            return Single.just(true);
        }
        return startDownload(payload, follower, scheduler);
    }

    private static SingleSource<Boolean> startDownload(IAPWebStoreHelper.Payload payload,
                                                       Consumer<NetworkProgress> follower,
                                                       Scheduler scheduler) {
        // observeOn(io) keeps the save step off whatever thread delivered the download result.
        return buildRequest(payload)
                .downloadGuids(follower, scheduler)
                .observeOn(Schedulers.io())
                .flatMap(result -> onDownloadResult(payload, result));
    }

    private static SingleSource onDownloadResult(IAPWebStoreHelper.Payload payload,
                                                 DownloadRequestBuilder.DownloadResult result) throws Exception {
        // Saves the collection and emits whether the download succeeded. A failed download skips
        // the save step here.
        if (!result.isSuccessful()) {
            return Single.just(false);
        }
        // saveCollection completes without a value, so toSingleDefault turns its completion into
        // true; a save error arrives as an error signal, not as false.
        return PanelDataCenter.saveCollection(payload).toSingleDefault(true);
    }

    /**
     * Sorts sub items by apiType, compared case-insensitively. SKU items give their skuGUID,
     * MAKEUP_ITEM items of mode LOOKS go to the makeup guids and the other modes to the collection
     * guids, and items with any other or a null apiType are skipped. For example, [SKU s1, LOOKS
     * g1, other mode g2] gives makeup [g1], collection [g2], sku [s1].
     */
    private static DownloadRequestBuilder buildRequest(IAPWebStoreHelper.Payload payload) {
        DownloadRequestBuilder.Builder builder = new DownloadRequestBuilder.Builder();
        List<String> looksGuids = new ArrayList<>();
        List<String> makeupItemGuids = new ArrayList<>();
        List<String> skuGuids = new ArrayList<>();
        for (IAPWebStoreHelper.SubItemInfo info : payload.subItems) {
            String apiType = info.apiType;
            if (IAPWebStoreHelper.ApiType.SKU.getValue().equalsIgnoreCase(apiType)) {
                skuGuids.add(info.skuGUID);
            } else if (IAPWebStoreHelper.ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(apiType)) {
                String type = info.type;
                String guid = info.guid;
                MakeupMode mode = MakeupMode.valueOfType(type);
                if (mode == MakeupMode.LOOKS) {
                    looksGuids.add(guid);
                } else {
                    makeupItemGuids.add(guid);
                }
            }
        }
        return builder.addMakeupGuids(looksGuids)
                .addCollectionGuids(makeupItemGuids)
                .addSkuGuids(skuGuids)
                .build();
    }

    private static void reportProgress(String guid, double progress) {

    }

    /**
     * NetworkTask over a DownloadRequestBuilder whose download is already running; callers read
     * its result and progress from the two subjects that createTask feeds.
     */
    private static final class CollectionDownloadTask implements NetworkTask {
        private final DownloadRequestBuilder request;
        private final Subject<NetworkResult> resultSubject;
        private final Subject<NetworkProgress> progressSubject;
        /**
         * Written by download callbacks and read by getProgress on other threads, hence volatile.
         */
        private volatile double progress;

        private CollectionDownloadTask(DownloadRequestBuilder request,
                                       Subject<NetworkResult> resultSubject,
                                       Subject<NetworkProgress> progressSubject) {
            this.request = request;
            this.resultSubject = resultSubject;
            this.progressSubject = progressSubject;
        }

        @Override
        public boolean isDone() {
            return request.isAllDone();
        }

        @Override
        public Single<NetworkResult> toSingle() {
            // singleOrError emits the one result, or an error if the subject completes empty; hide
            // stops callers from pushing values into the subject.
            return resultSubject.hide().singleOrError();
        }

        @Override
        public Single<NetworkResult> toSingle(Consumer<NetworkProgress> progressListener) {
            // Progress is subscribed before the result, and doFinally disposes that subscription
            // once the result arrives, fails or is disposed.
            final Disposable progressSubscription = subscribeProgress(progressListener, null);
            return resultSubject.hide()
                    .singleOrError().doFinally(() -> disposeIfActive(progressSubscription));
        }

        private static void disposeIfActive(Disposable subscription) throws Exception {
            if (!subscription.isDisposed()) {
                subscription.dispose();
            }
        }

        @Override
        public Single<NetworkResult> toSingle(Consumer<NetworkProgress> progressListener, Scheduler scheduler) {
            final Disposable progressSubscription = subscribeProgress(progressListener, scheduler);
            return resultSubject.hide()
                    .singleOrError().doFinally(() -> disposeOnCancel(progressSubscription));
        }

        private static void disposeOnCancel(Disposable subscription) throws Exception {
            if (!subscription.isDisposed()) {
                subscription.dispose();
            }
        }

        private Disposable subscribeProgress(Consumer<NetworkProgress> progressListener, Scheduler scheduler) {
            // Starts as an already disposed handle, so with a null listener disposeIfActive finds
            // nothing to dispose.
            Disposable subscription = Disposables.disposed();
            if (progressListener == null) {
                return subscription;
            }
            // Without a scheduler, listeners run on the thread that emits progress; subscription
            // errors go to the shared error consumer.
            subscription = (scheduler != null ? progressSubject.observeOn(scheduler) : progressSubject)
                    .subscribe(progressListener::accept, RxSchedulers.ERROR_CONSUMER);
            return subscription;
        }

        @Override
        public ListenableFuture<NetworkResult> toFuture(NetworkExecutor executor) {
            throw new NotImplementedException("Didn't support toFuture in makeup collection download, use toSingle instead.");
        }

        @Override
        public double getProgress() {
            return progress;
        }

        /**
         * Single-guid variant, used by createDownloadTask.
         */
        private static NetworkTask createTask(final IAPWebStoreHelper.Payload payload,
                                              final String completeGuid,
                                              final DownloadRequestBuilder request) {
            return createTask(payload, completeGuid, request, true);
        }

        // singleGuid: report the request's own progress and store by guid; otherwise track progress per sub item.
        private static NetworkTask createTask(final IAPWebStoreHelper.Payload payload,
                                              final String completeGuid,
                                              final DownloadRequestBuilder request,
                                              final boolean singleGuid) {
            // A replay size of one keeps the final result for late subscribers; toSerialized
            // allows emissions from different threads.
            final Subject<NetworkResult> resultSubject = ReplaySubject
                    .<NetworkResult>createWithSize(1)
                    .toSerialized();
            // Unbounded replay hands every earlier progress event to a listener that joins
            // mid-download.
            final Subject<NetworkProgress> progressSubject = ReplaySubject
                    .<NetworkProgress>create()
                    .toSerialized();

            final CollectionDownloadTask task = new CollectionDownloadTask(request, resultSubject, progressSubject);
            // Registered before the download starts, so findDownloadTask can return it while it
            // runs.
            downloadTasks.put(completeGuid, task);
            // A failed result becomes an error before fetchItems, so a failed download never
            // saves. doFinally sits above emitResult, so the result is emitted before the entry is
            // removed. The empty observer starts the chain now, whether or not anyone calls
            // toSingle.
            request.downloadGuids(!singleGuid ?
                                    new ItemProgressTracker(payload, progressSubject, task) :
                                    result -> updateProgress(task, progressSubject, result),
                            null)
                    .doOnSuccess(CollectionDownloadTask::throwIfFailed)
                    .flatMap(result -> fetchItems(singleGuid, payload, completeGuid, result))
                    .doFinally(() -> removeTask(completeGuid))
                    .doOnSuccess(result -> emitResult(resultSubject, result))
                    .doOnError(resultSubject::onError)
                    .subscribe(RxCallbacks.emptyObserver());

            return task;
        }

        private static SingleSource<DownloadRequestBuilder.DownloadResult> fetchItems(boolean singleGuid,
                                               IAPWebStoreHelper.Payload payload,
                                               String completeGuid,
                                               DownloadRequestBuilder.DownloadResult result) throws Exception {
            // Single-guid tasks save under completeGuid and collection tasks save the whole
            // payload; in both cases the download result passes through unchanged.
            if (singleGuid) {
                return PanelDataCenter.saveCollectionWithGuid(payload, completeGuid).toSingleDefault(result);
            }
            return PanelDataCenter.saveCollection(payload).toSingleDefault(result);
        }

        private static void removeTask(String completeGuid) {
            final CollectionDownloadTask task = downloadTasks.remove(completeGuid);
        }

        private static void emitResult(Subject resultSubject, DownloadRequestBuilder.DownloadResult result) throws Exception {
            // The complete report of the first download item becomes the result of the whole task.
            final NetworkResult completeReport = result.getDownloadItemInfos().get(0).getCompleteReport();
            resultSubject.onNext(completeReport);
            resultSubject.onComplete(); // complete collection download.
        }

        private static void updateProgress(CollectionDownloadTask task,
                                           Subject<NetworkProgress> progressSubject,
                                           NetworkProgress progress) throws Exception {
            // Stores the value before emitting, so getProgress already matches the event listeners
            // receive.
            task.progress = progress.getProgress();
            progressSubject.onNext(progress);
        }

        /**
         * Throwing sends DownloadFailedException down the chain, which skips fetchItems and fails
         * resultSubject.
         */
        private static void throwIfFailed(DownloadRequestBuilder.DownloadResult result) throws Exception {
            if (!result.isSuccessful()) {
                throw new YMKNetworkAPI.DownloadFailedException();
            }
        }
    }

    /**
     * Merges the progress events of many sub items into one value for the whole collection,
     * emitted under the collection guid.
     */
    private static final class ItemProgressTracker implements Consumer<NetworkProgress> {
        private final DownloadKey downloadKey;
        private final Subject<NetworkProgress> sink;
        /**
         * Maps each sub-item guid to its last reported fraction; guarded by lock because events
         * may arrive on several threads.
         */
        private final Map<String, Double> progressByItem = new HashMap<>();
        private final CollectionDownloadTask task;
        private final Object lock = new Object();

        private ItemProgressTracker(IAPWebStoreHelper.Payload payload, Subject<NetworkProgress> progressSubject,
                                    CollectionDownloadTask task) {
            this.sink = Checks.checkNotNull(progressSubject);
            this.downloadKey = DownloadKey.GuidKey.of(payload.collectionGUID);
            this.task = task;

            // Seeds each SKU and MAKEUP_ITEM sub item with 0, using the same guid fields as
            // buildRequest; duplicate guids collapse into one entry.
            for (IAPWebStoreHelper.SubItemInfo info : payload.subItems) {
                String apiType = info.apiType;

                if (IAPWebStoreHelper.ApiType.SKU.getValue().equalsIgnoreCase(apiType)) {
                    progressByItem.put(info.skuGUID, 0D);
                } else if (IAPWebStoreHelper.ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(apiType)) {
                    progressByItem.put(info.guid, 0D);
                }
            }
        }

        @Override
        public void accept(NetworkProgress result) {
            onItemProgress(result);
        }

        private void onItemProgress(NetworkProgress progress) {
            // Expects every progress key to be a GuidKey; any other key type throws
            // ClassCastException.
            final DownloadKey.GuidKey key = (DownloadKey.GuidKey) progress.getKey();
            synchronized (lock) {
                // Events for guids not seeded in the constructor are ignored.
                if (progressByItem.containsKey(key.getGuid())) {
                    progressByItem.put(key.getGuid(), progress.getProgress());
                    task.progress = averageProgress();
                    emitProgress(averageProgress());
                }
            }
        }

        private void emitProgress(double progress) {
            sink.onNext(new NetworkProgress(downloadKey, progress));
        }

        /**
         * Averages the fractions, so 1.0, 0.5 and 0.0 give 0.5. Returns 1 once the sum reaches the
         * item count, which also covers an empty map, where 0 >= 0, and so avoids dividing by
         * zero.
         */
        private double averageProgress() {
            double sum = 0D;
            for (double progress : progressByItem.values()) {
                sum += progress;
            }
            if (sum >= progressByItem.size()) {
                return 1D;
            }
            return sum / progressByItem.size();
        }
    }

}
