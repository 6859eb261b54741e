// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/** The nose points of a face. */
public class NoseRegions extends PointRegions {
    public NoseRegions() {
        super(1);
    }

    public NoseRegions(NoseRegions other) {
        super(other);
    }
}
