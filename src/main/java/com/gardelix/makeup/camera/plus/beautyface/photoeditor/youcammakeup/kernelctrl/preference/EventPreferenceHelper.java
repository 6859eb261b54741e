/*
 * Reads one flag from the general preference file through PreferenceHelper.prefs(). This class
 * never writes it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference;

/**
 * Whether the camera panels act on the event (campaign) they were opened for.
 */
public final class EventPreferenceHelper {

    private static final String KEY_HANDLE_EVENT = "CAMERA_HANDLE_EVENT";
    private static final EventPreferenceHelper INSTANCE = new EventPreferenceHelper();

    private EventPreferenceHelper() {
    }

    public static EventPreferenceHelper getInstance() {
        return INSTANCE;
    }

    public boolean shouldHandleEvent() {
        // An absent key reads as true, so events are handled by default.
        return PreferenceHelper.prefs().getBoolean(KEY_HANDLE_EVENT, true);
    }
}
