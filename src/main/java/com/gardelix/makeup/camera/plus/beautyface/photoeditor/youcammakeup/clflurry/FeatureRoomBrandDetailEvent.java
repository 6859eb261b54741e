/*
 * Builds the brand detail event from three selection maps, each flattened by SkuCountFormat.join
 * into sorted "key:value" text, plus the feature name.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * How often each SKU was selected in a feature room brand panel during the visit.
 */
public class FeatureRoomBrandDetailEvent extends AnalyticsEvent {

    public FeatureRoomBrandDetailEvent(Map<Long, Integer> skuIdSelections, Map<String, Integer> skuNameSelections, Map<String, String> skuNameValueSelections, YMKFeatures.EventFeature feature) {
        super("YMK_FeatureRoom_Brand_Detail", "1");
        Map<String, String> map = createParams();
        map.put("sku_id_count", SkuCountFormat.join(skuIdSelections));
        map.put("sku_name_count", SkuCountFormat.join(skuNameSelections));
        map.put("sku_name_value", SkuCountFormat.join(skuNameValueSelections));
        // A null feature is sent as an empty string rather than dropped, so the key is always
        // present; null or empty maps likewise give empty strings.
        map.put("feature", feature != null ? feature.getName() : "");
        setParams(map);
    }
}
