/*
 * Builds the YMK_Feature_Eye_Clicks analytics event, whose only parameter, FeatureName, is the
 * feature's name. The constructor does not send it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class EyeClickEvent extends AnalyticsEvent {

    public EyeClickEvent(YMKFeatures.EventFeature feature) {
        super("YMK_Feature_Eye_Clicks");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("FeatureName", feature.getName());
        addParams(parameters);
    }
}
