package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.graphics.Rect;
import android.text.TextUtils;
import com.google.common.collect.ImmutableMap;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionEndEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionStartEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ShareActionProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.VendorInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCategoryCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.HintInputTextDialog;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.gson.GsonHolder;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DebugTrace;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import io.reactivex.e_2;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationModeUnit {

    //设置时间格式
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * This is volatile because it can be read and written from different threads without locking.
     */
    private static volatile int consultationState = 1;
    private static final HintInputTextDialog hintInputDialog;//提醒输入文本提示框

    public static final class SessionTimer {//会话计时器

        /**
         * This only runs while no session is open, signalled by a start time of 0, so repeated
         * calls send a single start event.
         */
        public static void start() {//启动
            if (SessionStartEvent.getStartTime() == 0L) {
                SessionStartEvent.setStartTime(System.currentTimeMillis());
                SessionStartEvent.setStartNanoTime(System.nanoTime());
                new SessionStartEvent().send();//发送
            }
        }

        /**
         * This only acts when a session is open. It resets the start times to 0 so the next
         * start() opens a new session.
         */
        public static void stop() {//停止
            if (SessionStartEvent.getStartTime() > 0L) {
                new SessionEndEvent().send();//结束并发送session

                SessionStartEvent.setStartTime(0L);
                SessionStartEvent.setStartNanoTime(0L);
            }
        }
    }

    /**
     * This is a lazily created singleton. timeoutSeconds is read from the current brand once, when
     * the instance is built, so later brand changes do not affect it.
     */
    public static class NoFaceIdleHelper {
        private boolean idle;
        private final int timeoutSeconds = getCurrentBrand().getIdleSeconds();
        private final Runnable idleTimeoutTask = this::onIdleTimeout;

        private NoFaceIdleHelper() {//构造函数
        }
        private static final class InstanceHolder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }

        /**
         * When the timeout fires, the analytics session is ended and idle is cleared.
         */
        private void onIdleTimeout() {
            SessionTimer.stop();
            idle = false;
        }

        public static NoFaceIdleHelper getInstance() {//构造单例
            return InstanceHolder.INSTANCE;
        }

        public boolean isIdle() {
            return idle;
        }

        /**
         * An idle timeout of 0 turns idle checking off. While a timeout is pending, no new check
         * is started.
         */
        public boolean isIdleCheckEnabled() {//验证是否闲置
            return timeoutSeconds != 0 && !isIdle();
        }

        public void start() {//启动
            new DebugTrace.Builder()
                    .message("NoFaceIdleHelper.start()")
                    .withStackTrace()
                    .build()
                    .print();

            // Cancelling first means only one timeout task is ever queued, and a restart resets
            // its countdown.
            stop();
            idle = true;
            // The timeout is in seconds from the brand config, so 30 gives a delay of 30000 ms.
            Globals.postDelayed(idleTimeoutTask, TimeUnit.SECONDS.toMillis(timeoutSeconds));
        }

        public void stop() {//停止
            idle = false;
            Globals.removeCallbacks(idleTimeoutTask);
        }
    }

    private static final class BrandStatusResult {
        private final int count;
        private final List<e_2> items;

        /**
         * items must not be null. A null list fails here, not when it is used later.
         */
        private BrandStatusResult(int count, List<e_2> items) {//构造函数
            this.count = count;
            this.items = Objects.requireNonNull(items);
        }
    }

    private static final class GuidHolder {//获取Guid数据
        private final String guid;

        /**
         * A missing "guid" key gives an empty string.
         */
        private GuidHolder(JSONObject obj) {
            guid = obj.optString("guid");//获取guid
        }

        public String getGuid() {
            return guid;
        }
    }

    public static final class ConsultationConfig {//控制配置
        private final boolean enabled;//启动状态
        private final boolean loggingEnabled;//日志状态
        private final boolean testBed;//测试状态
        private final boolean debugEnabled;//调试状态

        private ConsultationConfig(ConfigBuilder builder) {
            enabled = builder.enabled;
            loggingEnabled = builder.loggingEnabled;
            testBed = builder.testBed;
            debugEnabled = builder.debugEnabled;
        }

        private boolean isEnabled() {//获取启动
            return enabled;
        }

        private boolean isLoggingEnabled() {//获取日志
            return loggingEnabled;
        }

        /**
         * The testBed flag alone chooses between the test server and production.
         */
        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean getForceRefresh() {//获取调试
            return debugEnabled;
        }

        public static final class ConfigBuilder {
            private boolean enabled;
            private boolean loggingEnabled;
            private boolean testBed;
            private boolean debugEnabled;

            public ConfigBuilder setEnabled(boolean enabled) {//设置启动
                this.enabled = enabled;
                return this;
            }

            public ConfigBuilder setLoggingEnabled(boolean loggingEnabled) {//设置日志
                this.loggingEnabled = loggingEnabled;
                return this;
            }

            public ConfigBuilder setTestBed(boolean testBed) {//设置测试
                this.testBed = testBed;
                return this;
            }

            public ConfigBuilder debugEnabled(boolean debugEnabled) {//设置调试
                this.debugEnabled = debugEnabled;
                return this;
            }

            /**
             * Any flag not set on the builder stays false.
             */
            public ConsultationConfig build() {//建立配置
                return new ConsultationConfig(this);
            }
        }
    }

    public interface Callback {
        /**
         * This is a no-op callback for callers that need to pass one but have nothing to do.
         */
        Callback NONE = new Callback() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onCancel() {
            }
        };

        void onComplete();

        void onCancel();
    }

    public static class ConsultationBrand {
        /**
         * These are legacy category names. Matches are added to liveCategories rather than to the
         * hidden list.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> LEGACY_CATEGORY_BY_NAME = ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                .put("eye_lash", LiveCategoryCtrl.LiveCategory.EYELASHES)
                .build();

        /**
         * This is the default brand, built from the no-argument constructor, so its strings are
         * empty, its lists are empty and its flags are false.
         */
        private static final ConsultationBrand INSTANCE = new ConsultationBrand();

        private final String title;//title
        private final String source;//源
        private final boolean premium;
        private final boolean fromDeepLink;
        private final boolean sharable;
        private final boolean hidden;
        private final String origin;
        private final boolean tryoutAvailable;
        private final int priority;
        private final String actionUrl;
        private final boolean launchOnStart;
        private final List<VendorInfo> customers;
        private final String waterMark;
        private final boolean skipEditRoom;
        private final boolean enabled;
        private final boolean shareEnabled;
        private final List<ShareActionProvider.ShareActionType> shareTypes;
        private final String version;
        private final String mailSubject;
        private final String mailContent;
        private final boolean hideLiveCamCategory;
        private final List<LiveCategoryCtrl.LiveCategory> hiddenLiveCategories;
        private final String shopInfoUrl;
        private final String webpageUrl;
        private final boolean showColorNumber;
        private final String captureButtonDeepLink;
        private final boolean uiWebPage;
        private final String uiWebPageZipUrl;
        private final String coBrandingLogoUrl;
        private final String sharedCollageResult;
        private final long lastModified;
        private final boolean detailButtonInMakeupCam;
        private final List<String> extraItems;
        private final long flushDelayInterval;//执行间隔
        private final String webPageForGetPhotoUrl;
        private final String s3Region;
        private final String aiUserUploadUrl;
        private List<String> makeupItemGuids = Collections.emptyList();
        private int faceCount;
        private int mode;
        private boolean flipped;
        private boolean showGrid;
        private String lookTitle;
        private boolean autoSave;
        private int retryCount;
        private boolean dirty;
        private String pageSubtitle = "";
        private String collageOrientation = "Portrait";
        private Rect faceBounds = new Rect();
        private boolean storeFilterEnabled;
        private boolean accessibilityUiEnabled;
        private boolean alwaysShowBrandWall;
        private boolean trialBrand;
        private final List<LiveCategoryCtrl.LiveCategory> liveCategories = new ArrayList<>();//实时分类
        private boolean facialRecognitionEnabled;
        private TextButtonStyle cameraState = new TextButtonStyle();//按键
        private CompareModeConfig uiState = new CompareModeConfig();//配置状态
        private boolean testing;
        private boolean camera2ApiEnabled;

        private ConsultationBrand() {//构造函数
            title = "";
            source = "";
            premium = false;
            fromDeepLink = false;
            sharable = false;
            hidden = false;
            origin = "";
            tryoutAvailable = false;
            priority = 0;
            actionUrl = "";
            launchOnStart = false;
            customers = Collections.emptyList();
            waterMark = "";
            skipEditRoom = false;
            enabled = false;
            shareEnabled = false;
            shareTypes = Collections.emptyList();
            version = "";
            mailSubject = "";
            mailContent = "";
            hideLiveCamCategory = false;
            hiddenLiveCategories = Collections.emptyList();
            shopInfoUrl = "";
            webpageUrl = "";
            showColorNumber = false;
            captureButtonDeepLink = "";
            uiWebPage = false;
            uiWebPageZipUrl = "";
            coBrandingLogoUrl = "";
            sharedCollageResult = "";
            lastModified = 0L;
            detailButtonInMakeupCam = false;
            extraItems = Collections.emptyList();
            storeFilterEnabled = false;
            accessibilityUiEnabled = false;
            alwaysShowBrandWall = false;

            flushDelayInterval = 0L;

            webPageForGetPhotoUrl = "";
            s3Region = "";
            aiUserUploadUrl = "";

            makeupItemGuids = Collections.emptyList();

            cameraState = new TextButtonStyle();
            uiState = new CompareModeConfig();

            camera2ApiEnabled = false;
        }

        /**
         * Missing keys fall back to the org.json defaults: "" for strings, false for booleans and
         * 0 for numbers.
         */
        private ConsultationBrand(JSONObject json) {//构造
            title = json.optString("brandId");//获取title
            source = json.optString("url");//源
            premium = json.optBoolean("detailPage");
            fromDeepLink = json.optBoolean("showPerfect");
            sharable = json.optBoolean("showECLink");//展示状态
            hidden = json.optBoolean("luxury");
            origin = json.optString("makeupCamDeepLink");//获取相机Deeplink
            tryoutAvailable = json.optBoolean("enablePrintFunction");
            priority = json.optInt("idleSeconds");//获取闲置状态下的秒数
            actionUrl = json.optString("idleReturnLink");//获取闲置状态下的returnLink
            launchOnStart = json.optBoolean("qrcode");//获取二维码状态
            customers = parseCustomerList(json);
            waterMark = json.optString("waterMark");

            skipEditRoom = json.optBoolean("skipEditRoom");
            enabled = json.optBoolean("enterCollagePage");
            // The same array drives both the enabled flag and the type list. When the array is
            // absent, sharing is off even though shareTypes holds every type.
            final JSONArray shareTo = json.optJSONArray("shareTo");
            shareEnabled = hasShareTo(shareTo);
            shareTypes = parseShareTo(shareTo);

            version = json.optString("version");
            mailSubject = json.optString("mailSubject");
            mailContent = json.optString("mailContent");
            hideLiveCamCategory = json.optBoolean("hideLiveCamCategory");
            hiddenLiveCategories = parseHideLiveCamCategories(json);

            shopInfoUrl = json.optString("shopInfoURL");
            webpageUrl = json.optString("webpageURL");
            showColorNumber = json.optBoolean("showColorNumber");
            captureButtonDeepLink = json.optString("captureButtonDeepLink");
            uiWebPage = json.optBoolean("uiWebPage");
            uiWebPageZipUrl = json.optString("uiWebPageZipURL");
            coBrandingLogoUrl = json.optString("coBrandingLogoURL");
            sharedCollageResult = json.optString("sharedCollageResult");
            lastModified = json.optLong("lastModified");
            detailButtonInMakeupCam = json.optBoolean("detailButtonInMakeupCam", false);
            extraItems = parseExtraItems(json);
            testing = json.optBoolean("testing", false);
            flushDelayInterval = json.optLong("flushDelayInterval");

            webPageForGetPhotoUrl = json.optString("webPageForGetPhotoURL");
            s3Region = json.optString("s3Region");
            aiUserUploadUrl = json.optString("aiUserUploadURL");

            // A missing array makes parseMakeupItemGuids throw inside its own catch, so the brand
            // gets an empty GUID list.
            final JSONArray jsonArray = json.optJSONArray("makeupItemGUIDs");
            makeupItemGuids = parseMakeupItemGuids(jsonArray);

            // The order of these calls matters. Custom properties edit lists built above, such as
            // hiddenLiveCategories. Later calls overwrite fields such as cameraState.
            parseCustomProperties(json);

            uiState = CompareModeConfig.parse(json);

            parseFreeJson(json);

            parseExtraInfo(json);
        }

        /**
         * A missing "customerList" gives an empty list. A JSONException stops the loop and keeps
         * only the vendors parsed before it.
         */
        private static List<VendorInfo> parseCustomerList(JSONObject json) {
            final List<VendorInfo> customerList = new ArrayList<>();
            try {
                final JSONArray jsonArray = json.getJSONArray("customerList");
                for (int i = 0; i < jsonArray.length(); ++i) {
                        final JSONObject eachJson = (JSONObject) jsonArray.get(i);

                        VendorInfo vendorInfo = new VendorInfo.VendorInfoBuilder()
                                .withId(eachJson.optLong("customerId"))
                                .withName(eachJson.optString("imgURL")).build();
                        customerList.add(vendorInfo);
                    }
            } catch (JSONException ex) {
                Log.error("ConsultationModeUnit", "parseCustomerList exception", ex);
            }
            return customerList;
        }

        /**
         * This is true only for an array that exists and has at least one entry.
         */
        private static boolean hasShareTo(JSONArray shareTo) {//检测目标
            return shareTo != null && shareTo.length() > 0;
        }

        /**
         * Names not found in SHARE_TYPE_BY_NAME are dropped. A missing or empty array means every
         * known share type. A non-empty array whose names are all unknown gives an empty list.
         */
        private static List<ShareActionProvider.ShareActionType> parseShareTo(JSONArray shareTo) {//解析目标
            final List<ShareActionProvider.ShareActionType> shareToList = new ArrayList<>();
            try {
                final int length = shareTo != null ? shareTo.length() : 0;
                for (int i = 0; i < length; ++i) {
                    final String sharedTo = shareTo.getString(i);
                    final ShareActionProvider.ShareActionType shareType = SHARE_TYPE_BY_NAME.get(sharedTo);
                    if (shareType != null) {
                        shareToList.add(shareType);
                    }
                }

                // This runs only when the array had no entries, not when every entry was unknown.
                if (length == 0) {
                    shareToList.addAll(SHARE_TYPE_BY_NAME.values());
                }
            } catch (JSONException ex) {
                Log.error("ConsultationModeUnit", "parseShareTo exception", ex);
            }

            return shareToList;
        }

        /**
         * The result starts from EXTRA_CATEGORIES, so those categories are hidden even without
         * this key. Names found in LEGACY_CATEGORY_BY_NAME go into the liveCategories field
         * instead of the returned list. The same name is also looked up in CATEGORY_BY_NAME.
         */
        private List<LiveCategoryCtrl.LiveCategory> parseHideLiveCamCategories(JSONObject json) {//解析隐藏类别
            final JSONArray hideLiveCamCategoryItems = json.optJSONArray("hideLiveCamCategoryItems");
            final List<LiveCategoryCtrl.LiveCategory> categories = new ArrayList<>(EXTRA_CATEGORIES);

            try {
                final int length = hideLiveCamCategoryItems != null ? hideLiveCamCategoryItems.length() : 0;
                for (int i = 0; i < length; ++i) {
                    final String name = hideLiveCamCategoryItems.getString(i);
                    if (!TextUtils.isEmpty(name)) {
                        final LiveCategoryCtrl.LiveCategory legacyCategory = LEGACY_CATEGORY_BY_NAME.get(name);
                        if (legacyCategory != null) {
                            liveCategories.add(legacyCategory);
                        }
                    }
                    final LiveCategoryCtrl.LiveCategory category = CATEGORY_BY_NAME.get(name);

                    if (category != null) {
                        categories.add(category);
                    }
                }
            } catch (JSONException ex) {
                Log.error("ConsultationModeUnit", "parseHideLiveCamCategoryItems exception", ex);
            }
            return categories;
        }

        /**
         * A null array or any failure is logged, and whatever was collected so far is returned.
         */
        private static List<String> parseMakeupItemGuids(JSONArray  jsonArray) {//解析妆容
            final List<String> result = new ArrayList<>();
            try {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String ids = jsonArray.optString(i);
                        result.add(ids);
                    }
            } catch (Throwable ex) {
                Log.error("ConsultationModeUnit", "parseMakeupItemGUIDs exception", ex);
            }
            return result;
        }

        /**
         * Entries are handled in array order. If the same name appears more than once, the later
         * entry wins.
         */
        private void parseCustomProperties(JSONObject json) {//设置属性
            final JSONArray properties = json.optJSONArray("customProperties");
            final int length = properties != null ? properties.length() : 0;
            for (int i = 0; i < length; ++i) {
                try {
                    final JSONObject property = properties.getJSONObject(i);

                    parseCustomProperty(property);
                } catch (JSONException ex) {
                    Log.error("ConsultationModeUnit", "parseCustomProperties exception", ex);
                    // stop at the first malformed property
                    break;
                }
            }
        }

        /**
         * Properties with an empty or missing name are ignored, and so are names with no matching
         * case.
         */
        private void parseCustomProperty(JSONObject property) {
            final String name = property.optString("name");
            if (TextUtils.isEmpty(name)) {
                return;
            }

            switch (name) {
                case "hairColorCamIsShowIcon":
                    dirty = property.optBoolean("value");
                    break;
                case "isAlwaysShowBrandWall":
                    alwaysShowBrandWall = property.optBoolean("value");
                    break;
                case "brandWallStyle":
                    // If the property has no value, brandWallStyle falls back to 2.
                    pageSize = property.optInt("value", 2);
                    break;
                case "parameterOfECLink":
                    pageSubtitle = property.optString("value");
                    break;
                case "isTrialBrandID":
                    trialBrand = property.optBoolean("value");
                    break;
                case "isDisableFlipCamBtn":
                    flipped = property.optBoolean("value");
                    break;
                case "expiredPageURL":
                    shareText = property.optString("value");
                    break;
                case "purQRwithStoreInfoURL":
                    subtitle = property.optString("value");
                    break;
                case "isUseCamera2API":
                    camera2ApiEnabled = property.optBoolean("value");
                    break;
                case "beautifySettingIsEnableSkinSmooth":
                    recordingEnabled = property.optBoolean("value");
                    break;
                case "beautifySettingCameraTimer":
                    offset = parseCameraTimer(property.optString("value"));
                    break;
                case "beautifySettingSkinSmootherIntensity":
                    quality = property.optInt("value");
                    break;
                case "virtualTryonFilterURL":
                    lookTitle = property.optString("value");
                    break;
                case "beautifySettingFaceReShape":
                    // When the property has no value, -1000 is stored. This is the same default as
                    // the eye-enlarger setting below.
                    cropX = property.optInt("value", -1000);
                    break;
                case "beautifySettingEyeEnlarger":
                    cropY = property.optInt("value", -1000);
                    break;
                case "isEnableStoreFilter":
                    storeFilterEnabled = property.optBoolean("value");
                    break;
                case "removeAutoApplyByCategory":
                    selectedIds = Arrays.asList(property.optString("value").split(","));
                    break;
                case "enableKissTryCategoryItems":
                    excludedIds = Arrays.asList(property.optString("value").split(","));
                    break;
                case "isHideBeautifySetting":
                    showGrid = property.optBoolean("value");
                    break;
                case "testIdAfterDaysShowWatermark":
                    retryCount = property.optInt("value");
                    break;
                case "enableProductNameTwoRow":
                    pendingIds = Arrays.asList(property.optString("value").split(","));
                    break;
                case "printSize":
                    final String value = property.optString("value");
                    parsePrintSize(value);
                    break;
                case "sharedCollageResultOrientation":
                    // A missing value keeps the "Portrait" orientation that the field starts with.
                    collageOrientation = property.optString("value", "Portrait");
                    break;
                case "printBorderArea":
                    faceBounds = parsePrintBorderArea(property.optString("value"));
                    break;
                // This case removes entries from hiddenLiveCategories, so it depends on the
                // constructor assigning that list before parseCustomProperties runs. Names not in
                // CATEGORY_BY_NAME are skipped, and any failure is reported and leaves the list as
                // it was.
                case "showLiveCamCategoryItems":
                    try {
                        List<String> showList = Arrays.asList(property.optString("value").split(","));
                            if (CollectionUtils.isEmpty(showList)) {
                                break;
                            }
                            for (int i = 0; i < showList.size(); i++) {
                            String s = showList.get(i);
                            LiveCategoryCtrl.LiveCategory liveCategory = CATEGORY_BY_NAME.get(s);
                            if (liveCategory != null) {
                                hiddenLiveCategories.remove(liveCategory);
                            }
                        }
                    } catch (Throwable ex) {
                        Log.report("ConsultationModeUnit","" +ex);
                    }
                    break;
                case "toleranceTime":
                    faceCount = property.optInt("value");
                    break;
                case "photoOnSrvDays":
                    mode = property.optInt("value");
                    break;
                case "isEnableAccessibilityUI":
                    accessibilityUiEnabled = property.optBoolean("value");
                    break;
                case "ymkOrientation":
                    selectedLook = property.optString("value");
                    break;
                case "isEnableColorChips":
                    autoSave = property.optBoolean("value");
                    break;
                case "isEnableFacialRecognition":
                    facialRecognitionEnabled = property.optBoolean("value");
                    break;
                case "uiModeForEyebrowMakeupCam":
                    searchQuery = property.optString("value");
                    break;
            }
        }

        /**
         * Only a value with exactly one 'x' or 'X' separator is applied. "4x6" sets width 4 and
         * height 6, while "4x6x8" or "46" leave both unchanged.
         */
        private void parsePrintSize(String value) {
            if (TextUtils.isEmpty(value)) {
                return;
            }

            final String[] sizes = value.split("[xX]");
            if (sizes.length == 2) {
                width = NumberUtils.parseInt(sizes[0].trim());
                height = NumberUtils.parseInt(sizes[1].trim());
            }
        }

        private static int parseCameraTimer(String timerValue) {
            if (TextUtils.isEmpty(timerValue) || "off".equalsIgnoreCase(timerValue)) {
                return 0;
            }

            // Every non-digit run is stripped before parsing, so "5s" and "5 sec" both become 5.
            // "off", empty text, a digitless value and any number not in CameraCtrl.TIMER_OPTIONS
            // all give 0.
            final String timerInSeconds = timerValue.replaceAll("\\D+", "");
            final int timerValueInt = NumberUtils.parseInt(timerInSeconds, 0);

            if (!CameraCtrl.TIMER_OPTIONS.contains(timerValueInt)) {
                return 0;
            }

            return timerValueInt;
        }

        /**
         * Up to four comma-separated integers are read. Missing entries stay 0 and entries past
         * the fourth are ignored. For "10,20,30,40" the result is Rect(left 40, top 10, right 30,
         * bottom 20).
         */
        private static Rect parsePrintBorderArea(String value) {
            if (TextUtils.isEmpty(value)) {
                return new Rect();
            }

            final Integer[] values = new Integer[4];
            Arrays.fill(values, 0);

            final List<String> borderAreas = Arrays.asList(value.split(","));

            // The loop bound is min(entries, 4), so a longer list cannot index past values.
            for (int i = 0, length = borderAreas.size() > values.length ? values.length : borderAreas.size(); i < length; ++i) {
                values[i] = NumberUtils.parseInt(borderAreas.get(i).trim());
            }

            // values are given as top, bottom, right, left
            return new Rect(values[3], values[0], values[2], values[1]);
        }

        /**
         * Without a "freeJSON" object the whole block is skipped, and every field it sets keeps
         * its prior value.
         */
        private void parseFreeJson(JSONObject json) {
            try {
                final JSONObject freeJson = json.getJSONObject("freeJSON");
                lookButtons = parseLookButtons(freeJson);
                lastLookId = freeJson.optString("chooseGuideWebpageURL");
                lookUrl = freeJson.optString("itemPurchaseRedirect");

                tags = parseCollagesList(freeJson);
                collageItems = parseCollageItems(freeJson);
                guidItems = parseItemSetList(freeJson);

                final String aiRecommend = freeJson.optString("aiRecommend");
                // aiRecommendEnabled has to be set before the next statement, which picks between
                // a default config and a parsed one based on it.
                this.aiRecommendEnabled = !TextUtils.isEmpty(aiRecommend);

                aiRecommendConfig = !aiRecommendEnabled ? new CaptureButtonConfig() :
                        GsonHolder.GSON.fromJson(aiRecommend, CaptureButtonConfig.class);

                hasTryout = parseTryout(freeJson);
                parseSkinCare(freeJson);
                parseBrandWall(freeJson);

                final String jsonCameraBtn = freeJson.optString("customCameraBtn");
                cameraState = TextUtils.isEmpty(jsonCameraBtn) ? new TextButtonStyle() :
                        GsonHolder.GSON.fromJson(jsonCameraBtn, TextButtonStyle.class);
                final String jsonShadeSetting = freeJson.optString("shadeFinder");
                // An empty "shadeFinder" string uses DEFAULT_SETTINGS instead of parsing.
                fallbackState = TextUtils.isEmpty(jsonShadeSetting) ? DEFAULT_SETTINGS : GsonHolder.GSON.fromJson(jsonShadeSetting, StatusMonitor.class);
            } catch (JSONException ex) {
                Log.error("ConsultationModeUnit", "parseFreeJson exception", ex);
            }
        }

        /**
         * An empty or missing "extraInfo" gives a default ShadeFinderConfig with an empty mapping.
         */
        private void parseExtraInfo(JSONObject json) {
            final String jsonShadeFinder = json.optString("extraInfo");
            shadeFinder = TextUtils.isEmpty(jsonShadeFinder) ? new ShadeFinderConfig() :
                    GsonHolder.GSON.fromJson(jsonShadeFinder, ShadeFinderConfig.class);
        }

        /**
         * When "brandWall" or "cmsIdList" is missing, the exception is logged and timestamps keeps
         * its previous value.
         */
        private void parseBrandWall(JSONObject freeJson) {
            try {
                List<Long> timestamps = new ArrayList<>();
                final JSONObject brandWall = freeJson.optJSONObject("brandWall");
                final JSONArray jsonArray = brandWall.optJSONArray("cmsIdList");
                for (int i = 0; i < jsonArray.length(); i++) {
                    timestamps.add(jsonArray.optLong(i));
                }
                this.timestamps = timestamps;
            } catch (Throwable ex) {
                Log.error("ConsultationModeUnit", "parseBrandWall exception", ex);
            }
        }

        /**
         * A missing "skinCare" object leaves hideSkinAge unchanged.
         */
        private void parseSkinCare(JSONObject freeJson) {
            try {
                final JSONObject skinCareJson = freeJson.getJSONObject("skinCare");
                hideSkinAge = skinCareJson.optBoolean("isHideSkinAge");
            } catch (JSONException ex) {
                Log.error("ConsultationModeUnit", "parseSkinCare exception", ex);
            }
        }

        /**
         * Empty or missing URLs are skipped, so every returned entry is non-empty.
         */
        private static List<String> parseCollagesList(JSONObject json) {
            final List<String> collageList = new ArrayList<>();
            final JSONArray collagesList = json.optJSONArray("collagesList");
            if (collagesList != null) {
                for (int i = 0; i < collagesList.length(); ++i) {
                    final String url = collagesList.optString(i);
                    if (!TextUtils.isEmpty(url)) {
                        collageList.add(url);
                    }
                }
            }

            return collageList;
        }


        /**
         * A single unreadable entry makes the whole result empty, not just skips that entry. A
         * missing array also gives an empty list.
         */
        private static List<GuidHolder> parseItemSetList(JSONObject freeJson) {
            final JSONArray itemSetList = freeJson.optJSONArray("itemSetList");
            if (itemSetList == null) {
                return Collections.emptyList();
            }

            final List<GuidHolder> guidItems = new ArrayList<>();
            for (int i = 0; i < itemSetList.length(); ++i) {
                try {
                    final JSONObject itemSet = itemSetList.getJSONObject(i);
                    final GuidHolder guidItem = new GuidHolder(itemSet);

                    guidItems.add(guidItem);
                } catch (Throwable ex) {
                    return Collections.emptyList();
                }
            }

            return guidItems;
        }
    }
    public static class LookButtonInfo {
        private final String guid;//id
        private final String lookButtonType;//style
        private final String lookButtonLink;//link
        private final String promotionButtonThumbnail;//推广按钮
        private final String promotionButtonLink;//推广链接

        LookButtonInfo(JSONObject json) {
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

        /**
         * This returns a read-only view, so callers cannot change guidList through it.
         */
        public List<String> getGuidList() {
            return Collections.unmodifiableList(guidList);
        }
    }

    @ConsultationAnnotation
    public static final class LocalizedCaption {
        private final String lang;//语言
        private final String text;//文字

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

}
