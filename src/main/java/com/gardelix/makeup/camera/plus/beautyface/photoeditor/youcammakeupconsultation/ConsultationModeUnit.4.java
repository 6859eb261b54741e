package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.uma.UMA;
import com.cyberlink.uma.UMAUniqueID;
import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.CLFlurryAgentHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKHeartbeatEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionEndEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionStartEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.PeriodicalTasks;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ProductInfoLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.request.BrandListRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.FileRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.ThemeRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.Log;
import com.pf.common.utility.IdNormalizer;
import com.pf.common.utility.IdParser;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.EmptyChecker;
import com.pf.common.utility.ConsultationModeHelper;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.TaskExecutor;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

import w.dialogs.AlertDialog;

public class ConsultationModeUnit {
    private static final String TAG = "ConsultationModeUnit";
    /**
     * Selects the migration dialog shown by showMigrationDialog and showMigrationPrompt: 0
     * launches directly, 1 and 2 show different prompts, and any other value shows nothing.
     * Volatile so a change on one thread is seen by the UI thread.
     */
    private static volatile int consultationState = 1;
    /**
     * SimpleDateFormat is not thread-safe, so callers sharing this instance across threads must
     * synchronize on it.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    // Tracks the start and end of a consultation session for analytics.
    public static final class ConsultationSession {
        public static void start() {
            // The start time doubles as the "session open" flag: a non-zero value means a start
            // event was already sent, so repeated calls send nothing until end() clears it.
            if (SessionStartEvent.getStartTimeMillis() == 0L) {
                SessionStartEvent.setStartTimeMillis(System.currentTimeMillis());
                SessionStartEvent.setStartNanoTime(System.nanoTime());
                new SessionStartEvent().send();
            }
        }

        public static void end() {
            // Only a session that was started sends an end event, so calling end() twice, or
            // before start(), sends nothing.
            if (SessionStartEvent.getStartTimeMillis() > 0L) {
                new SessionEndEvent().send();
                // Resetting both times to zero after sending lets the next start() open a new
                // session; resetting before send() could change what the end event reads.
                SessionStartEvent.setStartTimeMillis(0L);
                SessionStartEvent.setStartNanoTime(0L);
            }
        }
    }

    private static final class ItemTypeInfo {
        private final String guid;
        private final String itemType;

        /**
         * optString returns an empty string, not null, for a missing key, so both fields are never
         * null.
         */
        private ItemTypeInfo(JSONObject object) {
            guid = object.optString("guid");
            itemType = object.optString("itemType");
        }

        /**
         * The comparison is case-sensitive; "collages" is not treated as a collage.
         */
        private boolean isCollage() {
            return TextUtils.equals("Collages", itemType);
        }
    }

    @com.pf.common.annotations.NonProguard
    public static final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderConfig() {}
    }

    private static final class TaskBatch {
        private final int index;
        private final List<CompletableSource> tasks;

        private TaskBatch(int index, List<CompletableSource> list) {
            this.index = index;
            // A null task list fails here at construction rather than later when the batch runs.
            tasks = Objects.requireNonNull(list);
        }
    }

    public static final class LaunchOptions {
        private final boolean activate;
        private final boolean forceRefresh;
        private final boolean testBed;
        private final boolean quickLaunch;

        private LaunchOptions(Builder builder) {
            activate = builder.activate;
            forceRefresh = builder.forceRefresh;
            testBed = builder.testBed;
            quickLaunch = builder.quickLaunch;
        }

        private boolean isActivate() {
            return activate;
        }

        private boolean isForceRefresh() {
            return forceRefresh;
        }

        /**
         * With testBed false, including the builder default, the production server is used.
         */
        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isQuickLaunch() {
            return quickLaunch;
        }

        public static final class Builder {
            private boolean activate;
            private boolean forceRefresh;
            private boolean testBed;
            private boolean quickLaunch;

            public Builder activate(boolean value) {
                activate = value;
                return this;
            }

            public Builder forceRefresh(boolean value) {
                forceRefresh = value;
                return this;
            }

            public Builder testBed(boolean value) {
                testBed = value;
                return this;
            }

            public Builder quickLaunch(boolean value) {
                quickLaunch = value;
                return this;
            }

            public LaunchOptions build() {
                return new LaunchOptions(this);
            }
        }
    }

    private static final class BrandTime {
        private final String brandId;
        private final long time;

        private BrandTime(String brandId, long time) {
            this.brandId = brandId;
            this.time = time;
        }
    }

    /**
     * Returns true whenever permissions pass and the page is enabled, even when offline and only
     * the retry dialog is shown; false means nothing was shown.
     */
    public static boolean openConsultationPage(Activity activity) {
        if (PermissionChecker.forActivity(activity).pass() && isConsultationPageEnabled()) {
            if (YMKNetworkAPI.isNetworkAvailable()) {
                // The entry URL is extended with the UMA id and whether the current brand is
                // recommended, so the page can tell which device and brand state opened it.
                openUrl(activity,
                        Uri.parse(getCurrentBrand().getEntryUrl()).buildUpon()
                        .appendQueryParameter("umaId", UMAUniqueID.getUniqueId(AppContext.getContext()))
                        .appendQueryParameter("isActive", Boolean.toString(isRecommendedBrand())).build().toString(), true);
                // The launcher is closed after opening the page so going back does not return to
                // it.
                if (activity instanceof LauncherActivity) {
                    activity.finish();
                }
            } else {
                new AlertDialog.Builder(activity).withoutTitle()
                        .setMessage(R.string.network_not_available)
                        .setPositiveButton(R.string.more_retry,
                        (di, which) -> onRetryClicked(activity, di, which)).show();
            }
            return true;
        }
        return false;
    }

    /**
     * Retrying calls openConsultationPage again, so each retry while still offline shows a new
     * dialog.
     */
    private static void onRetryClicked(Activity activity, DialogInterface di, int which) {
        di.dismiss();
        openConsultationPage(activity);
    }

    public static boolean isQuickLaunchReady() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isEnabled() && WebPageManager.hasQrCodePage();
    }

    public static boolean isBrandActivated() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isEnabled()
                && getCurrentBrand().isActivated();
    }

    public static boolean isQuickLaunchConfigured() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isEnabled()
                && getCurrentBrand().isValid()
                && !TextUtils.isEmpty(ConsultationStatus.checkDeviceStatusPath());
    }

    /**
     * An expire time of zero or less means no expiry is set, so the launch never counts as
     * expired.
     */
    public static boolean isQuickLaunchExpired() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings2.getExpireTime() > 0L
                && System.currentTimeMillis() > QuickLaunchPreferenceHelper.QuickLaunchSettings2.getExpireTime();
    }

    public static boolean isQuickLaunchExpiredOrFlagged() {
        return isQuickLaunchExpired() || QuickLaunchPreferenceHelper.QuickLaunchSettings2.isRelaunchRequired();
    }

    /**
     * An empty target brand id, including null as TextUtils.isEmpty treats it, falls back to the
     * default target brand id.
     */
    public static String getQuickLaunchTarget() {
        final String target = QuickLaunchPreferenceHelper.QuickLaunchSettings2.getTargetBrandId();

        if (TextUtils.isEmpty(target)) {
            return QuickLaunchPreferenceHelper.QuickLaunchSettings2.getDefaultTargetBrandId();
        }

        return target;
    }

    public static void logInfo(String tag, String message) {
        Log.info(tag, message);
        ConsultationLogger.logInfo(tag, message);
        VideoConsultationUtility.log(tag, message);
    }

    /**
     * The throwable is added to the video consultation log as text after a colon, for example
     * "upload failed:java.io.IOException".
     */
    public static void logInfo(String tag, String message, Throwable throwable) {
        Log.info(tag, message, throwable);
        ConsultationLogger.logDebug(tag, message, throwable);
        VideoConsultationUtility.log(tag, message + ":" + throwable);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.error(tag, message, throwable);
        ConsultationLogger.logError(tag, message, throwable);
    }

    public static class LookButtonInfo {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        LookButtonInfo(JSONObject jsonObject) {
            guid = jsonObject.optString("guid");
            lookButtonType = jsonObject.optString("lookButtonType");
            lookButtonLink = jsonObject.optString("lookButtonLink");
            promotionButtonThumbnail = jsonObject.optString("promotionButtonThumbnail");
            promotionButtonLink = jsonObject.optString("promotionButtonLink");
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

    /**
     * Returns the normalized form of each brand id of the current brand; when there are none, a
     * single-element collection holding the consultation key is returned, so the result is never
     * empty.
     */
    public static Collection<String> getBrandNames() {
        List<String> brandIds = getCurrentBrand().getBrandIds();
        Collection<String> result = Lists.newArrayList();

        for (String brandId : brandIds) {
            result.add(IdNormalizer.normalize(IdParser.parse(brandId)));
        }

        if (CollectionUtils.isEmpty(result)) {
            result = Collections.singleton(ConsultationModeHelper.getConsultationKey());
        }

        return result;
    }

    /**
     * Custom palettes have no product entry to look up, so they get an empty label.
     */
    public static String getSkuLabel(BeautyMode mode, SkuUnit.Palette palette) {
        if (!palette.isCustom()) {
            return ProductInfoLoader.load(mode, palette.getId()).getName();
        } else {
            return "";
        }
    }

    /**
     * Returns an empty string when the brand has no shade names or none for this pattern id.
     */
    public static String getShadeLabel(SkuUnit.Pattern pattern) {
        String result = "";
        Map<String, String> shadeNames = getCurrentBrand().getShadeNames();

        if (!CollectionUtils.isEmpty(shadeNames)) {
            if (shadeNames.containsKey(pattern.getId())) {
                result = shadeNames.get(pattern.getId());
            }
        }

        return result;
    }

    /**
     * A missing local file completes with an empty URL instead of failing, so callers must check
     * for an empty result.
     */
    public static Single<String> uploadFileForAi(String localPath) {
        File file = new File(localPath);
        if (!file.exists()) {
            Log.info(TAG, "UploadForAI localPath file doesn't exist");
            return Single.just("");
        }
        return new FileRequest(file).build().map(BrandResponseMapper::toFileUrl);
    }

    /**
     * With no brand id, no locale or no network this completes at once without refreshing;
     * otherwise the theme is always fetched from the network, bypassing the cache.
     */
    public static Completable refreshBrandCache() {
        String brandId = getBrandId();
        String locale = getBrandLocale();

        if (TextUtils.isEmpty(brandId) ||
                TextUtils.isEmpty(locale) ||
                !YMKNetworkAPI.isNetworkAvailable()) {
            return Completable.complete();
        }

        return new ThemeRequest(brandId, locale)
                .cacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .build()
                .e()
                .f();
    }

    /**
     * Completes at once with no brand id, when the brand is not recommended or while a brand
     * download is pending.
     */
    public static Completable activateBrandOnLaunch(Activity activity) {
        final String brandId = getBrandId();

        if (TextUtils.isEmpty(brandId)
                || !isRecommendedBrand() || isBrandDownloadPending()) {
            return Completable.complete();
        }

        logInfo("Test_Log", "activateBrandAtLaunch");

        // When quick launch has expired or a relaunch is flagged, activation is requested from the
        // network before completing, and the activity is restarted on the main thread whether the
        // request succeeds or fails.
        if (isQuickLaunchExpiredOrFlagged()) {
            return requestBrandActivationFromNetwork(brandId)
                    .a(AndroidSchedulers.mainThread())
                    .d(err -> onActivationFailed(activity, err))
                    .c((Consumer<BrandActivationResponse>) activationResponse -> onActivationSucceeded(activity, activationResponse))
                    .a(Schedulers.b())
                    .b((Action) ConsultationModeUnit::completeActivation)
                    .e()
                    .f();
        }

        // Otherwise activation is requested later and this completes after completeActivation runs
        // on a background scheduler.
        requestBrandActivationDelayed(brandId);

        return Completable.fromAction(ConsultationModeUnit::completeActivation)
                .b(Schedulers.b());
    }

    private static void onActivationFailed(Activity activity, Throwable err) throws Exception {
        BaseFragmentActivity.Support.restart(activity);
    }

    private static void onActivationSucceeded(Activity activity, BrandActivationResponse activationResponse) throws Exception {
        BaseFragmentActivity.Support.restart(activity);
    }

    public static Completable refreshBrandInBackground() {
        return Completable.fromRunnable(ConsultationModeUnit::syncBrandData)
                .b(AndroidSchedulers.mainThread());
    }

    private static void syncBrandData() {
        ConsultationBrand consultationBrand = getCurrentBrand();
        TaskExecutor.execute(new TaskExecutor.TaskConfig.TaskConfigBuilder()
                .setPriority(consultationBrand.priority)
                .setCallback(new ActionUrlHandler(consultationBrand))
                .build());
    }

    /**
     * The API key is switched before the periodic tasks are registered, so events they send use
     * the new key.
     */
    public static CompletableSource setupConsultationSession() {
        return Completable.fromAction(ConsultationModeUnit::resetApiKey)
                .b(Completable.fromAction(ConsultationModeUnit::registerPeriodicalTasks));
    }

    private static void resetApiKey() throws Exception {
        Log.info(TAG, "Api key changed because of enter CM");
        CLFlurryAgentHelper.switchApiKey();
    }

    private static void registerPeriodicalTasks() throws Exception {
        Log.info(TAG, "register PeriodicalEventSender");

        // Heartbeat flushing repeats at the brand's refresh interval in milliseconds.
        Globals.getApplication().registerActivityLifecycleCallbacks(
                new PeriodicalTasks.PeriodicalTaskRegistrar(
                        new PeriodicalTasks.PeriodicalTask("PeriodicalEventSender",
                                ConsultationModeUnit::flushAnalyticsEvents),
                        getCurrentBrand().getRefreshIntervalMillis(),
                        TimeUnit.MILLISECONDS)
                        .create());

        // Device status checks repeat at the test-config interval, measured in minutes rather than
        // milliseconds.
        Globals.getApplication().registerActivityLifecycleCallbacks(
                new PeriodicalTasks.PeriodicalTaskRegistrar(
                        new PeriodicalTasks.PeriodicalTask("PeriodicalDeviceStatusChecking",
                                StatusMonitor::checkDeviceStatus),
                        Integer.valueOf(TestConfigHelper.getInstance().getDeviceCheckIntervalMinutes()),
                        TimeUnit.MINUTES)
                        .create());
    }

    private static void flushAnalyticsEvents() {
        Log.info("PeriodicalEventSender", "UMA.flush");
        new YMKHeartbeatEvent.Builder(YMKHeartbeatEvent.Operation.FLUSH)
                .setUmaParams(ConsultationModeUnit.getUmaParams())
                .send();
        // The pause gives the heartbeat event time to be queued before UMA.flush sends the queue;
        // an interrupted sleep is logged and the flush still happens.
        try {
            TimeUnit.MILLISECONDS.sleep(500L);
        } catch (Throwable tr) {
            Log.error(TAG, "PeriodicalEventSender sleep before flush event error", tr);
        }
        UMA.flush();
    }

    public static void showMigrationDialog(Activity activity) {
        // No dialog is shown when the migration target app is already installed or quick launch is
        // off.
        if (!PackageUtils.isMigrationTargetInstalled() && QuickLaunchPreferenceHelper.QuickLaunchSettings2.isEnabled()) {
            DialogInterface.OnClickListener listener = (di, which) -> onDownloadClicked(activity, di, which);
            switch (consultationState) {
                case 1:
                    // In state 1 the dialog is shown once; it is marked as shown from its show
                    // listener, and it cannot be dismissed without pressing a button.
                    if (!isMigrationDialogShown()) {
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.migration_dialog_title)
                                .setPositiveButton(R.string.common_download_now, listener)
                                .setNegativeButton(R.string.common_next_time,
                                (di, which) -> onMigrationNextTimeClicked(di, which))
                                .setMessage(R.string.migration_dialog_message_during)
                                .setCancelable(false).create();
                        dialog.setOnShowListener(di -> onMigrationDialogShown(di));
                        dialog.show();
                    }
                    break;
                case 2:
                    {
                        // In state 2 the dialog appears on every call and has only the download
                        // button, so it stays until the user goes to the store.
                        new AlertDialog.Builder(activity).withoutTitle()
                                .setPositiveButton(R.string.common_download_now, listener)
                                .setMessage(R.string.migration_dialog_message_after_launcher)
                                .setCancelable(false).show();
                        break;
                    }
                default:
                    break;
            }
            return;
        }
    }

    private static void onDownloadClicked(Activity activity, DialogInterface di, int which) {
        PackageUtils.openStore(activity, "xxxxxxxxxxxxxx", "", "");
    }

    private static void onMigrationDialogShown(DialogInterface di) {
        markMigrationDialogShown();
    }

    /**
     * Unlike showMigrationDialog, this does not check whether quick launch is enabled, and states
     * 1 and 2 show the same cancelable dialog every time.
     */
    public static void showMigrationPrompt(Activity activity, BaseFragmentActivity.Support support) {
        if (PackageUtils.isMigrationTargetInstalled()) {
            return;
        }
        switch (consultationState) {
            case 0:
                launchWithSupport(activity, support);
                break;
            case 1:
            case 2:
                {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.migration_dialog_title)
                            .setPositiveButton(R.string.common_download_now,
                            (di, which) -> onPromptDownloadClicked(activity, di, which))
                            .setMessage(R.string.migration_dialog_message_during)
                            .show();
                    break;
                }
            default:
                break;
        }
    }

    private static void onPromptDownloadClicked(Activity activity, DialogInterface di, int which) {
        PackageUtils.openStore(activity, "xxxxxxxxxxxxxx", "", "");
    }

    // Writes an HTML page listing the account's brands with entry links and returns its file URL.
    public static Single<String> buildBrandListPage() {
        // A logged-in account with a non-empty unique id is required; otherwise the Single fails
        // with a RuntimeException.
        if (AccountManager.getCurrentUser() != null && !EmptyChecker.isEmpty(AccountManager.getCurrentUser().uniqueId)) {
            return new BrandListRequest(AccountManager.getCurrentUser().uniqueId)
                    .build().map(new Function() {
                @Override
                public Object apply(Object input) throws Exception {
                    return writePage((BrandListResponse) input);
                }

                // Each link carries Activate=false, so opening a brand from this page does not
                // activate it.
                private Uri buildConsultationUri(String brandId, boolean production) {
                    return new Uri.Builder()
                            .scheme(AppContext.getContext().getString(R.string.appscheme))
                            .authority(AppContext.getContext().getString(R.string.host_consultation))
                            .appendQueryParameter("BrandId", brandId)
                            .appendQueryParameter("Server", production ? "production" : "testbed")
                            .appendQueryParameter("Activate", "false").appendQueryParameter("requiredAppVer", "5.46.0")
                            .build();
                }

                private void writeHeaderRow(Writer writer) throws IOException {
                    writer.append("<tr>\n");
                    writer.append("<td style=\"width: 20%;\">\n");
                    writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Brand Id</span></strong></span></h1>\n");
                    writer.append("</td>\n");
                    writer.append("<td style=\"width: 40%;\">\n");
                    writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Description</span></strong></span></h1>\n");
                    writer.append("</td>\n");
                    writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                    writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Test Server</span></strong></span></h1>\n");
                    writer.append("</td>\n");
                    writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                    writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Production</span></strong></span></h1>\n");
                    writer.append("</td>\n");
                    writer.append("</tr>\n");
                }

                private void writeBrandRow(Writer writer, BrandListResponse.Brand brand) throws IOException {
                    writer.append("<tr>\n");
                    writer.append("<td style=\"width: 20%;\">\n");
                    // Brand id and description are inserted into the HTML as they are, without
                    // escaping.
                    writer.append(String.format("<h1>%s</h1>", brand.brandId));
                    writer.append("</td>\n");
                    writer.append("<td style=\"width: 40%;\">\n");
                    writer.append(String.format("<h1>%s</h1>", brand.description));
                    writer.append("</td>\n");
                    writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                    // Brands without a test-bed or production deployment get "N/A" instead of a
                    // link for that server.
                    if (brand.testbed) {
                        writer.append(String.format("<h1><a href=\"%s\">Enter</a></h1>\n",
                                buildConsultationUri(brand.brandId, false).toString()));
                    } else {
                        writer.append("<h1>N/A</h1>\n");
                    }
                    writer.append("</td>\n");
                    writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                    if (brand.production) {
                        writer.append(String.format("<h1><a href=\"%s\">Enter</a></h1>\n",
                                buildConsultationUri(brand.brandId, true).toString()));
                    } else {
                        writer.append("<h1>N/A</h1>\n");
                    }
                    writer.append("</td>\n");
                    writer.append("</tr>\n");
                }

                // An empty or null brand list writes no file and returns an empty string instead
                // of a URL.
                public String writePage(BrandListResponse response) throws Exception {
                    if (response != null && !CollectionUtils.isEmpty((Collection) response.getBrands())) {
                        File file = new File(AppContext.getContext().getCacheDir().getPath() + File.separator
                                + "cm_secret.html");
                        // Any earlier page is deleted first so the file holds only this response.
                        if (file.exists()) {
                            file.delete();
                        }
                        file.createNewFile();
                        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                        writer.append("<!doctype html>\n");
                        writer.append("<html>\n");
                        writer.append("<head><title></title></head>");
                        writer.append("<body>\n");
                        writer.append("<table border=\"1\" style=\"border-collapse: collapse; width: 100%;\">\n");
                        writer.append("<tbody>\n");
                        List<BrandListResponse.Brand> brands = response.getBrands();
                        writeHeaderRow(writer);
                        for (BrandListResponse.Brand brand : brands) {
                            writeBrandRow(writer, brand);
                        }
                        writer.append("</tbody>\n");
                        writer.append("</table>\n");
                        writer.append("</body>\n");
                        writer.append("</html>\n");
                        // The writer is closed only on success; an exception while writing leaves
                        // it open.
                        writer.close();
                        return "file://" + file.getAbsolutePath();
                    }
                    return "";
                }
            });
        }
        return Single.error(new RuntimeException("BC account not logged in!"));
    }
}
