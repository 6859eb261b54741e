// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/** Light direction and strength the engine estimates for a face. */
public class LightParams {
    private float azimuth;
    private float elevation;
    private float strength;

    public float getAzimuth() {
        return azimuth;
    }

    public float getElevation() {
        return elevation;
    }

    public float getStrength() {
        return strength;
    }
}
