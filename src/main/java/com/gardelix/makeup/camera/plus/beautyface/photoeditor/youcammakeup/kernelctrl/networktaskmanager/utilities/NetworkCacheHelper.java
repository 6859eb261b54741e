/*
 * Static access to two network caches: a shared-preferences store named
 * "YMK_Network_Cache_Preference" that clearCache empties, and the status of the JSON cache
 * provider, which can be read as a CategoryListResponse or invalidated.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.CacheProviders;
import com.pf.common.utility.SharedPrefsWrapper;

public final class NetworkCacheHelper {
    private static final SharedPrefsWrapper cachePreferences = new SharedPrefsWrapper("YMK_Network_Cache_Preference");

    public static void clearCache() {
        cachePreferences.clear();
    }

    public static CategoryListResponse getCacheStatus() {
        // The cast expects the status helper to hold a CategoryListResponse; any other type fails
        // here with ClassCastException.
        return (CategoryListResponse) CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.getStatus();
    }

    public static void resetCacheStatus() {
        CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.getStatusCache().invalidate();
    }
}
