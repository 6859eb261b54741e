package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;
import android.graphics.Color;
import android.text.TextUtils;
import com.google.gson.annotations.SerializedName;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionEndEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionStartEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCategoryCtrl;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ConsultationModeHelper;
import com.pf.common.utility.IdParser;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.ResourceUtils;

import io.reactivex.e_2;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationModeUnit {

    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static volatile int consultationState = 1;

    /**
     * Tracks one analytics session at a time; a start time of 0 means no session is open.
     */
    public static final class SessionTimer {
        public static void start() {
            // Repeated start() calls while a session is open do nothing, so only one start event
            // goes out per session.
            if (SessionStartEvent.getStartTime() == 0L) {
                // Both clocks are recorded before the start event is sent.
                SessionStartEvent.setStartTime(System.currentTimeMillis());
                SessionStartEvent.setStartNanoTime(System.nanoTime());
                new SessionStartEvent().send();
            }
        }

        public static void stop() {
            // stop() without an open session sends nothing, so an end event is never sent without
            // a matching start.
            if (SessionStartEvent.getStartTime() > 0L) {
                // The end event is sent while the start times are still set. They are cleared only
                // afterwards, which lets the next start() open a new session.
                new SessionEndEvent().send();
                SessionStartEvent.setStartTime(0L);
                SessionStartEvent.setStartNanoTime(0L);
            }
        }
    }

    public static final class ConsultationConfig {

        private final boolean enabled;
        private final boolean loggingEnabled;
        private final boolean testBed;
        private final boolean debugEnabled;

        /**
         * Copies the builder's values. Flags never set on the builder stay false, so an empty
         * builder yields a disabled, production, non-debug config.
         */
        private ConsultationConfig(ConfigBuilder builder) {
            this.enabled = builder.enabled;
            this.loggingEnabled = builder.loggingEnabled;
            this.testBed = builder.testBed;
            this.debugEnabled = builder.debugEnabled;
        }

        private boolean isEnabled() {
            return enabled;
        }

        private boolean isLoggingEnabled() {
            return this.loggingEnabled;
        }

        private Server getServer() {
            // The test-bed flag alone picks the server. When it is false the production server is
            // used.
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean getForceRefresh() {
            // The debug flag doubles as the force-refresh switch.
            return this.debugEnabled;
        }

        public static final class ConfigBuilder {
            private boolean enabled;
            private boolean loggingEnabled;
            private boolean testBed;
            private boolean debugEnabled;

            public ConfigBuilder setEnabled(boolean enabledValue) {
                this.enabled = enabledValue;
                return this;
            }

            public ConfigBuilder setLoggingEnabled(boolean loggingEnabledValue) {
                this.loggingEnabled = loggingEnabledValue;
                return this;
            }

            public ConfigBuilder setTestBed(boolean testBedValue) {
                this.testBed = testBedValue;
                return this;
            }

            public ConfigBuilder debugEnabled(boolean debugEnabledValue) {
                this.debugEnabled = debugEnabledValue;
                return this;
            }

            public ConsultationConfig build() {
                return new ConsultationConfig(this);
            }
        }
    }

    private static final class GuidHolder {

        private final String guid;

        private GuidHolder(JSONObject brandJson) {
            this.guid = brandJson.optString("guid");
        }

        public String getGuid() {
            return this.guid;
        }
    }

    @ConsultationAnnotation
    public static final class TextButtonStyle {
        // Placeholder meaning that no text button was configured
        private static final TextButtonStyle.TextButtonData EMPTY_TEXT_BUTTON = new TextButtonStyle.TextButtonData();
        private final TextButtonStyle.TextButtonData textBtn = EMPTY_TEXT_BUTTON;

        private TextButtonStyle() {}

        /**
         * True only when a real button was configured and it has text for the current consultation
         * locale.
         */
        public boolean hasText() {
            return this.textBtn != null
                    && this.textBtn != EMPTY_TEXT_BUTTON
                    && !TextUtils.isEmpty(this.getText());
        }

        public int getTextColor() {
            return this.parseColorOrDefault(this.textBtn.textColor, Color.TRANSPARENT);
        }

        public int getBgColor() {
            return this.parseColorOrDefault(this.textBtn.bgColor, Color.TRANSPARENT);
        }

        public String getText() {
            String consultationKey = ConsultationModeHelper.getConsultationKey();
            return this.textBtn.getLocalizedText(consultationKey);
        }

        /**
         * An empty, null or malformed colour string, such as "" or "blue-ish", falls back to the
         * default instead of throwing.
         */
        private int parseColorOrDefault(String colorStr, int defaultColor) {
            try {
                return Color.parseColor(colorStr);
            } catch (Throwable expt) {
                return defaultColor;
            }
        }

        @ConsultationAnnotation
        static final class TextButtonData {
            private final String bgColor;
            private final String textColor;
            private final List<LocalizedLabel> textList;

            private TextButtonData() {
                this.bgColor = "";
                this.textColor = "";
                this.textList = Collections.emptyList();
            }

            /**
             * The first entry whose language matches the locale's language wins, and the country
             * part is ignored. With no match, or an empty list, the result is "".
             */
            private String getLocalizedText(String key) {
                if (!CollectionUtils.isEmpty(this.textList)) {
                    final Locale locale = IdParser.parseLocale(key);
                    for (LocalizedLabel localizedLabel : this.textList) {
                        if (localizedLabel != null) {
                            if (TextUtils.equals(locale.getLanguage(), localizedLabel.lang)) {
                                return localizedLabel.text;
                            }
                        }
                    }
                }
                return "";
            }
        }

        @ConsultationAnnotation
        static final class LocalizedLabel {
            /**
             * These final fields default to "" here. Gson fills them from JSON through the no-arg
             * constructor, so absent keys keep "".
             */
            private final String text;
            private final String lang;

            private LocalizedLabel() {
                this.lang = "";
                this.text = "";
            }
        }
    }

    private static final class CollageItem {

        private final String guid;
        private final String itemType;

        private boolean isCollage() {
            return TextUtils.equals("Collages", this.itemType);
        }

        private CollageItem(JSONObject obj) {
            this.guid = obj.optString("guid");
            this.itemType = obj.optString("itemType");
        }
    }

    public static class LookButtonInfo {

        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        public String getGuid() {
            return this.guid;
        }

        public String getLookButtonType() {
            return this.lookButtonType;
        }

        public String getLookButtonLink() {
            return this.lookButtonLink;
        }

        public String getPromotionButtonThumbnail() {
            return this.promotionButtonThumbnail;
        }

        public String getPromotionButtonLink() {
            return this.promotionButtonLink;
        }

        LookButtonInfo(JSONObject obj) {
            this.guid = obj.optString("guid");
            this.lookButtonType = obj.optString("lookButtonType");
            this.lookButtonLink = obj.optString("lookButtonLink");
            this.promotionButtonThumbnail = obj.optString("promotionButtonThumbnail");
            this.promotionButtonLink = obj.optString("promotionButtonLink");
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

    @ConsultationAnnotation
    public static final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping;

        private ShadeFinderConfig() {
            this.shadeFinderMapping = Collections.emptyMap();
        }
    }

    @ConsultationAnnotation
    public static final class BrandSelection {

        private final String type;
        private final List<String> guidList;

        /**
         * The no-arg constructor supplies defaults that Gson keeps for keys missing from the JSON.
         */
        public BrandSelection() {
            this.type = "";
            this.guidList = Collections.emptyList();
        }

        public String getType() {
            return this.type;
        }

        public List<String> getGuidList() {
            // The caller gets a read-only view and cannot change the stored list through it.
            return Collections.unmodifiableList(this.guidList);
        }
    }

    @ConsultationAnnotation
    public static final class CaptureButtonConfig {
        private final String captureBtnStyle;
        private final List<LocalizedCaption> captureBtnText;
        private final List<BrandSelection> patternList;

        public List<BrandSelection> getPatterns() {
            // Read-only view of the patterns. An absent "patternList" key gives an empty list.
            return Collections.unmodifiableList(this.patternList);
        }

        public CaptureButtonConfig() {
            this.patternList = Collections.emptyList();
            this.captureBtnStyle = "";
            this.captureBtnText = Collections.emptyList();
        }

        /**
         * The style must be exactly "text", case-sensitive. getCaptureButtonText() falls back to a
         * bundled string, so the text check fails only if that string is empty too.
         */
        public boolean hasTextCaptureButton() {
            return ("text".equals(this.captureBtnStyle)) && !TextUtils.isEmpty(this.getCaptureButtonText());
        }

        public String getCaptureButtonText() {
            String consultationKey = ConsultationModeHelper.getConsultationKey();
            if (!CollectionUtils.isEmpty(this.captureBtnText)) {
                final Locale locale = IdParser.parseLocale(consultationKey);
                for (LocalizedCaption localizedCaption : this.captureBtnText) {
                    // Entries with empty text are skipped, so a later entry in the same language
                    // can still be used.
                    if (localizedCaption != null
                            && TextUtils.equals(locale.getLanguage(), localizedCaption.lang)
                            && !TextUtils.isEmpty(localizedCaption.text)) {
                        return localizedCaption.text;
                    }
                }
            }

            // With no usable localized caption, the bundled "see product details" string is shown.
            return ResourceUtils.getString(R.string.ai_recommend_see_product_details);
        }
    }

    private static final class BrandStatusResult {

        private final int count;
        private final List<e_2> items;

        private BrandStatusResult(int brandCount, List<e_2> brands) {
            this.count = brandCount;
            // A null list fails here at construction, so items is never null afterwards.
            this.items = Objects.requireNonNull(brands);
        }
    }

    @ConsultationAnnotation
    public static final class LocalizedCaption {
        private final String lang;
        private final String text;

        private LocalizedCaption() {
            this.lang = "";
            this.text = "";
        }
    }

    @ConsultationAnnotation
    public static final class ConsultationSettings {

        public final boolean isEnableSurveyForm;
        public final String enableSurveyForm;
        public final boolean isEnableDetectSkinToneInLiveCam;
        public final boolean isDisableCaptureBtnWOMakeupEffect;
        public final String captureBtnStyle;
        private final List<LocalizedCaption> captureBtnText;
        public final boolean isDisableFlipCamBtn;
        public final boolean isHideBeautifySetting;
        private final String beautifySettingCameraTimer;
        public final boolean beautifySettingIsEnableSkinSmooth;
        public final int beautifySettingFaceReShape;
        public final int beautifySettingEyeEnlarger;
        public final int beautifySettingSkinSmootherIntensity;
        public final boolean hideLiveCamCategory;
        private final List<String> hideLiveCamCategoryItems;
        public final boolean isHideEffectPanelBtn;
        public final boolean isRemoveCategoryName;
        public final boolean skipEditRoom;
        public final int toleranceTime;
        public final boolean isEnableCompareMode;
        /**
         * The JSON keys contain an underscore, so they are mapped explicitly to the camel-case
         * field names.
         */
        @SerializedName(value = "compareMode_EffectArea")
        public final String compareModeEffectArea;
        public final boolean isEnableCompareModeDefault;
        @SerializedName(value = "compareMode_Location")
        public final String compareModeLocation;
        @SerializedName(value = "compareMode_Text")
        public final String compareModeText;
        public final boolean isHideFlashLightBtn;
        public final String sharedCollageResult;
        public final String getPhotoTitle;
        public final String getPhotoBody;
        private final List<Object> getPhotoEmail;
        private final String printSize;
        public final String printBorderArea;
        private final String photoOnSrvDays;
        private final List<Object> customApplyLook;

        /**
         * A null or non-numeric value such as "7d" gives 0, the same as the "0" default.
         */
        public int getPhotoOnSrvDays() {

            try {
                return Integer.parseInt(this.photoOnSrvDays);
            } catch (NumberFormatException expt) {
                return 0;
            }
        }


        /**
         * printSize is "<width>x<height>", with x or X as the separator. For example "4x6" gives
         * width 4 and "4X6" also works.
         */
        public int getPrintWidth() {
            if (TextUtils.isEmpty(this.printSize)) {
                return 0;
            }

            // split() drops trailing empty parts, so "4x" yields one part and gives 0.
            String[] sizes = this.printSize.split("[xX]");

            // Anything other than exactly two parts, such as "4x6x8" or "46", gives 0.
            if (sizes.length != 2) {
                return 0;
            } else {
                return NumberUtils.parseInt(sizes[0].trim());
            }
        }

        /**
         * Same parsing as getPrintWidth(). "4x6" gives height 6.
         */
        public int getPrintHeight() {
            if (TextUtils.isEmpty(this.printSize)) {
                return 0;
            }

            String[] sizes = this.printSize.split("[xX]");

            if (sizes.length != 2) {
                return 0;
            } else {
                return NumberUtils.parseInt(sizes[1].trim());
            }
        }

        /**
         * Returns 0 for an empty value or "off" in any case. Otherwise all digits are kept and
         * joined, so "3s" gives 3 and "10 sec" gives 10.
         */
        private int getCameraTimerSeconds() {
            if (!TextUtils.isEmpty(this.beautifySettingCameraTimer)
                    && !"off".equalsIgnoreCase(this.beautifySettingCameraTimer)) {
                // Every non-digit run is removed, so "1a2" becomes 12, not 1.
                String secondsStr = this.beautifySettingCameraTimer.replaceAll("\\D+", "");
                int seconds = NumberUtils.parseInt(secondsStr, 0);
                // Only timer values the camera supports are accepted
                return !CameraCtrl.SUPPORTED_TIMER_SECONDS.contains(seconds) ? 0 : seconds;
            } else {
                return 0;
            }
        }

        /**
         * Starts from the extra categories that are always included, then appends the categories
         * named in the hide list. Unknown or empty names are skipped, and duplicates are not
         * removed.
         */
        private List<LiveCategoryCtrl.LiveCategory> getVisibleLiveCategories() {
            // A fresh copy is made so that appending never changes the shared table.
            final List<LiveCategoryCtrl.LiveCategory> visibleCategories = new ArrayList<>(LiveCategoryTables.EXTRA_CATEGORIES);
            int itemCount = CollectionUtils.isEmpty(this.hideLiveCamCategoryItems) ? 0 : this.hideLiveCamCategoryItems.size();
            for (int i = 0; i < itemCount; ++i) {
                final String itemName = this.hideLiveCamCategoryItems.get(i);
                if (TextUtils.isEmpty(itemName)) {
                    continue;
                }
                final LiveCategoryCtrl.LiveCategory brandCategory = (LiveCategoryCtrl.LiveCategory) LiveCategoryTables.CATEGORY_BY_NAME.get(itemName);
                if (brandCategory != null) {
                    visibleCategories.add(brandCategory);
                }
            }
            return visibleCategories;
        }

        /**
         * Like getVisibleLiveCategories(), but names are resolved through the legacy table and
         * nothing is included by default. An empty or missing list gives an empty result.
         */
        private List<LiveCategoryCtrl.LiveCategory> getHiddenLiveCategories() {
            final List<LiveCategoryCtrl.LiveCategory> hiddenCategories = new ArrayList<>();
            int itemCount = CollectionUtils.isEmpty(this.hideLiveCamCategoryItems) ? 0 : this.hideLiveCamCategoryItems.size();
            for (int i = 0; i < itemCount; ++i) {
                final String itemName = this.hideLiveCamCategoryItems.get(i);
                if (TextUtils.isEmpty(itemName)) {
                    continue;
                }
                final LiveCategoryCtrl.LiveCategory brandCategory = (LiveCategoryCtrl.LiveCategory) LiveCategoryTables.LEGACY_CATEGORY_BY_NAME.get(itemName);
                if (brandCategory != null) {
                    hiddenCategories.add(brandCategory);
                }
            }
            return hiddenCategories;
        }

        /**
         * Defaults used for keys the JSON omits. Compare-mode placement falls back to the same
         * defaults as CompareModeConfig.
         */
        public ConsultationSettings() {
            this.isEnableSurveyForm = false;
            this.enableSurveyForm = "";
            this.isEnableDetectSkinToneInLiveCam = false;
            this.isDisableCaptureBtnWOMakeupEffect = false;
            this.captureBtnStyle = "";
            this.captureBtnText = Collections.emptyList();
            this.isDisableFlipCamBtn = false;
            this.isHideBeautifySetting = false;
            this.beautifySettingCameraTimer = "";
            this.beautifySettingIsEnableSkinSmooth = false;
            this.beautifySettingFaceReShape = 0;
            this.beautifySettingEyeEnlarger = 0;
            this.beautifySettingSkinSmootherIntensity = 0;
            this.hideLiveCamCategory = false;
            this.hideLiveCamCategoryItems = Collections.emptyList();
            this.isHideEffectPanelBtn = false;
            this.isRemoveCategoryName = false;
            this.skipEditRoom = false;
            this.toleranceTime = 0;
            this.isEnableCompareMode = false;
            this.compareModeEffectArea = CompareModeConfig.defaultEffectArea;
            this.isEnableCompareModeDefault = false;
            this.compareModeLocation = CompareModeConfig.defaultLocation;
            this.compareModeText = "";
            this.isHideFlashLightBtn = false;
            this.sharedCollageResult = "";
            this.getPhotoTitle = "";
            this.getPhotoBody = "";
            this.getPhotoEmail = Collections.emptyList();
            this.printSize = "";
            this.printBorderArea = "";
            // Kept as a string "0" so that getPhotoOnSrvDays() returns 0 when the key is absent.
            this.photoOnSrvDays = "0";
            this.customApplyLook = Collections.emptyList();
        }
    }

    public static final class CompareModeConfig {

        public static String directionLeft = "left";
        public static String directionRight = "right";
        /**
         * Copied from directionRight when the class is initialised. Later reassigning
         * directionRight does not change this default.
         */
        public static String defaultEffectArea = directionRight;
        public static String directionUp = "up";
        public static String directionDown = "down";
        /**
         * Copied from directionDown when the class is initialised, in the same way as
         * defaultEffectArea.
         */
        public static String defaultLocation = directionDown;

        private boolean compareModeEnabled;
        private String effectArea = defaultEffectArea;
        private String compareText = "";
        private String location = defaultLocation;
        private List<String> compareCategories = Collections.emptyList();

        private CompareModeConfig() {}

        String getText() {
            return this.compareText;
        }

        boolean isLocationUp() {
            return directionUp.equals(this.location);
        }

        /**
         * Reads the "customProperties" array of name/value objects. Properties with an unknown or
         * empty name are ignored. A name that appears twice keeps its last value.
         */
        static CompareModeConfig parse(JSONObject jsonObject) {
            final CompareModeConfig config = new CompareModeConfig();
            try {
                // A missing array leaves every setting at its default.
                final JSONArray customPropertiesJson = jsonObject.optJSONArray("customProperties");
                int propertyCount = customPropertiesJson != null ? customPropertiesJson.length() : 0;
                for (int i = 0; i < propertyCount; ++i) {
                    // A non-object element throws here and ends the whole loop. Settings parsed
                    // before it are kept, and the ones after it stay at their defaults.
                    final JSONObject propertyJson = customPropertiesJson.getJSONObject(i);
                    final String name = propertyJson.optString("name");
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }
                    switch (name) {
                        case "isEnableCompareMode": {
                            // A missing or non-boolean value reads as false.
                            config.compareModeEnabled = propertyJson.optBoolean("value");
                            break;
                        }
                        case "turnOnComparedModeCategory": {
                            // Values are split on commas without trimming, so "lip, eye" yields
                            // "lip" and " eye". An empty value yields a list holding one empty
                            // string.
                            config.compareCategories = Arrays.asList(propertyJson.optString("value").split(","));
                            break;
                        }
                        case "compareMode_EffectArea": {
                            config.effectArea = propertyJson.optString("value");
                            // Only "left" or "right" are accepted. Any other value, including one
                            // in a different case, falls back to the default.
                            if (!directionLeft.equals(config.effectArea) && !directionRight.equals(config.effectArea)) {
                                config.effectArea = defaultEffectArea;
                            }
                            break;
                        }
                        case "compareMode_Location": {
                            config.location = propertyJson.optString("value");
                            // Only "up" or "down" are accepted. Any other value falls back to the
                            // default.
                            if (!directionUp.equals(config.location) && !directionDown.equals(config.location)) {
                                config.location = defaultLocation;
                            }
                            break;
                        }
                        case "compareMode_Text": {
                            config.compareText = propertyJson.optString("value");
                            // Keeps compareText non-null so that getText() never returns null.
                            if (TextUtils.isEmpty(config.compareText)) {
                                config.compareText = "";
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            } catch (JSONException exception) {
                // A parse failure is logged and not rethrown, so callers always get a config.
                Log.error("ConsultationModeUnit", "parseCustomProperties exception", exception);
            }
            return config;
        }
    }
}
