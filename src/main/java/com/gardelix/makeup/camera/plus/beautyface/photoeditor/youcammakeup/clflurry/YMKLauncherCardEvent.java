/*
 * Builds a launcher card event whose one parameter, the operation's lowercase string, comes from
 * the constructor argument. The caller then sends the event.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * The launcher card was shown or clicked.
 */
public class YMKLauncherCardEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        CLICK("click");

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public YMKLauncherCardEvent(Operation operation) {
        super("YMK_Launcher_Card", "1");
        Map<String, String> map = createParams();
        map.put("operation", operation.getName());
        setParams(map);
    }
}
