/*
 * Persists banner state in one named preferences store: the locale last used for banners, per-type
 * banner results and download histories as JSON strings, per-type last request times, and the
 * default landing brand map. Every _RESULT and _HISTORY key written is also recorded in a tracking
 * string set, so clearResults can remove them all without knowing the types. Parsing of stored
 * strings is handed to BannerUtils, and readers fall back to an empty string when a key is absent.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner;

import android.text.TextUtils;

import com.google.common.collect.Sets;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.adunit.AdUnitBanners;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BannerResponse;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.SharedPrefsWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BannerPreferences {
    /**
     * Holder class: the wrapper is created the first time getPrefs touches it, not when
     * BannerPreferences loads.
     */
    private static class SharedPrefsHolder {
        static final SharedPrefsWrapper prefs = new SharedPrefsWrapper("YOUPERFECT_BANNER");
    }

    private static SharedPrefsWrapper getPrefs() {
        return SharedPrefsHolder.prefs;
    }

    static void setCountry(String value) {
        getPrefs().putString("CURRENT_COUNTRY", value);
    }

    static String getCountry() {
        return getPrefs().getString("CURRENT_COUNTRY", "");
    }

    static void setLanguage(String value) {
        getPrefs().putString("CURRENT_LANGUAGE", value);
    }

    static String getLanguage() {
        return getPrefs().getString("CURRENT_LANGUAGE", "");
    }

    /**
     * Removes each tracked result and history key, then resets the tracking set; country,
     * language, request times and the landing brand map are kept.
     */
    static void clearResults() {
        Iterator keyIterator = getResultKeys().iterator();

        while (keyIterator.hasNext()) {
            String key = (String) keyIterator.next();
            getPrefs().remove(key);
        }

        getPrefs().putStringSet("KEY_ALL_RESULT_AND_HISTORY_LIST", new HashSet());
    }

    private static void addResultKey(String key) {
        Set<String> keys = getResultKeys();
        keys.add(key);
        getPrefs().putStringSet("KEY_ALL_RESULT_AND_HISTORY_LIST", keys);
    }

    /**
     * Returns a fresh HashSet copy, so callers can edit it and write it back without altering the
     * set the store handed out; a missing or empty stored set gives an empty copy.
     */
    private static Set<String> getResultKeys() {
        Set<String> list = new HashSet();
        Set<String> keys = getPrefs().getStringSet("KEY_ALL_RESULT_AND_HISTORY_LIST", list);
        return Sets.newHashSet(!CollectionUtils.isEmpty(keys) ? keys : list);
    }

    public static void saveResult(String type, String resultStr) {
        String key = type + "_RESULT";
        addResultKey(key);
        getPrefs().putString(key, resultStr);
    }

    static BannerResponse loadResult(String type) {
        String resultStr = getPrefs().getString(type + "_RESULT", "");
        return BannerUtils.parseResult(resultStr);
    }

    static void saveHistoryEntry(String type, String resultStr) {
        String key = type + "_HISTORY";
        addResultKey(key);
        getPrefs().putString(key, resultStr);
    }

    static ArrayList<AdUnitBanners.Banner> loadHistory(String type) {
        String history = getPrefs().getString(type + "_HISTORY", "");
        return BannerUtils.parseHistory(history);
    }

    /**
     * A type is due when it was never requested (stored time 0) or when 86400000 ms, one day, has
     * passed; e.g. a last request at 1,000 is due again from 86,401,000. An empty type is never
     * due.
     */
    static boolean isRequestDue(String type) {
        if (TextUtils.isEmpty(type)) {
            return false;
        } else {
            long lastUpdateTime = getPrefs().getLong(type + "_LAST_REQUEST_TIME", 0L);
            return BannerUtils.isRequestExpired(lastUpdateTime, 86400000L);
        }
    }

    /**
     * Empty types and negative times are ignored, so such a call leaves the stored time unchanged.
     */
    public static void setLastRequestTime(String type, long requestTime) {
        if (!TextUtils.isEmpty(type) && requestTime >= 0L) {
            getPrefs().putLong("" + type + "_LAST_REQUEST_TIME", requestTime);
        }
    }

    /**
     * Stored under the enum's type string, a key outside the tracking set, so clearResults leaves
     * it in place.
     */
    public static void setDefaultLandingBrand(String content) {
        getPrefs().putString(BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType(), content);
    }

    public static Map<String, List<AdUnitBanners.Banner>> getDefaultLandingBrandMap() {
        String brandMap = getPrefs().getString(BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType(), "");
        return BannerUtils.parseLandingBrandMap(brandMap);
    }
}
