/*
 * Reads string extras of an activity's intent or of a bundle with a default, and writes a bitmap
 * to a file. The Activity getString delegates to the Bundle one, while getExtraString accepts
 * extras of any type.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.Activity;
import android.os.Bundle;

public class IntentExtraHelper {
    /**
     * Falls back to defaultValue when the activity has no intent; a missing extras bundle is
     * handled by the Bundle overload.
     */
    public static String getString(Activity context, String key, String defaultValue) {
        // The activity itself must not be null; only its intent may be.
        if (context.getIntent() != null) {
            return getString(context.getIntent().getExtras(), key, defaultValue);
        }
        return defaultValue;
    }

    /** The intent's extra as text, whatever type it was put with; defaultValue when there is none. */
    public static String getExtraString(Activity context, String key, String defaultValue) {
        Bundle extras = context.getIntent() != null ? context.getIntent().getExtras() : null;
        Object value = extras != null ? extras.get(key) : null;
        // Example: an Integer extra 5 gives "5" here, where the getString methods would give the
        // default.
        return value != null ? String.valueOf(value) : defaultValue;
    }

    /** Writes the bitmap to the file in the format given, at full quality. */
    public static void saveBitmap(android.graphics.Bitmap bitmap, android.graphics.Bitmap.CompressFormat format, String path)
            throws java.io.IOException {
        try (java.io.OutputStream out = new java.io.FileOutputStream(path)) {
            // Quality 100 is ignored by lossless formats such as PNG; a false return from compress
            // becomes an IOException, and the stream is closed either way.
            if (!bitmap.compress(format, 100, out)) {
                throw new java.io.IOException("can't write " + path);
            }
        }
    }

    /**
     * Returns defaultValue for a null bundle or a key that is absent.
     */
    public static String getString(Bundle bundle, String key, String defaultValue) {
        if (bundle != null) {
            // Bundle.getString also returns the default when the key holds null or a value that is
            // not a String.
            return bundle.getString(key, defaultValue);
        }
        return defaultValue;
    }
}
