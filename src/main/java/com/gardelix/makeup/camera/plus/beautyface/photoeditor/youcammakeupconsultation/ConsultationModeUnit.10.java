package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.app.Activity;
import android.text.TextUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionEndEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionStartEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuMetadataManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.DownloadProgressDialog;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.utility.CallLogger;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public class ConsultationModeUnit {
    private static volatile int status = 1;
    private static boolean downloading;
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static CameraMode cameraMode = CameraMode.DEFAULT;

    public static final class SessionTimer {
        public static void start() {
            // A start time of 0 means no session is running. This guard keeps a second start from
            // resetting the time or sending a second start event.
            if (SessionStartEvent.getStartTime() == 0L) {
                SessionStartEvent.setStartTime(System.currentTimeMillis());
                SessionStartEvent.setStartNanoTime(System.nanoTime());

                final SessionStartEvent event = new SessionStartEvent();
                event.send();
            }
        }

        public static void stop() {
            // A stop is only sent for a running session, and the times are reset to 0 afterwards
            // so the next start() begins a new session.
            if (SessionStartEvent.getStartTime() > 0L) {
                final SessionEndEvent event = new SessionEndEvent();
                event.send();

                SessionStartEvent.setStartTime(0L);
                SessionStartEvent.setStartNanoTime(0L);
            }
        }
    }

    private static final class CollageItem {
        private final String guid;
        private final String itemType;

        private CollageItem(final JSONObject json) {
            guid = json.optString("guid");
            itemType = json.optString("itemType");
        }

        private boolean isCollage() {
            return TextUtils.equals("Collages", itemType);
        }
    }

    @ConsultationAnnotation
    public static final class BrandSelection {

        private final String type;
        private final List<String> guidList;

        public BrandSelection() {
            type = "";
            guidList = Collections.emptyList();
        }

        public String getType() {
            return type;
        }

        public List<String> getGuidList() {
            // Callers get a read-only view and cannot change guidList.
            return Collections.unmodifiableList(guidList);
        }

    }

    @ConsultationAnnotation
    public static final class ShadeFinderConfig {

        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderConfig() {
        }

    }

    public static class LookButtonInfo {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        LookButtonInfo(final JSONObject json) {
            guid = json.optString("guid");
            lookButtonType = json.optString("lookButtonType");
            lookButtonLink = json.optString("lookButtonLink");
            promotionButtonThumbnail = json.optString("promotionButtonThumbnail");
            promotionButtonLink = json.optString("promotionButtonLink");
        }

        public String getGuid() {
            return guid;
        }

        public String getLookButtonType() {
            return lookButtonType;
        }

        public String getLookButtonLink() {
            return lookButtonLink;
        }

        public String getPromotionButtonThumbnail() {
            return promotionButtonThumbnail;
        }

        public String getPromotionButtonLink() {
            return promotionButtonLink;
        }
    }

    private static final class ConsultationDownloader {
        private final Activity activity;
        private final DownloadProgressDialog progressDialog;
        private final boolean checkUpdate;
        private final ConsultationSkuManager skuManager = new ConsultationSkuManager();
        private final LookDownloadUnit lookUnit = new LookDownloadUnit();
        private final ConsultationCallback callback = new ConsultationCallback() {
            // count is only changed by download callbacks and is read on the UI thread through
            // runOnUi when reporting progress.
            private int count;

            @Override
            public void onItemDownloaded() {
                this.count++;

                runOnUi(this::reportProgress);
            }

            private void reportProgress() {
                progressDialog.setProgress(count);
            }

            @Override
            public void onDownloadComplete() {
                // no op
            }
        };

        private ConsultationDownloader(final Activity activity,
                                       final DownloadProgressDialog progressDialog,
                                       final boolean checkUpdate) {
            this.activity = Objects.requireNonNull(activity);
            this.progressDialog = Objects.requireNonNull(progressDialog);
            this.checkUpdate = checkUpdate;
        }

        private Completable buildDownloadChain() {
            // @formatter:off
            return Observable
            // check consultation enabled first
            .fromCallable(ConsultationDownloader::isConsultationEnabled)

            // If consultation is enabled, check if there's update or download new content
            .flatMapCompletable((final Boolean enabled) -> {
                if (!enabled) {
                    logInfo("Test_Log", "consultation didn't enable abort downloadSkuAndCustomerLogos");
                    return Completable.complete();
                }

                logInfo("Test_Log", "need check update before download " + checkUpdate);
                // The brand is only switched when both the guid and the sub type are non-empty;
                // otherwise the current brand stays as it is.
                final String brandGuid = ConsultationModeUnit.updateUiAfterSkuReady();
                final String brandSubType = ConsultationModeUnit.getFeatureSubType();
                if(!TextUtils.isEmpty(brandGuid) && !TextUtils.isEmpty(brandSubType)) {
                    SkuManager2.getInstance().setCurrentBrand(SkuMetadataManager.createBrandInfo(brandGuid, brandSubType));
                }

                if (checkUpdate) {
                    return checkCondition();
                } else {
                    return startDownload(false);
                }
            }, true)

            .doOnComplete(() -> {
                completeDownloadFlag();
            })
            .doFinally(ConsultationDownloader::resetDownloading)
            .subscribeOn(Schedulers.io());
            // @formatter:on
        }

        private static Boolean isConsultationEnabled() throws Exception {
            logInfo("Test_Log", "downloadSkuAndCustomerLogos check consultation enabled");
            return QuickLaunchSettings.isConsultationEnabled();
        }

        private CompletableSource checkCondition() {
            return checkForUpdates()
                    .flatMapCompletable((final Boolean brandSettingChanged) -> {
                        logInfo("Test_Log", "finish check setting, sku and collage for update, start download sku and others");

                        return startDownload(brandSettingChanged);
                    });
        }

        private CompletableSource startDownload(final boolean brandSettingChanged) {
            final boolean finished = QuickLaunchSettings.isDownloadFinished();
            // The local cache alone is enough only when the brand settings did not change and the
            // last download finished. In any other case the finished flag is cleared first, so an
            // interrupted download is retried next time.
            if (!brandSettingChanged && finished) {
                // nothing changed and the last download finished, only init the local cache
                logInfo("Test_Log", "no need to download, begin init sku local cache");
                return ConsultationSkuManager.initLocalCache();
            } else {
                // any condition from above is not met, reset flag to false;
                QuickLaunchSettings.clearDownloadFinished();

                // or any one is met, need download
                logInfo("Test_Log", "start get download counts");
                return fetchDownloadCounts();
            }
        }

        private static void completeDownloadFlag() throws Exception {
            logInfo("Test_Log", "download complete, set finish");
            QuickLaunchSettings.setDownloadFinished();
            if (!QuickLaunchSettings.isFirstDownloadDone()) {
                QuickLaunchSettings.setFirstDownloadDone();
            }
        }

        private static void resetDownloading() throws Exception {
            downloading = false;
        }

        private CompletableSource fetchDownloadCounts() {
            // @formatter:off
            return Single
            .zip(countTasks(), sumCounts())
            .observeOn(AndroidSchedulers.mainThread())
            .map(this::applyTotalCount)
            .observeOn(Schedulers.io())
            .flatMapCompletable(this::downloadAll);
            // @formatter:on
        }

        private BrandStatusResult applyTotalCount(final BrandStatusResult item) throws Exception {
            logInfo("Test_Log", "set total counts to progress dialog");

            progressDialog.setTotal(item.count);
            return item;
        }

        private CompletableSource downloadAll(final BrandStatusResult item) throws Exception {
            // defer postpones building the merged Completable until subscription, so the download
            // tasks are only subscribed once the total has been set.
            return Completable.defer(() -> {
                return downloadCompletable(item);
            });
        }

        private CompletableSource downloadCompletable(final BrandStatusResult item) throws Exception {
            // @formatter:off
            return Completable.merge(item.items)
                    .doOnComplete(this::completeDownload);
            // @formatter:on
        }

        private void completeDownload() throws Exception {
            logInfo("Test_Log", "complete download completable");

            callback.onDownloadComplete();
        }

        private Single<Boolean> checkForUpdates() {
            // Without a network this reports no change, and startDownload then decides from the
            // finished flag alone.
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                logInfo("Test_Log", "no network, skip brand setting checking");
                return Single.just(false);
            }
            return ConsultationModeUnit.fetchFromNetwork()
                    .andThen(ConsultationModeUnit.checkBrandSettingsUpdate())
                    .onErrorReturn(ConsultationDownloader::onCheckFailed)
                    .flatMap(this::onBrandSettingChecked);
        }

        private static Boolean onCheckFailed(final Throwable error) throws Exception {
            return false;
        }

        private SingleSource<Boolean> onBrandSettingChecked(final Boolean brandSettingChanged) throws Exception {
            logInfo("Test_Log", "finish check brand setting for update");
            if (brandSettingChanged) {
                // A change in brand settings skips the collage and SKU checks and forces a full
                // download.
                QuickLaunchSettings.clearDownloadFinished();
                return Single.just(true);
            }
            logInfo("Test_Log", "setting didn't change, start check collage and sku");
            return Single.zip(CollageDownloader.checkCollageUpdate(),
                    skuManager.checkSkuUpdate(), ConsultationModeUnit.checkLastDownloadStatus(),
                    ConsultationDownloader::combineUpdateStatus)
                    .flatMap(ConsultationDownloader::deleteOldFilesIfNeeded);
        }

        // an update is needed when collages or SKUs changed or the last download did not finish
        private static Boolean combineUpdateStatus(final Boolean collageChanged, final Boolean skuChanged,
                                                   final Boolean lastDownloadFinished) throws Exception {
            logInfo("Test_Log", "finish check sku and collage update status");
            // For example, no collage change, no SKU change and an unfinished last download still
            // gives true.
            return collageChanged || skuChanged || !lastDownloadFinished;
        }

        private static SingleSource<Boolean> deleteOldFilesIfNeeded(final Boolean needUpdate) throws Exception {
            logInfo("Test_Log", "finish check setting, sku and collage for update");
            if (needUpdate) {
                logInfo("Test_Log", "need update sku ot collages, delete old files");
                // Old files are deleted before true is emitted, so the new download never mixes
                // with stale files.
                return ConsultationModeUnit.createDeleteOldFilesCompletable().andThen(Single.just(true));
            }
            return Single.just(needUpdate);
        }

        private List<CompletableSource> downloadTasks() {
            // @formatter:off
            return ImmutableList.of(
                    skuManager.downloadSkus(activity, callback),
                    CustomerLogoUnit.downloadCustomerLogos(callback),
                    BrandWatermarkDownloader.downloadBrandWatermark(callback),
                    WebPageManager.downloadWebPages(callback),
                    CollageDownloader.downloadCollagePage(callback),
                    ConsultationLookHowToUnit.download(callback),
                    BannerUnit.downloadBanners(callback),
                    CoBrandingLogoDownloader.downloadCoBrandingLogo(callback),
                    PromotionPageManager.downloadPromotionPages(callback),
                    BrandStoreSettingDownloader.downloadBrandStoreSetting(callback),
                    lookUnit.downloadLooks(activity, callback));
            // @formatter:on
        }

        private Function<Object[], BrandStatusResult> sumCounts() {
            return ConsultationDownloader.this::collectCounts;
        }

        private BrandStatusResult collectCounts(final Object[] itemCounts) throws Exception {
            int total = 0;
            int downloads = 0;
            final List<CompletableSource> tasks = new ArrayList<>();
            final List<CompletableSource> list = downloadTasks();
            // itemCounts arrives in the same order as countTasks(), and downloadTasks() lists its
            // tasks in that same order, so position i in one maps to position i in the other.
            // Adding, removing or reordering an entry in either list without the other starts the
            // wrong download for a count.
            for (final Object item : itemCounts) {
                // Every countTasks() Single emits an Integer, so the cast holds; an element of
                // another type would throw ClassCastException here and fail the whole chain.
                final Integer count = (Integer) item;
                total += count;
                // Only tasks with a positive count are kept, so a source with nothing to fetch is
                // never subscribed. The total still adds every count: counts of 3, 0 and 5 give a
                // total of 8 and two tasks, for positions 0 and 2.
                if (count > 0) {
                    tasks.add(list.get(downloads));
                }
                downloads++;
            }
            logInfo("Test_Log", "finish get download counts, total " + total);
            return new BrandStatusResult(total, tasks);
        }

        private List<Single<Integer>> countTasks() {
            // @formatter:off
            return ImmutableList.of(
                    skuManager.countSkuDownloads(),
                    CustomerLogoUnit.getCustomerLogoCount(),
                    BrandWatermarkDownloader.hasWatermarkCount(),
                    WebPageManager.countWebPageDownloads(),
                    CollageDownloader.createCollageDownloadCount(),
                    ConsultationLookHowToUnit.countDownloads(),
                    BannerUnit.getBannerCount(),
                    CoBrandingLogoDownloader.countCoBrandingLogos(),
                    PromotionPageManager.countPageDownloads(),
                    BrandStoreSettingDownloader.countBrandFilters(),
                    lookUnit.getLookDownloadCount());
            // @formatter:on
        }

        private void runOnUi(final Runnable runnable) {
            // Nothing is posted when the permission check fails, so the progress dialog then stops
            // updating while the downloads carry on.
            if (PermissionChecker.forActivity(activity).pass()) {
                activity.runOnUiThread(runnable);
            }
        }
    }

    private static final class BrandStatusResult {
        private final int count;
        private final List<CompletableSource> items;

        private BrandStatusResult(final int count, final List<CompletableSource> items) {
            this.count = count;
            this.items = Objects.requireNonNull(items);
        }
    }

    public static final class ConsultationConfig {
        private final boolean enabled;
        private final boolean loggingEnabled;
        private final boolean testBed;
        private final boolean debugEnabled;

        private ConsultationConfig(final ConfigBuilder cb) {
            this.enabled = cb.enabled;
            this.loggingEnabled = cb.loggingEnabled;
            this.testBed = cb.testBed;
            this.debugEnabled = cb.debugEnabled;
        }

        private boolean isEnabled() {
            return enabled;
        }

        private boolean isLoggingEnabled() {
            return loggingEnabled;
        }

        /**
         * @return the test bed server if enabled, else production
         */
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

            public ConfigBuilder setEnabled(final boolean enabled) {
                this.enabled = enabled;
                return this;
            }

            public ConfigBuilder setLoggingEnabled(final boolean enabled) {
                this.loggingEnabled = enabled;
                return this;
            }

            public ConfigBuilder setTestBed(final boolean enabled) {
                this.testBed = enabled;
                return this;
            }

            public ConfigBuilder debugEnabled(final boolean isDebugEnabled) {
                this.debugEnabled = isDebugEnabled;
                return this;
            }

            public ConsultationConfig build() {
                return new ConsultationConfig(this);
            }
        }
    }

    private static final class TimedKey {
        private final String key;
        private final long timestamp;

        private TimedKey(final String keyValue, final long timestamp) {
            key = keyValue;
            this.timestamp = timestamp;
        }
    }

    public interface ConsultationCallback {
        ConsultationCallback NO_OP = new ConsultationCallback() {
            @Override
            public void onItemDownloaded() {
            }

            @Override
            public void onDownloadComplete() {
            }
        };

        void onItemDownloaded();

        void onDownloadComplete();
    }

    public enum Server {
        PRODUCTION("production") {
            @Override
            public boolean isTestBed() {
                return false;
            }

            @Override
            public boolean useTestBed() {
                return false;
            }

            // PRODUCTION always activates, whatever value of activate is passed in.
            @Override
            public ListenableFuture<String> setUp(final boolean activate) {
                setTestBed(isTestBed());
                return super.setUp(true);
            }
        },
        TEST_BED("testbed") {
            @Override
            public boolean isTestBed() {
                return true;
            }

            @Override
            public boolean useTestBed() {
                return true;
            }

            @Override
            public ListenableFuture<String> setUp(final boolean activate) {
                setTestBed(isTestBed());
                return super.setUp(activate);
            }
        },
        /**
         * NONE keeps the base isTestBed(), so it reports whatever test bed state YMKNetworkAPI
         * currently has.
         */
        NONE("") {
            @Override
            public ListenableFuture<String> setUp(final boolean activate) {
                setTestBed(isTestBed());
                return super.setUp(activate);
            }
        };

        /**
         * Matches on the lowercase server string, not the enum constant name. An unknown string or
         * null falls back to NONE.
         */
        public static Server fromName(final String server) {
            for (final Server s : values()) {
                if (s.name.equals(server)) {
                    return s;
                }
            }
            return NONE;
        }

        final String name;

        Server(final String server) {
            name = server;
        }

        public ListenableFuture<String> setUp(final boolean activate) {
            logInfo("Test_Log", "set up server to " + name + " activate is " + activate);
            setActivated(activate);
            return YMKNetworkAPI.requestInit();
        }

        public boolean isTestBed() {
            return YMKNetworkAPI.isTestBedServer();
        }

        public boolean useTestBed() {
            return YMKNetworkAPI.isTestBedServer();
        }
    }

    public enum CameraMode {
        DEFAULT, SHADE_FINDER;
    }

    private static final class BrandActivationFailedException extends RuntimeException {
        private BrandActivationFailedException(final String message) {
            super(message);
        }

        private BrandActivationFailedException(final Throwable cause) {
            super(getNetworkErrorText(), cause);
        }
    }

    public static class NoFaceIdleHelper {

        private static final class InstanceHolder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }

        private boolean idle;

        /**
         * The timeout is read once, when the singleton is first created, so later brand changes do
         * not update it.
         */
        private final int timeoutSeconds = getCurrentBrand().getNoFaceIdleTimeout();

        private final Runnable idleTimeoutTask = () -> onIdleTimeout();

        private NoFaceIdleHelper() {
        }

        /**
         * When the timeout fires with no face seen, the session timer ends the session and idle
         * goes back to false.
         */
        private void onIdleTimeout() {
            SessionTimer.stop();
            idle = false;
        }

        public static NoFaceIdleHelper getInstance() {
            return InstanceHolder.INSTANCE;
        }

        public boolean isIdle() {
            return idle;
        }

        public boolean isIdleCheckEnabled() {
            // A timeout of 0 turns idle checking off, and no check is started while one is already
            // pending.
            return timeoutSeconds != 0 && !isIdle();
        }

        public void start() {
            new CallLogger.Builder().setTag("NoFaceIdleHelper.start()").withStackTrace().withThreadName().log();
            // Stopping first removes any pending timeout, so only one idle task is ever scheduled.
            stop();
            idle = true;
            Globals.postDelayed(idleTimeoutTask, TimeUnit.SECONDS.toMillis(timeoutSeconds));
        }

        public void stop() {
            idle = false;
            Globals.removeCallbacks(idleTimeoutTask);
        }

    }

}
