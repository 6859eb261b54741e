// Replaces the BeautyCircle web-link hook.
package com.cyberlink.beautycircle.utility.js;

import android.net.Uri;

public interface UrlHandler {
    /** @return true when the link was handled and the page should not load it */
    boolean handleUrl(Uri uri);
}
