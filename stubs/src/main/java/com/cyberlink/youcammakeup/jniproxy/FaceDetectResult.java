// Stand-in for the native makeup and face engine (JNI proxy); plain Java, no native code.
package com.cyberlink.youcammakeup.jniproxy;

/** The feature points found on one face: the two lip contours the editor shows, eyes, brows, cheeks, face outline, nose, chin and contour. */
public class FaceDetectResult {
    private LipStickRegions firstRegions = new LipStickRegions();
    private LipStickRegions secondRegions = new LipStickRegions();
    private EyeRegions leftEye = new EyeRegions();
    private EyeRegions rightEye = new EyeRegions();
    private BrowRegions leftBrow = new BrowRegions();
    private BrowRegions rightBrow = new BrowRegions();
    private CheekRegions leftCheek = new CheekRegions();
    private CheekRegions rightCheek = new CheekRegions();
    private FaceRegions face = new FaceRegions();
    private NoseRegions nose = new NoseRegions();
    private ChinRegions chin = new ChinRegions();
    private ContourRegions contour = new ContourRegions();

    public FaceDetectResult() {
    }

    public FaceDetectResult(FaceDetectResult other) {
        firstRegions = new LipStickRegions(other.firstRegions);
        secondRegions = new LipStickRegions(other.secondRegions);
        leftEye = new EyeRegions(other.leftEye);
        rightEye = new EyeRegions(other.rightEye);
        leftBrow = new BrowRegions(other.leftBrow);
        rightBrow = new BrowRegions(other.rightBrow);
        leftCheek = new CheekRegions(other.leftCheek);
        rightCheek = new CheekRegions(other.rightCheek);
        face = new FaceRegions(other.face);
        nose = new NoseRegions(other.nose);
        chin = new ChinRegions(other.chin);
        contour = new ContourRegions(other.contour);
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

    public EyeRegions getLeftEye() {
        return leftEye;
    }

    public void setLeftEye(EyeRegions regions) {
        leftEye = regions == null ? new EyeRegions() : new EyeRegions(regions);
    }

    public EyeRegions getRightEye() {
        return rightEye;
    }

    public void setRightEye(EyeRegions regions) {
        rightEye = regions == null ? new EyeRegions() : new EyeRegions(regions);
    }

    public BrowRegions getLeftBrow() {
        return leftBrow;
    }

    public void setLeftBrow(BrowRegions regions) {
        leftBrow = regions == null ? new BrowRegions() : new BrowRegions(regions);
    }

    public BrowRegions getRightBrow() {
        return rightBrow;
    }

    public void setRightBrow(BrowRegions regions) {
        rightBrow = regions == null ? new BrowRegions() : new BrowRegions(regions);
    }

    public CheekRegions getLeftCheek() {
        return leftCheek;
    }

    public void setLeftCheek(CheekRegions regions) {
        leftCheek = regions == null ? new CheekRegions() : new CheekRegions(regions);
    }

    public CheekRegions getRightCheek() {
        return rightCheek;
    }

    public void setRightCheek(CheekRegions regions) {
        rightCheek = regions == null ? new CheekRegions() : new CheekRegions(regions);
    }

    public FaceRegions getFace() {
        return face;
    }

    public void setFace(FaceRegions regions) {
        face = regions == null ? new FaceRegions() : new FaceRegions(regions);
    }

    public NoseRegions getNose() {
        return nose;
    }

    public void setNose(NoseRegions regions) {
        nose = regions == null ? new NoseRegions() : new NoseRegions(regions);
    }

    public ChinRegions getChin() {
        return chin;
    }

    public void setChin(ChinRegions regions) {
        chin = regions == null ? new ChinRegions() : new ChinRegions(regions);
    }

    public ContourRegions getContour() {
        return contour;
    }

    public void setContour(ContourRegions regions) {
        contour = regions == null ? new ContourRegions() : new ContourRegions(regions);
    }

    public boolean isSameAs(FaceDetectResult other) {
        return other != null && firstRegions.isSameAs(other.firstRegions) && secondRegions.isSameAs(other.secondRegions);
    }
}
