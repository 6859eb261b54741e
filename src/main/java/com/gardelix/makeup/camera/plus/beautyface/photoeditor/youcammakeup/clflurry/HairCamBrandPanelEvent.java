/*
 * Builds the hair camera brand panel event from the selected SKU name counts and name values, each
 * joined by SkuCountFormat into sorted "key:value" text, empty for null maps.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * The SKUs selected in the hair camera brand panel.
 */
public class HairCamBrandPanelEvent extends AnalyticsEvent {

    public HairCamBrandPanelEvent(Map<String, Integer> skuNameSelections, Map<String, String> skuNameValueSelections) {
        super("YMK_HairCam_Brand_Panel", "1");
        Map<String, String> map = createParams();
        map.put("sku_name_count", SkuCountFormat.join(skuNameSelections));
        map.put("sku_name_value", SkuCountFormat.join(skuNameValueSelections));
        setParams(map);
    }
}
