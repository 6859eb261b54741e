// Stand-in for the native face engine; plain Java, no native code.
package com.pf.ymk.engine;

import com.cyberlink.youcammakeup.jniproxy.FaceDetectResult;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.LipRegions;

/** A face found in an image: its rectangle, the feature points and the engine's region points. */
public class DetectedFace {
    private final int index;
    private final FaceInfo faceData;
    private FaceDetectResult featurePoints = new FaceDetectResult();
    private LipRegions firstRegions = new LipRegions();
    private LipRegions secondRegions = new LipRegions();

    public DetectedFace(int index) {
        this(index, new FaceRect());
    }

    public DetectedFace(int index, FaceRect faceRect) {
        this.index = index;
        this.faceData = new FaceInfo(faceRect);
    }

    public int getIndex() {
        return index;
    }

    public FaceRect getFaceRect() {
        return faceData.getFace();
    }

    public FaceInfo getFaceData() {
        return faceData;
    }

    public FaceDetectResult getFeaturePoints() {
        return featurePoints;
    }

    public void setFeaturePoints(FaceDetectResult featurePoints) {
        this.featurePoints = copyFeaturePoints(featurePoints);
    }

    public LipRegions getFirstRegions() {
        return firstRegions;
    }

    public LipRegions getSecondRegions() {
        return secondRegions;
    }

    public void setRegions(LipRegions first, LipRegions second) {
        this.firstRegions = first == null ? new LipRegions() : new LipRegions(first);
        this.secondRegions = second == null ? new LipRegions() : new LipRegions(second);
    }

    /** A copy of the points, or null for null. */
    public static FaceDetectResult copyFeaturePoints(FaceDetectResult points) {
        return points == null ? null : new FaceDetectResult(points);
    }
}
