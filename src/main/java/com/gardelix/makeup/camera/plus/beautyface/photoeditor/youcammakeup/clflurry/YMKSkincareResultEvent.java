/*
 * Builds the skin-analysis result event through a fluent chain: create sets the operation, and
 * each setter adds one entry to the shared params map and returns the same event, so calls can be
 * chained before the event is sent.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

/**
 * Operations on the skin analysis result, with the page, the number of captures and whether the
 * acne entry was offered.
 */
public class YMKSkincareResultEvent extends AnalyticsEvent {

    private YMKSkincareResultEvent(String operation) {
        super("YMK_Skincare_Result", "1");
        setParams(createParams("1", operation));
    }

    public static YMKSkincareResultEvent create(String operation) {
        return new YMKSkincareResultEvent(operation);
    }

    public YMKSkincareResultEvent setCaptureCount(int count) {
        params.put("capture_count", String.valueOf(count));
        return this;
    }

    public YMKSkincareResultEvent setAcneShown(boolean shown) {
        // The text form of the flag is whatever the superclass's booleanToString produces.
        params.put("acne_show", booleanToString(shown));
        return this;
    }

    public YMKSkincareResultEvent setPage(String page) {
        params.put("page", page);
        return this;
    }
}
