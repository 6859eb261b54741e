// Stand-in for the native makeup and face engine: plain Java, no native code. It keeps the model
// paths and buffers it is given, reports the model versions it was built with, and matches shades
// by plain RGB distance.
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.core;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.AlignmentData;
import com.cyberlink.youcammakeup.jniproxy.FaceDetectResult;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.LipRegions;
import com.cyberlink.youcammakeup.jniproxy.LipStickRegions;
import com.cyberlink.youcammakeup.jniproxy.NativeImageBuffer;

import com.cyberlink.youcammakeup.jniproxy.HairDyeParams;
import com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.shadefinder.PaletteSkuItem;
import com.pf.ymk.engine.EngineCallback;
import com.pf.ymk.engine.ShadeNeighborResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps all its state in one object: model paths and buffers by handle, the shade mode, a user
 * count and face data; the methods that touch the maps are synchronized on the engine.
 */
public class VenusEngine {

    private static final String CADE_VERSION = "YMK_Davinci_1.cade";
    private static final String REGRESSOR_VERSION = "YMK_Venus_1.regressor";
    private static final String CLASSIFIER_VERSION = "YMK_Venus_1.classifier";
    private static final String HAIR_DYE_VERSION = "seg_init_net_1_android.bin";
    private static final String ACNE_SEG_VERSION = "acne_seg_init_net_1.bin";
    private static final String ACNE_LEVEL_VERSION = "acne_level_init_net_1.bin";

    private final Map<String, String> modelPaths = new HashMap<>();
    /**
     * Holds the path from loadAsset or the byte copy from uploadBuffer; both use one handle space,
     * so the later load under a handle wins.
     */
    private final Map<Integer, Object> buffers = new HashMap<>();
    private ShadeFinderMode mode;
    private int users;

    public VenusEngine() {
    }

    /** Fills cade, regressor and classifier versions in that order; 0 on success. */
    public int getInternalModelVersion(HairDyeParams versions) {
        versions.add(CADE_VERSION);
        versions.add(REGRESSOR_VERSION);
        versions.add(CLASSIFIER_VERSION);
        return 0;
    }

    public boolean getHairColorModelVersion(HairDyeParams versions) {
        versions.add(HAIR_DYE_VERSION);
        return true;
    }

    /** Fills the segmentation and level versions in that order. */
    public boolean getAcneDetectionModelVersion(HairDyeParams versions) {
        versions.add(ACNE_SEG_VERSION);
        versions.add(ACNE_LEVEL_VERSION);
        return true;
    }

    /**
     * The cade and regressor paths must be non-empty, or an IllegalArgumentException is thrown
     * with nothing stored; the classifier path is stored even when it is empty or null.
     */
    public synchronized void setInternalModelPaths(String cadePath, String regressorPath, String classifierPath) {
        if (TextUtils.isEmpty(cadePath) || TextUtils.isEmpty(regressorPath)) {
            throw new IllegalArgumentException("cade and regressor models are needed");
        }
        modelPaths.put("cade", cadePath);
        modelPaths.put("regressor", regressorPath);
        modelPaths.put("classifier", classifierPath);
    }

    public synchronized boolean setHairDyeModelPaths(String path) {
        return putPath("hairDye", path);
    }

    public synchronized boolean setHairDyeLiveModelPaths(String path) {
        return putPath("hairDyeLive", path);
    }

    public synchronized boolean setAcneDetectionModelPaths(String segPath, String levelPath) {
        // The non-short-circuit & stores both paths even when the first is refused, and returns
        // true only if both were stored; for example, an empty segPath with a good levelPath
        // stores the level path and returns false.
        return putPath("acneSeg", segPath) & putPath("acneLevel", levelPath);
    }

    /**
     * An empty or null path is refused and leaves any earlier path for that model in place.
     */
    private boolean putPath(String model, String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        modelPaths.put(model, path);
        return true;
    }

    /** Takes an image file into the buffer; no face is ever detected in it. */
    public synchronized boolean loadAsset(int bufferHandle, String path, boolean isAssets, EngineCallback onLoaded, EngineCallback onDetected) {
        // Only the path is kept; the file isn't opened, so a path to a missing file still counts
        // as loaded.
        boolean loaded = !TextUtils.isEmpty(path);
        if (loaded) {
            buffers.put(bufferHandle, path);
        }
        if (onLoaded != null) {
            onLoaded.onResult(loaded);
        }
        if (onDetected != null) {
            onDetected.onResult(false);
        }
        return loaded;
    }

    public synchronized boolean uploadBuffer(int bufferHandle, ByteBuffer buffer, int dataSize, int layout, EngineCallback onLoaded) {
        // Needs a non-null buffer whose capacity is at least dataSize; for example, capacity 100
        // with dataSize 120 fails and keeps any earlier buffer under the handle.
        boolean loaded = buffer != null && dataSize > 0 && buffer.capacity() >= dataSize;
        if (loaded) {
            byte[] copy = new byte[dataSize];
            // Reading through a rewound duplicate starts at index 0 rather than at the caller's
            // position, and leaves the caller's own position untouched.
            ByteBuffer source = buffer.duplicate();
            source.rewind();
            source.get(copy);
            buffers.put(bufferHandle, copy);
        }
        if (onLoaded != null) {
            onLoaded.onResult(loaded);
        }
        return loaded;
    }

    /** Frees the buffer; false when there was none under the handle. */
    public synchronized boolean release(int bufferHandle) {
        return buffers.remove(bufferHandle) != null;
    }

    public synchronized boolean close(int bufferHandle) {
        return buffers.remove(bufferHandle) != null;
    }

    /** Takes the engine for a screen; {@link #release()} gives it back and frees every buffer. */
    public synchronized void acquire() {
        users++;
    }

    /** Frees every buffer. */
    public synchronized void release() {
        // The count stops at zero, so one acquire followed by two releases leaves 0; the buffer
        // map is emptied on every call, whatever the count.
        users = Math.max(0, users - 1);
        buffers.clear();
    }

    public synchronized void setMode(ShadeFinderMode mode) {
        this.mode = mode;
    }

    /**
     * Ranks the candidates by their color distance to the first input color: sets each item's
     * deltaE and its rank (0 = best); items past the limit get rank -1.
     */
    public synchronized boolean findShadeMatches(int paletteLimit, int[] inputColors, PaletteSkuItem[] items) {
        // Returns false, touching no item, for null or empty colors or null items; an empty items
        // array returns true with nothing ranked.
        if (inputColors == null || inputColors.length == 0 || items == null) {
            return false;
        }
        final int target = inputColors[0];
        // Sorting a copy leaves the caller's array order alone; results reach the caller through
        // the shared items' deltaE and index fields.
        List<PaletteSkuItem> ranked = new ArrayList<>(Arrays.asList(items));
        for (PaletteSkuItem item : ranked) {
            item.deltaE = distance(target, item.getColor());
        }
        Collections.sort(ranked, new Comparator<PaletteSkuItem>() {
            @Override
            public int compare(PaletteSkuItem a, PaletteSkuItem b) {
                return Float.compare(a.deltaE, b.deltaE);
            }
        });
        for (int i = 0; i < ranked.size(); i++) {
            // A limit of zero or less ranks every item; for example, a limit of 2 with four items
            // gives sorted ranks 0, 1, -1, -1.
            ranked.get(i).index = paletteLimit <= 0 || i < paletteLimit ? i : -1;
        }
        return true;
    }

    /**
     * Finds the shade (among inputColors[1..]) nearest to the measured color inputColors[0] and
     * gives its index with up to leftWidthExtension shades on each side (indexes into the shades).
     */
    public synchronized boolean findNeighborShades(int[] inputColors, int leftWidthExtension, ShadeNeighborResult result) {
        if (inputColors == null || inputColors.length < 2 || result == null) {
            return false;
        }
        int nearest = 0;
        float best = Float.MAX_VALUE;
        for (int i = 1; i < inputColors.length; i++) {
            float d = distance(inputColors[0], inputColors[i]);
            if (d < best) {
                best = d;
                // Subtracting one turns a position in inputColors into a shade index, since shade
                // 0 is inputColors[1]; the strict < keeps the first of equally near shades.
                nearest = i - 1;
            }
        }
        int shades = inputColors.length - 1;
        // The window is clipped to the shade range, and a negative width counts as 0; for example,
        // with 5 shades, nearest 1 and width 2: from max(0,-1)=0 to min(4,3)=3, which adds indexes
        // 0 to 3.
        int from = Math.max(0, nearest - Math.max(0, leftWidthExtension));
        int to = Math.min(shades - 1, nearest + Math.max(0, leftWidthExtension));
        for (int i = from; i <= to; i++) {
            result.getIndexes().add(i);
        }
        return true;
    }

    /**
     * Euclidean distance over the red, green and blue bytes of packed ARGB ints, with alpha
     * ignored; black to white is sqrt(3·255²), about 441.7.
     */
    private static float distance(int a, int b) {
        int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
        int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        return (float) Math.sqrt(dr * dr + dg * dg + db * db);
    }

    // --- photo makeup (stand-in: the result is the source image, with its face data kept) ---

    private volatile int progress;
    private AlignmentData faceData;

    /** Writes the made-up image into dst; the stand-in copies the source. */
    public boolean applyMakeup(NativeImageBuffer src, NativeImageBuffer dst, AlignmentData data) {
        // Needs both buffers and a source bitmap; on false, dst and progress are left unchanged.
        if (src == null || dst == null || src.getBitmap() == null) {
            return false;
        }
        Bitmap source = src.getBitmap();
        // The mutable copy keeps the source's config, falling back to ARGB_8888 when that config
        // is null, so dst never shares pixels with src.
        dst.setBitmap(source.copy(source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888, true));
        // Set to 100 because the work finishes inside this call; resetProgress sets it back to 0
        // for the next run.
        progress = 100;
        return true;
    }

    /** Aligns the face points to the image; the stand-in keeps them as they are. */
    public boolean alignFace(NativeImageBuffer src, AlignmentData data, LipStickRegions first, LipStickRegions second) {
        return src != null && data != null;
    }

    public synchronized boolean setFaceData(NativeImageBuffer src, FaceRect faceRect, FaceDetectResult featurePoints, LipRegions lipstick, LipRegions lipgloss) {
        if (src == null) {
            return false;
        }
        // A new AlignmentData is made on each call, so nothing from an earlier face carries over;
        // clearCache drops it.
        faceData = new AlignmentData();
        faceData.setFaceData(faceRect, featurePoints, lipstick, lipgloss);
        return true;
    }

    public synchronized void clearCache() {
        faceData = null;
    }

    /** Progress of the running makeup call, 0 to 100. */
    public int getProgress() {
        // Read without the lock: the field is volatile, so a polling thread sees the value
        // applyMakeup last wrote.
        return progress;
    }

    public boolean resetProgress() {
        progress = 0;
        return true;
    }

    public void releaseHairDyeBuffer(NativeImageBuffer buffer) {
        if (buffer != null) {
            buffer.release();
        }
    }
}
