/*
 * Records promotion button clicks on SKU items and the state of the browser they open.
 * BrowserStateListener collects the ids, button, extra parameters, feature, review flag and
 * browser type and status, and its build() turns the current state into a new event on every call.
 * Builder is a shortcut that wraps a listener with only the ids and the button. The page comes
 * from one shared static field that is read at build time. Built events can be exported as a
 * bundle or as JSON text.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import android.os.Bundle;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

/**
 * A promotion button (purchase, free sample, more info, review) of a feature room or camera SKU
 * was clicked, and the browser it opened reported loading and loaded.
 */
public class YMKClickFeatureRoomPromotionButtonEvent extends AnalyticsEvent {

    public enum Page {
        FEATURE_ROOM("featureroom"),
        LIVE_CAM("livecam");

        private final String name;

        Page(String name) {
            this.name = name;
        }
    }

    public enum BrowserType {
        NONE(""),
        CHROMETAB("chrometab");

        private final String name;

        BrowserType(String name) {
            this.name = name;
        }
    }

    public enum BrowserStatus {
        NONE(""),
        LOADING("loading"),
        LOADED("loaded");

        private final String name;

        BrowserStatus(String name) {
            this.name = name;
        }
    }

    /**
     * Shared by all listeners: changing it affects every event built afterwards, including events
     * from listeners created earlier.
     */
    private static Page page = Page.FEATURE_ROOM;

    private YMKClickFeatureRoomPromotionButtonEvent(Map<String, String> map) {
        super("YMK_Click_FeatureRoom_Promotion_Button", "1");
        setParams(map);
    }

    public static void setPage(Page newPage) {
        page = newPage;
    }

    public YMKClickFeatureRoomPromotionButtonEvent setFeature(YMKFeatures.EventFeature feature) {
        // A null feature writes an empty name; build() calls this only with a feature, so events
        // built without one have no feature key.
        params.put("feature", feature != null ? feature.getName() : "");
        return this;
    }

    /** The event's parameters as a bundle, for handing to the page that opens the link. */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // Copies the parameters as they are at this call.
        for (Map.Entry<String, String> entry : getParams().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /** The event's parameters as JSON text, for handing to a web page. */
    public String toJson() {
        // Every value is a string, so the JSON object has only string members.
        return new org.json.JSONObject(getParams()).toString();
    }

    /** Makes the click event of a button (purchase, free sample, ...) of a SKU item. */
    public static final class Builder {
        private final BrowserStateListener listener;

        public Builder(String skuGuid, String itemGuid, String button) {
            // No browser, status, review or feature is set, so the built event carries only ver,
            // page, id, item_id and button.
            listener = new BrowserStateListener(skuGuid, itemGuid, button);
        }

        public YMKClickFeatureRoomPromotionButtonEvent build() {
            return listener.build();
        }
    }

    /**
     * Collects the button click and then the browser state; build() makes an event of the state
     * collected so far.
     */
    public static final class BrowserStateListener {
        /**
         * Extra parameters merged in by setParams; later calls add to them and overwrite equal
         * keys.
         */
        private final Map<String, String> extra = new HashMap<>();
        private final String id;
        private final String itemId;
        private final String button;
        private YMKFeatures.EventFeature feature;
        private BrowserType browserType = BrowserType.NONE;
        private BrowserStatus status = BrowserStatus.NONE;
        private boolean review;

        public BrowserStateListener(String id, String itemId, String button) {
            this.id = id;
            this.itemId = itemId;
            this.button = button;
        }

        public BrowserStateListener setParams(Map<String, String> params) {
            if (params != null) {
                extra.putAll(params);
            }
            return this;
        }

        public BrowserStateListener setReviewFlag(boolean review) {
            this.review = review;
            return this;
        }

        public BrowserStateListener setEventFeature(YMKFeatures.EventFeature feature) {
            this.feature = feature;
            return this;
        }

        public BrowserStateListener setBrowserType(BrowserType type) {
            browserType = type;
            return this;
        }

        public BrowserStateListener setBrowserStatus(BrowserStatus status) {
            this.status = status;
            return this;
        }

        public BrowserStatus getStatus() {
            return status;
        }

        public YMKClickFeatureRoomPromotionButtonEvent build() {
            // Fixed keys are put after the extras, so an extra named page or button is
            // overwritten. Ids "s1" and null, button "buy", page LIVE_CAM, CHROMETAB and LOADED
            // give ver=1, page=livecam, id=s1, item_id="", button=buy, browser=chrometab,
            // browser_status=loaded.
            Map<String, String> map = new HashMap<>(extra);
            map.put("ver", "1");
            map.put("page", page.name);
            map.put("id", id != null ? id : "");
            map.put("item_id", itemId != null ? itemId : "");
            map.put("button", button);
            // review is sent only when true; false leaves the key out.
            if (review) {
                map.put("review", booleanToString(true));
            }
            // NONE values leave their keys out instead of sending empty text.
            if (browserType != BrowserType.NONE) {
                map.put("browser", browserType.name);
            }
            if (status != BrowserStatus.NONE) {
                map.put("browser_status", status.name);
            }
            YMKClickFeatureRoomPromotionButtonEvent event = new YMKClickFeatureRoomPromotionButtonEvent(map);
            if (feature != null) {
                event.setFeature(feature);
            }
            return event;
        }
    }
}
