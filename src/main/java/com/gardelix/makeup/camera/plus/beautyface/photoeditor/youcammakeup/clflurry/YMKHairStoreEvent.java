/*
 * Sends hair store operations tagged with a source held in a static field. Because each
 * constructor reads the field once, setSource must be called before the events it should affect
 * are built.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * Operations in the hair store, tagged with where the store was opened from (set before opening).
 */
public class YMKHairStoreEvent extends AnalyticsEvent {

    public enum Source {
        FEATURE_ROOM("featureroom"),
        LIVE_CAM("livecam");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    private static Source source = Source.FEATURE_ROOM;

    public YMKHairStoreEvent(String operation) {
        super("YMK_Hair_Store", "1");
        // The operation string is passed to createParams as given, together with "1".
        Map<String, String> map = createParams("1", operation);
        map.put("source", source.name);
        setParams(map);
    }

    public static void setSource(Source newSource) {
        source = newSource;
    }
}
