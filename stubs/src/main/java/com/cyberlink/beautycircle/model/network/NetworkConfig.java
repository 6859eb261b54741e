// Replaces the BeautyCircle server settings: shop link and QR-code service, as the server last reported them.
package com.cyberlink.beautycircle.model.network;

import com.pf.common.utility.PromisedTask;
import com.perfectcorp.model.Model;

public class NetworkConfig extends Model {
    /** The last settings received; null until query() succeeded (the library's first upload fetches them). */
    public static volatile Misc misc;
    private static volatile String shoppingUrl;

    public Misc miscInfo;
    public String shopping;

    public static class Misc extends Model {
        public String qrCode;
    }

    public static String getShoppingUrl() {
        return shoppingUrl;
    }

    public static PromisedTask<Void, Void, NetworkConfig> query() {
        return BcServer.promise(NetworkConfig::fetch);
    }

    private static NetworkConfig fetch() throws java.io.IOException {
        NetworkConfig config = BcServer.getJson("/config", null, NetworkConfig.class);
        misc = config.miscInfo;
        shoppingUrl = config.shopping;
        return config;
    }

    /** Fetches the settings on the calling (background) thread when none were received yet; a failure leaves them unset. */
    static void fetchIfMissing() {
        if (misc == null) {
            try {
                fetch();
            } catch (java.io.IOException | RuntimeException e) {
                android.util.Log.w("NetworkConfig", "config not fetched", e);
            }
        }
    }
}
