package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionEndEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionStartEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandCheckResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppVersionHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCategoryCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.base.BuildInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.HintInputTextDialog;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.EmptyChecker;
import com.pf.common.checks.Checks;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.Toaster;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

import w.dialogs.AlertDialog;

public class ConsultationModeUnit {

    private static volatile int counter = 1;

    private static boolean initialized;

    private static Location location;

    private static boolean pendingCheck;

    private static JSONObject brandSettingsJson;

    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private static CameraMode sCameraMode = CameraMode.DEFAULT;

    private static final HintInputTextDialog sHintInputDialog;

    private static final List<ConsultationBrand> bs;

    private static boolean enabled;

    static {
        // SimpleDateFormat defaults to the device time zone; pinning it to UTC makes formatted and
        // parsed stamps the same on every device. The instance is shared and SimpleDateFormat is
        // not thread-safe, so concurrent callers must not use it at the same time.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        sHintInputDialog = new HintInputTextDialog();
        // Brand list shared by the whole process; it starts empty and this class never fills it.
        bs = new ArrayList<>();
        // Consultation features start enabled until something clears this flag.
        enabled = true;
    }

    /**
     * All three arguments are epoch milliseconds, compared directly with no time zone or
     * clock-skew adjustment.
     */
    public static void checkMigration(long currentTimeMillis, long serverTimeStamp, long sunsetStamp) {

        if (serverTimeStamp >= sunsetStamp || currentTimeMillis > sunsetStamp) {
            // counter becomes 2 once either the server time or the local clock has reached the
            // sunset stamp; a server time equal to the sunset counts, a local time equal to it
            // does not. It is never reset to 1 here, so the change lasts for the rest of the
            // process.
            counter = 2;
        }
        logInfo("Test_Log", "serverTime: (" + serverTimeStamp + "), sunsetTime: " + sunsetStamp + "(" + sunsetStamp + "), current time:" + currentTimeMillis);
        logInfo("Test_Log", "sMigration: " + counter);
    }

    public static void markInitialized() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }


    public enum CameraMode {
        DEFAULT,
        SHADE_FINDER
    }

    private static final class CollageItem {
        private final String guid;
        private final String itemType;

        private CollageItem(final JSONObject jsonObject) {
            guid = jsonObject.optString("guid");
            itemType = jsonObject.optString("itemType");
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
            return Collections.unmodifiableList(guidList);
        }
    }

    @ConsultationAnnotation
    public static final class LocalizedCaption {
        private final String lang;
        private final String text;

        private LocalizedCaption() {
            lang = "";
            text = "";
        }
    }

    @ConsultationAnnotation
    public static final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping;

        private ShadeFinderConfig() {
            shadeFinderMapping = Collections.emptyMap();
        }
    }

    private static final class GuidHolder {
        private final String guid;

        private GuidHolder(final JSONObject jsonObject) {
            guid = jsonObject.optString("guid");
        }

        public String getGuid() {
            return guid;
        }
    }

    private static final class BrandStatusResult {
        private final int count;
        private final List<io.reactivex.e> items;

        private BrandStatusResult(final int count, final List<io.reactivex.e> items) {
            this.count = count;
            this.items = Objects.requireNonNull(items);
        }
    }

    public static class LookButtonInfo {

        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        LookButtonInfo(final JSONObject jsonObject) {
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

    public static void setCameraMode(CameraMode cameraMode) {
        sCameraMode = cameraMode;
    }

    public static boolean isShadeFinderMode() {
        return CameraMode.SHADE_FINDER == sCameraMode;
    }

    public static final class SessionTimer {
        public static void start() {
            // A start time of 0 means no session is open, so a second start() call is ignored and
            // sends no duplicate SessionStartEvent.
            if (SessionStartEvent.getStartTime() == 0L) {
                SessionStartEvent.setStartTime(System.currentTimeMillis());
                SessionStartEvent.setStartNanoTime(System.nanoTime());
                new SessionStartEvent().send();
            }
        }

        public static void stop() {
            // Only an open session is ended, so a stop() without a matching start() sends no
            // SessionEndEvent. The start times are zeroed after the event is sent, in case the
            // event reads them.
            if (SessionStartEvent.getStartTime() > 0L) {
                new SessionEndEvent().send();
                SessionStartEvent.setStartTime(0L);
                SessionStartEvent.setStartNanoTime(0L);
            }
        }
    }

    public static class NoFaceIdleHelper {

        private final int timeoutSeconds;

        private boolean idle;

        private static final class InstanceHolder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }

        public static NoFaceIdleHelper getInstance() {
            return InstanceHolder.INSTANCE;
        }

        private NoFaceIdleHelper() {
            // The timeout is read once, when the singleton is first created, so a brand switched
            // later does not change it until the process restarts.
            timeoutSeconds = getCurrentBrand().getNoFaceIdleSeconds();
        }

        public boolean isIdle() {
            return idle;
        }

        public boolean isIdleCheckEnabled() {
            // A timeout of 0 seconds turns the idle check off for this brand.
            return timeoutSeconds != 0 && !isIdle();
        }

        private final Runnable idleTimeoutTask = this::onIdleTimeout;

        private void onIdleTimeout() {
            // The session timer is ended when the timeout fires, so the next start() opens a new
            // session.
            SessionTimer.stop();
            idle = false;
        }

        public void start() {
            new Toaster.Builder()
                    .message("NoFaceIdleHelper.start()")
                    .debugOnly()
                    .shortDuration()
                    .show();
            // Any timer already pending is removed first, so repeated start() calls restart the
            // countdown instead of stacking callbacks.
            stop();
            idle = true;
            // Ends the session once no face has been seen for the brand's idle timeout
            Globals.postDelayed(idleTimeoutTask, TimeUnit.SECONDS.toMillis(timeoutSeconds));
        }

        public void stop() {
            idle = false;
            // Removal matches the same Runnable instance that start() posted, which is why
            // idleTimeoutTask is a field and not a fresh lambda.
            Globals.removeCallbacks(idleTimeoutTask);
        }
    }

    public interface ConsultationCallback {
        ConsultationCallback NO_OP = new ConsultationCallback() {
            @Override
            public void onConfirmed() {
            }

            @Override
            public void onDismissed() {
            }
        };

        void onConfirmed();

        void onDismissed();
    }

    /**
     * Timed brand key
     */
    private static final class TimedKey {
        private final String key;
        private final long timestamp;

        private TimedKey(final String key, final long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

    public static final class ConsultationConfig {
        private final boolean enabled;
        private final boolean loggingEnabled;
        private final boolean testBed;
        private final boolean debugEnabled;

        private ConsultationConfig(final ConsultationConfig.ConfigBuilder builder) {
            enabled = builder.enabled;
            loggingEnabled = builder.loggingEnabled;
            testBed = builder.testBed;
            debugEnabled = builder.debugEnabled;
        }

        private boolean isEnabled() {
            return enabled;
        }

        private boolean isLoggingEnabled() {
            return loggingEnabled;
        }

        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isDebugEnabled() {
            return debugEnabled;
        }

        public static final class ConfigBuilder {
            private boolean enabled;
            private boolean loggingEnabled;
            private boolean testBed;
            private boolean debugEnabled;

            public ConfigBuilder setEnabled(final boolean flag) {
                enabled = flag;
                return this;
            }

            public ConfigBuilder setLoggingEnabled(final boolean flag) {
                loggingEnabled = flag;
                return this;
            }

            public ConfigBuilder setTestBed(final boolean flag) {
                testBed = flag;
                return this;
            }

            public ConfigBuilder setDebugEnabled(final boolean flag) {
                debugEnabled = flag;
                return this;
            }

            public ConsultationConfig build() {
                return new ConsultationConfig(this);
            }
        }
    }

    public static void updatePreviewText(View view) {
        // The test bed shows the label while preview mode is on; production shows it only after
        // the brand's preview period has ended.
        boolean visible = YMKNetworkAPI.isTestBedServer() ? isPreviewMode() : isPreviewExpired();
        view.findViewById(R.id.consultation_mode_preview_text)
                .setVisibility(QuickLaunchSettings2.isConsultationModeEnabled() && visible ? View.VISIBLE : View.GONE);
    }

    private static void saveCurrentVersion() {
        final AppVersionHelper.Version version = AppVersionHelper.parse(BuildInfo.getVersionName());
        // The saved version is the major and minor numbers joined with no separator, for example 5
        // and 12 give "512". The same string is built in isVersionChanged, so both places must
        // stay in step.
        QuickLaunchSettings2.setSavedVersion(String.valueOf(version.major) + version.minor);
    }

    private static boolean isVersionChanged() {
        final AppVersionHelper.Version version = AppVersionHelper.parse(BuildInfo.getVersionName());
        String current_version = String.valueOf(version.major) + version.minor;
        String saved_version = QuickLaunchSettings2.getSavedVersion();
        // An empty saved version, as on first run, never counts as a change. Only a stored value
        // that differs does.
        if (!TextUtils.isEmpty(saved_version) && !Checks.isEqual(current_version, saved_version)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isFromDeepLink() {
        return QuickLaunchSettings2.isFromDeepLink();
    }

    public static void setFromDeepLink(final boolean newValue) {
        logInfoWithException("Test_Log", "setFromDeepLink " + newValue, new NotAnError());
        QuickLaunchSettings2.setFromDeepLink(newValue);
    }

    public static boolean isActivated() {
        return QuickLaunchSettings2.isActivated();
    }

    private static void setActivated(final boolean newValue) {
        logInfo("Test_Log", "setActivate " + newValue);
        QuickLaunchSettings2.setActivated(newValue);
        if (newValue) {
            QuickLaunchSettings2.setActivatedTime(System.currentTimeMillis());
        }
    }

    public static boolean hasCustomSettings() {
        // This compares references, so a brand whose settings are a different object holding the
        // same values still counts as custom.
        return ConsultationBrand.DEFAULT_SETTINGS != getCurrentBrand().getSettings();
    }

    private static boolean isPreviewExpired() {
        long periodMillis = TimeUnit.DAYS.toMillis(getCurrentBrand().getPreviewPeriodDays());
        long activatedTime = QuickLaunchSettings2.getActivatedTime();
        // Expiry is measured from the activation time. For example, with 7 days and activation at
        // T, the preview is expired once now > T + 604800000 ms. If the brand has no preview
        // period, it never expires.
        return getCurrentBrand().isPreviewPeriodEnabled() && System.currentTimeMillis() > activatedTime + periodMillis;
    }

    public static boolean isPreviewMode() {
        return QuickLaunchSettings2.isPreviewMode();
    }

    public static void setPreviewMode(final boolean newValue) {
        logInfoWithException("Test_Log", "setPreviewMode " + newValue, new NotAnError());
        QuickLaunchSettings2.setPreviewMode(newValue);
    }

    public static boolean isBrandOptionOn() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && getCurrentBrand().isOptionOn();
    }

    public static boolean hasLaunchLink() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && !TextUtils.isEmpty(getCurrentBrand().getLaunchLink());
    }

    public static boolean isTrylooksUrl() {
        String url = getCurrentBrand().getLaunchLink();
        if (QuickLaunchSettings2.isConsultationModeEnabled() && !TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            List<String> paths = uri.getPathSegments();
            // A launch link counts as try-looks either when its host is the try-looks host, or
            // when its host is the action host and its first path segment matches the try-looks
            // action, ignoring case. The empty-path check prevents paths.get(0) from failing.
            boolean isActionMode = Globals.getAppContext().getString(R.string.action).equals(host) &&
                    !CollectionUtils.isEmpty(paths);
            return Globals.getAppContext().getString(R.string.host_trylooks).equals(host) ||
                    (isActionMode && Globals.getAppContext().getString(R.string.a_trylooks).equalsIgnoreCase(paths.get(0)));
        } else {
            return false;
        }
    }

    public static boolean hasBrandExtra() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && !TextUtils.isEmpty(getCurrentBrand().getExtra());
    }

    public static boolean hasUnhandledBrandExtra() {
        return hasBrandExtra() && !isBrandExtraHandled();
    }

    public static boolean isBrandToggleOn() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && getCurrentBrand().isToggleOn();
    }

    public static boolean isBrandSwitchOn() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && getCurrentBrand().isSwitchOn();
    }

    public static boolean isBrandFeatureAllowed() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && !getCurrentBrand().isFeatureBlocked();
    }

    public static boolean isBrandSettingOn() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && getCurrentBrand().isSettingOn();
    }

    public static boolean isBrandPreferenceOn() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && getCurrentBrand().isPreferenceOn();
    }

    public static boolean isBrandInList(String guid) {
        List<String> brandList = getCurrentBrand().getBrandList();
        // The brand list is read before the consultation-mode check but used only after it, so the
        // result is false outside consultation mode even when the guid is in the list.
        return QuickLaunchSettings2.isConsultationModeEnabled() && !CollectionUtils.isEmpty(brandList) && brandList.contains(guid);
    }

    public static boolean isHairColorAllowed() {
        return QuickLaunchSettings2.isConsultationModeEnabled() && !getCurrentBrand().getDisabledCategories().contains(LiveCategoryCtrl.LiveCategory.HAIR_COLOR);
    }

    public static void setSavedValue1(String value) {
        QuickLaunchSettings2.setSavedValue1(value);
    }

    public static String getSavedValue1() {
        return QuickLaunchSettings2.getSavedValue1();
    }

    public static void setSavedValue2(String value) {
        QuickLaunchSettings2.setSavedValue2(value);
    }

    public static String getSavedValue2() {
        return QuickLaunchSettings2.getSavedValue2();
    }

    public static void setSavedValue3(String value) {
        QuickLaunchSettings2.setSavedValue3(value);
    }

    public static String getSavedValue3() {
        return QuickLaunchSettings2.getSavedValue3();
    }

    public static void setSavedValue4(String value) {
        QuickLaunchSettings2.setSavedValue4(value);
    }

    public static String getSavedValue4() {
        return QuickLaunchSettings2.getSavedValue4();
    }

    public static void setSavedValue5(String value) {
        QuickLaunchSettings2.setSavedValue5(value);
    }

    public static String getSavedValue5() {
        return QuickLaunchSettings2.getSavedValue5();
    }

    public static void setSavedValue6(String value) {
        QuickLaunchSettings2.setSavedValue6(value);
    }

    public static String getSavedValue6() {
        return QuickLaunchSettings2.getSavedValue6();
    }

    public static String getSavedValue7() {
        return QuickLaunchSettings2.getBrandId();
    }

    public static long getSavedTime() {
        return QuickLaunchSettings2.getTrialExpirationTime();
    }

    public static void showAlreadyEnabledDialog(
            final Activity activity,
            final DialogInterface.OnClickListener onClickListener) {
        // Show error message
        if (ActivityUtils.isAlive(activity)) {
            new AlertDialog.Builder(activity).withoutTitle()
                    .setMessage(R.string.business_error_already_enabled)
                    .setPositiveButton(R.string.dialog_Ok, onClickListener)
                    .show();
        }
    }

    public static void showBrandIdDialog(
            final Activity activity,
            final BaseFragmentActivity.Support support) {
        final String defaultText = QuickLaunchSettings2.getBrandId();
        // The dialog opens only after permissions pass and the activity has a fragment manager
        // that is still alive. Otherwise the call does nothing.
        if (PermissionChecker.forActivity(activity).pass()) {
            if (activity instanceof FragmentActivity) {
                FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
                if (manager != null && !manager.isDestroyed()) {
                    // The dialog is a single static instance, so a second call while it is showing
                    // is ignored rather than reconfigured.
                    if (!sHintInputDialog.isAdded()) {

                        sHintInputDialog.setHintTextRes(R.string.brand_id_enter_hint);
                        sHintInputDialog.setDefaultText(defaultText);
                        sHintInputDialog.setMaxLength(Integer.MAX_VALUE);
                        sHintInputDialog.setButton1Text(R.string.dialog_Ok);
                        sHintInputDialog.setButton2Text(R.string.dialog_Cancel);
                        sHintInputDialog.setListener(new HintInputTextDialog.InputListener() {
                            @Override
                            public boolean onButton1Click(final View view, final String text) {

                                // All whitespace is removed, including spaces inside the text, so
                                // " ab c " becomes "abc".
                                final String brandId = text.replaceAll("\\s+", "");
                                final String preservedBrandId = QuickLaunchSettings2.getBrandId();

                                // Entering the brand id that is already stored sends no request,
                                // and the dialog still closes.
                                if (!TextUtils.equals(brandId, preservedBrandId)) {

                                    new NetworkRequests.ProductSearchRequest(preservedBrandId, brandId).fetch()
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(response -> handleBrandCheck(activity, support, brandId, response),
                                                    error -> handleBrandCheckError(activity, error));
                                }
                                // Returning true lets the dialog close at once; the brand check
                                // finishes afterward on the main thread.
                                return true;
                            }

                            @Override
                            public boolean onButton2Click(final View view, final String text) {
                                return true;
                            }

                            @Override
                            public boolean onBodyClick(final View view, final String text) {
                                return false;
                            }

                            private void handleBrandCheck(
                                    final Activity activity,
                                    final BaseFragmentActivity.Support support,
                                    final String brandId,
                                    final BrandCheckResponse response
                            ) throws Exception {
                                if (response.isValid()) {
                                    startConsultationWithDefaults(activity, support, brandId);
                                } else {
                                    showAlreadyEnabledDialog(activity, null);
                                }
                            }

                            private void handleBrandCheckError(
                                    final Activity activity,
                                    final Throwable throwable
                            ) throws Exception {
                                showAlreadyEnabledDialog(activity, null);
                            }
                        });

                        sHintInputDialog.setDismissListener(null);

                        FragmentTransaction ft = manager.beginTransaction();
                        // Any earlier dialog fragment with the same tag is removed in the same
                        // transaction, so two copies never stack.
                        Fragment prev = manager.findFragmentByTag("HintInputTextDialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }

                        // Showing after onSaveInstanceState would throw, so in that state the
                        // dialog is silently not shown.
                        if (!manager.isStateSaved()) {
                            ft.addToBackStack(null);
                            sHintInputDialog.show(manager, "HintInputTextDialog");
                        }
                    }
                }
            }
        }
    }

    public static AlertDialog showTrialDialog(final Activity activity, final DialogInterface.OnDismissListener dismissListener) {
        // Callers must only call this for a business-app trial brand; in any other case it throws
        // instead of returning null.
        if (!PackageUtils.isForBusiness() || !getCurrentBrand().isTrial()) {
            throw new RuntimeException("Not a trial");
        }

        final long stamp = getSavedTime();
        final String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(stamp));
        // After the stored expiration, the dialog cannot be dismissed and offers only a contact
        // action. Before it, the info dialog is shown only once.
        if (Calendar.getInstance().getTimeInMillis() > stamp) {
            return new AlertDialog.Builder(activity).withoutTitle()
                    .setMessage(AppContext.getContext().getString(R.string.business_trial_expired, date))
                    .setPositiveButton(R.string.business_dialog_contact_us, (dialog, which) -> onContactUsClicked(activity, dialog, which))
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setOnDismissListener(dismissListener)
                    .create();
        } else {
            if (QuickLaunchSettings2.isTrialInfoShown()) {
                // Throws when the info dialog was already shown, so callers must catch this to
                // skip it.
                throw new RuntimeException("No need to show the dialog");
            } else {
                final AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.business_trial_title)
                        .setMessage(AppContext.getContext().getString(R.string.business_trial_info, date))
                        .setPositiveButton(R.string.dialog_Ok, null)
                        .setOnDismissListener(dismissListener)
                        .create();
                // The shown flag is stored when the dialog actually appears, not when it is
                // created, so a dialog that is built but never shown will appear again later.
                dialog.setOnShowListener(di -> onTrialDialogShown(di));
                return dialog;
            }
        }
    }

    private static void onContactUsClicked(final Activity activity, final DialogInterface dialog, final int which) {
        Single.a(YMKNetworkAPI.getCountryCode())
                .subscribeOn(Schedulers.io())
                .compose(RxHangUpSingle.create(PermissionChecker.forActivity(activity)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxCallbacks.onSuccess(country -> openContactPage(activity, country)));
    }

    private static void openContactPage(final Activity activity, final String country) throws Exception {
        InitResponse response = YMKInitDomainHandler.getInitResponse();
        // Each step of the init response can be missing; if any part is absent, nothing opens.
        if (response != null && response.getBusinessInfo() != null && !TextUtils.isEmpty(response.getBusinessInfo().contactUsUrl)) {
            ActivityHelper.openUrl(activity, response.getBusinessInfo().contactUsUrl, false);
        }
    }

    private static void onTrialDialogShown(final DialogInterface di) {
        QuickLaunchSettings2.markTrialInfoShown();
    }

    private static ConsultationConfig createActivationOptions() {
        final boolean isTestBed = YMKNetworkAPI.isTestBedServer();
        // Debug is on only in production and logging only on the test bed. The config is always
        // built disabled.
        return new ConsultationConfig.ConfigBuilder()
                .setDebugEnabled(!isTestBed)
                .setEnabled(false)
                .setLoggingEnabled(isTestBed)
                .setTestBed(isTestBed)
                .build();
    }

    public static Completable enterConsultationMode(final Activity activity) {
        Log.debug("Test_Log", "start enterConsultationModeWithBuildInBrandID");
        // An empty brand id is passed on as-is to the two-argument overload.
        return enterConsultationMode(activity, "");
    }

    public static Completable enterConsultationMode(
            final Activity activity,
            final String brandId) {
        Log.debug("Test_Log", "start enterConsultationModeWithBuildInBrandID");

        // Entering when the app is already in consultation mode completes at once, with no network
        // request.
        if (QuickLaunchSettings2.isConsultationModeEnabled()) {
            Log.debug("Test_Log", "already in Consultation mode");
            return Completable.complete();
        }

        Log.debug("Test_Log", "start get supported country");

        // The received key is saved before completion, and any failure is mapped by toSingleError
        // before the Single becomes a Completable.
        return requestBrandActivation(activity, brandId, createActivationOptions())
                .c(key -> {
                    saveBrandKey(key);
                })
                .g(throwable -> toSingleError(throwable))
                .e();
    }

    private static void saveBrandKey(final TimedKey key) throws Exception {
        Log.debug("Test_Log", "finish request brand, start clearAndSetConsultationData");
        // The key and its timestamp are saved together as one pair.
        saveConsultationData(key.key, key.timestamp);
    }
}
