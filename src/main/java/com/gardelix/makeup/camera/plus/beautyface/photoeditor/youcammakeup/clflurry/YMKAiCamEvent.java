/*
 * Builds the AI camera event with one parameter, the operation's text from getName(), so
 * SCAN_SUCCESS is sent as "scan_success"; a null operation throws NullPointerException.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * An operation in the AI camera.
 */
public class YMKAiCamEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        SNAP_POSTER("snap_poster"),
        SCAN_SUCCESS("scan_success");

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public YMKAiCamEvent(Operation operation) {
        super("YMK_AiCam", "1");
        Map<String, String> map = createParams();
        map.put("operation", operation.getName());
        setParams(map);
    }
}
