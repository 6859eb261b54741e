/*
 * Builds the after-save event from a FeatureName, sending its mapped text rather than the
 * constant's name.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * What the user did with a photo after saving it.
 */
public class YMKAfterSavePhotoEvent extends AnalyticsEvent {

    public enum FeatureName {
        /**
         * Constant names differ from the sent values; ddCropMakeupCollage is sent as
         * "dd_crop_makeup_collage", so renaming a constant does not change the data.
         */
        BeautyCircle("beauty_circle"),
        Share("share"),
        U("u"),
        ddCropMakeupCollage("dd_crop_makeup_collage");

        private final String name;

        FeatureName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public YMKAfterSavePhotoEvent(FeatureName featureName) {
        super("YMK_After_Save_Photo", "1");
        Map<String, String> map = createParams();
        map.put("feature", featureName.getName());
        setParams(map);
    }
}
