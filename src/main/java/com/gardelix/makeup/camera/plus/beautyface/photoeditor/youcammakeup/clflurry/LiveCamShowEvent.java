/*
 * Builds the live camera brand show event for one SKU id and feature; a null id becomes the text
 * "null" and a null feature an empty name.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * The brand panel of the live camera was shown for the SKU.
 */
public class LiveCamShowEvent extends AnalyticsEvent {

    public LiveCamShowEvent(String skuId, YMKFeatures.EventFeature feature) {
        super("YMK_LiveCam_Brand_Show", "1");
        Map<String, String> map = createParams();
        map.put("sku_id", String.valueOf(skuId));
        map.put("feature", feature != null ? feature.getName() : "");
        setParams(map);
    }
}
