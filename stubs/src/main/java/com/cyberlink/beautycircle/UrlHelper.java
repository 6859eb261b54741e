// Replaces the BeautyCircle URL helper: carries a link's query parameters over to another link.
package com.cyberlink.beautycircle;

import android.net.Uri;

public final class UrlHelper {
    private UrlHelper() {
    }

    /** The url with the query parameters of sourceUri added, then the given extra parameter if any. */
    public static String buildUrl(String url, Uri sourceUri, String extraName, String extraValue) {
        if (url == null) {
            return null;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (sourceUri != null) {
            for (String name : sourceUri.getQueryParameterNames()) {
                for (String value : sourceUri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        if (extraName != null && extraValue != null) {
            builder.appendQueryParameter(extraName, extraValue);
        }
        return builder.build().toString();
    }
}
