/*
 * Builds the YMK_Tab_Launcher analytics event for one of three launcher operations. Its parameters
 * come from the inherited createParams, given version 3 and the operation's string.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

public class YMKTabLauncherEvent extends AnalyticsEvent {

    public enum Operation {
        YMK_LAUNCHER_SHOW("ymk_launcher_show"),
        YMK_LAUNCHER("ymk_launcher"),
        YMK_CAMERA("camera");

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        final String name;
    }

    public YMKTabLauncherEvent(Operation operation) {
        super("YMK_Tab_Launcher");
        addParams(createParams("3", operation.getName()));
    }
}
