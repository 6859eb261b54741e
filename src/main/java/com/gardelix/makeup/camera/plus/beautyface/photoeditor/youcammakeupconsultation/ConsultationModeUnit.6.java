package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.uma.countly.listener.SessionListener;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionEndEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionStartEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSessionBegin;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ShareActionProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.recommend.RecommendProductMisc;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.recommend.RecommendedProduct;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.StoreProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ShadeFinderUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.PromotionWebViewerActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCategoryCtrl;
import com.pf.common.AppContext;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.TaskExecutor;
import com.pf.common.utility.Toaster;
import com.pf.heartbeat.location.LocationProvider;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.e_2;
import io.reactivex.u;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.json.JSONObject;

/** This class helps to control ConsultationMode. */
public class ConsultationModeUnit {

    /**
     * Volatile so that a state change on one thread is seen by reads on other threads without
     * locking.
     */
    private static volatile int consultationState = 1;

    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Receives the outcome of a consultation prompt. Use NO_OP when the caller does not need
     * either outcome.
     */
    public interface ConsultationCallback {

        ConsultationCallback NO_OP =
                new ConsultationCallback() {
                    @Override
                    public void onDismissed() {}

                    @Override
                    public void onConfirmed() {}
                };

        void onDismissed();

        void onConfirmed();
    }

    /**
     * Process-wide singleton that ends the consultation session after the brand's timeout passes
     * with no face seen. While a timeout is pending, "idle" is true. Both the timeout task and the
     * cancellation go through Globals, so start() and stop() act on the same pending task.
     */
    public static class NoFaceIdleHelper {

        private final int timeoutSeconds;

        private final Runnable idleTimeoutTask;

        private boolean idle;

        /**
         * The timeout is read once, when the singleton is first created. Later brand changes do
         * not affect it. A value of zero disables the idle check.
         */
        private NoFaceIdleHelper() {
            this.timeoutSeconds = ConsultationModeUnit.getCurrentBrand().getTimeoutSeconds();
            // The task is kept in a field so that stop() can remove the same Runnable instance it
            // posted. A new method reference each time would not match the posted task, so it
            // could not be cancelled.
            idleTimeoutTask = this::onIdleTimeout;
        }

        /**
         * Runs when no face has been seen for the whole timeout. It ends the session, which sends
         * the end event only if a session was running, and clears the idle flag so that the check
         * can be armed again.
         */
        private void onIdleTimeout() {
            SessionTimer.stop();
            ConsultationModeUnit.NoFaceIdleHelper.this.idle = false;
        }

        public static NoFaceIdleHelper getInstance() {
            return InstanceHolder.INSTANCE;
        }

        public boolean isIdle() {
            return idle;
        }

        /**
         * False when the brand timeout is zero, or when a timeout is already pending. This keeps
         * callers from restarting the countdown on every frame with no face.
         */
        public boolean isIdleCheckEnabled() {
            return timeoutSeconds != 0 && !isIdle();
        }

        /**
         * Arms the idle timeout. Any earlier pending timeout is cancelled first, so at most one is
         * ever queued and the countdown restarts from the full timeout. For example, a 30 s
         * timeout fires 30 000 ms after the latest call.
         */
        public void start() {
            new Toaster.Builder().message("NoFaceIdleHelper.start()").shortDuration().build().show();

            stop();
            idle = true;
            Globals.postDelayed(idleTimeoutTask, TimeUnit.SECONDS.toMillis(timeoutSeconds));
        }

        /**
         * Cancels a pending timeout and marks the helper as not idle. This is harmless when
         * nothing is pending.
         */
        public void stop() {
            idle = false;
            Globals.removeCallbacks(idleTimeoutTask);
        }

        private static final class InstanceHolder {

            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }
    }

    /**
     * Ties location lookup to session events. A session start triggers one location request, and a
     * session end marks that a location check is pending, except for the China store.
     */
    public static class SessionLocationTracker implements SessionListener {

        private LocationProvider locationProvider;

        @Override
        public void onSessionStart(String category, String eventName) {
            requestLocation();
        }

        @Override
        public void onSessionEnd(String category, String eventName) {
            ConsultationModeUnit.setPendingLocationCheck(!StoreProvider.CURRENT.isChina());
        }

        /**
         * Does nothing unless the location setting is on and both location permissions are
         * granted. In that case no YMKSessionBegin event is sent from here at all.
         */
        private void requestLocation() {
            if (shouldRequestLocation()) {
                locationProvider = new LocationProvider(AppContext.getContext());
                // Give up on the location after ten seconds
                u.a(locationProvider.getLocation(), 10L, TimeUnit.SECONDS)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .a(this::onLocationReceived, this::onLocationError);
            }
        }

        /**
         * A timeout or provider failure still sends the session-begin event, with REQUEST_TIMEOUT
         * as the reason, so every session that requests a location reports exactly once.
         */
        private void onLocationError(Throwable error) throws Exception {
            sendSessionEvent(null);
        }

        private void onLocationReceived(Location location) throws Exception {
            sendSessionEvent(location);
        }

        private boolean shouldRequestLocation() {
            return QuickLaunchPreferenceHelper.Settings.isLocationEnabled() && hasLocationPermission();
        }

        /**
         * A null location means the request failed or timed out. It is reported as REQUEST_TIMEOUT
         * rather than being dropped.
         */
        private void sendSessionEvent(Location location) {
            if (location != null) {
                new YMKSessionBegin(location).send();
            } else {
                new YMKSessionBegin(YMKSessionBegin.FailReason.REQUEST_TIMEOUT).send();
            }
            Log.debug(
                    "ConsultationModeUnit",
                    "SessionEventHelper sendEventIfPass "
                            + (location != null ? location.toString() : "location is null"));
        }

        /**
         * Both fine and coarse location must be granted. Holding only one of them returns false.
         * Below Android M, permissions are granted at install time, so this returns true.
         */
        static boolean hasLocationPermission() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ImmutableList<String> permissions =
                        ImmutableList.of(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION);

                for (String permission : permissions) {
                    if (Globals.getAppContext().checkSelfPermission(permission)
                            != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Sends at most one start event per session and one end event per start. A zero start time
     * means "no session running". Start does nothing while a session is running, and stop does
     * nothing when none is running.
     */
    public static final class SessionTimer {

        public static void start() {
            // Wall-clock time is stored for reporting and nano time for measuring the duration.
            // Both are set before the event is sent so that the event can read them.
            if (SessionStartEvent.getStartTime() == 0L) {
                SessionStartEvent.setStartTime(System.currentTimeMillis());
                SessionStartEvent.setStartNanoTime(System.nanoTime());
                new SessionStartEvent().send();
            }
        }

        public static void stop() {
            // The end event is sent before the times are reset to zero, so that it can still
            // compute the duration from them.
            if (SessionStartEvent.getStartTime() > 0L) {
                new SessionEndEvent().send();
                SessionStartEvent.setStartTime(0L);
                SessionStartEvent.setStartNanoTime(0L);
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

    public static class AiRecommendHelper {

        public static final List<BeautyMode> SUPPORTED_MODES =
                ImmutableList.of(BeautyMode.EYE_SHADOW, BeautyMode.LIP_STICK, BeautyMode.BLUSH);
        private static RecommendResult cachedResult = RecommendResult.EMPTY;

        /**
         * Cached AI recommendation. Null inputs become empty values, so the getters never return
         * null.
         */
        public static class RecommendResult {

            public static RecommendResult EMPTY =
                    new RecommendResult(
                            Collections.<RecommendedProduct>emptyList(),
                            new RecommendProductMisc(),
                            "");

            private final List<RecommendedProduct> products;
            private final List<String> seenNames;
            private final RecommendProductMisc misc;
            private final String photoUrl;

            /**
             * A null or empty product list becomes the shared empty list. A null misc becomes a
             * fresh default, and a null photo URL becomes an empty string.
             */
            private RecommendResult(
                    List<RecommendedProduct> products, RecommendProductMisc misc, String photoUrl) {
                this.seenNames = new ArrayList<>();
                this.products =
                        CollectionUtils.isEmpty(products)
                                ? Collections.<RecommendedProduct>emptyList()
                                : products;
                this.misc = misc != null ? misc : new RecommendProductMisc();
                this.photoUrl = photoUrl != null ? photoUrl : "";
            }

            /** Returns the products with SKUs already listed for the same beauty mode removed. */
            public List<RecommendedProduct> getUniqueProducts() {
                if (CollectionUtils.isEmpty(products)) {
                    return Collections.emptyList();
                }

                List<RecommendedProduct> result = new ArrayList<>();
                Map<BeautyMode, List<String>> seenSkuMap = new EnumMap<>(BeautyMode.class);

                for (RecommendedProduct recommendedProduct : products) {
                    if (recommendedProduct == null
                            || CollectionUtils.isEmpty(recommendedProduct.getSkuGuids())
                            || TextUtils.isEmpty(recommendedProduct.getSkuType())) {
                        continue;
                    }

                    final BeautyMode beautyMode =
                            SkuTemplateUtils.getBeautyMode(recommendedProduct.getSkuType());
                    // The list is put back into the map only when the product contributes a new
                    // SKU. The list of a mode seen for the first time is stored only then, so a
                    // later product will test against it.
                    List<String> seenIdList = seenSkuMap.get(beautyMode);
                    if (seenIdList == null) {
                        seenIdList = new ArrayList<>();
                    }

                    List<String> newSkuList = new ArrayList<>();
                    for (String sku : recommendedProduct.getSkuGuids()) {
                        if (!seenIdList.contains(sku)) {
                            seenIdList.add(sku);
                            newSkuList.add(sku);
                        }
                    }

                    if (newSkuList.isEmpty()) {
                        continue;
                    }

                    seenSkuMap.put(beautyMode, seenIdList);
                    // A copy is built instead of changing the cached product, so repeated calls
                    // give the same result from the same input.
                    RecommendedProduct result4Mode =
                            new RecommendedProduct(
                                    recommendedProduct.getProductId(),
                                    recommendedProduct.getSkuType(),
                                    recommendedProduct.getProductName(),
                                    recommendedProduct.getBrandName(),
                                    recommendedProduct.getImageUrl(),
                                    recommendedProduct.getProductUrl(),
                                    recommendedProduct.getPrice(),
                                    recommendedProduct.getColorName(),
                                    recommendedProduct.getColorCode(),
                                    recommendedProduct.getDescription(),
                                    newSkuList,
                                    recommendedProduct.getExtraInfo());
                    result.add(result4Mode);
                }
                return result;
            }

            public RecommendProductMisc getMisc() {
                return misc;
            }

            public String getPhotoUrl() {
                return photoUrl;
            }

            public List<String> getSeenNames() {
                return seenNames;
            }
        }

        @ConsultationAnnotation
        private static class RecommendData {

            private final String photoURL;
            private final List<RecommendedProduct> products;
            private final RecommendProductMisc misc;

            private RecommendData() {
                this.photoURL = "";
                this.products = Collections.emptyList();
                this.misc = new RecommendProductMisc();
            }
        }
    }

    private static final class BrandStatusResult {

        private final int count;
        private final List<e_2> items;

        /**
         * Throws NullPointerException when items is null. The count is stored separately and is
         * not checked against the list size.
         */
        private BrandStatusResult(int count, List<e_2> items) {
            this.count = count;
            this.items = Objects.requireNonNull(items);
        }
    }

    public static class ConsultationBrand {

        /**
         * Maps server category names to live camera categories. The keys match exactly and are
         * case-sensitive, and a name that is not listed has no entry. Several keys differ from the
         * enum names, for example "skin_toner" maps to FOUNDATION and "look" maps to LOOKS.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> CATEGORY_BY_NAME =
                ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                        .put("eye_shadow", LiveCategoryCtrl.LiveCategory.EYE_SHADOW)
                        .put("eyelashes", LiveCategoryCtrl.LiveCategory.EYELASHES)
                        .put("mascara", LiveCategoryCtrl.LiveCategory.MASCARA)
                        .put("eye_line", LiveCategoryCtrl.LiveCategory.EYE_LINER)
                        .put("look", LiveCategoryCtrl.LiveCategory.LOOKS)
                        .put("lipstick", LiveCategoryCtrl.LiveCategory.LIP_COLOR)
                        .put("blush", LiveCategoryCtrl.LiveCategory.BLUSH)
                        .put("eye_contact", LiveCategoryCtrl.LiveCategory.EYE_CONTACT)
                        .put("skin_toner", LiveCategoryCtrl.LiveCategory.FOUNDATION)
                        .put("eye_brow", LiveCategoryCtrl.LiveCategory.EYE_BROW)
                        .put("contour", LiveCategoryCtrl.LiveCategory.CONTOUR)
                        .put("highlight", LiveCategoryCtrl.LiveCategory.HIGHLIGHT)
                        .put("hair_dye", LiveCategoryCtrl.LiveCategory.HAIR_COLOR)
                        .build();

        /**
         * Maps share target names, as spelled by the server, to share types. Case and spaces must
         * match exactly, as in "Instagram stories" and "WeChat moments".
         */
        private static final Map<String, ShareActionProvider.ShareActionType> SHARE_TYPE_BY_NAME =
                ImmutableMap.<String, ShareActionProvider.ShareActionType>builder()
                        .put("BeautyCircle", ShareActionProvider.ShareActionType.BEAUTY_CIRCLE)
                        .put("Facebook", ShareActionProvider.ShareActionType.FACEBOOK)
                        .put("Whatsapp", ShareActionProvider.ShareActionType.WHATS_APP)
                        .put("Instagram", ShareActionProvider.ShareActionType.INSTAGRAM)
                        .put(
                                "Instagram stories",
                                ShareActionProvider.ShareActionType.INSTAGRAM_STORIES)
                        .put("Email", ShareActionProvider.ShareActionType.EMAIL)
                        .put("WeChat", ShareActionProvider.ShareActionType.WECHAT)
                        .put(
                                "WeChat moments",
                                ShareActionProvider.ShareActionType.WECHAT_MOMENT)
                        .put("Line", ShareActionProvider.ShareActionType.LINE)
                        .put("U", ShareActionProvider.ShareActionType.U)
                        .put("Twitter", ShareActionProvider.ShareActionType.TWITTER)
                        .put("Message", ShareActionProvider.ShareActionType.MESSAGES)
                        .put("Weibo", ShareActionProvider.ShareActionType.WEIBO)
                        .build();

        /**
         * Holds the older spelling "eye_lash" so that it still maps to EYELASHES along with
         * "eyelashes".
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> LEGACY_CATEGORY_BY_NAME =
                ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                        .put("eye_lash", LiveCategoryCtrl.LiveCategory.EYELASHES)
                        .build();

        private static final ConsultationBrand INSTANCE = new ConsultationBrand();
        private static final BrandSettings DEFAULT_SETTINGS =
                new BrandSettings();

        private static final List<LiveCategoryCtrl.LiveCategory> EXTRA_CATEGORIES =
                ImmutableList.of(
                        LiveCategoryCtrl.LiveCategory.EYE_BROW,
                        LiveCategoryCtrl.LiveCategory.CONTOUR,
                        LiveCategoryCtrl.LiveCategory.HIGHLIGHT,
                        LiveCategoryCtrl.LiveCategory.HAIR_COLOR);

        private final String source;

        private final boolean enabled;

        private final boolean premium;

        private final boolean fromDeepLink;

        private final boolean sharable;
        private final boolean hidden;
        private final String title;

        private int mode;
        private String orientation = "Portrait";
        private int faceCount;
        private int width;
        private int height;
        private Rect faceBounds = new Rect();
        private String pageTitle = "";
        private String pageSubtitle = "";
        private boolean showGrid;
        private boolean recordingEnabled = true;
        private int offset = 0;
        private int cropX = -1000;
        private int cropY = -1000;
        private String selectedLook = "";
        private String lastLookId = "";
        private String lookTitle;
        private boolean autoSave;
        private String lookUrl = "";
        private List<String> tags = Collections.emptyList();

        private final String origin;

        private final boolean tryoutAvailable;

        private boolean hasTryout;

        private List<CollageItem> collageItems = Collections.emptyList();

        private List<GuidHolder> guidItems = Collections.emptyList();

        private CaptureButtonConfig cache = new CaptureButtonConfig();

        private int quality = 70;

        private List<String> pendingIds = new ArrayList<>();

        private final int priority;

        private List<String> selectedIds = Collections.emptyList();

        private int pageSize = 2;

        private String searchQuery = "";

        private List<String> excludedIds = Collections.emptyList();

        private ShadeFinderConfig shadeFinder = new ShadeFinderConfig();

        /**
         * Starts as the shared default settings instance, not as a per-brand copy.
         */
        private BrandSettings fallbackState =
                DEFAULT_SETTINGS;

        private String description = "";

        private List<LookButtonInfo> lookButtons = new ArrayList<>();

        private TextButtonStyle cameraState = new TextButtonStyle();

        private final String actionUrl;
        private final boolean launchOnStart;

        private CompareModeConfig uiState = new CompareModeConfig();

        private Map<String, String> extras = Collections.emptyMap();

        private List<Long> timestamps = Collections.emptyList();

        private List<String> keys = Collections.emptyList();

        private final List<LiveCategoryCtrl.LiveCategory> liveCategories = new ArrayList<>();

        private int retryCount;

        private boolean dirty;
        private boolean loading;
        private boolean visible;
        private boolean locked;
        private boolean flipped;

    }

    private static final class CollageItem {

        private final String itemType;

        private final String guid;

        /**
         * optString gives an empty string for a missing key, so both fields are never null.
         */
        private CollageItem(JSONObject mapping) {
            this.guid = mapping.optString("guid");
            this.itemType = mapping.optString("itemType");
        }

        /**
         * The match is exact and case-sensitive against "Collages".
         */
        private boolean isCollage() {
            return TextUtils.equals("Collages", itemType);
        }
    }

    public static class LookButtonInfo {

        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        /**
         * Any missing key becomes an empty string, so a button whose JSON lacks a link still has
         * non-null fields.
         */
        LookButtonInfo(JSONObject response) {
            this.guid = response.optString("guid");
            this.lookButtonType = response.optString("lookButtonType");
            this.lookButtonLink = response.optString("lookButtonLink");
            this.promotionButtonThumbnail =
                    response.optString("promotionButtonThumbnail");
            this.promotionButtonLink =
                    response.optString("promotionButtonLink");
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

    private static final class GuidHolder {

        private final String guid;

        private GuidHolder(JSONObject response) {
            this.guid = response.optString("guid");
        }

        public String getGuid() {
            return guid;
        }
    }

    @ConsultationAnnotation
    public static final class ShadeFinderConfig {

        private final Map<String, Object> shadeFinderMapping =
                Collections.emptyMap();

        private ShadeFinderConfig() {}
    }

    /**
     * Immutable snapshot of the builder flags. A flag that is never set defaults to false, so a
     * plain build() gives a disabled, production, non-debug config.
     */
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
            return enabled;
        }

        private boolean getSecondFlag() {
            return loggingEnabled;
        }

        /**
         * The test-bed flag selects the server, and production is the default.
         */
        private Server getServer() {
            return this.testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean getForceRefresh() {
            return debugEnabled;
        }

        public static final class ConfigBuilder {

            private boolean enabled;
            private boolean loggingEnabled;
            private boolean testBed;
            private boolean debugEnabled;

            public ConfigBuilder setEnabled(boolean enable) {
                this.enabled = enable;
                return this;
            }

            public ConfigBuilder setLoggingEnabled(boolean logging) {
                this.loggingEnabled = logging;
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

    /**
     * Opens the brand action URL as a queued task. The executor is paused while the URL is being
     * handled. It is resumed only on the path where the URL cannot be opened, because otherwise
     * the current task stack is cleared.
     */
    private static class ActionUrlHandler implements TaskExecutor.TaskCallback {

        private static final Pattern ACTION_URL_PATTERN =
                Pattern.compile("^ymk://action_makeupcam(?:(/\\??))?$");

        final ConsultationBrand data;

        ActionUrlHandler(ConsultationBrand data) {
            this.data = data;
        }

        @Override
        public void run(Activity activity) {

            // Skips the URL when the activity already shows its target, for example the launcher
            // main page or the camera look page, so that the same page is not reopened.
            if (!shouldHandleUrl(activity)) {
                return;
            }
            // Further queued tasks are paused before any navigation, so none of them runs while
            // this one opens its page.
            TaskExecutor.setEnabled(activity, false);

            final String actionUrl = data.actionUrl;

            final String actionPage;
            // When the request for try-on looks arrives while the camera is already open, it is
            // rewritten to the camera look page so that it opens in the live camera.
            if (actionUrl.contains("ymk://action_trymakeupcamlooks") && activity instanceof CameraActivity) {
                // Set the actionPage as living look page
                actionPage = "ymk://action_makeupcam/look";
            } else {
                actionPage = actionUrl;
            }

            final Uri uri = ActionUrlHelper.processActionUrl(Uri.parse(actionPage));
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            if (actionPage.contains("ymk://launcher")) {
                intent.putExtra("TabPage", MainActivity.TabPage.ADD);
            }

            // Opening a look page ends the consultation timers before navigating away.
            if (actionPage.contains("ymk://action_trymakeupcamlooks")
                    || actionPage.contains("ymk://action_makeupcam/look")) {
                ConsultationModeUnit.stopConsultationTimers();
            }

            // A plain makeup-camera URL opened from the hair camera, or a hair-camera URL opened
            // from the makeup camera, switches camera mode. In either case the current camera
            // activity is finished after the new one starts.
            boolean shouldFinishCameraActivity = false;
            if (activity instanceof CameraActivity) {

                if (ACTION_URL_PATTERN.matcher(actionUrl).matches()) {
                    if (CameraCtrl.isHairCam(activity.getIntent())) {
                        shouldFinishCameraActivity = true;
                    }
                }
                if (actionUrl.contains("ymk://action/haircam")) {
                    if (!CameraCtrl.isHairCam(activity.getIntent())) {
                        shouldFinishCameraActivity = true;
                    }
                }
            }

            // From the promotion viewer, the launcher is blocked when the brand says so. The
            // promotion page is closed and the queue is resumed and advanced, so later tasks are
            // not left paused.
            if (!canOpenUrl(activity, actionPage)) {
                dismissPromotion(activity);
                TaskExecutor.setEnabled(activity, true);
                TaskExecutor.executeNext(activity);
                return;
            }

            if (activity instanceof EditViewActivity) {
                ConsultationModeUnit.stopPhotoMakeupTimers();
            }
            // Cached views are cleared before the new task starts, so the next page does not reuse
            // them.
            clearViewEngineCache();

            // Clearing the task removes the current back stack, so Back from the new page does not
            // return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (ConsultationModeUnit.isEnabled()) {
                ShadeFinderUtils.reset();
            }

            activity.startActivity(intent);

            // Finishing happens after startActivity so that the app always has a page to show.
            if (shouldFinishCameraActivity) {
                activity.finish();
            }
        }

        /**
         * Returns false only when the activity is already on the page the URL points to. Every
         * other URL and activity pair is handled.
         */
        private boolean shouldHandleUrl(Activity activity) {

            final String actionUrl = data.actionUrl;

            if (actionUrl.contains("ymk://launcher")) {
                return !(activity instanceof LauncherActivity
                        && ((LauncherActivity) activity).isOnMainPage());
            }

            if (actionUrl.contains("ymk://action_makeupcam/look")
                    || actionUrl.contains("ymk://action_trymakeupcamlooks")) {
                return !(activity instanceof CameraActivity
                        && ((CameraActivity) activity).isLookPage());
            }

            // Within the camera, the plain makeup-camera URL is handled only from the hair camera,
            // and the hair-camera URL only from the non-hair camera.
            if (ACTION_URL_PATTERN.matcher(actionUrl).matches() && activity instanceof CameraActivity) {
                return CameraCtrl.isHairCam(activity.getIntent());
            }
            if (actionUrl.contains("ymk://action/haircam") && activity instanceof CameraActivity) {
                return !CameraCtrl.isHairCam(activity.getIntent());
            }
            return true;
        }

        private static void clearViewEngineCache() {
            ViewEngine.getInstance().clearCache(-10L);
            ViewEngine.getInstance().clearCache(-11L);
        }

        /**
         * False only for a launcher URL opened from the promotion viewer while the current brand
         * blocks the launcher.
         */
        private static boolean canOpenUrl(Activity activity, String actionPage) {
            return !(activity instanceof PromotionWebViewerActivity
                    && ConsultationModeUnit.getCurrentBrand().isLauncherBlocked()
                    && actionPage.contains("ymk://launcher"));
        }

        private static void dismissPromotion(Activity activity) {
            if (activity instanceof PromotionWebViewerActivity) {
                ((PromotionWebViewerActivity) activity).closePage();
            }
        }
    }
}
