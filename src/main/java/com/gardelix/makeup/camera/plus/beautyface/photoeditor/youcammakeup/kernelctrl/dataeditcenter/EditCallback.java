/*
 * Pairs one AlignmentData with one EditBuffers. The no-argument constructor creates both. The
 * two-argument one shares the given objects. The copy constructor builds new ones from another
 * callback's fields.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter;

import com.cyberlink.youcammakeup.jniproxy.AlignmentData;

/**
 * What one beautifier run works from: the engine's face and makeup settings and the accessory
 * layers drawn over its output.
 */
public class EditCallback {
    public final AlignmentData data;
    public final EditBuffers buffers;

    public EditCallback() {
        this(new AlignmentData(), new EditBuffers());
    }

    /**
     * Stores the given objects as they are, so later changes made through the caller's references
     * show up here.
     */
    public EditCallback(AlignmentData data, EditBuffers buffers) {
        this.data = data;
        this.buffers = buffers;
    }

    /** A deep copy, so a queued run is not changed by later edits. */
    public EditCallback(EditCallback other) {
        // other must not be null; its fields are read directly.
        this(new AlignmentData(other.data), new EditBuffers(other.buffers));
    }
}
