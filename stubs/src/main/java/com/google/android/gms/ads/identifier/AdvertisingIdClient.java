// Stand-in for Google Play services' advertising-ID client (com.google.android.gms.ads.identifier);
// ads are not served here, so there is no advertising ID and ad tracking counts as limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {

    private AdvertisingIdClient() {
    }

    /** The advertising ID of the device; the stand-in has none and limits ad tracking. */
    public static Info getAdvertisingIdInfo(Context context) {
        // This never throws, even on the main thread, where the real client throws.
        return new Info("", true);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
