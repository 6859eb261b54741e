// Stand-in for the live-makeup engine's aspect ratio helper (written for real).
package com.pf.makeupcam.utility;

public enum AspectRatio {
    RATIO_4_TO_3(4, 3),
    RATIO_16_TO_9(16, 9);

    private final int width;
    private final int height;

    AspectRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Whether width x height has this ratio, in either orientation, within 1%. */
    public boolean matches(int w, int h) {
        if (w <= 0 || h <= 0) {
            return false;
        }
        float ratio = (float) Math.max(w, h) / Math.min(w, h);
        float expected = (float) width / height;
        return Math.abs(ratio - expected) <= expected * 0.01F;
    }
}
