// Stand-in for the native live-makeup engine's effect settings (value types, written for real).
package com.pf.makeupcam.camera;

/** Eyebrow colour blend and shape values. */
public class EyebrowSetting {
    public final int colorOne;
    public final int colorTwo;
    public final int colorThree;
    public final int colorFour;
    public final int shape;
    public final int gloss;
    public final int opacity;
    public final int arch;
    public final int thickness;
    public final int horizontalPosition;
    public final int verticalPosition;
    public final int shapeIntensity;
    public final int animationDelay;
    public final int animationRepeat;

    EyebrowSetting(Builder builder) {
        colorOne = builder.colorOne;
        colorTwo = builder.colorTwo;
        colorThree = builder.colorThree;
        colorFour = builder.colorFour;
        shape = builder.shape;
        gloss = builder.gloss;
        opacity = builder.opacity;
        arch = builder.arch;
        thickness = builder.thickness;
        horizontalPosition = builder.horizontalPosition;
        verticalPosition = builder.verticalPosition;
        shapeIntensity = builder.shapeIntensity;
        animationDelay = builder.animationDelay;
        animationRepeat = builder.animationRepeat;
    }

    public static class Builder {
        private int colorOne;
        private int colorTwo;
        private int colorThree;
        private int colorFour;
        private int shape;
        private int gloss;
        private int opacity;
        private int arch;
        private int thickness;
        private int horizontalPosition;
        private int verticalPosition;
        private int shapeIntensity;
        private int animationDelay;
        private int animationRepeat;

        public Builder setColorOne(int value) {
            colorOne = value;
            return this;
        }

        public Builder setColorTwo(int value) {
            colorTwo = value;
            return this;
        }

        public Builder setColorThree(int value) {
            colorThree = value;
            return this;
        }

        public Builder setColorFour(int value) {
            colorFour = value;
            return this;
        }

        public Builder setShape(int value) {
            shape = value;
            return this;
        }

        public Builder setGloss(int value) {
            gloss = value;
            return this;
        }

        public Builder setOpacity(int value) {
            opacity = value;
            return this;
        }

        public Builder setArch(int value) {
            arch = value;
            return this;
        }

        public Builder setThickness(int value) {
            thickness = value;
            return this;
        }

        public Builder setHorizontalPosition(int value) {
            horizontalPosition = value;
            return this;
        }

        public Builder setVerticalPosition(int value) {
            verticalPosition = value;
            return this;
        }

        public Builder setShapeIntensity(int value) {
            shapeIntensity = value;
            return this;
        }

        public Builder setAnimationDelay(int value) {
            animationDelay = value;
            return this;
        }

        public Builder setAnimationRepeat(int value) {
            animationRepeat = value;
            return this;
        }

        public EyebrowSetting build() {
            return new EyebrowSetting(this);
        }
    }
}
