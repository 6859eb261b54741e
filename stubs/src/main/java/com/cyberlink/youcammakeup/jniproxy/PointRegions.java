// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/** A fixed number of feature points of one face region. */
public class PointRegions {
    private final FacePoint[] points;

    protected PointRegions(int count) {
        points = new FacePoint[count];
        for (int i = 0; i < count; i++) {
            points[i] = new FacePoint();
        }
    }

    protected PointRegions(PointRegions other) {
        points = new FacePoint[other.points.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = new FacePoint(other.points[i].getX(), other.points[i].getY());
        }
    }

    public int getPointCount() {
        return points.length;
    }

    public FacePoint getPoint(int index) {
        return points[index];
    }

    public boolean isSameAs(PointRegions other) {
        if (other == null || other.points.length != points.length) {
            return false;
        }
        for (int i = 0; i < points.length; i++) {
            if (!points[i].isSameAs(other.points[i])) {
                return false;
            }
        }
        return true;
    }
}
