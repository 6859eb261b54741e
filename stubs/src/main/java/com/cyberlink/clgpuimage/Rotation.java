// Stand-in for the GPU renderer's frame rotation values.
package com.cyberlink.clgpuimage;

public enum Rotation {
    NORMAL(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);

    private final int degrees;

    Rotation(int degrees) {
        this.degrees = degrees;
    }

    public int asInt() {
        return degrees;
    }

    public static Rotation fromInt(int degrees) {
        for (Rotation rotation : values()) {
            if (rotation.degrees == ((degrees % 360) + 360) % 360) {
                return rotation;
            }
        }
        return NORMAL;
    }
}
