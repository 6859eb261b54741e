/*
 * Builds the LiveCam brand-list click event from maps of SKU positions and SKU vendors, the
 * feature name and version 5.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class LiveCamBrandListEvent extends AnalyticsEvent {
    public LiveCamBrandListEvent(Map<String, Integer> skusToPositions, Map<String, String> skuToVendors, YMKFeatures.EventFeature eventFeature) {
        super("YMK_Click_LiveCam_Brand_List");

        Map<String, String> param = new HashMap<>();
        String vendors = VendorFormatter.formatVendors(skusToPositions, skuToVendors);
        // vendor_customer is left out when the formatted list is null or empty, while FeatureName
        // and ver are always put.
        if (vendors != null && !vendors.isEmpty()) {
            param.put("vendor_customer", vendors);
        }
        param.put("FeatureName", eventFeature.getName());
        param.put("ver", "5");
        setParams(param);
    }
}
