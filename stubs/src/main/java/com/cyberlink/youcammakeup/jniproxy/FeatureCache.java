// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/** Feature points the engine caches for a personal-colour edit. */
public class FeatureCache {
    private FaceDetectResult featurePoints = new FaceDetectResult();

    public FaceDetectResult getFeaturePoints() {
        return featurePoints;
    }

    public void setFeaturePoints(FaceDetectResult featurePoints) {
        this.featurePoints = featurePoints == null ? new FaceDetectResult() : new FaceDetectResult(featurePoints);
    }
}
