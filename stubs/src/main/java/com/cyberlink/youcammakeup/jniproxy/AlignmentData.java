// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/** Face points before and after the engine aligns them to a changed image. */
public class AlignmentData {
    private FaceDetectResult featurePoints = new FaceDetectResult();

    public AlignmentData() {
    }

    public AlignmentData(AlignmentData other) {
        featurePoints = new FaceDetectResult(other.featurePoints);
    }

    public FaceDetectResult getFeaturePoints() {
        return featurePoints;
    }

    public void setFeaturePoints(FaceDetectResult featurePoints) {
        this.featurePoints = featurePoints == null ? new FaceDetectResult() : new FaceDetectResult(featurePoints);
    }
}
