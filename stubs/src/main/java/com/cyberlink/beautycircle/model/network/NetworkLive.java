// Replaces the BeautyCircle live-show client: what a live show sells, from the live server.
package com.cyberlink.beautycircle.model.network;

import com.google.common.util.concurrent.ListenableFuture;

public final class NetworkLive {
    private NetworkLive() {
    }

    /** The store products a live show sells, as the server lists them (a JSON array). */
    public static ListenableFuture<String> listProducts(long liveId) {
        return BcServer.submit(() -> BcServer.get("/live/list-product", BcServer.params("liveId", liveId), null));
    }
}
