/*
 * Reports an operation on the settings and feedback pages through a Builder that holds only the
 * Operation. Its send creates the event, whose parameters are the createParams map built from "1"
 * and the operation name, and sends it at once.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * Operations on the settings and feedback pages.
 */
public class YMKSettingEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private YMKSettingEvent(Operation operation) {
        super("YMK_Setting", "1");
        Map<String, String> map = createParams("1", operation.name);
        setParams(map);
    }

    public static final class Builder {
        private final Operation operation;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public void send() {
            new YMKSettingEvent(operation).send();
        }
    }
}
