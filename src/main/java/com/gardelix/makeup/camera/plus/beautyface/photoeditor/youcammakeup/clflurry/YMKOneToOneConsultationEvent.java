/*
 * Builds consultation events along two paths: sendClick for entering the consultation, and Builder
 * for every Operation. Both go through the private constructor, which uses the given operation
 * name and copies the static registerPage. registerPage must therefore be set before an event is
 * built to be included. Brand id, advisor availability and tab are optional and are written only
 * when the caller supplied them.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * The one-to-one consultation pages: the brand wall, reminders, calls and the user page tabs.
 */
public class YMKOneToOneConsultationEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        NO_ONLINE_SHOW("no_online_show"),
        RECENT_SHOW("recent_show"),
        BRAND_SHOW("brand_show"),
        INTRO_VIDEO("intro_video"),
        EL_WEB_MESSAGE("el_web_message"),
        CALL_NOW("call_now"),
        REMIND_ME("remind_me"),
        CANCEL_REMINDER("cancel_reminder"),
        SHOP_CART("shop_cart"),
        BALANCE("balance"),
        RATING("rating"),
        BACK("back");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /**
     * sendClick takes a plain string, so the wire value of a Source comes from getValue().
     */
    public enum Source {
        LAUNCHER_TILE("launcher_tile"),
        LIVE_CAM("livecam"),
        ONE_ON_ONE_HISTORY("1on1_history");

        private final String value;

        Source(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * getValue gives the string setTab expects; RECENT_SHOW maps to "recent", while the Operation
     * of the same name sends "recent_show".
     */
    public enum Tab {
        CALL("call"),
        RECENT_SHOW("recent");

        private final String value;

        Tab(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum RegisterPage {
        YES("yes"),
        NO("no");

        private final String value;

        RegisterPage(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Whether the user came through the registration page ("yes"/"no"); added to every event. */
    public static String registerPage = RegisterPage.NO.getValue();

    private YMKOneToOneConsultationEvent(String operation) {
        super("YMK_1to1_Consultation", "1");
        Map<String, String> map = createParams("1", operation);
        map.put("register_page", registerPage);
        setParams(map);
    }

    /** The consultation was entered from the given source (a Source value), optionally for a brand. */
    public static void sendClick(String source, String brandId) {
        // "click" is not an Operation constant, so this method is the only path in this class that
        // sends it.
        YMKOneToOneConsultationEvent event = new YMKOneToOneConsultationEvent("click");
        // source is written without a null check, unlike brandId.
        event.params.put("source", source);
        if (brandId != null) {
            event.params.put("brand_id", brandId);
        }
        event.send();
    }

    public static final class Builder {
        private final Operation operation;
        private String brandId;
        /**
         * Boxed so that null means never set: only then is ba_available left out, while false
         * still sends the key.
         */
        private Boolean baAvailable;
        private String tab;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder brandId(String brandId) {
            this.brandId = brandId;
            return this;
        }

        public Builder baAvailable(boolean available) {
            baAvailable = available;
            return this;
        }

        public Builder setTab(String tab) {
            this.tab = tab;
            return this;
        }

        public void send() {
            // Each send builds a new event from the builder's current fields, so the same builder
            // can be sent again after it changes.
            YMKOneToOneConsultationEvent event = new YMKOneToOneConsultationEvent(operation.name);
            if (brandId != null) {
                event.params.put("brand_id", brandId);
            }
            if (baAvailable != null) {
                event.params.put("ba_available", booleanToString(baAvailable));
            }
            if (tab != null) {
                event.params.put("tab", tab);
            }
            event.send();
        }
    }
}
