/*
 * Starts the app's background SKU data loading from one category-list response. requestSkuData
 * updates badge state and may start the generic SKU download. It also fetches vendors, banners and
 * SKU sets, and loads the makeup tree to mark the Extras badge on first load. pendingGenericSku
 * holds the in-flight generic download, and clearing it after termination lets a later call start
 * another. loadCachedSkus and ProductPreviewRequester page through preview SKU ids 100 at a time,
 * feed each page to SkuManager2 and cache the full list. A static loading flag blocks overlapping
 * runs, and a static counter limits how often errors restart the load.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import android.app.Activity;
import android.text.TextUtils;

import com.cyberlink.beautycircle.model.Sku;
import com.cyberlink.beautycircle.model.network.NetworkCommon;
import com.cyberlink.beautycircle.model.network.NetworkProduct;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.adunit.AdUnitBanners;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestSerializer;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BannerResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetTreeResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.VendorListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.state.NewBadgeState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ProductItemInfoHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuSetUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CacheKeys;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.MakeupTreeLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VendorConfig;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner.BannerPreferences;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner.BannerUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.SplashActivity;
import com.perfectcorp.model.Model;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.RxRunnables;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ConsultationModeHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

public final class SkuRequester {
    /**
     * Holds the observable of the generic SKU download in progress, or null when none is running;
     * downloadGenericSku checks and sets it, and onGenericSkuFinished clears it.
     */
    private static final AtomicReference<Observable<Result<String>>> pendingGenericSku;

    static {
        pendingGenericSku = new AtomicReference();
    }

    static void refreshBanners() {
        SkuRequester.requestBanners();
    }

    public static void requestSkuData(final Activity activity) {
        // Every follow-up request hangs off this response, so a failure here only logs and none of
        // the later requests are made.
        new NetworkRequests.DefaultRequest().fetch().subscribe(new Consumer<CategoryListResponse>() {
            @Override
            public void accept(final CategoryListResponse response) throws Exception {
                onCategoryListLoaded(response);
            }

            public void onCategoryListLoaded(final CategoryListResponse response) throws Exception {
                // With video consultation on, everything below is skipped, including the badge
                // update and the makeup tree load.
                if (VideoConsultationUtility.isEnabled()) {
                    return;
                }
                NetworkManager.getInstance().getNewBadgeState().update(response);
                // The generic download starts only once the splash screen has launched. In
                // consultation mode it is attempted at once without loading SKU sets, and
                // downloadGenericSku's own checks then decide whether anything runs.
                if (SplashActivity.isLaunched()) {
                    if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                        SkuRequester.downloadGenericSku(response);
                    }
                    else {
                        // doFinally runs the download after the SKU-set load completes or fails,
                        // so a failed SKU-set query still reaches the download step; the error
                        // itself is only logged.
                        SkuSetUnit.loadSkuSets().doFinally(() -> {
                            downloadGenericSku(response);
                        }).subscribe(RxRunnables.errorHandler(error -> logSkuSetQueryFailure(error)));
                    }
                }
                // The response is dereferenced only inside this block, while the badge update and
                // the generic download above also receive a null response.
                if (response != null) {
                    VendorConfig.fetchVendors().subscribe(new Consumer<VendorListResponse>() {
                        @Override
                        public void accept(final VendorListResponse vendorList) throws Exception {
                            onVendorsLoaded(vendorList);
                        }

                        public void onVendorsLoaded(final VendorListResponse vendorList) throws Exception {
                            VendorConfig.getInstance().setVendors(vendorList.getVendors());
                            // The brand-order request runs only when the vendor list is empty; the
                            // vendors are stored either way.
                            if (CollectionUtils.isEmpty(vendorList.getVendors())) {
                                SkuRequester.requestBrandOrder(response.getSkuTryOutData());
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable error) throws Exception {
                            onVendorsLoadFailed(error);
                        }

                        public void onVendorsLoadFailed(final Throwable error) throws Exception {
                            Log.error("SkuRequester", "GetSkuBrandOrderHelper " + error);
                        }
                    });
                    // Banners and SKU sets are requested without waiting for the vendor request,
                    // so the three finish in any order.
                    SkuRequester.refreshBanners();
                    SkuRequester.requestSkuSets(response.getSkuSetData());
                }
                MakeupTreeLoader.load(MakeupItemTreeManager.DisplayMakeupType.All).subscribe(new Consumer<GetTreeResponse>() {
                    @Override
                    public void accept(final GetTreeResponse response) throws Exception {
                        onGetTreeLoaded(response);
                    }

                    public void onGetTreeLoaded(final GetTreeResponse response) throws Exception {
                        // The persisted HAS_SET_SEEN flag makes this run only on the first
                        // successful tree load across app runs; tree load errors are dropped.
                        if (!PreferenceHelper.getBoolean("HAS_SET_SEEN", false)) {
                            final List<NewBadgeState.BadgeItemType> list = new ArrayList<NewBadgeState.BadgeItemType>();
                            list.add(NewBadgeState.BadgeItemType.ExtrasItem);
                            NetworkManager.getInstance().getNewBadgeState().markNew(list);
                            PreferenceHelper.putBoolean("HAS_SET_SEEN", true);
                        }
                    }
                }, Functions.emptyConsumer());
            }

            private static void logSkuSetQueryFailure(final Throwable error) throws Exception {
                Log.debug("SkuRequester", "Something wrong when querySkuSetListAndInsertToDB", error);
            }

            private static void downloadGenericSku(final CategoryListResponse response) throws Exception {
                SkuRequester.downloadGenericSku(response);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(final Throwable error) throws Exception {
                onStatusFailure(error);
            }

            public void onStatusFailure(final Throwable error) throws Exception {
                Log.error("SkuRequester", "GetStatus#onFailure", error);
            }
        });
    }

    private static void downloadGenericSku(final CategoryListResponse response) {
        boolean statusResultIsNull;
        if (response == null) {
            statusResultIsNull = true;
        }
        else {
            statusResultIsNull = false;
        }
        final boolean isPreviewMode = FeatureFlags2.Feature.isPreviewMode();
        final boolean stillDownloadingSku = SkuRequester.pendingGenericSku.get() != null;
        final boolean isVideoConsultationEnabled = VideoConsultationUtility.isEnabled();
        final boolean isConsultationEnabled = QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled();
        // Any one of the five conditions skips the download and logs all of their values. For
        // example, a second call while the first download is still pending sees
        // stillDownloadingSku true and returns here.
        if (statusResultIsNull || isPreviewMode || stillDownloadingSku || isVideoConsultationEnabled || isConsultationEnabled) {
            Log.debug("SkuManager", "statusResultIsNull = " + statusResultIsNull + " isPreviewMode " + isPreviewMode + " stillDownloadingSku= " + stillDownloadingSku + " isVideoConsultationEnabled= " + isVideoConsultationEnabled + " isConsultationEnabled= " + isConsultationEnabled);
            return;
        }
        Log.debug("SkuManager", "start download generic sku");
        // The download runs at LOW priority with the current consultation key.
        final Observable downloadObservable = SkuManager2.getInstance().download(response, new SkuDownloadConfig.SkuDownloadConfigBuilder().setConsultationKey(ConsultationModeHelper.getConsultationKey()).setPriority(NetworkTaskManager.TaskPriority.LOW).build());
        // Only one generic SKU download runs at a time.
        if (SkuRequester.pendingGenericSku.compareAndSet(null, downloadObservable)) {
            // doAfterTerminate clears the slot after both success and error, so a failed download
            // does not block later ones.
            downloadObservable.doAfterTerminate(() -> {
                onGenericSkuFinished();
            }).subscribe((Consumer<Result>)result -> {
                onGenericSkuDownloaded(result);
            }, (Consumer<Throwable>)error -> onGenericSkuFailed(error));
        }
    }

    private static void onGenericSkuFinished() throws Exception {
        Log.debug("SkuManager", "download generic sku finish");
        SkuRequester.pendingGenericSku.set(null);
    }

    private static void onGenericSkuDownloaded(final Result result) throws Exception {
        Log.debug("SkuManager", "download generic sku success");
    }

    private static void onGenericSkuFailed(final Throwable error) throws Exception {
        Log.debug("SkuManager", "download generic sku failed", error);
    }

    private static void requestBrandOrder(final long id) {
        // Fire-and-forget: both the result and any error are ignored.
        new NetworkRequests.UserStatsRequest(id).fetch().subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
    }

    private static void requestBanners() {
        new NetworkRequests.LookPreviewRequest(BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND, Value.getLocale()).fetch().subscribe(new Consumer<BannerResponse>() {
            @Override
            public void accept(final BannerResponse bannerResponse) throws Exception {
                onBannersLoaded(bannerResponse);
            }

            public void onBannersLoaded(final BannerResponse bannerResponse) throws Exception {
                // Maps each ad unit id to its banner list, leaving out units with no banners. If
                // every unit is empty, an empty map is serialised and stored.
                final Map map = new HashMap<>();
                for (final AdUnitBanners adUnitBanners : bannerResponse.getAdUnitBanners()) {
                    if (!CollectionUtils.isEmpty(adUnitBanners.getBanners())) {
                        map.put(adUnitBanners.getAdUnit().getId(), adUnitBanners.getBanners());
                    }
                }
                BannerPreferences.setDefaultLandingBrand(RequestSerializer.DEFAULT.serialize(map));
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(final Throwable error) throws Exception {
                onBannersLoadFailed(error);
            }

            public void onBannersLoadFailed(final Throwable error) throws Exception {
                Log.error("SkuRequester", "requestGetBanners " + error);
            }
        });
    }

    // Requests the preview SKU list when the cached one has expired, otherwise restores it from the cache.
    public static void loadCachedSkus() {
        // The static loading flag is set here and cleared on completion, on error or on the cache
        // path, so a second call while pages are loading returns immediately.
        if (ProductPreviewRequester.loading) {
            return;
        }
        ProductPreviewRequester.loading = true;
        // An expired cache starts a fresh paged fetch from offset 0 with a new requester.
        if (CacheKeys.PRODUCT_PREVIEW.isExpired()) {
            new ProductPreviewRequester().requestFirstPage();
        }
        else {
            // The cache path makes no request, so the flag is cleared at once.
            ProductPreviewRequester.loading = false;
            final JSONArray array = CacheKeys.PRODUCT_PREVIEW.getJsonArray();
            if (array != null) {
                final String json = array.toString();
                if (!TextUtils.isEmpty(json)) {
                    // Parses the cached JSON back into SkuId objects and hands them to SkuManager2
                    // as preview SKUs.
                    final ArrayList list = Model.parseList(Sku.SkuId.class, json);
                    SkuManager2.getInstance().addPreviewSkus(list);
                    return;
                }
            }
            // Reached when the cached array is missing or serialises to an empty string; the
            // cached entry is cleared.
            CacheKeys.PRODUCT_PREVIEW.clear();
        }
    }

    private static void requestSkuSets(final long id) {
        new NetworkRequests.SkuSetsRequest(id).fetch().subscribe(new Consumer<SkuSetsResponse>() {
            @Override
            public void accept(final SkuSetsResponse response) throws Exception {
                onSkuSetsLoaded(response);
            }

            public void onSkuSetsLoaded(final SkuSetsResponse response) throws Exception {
                // The SKU-set result is ignored; on success product info is reloaded unless video
                // consultation is on. Errors are dropped.
                if (VideoConsultationUtility.isEnabled()) {
                    return;
                }
                ProductItemInfoHolder.reload();
            }
        }, Functions.emptyConsumer());
    }

    public static class ProductPreviewRequester {
        /**
         * Shared by all instances; this is the flag loadCachedSkus checks to block overlapping
         * runs.
         */
        private static boolean loading;
        /**
         * Starts at 3 and is decremented on every page request, successful or not, so it caps the
         * total page requests and error restarts across the whole process.
         */
        private static int retriesLeft;
        /**
         * Collects the ids from every page of this run, so the full list can be written to the
         * cache at the end.
         */
        private final List<Sku.SkuId> skuIds;

        public ProductPreviewRequester() {
            this.skuIds = new LinkedList<Sku.SkuId>();
        }

        private void requestFirstPage() {
            this.loadPage(0, 100);
        }

        private void loadPage(final int offset, final int limit) {
            // Each page request uses one unit of the shared budget before it is sent. Example: a
            // first-page request takes the counter from 3 to 2, so an error on it still allows a
            // restart.
            --ProductPreviewRequester.retriesLeft;
            NetworkProduct.listSkuIds(offset, limit).done(new PromisedTask.Callback<NetworkCommon.ListResult<Sku.SkuId>>() {
                @Override
                protected void onDone(final NetworkCommon.ListResult<Sku.SkuId> response) {
                    this.onProductsLoaded(response);
                }

                protected void onProductsLoaded(final NetworkCommon.ListResult<Sku.SkuId> response) {
                    // A null response, a null result list or a null total size is treated as a
                    // failure.
                    if (response == null) {
                        this.fail(-2147483644);
                        return;
                    }
                    if (response.results == null) {
                        this.fail(-2147483644);
                        return;
                    }
                    if (response.totalSize == null) {
                        this.fail(-2147483644);
                        return;
                    }
                    // Each page is handed to SkuManager2 as it arrives, so preview SKUs are usable
                    // before the last page loads.
                    ProductPreviewRequester.this.skuIds.addAll(response.results);
                    SkuManager2.getInstance().addPreviewSkus(response.results);
                    // The next offset is the current offset plus the number of results received.
                    // Example: with totalSize 250, pages at offsets 0 and 100 return 100 each,
                    // then offset 200 returns 50, and 250 is not below 250, so the list is cached.
                    final int nextOffset = offset + response.results.size();
                    if (nextOffset < response.totalSize) {
                        // An empty page while more results are still expected is a failure;
                        // otherwise the same offset would be requested again and again.
                        if (response.results.isEmpty()) {
                            this.fail(-2147483644);
                            return;
                        }
                        ProductPreviewRequester.this.loadPage(nextOffset, 100);
                    }
                    else {
                        // The cache is marked updated and written only after the last page, so a
                        // run that fails partway leaves the cached list as it was.
                        CacheKeys.PRODUCT_PREVIEW.markUpdated();
                        CacheKeys.PRODUCT_PREVIEW.set(Model.toJson(ProductPreviewRequester.this.skuIds));
                        Log.info("RequestProductPreview", "Done! total size is " + ProductPreviewRequester.this.skuIds.size());
                        ProductPreviewRequester.loading = false;
                    }
                }

                @Override
                protected void onError(final int errorCode) {
                    // The flag must be cleared before loadCachedSkus is called, because that
                    // method returns at once while loading is true.
                    ProductPreviewRequester.loading = false;
                    Log.error("RequestProductPreview", "query failed with offset=" + offset + " limit=" + limit + " errorCode=" + errorCode);
                    // A restart begins again at offset 0 with a new requester, dropping the ids
                    // this run collected; it only fetches again if the cache is still expired.
                    if (ProductPreviewRequester.retriesLeft > 0) {
                        SkuRequester.loadCachedSkus();
                    }
                }
            });
        }

        /**
         * Clears the cached list and SkuManager2's preview map; it does not touch the loading flag
         * or the retry counter.
         */
        public static void reset() {
            CacheKeys.PRODUCT_PREVIEW.clear();
            SkuManager2.getInstance().clearPreviewMap();
        }

        static {
            ProductPreviewRequester.retriesLeft = 3;
        }
    }
}
