/*
 * Reports the opening tutorial through a Builder: the Operation is fixed at construction, setPage
 * records the page number, and send builds and sends the event. The page is an int, so a builder
 * without setPage sends "0", while setPage(3) sends "3".
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * The opening tutorial: a page shown, or "get started" pressed on a page.
 */
public class YMKOpeningTutorialEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        GET_STARTED("get_started");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private YMKOpeningTutorialEvent(Builder builder) {
        super("YMK_Opening_Tutorial", "1");
        Map<String, String> map = createParams("1", builder.operation.name);
        map.put("page", String.valueOf(builder.page));
        setParams(map);
    }

    public static final class Builder {
        private final Operation operation;
        private int page;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setPage(int page) {
            this.page = page;
            return this;
        }

        public void send() {
            new YMKOpeningTutorialEvent(this).send();
        }
    }
}
