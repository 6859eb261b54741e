/*
 * Builds acne camera events through of(operation), which reads the shared source, detail and
 * in-camera flag at that moment. Callers set these with setSource and setInCamera beforehand, and
 * the values persist for later events until changed.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * Operations in the acne camera. The source and whether the user is in the camera are kept
 * process-wide and added to every event.
 */
public class YMKAcneCamEvent extends AnalyticsEvent {

    public enum Source {
        SKINCARE_PREVIEW("skincare_preview"),
        SKIN_DIARY_RING("skin_diary_ring"),
        SKIN_DIARY_BUTTON("skin_diary_button");

        private final String name;

        Source(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Until the first setSource and setInCamera calls, events report the skincare preview source,
     * no detail and not in camera.
     */
    private static Source source = Source.SKINCARE_PREVIEW;
    private static String sourceDetail;
    private static boolean inCamera;

    private YMKAcneCamEvent(String operation) {
        super("YMK_AcneCam", "1");
        Map<String, String> map = createParams("1", operation);
        map.put("source", source.getName());
        // Passing a null detail to setSource drops source_detail from later events.
        if (sourceDetail != null) {
            map.put("source_detail", sourceDetail);
        }
        map.put("in_camera", booleanToString(inCamera));
        setParams(map);
    }

    public static YMKAcneCamEvent of(String operation) {
        return new YMKAcneCamEvent(operation);
    }

    public static void setSource(Source newSource, String detail) {
        source = newSource;
        sourceDetail = detail;
    }

    public static void setInCamera(boolean value) {
        inCamera = value;
    }
}
