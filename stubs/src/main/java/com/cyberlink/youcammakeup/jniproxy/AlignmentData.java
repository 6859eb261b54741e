// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/**
 * The engine's settings for one makeup run: the face (rect, feature points, lip contours), the
 * beauty adjustment, hair dye and lip reshape, and the makeup cache. Face points before and after
 * the engine aligns them to a changed image.
 */
public class AlignmentData {
    private FaceDetectResult featurePoints = new FaceDetectResult();
    private FaceRect faceRect = new FaceRect();
    private LipRegions lipstickRegions;
    private LipRegions lipglossRegions;
    private boolean personalColor;
    private boolean beautyAdjustmentEnabled;
    private final BeautyAdjustment beautyAdjustment = new BeautyAdjustment();
    private MakeupCacheData makeupCache;
    private final FeatureCache featureCache = new FeatureCache();
    private boolean hairDyeEnabled;
    private int hairDyeMode;
    private float hairDyeIntensity;
    private int hairDyeRandomSeed;
    private LightParams lightParams = new LightParams();
    private HairDyeParams hairDyeParams = new HairDyeParams();
    private HairDyeParams secondHairDyeParams = new HairDyeParams();
    private boolean lipReshapeEnabled;
    private final LipStickRegions lipReshapeRegions = new LipStickRegions();
    private final LipStickRegions lipReshapeRegionsOverTrans = new LipStickRegions();
    private boolean hairMaskRequired;
    private boolean imageRotated;
    private boolean imageResized;
    private boolean faceChanged;

    public AlignmentData() {
    }

    public AlignmentData(AlignmentData other) {
        featurePoints = new FaceDetectResult(other.featurePoints);
        faceRect = new FaceRect(other.faceRect);
        lipstickRegions = other.lipstickRegions == null ? null : new LipRegions(other.lipstickRegions);
        lipglossRegions = other.lipglossRegions == null ? null : new LipRegions(other.lipglossRegions);
        personalColor = other.personalColor;
        beautyAdjustmentEnabled = other.beautyAdjustmentEnabled;
        other.readBeautyAdjustment(beautyAdjustment);
        if (other.makeupCache != null) {
            makeupCache = new MakeupCacheData();
            other.readMakeupCache(makeupCache);
        }
        other.readFeatureCache(featureCache);
        hairDyeEnabled = other.hairDyeEnabled;
        hairDyeMode = other.hairDyeMode;
        hairDyeIntensity = other.hairDyeIntensity;
        hairDyeRandomSeed = other.hairDyeRandomSeed;
        lightParams = other.lightParams;
        hairDyeParams = other.hairDyeParams;
        secondHairDyeParams = other.secondHairDyeParams;
        lipReshapeEnabled = other.lipReshapeEnabled;
        other.readLipReshapeRegions(lipReshapeRegions, lipReshapeRegionsOverTrans);
        hairMaskRequired = other.hairMaskRequired;
        imageRotated = other.imageRotated;
        imageResized = other.imageResized;
        faceChanged = other.faceChanged;
    }

    private static void copyPoints(PointRegions from, PointRegions to) {
        int count = Math.min(from.getPointCount(), to.getPointCount());
        for (int i = 0; i < count; i++) {
            to.getPoint(i).setX(from.getPoint(i).getX());
            to.getPoint(i).setY(from.getPoint(i).getY());
        }
    }

    public FaceDetectResult getFeaturePoints() {
        return featurePoints;
    }

    public void setFeaturePoints(FaceDetectResult featurePoints) {
        this.featurePoints = featurePoints == null ? new FaceDetectResult() : new FaceDetectResult(featurePoints);
    }

    public FaceRect getFaceRect() {
        return faceRect;
    }

    public LipRegions getLipstickRegions() {
        return lipstickRegions;
    }

    public LipRegions getLipglossRegions() {
        return lipglossRegions;
    }

    public void setFaceData(FaceRect faceRect, FaceDetectResult featurePoints, LipRegions lipstickRegions, LipRegions lipglossRegions) {
        this.faceRect = faceRect == null ? new FaceRect() : new FaceRect(faceRect);
        setFeaturePoints(featurePoints);
        this.lipstickRegions = lipstickRegions == null ? null : new LipRegions(lipstickRegions);
        this.lipglossRegions = lipglossRegions == null ? null : new LipRegions(lipglossRegions);
        faceChanged = true;
    }

    public boolean isFaceChanged() {
        return faceChanged;
    }

    public boolean hasPersonalColor() {
        return personalColor;
    }

    public boolean isBeautyAdjustmentEnabled() {
        return beautyAdjustmentEnabled;
    }

    public void setBeautyAdjustmentEnabled(boolean enabled) {
        beautyAdjustmentEnabled = enabled;
    }

    /** Brings the beauty adjustment up to date with the face; the stand-in keeps it as set. */
    public void updateBeautyAdjustment() {
        beautyAdjustment.setScale(beautyAdjustment.getScale());
    }

    public void readBeautyAdjustment(BeautyAdjustment out) {
        out.setOffset(beautyAdjustment.getOffsetX(), beautyAdjustment.getOffsetY());
        out.setScale(beautyAdjustment.getScale());
        out.setRotation(beautyAdjustment.getRotation());
    }

    public void setBeautyAdjustment(BeautyAdjustment adjustment) {
        beautyAdjustment.setOffset(adjustment.getOffsetX(), adjustment.getOffsetY());
        beautyAdjustment.setScale(adjustment.getScale());
        beautyAdjustment.setRotation(adjustment.getRotation());
    }

    public MakeupCacheData getMakeupCache() {
        return makeupCache;
    }

    public void readMakeupCache(MakeupCacheData out) {
        if (makeupCache != null) {
            out.setMode(makeupCache.getMode());
        }
    }

    public int getMakeupCacheMode() {
        return makeupCache == null ? 0 : makeupCache.getMode();
    }

    public void readFeatureCache(FeatureCache out) {
        out.setFeaturePoints(featureCache.getFeaturePoints());
    }

    public boolean isHairDyeEnabled() {
        return hairDyeEnabled;
    }

    public int getHairDyeMode() {
        return hairDyeMode;
    }

    public float getHairDyeIntensity() {
        return hairDyeIntensity;
    }

    public int getHairDyeRandomSeed() {
        return hairDyeRandomSeed;
    }

    public LightParams getLightParams() {
        return lightParams;
    }

    public HairDyeParams getHairDyeParams() {
        return hairDyeParams;
    }

    public HairDyeParams getSecondHairDyeParams() {
        return secondHairDyeParams;
    }

    public void setHairDye(int mode, float intensity, int randomSeed, LightParams lightParams, HairDyeParams params, HairDyeParams secondParams) {
        hairDyeEnabled = true;
        hairDyeMode = mode;
        hairDyeIntensity = intensity;
        hairDyeRandomSeed = randomSeed;
        this.lightParams = lightParams;
        hairDyeParams = params;
        secondHairDyeParams = secondParams;
    }

    public boolean isLipReshapeEnabled() {
        return lipReshapeEnabled;
    }

    public void readLipReshapeRegions(LipStickRegions out, LipStickRegions outOverTrans) {
        copyPoints(lipReshapeRegions, out);
        copyPoints(lipReshapeRegionsOverTrans, outOverTrans);
    }

    public void setLipReshapeRegions(LipStickRegions regions, LipStickRegions regionsOverTrans) {
        copyPoints(regions, lipReshapeRegions);
        copyPoints(regionsOverTrans, lipReshapeRegionsOverTrans);
    }

    public boolean isHairMaskRequired() {
        return hairMaskRequired;
    }

    public boolean isImageRotated() {
        return imageRotated;
    }

    public boolean isImageResized() {
        return imageResized;
    }
}
