/*
 * Parses preference text into a JSON object, turning empty text and parse failures alike into
 * null.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** Reading JSON text kept in preferences. */
public final class JsonUtils {

    private JsonUtils() {
    }

    /** The JSON object of the text, or null when the text is empty or not a JSON object. */
    public static JSONObject parse(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            // Text holding an array, such as "[1]", also throws here and so gives null.
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
