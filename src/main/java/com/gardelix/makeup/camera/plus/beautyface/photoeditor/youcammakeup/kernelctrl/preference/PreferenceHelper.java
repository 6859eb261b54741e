/*
 * Wraps the single SharedPreferences file YMK_Preference that holds the app's general settings.
 * CameraPreferences, EventPreferenceHelper and PreferenceStore open the same file through the
 * package-visible prefs(), so every key written anywhere in the package shares one namespace.
 * Typed static getters pass a key and a default straight to the platform store. Each setter opens
 * its own editor and applies it, so the value is visible in memory at once and reaches disk in the
 * background. Lists are stored as one string joined by newlines. Most feature accessors are thin
 * pairs over a fixed key, and some append a user, mode, ad unit or category id to it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.abtest.ABTestController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.PhotoQuality;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCategoryCtrl;
import com.pf.common.AppContext;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's general preferences (camera, editor, banners, prompts...), kept in one
 * SharedPreferences file.
 */
public final class PreferenceHelper {

    /**
     * Renaming this opens a different, empty file, and every stored value would read as its
     * getter's default.
     */
    private static final String PREF_NAME = "YMK_Preference";
    /**
     * List items must not contain this character. Otherwise a stored item splits into several
     * items when it is read back.
     */
    private static final String SEPARATOR = "\n";
    /**
     * Only removeKeys needs this instance; every other member is static.
     */
    private static final PreferenceHelper INSTANCE = new PreferenceHelper();

    private PreferenceHelper() {
    }

    public static PreferenceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The file is looked up on each call rather than held in a field. Every accessor in this
     * package therefore depends on AppContext.getContext() being available when it runs.
     */
    static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * All removals go through one editor and one apply, so they become visible together. Absent
     * keys are ignored, and an empty iterable still applies an empty edit.
     */
    public void removeKeys(Iterable<String> keys) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    public static void clearAll() {
        // Empties the whole shared file, including the keys that CameraPreferences,
        // EventPreferenceHelper and PreferenceStore read. Camera auto-open, event handling and
        // restricted mode all fall back to their defaults.
        prefs().edit().clear().apply();
    }

    // --- plain values ---

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void setInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /**
     * Reads, adds one and writes back in two separate steps, then returns the new value. With
     * nothing stored it starts from def, so def 0 gives 1 on the first call.
     */
    public static int increaseInt(String key, int def) {
        int value = getInt(key, def) + 1;
        setInt(key, value);
        return value;
    }

    public static long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static float getFloat(String key, float def) {
        return prefs().getFloat(key, def);
    }

    public static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    private static List<String> getList(String key) {
        String value = getString(key, "");
        // An absent or empty value gives a new empty list rather than a list holding one empty
        // item. String.split drops trailing empty items, so a stored ["a", ""] comes back as
        // ["a"], while ["a", "", "b"] survives intact. The result is a fresh ArrayList that
        // callers may change without touching the store.
        return TextUtils.isEmpty(value) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split(SEPARATOR)));
    }

    private static void putList(String key, Collection<String> values) {
        // Null and an empty collection are both stored as the empty string. getList reads that
        // back as an empty list, and it does the same for a list holding only one empty item.
        putString(key, values == null ? "" : TextUtils.join(SEPARATOR, values));
    }

    // --- init, notices, launch ---

    /** The image URL of the free-trial promotion dialog; empty when there is no promotion. */
    public static String getFreeTrialPromotionImageUrl() {
        return getString("FREE_TRIAL_PROMOTION_IMAGE_URL", "");
    }

    public static String getInitResponseJson() {
        return getString("INIT_RESPONSE_JSON", "");
    }

    public static void setInitResponseJson(String json) {
        putString("INIT_RESPONSE_JSON", json);
    }

    public static long getNoticeTimestamp(long def) {
        return getLong("NOTICE_TIMESTAMP", def);
    }

    public static void setNoticeTimestamp(long timestamp) {
        putLong("NOTICE_TIMESTAMP", timestamp);
    }

    public static void setLatestNotice(long timestamp) {
        putLong("LATEST_NOTICE", timestamp);
    }

    public static String getLaunchConfigVersion() {
        return getString("LAUNCH_CONFIG_VERSION", "");
    }

    public static void setLaunchConfigVersion(String version) {
        putString("LAUNCH_CONFIG_VERSION", version);
    }

    public static void setLaunchConfigContent(String content) {
        putString("LAUNCH_CONFIG_CONTENT", content);
    }

    public static void setLaunchConfig(String config) {
        putString("LAUNCH_CONFIG_VERSION", config);
        putString("LAUNCH_CONFIG_CONTENT", config);
    }

    public static List<String> getCollageConfig() {
        return getList("COLLAGE_CONFIG");
    }

    public static String getCollageContentVersion() {
        return getString("COLLAGE_CONTENT_VERSION", "");
    }

    public static boolean isFirstLaunch() {
        // The default is true. In this class only saveVersionCode writes it false, so until that
        // runs every launch reads as the first.
        return getBoolean("FIRST_LAUNCH", true);
    }

    public static String getLastLaunchTime() {
        return getString("LAST_LAUNCH_TIME", "");
    }

    public static int getSavedVersionCode(int def) {
        return getInt("VERSION_CODE", def);
    }

    /**
     * Writes the version code and clears the first-launch flag as two separate applies, in that
     * order.
     */
    public static void saveVersionCode(int versionCode) {
        setInt("VERSION_CODE", versionCode);
        putBoolean("FIRST_LAUNCH", false);
    }

    public static String getSavedUserId(String def) {
        return getString("SAVED_USER_ID", def);
    }

    public static String getRegion() {
        return getString("REGION", "");
    }

    // --- upgrade and rating prompts ---

    public static long getUpgradePromptCount() {
        return getLong("UPGRADE_PROMPT_COUNT", 0L);
    }

    public static void updateUpgradePromptCount() {
        // A read-then-write increment on a long: with nothing stored the count goes from 0 to 1.
        putLong("UPGRADE_PROMPT_COUNT", getUpgradePromptCount() + 1);
    }

    public static long getLastUpgradePromptTime() {
        return getLong("LAST_UPGRADE_PROMPT_TIME", 0L);
    }

    public static void setLastUpgradePromptTime(long time) {
        putLong("LAST_UPGRADE_PROMPT_TIME", time);
    }

    public static boolean isRateUsPending() {
        // Both conditions must hold. For example, RATE_US_CLICKED absent and
        // LAUNCH_COUNT_SINCE_RATE 3 gives true. A count of 0, or a stored click, gives false.
        return !getBoolean("RATE_US_CLICKED", false) && getInt("LAUNCH_COUNT_SINCE_RATE", 0) > 0;
    }

    public static void setRateUsClicked(boolean clicked) {
        putBoolean("RATE_US_CLICKED", clicked);
    }

    public static void setRateUsShown() {
        // Stamps the current wall-clock time under RATE_US_SHOWN_TIME. updateRateUsTime writes a
        // different key, RATE_US_TIME.
        putLong("RATE_US_SHOWN_TIME", System.currentTimeMillis());
    }

    public static void updateRateUsTime() {
        putLong("RATE_US_TIME", System.currentTimeMillis());
    }

    public static void setLaunchCountSinceRate(int count) {
        setInt("LAUNCH_COUNT_SINCE_RATE", count);
    }

    public static boolean isRemindPromptShown() {
        return getBoolean("REMIND_PROMPT_SHOWN", false);
    }

    public static void setRemindPromptShown(boolean shown) {
        putBoolean("REMIND_PROMPT_SHOWN", shown);
    }

    public static long getLastPromotingClickTime() {
        return getLong("LAST_PROMOTING_CLICK_TIME", 0L);
    }

    public static void setLastPromotingClickTime(long time) {
        putLong("LAST_PROMOTING_CLICK_TIME", time);
    }

    // --- camera ---

    public static boolean isCameraFacingBack() {
        // An absent key reads as false, so the front-facing camera is the default.
        return getBoolean("CAMERA_SETTING_CAMERA_FACING_BACK", false);
    }

    public static void setCameraFacingBack(boolean back) {
        putBoolean("CAMERA_SETTING_CAMERA_FACING_BACK", back);
    }

    public static String getFlashMode() {
        // Stored as free text. initCameraDefaults writes the same "off" default, so the two must
        // change together.
        return getString("FLASH_MODE", "off");
    }

    public static void setFlashMode(String mode) {
        putString("FLASH_MODE", mode);
    }

    public static int getTimerLength() {
        // A default of 0, matching what initCameraDefaults writes.
        return getInt("TIMER_LENGTH", 0);
    }

    public static boolean isMirrorEnabled() {
        return getBoolean("MIRROR", true);
    }

    public static boolean isSoundWarningShown() {
        return getBoolean("SOUND_WARNING_SHOWN", false);
    }

    public static void setSoundWarningShown(boolean shown) {
        putBoolean("SOUND_WARNING_SHOWN", shown);
    }

    public static boolean isBeautyEnabled() {
        return getBoolean("CAMERA_BEAUTY", true);
    }

    public static boolean isSkinSmoothEnabled() {
        return getBoolean("SKIN_SMOOTH", true);
    }

    public static int getSmoothLevel() {
        // This default of 50 is repeated in initEditDefaults and also feeds getLiveSmoothOption,
        // so all three must change together.
        return getInt("SMOOTH_LEVEL", 50);
    }

    public static boolean isSharpenEnabled() {
        return getBoolean("SHARPEN", false);
    }

    public static int getSharpenIntensity() {
        return getInt("SHARPEN_INTENSITY", 50);
    }

    public static int getEyeEnlargerIntensity() {
        return getInt("EYE_ENLARGER_INTENSITY", 0);
    }

    public static int getFaceReshaperIntensity() {
        return getInt("FACE_RESHAPER_INTENSITY", 0);
    }

    public static boolean isPreviewEnhanceEnabled() {
        return getBoolean("PREVIEW_ENHANCE", false);
    }

    public static boolean getKeepScreenPref() {
        return getBoolean("KEEP_SCREEN", true);
    }

    public static boolean getSpeechPref() {
        return getBoolean("SPEECH", true);
    }

    public static boolean getBeautyPref() {
        return getBoolean("BEAUTY", true);
    }

    public static boolean isHighPerformanceDevice() {
        return getBoolean("HIGH_PERFORMANCE_DEVICE", false);
    }

    public static void setHighPerformanceDevice(boolean high) {
        putBoolean("HIGH_PERFORMANCE_DEVICE", high);
    }

    public static boolean isDevicePerformanceChecked() {
        // Set once and never cleared by this class. Together with HIGH_PERFORMANCE_DEVICE it
        // records the outcome of a check that has already run.
        return getBoolean("DEVICE_PERFORMANCE_CHECKED", false);
    }

    public static void setDevicePerformanceChecked() {
        putBoolean("DEVICE_PERFORMANCE_CHECKED", true);
    }

    public static void setLiveCamFlag(boolean flag) {
        putBoolean("LIVE_CAM_FLAG", flag);
    }

    public static boolean hasTriedMoreCam() {
        return getBoolean("TRIED_MORE_CAM", false);
    }

    public static void setTriedMoreCam(boolean tried) {
        putBoolean("TRIED_MORE_CAM", tried);
    }

    public static void setHairCamVisited(boolean visited) {
        putBoolean("HAIR_CAM_VISITED", visited);
    }

    public static void setAiCamFirstUse(boolean firstUse) {
        putBoolean("AI_CAM_FIRST_USE", firstUse);
    }

    /**
     * Sets the default camera preferences unless the user already chose them.
     */
    public static void initCameraDefaults() {
        // One editor collects only the keys that are missing, and a single apply writes them
        // together. Keys already present are left alone, even when they hold values the user
        // changed. The values written equal the getters' own defaults, so these writes change what
        // contains() reports rather than what the getters return.
        SharedPreferences prefs = prefs();
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("MIRROR")) {
            editor.putBoolean("MIRROR", true);
        }
        if (!prefs.contains("TIMER_LENGTH")) {
            editor.putInt("TIMER_LENGTH", 0);
        }
        if (!prefs.contains("FLASH_MODE")) {
            editor.putString("FLASH_MODE", "off");
        }
        editor.apply();
    }

    /**
     * Sets the default editor preferences unless the user already chose them.
     */
    public static void initEditDefaults() {
        // Works like initCameraDefaults. The written values repeat the defaults of
        // isSkinSmoothEnabled and getSmoothLevel.
        SharedPreferences prefs = prefs();
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("SKIN_SMOOTH")) {
            editor.putBoolean("SKIN_SMOOTH", true);
        }
        if (!prefs.contains("SMOOTH_LEVEL")) {
            editor.putInt("SMOOTH_LEVEL", 50);
        }
        editor.apply();
    }

    public static PhotoQuality getPhotoQuality() {
        try {
            // The quality is stored as the enum constant's name. A stored name that matches no
            // constant makes valueOf throw IllegalArgumentException, and the method returns HIGH
            // instead.
            return PhotoQuality.valueOf(getString("PHOTO_QUALITY", PhotoQuality.HIGH.name()));
        } catch (IllegalArgumentException e) {
            return PhotoQuality.HIGH;
        }
    }

    public static void setPhotoQuality(PhotoQuality quality) {
        // quality must be non-null, since name() is called on it.
        putString("PHOTO_QUALITY", quality.name());
    }

    /** Set while a full-size export runs, so a crash during it can be told apart on the next start. */
    public static void setExportInProgress(boolean inProgress) {
        putBoolean("EXPORT_IN_PROGRESS", inProgress);
    }

    /** The skin tone option of the live camera's beautifier, 0 when not set. */
    public static int getLiveSkinOption() {
        return getInt("LIVE_SKIN_OPTION", 0);
    }

    /** The skin smoothing option of the live camera's beautifier. */
    public static int getLiveSmoothOption() {
        // With no live option stored this falls back to getSmoothLevel, which itself falls back to
        // 50, so a fresh install reads 50.
        return getInt("LIVE_SMOOTH_OPTION", getSmoothLevel());
    }

    public static boolean isWatermarkEnabled() {
        return getBoolean("WATERMARK", true);
    }

    public static void saveCategory(LiveCategoryCtrl.LiveCategory category) {
        // A null category is stored as the empty string rather than removing the key.
        putString("LIVE_CATEGORY", category != null ? category.name() : "");
    }

    // --- location ---

    public static boolean isFirstLocationRequest() {
        // The stored flag is inverted: this returns true until markLocationRequested has run once.
        return !getBoolean("LOCATION_REQUESTED", false);
    }

    public static void markLocationRequested() {
        putBoolean("LOCATION_REQUESTED", true);
    }

    // --- notifications ---

    public static boolean isPushNotificationEnabled() {
        return getBoolean("PUSH_NOTIFICATION", true);
    }

    public static void setPushNotificationEnabled(boolean enabled) {
        putBoolean("PUSH_NOTIFICATION", enabled);
    }

    public static boolean isNotificationEnabled() {
        // Reads the same key as isPushNotificationEnabled; the two names are one setting.
        return isPushNotificationEnabled();
    }

    // --- editor tips and badges ---

    public static boolean isEyeBrowTipShown() {
        return getBoolean("EYEBROW_TIP_SHOWN", false);
    }

    public static void setEyeBrowTipShown() {
        putBoolean("EYEBROW_TIP_SHOWN", true);
    }

    public static boolean isPremiumTipShown() {
        return getBoolean("PREMIUM_TIP_SHOWN", false);
    }

    public static void setPremiumTipShown(boolean shown) {
        putBoolean("PREMIUM_TIP_SHOWN", shown);
    }

    public static boolean isPremiumCollectionsVisited() {
        return getBoolean("PREMIUM_COLLECTIONS_VISITED", false);
    }

    public static void setPremiumCollectionsVisited(boolean visited) {
        putBoolean("PREMIUM_COLLECTIONS_VISITED", visited);
    }

    public static boolean isFavoriteRedDotShown() {
        return getBoolean("FAVORITE_RED_DOT", false);
    }

    public static void setFavoriteRedDot(boolean shown) {
        putBoolean("FAVORITE_RED_DOT", shown);
    }

    public static void setLookFavoriteRedDot(boolean shown) {
        putBoolean("LOOK_FAVORITE_RED_DOT", shown);
    }

    public static void setLiveLookFavoriteRedDot(boolean shown) {
        putBoolean("LIVE_LOOK_FAVORITE_RED_DOT", shown);
    }

    public static void setFavoriteTip(boolean shown) {
        putBoolean("FAVORITE_TIP", shown);
    }

    public static void setCustomLookSaved(boolean saved) {
        putBoolean("CUSTOM_LOOK_SAVED", saved);
    }

    public static boolean isLipstickCategoryUsed() {
        return getBoolean("LIPSTICK_CATEGORY_USED", false);
    }

    public static void setLipstickCategoryUsed(boolean used) {
        putBoolean("LIPSTICK_CATEGORY_USED", used);
    }

    public static int getLipstickCategoryHintCount() {
        return getInt("LIPSTICK_CATEGORY_HINT_COUNT", 0);
    }

    public static void increaseLipstickCategoryHintCount() {
        // The counter goes 0, 1, 2 and so on, starting from 0 when nothing is stored.
        increaseInt("LIPSTICK_CATEGORY_HINT_COUNT", 0);
    }

    public static void setBrandIconClicked(boolean clicked) {
        putBoolean("IS_BRAND_ICON_CLICK", clicked);
    }

    public static boolean isBrandIconClickedFor(BeautyMode mode) {
        // The key appends the mode through string concatenation, that is, the mode's toString().
        // Each mode therefore keeps its own flag, apart from the plain IS_BRAND_ICON_CLICK key
        // that setBrandIconClicked writes. A null mode gives the key IS_BRAND_ICON_CLICK_null.
        return getBoolean("IS_BRAND_ICON_CLICK_" + mode, false);
    }

    public static void setBrandIconClickedFor(BeautyMode mode, boolean clicked) {
        putBoolean("IS_BRAND_ICON_CLICK_" + mode, clicked);
    }

    public static boolean hasRecentCallBadge(long userId) {
        // The flag is kept per user. For example, userId 42 uses the key RECENT_CALL_BADGE_42.
        return getBoolean("RECENT_CALL_BADGE_" + userId, false);
    }

    public static void setRecentCallBadge(long userId, boolean shown) {
        putBoolean("RECENT_CALL_BADGE_" + userId, shown);
    }

    public static boolean isAcneTutorialShown() {
        return getBoolean("ACNE_TUTORIAL_SHOWN", false);
    }

    public static void setAcneTutorialShown(boolean shown) {
        putBoolean("ACNE_TUTORIAL_SHOWN", shown);
    }

    // --- consultation and device status ---

    public static int getConsultationEnterTimes(long userId) {
        return getInt("CONSULTATION_ENTER_TIMES_" + userId, 0);
    }

    public static void increaseConsultationEnterTimes(long userId) {
        // The count is kept per user and starts from 0, so a user's first call stores 1.
        increaseInt("CONSULTATION_ENTER_TIMES_" + userId, 0);
    }

    public static boolean isCMDeviceStatusCorrect() {
        // An absent key reads as true.
        return getBoolean("CM_DEVICE_STATUS_CORRECT", true);
    }

    public static void setCMDeviceStatusCorrect(boolean correct) {
        putBoolean("CM_DEVICE_STATUS_CORRECT", correct);
    }

    public static boolean isRacingMode() {
        return getBoolean("RACING_MODE", false);
    }

    public static void setRacingMode(boolean racingMode) {
        putBoolean("RACING_MODE", racingMode);
    }

    public static String getIbonUrl() {
        return getString("IBON_URL", "");
    }

    public static void removeIbonHtmlPackUrl() {
        // Removes IBON_URL from this file only. QuickLaunchPreferenceHelper keeps its own URL_IBON
        // key in a different file.
        prefs().edit().remove("IBON_URL").apply();
    }

    // --- logos ---

    public static String getCustomerLogoPathsJson() {
        return getString("CUSTOMER_LOGO_PATHS", "");
    }

    public static void setCustomerLogoPathsJson(String json) {
        putString("CUSTOMER_LOGO_PATHS", json);
    }

    public static String getSeriesLogoPathsJson() {
        return getString("SERIES_LOGO_PATHS", "");
    }

    public static void setSeriesLogoPathsJson(String json) {
        putString("SERIES_LOGO_PATHS", json);
    }

    public static String getSeriesLogoUrlsJson() {
        return getString("SERIES_LOGO_URLS", "");
    }

    public static void setSeriesCustomerUrlMap(String json) {
        // Writes SERIES_LOGO_URLS, the key that getSeriesLogoUrlsJson reads.
        putString("SERIES_LOGO_URLS", json);
    }

    // --- banners and ads ---

    public static List<String> getShownBannerIds() {
        return getList("SHOWN_BANNER_IDS");
    }

    public static void addShownBannerIds(String[] ids) {
        // The LinkedHashSet keeps first-seen order and drops duplicates. Stored [1, 2] plus new
        // [2, 3] becomes [1, 2, 3]. ids must be non-null, because Arrays.asList needs an array.
        Set<String> all = new LinkedHashSet<>(getShownBannerIds());
        all.addAll(Arrays.asList(ids));
        putList("SHOWN_BANNER_IDS", all);
    }

    public static void clearShownBannerIds() {
        // Stores the empty string instead of removing the key. getShownBannerIds reads either case
        // as an empty list.
        putList("SHOWN_BANNER_IDS", Collections.<String>emptyList());
    }

    public static String getLauncherBannerLastSeenId() {
        return getString("LAUNCHER_BANNER_LAST_SEEN_ID", "");
    }

    public static void resetLauncherBanner() {
        // Removes both keys in one apply, so the last-seen id and the shown list reset together.
        prefs().edit().remove("LAUNCHER_BANNER_LAST_SEEN_ID").remove("SHOWN_BANNER_IDS").apply();
    }

    public static int getAdShowCount(String adUnitId) {
        // The count is kept per ad unit and reads 0 when absent. This class never increments it;
        // clearAdState removes the key, so it reads 0 again.
        return getInt("AD_SHOW_COUNT_" + adUnitId, 0);
    }

    public static void clearAdState(String adUnitId) {
        prefs().edit().remove("AD_SHOW_COUNT_" + adUnitId).apply();
    }

    // --- content caches ---

    public static long getCategoryLastModified(String categoryId, long def) {
        // The value is kept per category id, and the caller supplies the fallback for a category
        // never stored.
        return getLong("CATEGORY_LAST_MODIFIED_" + categoryId, def);
    }

    public static void setCategoryLastModified(String categoryId, long time) {
        putLong("CATEGORY_LAST_MODIFIED_" + categoryId, time);
    }

    public static void removeBeautyCategoryLastModified(String categoryId) {
        prefs().edit().remove("CATEGORY_LAST_MODIFIED_" + categoryId).apply();
    }

    public static int getFilmTotalCount(long categoryId, int def) {
        // Same pattern with a numeric category id. For example, 7 uses the key FILM_TOTAL_COUNT_7.
        return getInt("FILM_TOTAL_COUNT_" + categoryId, def);
    }

    public static void setFilmTotalCount(long categoryId, int count) {
        setInt("FILM_TOTAL_COUNT_" + categoryId, count);
    }

    public static void removeBeautyFilmTotalCount(long categoryId) {
        prefs().edit().remove("FILM_TOTAL_COUNT_" + categoryId).apply();
    }

    public static String getCollectionItemMetadataJson() {
        return getString("PRELOADED_COLLECTION_METADATA", "");
    }

    public static void setPreloadedCollectionMetadata(String json) {
        putString("PRELOADED_COLLECTION_METADATA", json);
    }

    public static void setPreloadedCollectionGuids(Collection<String> guids) {
        putList("PRELOADED_COLLECTION_GUIDS", guids);
    }

    /**
     * The collections promoted in place (the preloaded collection guids).
     */
    public static List<String> getInplacePromoteCollections() {
        // Reads the key that setPreloadedCollectionGuids writes.
        return getList("PRELOADED_COLLECTION_GUIDS");
    }

    public static void removeCollectionGuid(String guid) {
        List<String> guids = getList("PRELOADED_COLLECTION_GUIDS");
        // List.remove(Object) drops only the first equal entry, so [a, b, a] minus a gives [b, a].
        // An absent guid leaves the list unchanged, and it is still written back.
        guids.remove(guid);
        putList("PRELOADED_COLLECTION_GUIDS", guids);
    }

    public static String getRecentCloudLookIds() {
        return getString("RECENT_CLOUD_LOOK_IDS", "");
    }

    public static void setRecentCloudLookIds(String json) {
        putString("RECENT_CLOUD_LOOK_IDS", json);
    }

    // --- SKU ---

    public static String getSkuAccountId() {
        return getString("SKU_ACCOUNT_ID", "");
    }

    public static void setSkuAccountId(String accountId) {
        putString("SKU_ACCOUNT_ID", accountId);
    }

    public static float getSkuTemplateVersion(float def) {
        return getFloat("SKU_TEMPLATE_VERSION", def);
    }

    public static void setSkuTemplateVersion(float version) {
        putFloat("SKU_TEMPLATE_VERSION", version);
    }

    public static com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.FileObj getSkuFileObj() {
        // FileObj.parse receives the empty string when nothing is stored.
        return com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.FileObj.parse(getString("SKU_FILE_OBJ", ""));
    }

    public static void setSkuFileObj(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.FileObj fileObj) {
        // A null object is stored as the empty string.
        putString("SKU_FILE_OBJ", fileObj != null ? fileObj.serialize() : "");
    }

    // --- result page and launcher cards ---

    public static void setResultPageTargetAction(String action) {
        putString("RESULT_PAGE_TARGET_ACTION", action);
    }

    public static void setResultPageSessionTag(String tag) {
        putString("RESULT_PAGE_SESSION_TAG", tag);
    }

    public static void setResultPageFeatureRoomActions(List<String> actions) {
        putList("RESULT_PAGE_FEATURE_ROOM_ACTIONS", actions);
    }

    /** The last result page's target action, which the launcher's cards ask for again. */
    public static String getSavedImageId() {
        return getString("RESULT_PAGE_TARGET_ACTION", "");
    }

    /** The last result page's feature-room actions. */
    public static List<String> getSavedTags() {
        return getList("RESULT_PAGE_FEATURE_ROOM_ACTIONS");
    }

    /** The last result page's session tag. */
    public static String getResultCardDataType() {
        return getString("RESULT_PAGE_SESSION_TAG", "");
    }

    // --- skin care intro A/B test ---

    public static boolean isSkinCareIntroSynced() {
        return getBoolean("SKIN_CARE_INTRO_SYNCED", false);
    }

    public static void setSkinCareIntroSynced(boolean synced) {
        putBoolean("SKIN_CARE_INTRO_SYNCED", synced);
    }

    public static ABTestController.ABTestSkinCareIntro getSkinCareIntroBehavior() {
        // The default is UNDEFINED's own value passed through fromValue, so an absent key and a
        // stored UNDEFINED read the same.
        return ABTestController.ABTestSkinCareIntro.fromValue(getString("SKIN_CARE_INTRO", ABTestController.ABTestSkinCareIntro.UNDEFINED.getValue()));
    }

    public static void setSkinCareIntroBehavior(ABTestController.ABTestSkinCareIntro behavior) {
        // behavior must be non-null, since getValue() is called on it.
        putString("SKIN_CARE_INTRO", behavior.getValue());
    }
}
