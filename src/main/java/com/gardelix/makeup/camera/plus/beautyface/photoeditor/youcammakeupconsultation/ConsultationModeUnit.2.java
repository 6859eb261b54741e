package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.uma.UMAUniqueID;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionEndEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionStartEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CleanHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.WebViewerExActivity;
import com.pf.common.AppContext;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.restart.RestartService;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.rx.RxRunnables;
import com.pf.common.server.FutureUtils;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.TaskExecutor;
import com.pf.heartbeat.location.LocationFetcher;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;

public class ConsultationModeUnit {
    private static final String TAG = "ConsultationModeUnit";
    private static final String LANG_TAG = "Test_Log";
    private static final String BRAND_ID_GENERIC = "generic";
    private static final String STR_PROMOTION_WEBVIEWER = "promotionWebViewerActivity";
    private static final String STR_WEBVIEWER_EX = "webViewerExActivity";
    private static final int BRAND_EXPIRATION_DAYS = 30;
    private static volatile int consultationState = 1;
    private static boolean needsUpdate;
    private static Location lastLocation;
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * The session start time is the running marker. 0 means no session, so start sends an event
     * only when no session is running, and stop sends one only when a session is running.
     */
    public static final class SessionTimer {
        public static void start() {
            long sessionStartAt = SessionStartEvent.getSessionStartTime();

            // Check if a new session is started?
            if (sessionStartAt == 0) {
                // A new session is started
                SessionStartEvent.setSessionStartTime(System.currentTimeMillis());
                SessionStartEvent.setSessionStartNanoTime(System.nanoTime());
                // Log a start event
                new SessionStartEvent().send();
            }
        }

        public static void stop() {
            long sessionStartAt = SessionStartEvent.getSessionStartTime();

            // Check if this session is running?
            if (sessionStartAt > 0) {
                // This session is running
                // Log a end event
                new SessionEndEvent().send();

                // Reset session timer
                SessionStartEvent.setSessionStartTime(0L);
                SessionStartEvent.setSessionStartNanoTime(0L);
            }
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
            return Collections.unmodifiableList(guidList);
        }
    }

    @ConsultationAnnotation
    public static final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping;

        private ShadeFinderConfig() {
            this.shadeFinderMapping = Collections.emptyMap();
        }
    }

    public static void launchConsultation(
            Activity activity,
            BaseFragmentActivity.Support support,
            String brandId,
            ConsultationConfig config) {
        startConsultationWithOptions(activity, support, brandId, config);
    }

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

        /**
         * Despite their names, enabled means "from deep link", getSecondFlag returns the logging
         * flag that is stored as preview mode, and debugEnabled means force refresh.
         */
        private boolean isEnabled() {
            return this.enabled;
        }

        private boolean getSecondFlag() {
            return this.loggingEnabled;
        }

        private Server getServer() {
            return this.testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean getForceRefresh() {
            return this.debugEnabled;
        }

        public static final class ConfigBuilder {
            private boolean enabled;
            private boolean loggingEnabled;
            private boolean testBed;
            private boolean debugEnabled;

            public ConfigBuilder setEnabled(boolean enabled) {
                this.enabled = enabled;
                return this;
            }

            public ConfigBuilder setLoggingEnabled(boolean loggingEnabled) {
                this.loggingEnabled = loggingEnabled;
                return this;
            }

            public ConfigBuilder setTestBed(boolean testBed) {
                this.testBed = testBed;
                return this;
            }

            public ConfigBuilder debugEnabled(boolean debugEnabled) {
                this.debugEnabled = debugEnabled;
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

        private TimedKey(String key, long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

    private static final class BrandActivationFailedException extends RuntimeException {
        private BrandActivationFailedException(String detailMessage) {
            super(detailMessage);
        }

        private BrandActivationFailedException(Throwable throwable) {
            super(getNetworkErrorText(), throwable);
        }
    }

    // Turns any other error into a brand activation failure.
    private static SingleSource wrapActivationError(Throwable throwable) throws Exception {
        // An error that is already an activation failure is passed through unchanged, so its
        // server message is kept. Any other error is wrapped, and the wrapper's message becomes
        // the current network error text.
        return Single.b(!(throwable instanceof BrandActivationFailedException)
                ? new BrandActivationFailedException(throwable)
                : throwable);
    }

    private static void startConsultationWithDefaults(
            final Activity activity,
            final BaseFragmentActivity.Support support,
            final String brandId) {

        ConsultationConfig config = defaultActivationOptions();
        startConsultationWithOptions(activity, support, brandId, config);
    }

    private static void startConsultationWithOptions(
            final Activity activity,
            final BaseFragmentActivity.Support support,
            final String brandId, ConsultationConfig config) {
        if (!TextUtils.isEmpty(brandId) && !"generic".equalsIgnoreCase(brandId)) {
            ConsultationLogger.refreshLogger();
            final BusySession session = support.openBusySession();
            // Only a non-empty id other than "generic" goes to the server; an empty or generic id
            // skips activation and is applied directly with expiry 0. The busy session closes on
            // success and on error alike, and the subscription is tied to the support object so it
            // ends with that screen.
            support.addDisposable(requestBrandActivation(activity, brandId, config).b(Schedulers.b()).a(AndroidSchedulers.a()).b(session::close).a((TimedKey k) -> {
                handleActivation(activity, support, k);
            }, (Throwable e) -> {
                handleActivationError(activity, support, brandId, e);
            }));
        } else {
            // The comparison here ignores case, so "Generic" and "GENERIC" also take this path and
            // are treated as having no brand.
            activateBrand(activity, support, brandId, 0L);
        }
    }

    private static void handleActivation(
            final Activity activity, final BaseFragmentActivity.Support support, final TimedKey k) throws Exception {
        activateBrand(activity, support, k.key, k.timestamp);
    }

    private static void handleActivationError(
            final Activity activity,
            final BaseFragmentActivity.Support support,
            final String brandId,
            Throwable e) throws Exception {
        // The activation state is reset before the dialog is shown, so a failed attempt leaves no
        // half-activated brand behind.
        QuickLaunchPreferenceHelper.QuickLaunchSettings2.resetActivationState();
        ActivationErrorDialog errorDialog = new ActivationErrorDialog(activity, getErrorMessage(e))
                .setCloseListener((d, w) -> {
                    dismissDialog2(d, w);
                });
        // A retry button is offered only for errors that are not activation failures, such as
        // network errors. An activation failure comes from the server's answer, so retrying the
        // same id would not change it.
        if (!(e instanceof ConsultationModeUnit.BrandActivationFailedException)) {
            errorDialog.setRetryListener((d, w) -> {
                retryConsultation(activity, support, brandId, d, w);
            });
        }

        errorDialog.show();
    }

    private static void dismissDialog2(DialogInterface d, int w) {
        d.dismiss();
    }

    /**
     * A retry always uses the default options, not the config of the first attempt.
     */
    private static void retryConsultation(
            final Activity activity,
            final BaseFragmentActivity.Support support,
            final String brandId,
            DialogInterface d, int w) {
        ConsultationConfig config = defaultActivationOptions();
        startConsultationWithOptions(activity, support, brandId, config);
    }

    public static void clearBrandPreference() {
        QuickLaunchPreferenceHelper.QuickLaunchSettings2.clearBrandPreference();
    }

    public static void clearPreviewPreference() {
        QuickLaunchPreferenceHelper.QuickLaunchSettings2.clearPreviewPreference();
    }

    public static boolean isBrandPreferenceSet() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isBrandPreferenceSet();
    }

    /**
     * If the brand lists zero or one language, no dialog is shown. The single language is stored,
     * or "" when there is none. With two or more languages the user picks one from a list.
     */
    private static void chooseLanguageThen(final Activity activity, final Runnable onDone) {
        List<String> languages = getCurrentBrand().getLanguages();
        if (CollectionUtils.isEmpty(languages) || languages.size() <= 1) {
            final String selectedLanguage;
            if (!CollectionUtils.isEmpty(languages)) {
                selectedLanguage = languages.get(0);
            } else {
                selectedLanguage = "";
            }
            logInfo(LANG_TAG, "finish request brand, save selectedLanguage");
            QuickLaunchPreferenceHelper.QuickLaunchSettings2.setSelectedLanguage(selectedLanguage);
            QuickLaunchPreferenceHelper.QuickLaunchSettings2.setLastSelectedLanguage(selectedLanguage);
            logInfo(LANG_TAG, "finish request brand, finish save selectedLanguage");
            // There is at most one language,
            // so store it and proceed.
            onDone.run();
        } else {
            new AlertDialog.Builder(activity).setListMode()
                    .setItems(languages)
                    .setMessage(R.string.consultation_language_setting)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.OnSelectListener() {
                        @Override
                        public void onSelect(DialogInterface d, int which, String selection) {
                            // The chosen language is stored only when the permission check passes.
                            // onDone runs either way, so activation still goes on without a saved
                            // language.
                            if (PermissionChecker.forActivity(activity).pass()) {
                                QuickLaunchPreferenceHelper.QuickLaunchSettings2.setSelectedLanguage(selection);
                                QuickLaunchPreferenceHelper.QuickLaunchSettings2.setLastSelectedLanguage(selection);
                            }

                            onDone.run();
                        }
                    }).show();
        }
    }

    public static Completable requestLocation() {
        // Location is fetched only in consultation mode and only once. After a location has been
        // cached, later calls complete at once without fetching again.
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationMode()) {
            return Completable.b();
        }

        if (lastLocation != null) {
            return Completable.b();
        }
        LocationFetcher locationFetcher = new LocationFetcher(AppContext.getContext());
        // The fetch is limited to 10 seconds. Errors and the timeout are swallowed so they never
        // fail the caller, and lastLocation then stays null.
        return Single.a(locationFetcher.fetch(), 10, TimeUnit.SECONDS)
                .b(Schedulers.b())
                .c((Location location) -> {
                    setLocation(location);
                })
                .e()
                .f();
    }

    private static void setLocation(Location l) throws Exception {
        lastLocation = l;
    }

    public static void openConsultationUrl(
            final Activity activity, String url, boolean hideTopBar) {
        // Action URLs are started directly and get no brand or location parameters. A failure to
        // start one shows the unsupported deep link dialog instead of throwing.
        if (ActionUrlHelper.isActionUrl(url)) {
            try {
                ActionUrlHelper.startActivityByActionUrl(url, activity, new Intent());
                StatusManager.getDataEditor().setImagePath(STR_PROMOTION_WEBVIEWER);
            } catch (Throwable t) {
                Log.error(TAG, "ActionUrlHelper.startActivityByActionUrl failed", t);
                ConsultationLogger.logDebug(TAG, "ActionUrlHelper.startActivityByActionUrl failed", t);
                ActionUrlHelper.showErrorDialog(
                        activity,
                        R.string.Message_Dialog_unsupported_deeplink,
                        (d, w) -> {
                            dismissErrorDialog(d, w);
                        });
            }
        } else {
            final String BRAND_ID_PARAM = "brandId";
            final String LAT_PARAM = "lat";
            final String LNG_PARAM = "lng";

            Uri.Builder builder = Uri.parse(url).buildUpon();
            // The brand id is always added to the URL. Longitude and latitude are added only when
            // a location has been cached.
            builder.appendQueryParameter(BRAND_ID_PARAM, getCurrentBrand().getBrandId());
            Location location = lastLocation;
            if (location != null) {
                builder.appendQueryParameter(LNG_PARAM, String.valueOf(location.getLongitude()))
                        .appendQueryParameter(LAT_PARAM, String.valueOf(lastLocation.getLatitude()));
            }
            Uri finalUri = builder.build();

            // Open it in a web viewer
            final String REDIRECT_URL_PARAM = "RedirectUrl";
            final String HIDE_TOP_BAR = "HideTopBar";

            Intent intent = new Intent(activity, WebViewerExActivity.class);
            intent.putExtra(REDIRECT_URL_PARAM, finalUri.toString());
            intent.putExtra(HIDE_TOP_BAR, hideTopBar);
            activity.startActivity(intent);
            StatusManager.getDataEditor().setImagePath(STR_WEBVIEWER_EX);
        }
    }

    private static void dismissErrorDialog(DialogInterface d, int w) {
        d.dismiss();
    }

    private static Single<TimedKey> requestBrandActivation(
            final Activity activity,
            final String brandId,
            ConsultationConfig configBuilder) {
        // This snapshot of the current flags is taken before runBrandActivation overwrites them
        // with the requested options. If activation fails, restoreAfterFailure puts the snapshot
        // back, so the earlier flags and server choice return.
        final ConsultationConfig restoreConfig = new ConsultationConfig.ConfigBuilder()
                .debugEnabled(isForceRefresh())
                .setEnabled(isFromDeepLink())
                .setLoggingEnabled(isPreviewMode())
                .setTestBed(YMKNetworkAPI.isTestBed())
                .build();
        // The work is deferred so the options are applied only when the Single is subscribed, not
        // when it is built.
        return Single.a((Callable<SingleSource<TimedKey>>) () -> {
            return runBrandActivation(configBuilder, brandId);
        })
                .c(k -> {
                    markBrandActivated(k);
                })
                .d(e -> {
                    restoreAfterFailure(restoreConfig, e);
                })
                .a(AndroidSchedulers.a())
                .a(k -> {
                    return updateLocaleAfterActivation(activity, k);
                });
    }

    public static String getErrorMessage(Throwable e) {
        if (e instanceof ConsultationModeUnit.BrandActivationFailedException) {
            return e.getMessage();
        }
        // It's network error
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            // It's definitely no network
            return AppContext.getContext().getString(R.string.network_not_available);
        } else {
            // We currently have network
            return AppContext.getContext().getString(R.string.network_unstable);
        }
    }

    public static void activateBrand(
            Activity activity,
            BaseFragmentActivity.Support support,
            String brandId,
            long expiredDate
    ) {
        TaskExecutor.setEnabled(activity, false);
        prepareBrandActivation(brandId, expiredDate)
                .a(AndroidSchedulers.a())
                .subscribe(RxRunnables.onComplete(() -> {
                    restartAfterActivation(activity, brandId);
                }));
    }

    private static void restartAfterActivation(Activity activity, String brandId) throws Exception {
        showCloseAppDialog(activity, brandId);
    }

    public static String getNetworkErrorText() {
        // It's network error
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            // It's definitely no network
            return AppContext.getContext().getString(R.string.network_not_available);
        } else {
            // We currently have network
            return AppContext.getContext().getString(R.string.network_unstable);
        }
    }

    public static void activateBrandAndRelaunch(Activity activity, String brandId, long expiredDate) {
        prepareBrandActivation(brandId, expiredDate)
                .a(AndroidSchedulers.a())
                .subscribe(RxRunnables.onComplete(() -> {
                    restartAppWithBrand(activity, brandId);
                }));
    }

    private static void restartAppWithBrand(Activity activity, String brandId) throws Exception {
        restartApp(activity, brandId);
    }

    private static void saveConsultationData(String brandId, long expiredDate) {
        // These flags, the language and the event id are read before the clearAll calls below wipe
        // them. They are written back afterwards for a real brand, while the event id is restored
        // in every case.
        boolean fromDeepLink = isFromDeepLink();
        boolean forceRefresh = isForceRefresh();
        boolean debugEnabled = isPreviewMode();
        String languageCode = QuickLaunchPreferenceHelper.QuickLaunchSettings2.getSelectedLanguage();
        String eventId = AppUtils.getEventId();

        // Clear existing setting
        PreferenceHelper.clearAll();
        QuickLaunchPreferenceHelper.clearAll();
        logInfo(LANG_TAG, "clearAndSetConsultationData brand id" + brandId);
        // An empty or generic id resets things to the no-brand state: no deep link, force refresh
        // on, preview mode off and no language.
        if (TextUtils.isEmpty(brandId) || BRAND_ID_GENERIC.equalsIgnoreCase(brandId)) {
            setFromDeepLink(false);

            clearBrandData();

            setForceRefresh(true);
            setPreviewMode(false);

            QuickLaunchPreferenceHelper.QuickLaunchSettings2.setSelectedLanguage("");
            QuickLaunchPreferenceHelper.QuickLaunchSettings2.setLastSelectedLanguage("");
            logInfo(LANG_TAG, "clearAndSetConsultationData set preview mode to false");
        } else {
            setFromDeepLink(fromDeepLink);

            setForceRefresh(forceRefresh);
            setPreviewMode(debugEnabled);
            // Restore debug flag

            if (!TextUtils.isEmpty(languageCode)) {
                QuickLaunchPreferenceHelper.QuickLaunchSettings2.setSelectedLanguage(languageCode);
                QuickLaunchPreferenceHelper.QuickLaunchSettings2.setLastSelectedLanguage(languageCode);
            }

            logInfo(LANG_TAG, "clearAndSetConsultationData set preview mode to " + debugEnabled + " is from deeplink " + fromDeepLink);
        }

        // create consultation cache
        QuickLaunchPreferenceHelper.QuickLaunchSettings2.setJsonCache(buildJsonCache());

        QuickLaunchPreferenceHelper.QuickLaunchSettings2.setExpiredDate(expiredDate);

        QuickLaunchPreferenceHelper.QuickLaunchSettings2.setBrandActivated(true);

        // An expirable brand gets an expiration time 30 days from now, which is 2,592,000,000 ms
        // after the current time. A brand that does not expire stores 0.
        QuickLaunchPreferenceHelper.QuickLaunchSettings2.setExpirationTime(
                getCurrentBrand().isExpirable() ?
                        System.currentTimeMillis() + TimeUnit.DAYS.toMillis(BRAND_EXPIRATION_DAYS) :
                        0);

        // This has to run after the flags above are set, because it reads consultation mode,
        // preview mode and force refresh.
        updatePreviewMode();

        AppUtils.setEventId(eventId);
        logInfo(LANG_TAG, "clearAndSetConsultationData start commit");
        // A failed commit is only logged. Activation still continues with whatever values stayed
        // in memory.
        if (!QuickLaunchPreferenceHelper.commit()) {
            logInfo(TAG, "Consultation brand setting save to preference failed!!");
        }

        logInfo(LANG_TAG, "clearAndSetConsultationData finish commit");
    }

    private static Completable prepareBrandActivation(String brandId, long expiredDate) {
        // The brand settings are written only after the generic SKU is ready. The cache is
        // refreshed after that, and all of this runs on a background scheduler.
        return SkuManager2.getInstance().waitForGenericSku()
                .b(Completable.a((Runnable) () -> {
                    applyBrandSetting(brandId, expiredDate);
                }))
                .b(createRefreshCacheCompletable())
                .b(Schedulers.b());
    }

    private static void applyBrandSetting(String brandId, long expiredDate) {
        saveConsultationData(brandId, expiredDate);
        CleanHelper.clearSkuAndDownloads();
    }

    public static void updatePreviewMode() {
        // Preview is disabled unless the app is in consultation mode, preview mode is on and force
        // refresh is off.
        QuickLaunchPreferenceHelper.setPreviewDisabled(
                !QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationMode() || !isPreviewMode() || isForceRefresh());
    }

    private static void showCloseAppDialog(Activity activity, String brandId) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessageMode()
                .setMessage(R.string.brand_id_close_app)
                .setPositiveButton(R.string.dialog_Ok, (d, w) -> {
                    onCloseAppConfirmed(activity, brandId, d, w);
                })
                .create();
        // The dialog cannot be cancelled, so the only way out is OK, which restarts the app with
        // the new brand.
        dialog.setCancelable(false);
        dialog.show();
    }

    private static void onCloseAppConfirmed(Activity activity, String brandId, DialogInterface d, int w) {
        restartApp(activity, brandId);
    }

    /**
     * All activities are released and finished before the restart so that no screen keeps the old
     * brand state. The restart message only says whether a brand id was given.
     */
    private static void restartApp(Activity activity, String brandId) {
        BaseActivity.releaseAll();
        Globals.finishAllActivities();

        activity.finish();
        RestartService.restart(
                activity.getApplicationContext(),
                brandId != null && !brandId.isEmpty() ?
                        "Restart with Brand ID: " + brandId :
                        "Restart without Brand ID");
    }

    public static boolean getPreviewMode() {
        return needsUpdate;
    }

    private static SingleSource<TimedKey> runBrandActivation(ConsultationConfig activationOptions, String brandId) throws Exception {
        applyActivationOptions(activationOptions);
        boolean skipRefresh = TestConfigHelper.getInstance().isBrandActivationSkipped();
        // The network activation call runs only when force refresh is requested and the test
        // config does not skip it. In that case the expiry date comes from the activation
        // response. Otherwise the brand setting is fetched with an expiry date of 0.
        if (!skipRefresh && (activationOptions.getForceRefresh())) {
            return requestBrandActivationFromNetwork(brandId)
                    .a(r -> {
                        return activateFromResponse(brandId, r);
                    })
                    .e(d -> {
                        return createActivateDataFromNetwork(brandId, d);
                    });
        }

        logInfo(LANG_TAG, "preprocess internal data before request brand setting");
        return requestBrandSetting(brandId, 0L)
                .e(expiredDate -> {
                    return createActivateData(brandId, expiredDate);
                });
    }

    private static TimedKey createActivateData(String brandId, Long expiredDate) throws Exception {
        logInfo(LANG_TAG, "finish request brand create ActivateData " + brandId);
        return new TimedKey(brandId, expiredDate);
    }

    private static SingleSource<Long> activateFromResponse(String brandId, BrandActivationResponse brandActivationResponse) throws Exception {
        return requestBrandSetting(brandId, brandActivationResponse.getExpiredDate());
    }

    private static TimedKey createActivateDataFromNetwork(String brandId, Long expiredDate) throws Exception {
        logInfo(LANG_TAG, "finish request brand create ActivateData " + brandId);
        return new TimedKey(brandId, expiredDate);
    }

    private static void markBrandActivated(TimedKey k) throws Exception {
        QuickLaunchPreferenceHelper.QuickLaunchSettings2.onBrandActivated();
    }

    private static void restoreAfterFailure(ConsultationConfig activationOptions, Throwable e) throws Exception {
        logInfo(LANG_TAG, "restore internal data before request brand setting");
        applyActivationOptions(activationOptions);
        logInfo(LANG_TAG, "finish restore internal data before request brand setting");
    }

    private static SingleSource<TimedKey> updateLocaleAfterActivation(final Activity activity, TimedKey k) throws Exception {
        // The replay subject keeps the one key it is given, so a subscriber still gets it even if
        // the language step finished before the subscription. Emitting once and completing makes
        // the Single produce exactly that key.
        final Subject<TimedKey> timedKeySubject = ReplaySubject.d(1);
        logInfo(LANG_TAG, "finish request brand, start update locale");
        chooseLanguageThen(activity, () -> {
            notifyLocaleReady(timedKeySubject, k);
        });
        return timedKeySubject.j();
    }

    private static void notifyLocaleReady(Subject<TimedKey> timedKeySubject, TimedKey k) {
        logInfo(LANG_TAG, "finish request brand, notify update locale ready");
        timedKeySubject.c_(k);
        timedKeySubject.a();
    }

    /**
     * This sets the deep link, force refresh and preview flags. It also chooses the production or
     * test bed service, and force refresh is passed to that choice.
     */
    private static void applyActivationOptions(ConsultationConfig activationOptions) {
        setFromDeepLink(activationOptions.isEnabled());

        setForceRefresh(activationOptions.getForceRefresh());
        setPreviewMode(activationOptions.getSecondFlag());
        FutureUtils.set(activationOptions.getServer().getService(activationOptions.getForceRefresh()));
    }

    private static Single<Long> requestBrandSetting(
            final String brandId, final long expiredDate) {
        logInfo(LANG_TAG, "start request brand setting using id " + brandId);
        return RequestBuilderHelper.createBrandSettingRequest(brandId)
                .execute(NetworkTaskManagerProvider.getInstance(), Schedulers.b())
                .e(r -> {
                    return validateBrandResponse(brandId, r);
                })
                .e(r -> {
                    return returnExpiredDate(expiredDate, r);
                });
    }

    private static BrandResponse validateBrandResponse(String brandId, BrandResponse response) throws Exception {
        logInfo(LANG_TAG, "finish request brand setting using id " + brandId);
        // If the response cannot be applied, the failure is reported as a NOTFOUND activation
        // error. That makes it an activation failure, so the error dialog offers no retry.
        if (applyBrandSettings(response)) {
            logInfo(LANG_TAG, "finish request brand before save json cache " + brandId);
            // Construct the JSON cache and save it
            QuickLaunchPreferenceHelper.QuickLaunchSettings2.setJsonCache(buildJsonCache());
            logInfo(LANG_TAG, "finish request brand after save json cache " + brandId);
            return response;
        }

        logInfo(LANG_TAG, "finish request brand setting but failed to set up json cache");
        // Report it as a brand that was not found.
        throw new BrandActivationFailedException(
                BrandActivationResponse.buildErrorMessage(
                        YMKNetworkAPI.ResponseStatus.NOTFOUND, 0L, ""));
    }

    /**
     * The expiry date passed in is returned unchanged. The brand response is used only for the
     * check above.
     */
    private static Long returnExpiredDate(long expiredDate, BrandResponse brandResponse) throws Exception {
        logInfo(LANG_TAG, "finish request brand return expiredDate " + expiredDate);
        return expiredDate;
    }

    private static Single<BrandActivationResponse> requestBrandActivationFromNetwork(final String brandId) {
        final String deviceId = UMAUniqueID.getId(Globals.getAppContext());
        final String currentAppToken = QuickLaunchPreferenceHelper.getAppToken();
        logInfo(LANG_TAG, "start request brand activation from network");
        Single<BrandActivationResponse> brandActivationResponseU =
                checkBrandActivation(
                        new NetworkRequests.BrandActivationRequest(brandId, deviceId, currentAppToken)
                                .cacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                                .build()
                );
        return brandActivationResponseU;
    }

    private static void requestBrandActivationDelayed(final String brandId) {
        final String deviceId = UMAUniqueID.getId(Globals.getAppContext());
        final String currentAppToken = QuickLaunchPreferenceHelper.getAppToken();
        logInfo(LANG_TAG, "start request brand activation delay one");
        checkBrandActivation(
                new NetworkRequests.BrandActivationRequest(brandId, deviceId, currentAppToken)
                        .build()
        ).a(RxCallbacks.emptyObserver());
    }

}
