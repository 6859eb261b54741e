// Stands in for the native makeup engine's feature list (model type, written for real).
package com.pf.ymk.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public enum BeautyMode {
    UNDEFINED(SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.UNDEFINED, YMKFeatures.EventFeature.None, ""),
    SKIN_SMOOTHER(SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.FACE, YMKFeatures.EventFeature.SkinSmoothener, "skin_smoother"),
    SKIN_TONER(SkuBeautyMode.FeatureType.SKIN_TONER, MakeupMode.FACE, YMKFeatures.EventFeature.Foundation, "skin_toner"),
    SHINE_REMOVAL(SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.FACE, YMKFeatures.EventFeature.ShineRemoval, "shine_removal"),
    BLEMISH_REMOVAL(SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.FACE, YMKFeatures.EventFeature.BlemishRemoval, "blemish_removal"),
    FACE_RESHAPER(SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.FACE, YMKFeatures.EventFeature.FaceReshaper, "face_reshaper"),
    CONTOUR_NOSE(SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.FACE, YMKFeatures.EventFeature.NoseEnhance, "contour_nose"),
    BLUSH(SkuBeautyMode.FeatureType.BLUSH, MakeupMode.FACE, YMKFeatures.EventFeature.Blush, "blush"),
    FACE_CONTOUR(SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN, MakeupMode.FACE, YMKFeatures.EventFeature.FaceContourPattern, "face_contour_pattern"),
    FACE_ART(SkuBeautyMode.FeatureType.FACE_ART, MakeupMode.FACE, YMKFeatures.EventFeature.FaceArt, "face_art"),
    FACE_ART_LAYER_2(SkuBeautyMode.FeatureType.FACE_ART, MakeupMode.FACE, YMKFeatures.EventFeature.FaceArt, "face_art_layer_2"),
    MUSTACHE(SkuBeautyMode.FeatureType.MUSTACHE, MakeupMode.FACE, YMKFeatures.EventFeature.FaceArt, "mustache"),
    EYE_SHADOW(SkuBeautyMode.FeatureType.EYE_SHADOW, MakeupMode.EYE, YMKFeatures.EventFeature.EyeShadow, "eye_shadow"),
    EYE_LINES(SkuBeautyMode.FeatureType.EYE_LINE, MakeupMode.EYE, YMKFeatures.EventFeature.EyeLiner, "eye_line"),
    EYE_LASHES(SkuBeautyMode.FeatureType.EYE_LASH, MakeupMode.EYE, YMKFeatures.EventFeature.Eyelashes, "eye_lash"),
    EYE_BROW(SkuBeautyMode.FeatureType.EYE_BROW, MakeupMode.EYE, YMKFeatures.EventFeature.Eyebrows, "eye_brow"),
    EYE_CONTACT(SkuBeautyMode.FeatureType.EYE_CONTACT, MakeupMode.EYE, YMKFeatures.EventFeature.EyeColor, "eye_contact"),
    DOUBLE_EYELID(SkuBeautyMode.FeatureType.DOUBLE_EYELID, MakeupMode.EYE, YMKFeatures.EventFeature.DoubleEyelid, "double_eyelid"),
    EYE_ENLARGER(SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.EYE, YMKFeatures.EventFeature.EyeEnlarger, "eye_enlarger"),
    EYE_BAG_REMOVAL(SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.EYE, YMKFeatures.EventFeature.EyeBagRemoval, "eye_bag_removal"),
    EYE_SPARKLE(SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.EYE, YMKFeatures.EventFeature.EyeSparkle, "eye_sparkle"),
    RED_EYE_REMOVAL(SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.EYE, YMKFeatures.EventFeature.RedEyeRemoval, "red_eye_removal"),
    LIP_STICK(SkuBeautyMode.FeatureType.LIPSTICK, MakeupMode.MOUTH, YMKFeatures.EventFeature.LipColor, "lipstick"),
    TEETH_WHITENER(SkuBeautyMode.FeatureType.UNDEFINED, MakeupMode.MOUTH, YMKFeatures.EventFeature.TeethWhitener, "teeth_whitener"),
    HAIR_DYE(SkuBeautyMode.FeatureType.HAIR_DYE, MakeupMode.WIG, YMKFeatures.EventFeature.HairDye, "hair_dye"),
    WIG(SkuBeautyMode.FeatureType.WIG, MakeupMode.WIG, YMKFeatures.EventFeature.Wig, "wig"),
    EYE_WEAR(SkuBeautyMode.FeatureType.EYE_WEAR, MakeupMode.ACCESSORY, YMKFeatures.EventFeature.EyeWear, "eye_wear"),
    HAIR_BAND(SkuBeautyMode.FeatureType.HAIR_BAND, MakeupMode.ACCESSORY, YMKFeatures.EventFeature.HairBand, "hair_band"),
    NECKLACE(SkuBeautyMode.FeatureType.NECKLACE, MakeupMode.ACCESSORY, YMKFeatures.EventFeature.Necklace, "necklace"),
    EARRINGS(SkuBeautyMode.FeatureType.EARRINGS, MakeupMode.ACCESSORY, YMKFeatures.EventFeature.Earrings, "earrings"),
    HAT(SkuBeautyMode.FeatureType.HAT, MakeupMode.ACCESSORY, YMKFeatures.EventFeature.Hat, "hat");

    private final SkuBeautyMode.FeatureType featureType;
    private final MakeupMode makeupMode;
    private final YMKFeatures.EventFeature eventFeature;
    private final String deepLinkType;

    BeautyMode(SkuBeautyMode.FeatureType featureType, MakeupMode makeupMode, YMKFeatures.EventFeature eventFeature, String deepLinkType) {
        this.featureType = featureType;
        this.makeupMode = makeupMode;
        this.eventFeature = eventFeature;
        this.deepLinkType = deepLinkType;
    }

    public SkuBeautyMode.FeatureType getFeatureType() {
        return featureType;
    }

    public MakeupMode getMakeupMode() {
        return makeupMode;
    }

    public YMKFeatures.EventFeature getEventFeature() {
        return eventFeature;
    }

    public String getDeepLinkType() {
        return deepLinkType;
    }

    public String getJsonKey() {
        return deepLinkType;
    }

    public String getSubTypeName() {
        return this == EYE_LASHES ? ItemSubType.EYELASHES.getName() : ItemSubType.NONE.getName();
    }

    public int getMakeupCacheMode() {
        return ordinal();
    }

    public boolean isAccessory() {
        return makeupMode == MakeupMode.ACCESSORY;
    }

    public boolean hasGeneralSetting() {
        return featureType != SkuBeautyMode.FeatureType.UNDEFINED;
    }

    public boolean shouldBeSavedToLook() {
        return featureType != SkuBeautyMode.FeatureType.UNDEFINED && !isAccessory();
    }

    public static BeautyMode valueOfDeepLinkType(String type) {
        if (type == null || type.isEmpty()) {
            return UNDEFINED;
        }
        String key = type.toLowerCase(Locale.US);
        for (BeautyMode mode : values()) {
            if (mode != UNDEFINED && (mode.deepLinkType.equals(key) || mode.featureType.toString().equals(key))) {
                return mode;
            }
        }
        return UNDEFINED;
    }

    public static BeautyMode valueOfMakeupItemType(String type) {
        return valueOfDeepLinkType(type);
    }

    public static List<BeautyMode> getSkuFeatures() {
        List<BeautyMode> modes = new ArrayList<>();
        for (BeautyMode mode : values()) {
            if (mode.featureType != SkuBeautyMode.FeatureType.UNDEFINED && mode != FACE_ART_LAYER_2) {
                modes.add(mode);
            }
        }
        return Collections.unmodifiableList(modes);
    }
}
