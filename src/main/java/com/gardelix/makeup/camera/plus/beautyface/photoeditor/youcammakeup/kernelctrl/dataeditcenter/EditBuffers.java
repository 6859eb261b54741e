/*
 * Holds six accessory layer slots and a switch for whether accessories are on. The copy
 * constructor deep-copies each layer and its dimension, so the copy can change without touching
 * the source. Slots start null and are filled through the numbered setters. isActive treats a null
 * slot the same as one marked not valid.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter;

/**
 * The six accessory layers of an edit (eyewear, earrings, necklace, hat...) that are drawn over
 * the engine output after the makeup is applied.
 */
public class EditBuffers {

    /** How large one accessory is drawn, in pixels of the image it is drawn on. */
    public static class Dimension {
        private float size;

        public Dimension(float size) {
            this.size = size;
        }

        public float getSize() {
            return size;
        }

        public void setSize(float size) {
            this.size = size;
        }
    }

    /** One accessory layer. */
    public static class LayerBuffer {
        public boolean valid;
        /** True when the dimension already fits the image it is drawn on and is not scaled again. */
        public boolean fromCache;
        public Dimension dimension;

        public LayerBuffer() {
        }

        public LayerBuffer(LayerBuffer other) {
            valid = other.valid;
            fromCache = other.fromCache;
            // A new Dimension with the same size is made so resizing the copy never resizes the
            // original; a null dimension stays null.
            dimension = other.dimension == null ? null : new Dimension(other.dimension.getSize());
        }
    }

    /**
     * Indexes 0 to 5 match the first to sixth getters and setters; every slot starts null.
     */
    private final LayerBuffer[] layers = new LayerBuffer[6];
    /**
     * A fresh instance starts with accessories enabled.
     */
    private boolean accessoriesEnabled = true;

    public EditBuffers() {
    }

    public EditBuffers(EditBuffers other) {
        for (int i = 0; i < layers.length; i++) {
            // Null slots stay null in the copy; other is read directly, so passing null throws.
            layers[i] = other.layers[i] == null ? null : new LayerBuffer(other.layers[i]);
        }
        accessoriesEnabled = other.accessoriesEnabled;
    }

    /**
     * Static so it accepts a null slot: getThirdLayer() before any setThirdLayer call returns
     * null, and this gives false.
     */
    public static boolean isActive(LayerBuffer layer) {
        return layer != null && layer.valid;
    }

    public boolean isAccessoriesEnabled() {
        return accessoriesEnabled;
    }

    public void setAccessoriesEnabled(boolean enabled) {
        accessoriesEnabled = enabled;
    }

    public LayerBuffer getFirstLayer() { return layers[0]; }
    public LayerBuffer getSecondLayer() { return layers[1]; }
    public LayerBuffer getThirdLayer() { return layers[2]; }
    public LayerBuffer getFourthLayer() { return layers[3]; }
    public LayerBuffer getFifthLayer() { return layers[4]; }
    public LayerBuffer getSixthLayer() { return layers[5]; }

    /**
     * Setters store the given object itself, not a copy, so later changes to it show through this
     * instance.
     */
    public void setFirstLayer(LayerBuffer layer) { layers[0] = layer; }
    public void setSecondLayer(LayerBuffer layer) { layers[1] = layer; }
    public void setThirdLayer(LayerBuffer layer) { layers[2] = layer; }
    public void setFourthLayer(LayerBuffer layer) { layers[3] = layer; }
    public void setFifthLayer(LayerBuffer layer) { layers[4] = layer; }
    public void setSixthLayer(LayerBuffer layer) { layers[5] = layer; }
}
