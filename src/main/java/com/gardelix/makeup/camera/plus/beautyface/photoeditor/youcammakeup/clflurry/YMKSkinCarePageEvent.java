/*
 * Builds skin care page events: create makes one for an operation string, and setPage adds a page
 * key and returns the event so the caller can chain it and then send it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * Operations on the skin care pages.
 */
public class YMKSkinCarePageEvent extends AnalyticsEvent {

    private YMKSkinCarePageEvent(String operation) {
        super("YMK_SkinCare_Page", "1");
        setParams(createParams("1", operation));
    }

    public static YMKSkinCarePageEvent create(String operation) {
        return new YMKSkinCarePageEvent(operation);
    }

    public YMKSkinCarePageEvent setPage(String page) {
        params.put("page", page);
        return this;
    }
}
