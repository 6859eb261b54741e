/*
 * Builds the brand summary event: the shown counts keyed by SKU id and by name, and the name
 * values, each joined by SkuCountFormat, with the feature name or an empty string.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * How often each SKU was shown in a feature room brand panel during the visit.
 */
public class FeatureRoomBrandSummaryEvent extends AnalyticsEvent {

    public FeatureRoomBrandSummaryEvent(Map<Long, Integer> skuIdCounts, Map<String, Integer> skuNameCounts, Map<String, String> skuNameValues, YMKFeatures.EventFeature feature) {
        super("YMK_FeatureRoom_Brand_Summary", "1");
        Map<String, String> map = createParams();
        // Long ids are sorted as text, so {9=1, 10=2} becomes "10:2,9:1".
        map.put("sku_id_count", SkuCountFormat.join(skuIdCounts));
        map.put("sku_name_count", SkuCountFormat.join(skuNameCounts));
        map.put("sku_name_value", SkuCountFormat.join(skuNameValues));
        map.put("feature", feature != null ? feature.getName() : "");
        setParams(map);
    }
}
