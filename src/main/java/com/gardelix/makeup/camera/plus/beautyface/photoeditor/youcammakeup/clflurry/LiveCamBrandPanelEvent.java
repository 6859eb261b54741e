/*
 * Builds the live camera brand panel event from the selected SKU name counts and values, each
 * joined by SkuCountFormat, plus the feature name.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * The SKUs selected in the live camera brand panel.
 */
public class LiveCamBrandPanelEvent extends AnalyticsEvent {

    public LiveCamBrandPanelEvent(Map<String, Integer> skuNameSelections, Map<String, String> skuNameValueSelections, YMKFeatures.EventFeature feature) {
        super("YMK_LiveCam_Brand_Panel", "1");
        Map<String, String> map = createParams();
        map.put("sku_name_count", SkuCountFormat.join(skuNameSelections));
        map.put("sku_name_value", SkuCountFormat.join(skuNameValueSelections));
        // Without a feature the key is still sent, as an empty string.
        map.put("feature", feature != null ? feature.getName() : "");
        setParams(map);
    }
}
