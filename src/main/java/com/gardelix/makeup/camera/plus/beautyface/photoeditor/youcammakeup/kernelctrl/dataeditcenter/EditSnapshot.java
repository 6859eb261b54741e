/*
 * Holds at most one DataEditCenter copy. Each copyFrom call replaces it, and copying null empties
 * the snapshot. The getter returns the stored copy itself, so changes made through it reach the
 * snapshot.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter;

/** A copy of an edit result taken at one moment, stored with an image state. */
public final class EditSnapshot {
    private DataEditCenter editCenter;

    /** Keeps a copy, so later edits of the source do not reach the snapshot. */
    public void copyFrom(DataEditCenter source) {
        editCenter = source != null ? source.copy() : null;
    }

    /** The copied edit result; null for an empty snapshot. */
    public DataEditCenter getDataEditCenter() {
        return editCenter;
    }
}
