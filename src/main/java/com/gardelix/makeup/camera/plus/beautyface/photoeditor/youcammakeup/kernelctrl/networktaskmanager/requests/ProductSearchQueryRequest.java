/*
 * Builds a product search request for a query text within a category and parses the answer with
 * Gson into a ProductSearchResponse. It shares the product info URL with SkuProductRequest; only
 * the parameters differ.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ProductSearchResponse;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

/**
 * Products matching a search text within a category.
 */
public final class ProductSearchQueryRequest {

    private ProductSearchQueryRequest() {
    }

    public static UrlProvider createRequest(final String query, final String category) {
        return () -> {
            UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getProductInfoUrl());
            YMKNetworkAPI.addCommonParameters(url);
            // Both values are sent as given, each time the provider builds the URL.
            url.addParameter("query", query);
            url.addParameter("category", category);
            return url;
        };
    }

    public static ResponseConverter<ProductSearchResponse> createParser() {
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson, ProductSearchResponse.class);
    }
}
