// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/** The eye points of a face. */
public class EyeRegions extends PointRegions {
    public EyeRegions() {
        super(5);
    }

    public EyeRegions(EyeRegions other) {
        super(other);
    }
}
