/*
 * Builds the brand panel show event for one SKU id and the feature, sending an empty feature name
 * when none is given.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * The brand panel of a feature room was shown for the SKU.
 */
public class FeatureRoomBrandShowEvent extends AnalyticsEvent {

    public FeatureRoomBrandShowEvent(String skuId, YMKFeatures.EventFeature feature) {
        super("YMK_FeatureRoom_Brand_Show", "1");
        Map<String, String> map = createParams();
        // String.valueOf turns a null SKU id into the text "null" instead of failing.
        map.put("sku_id", String.valueOf(skuId));
        map.put("feature", feature != null ? feature.getName() : "");
        setParams(map);
    }
}
