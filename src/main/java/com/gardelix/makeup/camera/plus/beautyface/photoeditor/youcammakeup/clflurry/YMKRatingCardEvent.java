/*
 * Creates the "YMK_Rating_Card" event from version "2" and the operation label, which each
 * constant supplies by overriding the abstract getName.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

public class YMKRatingCardEvent extends AnalyticsEvent {

    public YMKRatingCardEvent(final YMKRatingCardEvent.Operation operation) {
        super("YMK_Rating_Card");
        setParams(createParams("2", operation.getName()));
    }

    public enum Operation {
        Show {
            @Override
            public String getName() {
                return "show";
            }
        },
        Rate {
            @Override
            public String getName() {
                return "rate";
            }
        },
        ;

        public abstract String getName();
    }
}
