/*
 * Each constant keeps one JSON cache and the last-modified time of its data in its own
 * SharedPreferences file. ModifiedDateCacheCleaner removes the same key names from the shared
 * PreferenceHelper store. A separate flag file records whether that cleanup has run, so callers
 * can check isOldKeysRemoved before clearing and then call markOldKeysRemoved.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.pf.common.utility.SharedPrefsWrapper;

import java.util.List;

import org.json.JSONObject;

public enum  ModifiedDateCacheUtils {
    LUXURY_STATUS("LuxuryCustomerStatus"),
    CUSTOMER_STATUS("CustomerStatus"),
    BRAND_SKU_STATUS("BrandSkuStatus"), ;

    private static final SharedPrefsWrapper oldKeysPreferences = new SharedPrefsWrapper("ModifiedDateCacheOldKey");
    private final SharedPrefsWrapper preferences;
    private final String cachePreferenceKey;
    private final String modifiedDateKay;

    ModifiedDateCacheUtils(final String key) {
        // eg.
        // LUXURY_STATUS, preferences file: ModifiedDateCache_LuxuryCustomerStatus
        // json cache stored under "ModifiedDateCache_LuxuryCustomerStatus"
        // modified date stored under "LuxuryCustomerStatus_LAST_MODIFIED_DATE"

        preferences = new SharedPrefsWrapper("ModifiedDateCache_" + key);
        cachePreferenceKey = "ModifiedDateCache_" + key;
        modifiedDateKay = key + "_LAST_MODIFIED_DATE";
    }

    public void setModifiedDate(final long modifiedDate) {
        preferences.putLong(modifiedDateKay, modifiedDate);
    }

    public long getModifiedDate() {
        // Returns 0 when no date has been stored.
        return preferences.getLong(modifiedDateKay, 0);
    }

    public void setCache(final JSONObject jsonObject) {
        preferences.putString(cachePreferenceKey, jsonObject.toString());
    }

    public JSONObject getCache() {
        // A missing cache is read as an empty string, and what that returns depends on
        // JsonUtils.parse.
        return JsonUtils.parse(preferences.getString(cachePreferenceKey, ""));
    }


    /**
     * Removes both the JSON cache and the modified date, the same as removeCacheKeys.
     */
    public void removeModifiedDate() {
        preferences.removeKeys(cachePreferenceKey, modifiedDateKay);
    }

    public void removeCacheKeys() {
        // Same keys as removeModifiedDate, passed here as a list instead of varargs.
        preferences.removeKeys(Lists.newArrayList(cachePreferenceKey, modifiedDateKay));
    }

    public static boolean isOldKeysRemoved() {
        return oldKeysPreferences.getBoolean("OLD_KEYS_REMOVED", false);
    }

    public static void markOldKeysRemoved() {
        oldKeysPreferences.putBoolean("OLD_KEYS_REMOVED", true);
    }


    public static final class ModifiedDateCacheCleaner {
        public static void clearOldPreferences() {
            // The keys are removed from PreferenceHelper's store, not from the per-constant files
            // that the enum uses now.
            PreferenceHelper.getInstance().removeKeys(getAllPreferenceKeys());
        }

        private static Iterable<String> getAllPreferenceKeys() {
            // These names must match the constructor arguments of the constants, or the matching
            // old keys would not be cleared.
            final List<String> copyKeys = ImmutableList.of("LuxuryCustomerStatus",
                    "CustomerStatus",
                    "BrandSkuStatus");

            final ImmutableList.Builder<String> builder = ImmutableList.builder();
            // Each name gives two keys, for example "LuxuryCustomerStatus" gives
            // "ModifiedDateCache_LuxuryCustomerStatus" and
            // "LuxuryCustomerStatus_LAST_MODIFIED_DATE", six in all.
            for (String key : copyKeys) {
                builder.add("ModifiedDateCache_" + key);
                builder.add(key + "_LAST_MODIFIED_DATE");
            }
            return builder.build();
        }
    }

}
