/*
 * Flattens a map into one parameter string for the SKU panel events.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;
import java.util.TreeMap;

/**
 * Writes count and value maps of the SKU panels as one parameter: "key:value" pairs joined by
 * commas, sorted by key.
 */
final class SkuCountFormat {

    private SkuCountFormat() {
    }

    static String join(Map<?, ?> map) {
        // Null and empty maps both give "", so callers need no null checks.
        if (map == null || map.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Keys become text and are sorted as text, so {10=2, 9=1} gives "10:2,9:1"; keys with the
        // same text collapse into one entry, and the one iterated last wins.
        for (Map.Entry<String, Object> entry : sorted(map).entrySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return sb.toString();
    }

    private static Map<String, Object> sorted(Map<?, ?> map) {
        Map<String, Object> result = new TreeMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return result;
    }
}
