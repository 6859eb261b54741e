/*
 * Builds the category list request, which carries only the common parameters, and parses its
 * answer into the same CategoryListResponse type as the category item request. The URL is built
 * inside the provider lambda, so a fresh one is made on each call.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.ThrowableUtils;
import com.pf.common.utility.UrlBuilder;

/**
 * The category status request: the makeup categories, the sku status list and their stamps.
 */
final class CategoryListRequests {
    private CategoryListRequests() {
    }

    static UrlProvider createRequest() {
        return () -> {
            UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getCategoryListUrl());
            YMKNetworkAPI.addCommonParameters(url);
            return url;
        };
    }

    static ResponseConverter<CategoryListResponse> getResponseConverter() {
        return body -> {
            try {
                return new CategoryListResponse(body);
            } catch (Throwable t) {
                // Any Throwable from the parser, not only an exception, goes through
                // ThrowableUtils.propagate and fails the request.
                throw ThrowableUtils.propagate(t);
            }
        };
    }
}
