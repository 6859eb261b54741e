/*
 * Reports a share to a target app. The source page is a static that setSource changes and each
 * constructor copies, so it must be set before the event is built. It starts as SAVING_PAGE and is
 * never reset in this class. The target string is stored as given.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * A photo was shared to a target app, from the page set with setSource.
 */
public class YMKShareToEvent extends AnalyticsEvent {

    public enum Operation {
        SHARE("share");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        SAVING_PAGE("savingpage"),
        BEFORE_AFTER("before_after"),
        LIVE_CAM_PREVIEW("livecam_preview"),
        HAIR_CAM_PREVIEW("haircam_preview");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    private static Source source = Source.SAVING_PAGE;

    public YMKShareToEvent(Operation operation, String target) {
        super("YMK_Share_To", "1");
        Map<String, String> map = createParams("1", operation.name);
        map.put("target", target);
        map.put("source", source.name);
        setParams(map);
    }

    public static void setSource(Source newSource) {
        source = newSource;
    }
}
