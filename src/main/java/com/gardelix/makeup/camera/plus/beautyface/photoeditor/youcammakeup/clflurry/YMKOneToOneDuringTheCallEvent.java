/*
 * Reports an operation during a one-to-one call; SWITCH_CAM is the only one, and its name is
 * passed with "1" to createParams to form the whole parameter set.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

/**
 * Operations during a one-to-one call.
 */
public class YMKOneToOneDuringTheCallEvent extends AnalyticsEvent {

    public enum Operation {
        SWITCH_CAM("switch_cam");

        public final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKOneToOneDuringTheCallEvent(Operation operation) {
        super("YMK_1to1_During_The_Call", "1");
        setParams(createParams("1", operation.name));
    }
}
