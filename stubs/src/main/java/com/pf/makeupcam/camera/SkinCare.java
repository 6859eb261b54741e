// Stand-in for the native skin-care and shade-finder engine; plain Java value types.
package com.pf.makeupcam.camera;

public final class SkinCare {
    private SkinCare() {
    }

    public interface AnalysisListener {
        void onSkinAnalysisReport(SkinAnalysisReport report);
    }

    /** Scores of one skin analysis; all 0 until the engine fills them in. */
    public static class SkinAnalysisReport {
        public int wrinkleScore;
        public int spotScore;
        public int textureScore;
        public int darkCircleScore;
        public int overallScore;

        public SkinAnalysisReport() {
        }

        public SkinAnalysisReport(SkinAnalysisReport other) {
            wrinkleScore = other.wrinkleScore;
            spotScore = other.spotScore;
            textureScore = other.textureScore;
            darkCircleScore = other.darkCircleScore;
            overallScore = other.overallScore;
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

    /** Whether the face in the frame is fit for analysis; no face by default. */
    public static class SkinCareCheckResult {
        public boolean faceFound;
        public boolean lightingOk;
        public boolean angleOk;
        public boolean distanceOk;

        public SkinCareCheckResult() {
        }

        public SkinCareCheckResult(SkinCareCheckResult other) {
            faceFound = other.faceFound;
            lightingOk = other.lightingOk;
            angleOk = other.angleOk;
            distanceOk = other.distanceOk;
        }

        public boolean isPassed() {
            return faceFound && lightingOk && angleOk && distanceOk;
        }
    }
}
