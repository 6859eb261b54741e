/*
 * Builds the request for one product's details by productId and parses the answer with Gson into a
 * ProductDetailResponse. It uses the same product info URL as ProductSearchQueryRequest and
 * differs by sending a productId instead of a query and category.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ProductDetailResponse;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

/**
 * The details of one product.
 */
public final class SkuProductRequest {

    private SkuProductRequest() {
    }

    public static UrlProvider createRequest(final String productId) {
        return () -> {
            UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getProductInfoUrl());
            YMKNetworkAPI.addCommonParameters(url);
            // The lambda captures the id and adds it each time the URL is built.
            url.addParameter("productId", productId);
            return url;
        };
    }

    public static ResponseConverter<ProductDetailResponse> createParser() {
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson, ProductDetailResponse.class);
    }
}
