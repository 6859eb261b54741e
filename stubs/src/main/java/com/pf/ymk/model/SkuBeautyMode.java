// Stands in for the native makeup engine's SKU feature kinds (model type, written for real).
package com.pf.ymk.model;

public final class SkuBeautyMode {
    private SkuBeautyMode() {
    }

    public enum FeatureType {
        UNDEFINED(""),
        LIPSTICK("lipstick"),
        EYE_SHADOW("eye_shadow"),
        EYE_LINE("eye_line"),
        EYE_LASH("eye_lash"),
        EYE_BROW("eye_brow"),
        EYE_CONTACT("eye_contact"),
        DOUBLE_EYELID("double_eyelid"),
        BLUSH("blush"),
        SKIN_TONER("skin_toner"),
        FACE_CONTOUR_PATTERN("face_contour_pattern"),
        FACE_ART("face_art"),
        MUSTACHE("mustache"),
        HAIR_DYE("hair_dye"),
        WIG("wig"),
        EYE_WEAR("eye_wear"),
        HAIR_BAND("hair_band"),
        NECKLACE("necklace"),
        EARRINGS("earrings"),
        HAT("hat"),
        SKIN_CARE("skin_care");

        private final String name;

        FeatureType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum FeatureMode {
        UNDEFINED(FeatureType.UNDEFINED, ItemSubType.NONE),
        LIPSTICK(FeatureType.LIPSTICK, ItemSubType.NONE),
        EYE_SHADOW(FeatureType.EYE_SHADOW, ItemSubType.NONE),
        EYE_LINE(FeatureType.EYE_LINE, ItemSubType.NONE),
        MASCARA(FeatureType.EYE_LASH, ItemSubType.MASCARA),
        EYE_LASHES(FeatureType.EYE_LASH, ItemSubType.EYELASHES),
        EYE_BROW(FeatureType.EYE_BROW, ItemSubType.NONE),
        EYE_CONTACT(FeatureType.EYE_CONTACT, ItemSubType.NONE),
        BLUSH(FeatureType.BLUSH, ItemSubType.NONE),
        SKIN_TONE(FeatureType.SKIN_TONER, ItemSubType.NONE),
        FACE_CONTOUR_PATTERN(FeatureType.FACE_CONTOUR_PATTERN, ItemSubType.CONTOUR),
        FACE_HIGHLIGHT(FeatureType.FACE_CONTOUR_PATTERN, ItemSubType.HIGHLIGHT),
        HAIR_DYE(FeatureType.HAIR_DYE, ItemSubType.NONE);

        private final FeatureType featureType;
        private final ItemSubType subType;

        FeatureMode(FeatureType featureType, ItemSubType subType) {
            this.featureType = featureType;
            this.subType = subType;
        }

        public FeatureType getFeatureType() {
            return featureType;
        }

        public ItemSubType getSubType() {
            return subType;
        }

        public static FeatureMode of(FeatureType featureType, ItemSubType subType) {
            FeatureMode first = UNDEFINED;
            for (FeatureMode mode : values()) {
                if (mode.featureType == featureType) {
                    if (mode.subType == subType) {
                        return mode;
                    }
                    if (first == UNDEFINED) {
                        first = mode;
                    }
                }
            }
            return first;
        }
    }
}
