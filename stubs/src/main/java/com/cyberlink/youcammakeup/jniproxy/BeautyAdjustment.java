// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/** Placement of an accessory or texture: offset, scale and rotation relative to its default. */
public class BeautyAdjustment {
    private float offsetX;
    private float offsetY;
    private float scale = 1.0F;
    private float rotation;

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
