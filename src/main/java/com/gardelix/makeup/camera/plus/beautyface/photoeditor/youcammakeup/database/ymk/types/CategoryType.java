/*
 * Maps content-server category ids and editing features to the categories of downloadable content.
 * Each constant carries a fixed id and the BeautyMode its items serve. The static lookups scan the
 * constants in declaration order and fall back to LOOKS when nothing matches, so a caller never
 * gets null but cannot tell an unknown input from a real LOOKS.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types;

import com.pf.ymk.model.BeautyMode;

/**
 * The categories of downloadable makeup content, with the id the content server lists each
 * under and the feature a category's items are for (none for looks and collages).
 */
public enum CategoryType {
    LOOKS(1, BeautyMode.UNDEFINED),
    NATURAL_LOOKS(2, BeautyMode.UNDEFINED),
    COSTUME_LOOKS(3, BeautyMode.UNDEFINED),
    COLLAGES(4, BeautyMode.UNDEFINED),
    EYE_LASHES(5, BeautyMode.EYE_LASHES),
    EYE_LINES(6, BeautyMode.EYE_LINES),
    EYE_WEAR(7, BeautyMode.EYE_WEAR),
    FACE_PAINT(8, BeautyMode.FACE_ART),
    HAIR_BAND(9, BeautyMode.HAIR_BAND),
    HAT(10, BeautyMode.HAT),
    NECKLACE(11, BeautyMode.NECKLACE),
    EARRINGS(12, BeautyMode.EARRINGS),
    WIGS(13, BeautyMode.WIG),
    EFFECTS(14, BeautyMode.UNDEFINED);

    private final long id;
    private final BeautyMode beautyMode;

    CategoryType(long id, BeautyMode beautyMode) {
        this.id = id;
        this.beautyMode = beautyMode;
    }

    public long getId() {
        return id;
    }

    public BeautyMode getBeautyMode() {
        return beautyMode;
    }

    /**
     * Returns the same value as getId(); a null type throws NullPointerException.
     */
    public static long getCategoryId(CategoryType type) {
        return type.id;
    }

    /** The category with the id, or LOOKS when none has it. */
    public static CategoryType fromId(long id) {
        // Linear scan over values(), which is a fresh array on each call; for example, fromId(10)
        // returns HAT and fromId(99) falls through to LOOKS.
        for (CategoryType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return LOOKS;
    }

    /** The category of a feature's items, or LOOKS for a feature without one. */
    public static CategoryType fromBeautyMode(BeautyMode mode) {
        for (CategoryType type : values()) {
            // The UNDEFINED check keeps looks, collages and effects from matching, so
            // fromBeautyMode(UNDEFINED) or a null mode reaches the LOOKS fallback, while
            // fromBeautyMode(EARRINGS) returns EARRINGS with id 12.
            if (type.beautyMode == mode && mode != BeautyMode.UNDEFINED) {
                return type;
            }
        }
        return LOOKS;
    }

    /** Whether the category holds items of one feature (not looks or collages). */
    public static boolean isFeatureCategory(CategoryType type) {
        return type.beautyMode != BeautyMode.UNDEFINED;
    }
}
