// Replaces the BeautyCircle live banner: no live show is known here, so it makes no live banner.
package com.cyberlink.beautycircle.controller.live.banner;

import android.net.Uri;
import android.support.v4.app.Fragment;

public final class LiveBannerHelper {
    private LiveBannerHelper() {
    }

    /** A banner fragment for a live-show link, or null when the link is not one. */
    public static Fragment createFragment(Uri imageUri, String actionUrl, boolean withImage) {
        return null;
    }

    public static boolean isVideo(Fragment fragment) {
        return false;
    }

    public static Long getLiveId(Fragment fragment) {
        return 0L;
    }
}
