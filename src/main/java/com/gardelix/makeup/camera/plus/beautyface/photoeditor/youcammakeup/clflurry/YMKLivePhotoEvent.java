/*
 * Records that the photo picker's live camera entry was used; LiveCam is the only Operation, and
 * its wire name goes under "operation" in the createParams map before setParams.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * An operation on the photo picker's live camera entry.
 */
public class YMKLivePhotoEvent extends AnalyticsEvent {

    public enum Operation {
        LiveCam("live_cam");

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public YMKLivePhotoEvent(Operation operation) {
        super("YMK_Live_Photo", "1");
        Map<String, String> map = createParams();
        map.put("operation", operation.getName());
        setParams(map);
    }
}
