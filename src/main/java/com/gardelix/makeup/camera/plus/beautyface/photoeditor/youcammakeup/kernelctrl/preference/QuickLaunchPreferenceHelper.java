/*
 * Wraps a second SharedPreferences file, QuickLaunchPreference, kept apart from the general one,
 * behind package-visible typed helpers that all the nested classes share. QuickLaunchSettings2
 * holds the consultation (brand activation) state. Its CONSULTATION_MODE flag alone backs
 * activation, brand mode and the consultation checks, and BusinessMode, ModeSettings, Consultation
 * and Settings derive their answers from it and from stored strings. QuickLaunchSettings stores
 * benchmark results under the BENCHMARK_ prefix, which clear() relies on to keep them while wiping
 * the rest, and CameraBenchmark forwards to it. Lists are newline-joined strings, and every setter
 * applies its own edit asynchronously.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pf.common.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Preferences of the quick-launch (in-store consultation) set-up, the business mode, the camera
 * benchmark and a few app-wide values. Everything is kept in one SharedPreferences file.
 */
public final class QuickLaunchPreferenceHelper {

    /**
     * Changing this name abandons every stored value, benchmark results included.
     */
    private static final String PREF_NAME = "QuickLaunchPreference";
    /**
     * List items must not contain a newline, or they split into several items when read back.
     */
    private static final String LIST_SEPARATOR = "\n";

    private QuickLaunchPreferenceHelper() {
    }

    /**
     * Package-visible, so the nested classes and the other classes of this package read and write
     * this file directly.
     */
    static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    static long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    static float getFloat(String key, float def) {
        return prefs().getFloat(key, def);
    }

    static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    /**
     * Removing an absent key changes nothing.
     */
    static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    // --- app-wide values ---

    public static boolean isQuickLaunchEnabled() {
        // Quick launch counts as enabled exactly when CONSULTATION_MODE is true; no separate key
        // exists for it.
        return QuickLaunchSettings2.isConsultationModeEnabled();
    }

    public static boolean isLocationEnabled() {
        return getBoolean("LOCATION_ENABLED", false);
    }

    public static void setLocationEnabled(boolean enabled) {
        putBoolean("LOCATION_ENABLED", enabled);
    }

    public static int getTemplateVersion() {
        // Goes through prefs() directly because this class has no int helpers. An absent key reads
        // 0.
        return prefs().getInt("TEMPLATE_VERSION", 0);
    }

    public static void setTemplateVersion(int version) {
        prefs().edit().putInt("TEMPLATE_VERSION", version).apply();
    }

    public static String getQuickLaunchLocale() {
        return getString("QUICK_LAUNCH_LOCALE", "");
    }

    public static void setQuickLaunchLocale(String locale) {
        putString("QUICK_LAUNCH_LOCALE", locale);
    }

    public static boolean isFeatureMode() {
        return getBoolean("FEATURE_MODE", false);
    }

    public static void setFeatureMode(boolean on) {
        putBoolean("FEATURE_MODE", on);
    }

    public static boolean isBatchMode() {
        return getBoolean("BATCH_MODE", false);
    }

    public static void setBatchMode(boolean on) {
        putBoolean("BATCH_MODE", on);
    }

    public static void setNormalMode(boolean on) {
        putBoolean("NORMAL_MODE", on);
    }

    public static long getConsultationStartDate() {
        return getLong("CONSULTATION_START_DATE", 0L);
    }

    public static void setConsultationStartDate(long millis) {
        putLong("CONSULTATION_START_DATE", millis);
    }

    public static String getAppToken() {
        return getString("APP_TOKEN", "");
    }

    public static boolean isTutorialShown() {
        return getBoolean("TUTORIAL_SHOWN", false);
    }

    public static void setTutorialShown(boolean shown) {
        putBoolean("TUTORIAL_SHOWN", shown);
    }

    public static List<String> getRecentSkuGuids() {
        return getStringList("RECENT_SKU_GUIDS");
    }

    public static void setRecentSkuGuids(List<String> guids) {
        putStringList("RECENT_SKU_GUIDS", guids);
    }

    public static List<String> getRecentLookGuids() {
        return getStringList("RECENT_LOOK_GUIDS");
    }

    public static void setRecentLookGuids(List<String> guids) {
        putStringList("RECENT_LOOK_GUIDS", guids);
    }

    public static List<String> getStringList(String key) {
        // An absent or empty value gives a new empty list. String.split drops trailing empty
        // items, so a stored ["a", ""] returns as ["a"]. The list is a fresh copy that callers may
        // change.
        String value = getString(key, "");
        if (TextUtils.isEmpty(value)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(value.split(LIST_SEPARATOR)));
    }

    public static void putStringList(String key, List<String> values) {
        // Null is stored as the empty string, which getStringList reads back as an empty list.
        putString(key, values == null ? "" : TextUtils.join(LIST_SEPARATOR, values));
    }

    /**
     * Keeps the quick-launch part of the init answer; its "enabled" flag turns consultation mode on.
     */
    public static void setQuickLaunchSetting(JSONObject setting) {
        // The object is kept as its JSON text, and null becomes the empty string.
        putString("QUICK_LAUNCH_SETTING", setting != null ? setting.toString() : "");
    }

    public static void setPreviewDisabled(boolean disabled) {
        putBoolean("PREVIEW_DISABLED", disabled);
    }

    public static String getInitUrl() {
        return getString("INIT_URL", "");
    }

    public static void setInitUrl(String url) {
        putString("INIT_URL", url);
    }

    public static String getCountryCode() {
        return getString("COUNTRY_CODE", "");
    }

    public static String getActivationSettings() {
        return getString("ACTIVATION_SETTINGS", "");
    }

    public static void setActivationSettings(String settings) {
        putString("ACTIVATION_SETTINGS", settings);
    }

    public static String getActivationInfo() {
        return getString("ACTIVATION_INFO", "");
    }

    public static void setActivationInfo(String info) {
        putString("ACTIVATION_INFO", info);
    }

    public static String getVersionHistories() {
        return getString("VERSION_HISTORIES", "");
    }

    public static String getPushToken(String provider) {
        // The token is kept per provider under the key PUSH_TOKEN_ plus the provider string.
        return getString("PUSH_TOKEN_" + provider, "");
    }

    public static String getLatestVersionName() {
        return getString("LATEST_VERSION_NAME", "");
    }

    public static String getCameraBiggestResolution(int cameraId) {
        // The value is kept per camera id, for example CAMERA_BIGGEST_RESOLUTION_1.
        return getString("CAMERA_BIGGEST_RESOLUTION_" + cameraId, "");
    }

    public static String getAdvertisingId() {
        return getString("ADVERTISING_ID", "");
    }

    /**
     * Writes the pending changes synchronously.
     */
    public static boolean commit() {
        return prefs().edit().commit();
    }

    public static void clearAll() {
        // Unlike clear(), this also drops every BENCHMARK_ key.
        prefs().edit().clear().apply();
    }

    /**
     * Clears the consultation set-up but keeps the benchmark results.
     */
    public static void clear() {
        // The removals collect in one editor and land in a single apply.
        SharedPreferences.Editor editor = prefs().edit();
        // Iterates a snapshot from getAll(), so removing keys through the editor does not disturb
        // the loop.
        for (String key : prefs().getAll().keySet()) {
            // Every key without the BENCHMARK_ prefix goes, including consultation mode, brand
            // settings, business mode, the locale and the init URL. BENCHMARK_DONE and
            // BENCHMARK_RECOMMEND_SIZE survive. Any new key that must survive this method needs
            // the prefix.
            if (!key.startsWith(QuickLaunchSettings.PREFIX)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * The business (in-store) build mode; the activation state and its expiry are kept by
     * {@link QuickLaunchSettings2}.
     */
    public static final class BusinessMode {
        private BusinessMode() {
        }

        public static boolean isEnabled() {
            // An absent key reads as false.
            return getBoolean("BUSINESS_MODE", false);
        }

        public static void setEnabled(boolean enabled) {
            putBoolean("BUSINESS_MODE", enabled);
        }

        /**
         * True when activation data were stored but the settings of the activated brand were not
         * fetched yet.
         */
        public static boolean needsUpdate() {
            // Enabled, activation info "x" and no settings gives true. Once settings are stored it
            // gives false, and with business mode off it is always false.
            return isEnabled() && !TextUtils.isEmpty(getActivationInfo()) && TextUtils.isEmpty(getActivationSettings());
        }
    }

    public static final class ModeSettings {
        private ModeSettings() {
        }

        /**
         * Consultation mode with a brand that hides the free features.
         */
        public static boolean isLimitedMode() {
            // Needs both the consultation flag and a non-empty brand settings JSON. Neither one
            // alone is enough.
            return QuickLaunchSettings2.isConsultationModeEnabled() && QuickLaunchSettings2.isBrandSettingEnabled();
        }
    }

    /**
     * The consultation (quick-launch) set-up of an activated brand.
     */
    public static final class QuickLaunchSettings2 {
        /** The locale that consultation SKU requests ask for. */
        public static String getRequestSetting() {
            // Reads QUICK_LAUNCH_LOCALE from the outer class. This is a separate key from the
            // SELECTED_LANGUAGE that getLocaleTag reads.
            return getQuickLaunchLocale();
        }

        private QuickLaunchSettings2() {
        }

        public static boolean isConsultationModeEnabled() {
            // The single flag behind setActivated, setBrandActivated, isActivated, isBrandMode,
            // isFromQuickLaunch and useAlternateBannerCache. resetActivationState sets it back to
            // false.
            return getBoolean("CONSULTATION_MODE", false);
        }

        public static void setConsultationModeEnabled(boolean enabled) {
            putBoolean("CONSULTATION_MODE", enabled);
        }

        /**
         * Whether quick launch was turned off on this device (the high-end device check reads it);
         * no setting of it means not.
         */
        public static boolean isDisabled() {
            return getBoolean("QUICK_LAUNCH_DISABLED", false);
        }

        /** An activated brand runs the app in consultation mode: one flag. */
        public static boolean isActivated() {
            return isConsultationModeEnabled();
        }

        public static void setActivated(boolean activated) {
            setConsultationModeEnabled(activated);
        }

        public static long getActivatedTime() {
            return getLong("ACTIVATED_TIME", 0L);
        }

        public static void setActivatedTime(long time) {
            putLong("ACTIVATED_TIME", time);
        }

        public static void setBrandActivated(boolean activated) {
            // Writes the same flag as setActivated but, unlike onBrandActivated, stamps no
            // activation time.
            setConsultationModeEnabled(activated);
        }

        public static boolean isBrandMode() {
            return isConsultationModeEnabled();
        }

        public static void onBrandActivated() {
            // Two separate applies: the flag is set first, then ACTIVATED_TIME is stamped with the
            // current time.
            setActivated(true);
            setActivatedTime(System.currentTimeMillis());
        }

        public static void resetActivationState() {
            // One edit removes the activation and expiry times and the blocking flag, and it
            // stores false for CONSULTATION_MODE instead of removing it. The brand id, brand
            // settings, store info and saved URLs stay; clearBrandPreference and clearStoreInfo
            // handle those.
            prefs().edit()
                    .remove("ACTIVATED_TIME")
                    .remove("EXPIRATION_TIME").remove("EXPIRED_DATE").remove("BLOCKING_ACTIVATION")
                    .putBoolean("CONSULTATION_MODE", false)
                    .apply();
        }

        /**
         * Time (ms) when the activation runs out; 0 when it never does.
         */
        public static long getExpiryTime() {
            return getLong("EXPIRATION_TIME", 0L);
        }

        public static void setExpirationTime(long time) {
            putLong("EXPIRATION_TIME", time);
        }

        /** The expiry date (ms) the server gave the activation. */
        public static long getExpireTime() {
            return getLong("EXPIRED_DATE", 0L);
        }

        public static void setExpiredDate(long date) {
            // EXPIRED_DATE is a separate key from EXPIRATION_TIME, which setExpirationTime writes;
            // resetActivationState removes both.
            putLong("EXPIRED_DATE", date);
        }

        public static long getTrialExpirationTime() {
            return getLong("TRIAL_EXPIRATION_TIME", 0L);
        }

        public static boolean isTrialInfoShown() {
            return getBoolean("TRIAL_INFO_SHOWN", false);
        }

        public static void markTrialInfoShown() {
            putBoolean("TRIAL_INFO_SHOWN", true);
        }

        public static void setBlockingActivation(boolean blocking) {
            putBoolean("BLOCKING_ACTIVATION", blocking);
        }

        public static boolean isPreviewMode() {
            return getBoolean("PREVIEW_MODE", false);
        }

        public static void setPreviewMode(boolean preview) {
            putBoolean("PREVIEW_MODE", preview);
        }

        public static boolean isFromDeepLink() {
            return getBoolean("FROM_DEEP_LINK", false);
        }

        public static void setFromDeepLink(boolean fromDeepLink) {
            putBoolean("FROM_DEEP_LINK", fromDeepLink);
        }

        public static boolean isFromQuickLaunch() {
            // Consultation mode on and FROM_DEEP_LINK false gives true. A deep-link start, or
            // consultation mode off, gives false.
            return isConsultationModeEnabled() && !isFromDeepLink();
        }

        public static String getSavedVersion() {
            return getString("SAVED_VERSION", "");
        }

        public static void setSavedVersion(String version) {
            putString("SAVED_VERSION", version);
        }

        public static String getStoreId() {
            return getString("STORE_ID", "");
        }

        public static String getDeviceId() {
            return getString("DEVICE_ID", "");
        }

        public static String getStoreName() {
            return getString("STORE_NAME", "");
        }

        public static void clearStoreInfo() {
            // Three separate applies, so the three keys can disappear one at a time.
            remove("STORE_ID");
            remove("STORE_NAME");
            remove("DEVICE_ID");
        }

        /**
         * Six independent string slots, each reading as empty when absent.
         */
        public static String getSavedValue1() { return getString("SAVED_VALUE_1", ""); }
        public static void setSavedValue1(String value) { putString("SAVED_VALUE_1", value); }
        public static String getSavedValue2() { return getString("SAVED_VALUE_2", ""); }
        public static void setSavedValue2(String value) { putString("SAVED_VALUE_2", value); }
        public static String getSavedValue3() { return getString("SAVED_VALUE_3", ""); }
        public static void setSavedValue3(String value) { putString("SAVED_VALUE_3", value); }
        public static String getSavedValue4() { return getString("SAVED_VALUE_4", ""); }
        public static void setSavedValue4(String value) { putString("SAVED_VALUE_4", value); }
        public static String getSavedValue5() { return getString("SAVED_VALUE_5", ""); }
        public static void setSavedValue5(String value) { putString("SAVED_VALUE_5", value); }
        public static String getSavedValue6() { return getString("SAVED_VALUE_6", ""); }
        public static void setSavedValue6(String value) { putString("SAVED_VALUE_6", value); }

        public static String getBrandId() {
            return getString("BRAND_ID", "");
        }

        public static void setBrandId(String brandId) {
            putString("BRAND_ID", brandId);
        }

        public static String getTargetBrandId() {
            // Falls back to DEFAULT_TARGET_BRAND_ID. With TARGET_BRAND_ID absent and the default
            // "b1", this returns "b1"; with both absent it returns "". clearBrandPreference
            // removes only the target key, so afterwards the default shows through.
            return getString("TARGET_BRAND_ID", getDefaultTargetBrandId());
        }

        public static String getDefaultTargetBrandId() {
            return getString("DEFAULT_TARGET_BRAND_ID", "");
        }

        public static String getSelectedLanguage() {
            return getString("SELECTED_LANGUAGE", "");
        }

        public static void setSelectedLanguage(String language) {
            putString("SELECTED_LANGUAGE", language);
        }

        public static void setLastSelectedLanguage(String language) {
            putString("LAST_SELECTED_LANGUAGE", language);
        }

        public static String getLocaleTag() {
            String language = getSelectedLanguage();
            // An empty SELECTED_LANGUAGE falls back to LAST_SELECTED_LANGUAGE. For example,
            // selected "" and last "fr" gives "fr", and both empty gives "".
            return TextUtils.isEmpty(language) ? getString("LAST_SELECTED_LANGUAGE", "") : language;
        }

        public static String locale() {
            return getLocaleTag();
        }

        /** The activated brand's settings, as the brand settings answer gave them. */
        public static void setJsonCache(JSONObject json) {
            // Writes the same key as setBrandSettingsJson, which isBrandSettingEnabled and
            // ModeSettings.isLimitedMode read.
            setBrandSettingsJson(json);
        }

        public static String getBrandSettingsJson() {
            return getString("BRAND_SETTINGS_JSON", "");
        }

        public static void setBrandSettingsJson(JSONObject json) {
            // Null is stored as the empty string, which isBrandSettingEnabled then reads as
            // disabled.
            putString("BRAND_SETTINGS_JSON", json != null ? json.toString() : "");
        }

        public static boolean isBrandSettingEnabled() {
            // Only emptiness is checked; the JSON is never parsed here, so any non-empty text
            // counts as enabled.
            return !TextUtils.isEmpty(getBrandSettingsJson());
        }

        public static boolean isBrandPreferenceSet() {
            return !TextUtils.isEmpty(getBrandId());
        }

        public static void clearBrandPreference() {
            // One edit removes the brand id, the target brand id and the settings JSON together.
            // DEFAULT_TARGET_BRAND_ID is kept.
            prefs().edit().remove("BRAND_ID").remove("TARGET_BRAND_ID").remove("BRAND_SETTINGS_JSON").apply();
        }

        public static void clearPreviewPreference() {
            prefs().edit().remove("PREVIEW_MODE").apply();
        }

        public static Boolean getLastDownloadStatus() {
            // The primitive result is boxed, so this never returns null.
            return getBoolean("LAST_DOWNLOAD_STATUS", false);
        }

        public static String getRecommendationJson() {
            return getString("RECOMMENDATION_JSON", "");
        }

        public static void setRecommendationJson(String json) {
            putString("RECOMMENDATION_JSON", json);
        }

        public static boolean isRecommendationEnabled() {
            // Only emptiness is checked, the same way as isBrandSettingEnabled.
            return !TextUtils.isEmpty(getRecommendationJson());
        }

        public static boolean isRelaunchRequired() {
            return getBoolean("RELAUNCH_REQUIRED", false);
        }

        public static boolean isSelectionHidden() {
            return getBoolean("SELECTION_HIDDEN", false);
        }

        public static boolean isSkuTestMode() {
            return getBoolean("SKU_TEST_MODE", false);
        }

        public static boolean isLocalizedNameEnabled() {
            return getBoolean("LOCALIZED_NAME", false);
        }

        public static boolean isLoggingEnabled() {
            return getBoolean("LOGGING", false);
        }

        public static boolean isCollageSupported() {
            // An absent key reads as true, unlike the other flags here.
            return getBoolean("COLLAGE_SUPPORTED", true);
        }

        public static boolean useAlternateBannerCache() {
            // Follows the consultation flag, with no key of its own.
            return isConsultationModeEnabled();
        }

        public static String getSkuSeriesLogoMapping() {
            return getString("SKU_SERIES_LOGO_MAPPING", "");
        }

        public static void setSkuSeriesLogoMapping(String mapping) {
            putString("SKU_SERIES_LOGO_MAPPING", mapping);
        }

        public static String getCustomerLogoMapping() {
            return getString("CUSTOMER_LOGO_MAPPING", "");
        }

        public static void setCustomerLogoMapping(String mapping) {
            putString("CUSTOMER_LOGO_MAPPING", mapping);
        }

        public static String getSeriesLogoKey() {
            // Alias of getSkuSeriesLogoMapping, which reads SKU_SERIES_LOGO_MAPPING.
            return getSkuSeriesLogoMapping();
        }

        public static String getCustomerLogoKey() {
            return getCustomerLogoMapping();
        }

        public static void setSeriesCustomerUrlMap(String map) {
            // Writes SERIES_CUSTOMER_URL_MAP in this file.
            // PreferenceHelper.setSeriesCustomerUrlMap writes SERIES_LOGO_URLS in the general file
            // instead.
            putString("SERIES_CUSTOMER_URL_MAP", map);
        }

        public static String getLogoPath() {
            return getString("LOGO_PATH", "");
        }

        public static String getCoBrandingLogoPath() {
            return getString("CO_BRANDING_LOGO_PATH", "");
        }

        public static void setCoBrandingLogoPath(String path) {
            putString("CO_BRANDING_LOGO_PATH", path);
        }

        public static String getWatermarkPath() {
            return getString("WATERMARK_PATH", "");
        }

        public static void setWatermarkPath(String path) {
            putString("WATERMARK_PATH", path);
        }

        public static String getBrandWatermarkUri() {
            // Alias of the watermark path, which Consultation.isBrandWatermarkEnabled checks.
            return getWatermarkPath();
        }

        public static String getFilterFilePath() {
            return getString("FILTER_FILE_PATH", "");
        }

        public static void setFilterFilePath(String path) {
            putString("FILTER_FILE_PATH", path);
        }

        public static void clearFilterFilePath() {
            remove("FILTER_FILE_PATH");
        }

        public static String getSavedUrl(String pageKey) {
            // The key is URL_ plus the page key, so getSavedUrl("IBON") reads URL_IBON.
            return getString("URL_" + pageKey, "");
        }

        public static void saveUrl(String pageKey, String url) {
            putString("URL_" + pageKey, url);
        }

        public static void clearSavedUrl(String pageKey) {
            remove("URL_" + pageKey);
        }

        /**
         * Fixed page keys over getSavedUrl, saveUrl and clearSavedUrl. The keys have no BENCHMARK_
         * prefix, so clear() removes them.
         */
        public static String getIbonUrl() { return getSavedUrl("IBON"); }
        public static void setIbonUrl(String url) { saveUrl("IBON", url); }
        public static void clearIbonUrl() { clearSavedUrl("IBON"); }
        public static String getQrCodeUrl() { return getSavedUrl("QR_CODE"); }
        public static void setQrCodeUrl(String url) { saveUrl("QR_CODE", url); }
        public static void clearQrCodeUrl() { clearSavedUrl("QR_CODE"); }
        public static String getShareUrl() { return getSavedUrl("SHARE"); }
        public static void setShareUrl(String url) { saveUrl("SHARE", url); }
        public static void clearShareUrl() { clearSavedUrl("SHARE"); }
        public static String getVirtualTryonUrl() { return getSavedUrl("VIRTUAL_TRYON"); }
        public static void setVirtualTryonUrl(String url) { saveUrl("VIRTUAL_TRYON", url); }
        public static void clearVirtualTryonUrl() { clearSavedUrl("VIRTUAL_TRYON"); }
        public static String getExpiredBrandUrl() { return getSavedUrl("EXPIRED_BRAND"); }
        public static void setExpiredBrandUrl(String url) { saveUrl("EXPIRED_BRAND", url); }
        public static void clearExpiredBrandUrl() { clearSavedUrl("EXPIRED_BRAND"); }
    }

    /**
     * Results of the camera benchmark.
     */
    /** The consultation brand's settings the camera shows. */
    public static final class Consultation {
        private Consultation() {
        }

        /** The brand watermark shows in consultation mode once the brand's watermark is stored. */
        public static boolean isBrandWatermarkEnabled() {
            // Consultation mode on with watermark path "w.png" gives true. An empty path, or
            // consultation mode off, gives false.
            return QuickLaunchSettings2.isConsultationModeEnabled() && !TextUtils.isEmpty(getBrandWatermarkUri());
        }

        public static String getBrandWatermarkUri() {
            return QuickLaunchSettings2.getBrandWatermarkUri();
        }
    }

    /** The camera benchmark as the AI camera reads and stores it; see {@link QuickLaunchSettings}. */
    public static final class CameraBenchmark {
        private CameraBenchmark() {
        }

        public static void setBenchmark(w.Resolution resolution, float cpuFps, float gpuFps) {
            // The resolution is stored as String.valueOf(resolution). getResolution reads it back
            // only if that text has the form WxH, and otherwise it gets 0x0.
            QuickLaunchSettings.setBenchmark(resolution, cpuFps, gpuFps);
        }

        public static void setFrontCameraResult(String result) {
            QuickLaunchSettings.setFrontCameraResult(result);
        }

        public static void setBackCameraResult(String result) {
            QuickLaunchSettings.setBackCameraResult(result);
        }

        public static boolean hasResult() {
            // Reads BENCHMARK_DONE, which only markBenchmarkDone sets in this class.
            return QuickLaunchSettings.hasBenchmarkResult();
        }

        public static void markBenchmarkDone() {
            // Also marks the report as pending and stamps the time; see
            // QuickLaunchSettings.markBenchmarkDone.
            QuickLaunchSettings.markBenchmarkDone();
        }

        /** The server's key of the benchmark result. */
        public static void setServerInfo(String info) {
            QuickLaunchSettings.setCloudBenchmarkKey(info);
        }

        public static float getCpuScore() {
            return QuickLaunchSettings.getCpuBenchmark();
        }

        public static w.Resolution getBenchmarkSize() {
            return QuickLaunchSettings.getResolution();
        }

        /** The preview size recommended for this device model; 0x0 when none is stored. */
        public static void setRecommendSize(w.Resolution resolution) {
            // Builds the WxH text from getWidth and getHeight, so getDeviceModel parses it back:
            // 1280 by 720 is stored as "1280x720". The BENCHMARK_ prefix means clear() keeps the
            // value.
            putString(QuickLaunchSettings.PREFIX + "RECOMMEND_SIZE", resolution.getWidth() + "x" + resolution.getHeight());
        }

        public static w.Resolution getDeviceModel() {
            // An absent key gives [""], whose first part fails to parse.
            String[] parts = getString(QuickLaunchSettings.PREFIX + "RECOMMEND_SIZE", "").split("x");
            try {
                // "1280x720" gives 1280 by 720. "1280" alone has no second part and throws
                // ArrayIndexOutOfBoundsException. Extra parts such as "1x2x3" are ignored.
                return new w.Resolution(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
            } catch (RuntimeException e) {
                // Any parse or index failure lands here as a RuntimeException and yields 0x0.
                return new w.Resolution(0, 0);
            }
        }
    }

    public static final class Settings {
        private Settings() {
        }

        public static boolean isLocationEnabled() {
            return QuickLaunchPreferenceHelper.isLocationEnabled();
        }

        /** Whether the user turned quick launch off: the editor's top bar and quick-launch button follow it. */
        public static boolean isDisabled() {
            return QuickLaunchSettings2.isDisabled();
        }
    }

    public static final class QuickLaunchSettings {
        /**
         * clear() keeps every key with this prefix, so each benchmark key has to be built from it.
         */
        static final String PREFIX = "BENCHMARK_";

        private QuickLaunchSettings() {
        }

        public static boolean isConsultationEnabled() {
            return QuickLaunchSettings2.isConsultationModeEnabled();
        }

        public static boolean isDownloadFinished() {
            // Set and cleared by the two methods below. An absent key reads as false.
            return getBoolean("CONSULTATION_DOWNLOAD_FINISHED", false);
        }

        public static void setDownloadFinished() {
            putBoolean("CONSULTATION_DOWNLOAD_FINISHED", true);
        }

        public static void clearDownloadFinished() {
            putBoolean("CONSULTATION_DOWNLOAD_FINISHED", false);
        }

        public static boolean isFirstDownloadDone() {
            return getBoolean("CONSULTATION_FIRST_DOWNLOAD_DONE", false);
        }

        public static void setFirstDownloadDone() {
            putBoolean("CONSULTATION_FIRST_DOWNLOAD_DONE", true);
        }

        public static boolean hasBenchmarkResult() {
            return getBoolean(PREFIX + "DONE", false);
        }

        public static void markBenchmarkDone() {
            // One edit sets the done flag, marks the report pending and stamps the current time.
            // clearResultReportPending later resets only the pending flag.
            prefs().edit().putBoolean(PREFIX + "DONE", true).putBoolean(PREFIX + "REPORT_PENDING", true)
                    .putLong(PREFIX + "TIME", System.currentTimeMillis()).apply();
        }

        public static void updateBenchmarkTime() {
            putLong(PREFIX + "TIME", System.currentTimeMillis());
        }

        public static long getBenchmarkTime() {
            return getLong(PREFIX + "TIME", 0L);
        }

        public static boolean isResultReportPending() {
            return getBoolean(PREFIX + "REPORT_PENDING", false);
        }

        public static void clearResultReportPending() {
            putBoolean(PREFIX + "REPORT_PENDING", false);
        }

        public static void setBenchmark(Object resolution, float cpuFps, float gpuFps) {
            // One edit stores all three values. String.valueOf turns a null resolution into
            // "null", which getResolution reads as 0x0.
            prefs().edit().putString(PREFIX + "RESOLUTION", String.valueOf(resolution))
                    .putFloat(PREFIX + "CPU_FPS", cpuFps).putFloat(PREFIX + "GPU_FPS", gpuFps).apply();
        }

        public static void setResolution(w.Resolution resolution) {
            putString(PREFIX + "RESOLUTION", String.valueOf(resolution));
        }

        /** The benchmark resolution ("WxH"); 0x0 when none is stored. */
        public static w.Resolution getResolution() {
            // Same parse as CameraBenchmark.getDeviceModel: "640x480" gives 640 by 480, while an
            // absent, malformed or single-part value gives 0x0.
            String[] parts = getString(PREFIX + "RESOLUTION", "").split("x");
            try {
                return new w.Resolution(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
            } catch (RuntimeException e) {
                return new w.Resolution(0, 0);
            }
        }

        public static void setPreviewResolution(w.Resolution resolution) {
            // setResolution, setPreviewResolution, setBenchmarkPreviewSize and setBenchmark all
            // write one key, BENCHMARK_RESOLUTION, and the three getters below read it back.
            setResolution(resolution);
        }

        public static w.Resolution getPreviewResolution() {
            return getResolution();
        }

        public static void setBenchmarkPreviewSize(w.Resolution resolution) {
            setResolution(resolution);
        }

        public static w.Resolution getPreviewSize() {
            return getResolution();
        }

        /** A benchmark result given as text; 0 when it is not a number. */
        private static float toScore(String result) {
            try {
                // The text is trimmed before parsing, so " 24.5 " gives 24.5. Null gives 0, and
                // "abc" throws NumberFormatException, which the catch turns into 0.
                return result == null ? 0F : Float.parseFloat(result.trim());
            } catch (NumberFormatException e) {
                return 0F;
            }
        }

        public static void setFrontScore(String result) {
            // Overload resolution sends the parsed float to setFrontScore(float), so the text form
            // never reaches the store.
            setFrontScore(toScore(result));
        }

        public static void setBackScore(String result) {
            setBackScore(toScore(result));
        }

        public static void setFastTargetRatio(String result) {
            setFastTargetRatio(toScore(result));
        }

        public static void setStableTargetRatio(String result) {
            setStableTargetRatio(toScore(result));
        }

        public static float getCpuBenchmark() {
            return getFloat(PREFIX + "CPU_FPS", 0F);
        }

        public static float getGpuBenchmark() {
            return getFloat(PREFIX + "GPU_FPS", 0F);
        }

        public static float getBenchmarkFps() {
            // Takes the higher of the two stored rates: CPU 12 and GPU 27 give 27. With nothing
            // stored it gives 0.
            return Math.max(getCpuBenchmark(), getGpuBenchmark());
        }

        public static void setBenchmarkSource(String source) {
            putString(PREFIX + "SOURCE", source);
        }

        public static String getBenchmarkType() {
            return getString(PREFIX + "SOURCE", "");
        }

        public static void setCloudBenchmarkKey(String key) {
            putString(PREFIX + "CLOUD_KEY", key);
        }

        public static void setFrontCameraResult(String result) {
            putString(PREFIX + "FRONT_RESULT", result);
        }

        public static void setBackCameraResult(String result) {
            putString(PREFIX + "BACK_RESULT", result);
        }

        public static String getPrimaryResult() {
            return getString(PREFIX + "FRONT_RESULT", "");
        }

        public static String getSecondaryResult() {
            return getString(PREFIX + "BACK_RESULT", "");
        }

        public static String getBenchmarkResult() {
            // Joins the resolution text and both rates with commas, for example
            // "1280x720,12.0,27.0". With nothing stored it gives ",0.0,0.0".
            return getString(PREFIX + "RESOLUTION", "") + "," + getCpuBenchmark() + "," + getGpuBenchmark();
        }

        public static void setFrontScore(float score) {
            putFloat(PREFIX + "FRONT_SCORE", score);
        }

        public static void setBackScore(float score) {
            putFloat(PREFIX + "BACK_SCORE", score);
        }

        public static float getFrontCameraBenchmark() {
            return getFloat(PREFIX + "FRONT_SCORE", 0F);
        }

        public static float getBackCameraBenchmark() {
            return getFloat(PREFIX + "BACK_SCORE", 0F);
        }

        public static float getBenchmarkScore() {
            // Takes the higher of the front and back scores, each 0 when absent.
            return Math.max(getFrontCameraBenchmark(), getBackCameraBenchmark());
        }

        public static int getBenchmarkLevel() {
            float fps = getBenchmarkFps();
            // A rate of 27 gives 3, 20 gives 2, 8 gives 1, and 0 or nothing stored gives 0. Both
            // bounds are inclusive, so exactly 25 gives 3 and exactly 15 gives 2.
            return fps >= 25F ? 3 : fps >= 15F ? 2 : fps > 0F ? 1 : 0;
        }

        public static void setFastTargetRatio(float ratio) {
            putFloat(PREFIX + "FAST_RATIO", ratio);
        }

        public static void setStableTargetRatio(float ratio) {
            putFloat(PREFIX + "STABLE_RATIO", ratio);
        }

        public static float getTargetRatio() {
            // A stored stable ratio wins, even when it is 0, because the default is used only for
            // an absent key. With only a fast ratio of 0.8 stored, this returns 0.8; with neither
            // stored it returns 0.
            return getFloat(PREFIX + "STABLE_RATIO", getFloat(PREFIX + "FAST_RATIO", 0F));
        }

        public static String getDeviceInfo() {
            // Manufacturer and model from android.os.Build, followed by the getBenchmarkResult
            // text, all separated by spaces.
            return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + getBenchmarkResult();
        }

        public static String getConsultationSeriesPathsJson() {
            // Reads SKU_SERIES_LOGO_MAPPING, which has no BENCHMARK_ prefix, so clear() removes it
            // even though it is reached through this class.
            return QuickLaunchSettings2.getSkuSeriesLogoMapping();
        }
    }
}
