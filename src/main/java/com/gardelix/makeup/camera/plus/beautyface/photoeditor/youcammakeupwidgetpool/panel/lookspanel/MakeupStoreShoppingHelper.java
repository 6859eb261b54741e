/*
 * Keeps purchase-all links in a static map keyed by look guid and shared by every caller. Every
 * method is static synchronized, so lookups and clearMap serialize on the class from any thread.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.lookspanel;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The makeup store's "purchase all" links of looks, by look guid, kept for this run (cleared with
 * the other caches). A look without a link can't be bought as a whole.
 */
public final class MakeupStoreShoppingHelper {

    private static final Map<String, String> PURCHASE_ALL_URLS = new HashMap<>();

    private MakeupStoreShoppingHelper() {
    }

    public static synchronized boolean canPurchaseAll(String lookGuid) {
        // An unknown guid and an empty link both give false.
        return !TextUtils.isEmpty(PURCHASE_ALL_URLS.get(lookGuid));
    }

    /** The look's "purchase all" link, or "" when it has none. */
    public static synchronized String getPurchaseAllUrl(String lookGuid) {
        String url = PURCHASE_ALL_URLS.get(lookGuid);
        return url != null ? url : "";
    }

    public static synchronized void clearMap() {
        PURCHASE_ALL_URLS.clear();
    }
}
