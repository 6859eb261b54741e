/*
 * Downloads the consultation looks whose GUIDs are listed in settings. downloadLooks fetches
 * metadata for those GUIDs, then downloads each look in turn, blocking until each one finishes.
 * The callback is told after every look and again when the whole batch completes. The GUID list is
 * captured from settings when an instance is created, so an instance does not see later changes to
 * settings.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.app.Activity;

import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.concurrent.ThreadFactoryBuilder;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.result.NetworkResult;
import com.pf.common.utility.CollectionUtils;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

public final class LookDownloadUnit {
    /**
     * A single thread shared by all instances, so metadata fetches started by different calls run
     * one after another.
     */
    private static final Scheduler ioScheduler = Schedulers.from(Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setName("ConsultationLookUnitthread").setPriority(0).build()));
    private final List<String> looks = ConsultationModeUnit.getSettings().getLookGuids();

    /**
     * Reports how many GUIDs are configured, not how many looks are already downloaded.
     */
    public Single<Integer> getLookDownloadCount() {
        ConsultationModeUnit.logInfo("Test_Log", "start consultation look get download count single");
        return Single.just(Integer.valueOf(this.looks.size()));
    }

    Completable downloadLooks(final Activity activity, final ConsultationModeUnit.ConsultationCallback unitCallback) {
        ConsultationModeUnit.logInfo("Test_Log", "start downloadLook");
        // With no configured looks the result completes at once, and onDismissed is not called.
        if (CollectionUtils.isEmpty((Collection) this.looks)) {
            return Completable.complete();
        }
        // The metadata fetch is subscribed on the single look thread.
        // observeOn(Schedulers.computation()) then runs downloadLookList, and with it every
        // blocking download, on a computation thread. Only the final observeOn hands results to
        // the main thread. The doOnError and doOnComplete steps sit before that final observeOn,
        // so they still run on the computation thread.
        return new NetworkRequests.MakeupItemMetadataRequest(this.looks).bindTo(activity).fetch().observeOn(Schedulers.computation()).subscribeOn(ioScheduler).flatMap((Function<List, SingleSource<Object>>) list -> downloadLookList(unitCallback, list)).toCompletable().doOnError((Consumer<Throwable>) e1 -> logLookDownloadFailure(e1)).doOnComplete(() -> logLookDownloadComplete(unitCallback)).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Downloads the looks in reverse list order, one at a time through blockingGet, and calls
     * onConfirmed after each. For example [A, B, C] downloads C, then B, then A, with three
     * onConfirmed calls. The first failed download throws, which skips the remaining looks and
     * makes the whole Completable fail.
     */
    private static SingleSource downloadLookList(ConsultationModeUnit.ConsultationCallback unitCallback, List list) throws Exception {
        List<NetworkResult> resultList = new ArrayList<>();
        Iterator iterator = Lists.reverse(list).iterator();
        while (iterator.hasNext()) {
            MakeupItemMetadata makeupItemMetadata = (MakeupItemMetadata) iterator.next();
            // Each look is requested at high priority under the looks category, keyed by its own
            // GUID, with force refresh set.
            NetworkResult networkResult = (NetworkResult) DownloadMakeupHelper.MakeupDownloadBuilder.fromMetadata(makeupItemMetadata).setCategoryId(CategoryType.getCategoryId(CategoryType.LOOKS)).setForceRefresh(true).setDownloadKey(DownloadKey.GuidKey.of(makeupItemMetadata.getGuid())).setPriority(NetworkTaskManager.TaskPriority.HIGH).build().toSingle().blockingGet();
            unitCallback.onConfirmed();
            ConsultationModeUnit.logInfo("Test_Log", "downloadLook complete:" + networkResult.getFile().getPath());
            resultList.add(networkResult);
        }
        return Single.just(resultList);
    }

    private static void logLookDownloadFailure(Throwable t) throws Exception {
        ConsultationModeUnit.logInfo("Test_Log", "downloadLook all failed", t);
    }

    /**
     * onDismissed is called before the completion log line, once per successful batch.
     */
    private static void logLookDownloadComplete(ConsultationModeUnit.ConsultationCallback unitCallback) throws Exception {
        unitCallback.onDismissed();
        ConsultationModeUnit.logInfo("Test_Log", "downloadLook all complete");
    }
}
