/*
 * Builds the YMK_Upgrade_Notice analytics event at version 1 from a page, an operation and a times
 * string given by the caller. The key names page and operation come from static methods on the two
 * enums, and each enum constant maps to its lowercase string value.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKUpgradeNoticeEvent extends AnalyticsEvent {

    public YMKUpgradeNoticeEvent(Page page, Operation operation, String times) {
        super("YMK_Upgrade_Notice");

        final Map<String, String> params = new HashMap<>();
        params.put("ver", "1");
        params.put(Page.pageKey(), page.value);
        params.put(Operation.operationKey(), operation.getValue());
        // times is stored as given, so a null value goes into the map unchanged.
        params.put("times", times);
        addParams(params);
    }

    public enum Page {
        home("home"), others("others");

        Page(String value) {
            this.value = value;
        }

        private final String value;

        static final String pageKey() {
            return "page";
        }
    }

    public enum Operation {
        show("show"), upgrade("upgrade"), cancel("cancel");

        Operation(String value) {
            this.value = value;
        }

        private final String value;

        static final String operationKey() {
            return "operation";
        }

        String getValue() {
            return value;
        }
    }
}
