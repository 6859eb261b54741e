/*
 * Decides whether item panels filter out excluded items by checking whether the shared store cache
 * holds any excluded GUIDs; the set is read again on every call.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap;

/**
 * Store rules for the item panels.
 */
public final class IAPHelper {

    private IAPHelper() {
    }

    /** Whether panels leave out the store's excluded items: only when the store has excluded some. */
    public static boolean isExclusionEnabled() {
        return !IAPStore.Cache.getInstance().excludedGuids.isEmpty();
    }
}
