/*
 * Builds acne diagnosis events through of(operation), tagging each with the shared source and
 * optional detail read at construction. The chainable productName, routineName and duration
 * setters add parameters to that event. Each of those parameters is absent unless its setter is
 * called.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * Operations on the acne diagnosis result, optionally with a product, a routine or the time the
 * analysis took.
 */
public class YMKAcneDiagnosticEvent extends AnalyticsEvent {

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
     * The source stays until the next setSource call and is separate from YMKAcneCamEvent's own
     * source, so each must be set on its own.
     */
    private static Source source = Source.SKINCARE_PREVIEW;
    private static String sourceDetail;

    private YMKAcneDiagnosticEvent(String operation) {
        super("YMK_Acne_Diagnostic", "1");
        Map<String, String> map = createParams("1", operation);
        map.put("source", source.getName());
        if (sourceDetail != null) {
            map.put("source_detail", sourceDetail);
        }
        setParams(map);
    }

    public static YMKAcneDiagnosticEvent of(String operation) {
        return new YMKAcneDiagnosticEvent(operation);
    }

    public static void setSource(Source newSource, String detail) {
        source = newSource;
        sourceDetail = detail;
    }

    public YMKAcneDiagnosticEvent productName(String name) {
        // Calling a setter again for the same key replaces the earlier value.
        params.put("product_name", name);
        return this;
    }

    public YMKAcneDiagnosticEvent routineName(String name) {
        params.put("routine_name", name);
        return this;
    }

    /** The analysis time in milliseconds. */
    public YMKAcneDiagnosticEvent duration(long millis) {
        // duration(1500) sends "1500".
        params.put("duration", String.valueOf(millis));
        return this;
    }
}
