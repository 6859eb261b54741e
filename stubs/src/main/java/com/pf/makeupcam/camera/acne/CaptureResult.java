// Stand-in for the native acne detection engine; plain Java value types.
package com.pf.makeupcam.camera.acne;

import android.graphics.Bitmap;

import com.cyberlink.youcammakeup.jniproxy.FaceRect;

import java.util.Collections;
import java.util.List;

/** A skin capture: the photo, the marked and comparison images, the result and the faces found. */
public class CaptureResult {
    private final Bitmap sourceImage;
    private final Bitmap resultImage;
    private final Bitmap compareImage;
    private final AcneResult acneResult;
    private final List<FaceRect> faceRects;

    public CaptureResult(Bitmap sourceImage, Bitmap resultImage, Bitmap compareImage, AcneResult acneResult, List<FaceRect> faceRects) {
        this.sourceImage = sourceImage;
        this.resultImage = resultImage;
        this.compareImage = compareImage;
        this.acneResult = acneResult;
        this.faceRects = faceRects == null ? Collections.<FaceRect>emptyList() : faceRects;
    }

    public Bitmap getSourceImage() {
        return sourceImage;
    }

    public Bitmap getResultImage() {
        return resultImage;
    }

    public Bitmap getCompareImage() {
        return compareImage;
    }

    public AcneResult getAcneResult() {
        return acneResult;
    }

    public List<FaceRect> getFaceRects() {
        return faceRects;
    }
}
