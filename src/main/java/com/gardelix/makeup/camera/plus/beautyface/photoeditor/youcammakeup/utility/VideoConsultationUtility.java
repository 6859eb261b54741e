// The video consultation service (one-to-one calls with a beauty advisor over WebRTC): enabled
// when the consultation server's settings allow calls; a call is in progress while a call screen
// runs one (the call itself is a stand-in that never connects). Its dialogs and checks are real.
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.Result;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuDownloadConfig;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.VideoConsultationActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.pf.common.AppContext;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;

import android.Manifest;
import android.net.Uri;

import com.cyberlink.beautycircle.model.network.BcServer;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKOneToOneConsultationEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCategoryCtrl;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.reflect.TypeToken;
import com.pf.common.permission.PermissionRequest;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.SkuBeautyMode;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Single;
import io.reactivex.subjects.AsyncSubject;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

/**
 * Entry points and shared dialogs of the video consultation.
 */
public final class VideoConsultationUtility {

    private static final VideoConsultationUtility INSTANCE = new VideoConsultationUtility();
    private static volatile DoNetworkBA.Result<DoNetworkBA.IsBAResult> baStatus;

    /** Which kinds of products the current call offers; loaded with the call's products. */
    public final ProductTypeHelper productTypeHelper = new ProductTypeHelper();
    /** Emits once the call's products have been loaded (true) or failed to load (false), and completes; one for each load. */
    public volatile AsyncSubject<Boolean> productLoadResult = AsyncSubject.create();

    private final State state = new State();
    private final Config config = new Config();
    private final SharedItems sharedItems = new SharedItems();
    private final Map<String, QueryProductBySkuResponse> productsBySku = new ConcurrentHashMap<>();
    private final Map<String, QueryProductBySkuResponse> skinCareProducts = new ConcurrentHashMap<>();
    private final Map<String, QueryProductByLookResponse> lookProducts = new ConcurrentHashMap<>();
    private final List<LiveCategoryCtrl.LiveCategory> shownCategories = new CopyOnWriteArrayList<>();
    private volatile String selectedLookGuid;

    private VideoConsultationUtility() {
    }

    public static VideoConsultationUtility getInstance() {
        return INSTANCE;
    }

    public static State getState() {
        return INSTANCE.state;
    }

    public static Config getConfig() {
        return INSTANCE.config;
    }

    public static SharedItems getSharedItems() {
        return INSTANCE.sharedItems;
    }

    /** The call's state as the other side reported it: the categories it can show and the features it allows. */
    public static final class State {
        public final PublishSubject<LiveCategoryCtrl.LiveCategory> categoryFlow = PublishSubject.create();
        private final Set<LiveCategoryCtrl.LiveCategory> supportedCategories = Collections.synchronizedSet(EnumSet.noneOf(LiveCategoryCtrl.LiveCategory.class));
        private final Set<SkuBeautyMode.FeatureType> allowedFeatures = Collections.synchronizedSet(new java.util.HashSet<>());
        private volatile boolean supported;

        public Set<LiveCategoryCtrl.LiveCategory> getSupportedCategories() {
            return supportedCategories;
        }

        public boolean isSupported() {
            return supported;
        }

        public boolean isFeatureAllowed(SkuBeautyMode.FeatureType featureType) {
            return allowedFeatures.contains(featureType);
        }
    }

    /** The consultation settings of the SKU list and the product buttons (shown unless a consultation turns them off). */
    public static final class Config {
        private final List<String> skuIds = new CopyOnWriteArrayList<>();
        private volatile boolean buttonEnabled = true;

        public List<String> getSkuIds() {
            return Collections.unmodifiableList(skuIds);
        }

        public boolean isButtonEnabled() {
            return buttonEnabled;
        }
    }

    /** What the advisor has shared during the call, by panel or look id. */
    public static final class SharedItems {
        private final Map<String, QueryProductByLookResponse> lookDetails = new ConcurrentHashMap<>();
        private final Map<String, QueryProductBySkuResponse> cartItems = new ConcurrentHashMap<>();
        private final Map<String, QueryProductByLookResponse> tryOnItems = new ConcurrentHashMap<>();

        public QueryProductByLookResponse findLookDetails(String panelId) {
            return panelId == null ? null : lookDetails.get(panelId);
        }

        public QueryProductBySkuResponse findCartItem(String panelId) {
            return panelId == null ? null : cartItems.get(panelId);
        }

        public QueryProductByLookResponse findTryOnItem(String lookId) {
            return lookId == null ? null : tryOnItems.get(lookId);
        }
    }

    /** The kinds of products a call can offer. */
    public enum ProductType {
        MAKEUP,
        ONLY_ONE_MAKEUP,
        LOOK,
        SKIN_CARE
    }

    /** The product kinds of the current call, and whether they are still loading. */
    public static final class ProductTypeHelper {
        private final Set<ProductType> productTypes = Collections.synchronizedSet(EnumSet.noneOf(ProductType.class));
        private volatile boolean loading;

        public boolean isLoading() {
            return loading;
        }

        public Set<ProductType> getProductTypes() {
            synchronized (productTypes) {
                Set<ProductType> copy = EnumSet.noneOf(ProductType.class);
                copy.addAll(productTypes);
                return copy;
            }
        }

        public boolean contains(ProductType type) {
            return productTypes.contains(type);
        }
    }

    /** Brands with their own look on the brand wall; any other key gets the default look. */
    public enum POCBrand {
        DEFAULT(null, 0xFF000000);

        private final String key;
        private final int color;

        POCBrand(String key, int color) {
            this.key = key;
            this.color = color;
        }

        public static POCBrand fromKey(String key) {
            for (POCBrand brand : values()) {
                if (brand.key != null && brand.key.equalsIgnoreCase(key)) {
                    return brand;
                }
            }
            return DEFAULT;
        }

        public int getColor() {
            return color;
        }

        public String formatSingleBrandHours(String hours) {
            return hours;
        }

        public String formatBrandHours(String hours, String brandName) {
            return brandName == null || brandName.isEmpty() ? hours : brandName + " " + hours;
        }
    }

    // --- products of the current call ---

    /** Whether products are queried for the meeting itself rather than for the whole brand; only with the service on. */
    public boolean isMeetingQueryEnabled() {
        return isEnabled() && config.isButtonEnabled();
    }

    public Single<DoNetworkBrand.ProductObjects> queryProducts(MeetingInfo meetingInfo) {
        return BcServer.promise(() -> BcServer.<DoNetworkBrand.ProductObjects>getJson("/doserver/meeting/products",
                BcServer.params("meetingId", meetingInfo.getMeetingId(), "brandId", meetingInfo.getBrandId()),
                DoNetworkBrand.ProductObjects.class)).toSingle().doOnSuccess(this::keepProducts);
    }

    public Single<DoNetworkBrand.ProductObjects> queryBrandProducts(String brandId, boolean isBa) {
        return BcServer.promise(() -> BcServer.<DoNetworkBrand.ProductObjects>getJson("/doserver/brand/products",
                BcServer.params("brandId", brandId, "isBA", isBa),
                DoNetworkBrand.ProductObjects.class)).toSingle().doOnSuccess(this::keepProducts);
    }

    /**
     * Keeps the call's products as the look-ups ask for them: looks by look guid, skin care by product id, SKUs by SKU item guid.
     * The makeup SKUs join the config's SKU ids (the panels list only those in a call) and are downloaded as the camera
     * downloads a linked SKU; the products load until the download is done.
     */
    private void keepProducts(DoNetworkBrand.ProductObjects answer) {
        List<String> skuGuids = new ArrayList<>();
        for (DoNetworkBrand.Look item : answer.looks != null ? answer.looks : Collections.<DoNetworkBrand.Look>emptyList()) {
            QueryProductByLookResponse product = com.perfectcorp.model.Model.fromJson(QueryProductByLookResponse.class, item.toString());
            LiveCategoryCtrl.LiveCategory category;
            if (item.lookGuid != null && !item.lookGuid.isEmpty()) {
                lookProducts.put(item.lookGuid, product);
                productTypeHelper.productTypes.add(ProductType.LOOK);
                category = LiveCategoryCtrl.LiveCategory.LOOKS;
            } else if (SkuBeautyMode.FeatureType.SKIN_CARE.toString().equals(item.skuType) && item.productId != null) {
                skinCareProducts.put(item.productId, product);
                productTypeHelper.productTypes.add(ProductType.SKIN_CARE);
                category = LiveCategoryCtrl.LiveCategory.SKINCARE;
            } else if (item.skuItemGuid != null) {
                productsBySku.put(item.skuItemGuid, product);
                productTypeHelper.productTypes.add(ProductType.MAKEUP);
                skuGuids.add(item.skuGuid);
                category = LiveCategoryCtrl.LiveCategory.fromType(item.skuType);
            } else {
                continue;
            }
            if (!shownCategories.contains(category)) {
                shownCategories.add(category);
            }
        }
        if (!skuGuids.isEmpty()) {
            AsyncSubject<Boolean> result = productLoadResult = AsyncSubject.create();
            config.skuIds.addAll(skuGuids);
            productTypeHelper.loading = true;
            SkuManager2.getInstance().downloadSkuByGuids(skuGuids, new SkuDownloadConfig.Builder()
                    .setPriority(NetworkTaskManager.TaskPriority.HIGH).setForceDownload(true).build())
                    .all(Result::isSuccess).onErrorReturnItem(false).subscribe(loaded -> {
                        productTypeHelper.loading = false;
                        result.onNext(loaded);
                        result.onComplete();
                    });
        }
    }

    /** Whether the other side's app can run the call's effects; not without a call. */
    public boolean isSupported() {
        return isVideoConsultation() && state.isSupported();
    }

    /** Whether palette colours are bound to the call's products. */
    public boolean isSkuBindingEnabled() {
        return isVideoConsultation() && !productsBySku.isEmpty();
    }

    public Map<String, QueryProductBySkuResponse> getProductsBySku() {
        return Collections.unmodifiableMap(new HashMap<>(productsBySku));
    }

    public QueryProductBySkuResponse queryProductBySku(String skuItemGuid) {
        return skuItemGuid == null ? null : productsBySku.get(skuItemGuid);
    }

    public QueryProductBySkuResponse getSkinCareProduct(String productId) {
        return productId == null ? null : skinCareProducts.get(productId);
    }

    public QueryProductByLookResponse getLookProducts(String lookInfo) {
        return lookInfo == null ? null : lookProducts.get(lookInfo);
    }

    /** The categories shown in the call's camera; callers may add the one they open. */
    public List<LiveCategoryCtrl.LiveCategory> getShownCategories() {
        return shownCategories;
    }

    /** The shown categories that are makeup panels (not looks, effects or none). */
    public List<LiveCategoryCtrl.LiveCategory> getMakeupCategories() {
        List<LiveCategoryCtrl.LiveCategory> makeup = new ArrayList<>();
        for (LiveCategoryCtrl.LiveCategory category : shownCategories) {
            if (category != LiveCategoryCtrl.LiveCategory.LOOKS && category != LiveCategoryCtrl.LiveCategory.EFFECTS
                    && category != LiveCategoryCtrl.LiveCategory.NONE) {
                makeup.add(category);
            }
        }
        return makeup;
    }

    public boolean hasSelectedLook() {
        return selectedLookGuid != null;
    }

    /** Applies a look the advisor sent: done once the call's camera has applied it; fails when no call is in progress. */
    public ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyLook(String lookGuid) {
        if (!isVideoConsultation()) {
            return Futures.immediateFailedFuture(new IllegalStateException("No consultation in progress"));
        }
        selectedLookGuid = lookGuid;
        return awaitApply(lookGuid);
    }

    /** Applies a SKU item (palette or pattern) the advisor sent: done once the call's camera has applied it; fails when no call is in progress. */
    public ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applySku(String skuItemGuid) {
        if (!isVideoConsultation()) {
            return Futures.immediateFailedFuture(new IllegalStateException("No consultation in progress"));
        }
        return awaitApply(skuItemGuid);
    }

    /** The try-on the call's camera is to apply (one at a time: the call's messages wait for its ack): its guid and its future. */
    private volatile android.util.Pair<String, SettableFuture<ApplyEffectCtrl.ApplyEffectInput>> pendingApply;

    private ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> awaitApply(String guid) {
        SettableFuture<ApplyEffectCtrl.ApplyEffectInput> future = SettableFuture.create();
        pendingApply = android.util.Pair.create(guid, future);
        return future;
    }

    /** The call's camera applied an input: the try-on of its palette, pattern or look is done. */
    public void onEffectApplied(ApplyEffectCtrl.ApplyEffectInput input) {
        android.util.Pair<String, SettableFuture<ApplyEffectCtrl.ApplyEffectInput>> pending = pendingApply;
        if (pending != null && (Objects.equals(pending.first, input.getPaletteGuid()) || Objects.equals(pending.first, input.getPatternGuid())
                || input.getLook() != null && Objects.equals(pending.first, input.getLook().getGuid()))) {
            pendingApply = null;
            pending.second.set(input);
        }
    }

    /** The call's camera could not get what the try-on named (its download failed, or it is not on the device). */
    public void onApplyFailed(Throwable error) {
        android.util.Pair<String, SettableFuture<ApplyEffectCtrl.ApplyEffectInput>> pending = pendingApply;
        pendingApply = null;
        if (pending != null) {
            pending.second.setException(error);
        }
    }

    /** Ends the call's session: drops the call's products and state. */
    public void release() {
        setVideoConsultation(false);
        productsBySku.clear();
        skinCareProducts.clear();
        lookProducts.clear();
        shownCategories.clear();
        selectedLookGuid = null;
        productTypeHelper.productTypes.clear();
        config.skuIds.clear();
        state.supportedCategories.clear();
        state.allowedFeatures.clear();
    }

    // --- advisor status and service hours ---

    /** Whether the user is a beauty advisor, from the consultation server (cached unless forceRefresh). */
    public static ListenableFuture<DoNetworkBA.Result<DoNetworkBA.IsBAResult>> queryBaStatus(long userId, boolean forceRefresh) {
        ListenableFuture<DoNetworkBA.Result<DoNetworkBA.IsBAResult>> future = DoNetworkBA.isBA(userId, forceRefresh).toFuture();
        Futures.addCallback(future, new com.google.common.util.concurrent.FutureCallback<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
            @Override
            public void onSuccess(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                baStatus = result;
            }

            @Override
            public void onFailure(Throwable t) {
            }
        }, com.google.common.util.concurrent.MoreExecutors.directExecutor());
        return future;
    }

    public static void clearBaStatus() {
        baStatus = null;
    }

    /** Keeps the advisor status the consultation server last reported. */
    public static final class StatusUpdater {
        private final BehaviorSubject<String> status = BehaviorSubject.create();
        private volatile String recorded;

        /** Records the status; notify also emits it to the pages that watch it. */
        public Single<String> update(String newStatus, boolean notify) {
            final String value = newStatus == null ? "" : newStatus;
            recorded = value;
            if (notify || !status.hasValue()) {
                status.onNext(value);
            }
            return Single.just(value);
        }

        public io.reactivex.Observable<String> observe() {
            return status.hide().map(notified -> recorded);
        }
    }

    private static final StatusUpdater STATUS_UPDATER = new StatusUpdater();

    public static StatusUpdater statusUpdater() {
        return STATUS_UPDATER;
    }

    /** One page of the calls between the user and the other side (role), from the cursor given (null: the first page). */
    public static ListenableFuture<com.cyberlink.beautycircle.utility.doserver.DoNetworkCall.CallHistoryResponse> listCallHistory(
            long userId, com.cyberlink.beautycircle.utility.doserver.DoNetworkManager.UserRole role, long targetId, Long cursor, boolean loadMore) {
        final Map<String, Object> params = BcServer.params("userId", userId, "role", role.name(), "targetId", targetId);
        if (cursor != null) {
            params.put("next", cursor);
        }
        return BcServer.submit(() -> BcServer.<com.cyberlink.beautycircle.utility.doserver.DoNetworkCall.CallHistoryResponse>getJson(
                "/doserver/call/list-history", params,
                com.cyberlink.beautycircle.utility.doserver.DoNetworkCall.CallHistoryResponse.class));
    }

    /** The product of the key (a look's or a SKU's guid) among the responses, or null. */
    public static QueryProductByLookResponse findProduct(List<QueryProductByLookResponse> responses, String key) {
        if (responses == null || key == null) {
            return null;
        }
        for (QueryProductByLookResponse response : responses) {
            if (response != null && (key.equals(response.lookGuid) || key.equals(response.skuGuid))) {
                return response;
            }
        }
        return null;
    }

    /** Whether a signed-out user may call: only while the service is on and the server allows consultations. */
    public static boolean isGuestCallAllowed() {
        com.cyberlink.beautycircle.utility.doserver.DoNetworkManager.Config config =
                com.cyberlink.beautycircle.utility.doserver.DoNetworkManager.getInstance().config;
        return isEnabled() && config != null && config.enableConsult;
    }

    /** Asks a guest to confirm the minimum age of calls; confirming runs onConfirm, declining onDecline. */
    public static void showAgeConfirmDialog(Activity activity, final Runnable onConfirm, final Runnable onDecline) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        com.cyberlink.beautycircle.utility.doserver.DoNetworkManager.Config config =
                com.cyberlink.beautycircle.utility.doserver.DoNetworkManager.getInstance().config;
        int minAge = config != null && config.misc != null ? config.misc.minAge : 0;
        new AlertDialog.Builder(activity)
                .setMessage(minAge + "+")
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> {
                    markEligible();
                    onConfirm.run();
                })
                .setNegativeButton(R.string.dialog_Cancel, (dialog, which) -> onDecline.run())
                .show();
    }

    /** The user page shows a fresh advisor status, so the cached one is dropped. */
    public static void onUserPageCreated() {
        clearBaStatus();
    }

    /** Opens the user's call balance page of the consultation server. */
    public static void openBalancePage(Activity activity) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        try {
            com.cyberlink.beautycircle.Intents.openWebPage(activity, BcServer.url("/doserver/wallet/balance", BcServer.params()), "balance");
        } catch (java.io.IOException e) {
            Log.error("VideoConsultationUtility", "openBalancePage", e);
            showServerErrorDialog(activity);
        }
    }

    /** The call ad shows only while the consultation service is available. */
    public static void updateAdView(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.OneOnOneAdView adView) {
        if (adView == null) {
            return;
        }
        if (isEnabled()) {
            adView.show();
        } else {
            adView.hide();
        }
    }

    /** The products of the looks given (by look key), from the consultation server. */
    public static ListenableFuture<List<QueryProductByLookResponse>> queryProductsByLook(List<String> lookKeys) {
        final List<String> keys = new ArrayList<>(lookKeys);
        return BcServer.submit(() -> BcServer.<List<QueryProductByLookResponse>>getJson("/doserver/product/query-by-look",
                BcServer.params("keys", android.text.TextUtils.join(",", keys)),
                new TypeToken<List<QueryProductByLookResponse>>() { }.getType()));
    }

    /** Whether the time (ms since the epoch) lies within the service hours, in their time zone. */
    public static boolean isInServiceHours(DoNetworkBrand.ServiceHours hours, long timeMillis) {
        if (hours == null) {
            return false;
        }
        TimeZone zone = hours.getTimeZone() == null ? TimeZone.getDefault() : TimeZone.getTimeZone(hours.getTimeZone());
        java.util.Calendar calendar = java.util.Calendar.getInstance(zone);
        calendar.setTimeInMillis(timeMillis);
        int minute = calendar.get(java.util.Calendar.HOUR_OF_DAY) * 60 + calendar.get(java.util.Calendar.MINUTE);
        int start = hours.getStartMinute();
        int end = hours.getEndMinute();
        return start <= end ? minute >= start && minute < end : minute >= start || minute < end;
    }

    /** The permissions a call needs: camera and microphone. */
    public static PermissionRequest.PermissionRequestBuilder permissionBuilder(Activity activity) {
        return PermissionHelper.buildPermissionDialog(activity, R.string.camera_permission_warning_message)
                .setRequiredPermissions(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
    }

    /** The app link that opens the consultation page, tagged with where it was opened from. */
    public static Uri buildConsultationUri(YMKOneToOneConsultationEvent.Source source) {
        return new Uri.Builder()
                .scheme(ActionUrlHelper.SCHEME)
                .authority("action")
                .appendPath("videoconsultation")
                .appendQueryParameter("SourceType", source.getValue())
                .build();
    }

    /** Logging of the video consultation pages, under their own tag. */
    public static final class VideoConsultationLogger {
        private static final String PREFIX = "VideoConsultation/";

        private VideoConsultationLogger() {
        }

        public static void debug(String tag, Object... args) {
            Log.debug(PREFIX + tag, args);
        }

        public static void info(String tag, Object... args) {
            Log.info(PREFIX + tag, args);
        }

        public static void warn(String tag, Object... args) {
            Log.warn(PREFIX + tag, args);
        }

        public static void error(String tag, Object... args) {
            Log.error(PREFIX + tag, args);
        }
    }

    /** Whether the consultation service is available: the server's settings enable consultations. */
    public static boolean isEnabled() {
        com.cyberlink.beautycircle.utility.doserver.DoNetworkManager.Config config =
                com.cyberlink.beautycircle.utility.doserver.DoNetworkManager.getInstance().config;
        return config != null && config.enableConsult;
    }

    private static volatile boolean inCall;

    /** The call screen reports a call starting (true) or ending (false). */
    public static void setVideoConsultation(boolean active) {
        inCall = active;
    }

    private static volatile boolean eligible;

    /** Whether the server sets a minimum age for calls, so guests (whose age is unknown) are held back. */
    public static boolean isAgeCheckRequired() {
        com.cyberlink.beautycircle.utility.doserver.DoNetworkManager.Config config =
                com.cyberlink.beautycircle.utility.doserver.DoNetworkManager.getInstance().config;
        return config != null && config.misc != null && config.misc.minAge > 0;
    }

    /** Records that the signed-in user is old enough for calls. */
    public static void markEligible() {
        eligible = true;
    }

    public static boolean isEligible() {
        return eligible;
    }

    /** Whether a consultation call is in progress now. */
    public static boolean isVideoConsultation() {
        return inCall;
    }

    /** Detailed logging of the camera during calls, in debug builds only. */
    public static boolean isDebugLogEnabled() {
        return AppContext.isDebugBuild();
    }

    /** Opens the consultation page for the meeting; "preview" opens it in preview mode. */
    public static void startConsultation(Activity activity, MeetingInfo meetingInfo, boolean preview) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        activity.startActivity(new Intent(activity, VideoConsultationActivity.class)
                .putExtra("MEETING_INFO", meetingInfo)
                .putExtra("PREVIEW_MODE", preview)
                // The call's panels show only the media buttons and offer the call's own buttons.
                .putExtra(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl.EXTRA_HIDE_TOOL_VIEW, true));
    }

    /** A call's length as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0L, millis) / 1000L;
        long hours = seconds / 3600L;
        long minutes = seconds / 60L % 60L;
        long secs = seconds % 60L;
        return hours > 0
                ? String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(java.util.Locale.US, "%d:%02d", minutes, secs);
    }

    /** True when the app's version is older than the minimum version given. */
    public static boolean isUpdateRequired(CharSequence minAppVersion) {
        if (minAppVersion == null) {
            return false;
        }
        return AppVersionHelper.needsUpdate(AppUtils.getAppVersion(), minAppVersion.toString());
    }

    // --- dialogs ---

    private static void show(Activity activity, String title, String message, DialogInterface.OnClickListener onOk) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_Ok, onOk);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    public static void showErrorDialog(Activity activity, DialogInterface.OnClickListener onOk) {
        showErrorDialog(activity, activity.getString(R.string.more_error), onOk);
    }

    public static void showErrorDialog(Activity activity, String message, DialogInterface.OnClickListener onOk) {
        show(activity, null, message, onOk);
    }

    public static void showNoNetworkDialog(Activity activity) {
        showNoNetworkDialog(activity, null);
    }

    public static void showNoNetworkDialog(Activity activity, DialogInterface.OnClickListener onOk) {
        show(activity, null, activity.getString(R.string.network_not_available), onOk);
    }

    public static void showServerErrorDialog(Activity activity) {
        show(activity, null, activity.getString(R.string.network_server_not_available), null);
    }

    public static void showMessageDialog(Activity activity, String message, DialogInterface.OnClickListener onOk) {
        show(activity, null, message, onOk);
    }

    /** Asks for an app update; the update button runs the listener. */
    public static void showUpdateDialog(Activity activity, DialogInterface.OnClickListener onUpdate) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_update_title)
                .setMessage(R.string.Message_Dialog_update_app_to_try)
                .setPositiveButton(R.string.dialog_update_btn, onUpdate)
                .setNegativeButton(R.string.dialog_Cancel, null)
                .show();
    }

    /** The balance does not cover a call. */
    public static void showNotEnoughCreditDialog(Activity activity, DialogInterface.OnClickListener onCancel,
            DialogInterface.OnClickListener onOk) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.bc_live_coin_billing_not_support)
                .setPositiveButton(R.string.dialog_Ok, onOk)
                .setNegativeButton(R.string.dialog_Cancel, onCancel)
                .show();
    }

    /** The balance is low: shows the balance and the cost per minute, and lets the user go on. */
    public static void showLowCreditDialog(Activity activity, DialogInterface.OnClickListener onCancel,
            DialogInterface.OnClickListener onContinue, long credit, int costPerMinute) {
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(credit + "\n" + activity.getString(R.string.coin_per_min, String.valueOf(costPerMinute)))
                .setPositiveButton(R.string.dialog_Ok, onContinue)
                .setNegativeButton(R.string.dialog_Cancel, onCancel)
                .show();
    }
}
