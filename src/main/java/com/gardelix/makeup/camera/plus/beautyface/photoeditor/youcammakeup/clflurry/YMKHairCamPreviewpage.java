/*
 * Builds a hair camera preview page event from one operation. The constructor puts the operation's
 * lowercase string under "operation", and the caller sends the event.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * An operation on the hair camera preview page.
 */
public class YMKHairCamPreviewpage extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        SAVE("save"),
        SHARE("share"),
        RETAKE("retake"),
        MAKEUP("makeup");

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public YMKHairCamPreviewpage(Operation operation) {
        super("YMK_HairCam_Previewpage", "1");
        Map<String, String> map = createParams();
        map.put("operation", operation.getName());
        setParams(map);
    }
}
