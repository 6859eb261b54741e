/*
 * Builds result page events around one card Operation. Every constructor ends up in the
 * two-argument one, which writes the card name, an action of show or click, and the static source.
 * The three-argument form also records a post operation and a post id.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * The Beauty Circle cards on the result page: a card shown or clicked, or a post in it shown or
 * clicked. The camera the page was reached from is kept and added to every event.
 */
public class YMKResultPageEvent extends AnalyticsEvent {

    public enum Operation {
        BC_TARGET_ACTION("bc_target_action"),
        BC_FEATURE_ACTION_1("bc_feature_action_1"),
        BC_FEATURE_ACTION_2("bc_feature_action_2"),
        BC_TRENDING("bc_trending"),
        POST_SHOW("post_show"),
        POST_CLICK("post_click");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        PHOTO_EDIT("photo_edit"),
        LIVE_CAM("livecam"),
        HAIR_CAM("haircam");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    /**
     * Starts as PHOTO_EDIT and is copied into each event at construction, so a later setSource
     * affects only events built after it.
     */
    private static Source source = Source.PHOTO_EDIT;

    /** The card was shown. */
    public YMKResultPageEvent(Operation card) {
        this(card, true);
    }

    /** The card was shown (true) or clicked (false). */
    public YMKResultPageEvent(Operation card, boolean shown) {
        super("YMK_ResultPage", "1");
        Map<String, String> map = createParams("1", card.name);
        map.put("action", shown ? "show" : "click");
        map.put("source", source.name);
        setParams(map);
    }

    /** A post of the card was shown or clicked. */
    public YMKResultPageEvent(Operation card, Operation postOperation, String postId) {
        // The action comes from the post operation: POST_SHOW gives "show" and anything else gives
        // "click". For example (BC_TRENDING, POST_CLICK, id) sends operation bc_trending, action
        // click and post_operation post_click.
        this(card, postOperation == Operation.POST_SHOW);
        params.put("post_operation", postOperation.name);
        params.put("post_id", postId != null ? postId : "");
    }

    public static void setSource(Source newSource) {
        source = newSource;
    }
}
