/*
 * Single shared gateway between the photo editor and the makeup engine. It runs asynchronous face
 * detection on one daemon worker thread, and it clamps slider values and copies edit states. It
 * also keeps six render-layer slots, a hair mask, a set of prepared texture ids, a palette and a
 * skin care flag. Most asynchronous methods return Rx sources whose work runs only when
 * subscribed. The hair mask must be made with prepareHairMask(width, height) before detectHairMask
 * or prepareHairMask() can answer true, and releaseHairMask drops it. reset and releaseEngine
 * clear only the processing and hair-dye flags and the session type; layers, caches, textures and
 * the mask stay in place.
 */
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

    /**
     * For each detect call the worker invokes exactly one of these, on the worker thread; if
     * detectFaces throws, neither is called.
     */
    public interface FaceDetectCallback {
        void onDetectComplete(List<DetectedFace> detectedFaces);

        void onDetectFailed();
    }

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final VenusHelper INSTANCE = new VenusHelper();
    /**
     * Static and shared by all callers; it is null before setSessionType and after releaseEngine.
     */
    private static volatile FaceDataUnit.SessionType sessionType;

    /**
     * With one thread, detections run one after another in the order they were submitted; the
     * thread is a daemon, so a queued detection does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VenusHelper");
        t.setDaemon(true);
        return t;
    });
    /**
     * detect sets this flag, and its worker task or reset clears it.
     */
    private volatile boolean processing;
    private volatile boolean skipHairDye;

    private VenusHelper() {
    }

    /** The engine's handle for the image a state edits; the stand-in engine holds no pixels for it. */
    public static com.cyberlink.youcammakeup.jniproxy.NativeImageHandle getImageHandle(
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter state) {
        // Wraps a new, empty buffer on every call; the state argument is not read, so two calls
        // never share a handle.
        return new com.cyberlink.youcammakeup.jniproxy.NativeImageHandle(new com.cyberlink.youcammakeup.jniproxy.NativeImageBuffer());
    }

    /** The look intensity (0-100) the engine applies for the requested slider value. */
    public int computeLookResult(com.cyberlink.youcammakeup.jniproxy.NativeImageHandle imageHandle, int intensity) {
        // Clamps the value to 0-100 and ignores the handle: 130 gives 100, -5 gives 0 and 40 stays
        // 40.
        return Math.max(0, Math.min(100, intensity));
    }

    /** A copy of the original state carrying the computed look intensity. */
    public static com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter createState(
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter original, int lookIntensity) {
        // The intensity is set on the object that original.copy() returns, and that object is
        // returned.
        com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter state = original.copy();
        state.setIntensity(lookIntensity);
        return state;
    }

    public static com.cyberlink.youcammakeup.jniproxy.NativeImageHandle toNativeHandle(
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter state) {
        // Same result as getImageHandle for the same state.
        return getImageHandle(state);
    }

    /** The skin smoothing strength (0-100) the engine applies for the requested level. */
    public int computeSkinSmoothing(com.cyberlink.youcammakeup.jniproxy.NativeImageHandle imageHandle, int level) {
        // Same clamp as computeLookResult: 150 gives 100 and -1 gives 0.
        return Math.max(0, Math.min(100, level));
    }

    /** A copy of the state carrying the computed skin smoothing strength. */
    public static com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter applySkinSmoothing(
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter original, int strength) {
        // Sets the strength on the object original.copy() returns; the strength is not clamped
        // here, so callers pass a value from computeSkinSmoothing.
        com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter state = original.copy();
        state.setSkinSmoothIntensity(strength);
        return state;
    }

    /** Shows the original skin (no skin setting); the stand-in engine has nothing to redraw and succeeds. */
    public io.reactivex.Single<Boolean> applyOriginalSkin(com.pf.common.utility.ActivityUtils.PermissionResult permissionResult, boolean showBusy) {
        // Emits true on subscription without reading either argument.
        return io.reactivex.Single.just(true);
    }

    /** Applies a finished stylist task to the photo; the stand-in engine passes the task on. */
    public io.reactivex.Single<BeautifierTaskInfo> applyTask(BeautifierTaskInfo taskInfo, boolean showBusy) {
        // Emits the same taskInfo it was given; showBusy is not read.
        return io.reactivex.Single.just(taskInfo);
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
        // Touches only the two flags; layers, caches, palette, prepared textures and the hair mask
        // keep their values.
        INSTANCE.processing = false;
        INSTANCE.skipHairDye = false;
    }

    /**
     * Does everything reset does and also clears the static session type.
     */
    public static void releaseEngine() {
        reset();
        sessionType = null;
    }

    /**
     * A new list with the same faces; changing it does not change the source.
     */
    public static List<DetectedFace> copyFaces(List<DetectedFace> faces) {
        // Shallow copy: the list is new but holds the same face objects, and null input gives an
        // empty list rather than null.
        return faces == null ? new ArrayList<>() : new ArrayList<>(faces);
    }

    /**
     * Engine regions are kept as given; the stand-in engine never changes them in place.
     */
    public static LipStickRegions copyLipStickRegions(LipStickRegions regions) {
        // Returns the same object, so changes made through the result also show in the argument.
        return regions;
    }

    public static LipRegions copyLipRegions(LipRegions regions) {
        return regions;
    }

    /**
     * The face the edits apply to by default: the first detected one, -1 when there is none.
     */
    public static int findMainFaceIndex(List<DetectedFace> faces) {
        // Example: a list of three faces gives 0, while an empty list or null gives -1.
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
     * Detects faces on a worker thread and reports on it. The stand-in engine finds one, the middle of the image.
     */
    public void detect(final EngineImageInput input, final String imagePath, final FaceDetectCallback callback) {
        // Set on the caller's thread before the task is queued, so isProcessing is already true
        // when detect returns.
        processing = true;
        executor.execute(() -> {
            try {
                // Null or empty input reports failure without calling the face engine.
                if (input == null || input.isEmpty()) {
                    callback.onDetectFailed();
                } else {
                    // Orientation is fixed at ImageRotate0, and imagePath is not used.
                    callback.onDetectComplete(getFaceEngine().detectFaces(input, UIImageOrientation.ImageRotate0));
                }
            } finally {
                // In finally, so the flag is cleared even when the engine or a callback throws.
                processing = false;
            }
        });
    }

    /** A face the engine found in an image: its rectangle, absent when the engine gave none. */
    public static final class FaceData {
        /**
         * May be null; getFaceRect reports null as an absent Optional.
         */
        private final android.graphics.Rect faceRect;

        public FaceData(android.graphics.Rect faceRect) {
            this.faceRect = faceRect;
        }

        public com.google.common.base.Optional<android.graphics.Rect> getFaceRect() {
            return com.google.common.base.Optional.fromNullable(faceRect);
        }
    }

    /** Detects faces on the calling thread. The stand-in engine finds one, the middle of the image. */
    public List<FaceData> detectFaces(EngineImageInput input, UIImageOrientation orientation) {
        // Runs on the calling thread, unlike detect. Each engine FaceRect is copied into a new
        // Rect in left, top, right, bottom order, and no faces give an empty list.
        List<FaceData> faces = new ArrayList<>();
        for (DetectedFace face : getFaceEngine().detectFaces(input, orientation)) {
            FaceRect rect = face.getFaceRect();
            faces.add(new FaceData(new android.graphics.Rect(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom())));
        }
        return faces;
    }

    // --- engine state of the photo editor (stand-in: kept in plain Java) ---

    /** Held while the engine renders, so other engine users wait. */
    public final Object lock = new Object();
    /**
     * One engine shared by every caller through getEngine.
     */
    private static final VenusEngine ENGINE = new VenusEngine();
    /**
     * Slots 0-5 correspond to the first through sixth layer methods; reads and writes go through
     * the synchronized helpers, so they share the instance's monitor.
     */
    private final EditBuffers.LayerBuffer[] layers = new EditBuffers.LayerBuffer[6];
    /**
     * Only clearLayer writes this array, and it writes null.
     */
    private final Bitmap[] layerBitmaps = new Bitmap[6];
    private volatile MakeupCacheData makeupCache;
    private volatile BeautyAdjustment beautyAdjustment;
    private volatile FeatureCache featureCache;
    /**
     * Written by prepareHairMask and set to null by releaseHairMask; volatile, so Rx callables on
     * other threads see the latest mask.
     */
    private volatile EngineImageInput hairMask;

    public static VenusEngine getEngine() {
        return ENGINE;
    }

    /** The eyebrow feature points the engine works with for the current face. */
    public FaceDataUnit.FaceFeaturePair getEyebrowFeatures() {
        // Builds a new pair from the current engine face's first and second regions on every call.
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
        // Clears the same field setMakeupCache writes; other state is kept.
        makeupCache = null;
    }

    /** Makes an empty hair mask of the image size. */
    public void prepareHairMask(int width, int height) {
        // The mask is fully allocated before it is stored, so readers of the volatile field never
        // see a half-built mask.
        EngineImageInput mask = new EngineImageInput();
        mask.allocate(width, height, 4L);
        hairMask = mask;
    }

    public void prepareHairMask(EngineImageInput image, boolean async) {
        // Uses only the image's width and height; async is not read and the work runs on the
        // calling thread.
        prepareHairMask(image.getWidth(), image.getHeight());
    }

    /** Whether a hair mask is ready for the fine-tune dialog; the stand-in engine keeps the mask prepareHairMask(w, h) made. */
    public io.reactivex.Single<Boolean> prepareHairMask() {
        // The check runs at subscription, not when this method is called, so a mask prepared in
        // between still counts.
        return io.reactivex.Single.fromCallable(() -> hairMask != null);
    }

    /**
     * Hair detection needs the granted permissions; the stand-in engine detects no hair of its own and
     * answers whether a hair mask is at hand. A detection's result (no mask bitmap) is kept for the
     * photo, so the stylist does not ask for it again (Stylist.needsHairMaskDetection).
     */
    public io.reactivex.Single<Boolean> detectHairMask(com.pf.common.utility.ActivityUtils.PermissionResult permission,
                                                        com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.config.AppConfig.HairDetectOptions options) {
        return io.reactivex.Single.fromCallable(() -> {
            // With permission, a MaskResult without a bitmap is recorded for the current image id
            // in ViewEngine. The answer is true only when permission passes and a mask was
            // prepared; options is not read.
            if (permission.pass()) {
                com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine.getInstance().putMaskResult(
                        com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager.getInstance().getImageId(),
                        new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine.MaskResult(null));
            }
            return permission.pass() && hairMask != null;
        });
    }

    /**
     * Palette ids, SKU GUIDs and the string form of colors all go into this one set, so a
     * duplicate is kept once; the synchronized wrapper makes the single add and addAll calls
     * thread-safe.
     */
    private final java.util.Set<String> preparedTextures = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());
    /**
     * Set by setPalette or by setPrimitiveSet; volatile, so the latest palette is visible to every
     * thread.
     */
    private volatile com.pf.ymk.model.YMKPrimitiveData.PalettePrimitive palette;

    /** Marks the textures of the colors as loaded into the engine; true when there was at least one. */
    public io.reactivex.Single<Boolean> prepareColors(Iterable<com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive> colors) {
        return io.reactivex.Single.fromCallable(() -> {
            // Becomes true at the first color, so an empty iterable gives false. Colors are keyed
            // by String.valueOf, so two colors with the same text are stored once.
            boolean any = false;
            for (com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive color : colors) {
                preparedTextures.add(String.valueOf(color));
                any = true;
            }
            return any;
        });
    }

    /** Same as {@link #prepareColors(Iterable)}. */
    public io.reactivex.Single<Boolean> prepareColorTextures(List<com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive> colors) {
        // Only passes the list on; the result follows the same rules.
        return prepareColors(colors);
    }

    public io.reactivex.Single<Boolean> preparePalettes(List<String> paletteIds) {
        // True whenever the list is not empty, even when every id was already present: ["a"] added
        // twice gives true both times, and [] gives false.
        return io.reactivex.Single.fromCallable(() -> preparedTextures.addAll(paletteIds) || !paletteIds.isEmpty());
    }

    /** Engine stand-in: the task is applied as given (hair-cam mode changes nothing here). */
    public io.reactivex.Single<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo> applyAsync(
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo taskInfo, boolean hairCamMode) {
        // Emits the task unchanged; hairCamMode is not read.
        return io.reactivex.Single.just(taskInfo);
    }

    /** Thumbnails of the hair dye palettes given; true when there was any to prepare. */
    public io.reactivex.Single<Boolean> initHairDyeColorThumbnails(List<?> paletteIds) {
        // Converts each id with String.valueOf, so a null entry becomes the text "null".
        List<String> ids = new ArrayList<>();
        for (Object id : paletteIds) {
            ids.add(String.valueOf(id));
        }
        return preparePalettes(ids);
    }

    /** Engine stand-in: the intensity of each color, in the order given (the mask is not read). */
    public com.cyberlink.youcammakeup.jniproxy.IntensityResult computeIntensity(com.pf.ymk.model.YMKPrimitiveData.Mask mask,
            List<com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive> colors) {
        com.cyberlink.youcammakeup.jniproxy.IntensityResult result = new com.cyberlink.youcammakeup.jniproxy.IntensityResult();
        for (com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive color : colors) {
            // Each intensity is narrowed to int by the cast and added in the colors' order; an
            // empty list gives an empty result.
            result.getIntensities().add((int) color.getIntensity());
        }
        return result;
    }

    /**
     * Engine stand-in: the palette slots ranked best first, which here is slot order.
     *
     * @throws IllegalArgumentException when there is no slot, no active index or no color
     */
    public List<Integer> recommendPalette(int slotCount, int activeCount, List<com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive> colors,
            List<Integer> activeIndexes) {
        // Only emptiness and signs are checked: activeCount is not compared with slotCount, and
        // colors and activeIndexes are not otherwise read.
        if (slotCount <= 0 || activeCount <= 0 || colors == null || colors.isEmpty() || activeIndexes == null || activeIndexes.isEmpty()) {
            throw new IllegalArgumentException("slots " + slotCount + ", active " + activeCount);
        }
        // Example: slotCount 3 gives [0, 1, 2].
        List<Integer> ranked = new ArrayList<>(slotCount);
        for (int i = 0; i < slotCount; i++) {
            ranked.add(i);
        }
        return ranked;
    }

    /** Engine stand-in: the first foundation color is recommended; -1 when there is none. */
    public int recommendFoundationIndex(List<com.pf.ymk.model.YMKPrimitiveData.MakeupColor> colors) {
        // Example: any non-empty list gives 0, while null or empty gives -1.
        return colors == null || colors.isEmpty() ? -1 : 0;
    }

    /**
     * Engine stand-in: the contour palettes ranked best first, which here is palette order.
     *
     * @throws IllegalArgumentException when there is no palette or no color
     */
    public List<Integer> recommendContourPalettes(int paletteCount, int colorsPerPalette,
            List<com.pf.ymk.model.YMKPrimitiveData.MakeupColor> colors, List<Integer> layerTypes) {
        // layerTypes is not checked or read.
        if (paletteCount <= 0 || colorsPerPalette <= 0 || colors == null || colors.isEmpty()) {
            throw new IllegalArgumentException("palettes " + paletteCount + ", colors per palette " + colorsPerPalette);
        }
        // Example: paletteCount 2 gives [0, 1].
        List<Integer> ranked = new ArrayList<>(paletteCount);
        for (int i = 0; i < paletteCount; i++) {
            ranked.add(i);
        }
        return ranked;
    }

    public io.reactivex.Single<Boolean> prepareSkuItems(List<String> skuGuids) {
        // Same rule as preparePalettes: true for any non-empty list, false for an empty one.
        return io.reactivex.Single.fromCallable(() -> preparedTextures.addAll(skuGuids) || !skuGuids.isEmpty());
    }

    public void setPalette(com.pf.ymk.model.YMKPrimitiveData.PalettePrimitive palette) {
        this.palette = palette;
    }

    /** Takes the first palette of the set (the one the hair colour is drawn with). */
    public void setPrimitiveSet(com.pf.ymk.model.YMKPrimitiveData.PrimitiveSet set) {
        // Stops at the first PalettePrimitive; when the set has none, the palette set earlier
        // stays.
        for (com.pf.ymk.model.YMKPrimitiveData.Primitive primitive : set.getPrimitives()) {
            if (primitive instanceof com.pf.ymk.model.YMKPrimitiveData.PalettePrimitive) {
                setPalette((com.pf.ymk.model.YMKPrimitiveData.PalettePrimitive) primitive);
                return;
            }
        }
    }

    /** Puts the hair mask on the result of a task; the stand-in engine leaves the result as it is. */
    public io.reactivex.Single<com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo> applyHairMask(
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo info,
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.config.AppConfig.HairDetectOptions options) {
        // Emits info unchanged; options is not read.
        return io.reactivex.Single.just(info);
    }

    public Completable releaseHairMask() {
        return Completable.fromAction(() -> {
            // The field is cleared before release, so a reader that runs afterwards sees null
            // rather than a released mask; nothing happens until the Completable is subscribed.
            EngineImageInput mask = hairMask;
            hairMask = null;
            if (mask != null) {
                mask.release();
            }
        });
    }

    /**
     * Synchronized on the instance, as are clearLayer and getLayerBitmap; index must be 0-5 or the
     * array access throws.
     */
    private synchronized void applyLayer(int index, EditBuffers.LayerBuffer layer) {
        layers[index] = layer;
    }

    private synchronized void clearLayer(int index) {
        layers[index] = null;
        // Clears both the layer and its bitmap, whereas applyLayer sets only the layer.
        layerBitmaps[index] = null;
    }

    private synchronized Bitmap getLayerBitmap(int index) {
        return layerBitmaps[index];
    }

    public void applyPrimaryLayer(EditBuffers.LayerBuffer layer, FaceRect faceRect, FaceDetectResult face) {
        // faceRect and face are not read; only the layer is stored. The other apply methods follow
        // the same rule.
        applyLayer(0, layer);
    }

    public void applySecondaryLayer(EditBuffers.LayerBuffer layer, FaceRect faceRect, FaceDetectResult face) {
        applyLayer(1, layer);
    }

    public void applyThirdLayer(EditBuffers.LayerBuffer layer, FaceRect faceRect, FaceDetectResult face) {
        applyLayer(2, layer);
    }

    public void applyFourthAndFifthLayers(EditBuffers.LayerBuffer fourth, EditBuffers.LayerBuffer fifth, FaceRect faceRect, FaceDetectResult face) {
        // Two separate locked calls, so another thread can see the fourth slot updated before the
        // fifth.
        applyLayer(3, fourth);
        applyLayer(4, fifth);
    }

    public void applySixthLayer(EditBuffers.LayerBuffer layer, FaceRect faceRect, FaceDetectResult face) {
        applyLayer(5, layer);
    }

    /**
     * The first through sixth layers map to slots 0-5.
     */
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

    // --- skin care, accessories and wig preview (stand-in: plain state, nothing is rendered) ---

    private static final com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.engine.FaceEngine FACE_ENGINE =
            new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.engine.FaceEngine();
    /**
     * Toggled by initSkinCare and releaseSkinCare, and the value is returned by
     * isSkinCareInitialized and checkSkinCareReady.
     */
    private volatile boolean skinCareInitialized;
    private volatile boolean wigPreview;

    public static com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.engine.FaceEngine getFaceEngine() {
        return FACE_ENGINE;
    }

    public void initSkinCare(boolean highQuality) {
        // highQuality is not read.
        skinCareInitialized = true;
    }

    public void releaseSkinCare() {
        skinCareInitialized = false;
    }

    public boolean isSkinCareInitialized() {
        return skinCareInitialized;
    }

    /** Waits up to the given milliseconds for the skin care engine; the stand-in is ready once initialised. */
    public boolean checkSkinCareReady(int timeoutMillis) {
        return skinCareInitialized;
    }

    /** Skin analysis of an ARGB image; the stand-in engine analyses nothing and leaves the report empty. */
    public boolean analyzeSkin(int[] pixels, int width, int height, int stride, android.graphics.Rect faceRect,
                               boolean liveMode, com.pf.makeupcam.camera.SkinCare.SkinAnalysisReport outReport,
                               FaceDetectResult faceResult) {
        // Always false, and outReport is left untouched.
        return false;
    }

    /** Draws the analysis on the ARGB pixels in place; the stand-in leaves the pixels as given. */
    public void renderSkinAnalysis(int[] pixels, int width, int height, int stride,
                                   com.pf.makeupcam.camera.SkinCare.SkinAnalysisParameters params) {
    }

    /** True when the engine drew the accessory on the photo; the stand-in draws none. */
    public boolean hasAccessory(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.accessorypreviewview.AccessoryDrawingCtrl.AccessoryType type) {
        // Always false for every type.
        return false;
    }

    /** The engine's drawing data of each accessory; null while none is drawn. */
    public Object getEyeWearData() { return null; }
    /**
     * Like getEyeWearData, these always return null.
     */
    public Object getHairBandData() { return null; }
    public Object getNecklaceData() { return null; }
    public Object getHatData() { return null; }
    public Object getLeftEarringData() { return null; }
    public Object getRightEarringData() { return null; }

    /**
     * Aliases for the matching data getters.
     */
    public Object getEyewearInfo() { return getEyeWearData(); }
    public Object getHairbandInfo() { return getHairBandData(); }
    public Object getNecklaceInfo() { return getNecklaceData(); }
    public Object getHatInfo() { return getHatData(); }

    public Object getAccessoryInfo(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.accessorypreviewview.AccessoryDrawingCtrl.AccessoryType type) {
        // Any type not listed, including RIGHT_EARRING, falls to default; a null type makes the
        // enum switch throw NullPointerException.
        switch (type) {
            case EYE_WEAR: return getEyeWearData();
            case HAIR_BAND: return getHairBandData();
            case HAT: return getHatData();
            case NECKLACE: return getNecklaceData();
            case LEFT_EARRING: return getLeftEarringData();
            default: return getRightEarringData();
        }
    }

    /** The face data of the wig preview; null without a detected face. */
    public Object getFaceData() { return null; }

    public void clearWigPreview() {
        // Only resets this flag; the wig makeup cache is cleared separately by resetWig.
        wigPreview = false;
    }
}
