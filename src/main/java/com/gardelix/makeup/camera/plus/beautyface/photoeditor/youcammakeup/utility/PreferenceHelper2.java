package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.Activity;
import android.os.Bundle;

public class PreferenceHelper2 {
    /**
     * Falls back to defaultValue when the activity has no intent; a missing extras bundle is
     * handled by the Bundle overload.
     */
    public static String getString(Activity context, String key, String defaultValue) {
        if (context.getIntent() != null) {
            return getString(context.getIntent().getExtras(), key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Returns defaultValue for a null bundle or a key that is absent.
     */
    public static String getString(Bundle bundle, String key, String defaultValue) {
        if (bundle != null) {
            return bundle.getString(key, defaultValue);
        }
        return defaultValue;
    }
}
