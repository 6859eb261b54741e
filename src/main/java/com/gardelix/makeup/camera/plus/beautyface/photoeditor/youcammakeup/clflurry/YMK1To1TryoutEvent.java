/*
 * Builds the consultation tryout event on top of YMKTryoutEvent with no page, adding the operation
 * and, when a button controller is given, its teaching and tutorial states.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.pf.ymk.model.YMKFeatures;

/**
 * A tryout during a one-to-one video consultation: the tryout event plus the button used and
 * whether the advisor was teaching or showing a tutorial.
 */
public class YMK1To1TryoutEvent extends YMKTryoutEvent {

    public enum Operation {
        TRYOUT("tryout"),
        SHOP_NOW("shop_now"),
        FREE_GIFT("free_gift"),
        MORE_INFO("more_info"),
        ADD_CART("add_cart");

        /**
         * The sent value comes from this field: SHOP_NOW sends "shop_now", whereas the enum's
         * name() would give "SHOP_NOW".
         */
        public final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMK1To1TryoutEvent(YMKFeatures.EventFeature feature, LiveMakeupPanel.ButtonController buttons, Operation operation) {
        super("YMK_1to1_Tryout", feature, Page.NONE);
        params.put("operation", operation.name);
        // Without a controller both flags are omitted rather than sent as false.
        if (buttons != null) {
            params.put("teaching_mode", booleanToString(buttons.isTeachingMode()));
            params.put("tutorial", booleanToString(buttons.isTutorial()));
        }
    }
}
