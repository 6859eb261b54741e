// Replaces the remote-config start-up: loads the defaults XML (no remote config service here).
package com.perfectcorp.utility;

import com.pf.common.AppContext;

public final class FirebaseUtils {
    private FirebaseUtils() {
    }

    public static void fetchConfig(boolean debug, int defaultsXmlRes) {
        RemoteConfigHelper.defaults(AppContext.getContext(), defaultsXmlRes);
    }
}
