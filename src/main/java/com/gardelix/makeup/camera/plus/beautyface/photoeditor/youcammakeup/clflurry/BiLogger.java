/*
 * Groups the A/B test analytics events; the holder class cannot be instantiated and only holds
 * nested event types.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.abtest.ABTestController;

import java.util.Map;

/**
 * Events of the A/B tests.
 */
public final class BiLogger {

    private BiLogger() {
    }

    /** The skin care intro group this user is in. */
    public static final class SkinCareIntroEvent extends AnalyticsEvent {

        public SkinCareIntroEvent(ABTestController.ABTestSkinCareIntro behavior) {
            super("YMK_ABTest_SkinCare_Intro", "1");
            Map<String, String> map = createParams();
            // The group is sent as behavior.getValue(), so a null behavior throws
            // NullPointerException before any parameter is set.
            map.put("behavior", behavior.getValue());
            setParams(map);
        }
    }
}
