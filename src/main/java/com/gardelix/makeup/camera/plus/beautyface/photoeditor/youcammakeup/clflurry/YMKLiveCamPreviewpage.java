/*
 * Reports one operation on the live camera preview page: the constructor starts from the base
 * class's createParams map, stores the Operation's wire name under "operation" and passes the map
 * to setParams.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * An operation on the live camera preview page.
 */
public class YMKLiveCamPreviewpage extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        SAVE("save"),
        SHARE("share"),
        RETAKE("retake"),
        MAKEUP("makeup"),
        COLLAGE("collage");

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public YMKLiveCamPreviewpage(Operation operation) {
        super("YMK_LiveCam_Previewpage", "1");
        Map<String, String> map = createParams();
        map.put("operation", operation.getName());
        setParams(map);
    }
}
