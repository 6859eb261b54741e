// Stands in for the native makeup engine's makeup categories (model type, written for real).
package com.pf.ymk.model;

import java.util.Locale;

public enum MakeupMode {
    UNDEFINED(""),
    LOOKS("looks"),
    FACE("face"),
    EYE("eye"),
    MOUTH("mouth"),
    WIG("wig"),
    ACCESSORY("accessory");

    private final String type;

    MakeupMode(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static MakeupMode valueOfType(String type) {
        if (type == null || type.isEmpty()) {
            return UNDEFINED;
        }
        String key = type.toLowerCase(Locale.US);
        if ("look".equals(key)) {
            return LOOKS;
        }
        for (MakeupMode mode : values()) {
            if (mode != UNDEFINED && mode.type.equals(key)) {
                return mode;
            }
        }
        return UNDEFINED;
    }
}
