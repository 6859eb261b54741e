// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/** The six lip points the engine works on. */
public class LipRegions extends PointRegions {
    public LipRegions() {
        super(6);
    }

    public LipRegions(LipRegions other) {
        super(other);
    }

    public FacePoint getFirstPoint() {
        return getPoint(0);
    }

    public FacePoint getSecondPoint() {
        return getPoint(1);
    }

    public FacePoint getThirdPoint() {
        return getPoint(2);
    }

    public FacePoint getFourthPoint() {
        return getPoint(3);
    }

    public FacePoint getFifthPoint() {
        return getPoint(4);
    }

    public FacePoint getSixthPoint() {
        return getPoint(5);
    }
}
