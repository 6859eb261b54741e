package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl;

import android.graphics.Bitmap;

import com.cyberlink.youcammakeup.jniproxy.BeautyAdjustment;
import com.cyberlink.youcammakeup.jniproxy.FaceDetectResult;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.FeatureCache;
import com.cyberlink.youcammakeup.jniproxy.LipRegions;
import com.cyberlink.youcammakeup.jniproxy.MakeupCacheData;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.core.VenusEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.EditBuffers;
import com.cyberlink.youcammakeup.jniproxy.LipStickRegions;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.face.FaceDataUnit;
import com.pf.ymk.engine.DetectedFace;

import io.reactivex.Completable;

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

    /** A face the engine found in an image: its rectangle, absent when the engine gave none. */
    public static final class FaceData {
        private final android.graphics.Rect faceRect;

        public FaceData(android.graphics.Rect faceRect) {
            this.faceRect = faceRect;
        }

        public com.google.common.base.Optional<android.graphics.Rect> getFaceRect() {
            return com.google.common.base.Optional.fromNullable(faceRect);
        }
    }

    /** Detects faces on the calling thread. The stand-in engine finds no face. */
    public List<FaceData> detectFaces(EngineImageInput input, UIImageOrientation orientation) {
        return Collections.emptyList();
    }

    // --- engine state of the photo editor (stand-in: kept in plain Java) ---

    /** Held while the engine renders, so other engine users wait. */
    public final Object lock = new Object();
    private static final VenusEngine ENGINE = new VenusEngine();
    private final EditBuffers.LayerBuffer[] layers = new EditBuffers.LayerBuffer[6];
    private final Bitmap[] layerBitmaps = new Bitmap[6];
    private volatile MakeupCacheData makeupCache;
    private volatile BeautyAdjustment beautyAdjustment;
    private volatile FeatureCache featureCache;
    private volatile EngineImageInput hairMask;

    public static VenusEngine getEngine() {
        return ENGINE;
    }

    /** The eyebrow feature points the engine works with for the current face. */
    public FaceDataUnit.FaceFeaturePair getEyebrowFeatures() {
        DetectedFace face = FaceDataUnit.getCurrentEngineFace();
        return new FaceDataUnit.FaceFeaturePair(face.getFirstRegions(), face.getSecondRegions());
    }

    public void setMakeupCache(MakeupCacheData cache) {
        makeupCache = cache;
    }

    public void setBeautyAdjustment(BeautyAdjustment adjustment) {
        beautyAdjustment = adjustment;
    }

    public void setFeatureCache(FeatureCache cache) {
        featureCache = cache;
    }

    /** Forgets the makeup cache kept for a wig. */
    public void resetWig() {
        makeupCache = null;
    }

    /** Makes an empty hair mask of the image size. */
    public void prepareHairMask(int width, int height) {
        EngineImageInput mask = new EngineImageInput();
        mask.allocate(width, height, 4L);
        hairMask = mask;
    }

    public void prepareHairMask(EngineImageInput image, boolean async) {
        prepareHairMask(image.getWidth(), image.getHeight());
    }

    public Completable releaseHairMask() {
        return Completable.fromAction(() -> {
            EngineImageInput mask = hairMask;
            hairMask = null;
            if (mask != null) {
                mask.release();
            }
        });
    }

    private synchronized void applyLayer(int index, EditBuffers.LayerBuffer layer) {
        layers[index] = layer;
    }

    private synchronized void clearLayer(int index) {
        layers[index] = null;
        layerBitmaps[index] = null;
    }

    private synchronized Bitmap getLayerBitmap(int index) {
        return layerBitmaps[index];
    }

    public void applyPrimaryLayer(EditBuffers.LayerBuffer layer, FaceRect faceRect, FaceDetectResult face) {
        applyLayer(0, layer);
    }

    public void applySecondaryLayer(EditBuffers.LayerBuffer layer, FaceRect faceRect, FaceDetectResult face) {
        applyLayer(1, layer);
    }

    public void applyThirdLayer(EditBuffers.LayerBuffer layer, FaceRect faceRect, FaceDetectResult face) {
        applyLayer(2, layer);
    }

    public void applyFourthAndFifthLayers(EditBuffers.LayerBuffer fourth, EditBuffers.LayerBuffer fifth, FaceRect faceRect, FaceDetectResult face) {
        applyLayer(3, fourth);
        applyLayer(4, fifth);
    }

    public void applySixthLayer(EditBuffers.LayerBuffer layer, FaceRect faceRect, FaceDetectResult face) {
        applyLayer(5, layer);
    }

    public void clearFirstLayer() { clearLayer(0); }
    public void clearSecondLayer() { clearLayer(1); }
    public void clearThirdLayer() { clearLayer(2); }
    public void clearFourthLayer() { clearLayer(3); }
    public void clearFifthLayer() { clearLayer(4); }
    public void clearSixthLayer() { clearLayer(5); }

    /** The rendered picture of a layer; the stand-in engine renders none, so these stay null. */
    public Bitmap getFirstLayerBitmap() { return getLayerBitmap(0); }
    public Bitmap getSecondLayerBitmap() { return getLayerBitmap(1); }
    public Bitmap getThirdLayerBitmap() { return getLayerBitmap(2); }
    public Bitmap getFourthLayerBitmap() { return getLayerBitmap(3); }
    public Bitmap getFifthLayerBitmap() { return getLayerBitmap(4); }
    public Bitmap getSixthLayerBitmap() { return getLayerBitmap(5); }
}
