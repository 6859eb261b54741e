// Replaces the BeautyCircle library start-up: keeps the settings the app hands over.
package com.cyberlink.beautycircle.utility;

import com.cyberlink.beautycircle.model.BeautyCircleConfig;

public final class BeautyCircleUtility {
    private static volatile BeautyCircleConfig config;

    private BeautyCircleUtility() {
    }

    public static void init(BeautyCircleConfig value) {
        config = value;
    }

    public static BeautyCircleConfig getConfig() {
        return config;
    }
}
