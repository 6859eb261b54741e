// Replaces the maker's common library (com.pf.common.utility.FileUriUtils): uris of local files for sharing, and redirect links.
package com.pf.common.utility;

import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.pf.common.AppContext;

import java.io.File;

public final class FileUriUtils {

    /** The FileProvider authority the app declares: its package name + ".fileprovider". */
    public static final String AUTHORITY_SUFFIX = ".fileprovider";

    private FileUriUtils() {
    }

    /** A content: uri other apps may read for a file: uri; other uris as they are. */
    public static Uri toShareableUri(Uri uri) {
        if (uri == null || !"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
            return uri;
        }
        try {
            return FileProvider.getUriForFile(AppContext.getContext(), AppContext.getContext().getPackageName() + AUTHORITY_SUFFIX, new File(uri.getPath()));
        } catch (IllegalArgumentException e) {
            Log.warn("FileUriUtils", "no FileProvider for " + uri, e);
            return uri;
        }
    }

    /** The "RedirectUrl" parameter of the link, or null. */
    public static String getRedirectUrl(Uri uri) {
        return uri == null ? null : uri.getQueryParameter("RedirectUrl");
    }

    public static String decode(String text) {
        return text == null ? null : Uri.decode(text);
    }
}
