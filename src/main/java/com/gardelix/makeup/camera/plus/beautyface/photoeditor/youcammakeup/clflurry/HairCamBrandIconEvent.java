/*
 * Builds the HairCam brand-icon click event from the SKU id and version 2; a null SKU id is sent
 * as "Perfect Style".
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

public class HairCamBrandIconEvent extends AnalyticsEvent {

    public HairCamBrandIconEvent(String skuId) {
        super("YMK_Click_HairCam_Brand_Icon");

        Map<String, String> param = new HashMap<>();
        param.put("sku_guid", (skuId == null) ? "Perfect Style" : skuId);
        param.put("ver", "2");
        setParams(param);
    }
}
