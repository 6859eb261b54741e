/*
 * Reads the camera's auto-open flag from the general preference file opened by
 * PreferenceHelper.prefs(), so its key shares one namespace with every other key in that file.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference;

/**
 * Settings of the live camera kept in the general preference file.
 */
public final class CameraPreferences {

    private static final String KEY_AUTO_OPEN = "CAMERA_AUTO_OPEN_SKU_UNIT";
    private static final CameraPreferences INSTANCE = new CameraPreferences();

    private CameraPreferences() {
    }

    public static CameraPreferences getInstance() {
        return INSTANCE;
    }

    /** Whether the camera opens the product list of its panel by itself once it is ready. */
    public boolean isAutoOpenEnabled() {
        // The default is true, so an install that never stored the key auto-opens.
        return PreferenceHelper.prefs().getBoolean(KEY_AUTO_OPEN, true);
    }
}
