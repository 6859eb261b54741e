// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/** The cheek points of a face. */
public class CheekRegions extends PointRegions {
    public CheekRegions() {
        super(5);
    }

    public CheekRegions(CheekRegions other) {
        super(other);
    }
}
