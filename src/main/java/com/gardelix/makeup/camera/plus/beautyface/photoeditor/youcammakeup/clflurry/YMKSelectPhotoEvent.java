/*
 * Reports photo picker operations through a Builder that fixes the Operation and Page and may add
 * an ad type; send builds and sends the event. Page.NONE leaves the page key out, and a null ad
 * type leaves ad_type out.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * Operations on the photo picker pages.
 */
public class YMKSelectPhotoEvent extends AnalyticsEvent {

    public enum Operation {
        LIVE_CAM("livecam"),
        AD_SHOW("ad_show");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Page {
        SELECT_PHOTO("select_photo"),
        ALBUM("album"),
        NONE("");

        private final String name;

        Page(String name) {
            this.name = name;
        }
    }

    private YMKSelectPhotoEvent(Builder builder) {
        super("YMK_Select_Photo", "1");
        Map<String, String> map = createParams("1", builder.operation.name);
        // For example (AD_SHOW, ALBUM) with an ad type sends operation ad_show, page album and
        // ad_type, while (LIVE_CAM, NONE) sends neither optional key.
        if (builder.page != Page.NONE) {
            map.put("page", builder.page.name);
        }
        if (builder.adType != null) {
            map.put("ad_type", builder.adType);
        }
        setParams(map);
    }

    public static final class Builder {
        private final Operation operation;
        private final Page page;
        private String adType;

        public Builder(Operation operation, Page page) {
            this.operation = operation;
            this.page = page;
        }

        public Builder setAdType(String adType) {
            this.adType = adType;
            return this;
        }

        public void send() {
            new YMKSelectPhotoEvent(this).send();
        }
    }
}
