// Replaces the maker's common library (com.pf.common.utility.UrlUtils).
package com.pf.common.utility;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UrlUtils {

    private static final Pattern URL = Pattern.compile("https?://[^\\s\"'<>]+", Pattern.CASE_INSENSITIVE);

    private UrlUtils() {
    }

    public static String encode(String text) {
        return Uri.encode(text);
    }

    public static Uri parse(String text) {
        return Uri.parse(text);
    }

    /** The first http(s) address in the text, or null. */
    public static String extractUrl(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = URL.matcher(text);
        return m.find() ? m.group() : null;
    }
}
