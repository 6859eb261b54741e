// Stand-in for the native live-makeup engine's capture options: plain value type.
package com.pf.makeupcam.camera;

public final class CaptureConfig {
    private final boolean keepOriginalImage;

    private CaptureConfig(Builder builder) {
        keepOriginalImage = builder.keepOriginalImage;
    }

    /** Whether the capture result also carries the frame before effects. */
    public boolean isKeepOriginalImage() {
        return keepOriginalImage;
    }

    public static final class Builder {
        private boolean keepOriginalImage;

        public Builder setKeepOriginalImage(boolean keepOriginalImage) {
            this.keepOriginalImage = keepOriginalImage;
            return this;
        }

        public CaptureConfig build() {
            return new CaptureConfig(this);
        }
    }
}
