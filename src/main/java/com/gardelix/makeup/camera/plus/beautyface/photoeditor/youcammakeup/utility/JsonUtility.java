/*
 * Reads numbers from server JSON whether they are sent as numbers or as numeric text, with getInt
 * narrowing the result of getLong.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import org.json.JSONObject;

/**
 * Number fields of server JSON that may come as numbers or as numeric text; a missing or
 * unreadable field reads as 0.
 */
public final class JsonUtility {

    private JsonUtility() {
    }

    public static int getInt(JSONObject json, String key) {
        // Narrowing keeps the low 32 bits, so 4294967297 reads as 1.
        return (int) getLong(json, key);
    }

    public static long getLong(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return 0L;
        }
        Object value = json.opt(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // Text is tried as a whole number first, then as a decimal truncated toward zero: "12"
            // gives 12, "3.7" gives 3, and "abc" gives 0.
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(String.valueOf(value).trim());
            } catch (NumberFormatException e2) {
                return 0L;
            }
        }
    }
}
