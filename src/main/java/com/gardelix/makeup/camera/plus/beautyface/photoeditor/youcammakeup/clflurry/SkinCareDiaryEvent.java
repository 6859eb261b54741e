/*
 * Builds skin diary events through a builder started by operation(), which holds the operation and
 * an optional source until send(). Each send() creates parameters with createParams("1",
 * operation), adds the source when set, and sends one new event.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * An operation in the skin diary detail dialog, with the page it came from.
 */
public class SkinCareDiaryEvent extends AnalyticsEvent {

    private SkinCareDiaryEvent(Map<String, String> map) {
        super("YMK_SkinCare_Diary", "1");
        setParams(map);
    }

    public static Builder operation(String operation) {
        return new Builder(operation);
    }

    public static final class Builder {
        private final String operation;
        private String source;

        Builder(String operation) {
            this.operation = operation;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public void send() {
            Map<String, String> map = createParams("1", operation);
            // A missing source leaves the key out instead of sending null.
            if (source != null) {
                map.put("source", source);
            }
            new SkinCareDiaryEvent(map).send();
        }
    }
}
