/*
 * Sends an event for the popup that offers another advisor. Callers create a Builder with the
 * Operation, may add a brand id, and call send, which builds the event and sends it at once. The
 * constructor is private and reads the builder's fields, so Builder is the only way to make this
 * event.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * The popup offering another beauty advisor when the chosen one is offline.
 */
public class YMKOneToOneCallOtherBAPopupEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        CALL_NOW("call_now");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private YMKOneToOneCallOtherBAPopupEvent(Builder builder) {
        super("YMK_1to1_Call_Other_BA_Popup", "1");
        Map<String, String> map = createParams("1", builder.operation.name);
        // brand_id is left out entirely when no brand was given, rather than sent empty.
        if (builder.brandId != null) {
            map.put("brand_id", builder.brandId);
        }
        setParams(map);
    }

    public static final class Builder {
        private final Operation operation;
        private String brandId;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder brandId(String brandId) {
            this.brandId = brandId;
            return this;
        }

        public void send() {
            new YMKOneToOneCallOtherBAPopupEvent(this).send();
        }
    }
}
