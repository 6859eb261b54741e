// Replaces the maker's common library (com.pf.common.utility.StringUtils).
package com.pf.common.utility;

public final class StringUtils {

    private StringUtils() {
    }

    /** The text trimmed; "" for null. */
    public static String normalize(String text) {
        return text == null ? "" : text.trim();
    }
}
