/*
 * Builds the LiveCam brand-icon click event from the SKU id, the feature's name and version 5.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class LiveCamBrandIconEvent extends AnalyticsEvent {

    public LiveCamBrandIconEvent(String skuId, YMKFeatures.EventFeature eventFeature) {
        super("YMK_Click_LiveCam_Brand_Icon");

        Map<String, String> param = new HashMap<>();
        // A null SKU id is sent as "Perfect Style"; eventFeature must not be null.
        param.put("sku_guid", (skuId == null) ? "Perfect Style" : skuId);
        param.put("FeatureName", eventFeature.getName());
        param.put("ver", "5");
        setParams(param);
    }
}
