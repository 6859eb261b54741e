package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

import com.cyberlink.youcammakeup.jniproxy.LipRegions;
import com.cyberlink.youcammakeup.jniproxy.LipStickRegions;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.face.FaceDataUnit;
import com.pf.ymk.engine.DetectedFace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry to the makeup engine for the photo editor: face detection, engine state and helpers that
 * copy engine data. The engine itself is a stand-in (see com.pf.ymk and jniproxy in stubs/).
 */
public final class VenusHelper {

    public interface FaceDetectCallback {
        void onDetectComplete(List<DetectedFace> detectedFaces);

        void onDetectFailed();
    }

    private static final VenusHelper INSTANCE = new VenusHelper();
    private static volatile FaceDataUnit.SessionType sessionType;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VenusHelper");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean processing;
    private volatile boolean skipHairDye;

    private VenusHelper() {
    }

    public static VenusHelper getInstance() {
        return INSTANCE;
    }

    public static void setSessionType(FaceDataUnit.SessionType type) {
        sessionType = type;
    }

    public static FaceDataUnit.SessionType getSessionType() {
        return sessionType;
    }

    /**
     * Forgets the engine state kept for the current photo.
     */
    public static void reset() {
        INSTANCE.processing = false;
        INSTANCE.skipHairDye = false;
    }

    public static void releaseEngine() {
        reset();
        sessionType = null;
    }

    /**
     * A new list with the same faces; changing it does not change the source.
     */
    public static List<DetectedFace> copyFaces(List<DetectedFace> faces) {
        return faces == null ? new ArrayList<>() : new ArrayList<>(faces);
    }

    /**
     * Engine regions are kept as given; the stand-in engine never changes them in place.
     */
    public static LipStickRegions copyLipStickRegions(LipStickRegions regions) {
        return regions;
    }

    public static LipRegions copyLipRegions(LipRegions regions) {
        return regions;
    }

    /**
     * The face the edits apply to by default: the first detected one, -1 when there is none.
     */
    public static int findMainFaceIndex(List<DetectedFace> faces) {
        return faces == null || faces.isEmpty() ? -1 : 0;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setSkipHairDye(boolean skip) {
        this.skipHairDye = skip;
    }

    public boolean isSkipHairDye() {
        return skipHairDye;
    }

    /**
     * Detects faces on a worker thread and reports on it. The stand-in engine finds no face.
     */
    public void detect(final EngineImageInput input, final String imagePath, final FaceDetectCallback callback) {
        processing = true;
        executor.execute(() -> {
            try {
                if (input == null || input.isEmpty()) {
                    callback.onDetectFailed();
                } else {
                    callback.onDetectComplete(Collections.<DetectedFace>emptyList());
                }
            } finally {
                processing = false;
            }
        });
    }
}
