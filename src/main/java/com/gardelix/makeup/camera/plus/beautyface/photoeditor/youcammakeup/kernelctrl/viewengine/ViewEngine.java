/*
 * Process-wide store, reached through the single instance, of engine images, masks and export
 * parameters, each kept in its own concurrent map keyed by image id. The store retains an input
 * when it is put and releases the input it replaces or removes. getBuffer and scaleImage hand out
 * new inputs built from a stored bitmap and leave the stored one untouched. Callers release those
 * themselves, as Exporter.exportPhoto does.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter;

import android.graphics.Bitmap;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DevelopSetting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the images the editor and the engine work on, by image id. Negative ids name images that
 * live only in memory (a camera capture, an event photo...).
 */
public final class ViewEngine {

    private static final ViewEngine INSTANCE = new ViewEngine();

    /**
     * Concurrent maps let the store be read and changed from several threads without outside
     * locking. They also refuse null keys and values, which is why the put methods turn null into
     * removal.
     */
    private final Map<Long, EngineImageInput> images = new ConcurrentHashMap<>();
    private final Map<Long, MaskResult> masks = new ConcurrentHashMap<>();
    private final Map<Long, Exporter.ExportParams> exportParams = new ConcurrentHashMap<>();

    private ViewEngine() {
    }

    public static ViewEngine getInstance() {
        return INSTANCE;
    }

    public static final class ViewEngineGuard {
        private ViewEngineGuard() {
        }

        /**
         * Only ids of -2 and below count as in-memory images; -1 and non-negative ids do not.
         */
        public static boolean isInMemoryImage(long imageId) {
            return imageId <= -2L;
        }
    }

    /**
     * A mask the engine computed for an image (e.g. the hair area).
     */
    public static final class MaskResult {
        private final Bitmap mask;

        public MaskResult(Bitmap mask) {
            this.mask = mask;
        }

        public Bitmap getMask() {
            return mask;
        }
    }

    /**
     * Stores an image under {@code imageId}; a previous image there is released.
     */
    public void putImage(long imageId, EngineImageInput input) {
        // A null input clears the slot and its mask rather than storing null, which the concurrent
        // map would reject.
        if (input == null) {
            removeImage(imageId, true);
            return;
        }
        // The store takes its own reference before the input becomes visible to getImage.
        input.retain();
        EngineImageInput old = images.put(imageId, input);
        // The replaced input loses the reference the store took when it was put. An input put
        // again under the same id is not released here.
        if (old != null && old != input) {
            old.release();
        }
    }

    public EngineImageInput getImage(long imageId) {
        return images.get(imageId);
    }

    public boolean hasImage(long imageId) {
        return images.containsKey(imageId);
    }

    /**
     * A new input holding the stored image scaled by {@code scale}; null when no image is stored.
     */
    public EngineImageInput getBuffer(long imageId, double scale, DevelopSetting setting) {
        // For example, a stored 2000x1500 bitmap at scale 0.5 gives a new 1000x750 input. Scale
        // 1.0 gives an input wrapping the stored bitmap and buffer.
        EngineImageInput stored = images.get(imageId);
        if (stored == null || stored.getBitmap() == null) {
            return null;
        }
        return scaleImage(stored, (float) scale);
    }

    public EngineImageInput scaleImage(EngineImageInput input, float scale) {
        Bitmap bitmap = input.getBitmap();
        // No pixels are copied here: the new input wraps the same bitmap and the same image
        // buffer.
        if (bitmap == null || scale == 1F) {
            EngineImageInput copy = new EngineImageInput(bitmap);
            copy.setImageBuffer(input.getImageBuffer());
            return copy;
        }
        // The floor of 1 keeps tiny scales valid, since createScaledBitmap rejects zero sizes. For
        // example, a 10-pixel side at 0.04 rounds to 0 and becomes 1.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return new EngineImageInput(Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    /**
     * Takes the image out of the store; with {@code release} the store's reference is dropped too.
     */
    public EngineImageInput removeImage(long imageId, boolean release) {
        // The mask goes whether or not an image was stored. With release false, the caller takes
        // over the store's reference through the returned input.
        masks.remove(imageId);
        EngineImageInput old = images.remove(imageId);
        if (old != null && release) {
            old.release();
        }
        return old;
    }

    /**
     * Drops the image and the masks kept for {@code imageId}.
     */
    public void releaseImage(long imageId) {
        removeImage(imageId, true);
    }

    public void putMaskResult(long imageId, MaskResult mask) {
        // A null mask clears the entry, as the concurrent map takes no null values.
        if (mask == null) {
            masks.remove(imageId);
        } else {
            masks.put(imageId, mask);
        }
    }

    /** Drops what the engine keeps for the image: its picture, mask and export parameters. */
    public void clearCache(long imageId) {
        removeImage(imageId, true);
        masks.remove(imageId);
        exportParams.remove(imageId);
    }

    /** How the image is exported; DEFAULT until set. */
    public Exporter.ExportParams getExportParams(long imageId) {
        Exporter.ExportParams params = exportParams.get(imageId);
        // Ids never set share the single DEFAULT instance, so this never returns null.
        return params != null ? params : Exporter.ExportParams.DEFAULT;
    }

    public void setExportParams(long imageId, Exporter.ExportParams params) {
        // A null params throws NullPointerException, since the concurrent map takes no nulls.
        exportParams.put(imageId, params);
    }

    /** The source of an export of the image: the image the engine holds for it. */
    public Exporter.ExportSource getExportSource(long imageId) {
        return new Exporter.ExportSource();
    }

    public MaskResult getMaskResult(long imageId) {
        return masks.get(imageId);
    }
}
