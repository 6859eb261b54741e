package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkConfig;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.EventHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionEndEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionStartEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.FileDownloadTasks;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.CacheProviders;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toaster;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.DownloadProgressDialog;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.e_2;
import io.reactivex.functions.Function;
import java.io.File;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

import w.dialogs.AlertDialog;

public class ConsultationModeUnit {

    private static final List<ConsultationBrand> brandList = new ArrayList<>();
    @Nullable
    private static JSONObject brandSettingsJson;

    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private static volatile int consultationState = 1;

    private static boolean pendingLocationCheck;

    private static boolean needsUpdate;

    public static final class ConsultationConfig {
        private final boolean enabled;
        private final boolean loggingEnabled;
        private final boolean testBed;
        private final boolean debugEnabled;

        private ConsultationConfig(ConfigBuilder builder) {
            this.enabled = builder.enabled;
            this.loggingEnabled = builder.loggingEnabled;
            this.testBed = builder.testBed;
            this.debugEnabled = builder.debugEnabled;
        }

        private boolean isEnabled() {
            return this.enabled;
        }

        private boolean getSecondFlag() {
            return this.loggingEnabled;
        }

        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean getForceRefresh() {
            return debugEnabled;
        }

        public static final class ConfigBuilder {
            private boolean enabled;
            private boolean loggingEnabled;
            private boolean testBed;
            private boolean debugEnabled;

            @NonNull
            public ConfigBuilder setEnabled(boolean enabled) {
                this.enabled = enabled;
                return this;
            }

            @NonNull
            public ConfigBuilder setLoggingEnabled(boolean enabled) {
                this.loggingEnabled = enabled;
                return this;
            }

            @NonNull
            public ConfigBuilder setTestBed(boolean testBed) {
                this.testBed = testBed;
                return this;
            }

            @NonNull
            public ConfigBuilder debugEnabled(boolean debugEnabled) {
                this.debugEnabled = debugEnabled;
                return this;
            }

            public ConsultationConfig build() {
                return new ConsultationConfig(this);
            }
        }
    }

    public static final class SessionTimer {
        public static void start() {
            // A start time of 0 means no session is running; this keeps a second start from
            // sending a duplicate start event.
            if (SessionStartEvent.getStartTime() == 0L) {
                SessionStartEvent.setStartTime(System.currentTimeMillis());
                SessionStartEvent.setStartNanoTime(System.nanoTime());
                new SessionStartEvent().send();
            }

        }

        public static void stop() {
            // Only a running session sends an end event; the time is then reset to 0 so the next
            // start() opens a new session.
            if(SessionStartEvent.getStartTime() > 0L) {
                new SessionEndEvent().send();
                SessionStartEvent.setStartTime(0L);
                SessionStartEvent.setStartNanoTime(0L);
            }
        }
    }

    public static class NoFaceIdleHelper {
        /**
         * The timeout is read once, when the singleton is first created, from the brand current at
         * that moment; later brand updates do not change it. A value of 0 turns the idle check
         * off.
         */
        private final int timeoutSeconds = getCurrentBrand().getNoFaceIdleTimeout();
        private boolean idle;

        private NoFaceIdleHelper() {
            // hide constructor
        }

        /**
         * One fixed Runnable instance is kept so that removeCallbacks in stop() can cancel the
         * same task that start() posted.
         */
        private final Runnable idleTimeoutTask = this::onIdleTimeout;

        /**
         * When the timeout fires, the session is ended and the helper leaves the idle state.
         */
        private void onIdleTimeout() {
            SessionTimer.stop();
            idle = false;
        }

        private static final class InstanceHolder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }

        public static NoFaceIdleHelper getInstance() {
            return InstanceHolder.INSTANCE;
        }

        public boolean isIdle() {
            return idle;
        }

        public boolean isIdleCheckEnabled() {
            return timeoutSeconds != 0 && !isIdle();
        }

        /**
         * Calling stop() first cancels any pending timeout, so repeated starts restart the
         * countdown instead of stacking callbacks.
         */
        public void start() {
            new Toaster.Builder().message("NoFaceIdleHelper.start()").debugOnly().build().show();
            stop();
            idle = true;
            Globals.postDelayed(idleTimeoutTask, TimeUnit.SECONDS.toMillis(timeoutSeconds));
        }

        public void stop() {
            idle = false;
            Globals.removeCallbacks(idleTimeoutTask);
        }
    }

    public static class LookButtonInfo {
        @NonNull
        private final String guid;
        @NonNull
        private final String lookButtonType;
        @NonNull
        private final String lookButtonLink;
        @NonNull
        private final String promotionButtonThumbnail;
        @NonNull
        private final String promotionButtonLink;

        LookButtonInfo(@NonNull JSONObject json) {
            guid = json.optString("guid");
            lookButtonType = json.optString("lookButtonType");
            lookButtonLink = json.optString("lookButtonLink");
            promotionButtonThumbnail = json.optString("promotionButtonThumbnail");
            promotionButtonLink = json.optString("promotionButtonLink");
        }

        @NonNull
        public String getGuid() {
            return guid;
        }

        @NonNull
        public String getLookButtonType() {
            return lookButtonType;
        }

        @NonNull
        public String getLookButtonLink() {
            return lookButtonLink;
        }

        @NonNull
        public String getPromotionButtonThumbnail() {
            return promotionButtonThumbnail;
        }

        @NonNull
        public String getPromotionButtonLink() {
            return promotionButtonLink;
        }

    }

    private static final class TaskBatch {
        private final int index;
        private final List<e_2> tasks;

        private TaskBatch(int index, List<e_2> tasks) {
            this.index = index;
            this.tasks = Objects.requireNonNull(tasks);
        }
    }

    private static final class TimedKey {
        private final String key;
        private final long timestamp;

        private TimedKey(String key, long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

    private static final class BrandActivationFailedException extends RuntimeException {
        private BrandActivationFailedException(String message) {
            super(message);
        }

        private BrandActivationFailedException(Throwable throwable) {
            super(getNetworkErrorText(), throwable);
        }
    }

    /**
     * Wraps an activation request so that its result updates the stored expiry and block flags
     * before the caller sees it.
     */
    private static Single<BrandActivationResponse>
    checkBrandActivation(@NonNull Single<BrandActivationResponse> request) {
        return request
                .map(new Function<BrandActivationResponse, BrandActivationResponse>() {
                    @Override
                    public BrandActivationResponse apply(BrandActivationResponse response) {
                        ConsultationModeUnit.logInfo("Test_Log", "finish request brand activation, start check activation status");
                        checkActivationStatus(response);
                        ConsultationModeUnit.logInfo("Test_Log", "finish request brand activation, start check activation error message") ;
                        checkActivationMessage(response);
                        ConsultationModeUnit.logInfo("Test_Log", "finish request brand activation success");
                        return response;
                    }

                    private void checkActivationStatus(@NonNull BrandActivationResponse response) {
                        // OK and EXPIRED both store the expiry date and lift the activation block;
                        // the three refusal states only set the block. Any other status fails the
                        // Single with a StatusErrorException.
                        switch (response.getStatus()) {
                            case OK:
                            case EXPIRED:
                                long data = response.getExpiredDate();
                                ConsultationModeUnit.logInfo("Test_Log", "setExpiredDate:" + data);
                                QuickLaunchPreferenceHelper.QuickLaunchSettings2.setExpiredDate(data);
                                ConsultationModeUnit.logInfo("Test_Log", "setBlockingActivation:false");
                                QuickLaunchPreferenceHelper.QuickLaunchSettings2.setBlockingActivation(false);
                                break;
                            case NOTFOUND:
                            case EXCEEDLIMITATION:
                            case NOTALLOWED:
                                ConsultationModeUnit.logInfo("Test_Log", "setBlockingActivation:true");
                                QuickLaunchPreferenceHelper.QuickLaunchSettings2.setBlockingActivation(true);
                                break;
                            default:
                                throw new YMKNetworkAPI.StatusErrorException();
                        }
                    }

                    // A non-empty message for the status, expiry and detail fails the Single even
                    // after the status was stored, so the brand is not marked activated.
                    private void checkActivationMessage(@NonNull BrandActivationResponse response) {
                        String message =
                                BrandActivationResponse.getErrorMessage(response.getStatus(), response.getExpiredDate(), response.getDetail());
                        if (!TextUtils.isEmpty(message)) {
                            throw new BrandActivationFailedException(message);
                        }
                    }
                })
                .map(response -> saveActivatedBrand(response));
    }

    private static BrandActivationResponse saveActivatedBrand(BrandActivationResponse response) throws Exception {
        setActivated(true);
        ConsultationModeUnit.logInfo("Test_Log", "finish request brand activation success, complete save activate data");
        return response;
    }

    @NonNull
    public static Completable createConsultationCompletable(@NonNull Activity activity,
                                                           @NonNull DownloadProgressDialog dialog,
                                                           boolean reset) {
        return new ConsultationSetupTask(activity, dialog, reset).create();
    }

    @NonNull
    private static Completable fetchFromNetwork() {
        return new NetworkRequests.DefaultRequest()
                .setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .build()
                .e();
    }

    @NonNull
    private static SingleSource<Boolean> checkLastDownloadStatus() {
        return Single.fromCallable(ConsultationModeUnit::getLastDownloadStatus);
    }

    private static Boolean getLastDownloadStatus() throws Exception {
        ConsultationModeUnit.logInfo("Test_Log", "start check last download status");
        return QuickLaunchPreferenceHelper.QuickLaunchSettings2.getLastDownloadStatus();
    }

    /**
     * Fails at once when no brand id is stored. Otherwise it emits true only after old files are
     * removed and new settings saved.
     */
    @NonNull
    private static Single<Boolean> checkBrandSettingsUpdate() {
        ConsultationModeUnit.logInfo("Test_Log", "start check brand setting for update");
        String brandId = QuickLaunchPreferenceHelper.QuickLaunchSettings2.getBrandId();
        if (!TextUtils.isEmpty(brandId)) {
            ConsultationModeUnit.logInfo("Test_Log", "start getBrandSettingsTaskBuilder");
            return RequestBuilderHelper.loadBrandResponse(brandId)
                    .build(NetworkTaskManagerProvider.getInstance(), io.reactivex.schedulers.Schedulers.io())
                    .map(rb -> {
                        ConsultationModeUnit.logInfo("Test_Log", "finish getBrandSettingsTaskBuilder");
                        List<ConsultationBrand> cbList = rb.getBrands();
                        if (!CollectionUtils.isEmpty(cbList)) {
                            // an update is needed when the server's brand is newer than the stored one
                            needsUpdate = cbList.get(0).getUpdateTime() > getCurrentBrand().getUpdateTime();
                            ConsultationModeUnit.logInfo("Test_Log", "finish check brand setting update , need update " + needsUpdate);
                            return Pair.create(needsUpdate, rb);
                        } else {
                            ConsultationModeUnit.logInfo("Test_Log", "finish check brand setting update , need update false");
                            return Pair.create(false, rb);
                        }
                    })
                    .flatMap(pair -> handleUpdateCheck(pair));

        } else {
            return Single.error(new RuntimeException("Brand Id is empty!"));
        }
    }

    private static SingleSource handleUpdateCheck(final Pair<Boolean, BrandResponse> pair) throws Exception {
        boolean needUpdate = Objects.requireNonNull(pair.first);
        BrandResponse response = pair.second;
        if (needUpdate) {
            ConsultationModeUnit.logInfo("Test_Log", " need update start delete old files");
            // Old files are deleted before the new settings are saved, so the delete step still
            // reads the look buttons of the brand being replaced; saving first would make it
            // collect the new brand's guids.
            return createDeleteOldFilesCompletable()
                    .b(Completable.fromRunnable(() -> saveBrandSettings(response)))
                    .toSingleDefault(true);
        } else {
            ConsultationModeUnit.logInfo("Test_Log", "don't need update");
            return Single.just(false);
        }
    }

    /**
     * A null response skips both the apply step and the preference write, leaving the previous
     * settings stored.
     */
    private static void saveBrandSettings(BrandResponse response) {
        ConsultationModeUnit.logInfo("Test_Log", "after delete old files, start save brand setting to json");
        if (!(response == null)) {
            applyBrandSettings(response);
            QuickLaunchPreferenceHelper.QuickLaunchSettings2.setBrandSettingsJson(buildJsonCache());
        }
        ConsultationModeUnit.logInfo("Test_Log", "finish save brand setting to json");
    }

    @NonNull
    private static Completable createDeleteOldFilesCompletable() {
        // This must run before saveBrandSettings replaces brandList, because the guids collected
        // here name the files of the outgoing brand.
        List<ConsultationModeUnit.LookButtonInfo> addLooksItems = getCurrentBrand().getLookButtonInfos();

        Collection<String> headerUrl = new ArrayList<>();

        for (ConsultationModeUnit.LookButtonInfo item : addLooksItems) {

            headerUrl.add(item.getGuid());
        }

        ConsultationModeUnit.logInfo("Test_Log", "create delete file completable");
        // All cleanup steps are merged into one Completable, so the chain fails if any of them
        // fails and the settings are then not saved.
        return Completable.b(
                ImmutableList.of(
                        CollageDownloader.updateCollageTemplates(),
                        WebPageManager.downloadAllWebPages(),
                        ConsultationLookHowToUnit.deleteLooks(headerUrl),
                        BannerUnit.deleteBanners(),
                        PromotionPageManager.downloadCachedPages(),
                        CustomerLogoUnit.deleteCustomerLogos(),
                        BrandStoreSettingDownloader.clearFilterCache(),
                        createRefreshCacheCompletable()));
    }

    @NonNull
    private static Completable createRefreshCacheCompletable() {
        return Completable.fromRunnable(ConsultationModeUnit::clearCaches);
    }

    private static void clearCaches() {
        CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.getCache().clear();
        MakeupItemTreeManager.INSTANCE.clear();
    }

    /**
     * An empty brand list leaves the current settings untouched and returns false.
     */
    public static boolean applyBrandSettings(@NonNull BrandResponse response) {
        if (response.getBrands().isEmpty()) {
            return false;
        }
        brandSettingsJson = response.getSettingsJson();
        replaceBrandList(response.getBrands());
        return true;
    }

    private static void clearBrandData() {
        brandSettingsJson = null;
        replaceBrandList(Collections.emptyList());
    }

    @Nullable
    private static JSONObject buildJsonCache() {
        return brandSettingsJson;
    }

    /**
     * Clears and refills the shared list in place, so code holding a reference to brandList sees
     * the new contents.
     */
    private static void replaceBrandList(@NonNull List<ConsultationBrand> newList) {
        brandList.clear();
        brandList.addAll(newList);
    }

    /**
     * Loads only when the list is empty: first from the in-memory settings, then from the stored
     * preference. If neither exists the list stays empty.
     */
    private static void loadBrandSettings() {
        if (brandList.isEmpty()) {
            JSONObject json = buildJsonCache();
            if (json == null) {
                json = QuickLaunchPreferenceHelper.QuickLaunchSettings2.getBrandSettingsJson();
                if (json == null) {
                    return;
                }
            }
            replaceBrandList(ConsultationBrand.fromJson(json));
        }
    }

    /**
     * Never returns null; with no brand loaded it returns the shared default instance, which
     * isDefaultBrand detects by identity.
     */
    public static ConsultationBrand getCurrentBrand() {
        loadBrandSettings();
        return brandList.isEmpty() ? ConsultationBrand.INSTANCE : brandList.get(0);
    }

    public static boolean isDefaultBrand(ConsultationBrand brand) {
        return brand == ConsultationBrand.INSTANCE;
    }

    /**
     * The future fails when the file info cannot be created, when the upload result is null, or on
     * an error code; otherwise it holds the uploaded file's original URL.
     */
    public static ListenableFuture<Uri> uploadFile(String originalFilePath) {
        final SettableFuture<Uri> future = SettableFuture.create();
        NetworkFile.FileInfo file = NetworkFile.createFile(originalFilePath, new FileMetadata());
        if (file == null) {
            future.setException(new IllegalStateException("file is null"));
            return future;
        }

        NetworkFile.uploadFile("", getCurrentBrand().getUploadId(), file).then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
            @Override
            public NetworkFile.UploadFileResult run(NetworkFile.UploadFileResult uploadFileResult) {
                if (uploadFileResult == null) {
                    future.setException(new IllegalStateException("result is null"));
                    return null;
                }
                Log.debug("ConsultationModeUnit", "uploadFile#success, url:" + uploadFileResult.originalUrl);
                future.set(uploadFileResult.originalUrl);
                return uploadFileResult;
            }

            @Override
            public void onError(int code) {
                super.onError(code);
                Log.error("ConsultationModeUnit", "uploadFile#onError, code: " + code);
                future.setException(new IllegalStateException("has error code" + code));
            }
        });
        return future;
    }

    @NonNull
    public static Single<Uri> fetchFileUri(@NonNull File file) {
        return new NetworkRequests.FileDownloadRequest(file)
                .build()
                .map(ConsultationModeUnit::parseUri);
    }

    private static Uri parseUri(BrandResponseMapper r) throws Exception {
        return Uri.parse(r.getUrl());
    }

    public static ListenableFuture<Uri> queryPhotoQrCode(long timeout, Uri uri) {
        final SettableFuture<Uri> future = SettableFuture.create();
        // Without a configured QR code endpoint the future fails at once and no request is made.
        if (NetworkConfig.misc == null || NetworkConfig.misc.qrCode == null) {
            future.setException(new IllegalStateException("misc or misc.qrCode is null"));
            return future;
        }

        // The photo URI is appended as a query value as is, so the address becomes endpoint +
        // "?url=" + uri.
        URI uri2 = URI.create(NetworkConfig.misc.qrCode + "?url=" + uri);

        YMKNetworkAPI.ThumbnailRequest request;
        request = new YMKNetworkAPI.ThumbnailRequest(timeout, "photo_qrcode", uri2);
        new FileDownloadTasks.WrappedApiDownloadTask(request)
                .fetchFile()
                .subscribe(file -> onPhotoQrCodeDownloaded(future, file),
                        e -> onPhotoQrCodeFailed(future, e));

        return future;
    }

    private static void onPhotoQrCodeDownloaded(SettableFuture future, File file) throws Exception {
        Log.debug("ConsultationModeUnit", "queryAndDownloadPhotoQrCode#success, path: " + file.getPath());
        future.set(Uri.parse(file.getPath()));
    }

    private static void onPhotoQrCodeFailed(SettableFuture future, Throwable e) throws Exception {
        Log.error("ConsultationModeUnit", "queryAndDownloadPhotoQrCode#onFailure", e);
        future.setException(e);
    }

    /**
     * The idle timer is stopped before the session ends, so its pending timeout cannot fire and
     * stop the session again later.
     */
    public static void stopConsultationTimers() {
        if (SessionStartEvent.getStartTime() > 0L) {
            if (NoFaceIdleHelper.getInstance().isIdle()) {
                NoFaceIdleHelper.getInstance().stop();
            }
            SessionTimer.stop();
        }
    }

    public static boolean isQrCodeReady() {
        // Requires both the brand flag and an existing share page file on disk.
        return
                getCurrentBrand().sharePageEnabled
                        && WebPageManager.getSharePageFile() != null && WebPageManager.getSharePageFile().exists();
    }

    public static void setPendingLocationCheck(boolean pendingLocationCheck) {
        ConsultationModeUnit.pendingLocationCheck = pendingLocationCheck;
    }

    public static boolean shouldCheckLocation() {
        return
                QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && pendingLocationCheck;
    }

    /**
     * Returns without clearing the pending flag when the checker does not pass, so the check is
     * retried later. Otherwise the flag is cleared first, so the dialog appears at most once per
     * pending check.
     */
    public static void checkLocationPermission(Activity activity) {
        if (!PermissionChecker.forActivity(activity).pass()) {
            return;
        }
        setPendingLocationCheck(false);
        if (!PermissionRequest.hasPermissions(activity, Collections.singleton("android.permission.ACCESS_FINE_LOCATION"))) {
            new AlertDialog.Builder(activity)
                    .applyDefaults()
                    .setMessage(R.string.location_permission_fail)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .show();
        }
    }

    /**
     * Only photo makeup sessions in consultation mode are timed here.
     */
    public static void startPhotoMakeupTimers() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && EventHelper.getCamType() == EventHelper.CamType.PHOTO_MAKEUP) {
            SessionTimer.start();
        }
    }

    public static void stopPhotoMakeupTimers() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && EventHelper.getCamType() == EventHelper.CamType.PHOTO_MAKEUP) {
            SessionTimer.stop();
        }
    }

    /**
     * A brand without an action URL opens the default activity. If starting the action URL throws,
     * the error is logged and an unsupported-link dialog is shown instead.
     */
    public static void openConsultationDeepLink(Activity activity) {
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() || !PermissionChecker.forActivity(activity).pass()) {
            return;
        }
        if (getCurrentBrand().hasActionUrl()) {
            try {
                ActionUrlHelper.startActivityByActionUrl(getCurrentBrand().getActionUrl(), activity, new Intent());
            } catch (Throwable t) {
                Log.debug("ConsultationModeUnit", "ActionUrlHelper.startActivityByActionUrl failed", t);
                ConsultationLogger.logDebug("ConsultationModeUnit", "ActionUrlHelper.startActivityByActionUrl failed", t);
                ActionUrlHelper.showUnsupportedDialog(activity, R.string.Message_Dialog_unsupported_deeplink, ConsultationModeUnit::dismissDialog);
            }
        } else {
            ActivityHelper.startDefaultActivity(activity);
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
