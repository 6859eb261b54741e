/*
 * Fetches metadata for one makeup item ID, starts a download task for each returned item, and
 * exposes the first task's result as a single Rx result. While that chain runs, the ID sits in a
 * static set that isDownloading reads. A callback registered earlier under the same ID is taken
 * out of its map when the downloads start; it then gets progress and the outcome of the last task.
 * The class also builds store links with optional install-referrer values and records whether this
 * app's store page was opened.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.report.NetworkProgress;
import com.pf.common.network.result.NetworkResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tracks in-progress downloads in static collections without synchronization; also opens the
 * app-store page of a package.
 */
public final class DownloadHelper {
    public static final String MARKET_URL = "market://details";

    /**
     * IDs whose download has started and not yet finished. Duplicates collapse, so two overlapping
     * downloads of one ID share one entry, and the first to finish clears it.
     */
    private static final Collection<String> downloadingKeys = new HashSet();
    /**
     * One-shot callbacks keyed by download ID; a callback registered after a run's downloads start
     * is not picked up by that run.
     */
    private static final Map<String, Callback> callbacks = new HashMap();

    public static boolean isDownloading(String downloadId) {
        return downloadingKeys.contains(downloadId);
    }

    public static void registerCallback(String id, Callback callback) {
        callbacks.put(id, callback);
    }

    public static io.reactivex.Single<NetworkResult> download(final String downloadId, final io.reactivex.functions.Consumer<NetworkProgress> progress) {
        // The ID is marked when download is called, before any subscription, and doFinally removes
        // it on success, error or disposal.
        downloadingKeys.add(downloadId);
        return (new NetworkRequests.MakeupItemMetadataRequest(Lists.newArrayList(new String[]{downloadId}))).fetch().flatMap(new io.reactivex.functions.Function<List<MakeupItemMetadata>, io.reactivex.Single<NetworkResult>>() {
            @Override
            public io.reactivex.Single<NetworkResult> apply(List<MakeupItemMetadata> items) throws Exception {
                // Zipping waits for every item's download, and an error in any task fails the
                // whole Single. The combined value is the result of the first item's task only.
                return io.reactivex.Single.zip(this.startDownloads(items), new io.reactivex.functions.Function<Object[], NetworkResult>() {
                    @Override
                    public NetworkResult apply(Object[] results) throws Exception {
                        return (NetworkResult) results[0];
                    }
                });
            }

            // The registered callback, if any, follows only the last started download.
            private List<io.reactivex.Single<NetworkResult>> startDownloads(List<MakeupItemMetadata> items) {
                ArrayList downloads = new ArrayList();
                Iterator iterator = items.iterator();

                NetworkTask task = null;
                while(true) {
                    while(iterator.hasNext()) {
                        MakeupItemMetadata item = (MakeupItemMetadata)iterator.next();
                        task = DownloadMakeupHelper.MakeupDownloadBuilder.fromMetadata(item).setDownloadKey(DownloadKey.GuidKey.of(item.getItemGuid())).register().build();
                        // Each item gets its own download key built from its item GUID.
                        downloads.add(task.toSingle(progress, io.reactivex.android.schedulers.AndroidSchedulers.mainThread()));
                    }

                    // Removal means a callback serves at most one download run. It listens to a
                    // separate toSingle of the last task and receives that subscription's
                    // Disposable through onSubscribe, so the caller can stop listening.
                    final Callback callback = (Callback)callbacks.remove(downloadId);
                    if(callback != null && task != null) {
                        callback.onSubscribe(task.toSingle(state -> callback.onProgress(state.getProgress()), io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe((io.reactivex.functions.Consumer<NetworkResult>) result -> callback.onComplete(),
                                        (io.reactivex.functions.Consumer<Throwable>) callback::onError));
                    }

                    return downloads;
                }
            }
        }).doFinally(() -> {
            downloadingKeys.remove(downloadId);
        });
    }

    public interface Callback {
        void onComplete();

        void onProgress(double progress);

        void onSubscribe(io.reactivex.disposables.Disposable disposable);

        void onError(Throwable throwable);
    }

    /**
     * Static and only ever set to true, so once any openAppStore call succeeds it stays true for
     * the rest of the process.
     */
    private static volatile boolean ratingPageOpened;

    /** Opens this app's store page; false when no store app can open it. */
    public static boolean openAppStore(Activity activity) {
        boolean opened = openMarket(activity, activity.getPackageName(), null, null);
        if (opened) {
            // Success here means only that some app accepted the view intent; nothing checks that
            // a rating was left.
            ratingPageOpened = true;
        }
        return opened;
    }

    /** Whether this app's store page was opened for rating during this run. */
    public static boolean isRatingSuccessful(Activity activity) {
        return ratingPageOpened;
    }

    /**
     * Opens the store page of a package, with the source and medium as install referrer when
     * given; false when no store app can open it.
     */
    public static boolean openMarket(Activity activity, String packageName, String source, String medium) {
        Uri.Builder uri = Uri.parse(MARKET_URL).buildUpon().appendQueryParameter("id", packageName);
        if (source != null || medium != null) {
            uri.appendQueryParameter("referrer", "utm_source=" + (source == null ? "" : source) + "&utm_medium=" + (medium == null ? "" : medium));
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri.build()));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
