/*
 * Sends the ad popup event for a page through the static send(). The operation is fixed to "show"
 * and the page is sent by its lowercase name, so LAUNCHER gives "launcher".
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * An ad popup was shown on a page.
 */
public class YMKAdPopupEvent extends AnalyticsEvent {

    public enum Page {
        LAUNCHER("launcher");

        private final String name;

        Page(String name) {
            this.name = name;
        }
    }

    private YMKAdPopupEvent(Page page) {
        super("YMK_Ad_Popup", "1");
        Map<String, String> map = createParams("1", "show");
        map.put("page", page.name);
        setParams(map);
    }

    public static void send(Page page) {
        new YMKAdPopupEvent(page).send();
    }
}
