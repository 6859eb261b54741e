/*
 * Holds one shared settings object whose hair-detection options are fixed when the class loads:
 * 1024 as the longest side and edge refinement on.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.config;

/**
 * App-wide settings handed to the engine.
 */
public final class AppConfig {

    public static final AppConfig INSTANCE = new AppConfig();

    private final HairDetectOptions hairDetectOptions = new HairDetectOptions(1024, true);

    /**
     * Private, so INSTANCE stays the only object.
     */
    private AppConfig() {
    }

    /** How the engine detects the hair mask of a photo. */
    public HairDetectOptions getHairDetectOptions() {
        return hairDetectOptions;
    }

    /**
     * Both fields are final and set once in the constructor, so the options can't change after
     * they are handed out.
     */
    public static final class HairDetectOptions {
        /** Longest side, in pixels, the photo is scaled to for detection. */
        public final int maxImageSide;
        /** Whether the mask edge is refined after detection. */
        public final boolean refineEdge;

        public HairDetectOptions(int maxImageSide, boolean refineEdge) {
            this.maxImageSide = maxImageSide;
            this.refineEdge = refineEdge;
        }
    }
}
