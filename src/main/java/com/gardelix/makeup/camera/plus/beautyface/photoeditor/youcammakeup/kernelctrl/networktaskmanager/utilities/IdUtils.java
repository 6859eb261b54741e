/*
 * Builds a comma-separated parameter from any iterable with one StringBuilder. A comma is added
 * only before the second and later values that are written.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities;

/**
 * Joins ids into one request parameter value.
 */
public final class IdUtils {

    private IdUtils() {
    }

    /**
     * Comma-separated values, nulls skipped; an empty or null input gives "".
     */
    public static String join(Iterable<?> ids) {
        if (ids == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object id : ids) {
            if (id == null) {
                continue;
            }
            // Example: [3, null, 7] gives "3,7". A null first element adds no leading comma,
            // because the separator depends on the builder's length.
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }
}
