/*
 * Reads a string extra from an activity's intent, with a fallback.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.Activity;
import android.content.Intent;

/**
 * Reading the extras of an activity's intent with defaults.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /** The string extra of the activity's intent, or the default when it is missing. */
    public static String getString(Activity activity, String key, String defaultValue) {
        // A null activity, a missing intent, a missing extra and an extra of another type all give
        // the default, since getStringExtra returns null in the last two cases.
        Intent intent = activity != null ? activity.getIntent() : null;
        String value = intent != null ? intent.getStringExtra(key) : null;
        return value != null ? value : defaultValue;
    }
}
