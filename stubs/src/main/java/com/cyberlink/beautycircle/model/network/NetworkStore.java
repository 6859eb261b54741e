// Replaces the BeautyCircle store client: product look-up and shopping-cart requests to the store server.
package com.cyberlink.beautycircle.model.network;

import android.text.TextUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.CheckoutResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.perfectcorp.model.network.store.QueryShoppingCartResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NetworkStore {
    public static final NetworkStore INSTANCE = new NetworkStore();

    private NetworkStore() {
    }

    public ListenableFuture<List<QueryProductBySkuResponse>> queryProductsBySku(Collection<String> skuIds) {
        return BcServer.submit(() -> {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("skuIds", TextUtils.join(",", skuIds));
            List<QueryProductBySkuResponse> list = Model.parseList(QueryProductBySkuResponse.class,
                    BcServer.get("/store/product/query-by-sku", params, null));
            if (list == null) {
                throw new IOException("Unexpected product list");
            }
            return list;
        });
    }

    public ListenableFuture<AddProductResponse> addProduct(String productId, Long cartId) {
        return BcServer.submit(() -> {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("productId", productId);
            params.put("cartId", cartId);
            return BcServer.parse(AddProductResponse.class, BcServer.post("/store/cart/add-product", params));
        });
    }

    public ListenableFuture<QueryShoppingCartResponse> queryShoppingCart(Long cartId, String cookies) {
        return BcServer.submit(() -> {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("cartId", cartId);
            return BcServer.parse(QueryShoppingCartResponse.class, BcServer.get("/store/cart/query", params, cookies));
        });
    }

    /** Where to pay for the cart (or, without a cart id, for the given products). */
    public ListenableFuture<CheckoutResponse> checkout(Collection<String> productIds, Long cartId, String token,
                                                       String sourceType, String sourceId) {
        return BcServer.submit(() -> {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("productIds", productIds != null ? TextUtils.join(",", productIds) : null);
            params.put("cartId", cartId);
            params.put("token", token);
            params.put("sourceType", sourceType);
            params.put("sourceId", sourceId);
            return BcServer.parse(CheckoutResponse.class, BcServer.post("/store/cart/checkout", params));
        });
    }
}
