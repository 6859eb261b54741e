// Replaces the BeautyCircle server settings: shop link and QR-code service, as the server last reported them.
package com.cyberlink.beautycircle.model.network;

import com.pf.common.utility.PromisedTask;
import com.perfectcorp.model.Model;

public class NetworkConfig extends Model {
    /** The last settings received; null until query() succeeded. */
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
        return BcServer.promise(() -> {
            NetworkConfig config = BcServer.getJson("/config", null, NetworkConfig.class);
            misc = config.miscInfo;
            shoppingUrl = config.shopping;
            return config;
        });
    }
}
