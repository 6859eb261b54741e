/*
 * Fetches one page of up to 100 makeup items of the category, newest first, and downloads them
 * strictly one at a time through concatMapMaybe, so an item starts downloading only after the one
 * before it finished or failed. Progress and errors reach the callback through the activity's UI
 * thread, and each finished item goes to callback.onComplete on the main thread. A failed download
 * is reported and then dropped, so the chain goes on with the next item. start and cancel share
 * the disposable container.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview;

import android.app.Activity;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.GetMakeupItemList;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Downloads every makeup item of a category, one after another, reporting each item to the
 * callback on the main thread.
 */
public final class MoreMakeupDownloader {
    /**
     * Only offset 0 is requested, so a category with more than 100 items gets just its first 100.
     */
    private static final int PAGE_SIZE = 100;

    private final Activity activity;
    private final CategoryType categoryType;
    private final DownloadItemUtility.Callback callback;
    /**
     * clear in cancel disposes what start added but keeps the container usable, so start may be
     * called again later.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public MoreMakeupDownloader(Activity activity, CategoryType categoryType, DownloadItemUtility.Callback callback) {
        this.activity = activity;
        this.categoryType = categoryType;
        this.callback = callback;
    }

    /** Lists the category's items (newest first, one page) and downloads them. */
    public void start() {
        disposables.add(new NetworkRequests.MakeupItemsByGuidRequest(categoryType.getId(), 0, PAGE_SIZE, GetMakeupItemList.Order.NEW)
                .fetch()
                .flattenAsObservable(response -> response.getMetadataList())
                .concatMapMaybe(item -> DownloadMakeupHelper.MakeupDownloadBuilder.fromMetadata(item)
                        .setCategoryId(categoryType.getId())
                        .build()
                        .toSingle(progress -> onProgress(item, progress.getProgress()))
                        .map(result -> item)
                        .doOnError(throwable -> onError(item, throwable))
                        .toMaybe()
                        .onErrorComplete())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onComplete, throwable -> { }));
    }

    /** Stops listing and downloading. */
    public void cancel() {
        disposables.clear();
    }

    private void onProgress(MakeupItemMetadata item, Double progress) {
        // Null progress values are dropped, and nothing is posted once the activity is finishing.
        if (progress != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> callback.onProgress(item, progress));
        }
    }

    private void onError(MakeupItemMetadata item, Throwable throwable) {
        // Unlike onProgress, this posts even while the activity is finishing.
        activity.runOnUiThread(() -> callback.onError(item, throwable));
    }
}
