/*
 * Reads restricted mode and generic boolean flags from the general preference file, reached
 * through PreferenceHelper.prefs(). Its keys therefore share one namespace with PreferenceHelper's
 * keys, and PreferenceHelper.clearAll wipes them too. Each write is applied in its own edit.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference;

import android.content.SharedPreferences;

/**
 * Flags of the app kept in the general preference file: one-time hints, restricted mode.
 */
public final class PreferenceStore {

    private static final String KEY_RESTRICTED = "RESTRICTED_MODE";
    private static final PreferenceStore INSTANCE = new PreferenceStore();

    private PreferenceStore() {
    }

    public static PreferenceStore getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        // Delegates rather than opening a file by name, so this class can never drift to a
        // different file.
        return PreferenceHelper.prefs();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /** Whether shop and look collections are withheld from this install. */
    public boolean isRestricted() {
        // An absent key means the install is not restricted.
        return prefs().getBoolean(KEY_RESTRICTED, false);
    }

    /** Writes what earlier calls applied in the background to storage now. */
    public boolean save() {
        return prefs().edit().commit();
    }
}
