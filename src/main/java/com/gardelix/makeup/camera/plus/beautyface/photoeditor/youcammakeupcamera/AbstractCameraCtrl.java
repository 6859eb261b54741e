package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the single-shot camera controllers (AI beauty advisor, AI recommendation): the
 * lifecycle their screens forward, and the shot, which is prepared (busy overlay, buttons
 * locked), taken, and then cancelled or reset so the preview comes back.
 */
public abstract class AbstractCameraCtrl {

    /** Posts work to the main thread. */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    // ---- lifecycle, forwarded by the screen ----

    /** Called once, before the first resume. */
    public abstract void initialize();

    public void onStart() {
    }

    /** The camera is resumed only once the camera permissions are granted. */
    public boolean canResume() {
        return hasPermissions();
    }

    public abstract void onResume();

    /** Opens the camera once the screen has checked the GPU benchmark. */
    public abstract void startCamera();

    public abstract void onPause();

    public void onStop() {
    }

    public abstract void onDestroy();

    /** Back was pressed; returns true when the screen should go back itself. */
    public abstract boolean onBack();

    /** The app is being ended after an error: the camera is given back. */
    public void onTerminate() {
        stopCamera();
    }

    public abstract void stopCamera();

    public abstract boolean hasPermissions();

    // ---- the shot ----

    /** Readies the screen for a shot. */
    public abstract void prepareCapture();

    /** Takes the picture. */
    public abstract void capturePhoto();

    /** Gives up the shot being prepared or taken; the preview comes back. */
    public abstract void cancelCapture();

    /** The shot was dealt with: the controls come back for the next one. */
    public void resetCapture() {
        cancelCapture();
    }
}
