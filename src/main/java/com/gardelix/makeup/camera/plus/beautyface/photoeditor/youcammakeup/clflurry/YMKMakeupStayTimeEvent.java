/*
 * Reports how a stay in the makeup camera ended: the Button's wire name (BACK is the only value)
 * is put under "button" in the createParams map, which then becomes the event's parameters.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * The button that ended a stay in the makeup camera.
 */
public class YMKMakeupStayTimeEvent extends AnalyticsEvent {

    public enum Button {
        BACK("back");

        private final String name;

        Button(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public YMKMakeupStayTimeEvent(Button button) {
        super("YMK_Makeup_StayTime", "1");
        Map<String, String> map = createParams();
        map.put("button", button.getName());
        setParams(map);
    }
}
