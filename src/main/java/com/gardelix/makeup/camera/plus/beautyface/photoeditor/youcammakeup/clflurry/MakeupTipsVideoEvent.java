package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * Flurry event to track which video was clicked within a category
 */
public class MakeupTipsVideoEvent extends AnalyticsEvent {
    /**
     * Either id may be null and is put into the map as given.
     */
    public MakeupTipsVideoEvent(String categoryId, String videoId) {
        super("YMK_Click_MakeupTipsVideo");

        Map<String, String> param = new HashMap<>();
        param.put("category_id", categoryId);
        param.put("video_id", videoId);
        setParams(param);
    }
}
