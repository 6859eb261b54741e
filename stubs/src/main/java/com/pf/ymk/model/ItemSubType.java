// Stands in for the native makeup engine's feature sub-types (model type, written for real).
package com.pf.ymk.model;

import java.util.Locale;

public enum ItemSubType {
    NONE("", 0, "", YMKFeatures.EventFeature.None),
    HIGHLIGHT("highlight", 1, "face_highlight", YMKFeatures.EventFeature.FaceHighlight),
    CONTOUR("contour", 2, "face_contour_pattern", YMKFeatures.EventFeature.FaceContourPattern),
    HIGHLIGHT_CONTOUR("highlight_contour", 3, "face_contour_pattern", YMKFeatures.EventFeature.FaceContourPattern),
    MASCARA("mascara", 4, "eye_lash", YMKFeatures.EventFeature.Eyelashes),
    EYELASHES("eyelashes", 5, "eyelashes", YMKFeatures.EventFeature.FakeEyelashes);

    private final String name;
    private final int value;
    private final String deepLinkType;
    private final YMKFeatures.EventFeature eventFeature;

    ItemSubType(String name, int value, String deepLinkType, YMKFeatures.EventFeature eventFeature) {
        this.name = name;
        this.value = value;
        this.deepLinkType = deepLinkType;
        this.eventFeature = eventFeature;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public String getDeepLinkType() {
        return deepLinkType;
    }

    public YMKFeatures.EventFeature getEventFeature() {
        return eventFeature;
    }

    public static ItemSubType fromName(BeautyMode mode, String subType) {
        if (subType == null || subType.isEmpty() || "none".equalsIgnoreCase(subType)) {
            return mode == BeautyMode.EYE_LASHES ? EYELASHES : NONE;
        }
        String key = subType.toLowerCase(Locale.US);
        for (ItemSubType type : values()) {
            if (type != NONE && (type.name.equals(key) || String.valueOf(type.value).equals(key))) {
                return type;
            }
        }
        return NONE;
    }
}
