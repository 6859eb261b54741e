// Stand-in for the native skin-care and shade-finder engine; plain Java value types.
package com.pf.makeupcam.camera;

public final class SkinCare {
    private SkinCare() {
    }

    public interface AnalysisListener {
        void onSkinAnalysisReport(SkinAnalysisReport report);

        /** The light, pose and area checks of a preview frame. */
        default void onSkinCareCheckResult(SkinCareCheckResult result) {
        }
    }

    /** Scores of one skin analysis, as the engine reports them; all 0 until filled in. */
    public static class SkinAnalysisReport {
        public int total_score;
        public int spot_report;
        public int wrinkle_report;
        public int texture_report;
        public int dark_circle_report;
        public int skin_age;

        public SkinAnalysisReport() {
        }

        public SkinAnalysisReport(SkinAnalysisReport other) {
            total_score = other.total_score;
            spot_report = other.spot_report;
            wrinkle_report = other.wrinkle_report;
            texture_report = other.texture_report;
            dark_circle_report = other.dark_circle_report;
            skin_age = other.skin_age;
        }
    }

    /** Which skin concerns an analysis looks at, and whether it draws an overlay. */
    public static class SkinAnalysisParameters {
        private boolean overlay;
        private boolean wrinkle;
        private boolean spot;
        private boolean texture;
        private boolean darkCircle;

        public static SkinAnalysisParameters create() {
            return new SkinAnalysisParameters();
        }

        public SkinAnalysisParameters setOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public SkinAnalysisParameters setWrinkle(boolean wrinkle) {
            this.wrinkle = wrinkle;
            return this;
        }

        public SkinAnalysisParameters setSpot(boolean spot) {
            this.spot = spot;
            return this;
        }

        public SkinAnalysisParameters setTexture(boolean texture) {
            this.texture = texture;
            return this;
        }

        public SkinAnalysisParameters setDarkCircle(boolean darkCircle) {
            this.darkCircle = darkCircle;
            return this;
        }

        public boolean isOverlay() {
            return overlay;
        }

        public boolean isWrinkle() {
            return wrinkle;
        }

        public boolean isSpot() {
            return spot;
        }

        public boolean isTexture() {
            return texture;
        }

        public boolean isDarkCircle() {
            return darkCircle;
        }
    }

    /**
     * Whether the face in the frame is fit for analysis, as the engine reports it and the cameras read it
     * (0 = unknown): area 1 = too far, 2 = off the circle, 3 = inside it; frontal 1 = turned, 2 = frontal;
     * lighting 1 = too dark, 2 = dim, 3 = good. No face by default.
     */
    public static class SkinCareCheckResult {
        public boolean m_is_face_detected;
        public int m_face_area_quality;
        public int m_face_frontal_quality;
        public int m_lighting_quality;
        public int m_naked_eye_quality;

        public SkinCareCheckResult() {
        }

        public SkinCareCheckResult(SkinCareCheckResult other) {
            m_is_face_detected = other.m_is_face_detected;
            m_face_area_quality = other.m_face_area_quality;
            m_face_frontal_quality = other.m_face_frontal_quality;
            m_lighting_quality = other.m_lighting_quality;
            m_naked_eye_quality = other.m_naked_eye_quality;
        }

        public boolean isPassed() {
            return m_is_face_detected && m_face_area_quality == 3 && m_face_frontal_quality == 2 && m_lighting_quality >= 2;
        }
    }
}
