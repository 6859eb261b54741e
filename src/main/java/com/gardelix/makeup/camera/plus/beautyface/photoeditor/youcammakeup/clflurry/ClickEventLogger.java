/*
 * Builds the feature click event with one parameter, the feature's name; a null feature throws
 * NullPointerException at getName().
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * A click on a feature in the photo editor's feature rooms.
 */
public class ClickEventLogger extends AnalyticsEvent {

    public ClickEventLogger(YMKFeatures.EventFeature feature) {
        super("YMK_Click_Feature", "1");
        Map<String, String> map = createParams();
        map.put("feature", feature.getName());
        setParams(map);
    }
}
