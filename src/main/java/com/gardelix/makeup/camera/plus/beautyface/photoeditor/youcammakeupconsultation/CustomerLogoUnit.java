/*
 * Manages downloaded logo images for consultation mode, both customer logos and SKU-series logos.
 * Their local file paths are kept as serialized id-to-path mappings in quick-launch preferences. A
 * non-empty stored mapping is taken to mean the download already happened, so the matching
 * download completes at once and the customer logo count reports zero. Downloads go through
 * future-based fetchers, adapted into Completables on the io scheduler, and a successful result is
 * serialized back into preferences. Deletion invalidates the customer-info cache, removes the
 * series logo files named in the series mapping and then empties that mapping.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.text.TextUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSeriesResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.VendorInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.VendorName;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CustomerLogoFetcher;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.CacheProviders;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collection;
import java.util.List;

public final class CustomerLogoUnit {

    /**
     * Counts logos still to fetch. It is zero when a customer mapping is already stored, otherwise
     * the size of the settings' logo list: for example, three configured logos and no mapping
     * gives 3.
     */
    static Single<Integer> getCustomerLogoCount() {
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchSettings2.getCustomerLogoMapping())) {
            ConsultationModeUnit.logInfo("Test_Log", "No local image mapping create customer logo count single with value 0");
            return Single.just(Integer.valueOf(0));
        }
        ConsultationModeUnit.logInfo("Test_Log", "Has local image mapping create customer logo count single with value");
        return Single.just(Integer.valueOf(ConsultationModeUnit.getSettings().getCustomerLogos().size()));
    }

    static Completable deleteCustomerLogos() {
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                // The cache is invalidated on every run, even when no series mapping exists.
                CacheProviders.JSONCacheProviders.INSTANCE.getCustomerInfoCache.invalidate();
                if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchSettings2.getSkuSeriesLogoMapping())) {
                    // Only the mapping's values, the local paths, are used. Paths whose file no
                    // longer exists are skipped, and the result of delete is not checked.
                    for (String imagePath : CustomerLogoFetcher.parseSkuSeriesIdLocalPathMap(QuickLaunchPreferenceHelper.QuickLaunchSettings2.getSkuSeriesLogoMapping()).values()) {
                        File file = new File(imagePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    // Emptying the mapping makes the non-empty check in downloadSkuSeriesLogos
                    // pass through again, so the next call downloads series logos afresh.
                    QuickLaunchPreferenceHelper.QuickLaunchSettings2.setSkuSeriesLogoMapping("");
                }
            }
        });
    }

    /**
     * The trace section opened here is closed in the future callback's onComplete.
     */
    static CompletableSource downloadCustomerLogos(final ConsultationModeUnit.ConsultationCallback callback) {
        final DebugLog.TraceSection traceSection = DebugLog.trace("ConsultationCustomerLogoUnit", "downloadCustomerLogos");
        // A stored mapping means the logos are already on disk, so nothing is downloaded.
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchSettings2.getCustomerLogoMapping())) {
            ConsultationModeUnit.logInfo("Test_Log", "no customer logo");
            return Completable.complete();
        }
        List<VendorInfo> logoList = ConsultationModeUnit.getSettings().getCustomerLogos();
        if (logoList.isEmpty()) {
            ConsultationModeUnit.logInfo("Test_Log", "no customer logo");
            return Completable.complete();
        }
        ConsultationModeUnit.logInfo("Test_Log", "start download customer logo");
        // fromFuture waits for the future on the subscribing thread, and
        // subscribeOn(Schedulers.io()) moves that wait off the caller's thread. The fetch itself
        // is started when this method runs, not on subscription.
        return Completable.fromFuture(FutureUtils.addCallback(CustomerLogoFetcher.downloadCustomerLogos(CustomerLogoFetcher.Type.CONSULTATION, logoList, callback), new FutureCallback2<CustomerLogoFetcher.IdLocalPathMap>() {
            @Override
            public void onSuccess(CustomerLogoFetcher.IdLocalPathMap result) {
                saveCustomerLogos(result);
            }

            // Once the mapping is saved, later count calls return zero and later downloads return
            // at once.
            private void saveCustomerLogos(CustomerLogoFetcher.IdLocalPathMap result) {
                QuickLaunchPreferenceHelper.QuickLaunchSettings2.setCustomerLogoMapping(CustomerLogoFetcher.serializeIdLocalPathMap(result));
            }

            @Override
            public void onFailure(Throwable t) {
                ConsultationModeUnit.logInfo("Test_Log", "download customer logo failed", t);
            }

            @Override
            public void onComplete() {
                ConsultationModeUnit.logInfo("Test_Log", "download customer logo finish");
                traceSection.close();
            }
        })).subscribeOn(Schedulers.io());
    }

    /**
     * For each series response fetched for the given metadata, the series logos are downloaded,
     * and flatMapCompletable merges these downloads. Each response re-reads the stored series
     * mapping, so a response handled after a mapping has been saved completes without downloading.
     */
    public static Completable downloadSkuSeriesLogos(Iterable<SkuMetadata> skuMetadataIterable) {
        return CustomerLogoFetcher.fetchSkuLogoResponses(skuMetadataIterable).flatMapCompletable(new Function<SkuSeriesResponse, CompletableSource>() {
            @Override
            public CompletableSource apply(SkuSeriesResponse response) throws Exception {
                if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchSettings2.getSkuSeriesLogoMapping())) {
                    return Completable.complete();
                }
                // A null response or an empty series list completes without starting any download.
                if (response == null) {
                    ConsultationModeUnit.logInfo("ConsultationCustomerLogoUnit", "Consultation downloadSkuSeriesLogos response null");
                    return Completable.complete();
                }
                Collection<VendorName> vendorNames = response.getSkuSeries();
                if (vendorNames.isEmpty()) {
                    return Completable.complete();
                }
                // Only a non-null success result is saved. The failure callback does nothing, so
                // failures are not logged here.
                return Completable.fromFuture(FutureUtils.addCallback(CustomerLogoFetcher.downloadSeriesLogos(CustomerLogoFetcher.SkuSeriesType.CONSULTATION, vendorNames), new FutureCallback<CustomerLogoFetcher.SkuSeriesIdLocalPathMap>() {
                    @Override
                    public void onSuccess(CustomerLogoFetcher.SkuSeriesIdLocalPathMap result) {
                        saveSeriesLogoMap(result);
                    }

                    private void saveSeriesLogoMap(CustomerLogoFetcher.SkuSeriesIdLocalPathMap result) {
                        if (result != null) {
                            QuickLaunchPreferenceHelper.QuickLaunchSettings2.setSkuSeriesLogoMapping(CustomerLogoFetcher.serializeSkuSeriesIdLocalPathMap(result));
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                }));
            }
        }).subscribeOn(Schedulers.io());
    }
}
