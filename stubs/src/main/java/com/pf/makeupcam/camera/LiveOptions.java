// Stand-in for the camera device helpers of the live-makeup engine; plain Java.
package com.pf.makeupcam.camera;

/** What the live engine should detect. */
public final class LiveOptions {
    public final boolean facingBack;
    public final boolean faceDetection;
    public final boolean faceAlignment;
    public final boolean skinDetection;
    public final boolean eyebrowEnabled;

    LiveOptions(Builder builder) {
        facingBack = builder.facingBack;
        faceDetection = builder.faceDetection;
        faceAlignment = builder.faceAlignment;
        skinDetection = builder.skinDetection;
        eyebrowEnabled = builder.eyebrowEnabled;
    }

    public static final class Builder {
        private boolean facingBack;
        private boolean faceDetection;
        private boolean faceAlignment;
        private boolean skinDetection;
        private boolean eyebrowEnabled;

        public Builder setFacingBack(boolean facingBack) {
            this.facingBack = facingBack;
            return this;
        }

        public Builder setFaceDetection(boolean enabled) {
            faceDetection = enabled;
            return this;
        }

        public Builder setFaceAlignment(boolean enabled) {
            faceAlignment = enabled;
            return this;
        }

        public Builder setSkinDetection(boolean enabled) {
            skinDetection = enabled;
            return this;
        }

        public Builder setEyebrowEnabled(boolean enabled) {
            eyebrowEnabled = enabled;
            return this;
        }

        public LiveOptions build() {
            return new LiveOptions(this);
        }
    }
}
