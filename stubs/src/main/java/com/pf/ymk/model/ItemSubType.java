// Stands in for the native makeup engine's feature sub-types (model type, written for real).
package com.pf.ymk.model;

import java.util.Locale;

public enum ItemSubType {
    NONE(""),
    HIGHLIGHT("highlight"),
    CONTOUR("contour"),
    HIGHLIGHT_CONTOUR("highlight_contour"),
    MASCARA("mascara"),
    EYELASHES("eyelashes");

    private final String name;

    ItemSubType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static ItemSubType fromName(BeautyMode mode, String subType) {
        if (subType == null || subType.isEmpty() || "none".equalsIgnoreCase(subType)) {
            return mode == BeautyMode.EYE_LASHES ? EYELASHES : NONE;
        }
        String key = subType.toLowerCase(Locale.US);
        for (ItemSubType type : values()) {
            if (type != NONE && type.name.equals(key)) {
                return type;
            }
        }
        return NONE;
    }
}
