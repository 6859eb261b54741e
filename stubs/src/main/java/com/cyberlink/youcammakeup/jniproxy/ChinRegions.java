// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/** The chin points of a face. */
public class ChinRegions extends PointRegions {
    public ChinRegions() {
        super(3);
    }

    public ChinRegions(ChinRegions other) {
        super(other);
    }
}
