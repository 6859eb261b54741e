/*
 * Builds and sends the YMK_watermark analytics event for a remove or reappear operation. The
 * builder holds the operation, and send constructs the private event. The event's parameters come
 * from the inherited createParams, given version 2 and the operation's string.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

public class YMKWatermarkEvent extends AnalyticsEvent {

    public enum Operation {
        REMOVE("remove"), REAPPEAR("reappear");

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static final class WatermarkBuilder {
        private final Operation operation;

        public WatermarkBuilder(final Operation operation) {
            this.operation = operation;
        }

        public void send() {
            new YMKWatermarkEvent(this).send();
        }
    }


    private YMKWatermarkEvent(final WatermarkBuilder builder) {
        super("YMK_watermark");
        addParams(createParams("2", builder.operation.getName()));
    }
}
