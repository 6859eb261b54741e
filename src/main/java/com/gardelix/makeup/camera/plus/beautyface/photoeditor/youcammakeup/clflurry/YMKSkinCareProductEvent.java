/*
 * Builds the analytics event sent when a recommended product is opened: name and version go to the
 * superclass, then the feature name and product id are added to the parameters.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * A recommended skin care product was opened from the diary, with the score tab it belongs to.
 */
public class YMKSkinCareProductEvent extends AnalyticsEvent {

    public YMKSkinCareProductEvent(SkinCareFeatureName feature, String productId) {
        super("YMK_SkinCare_Product", "1");
        Map<String, String> map = createParams();
        map.put("feature", feature.getName());
        map.put("product_id", productId);
        setParams(map);
    }
}
