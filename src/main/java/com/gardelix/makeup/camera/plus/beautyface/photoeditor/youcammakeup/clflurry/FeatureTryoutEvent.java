/*
 * Builds the live camera tryout event from the feature name plus the current look GUID and source,
 * read from YMKApplyBaseEvent's shared state at construction.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * A feature was tried in the live camera, tagged with the current look and source.
 */
public class FeatureTryoutEvent extends AnalyticsEvent {

    public FeatureTryoutEvent(YMKFeatures.EventFeature feature) {
        super("YMK_Feature_Tryout", "1");
        Map<String, String> map = createParams();
        map.put("feature", feature.getName());
        map.put("look_guid", YMKApplyBaseEvent.getLookGuid());
        // The source writes its own keys into the same map.
        YMKApplyBaseEvent.getSource().addSourceTo(map);
        setParams(map);
    }
}
