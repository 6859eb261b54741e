// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/** The face contour points of a face. */
public class ContourRegions extends PointRegions {
    public ContourRegions() {
        super(2);
    }

    public ContourRegions(ContourRegions other) {
        super(other);
    }
}
