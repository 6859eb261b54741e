/*
 * Reports that the face paint store was shown. report builds the event with its source and sends
 * it at once.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * The face paint store was opened, with where from.
 */
public class YMKFacePaintStoreEvent extends AnalyticsEvent {

    public enum Source {
        FEATURE_ROOM("featureroom");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    private YMKFacePaintStoreEvent(Source source) {
        super("YMK_FacePaint_Store", "1");
        // The operation is always "show", passed with "1" to createParams.
        Map<String, String> map = createParams("1", "show");
        map.put("source", source.name);
        setParams(map);
    }

    public static void report(Source source) {
        new YMKFacePaintStoreEvent(source).send();
    }
}
