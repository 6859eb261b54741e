/*
 * Builds the HairCam brand-list click event from maps of SKU positions and SKU vendors, plus
 * version 2.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

public class HairCamBrandListEvent extends AnalyticsEvent {
    public HairCamBrandListEvent(Map<String, Integer> skusToPositions, Map<String, String> skuToVendors) {
        super("YMK_Click_HairCam_Brand_List");

        Map<String, String> param = new HashMap<>();
        String vendors = VendorFormatter.formatVendors(skusToPositions, skuToVendors);
        // vendor_customer is left out when the formatter returns null or an empty string, so ver
        // alone may be sent.
        if (vendors != null && !vendors.isEmpty()) {
            param.put("vendor_customer", vendors);
        }
        param.put("ver", "2");
        setParams(param);
    }
}
