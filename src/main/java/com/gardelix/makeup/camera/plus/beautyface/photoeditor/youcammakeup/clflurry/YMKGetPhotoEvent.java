/*
 * Sends a share page photo card event. The builder requires a type, while operation, look guid and
 * target media are optional. Its send hands the builder to the constructor, which adds each
 * optional value only when it is non-null.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * The photo card of the share page: shown, used (shared, sent, printed) or its QR code shown.
 */
public class YMKGetPhotoEvent extends AnalyticsEvent {

    public enum Type {
        CARD_SHOW("card_show"),
        CARD_USED("card_used"),
        QRCODE_SHOW("qrcode_show");

        private final String name;

        Type(String name) {
            this.name = name;
        }
    }

    /**
     * QRCODE_SHOW exists as both a Type and an Operation with the same string. The two are written
     * under different keys.
     */
    public enum Operation {
        SHARE("share"),
        SEND("send"),
        PRINT("print"),
        QRCODE_SHOW("qrcode_show");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private YMKGetPhotoEvent(Builder builder) {
        super("YMK_Get_Photo", "1");
        Map<String, String> map = createParams();
        map.put("type", builder.type.name);
        // Null fields are left out rather than sent empty. A builder given only a type therefore
        // adds just the type key to the createParams defaults.
        if (builder.operation != null) {
            map.put("operation", builder.operation.name);
        }
        if (builder.lookGuid != null) {
            map.put("look_guid", builder.lookGuid);
        }
        if (builder.targetMedia != null) {
            map.put("target_media", builder.targetMedia);
        }
        setParams(map);
    }

    public static final class Builder {
        private final Type type;
        private Operation operation;
        private String lookGuid;
        private String targetMedia;

        public Builder(Type type) {
            this.type = type;
        }

        public Builder operation(Operation operation) {
            this.operation = operation;
            return this;
        }

        public Builder lookGuid(String lookGuid) {
            this.lookGuid = lookGuid;
            return this;
        }

        public Builder targetMedia(String targetMedia) {
            this.targetMedia = targetMedia;
            return this;
        }

        public void send() {
            new YMKGetPhotoEvent(this).send();
        }
    }
}
