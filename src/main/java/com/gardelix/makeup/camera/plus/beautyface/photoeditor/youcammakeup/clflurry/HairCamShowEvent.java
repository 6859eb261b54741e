/*
 * Builds the hair camera brand show event with the SKU id as its only parameter; a null id is sent
 * as the text "null".
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * The brand panel of the hair camera was shown for the SKU.
 */
public class HairCamShowEvent extends AnalyticsEvent {

    public HairCamShowEvent(String skuId) {
        super("YMK_HairCam_Brand_Show", "1");
        Map<String, String> map = createParams();
        map.put("sku_id", String.valueOf(skuId));
        setParams(map);
    }
}
