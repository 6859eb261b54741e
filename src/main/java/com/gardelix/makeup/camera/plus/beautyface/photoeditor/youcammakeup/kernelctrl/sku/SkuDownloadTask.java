/*
 * Runs one generic SKU download. A SkuRequestTask fetches the SKU bundle on SkuManager2's download
 * scheduler, then the status caches are updated, the series logos are downloaded, and the SKUs are
 * handed to SkuManager2.downloadSkus. The result is exposed as downloadObservable, which emits
 * Result values carrying either a value or an error. As a SkuDownloadCallback, the task reports
 * its own cancel flag, and cancel also cancels the request task.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import com.google.common.collect.Collections2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuRequestTask.SkuBundle;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ProductItemInfoHolder;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CancellationException;

/**
 * generic sku下载task
 *
 */
final class SkuDownloadTask extends SkuDownloadCallback {
    private final SkuManager2 skuManager;
    private final SkuRequestTask requestTask;
    private final SkuDownloadConfig config;
    private final CategoryListResponse response;

    /**
     * 此task的sku id列表
     */
    private Collection<String> skuIds = Collections.emptyList();

    /**
     * 下载sku的结果订阅序列
     */
    final Observable<Result<String>> downloadObservable;
    /**
     * Volatile, so a cancel made on one thread is seen by isCancelled calls from other threads.
     */
    private volatile boolean canceled;

    SkuDownloadTask(SkuManager2 skuManager, CategoryListResponse categoryListResponse,
                    SkuDownloadConfig config, boolean cacheSkusOnly) {

        this.skuManager = skuManager;
        this.requestTask = createRequestTask(categoryListResponse, config, cacheSkusOnly);
        this.downloadObservable = createDownloadObservable();
        this.config = config;
        this.response = categoryListResponse;
    }

    /**
     * 设置此task下载的所有sku
     */
    void updateSkus(Collection<SkuMetadata> metadataList) {
        // Stored as a lazy view over metadataList, so getSkuIds follows that list; it stays empty
        // until a bundle arrives.
        this.skuIds = Collections2.transform(metadataList, SkuMetadata::getSkuGuid);
    }

    /**
     * 取消task
     */
    public void cancel() {
        // Only the first call sets the flag and cancels the request task.
        if (!canceled) {
            this.canceled = true;
            this.requestTask.cancel();
        }
    }

    Collection<String> getSkuIds() {
        return this.skuIds;
    }

    @Override
    public boolean isCancelled() {
        return this.canceled;
    }

    private static SkuRequestTask createRequestTask(CategoryListResponse categoryListResponse,
                                                    SkuDownloadConfig config, boolean cacheSkusOnly) {

        return SkuRequestTask.create(categoryListResponse, config.taskName, cacheSkusOnly, config.tag);
    }

    private Observable<Result<String>> createDownloadObservable() {
        return buildDownloadObservable(requestTask);
    }

    private Observable<Result<String>> buildDownloadObservable(SkuRequestTask requestTask) {
        Log.debug("SkuManager", " create download generic sku observable");
        return requestTask.fetch(SkuManager2.downloadScheduler)
            .map(this::finishGenericSku)

            .toObservable()
            .flatMap(result -> onMetadataResult(requestTask, result));
    }

    /**
     * Runs for every fetched result, failed ones included, because it is mapped before
     * onMetadataResult checks presence. It saves the status caches and a FileObj for the task
     * name.
     */
    private Result finishGenericSku(Result result) throws Exception {
        GenericSkuFlow.updateSkuStatusCache(response);
        SkuMetadataManager.saveFileObj(new FileObj(Collections.singleton(config.taskName)));
        return result;
    }

    private ObservableSource onMetadataResult(SkuRequestTask requestTask, Result result) throws Exception {
        // A failed fetch is passed on as an error Result, and nothing is downloaded.
        if (!result.isPresent()) {
            Log.debug("SkuManager", " query skumetadata failed, return error");
            return Observable.just(new Result<>(result.getError()));
        }
        // When the manager's genericSkuAllowed flag is set, the task ends with a
        // CancellationException Result and nothing is downloaded.
        if (skuManager.genericSkuAllowed.get()) {
            Log.debug("SkuManager", " query skumetadata failed, return error");
            return Observable.just(new Result<>(new CancellationException()));
        }

        SkuBundle skuBundle = (SkuBundle) result.get();
        updateSkus(skuBundle.skus);
        Log.debug("SkuManager", "begin download sku series logo");
        // Logo failures are swallowed so the SKU download that follows still runs. downloadSkus
        // gets a copy of this config whose task name is the request's account id.
        return ProductItemInfoHolder.downloadSkuSeriesLogos(skuBundle.skus)
            .onErrorResumeNext(throwable -> ignoreError(throwable))

            .doOnComplete(() -> logSeriesLogoFinish())

            .andThen(skuManager.downloadSkus(skuBundle.skus,
                SkuDownloadConfig.copyWith(config, requestTask.setting.accountId), true));
    }

    private static CompletableSource ignoreError(Throwable throwable) throws Exception {
        return Completable.complete();
    }

    private static void logSeriesLogoFinish() throws Exception {
        Log.debug("SkuManager", "download sku series logo finish");
    }
}
