/*
 * Sends a look detail page event. The builder holds the required operation and an optional SKU
 * guid, and its send constructs the event, which fills the parameter map.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * Operations on the look detail page, optionally for one SKU.
 */
public class YMKDetailPageEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        BACK("back"),
        SHARE_LOOK("share_look"),
        PURCHASE("purchase"),
        PURCHASE_ALL("purchase_all"),
        MORE_INFO("more_info"),
        TUTORIAL("tutorial");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private YMKDetailPageEvent(YMKDetailPageEventBuilder builder) {
        super("YMK_Detail_Page", "1");
        // The operation goes to createParams together with "1" rather than being put under a key
        // here, so the base class decides its key.
        Map<String, String> map = createParams("1", builder.operation.name);
        if (builder.skuGuid != null) {
            map.put("sku_guid", builder.skuGuid);
        }
        // The look guid is always added. It is read from YMKApplyBaseEvent when the event is
        // constructed, that is, when send is called, not when the builder was made.
        map.put("look_guid", YMKApplyBaseEvent.getLookGuid());
        setParams(map);
    }

    public static final class YMKDetailPageEventBuilder {
        private final Operation operation;
        private String skuGuid;

        public YMKDetailPageEventBuilder(Operation operation) {
            this.operation = operation;
        }

        public YMKDetailPageEventBuilder setSkuGuid(String skuGuid) {
            this.skuGuid = skuGuid;
            return this;
        }

        public void send() {
            new YMKDetailPageEvent(this).send();
        }
    }
}
