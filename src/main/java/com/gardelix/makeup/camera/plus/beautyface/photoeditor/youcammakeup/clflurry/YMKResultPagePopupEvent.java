/*
 * Builds the "YMK_Resultpage_Popup" event through a Builder. The Builder's map starts with the
 * operation and can also take an event id and a card-used value. send constructs the event, which
 * adds "ver" = "5" and hands the Builder's own map, not a copy, to setParams.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKResultPagePopupEvent extends AnalyticsEvent {
    private YMKResultPagePopupEvent(final Builder b) {
        super("YMK_Resultpage_Popup");

        // This writes into the Builder's map itself, so the version key is also visible to any
        // later send from the same Builder.
        b.params.put("ver", "5");

        setParams(b.params);
    }

    public enum Operation {
        SHOW("show"),
        CANCEL("cancel"),
        SHARE("share"),
        ;

        final String name;

        Operation(final String name) {
            this.name = name;
        }

        public void addParams(final Map<String, String> params) {
            params.put("operation", this.name);
        }
    }

    public static class Builder {
        Map<String, String> params = new HashMap<>();

        public Builder(final YMKResultPagePopupEvent.Operation operation) {
            operation.addParams(params);
        }

        /**
         * Setting the same key again overwrites the earlier value; returning this lets calls be
         * chained before send.
         */
        public Builder setEventId(final String eventId) {
            params.put("event_id", eventId);
            return this;
        }

        public Builder setCardUsed(final String cardUsed) {
            params.put("card_used", cardUsed);
            return this;
        }

        public void send() {
            new YMKResultPagePopupEvent(this).send();
        }
    }
}
