/*
 * Builds the banner click analytics event, carrying the clicked ad unit item id and the page name
 * as its two parameters.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * A click on an ad-unit banner in the feature room or a camera ("featureroom", "livecam", "haircam").
 */
public class BannerClickEvent extends AnalyticsEvent {

    public BannerClickEvent(String adUnitItemId, String page) {
        super("YMK_Banner_Click", "1");
        Map<String, String> map = createParams();
        map.put("item_id", adUnitItemId);
        map.put("page", page);
        setParams(map);
    }
}
