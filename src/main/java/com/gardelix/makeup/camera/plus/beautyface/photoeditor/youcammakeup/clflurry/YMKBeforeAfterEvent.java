/*
 * Builds before/after collage events: a switch event with the collage key, or an operation event
 * that adds the operation to it. Both read the shared swipe flag, set through setPageSwiped, when
 * the event is built.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * Operations on the before/after collage page. Whether the user swiped between collages is kept
 * and added to every event.
 */
public class YMKBeforeAfterEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        BACK("back"),
        HOME("home"),
        SHARE("share"),
        SAVE("save"),
        PRINT("print"),
        GET_QR_CODE("get_qrcode");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /**
     * Keeps its last value for all later events until set again, and is false before the first
     * call.
     */
    private static boolean pageSwiped;

    /** The collage with this key was switched to. */
    public YMKBeforeAfterEvent(String itemKey) {
        super("YMK_Before_After", "1");
        Map<String, String> map = createParams();
        map.put("item_key", itemKey);
        map.put("swipe", booleanToString(pageSwiped));
        setParams(map);
    }

    public YMKBeforeAfterEvent(Operation operation, String itemKey) {
        this(itemKey);
        params.put("operation", operation.name);
    }

    public static void setPageSwiped(boolean swiped) {
        pageSwiped = swiped;
    }
}
