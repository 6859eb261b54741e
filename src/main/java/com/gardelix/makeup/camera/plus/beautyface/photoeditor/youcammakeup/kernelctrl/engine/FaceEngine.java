// Stand-in for the native face engine: it runs no detection; the one face it finds is the middle of the image (FaceRegion).
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.engine;

import android.graphics.Rect;

import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.pf.ymk.engine.DetectedFace;
import com.pf.ymk.engine.FaceRegion;

import java.util.Collections;
import java.util.List;

/** Finds the faces in an image on the calling thread. */
public final class FaceEngine {
    /**
     * Counts every detectFaces call, including those that return no face.
     */
    private int detectCount;

    /** The faces in the image: the middle of it, none in an image without pixels. */
    public List<DetectedFace> detectFaces(EngineImageInput input, UIImageOrientation orientation) {
        detectCount++;
        // A null input, or one with a zero or negative side, gives an empty immutable list instead
        // of a face.
        if (input == null || input.getWidth() <= 0 || input.getHeight() <= 0) {
            return Collections.emptyList();
        }
        Rect face = FaceRegion.middle(input.getWidth(), input.getHeight());
        // The single face gets index 0. Its FaceRect takes the Rect's edges in left, top, right,
        // bottom order, inside an immutable one-element list.
        return Collections.singletonList(new DetectedFace(0, new FaceRect(face.left, face.top, face.right, face.bottom)));
    }

    /** How many detections were asked for. */
    public int getDetectCount() {
        return detectCount;
    }
}
