// Stand-in for the native face engine: it runs no detection and finds no face.
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.engine;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.pf.ymk.engine.DetectedFace;

import java.util.Collections;
import java.util.List;

/** Finds the faces in an image on the calling thread. */
public final class FaceEngine {
    private int detectCount;

    /** The faces in the image; the stand-in finds none. */
    public List<DetectedFace> detectFaces(EngineImageInput input, UIImageOrientation orientation) {
        detectCount++;
        return Collections.emptyList();
    }

    /** How many detections were asked for. */
    public int getDetectCount() {
        return detectCount;
    }
}
