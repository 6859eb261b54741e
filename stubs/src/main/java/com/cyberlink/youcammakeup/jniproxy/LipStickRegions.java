// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/** The lip contour (UI points) points of a face. */
public class LipStickRegions extends PointRegions {
    public LipStickRegions() {
        super(4);
    }

    public LipStickRegions(LipStickRegions other) {
        super(other);
    }
}
