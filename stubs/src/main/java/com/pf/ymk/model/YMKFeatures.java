// Stands in for the native makeup engine's feature names used in event logs (model type, written for real).
package com.pf.ymk.model;

public final class YMKFeatures {
    private YMKFeatures() {
    }

    public enum EventFeature {
        None("none"),
        Looks("looks"),
        LipColor("lip_color"),
        EyeShadow("eye_shadow"),
        EyeLiner("eye_liner"),
        Eyelashes("eyelashes"),
        FakeEyelashes("fake_eyelashes"),
        Eyebrows("eyebrows"),
        EyeColor("eye_color"),
        DoubleEyelid("double_eyelid"),
        EyeEnlarger("eye_enlarger"),
        EyeBagRemoval("eye_bag_removal"),
        EyeSparkle("eye_sparkle"),
        RedEyeRemoval("red_eye_removal"),
        Blush("blush"),
        Foundation("foundation"),
        FaceContourPattern("face_contour"),
        FaceHighlight("face_highlight"),
        HighlightContour("highlight_contour"),
        FaceContour("contour_reshape"),
        FaceReshaper("face_reshaper"),
        FaceArt("face_art"),
        NoseEnhance("nose_enhance"),
        SkinSmoothener("skin_smoothener"),
        ShineRemoval("shine_removal"),
        BlemishRemoval("blemish_removal"),
        TeethWhitener("teeth_whitener"),
        HairDye("hair_dye"),
        Wig("wig"),
        EyeWear("eyewear"),
        HairBand("hairband"),
        Necklace("necklace"),
        Earrings("earrings"),
        Hat("hat");

        private final String name;

        EventFeature(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** Prefix of this feature's event parameter keys, e.g. "lip_color_". */
        public String getPrefix() {
            return name + "_";
        }
    }

    public static EventFeature getEventFeature(BeautyMode mode, ItemSubType subType) {
        if (mode == BeautyMode.FACE_CONTOUR && subType == ItemSubType.HIGHLIGHT) {
            return EventFeature.FaceHighlight;
        }
        if (mode == BeautyMode.EYE_LASHES && subType == ItemSubType.EYELASHES) {
            return EventFeature.FakeEyelashes;
        }
        return mode.getEventFeature();
    }
}
