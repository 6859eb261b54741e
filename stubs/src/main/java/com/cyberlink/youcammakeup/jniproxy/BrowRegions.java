// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/** The eyebrow points of a face. */
public class BrowRegions extends PointRegions {
    public BrowRegions() {
        super(3);
    }

    public BrowRegions(BrowRegions other) {
        super(other);
    }
}
