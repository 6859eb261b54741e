// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/** The feature points found on one face: the two lip contours the editor shows. */
public class FaceDetectResult {
    private LipStickRegions firstRegions = new LipStickRegions();
    private LipStickRegions secondRegions = new LipStickRegions();

    public FaceDetectResult() {
    }

    public FaceDetectResult(FaceDetectResult other) {
        firstRegions = new LipStickRegions(other.firstRegions);
        secondRegions = new LipStickRegions(other.secondRegions);
    }

    public LipStickRegions getFirstRegions() {
        return firstRegions;
    }

    public void setFirstRegions(LipStickRegions regions) {
        firstRegions = regions == null ? new LipStickRegions() : new LipStickRegions(regions);
    }

    public LipStickRegions getSecondRegions() {
        return secondRegions;
    }

    public void setSecondRegions(LipStickRegions regions) {
        secondRegions = regions == null ? new LipStickRegions() : new LipStickRegions(regions);
    }

    public boolean isSameAs(FaceDetectResult other) {
        return other != null && firstRegions.isSameAs(other.firstRegions) && secondRegions.isSameAs(other.secondRegions);
    }
}
