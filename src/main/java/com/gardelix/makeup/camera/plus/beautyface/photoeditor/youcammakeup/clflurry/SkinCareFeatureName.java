/*
 * Links each skin-care feature label to a SkinCareDaily.Score and maps a score back to its
 * feature.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinCareDaily;

public enum SkinCareFeatureName {
    ALL("all", SkinCareDaily.Score.ALL),
    SPOTS("spot", SkinCareDaily.Score.SPOT),
    WRINKLES("wrinkle", SkinCareDaily.Score.WRINKLE),
    TEXTURE("texture", SkinCareDaily.Score.TEXTURE),
    DARK_CIRCLE("dark_circle", SkinCareDaily.Score.DARK_CIRCLE),;

    private final String name;
    private final SkinCareDaily.Score score;

    SkinCareFeatureName(String name, SkinCareDaily.Score score) {
        this.name = name;
        this.score = score;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose score matches by
     * identity; a score with no match, or null, falls back to ALL, so the result is never null.
     */
    public static SkinCareFeatureName fromScore(SkinCareDaily.Score score) {
        for (SkinCareFeatureName name : values()) {
            if (name.score == score) {
                return name;
            }
        }
        return ALL;
    }

    public String getName() {
        return name;
    }
}
