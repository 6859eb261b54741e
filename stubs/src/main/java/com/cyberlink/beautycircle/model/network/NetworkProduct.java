// Replaces the BeautyCircle product client.
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.Sku;
import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.PromisedTask;

public final class NetworkProduct {
    private NetworkProduct() {
    }

    public static PromisedTask<Void, Void, NetworkCommon.ListResult<Sku.SkuId>> listSkuIds(int offset, int limit) {
        return BcServer.promise(() -> BcServer.getJson("/product/list-sku-ids", BcServer.params("offset", offset, "limit", limit),
                new TypeToken<NetworkCommon.ListResult<Sku.SkuId>>() { }.getType()));
    }
}
