// Replaces the BeautyCircle deep-link parser: host, action, ids and back target of an app link.
package com.perfectcorp.utility;

import android.net.Uri;
import java.util.List;

public final class DeepLinkParser {
    private DeepLinkParser() {
    }

    public static final class Params {
        public String host;
        public String action;
        public Long id;
        public Long postId;
        public String backTarget;
    }

    /** For scheme://host/action/123?postId=5&BackTarget=x: host, action, id 123, postId 5, back target x. */
    public static Params parse(Uri uri) {
        Params params = new Params();
        if (uri == null) {
            return params;
        }
        params.host = uri.getHost() != null ? uri.getHost() : "";
        List<String> segments = uri.getPathSegments();
        for (String segment : segments) {
            Long number = toLong(segment);
            if (number != null) {
                params.id = number;
            } else if (params.action == null) {
                params.action = segment;
            }
        }
        params.postId = toLong(uri.getQueryParameter("postId"));
        if (params.postId == null && "post".equals(params.host)) {
            params.postId = params.id;
        }
        params.backTarget = uri.getQueryParameter("BackTarget");
        return params;
    }

    private static Long toLong(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
