// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): initialisation.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private static volatile boolean initialized;

    private AudienceNetworkAds() {
    }

    /**
     * Only sets the flag, while the real SDK starts its own setup.
     */
    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }
}
