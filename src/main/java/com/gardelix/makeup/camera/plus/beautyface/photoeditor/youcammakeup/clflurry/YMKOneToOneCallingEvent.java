/*
 * Reports a one-to-one call being placed. The operation string is passed through as given. The
 * public static previousPage keeps its last value, starting at the ONE_TO_ONE name; it is copied
 * in at construction, so it must be set before the event is built. brand_id is added only when it
 * is non-null.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * A one-to-one call being placed, with the page it was placed from.
 */
public class YMKOneToOneCallingEvent extends AnalyticsEvent {

    public enum PreviousPage {
        ONE_TO_ONE("1to1"),
        BA_NO_ONLINE("ba_no_online"),
        HISTORY("history");

        public final String name;

        PreviousPage(String name) {
            this.name = name;
        }
    }

    /** The page the next call is placed from (a PreviousPage name). */
    public static String previousPage = PreviousPage.ONE_TO_ONE.name;

    public YMKOneToOneCallingEvent(String operation, String brandId) {
        super("YMK_1to1_Calling", "1");
        Map<String, String> map = createParams("1", operation);
        map.put("previous_page", previousPage);
        if (brandId != null) {
            map.put("brand_id", brandId);
        }
        setParams(map);
    }
}
