/*
 * Records clicks in the all-features menu. FeatureClickEvent takes either an editor feature or a
 * PromotionFeature and keeps only the resulting name. Its send() builds and sends one event with
 * that name, so both kinds share the feature key.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * Clicks on the entries of the editor's all-features menu: a feature or a promoted entry.
 */
public class YMKAllFeaturesClicksEvent extends AnalyticsEvent {

    public enum PromotionFeature {
        NAILS("nails"),
        COVER_GIRL("cover_girl"),
        FUN_CAM("fun_cam");

        private final String name;

        PromotionFeature(String name) {
            this.name = name;
        }
    }

    private YMKAllFeaturesClicksEvent(String feature) {
        super("YMK_All_Features_Clicks", "1");
        Map<String, String> map = createParams();
        map.put("feature", feature);
        setParams(map);
    }

    public static final class FeatureClickEvent {
        private final String feature;

        public FeatureClickEvent(YMKFeatures.EventFeature feature) {
            // A null feature throws NullPointerException here, before anything is sent.
            this.feature = feature.getName();
        }

        public FeatureClickEvent(PromotionFeature feature) {
            this.feature = feature.name;
        }

        /**
         * Each call sends a new event, so calling it twice records two clicks.
         */
        public void send() {
            new YMKAllFeaturesClicksEvent(feature).send();
        }
    }
}
