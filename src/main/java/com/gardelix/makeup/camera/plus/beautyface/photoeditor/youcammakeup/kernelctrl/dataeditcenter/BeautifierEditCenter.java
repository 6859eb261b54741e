/*
 * Keeps one process-wide edit state for the beautifier: the engine settings as an EditCallback,
 * the current BeautifierData and the DataEditCenter the next run works on. Reads and writes of
 * these fields synchronize on the instance. submit hands BeautifierManager the task together with
 * the object the EditCallback constructor builds from the current settings.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;

/**
 * Holds the engine settings and accessory layers of the photo being edited, and hands them to
 * the beautifier when a run is asked for.
 */
public final class BeautifierEditCenter {

    private static final BeautifierEditCenter INSTANCE = new BeautifierEditCenter();

    /**
     * Never null: setCurrentData replaces a null argument with a new EditCallback.
     */
    private EditCallback current = new EditCallback();
    private BeautifierData data;
    private DataEditCenter source;

    private BeautifierEditCenter() {
    }

    public static BeautifierEditCenter getInstance() {
        return INSTANCE;
    }

    /** A copy of the current settings. */
    public synchronized EditCallback getCurrentData() {
        // Callers get an object built by new EditCallback(current), never the field itself, and
        // submit passes this object rather than the live settings.
        return new EditCallback(current);
    }

    public synchronized void setCurrentData(EditCallback data) {
        current = data == null ? new EditCallback() : new EditCallback(data);
    }

    public synchronized BeautifierData getData() {
        return data;
    }

    /** Stores the beautifier data of a look; with apply, runs the beautifier on it. */
    public void setData(BeautifierData data, boolean apply) {
        synchronized (this) {
            this.data = data;
        }
        // setData calls submit only after leaving its synchronized block, so the monitor is
        // released before the run starts. getCurrentData takes the lock again only to build the
        // argument. With apply, the run uses the default task info.
        if (apply) {
            submit(BeautifierTaskInfo.builder().withDefaults().build());
        }
    }

    /** The edit data of the image the next run works on. */
    public synchronized void setSource(DataEditCenter source) {
        this.source = source;
    }

    public synchronized DataEditCenter getSource() {
        return source;
    }

    public synchronized void setBeautyAdjustmentEnabled(boolean enabled) {
        current.data.setBeautyAdjustmentEnabled(enabled);
    }

    /** Sets the face the beautifier works on; with apply, runs the task on it. */
    public void setFaceData(com.cyberlink.youcammakeup.jniproxy.FaceRect faceRect,
                            com.cyberlink.youcammakeup.jniproxy.FaceDetectResult featurePoints,
                            com.cyberlink.youcammakeup.jniproxy.LipRegions lipstickRegions,
                            com.cyberlink.youcammakeup.jniproxy.LipRegions lipglossRegions,
                            boolean apply, BeautifierTaskInfo task) {
        synchronized (this) {
            current.data.setFaceData(faceRect, featurePoints, lipstickRegions, lipglossRegions);
        }
        if (apply) {
            submit(task);
        }
    }

    public void submit(BeautifierTaskInfo task) {
        BeautifierManager.getInstance().applyWithProgress(getCurrentData(), task);
    }
}
