/*
 * A process-wide singleton map from SKU set guid to SkuSetSupportedPattern, with both methods
 * synchronized. Putting a pattern whose guid is already stored replaces the earlier pattern.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;

import java.util.HashMap;
import java.util.Map;

/** The pattern a SKU set had when the colour picker opened, by SKU set guid. */
public final class SkuSetPatternStore {
    private static final SkuSetPatternStore INSTANCE = new SkuSetPatternStore();

    private final Map<String, SkuSetSupportedPattern> patterns = new HashMap<>();

    private SkuSetPatternStore() {
    }

    public static SkuSetPatternStore getInstance() {
        return INSTANCE;
    }

    public synchronized void put(SkuSetSupportedPattern pattern) {
        // The key comes from the pattern itself, and nothing is ever removed from the map.
        patterns.put(pattern.getSkuSetGuid(), pattern);
    }

    /** The kept pattern of the SKU set, or null. */
    public synchronized SkuSetSupportedPattern get(String skuSetGuid) {
        return patterns.get(skuSetGuid);
    }
}
