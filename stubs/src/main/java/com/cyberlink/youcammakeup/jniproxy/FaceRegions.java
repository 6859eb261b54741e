// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/** The face outline points of a face. */
public class FaceRegions extends PointRegions {
    public FaceRegions() {
        super(16);
    }

    public FaceRegions(FaceRegions other) {
        super(other);
    }
}
