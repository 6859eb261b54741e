// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/** Face data handed to the engine with an image: the rectangle and feature points. */
public class NativeFaceInfo {
    private final FaceRect faceRect;
    private final FaceDetectResult featurePoints;

    public NativeFaceInfo(FaceRect faceRect, FaceDetectResult featurePoints) {
        this.faceRect = faceRect;
        this.featurePoints = featurePoints;
    }

    public FaceRect getFaceRect() {
        return faceRect;
    }

    public FaceDetectResult getFeaturePoints() {
        return featurePoints;
    }
}
