/*
 * Builds the request for the makeup items of a set of categories and turns its answer into a
 * CategoryListResponse. createRequest returns a UrlProvider whose lambda builds the URL each time
 * it is called, so categoryIds is read at that time, not when the provider is made.
 * getResponseConverter parses the body text.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;

/**
 * The items of categories.
 */
final class CategoryItemRequests {

    private CategoryItemRequests() {
    }

    static UrlProvider createRequest(final Collection<Long> categoryIds) {
        return () -> {
            UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getCategoryUrl());
            YMKNetworkAPI.addCommonParameters(urlBuilder);
            urlBuilder.addParameter("categoryIds", IdUtils.join(categoryIds));
            return urlBuilder;
        };
    }

    static ResponseConverter<CategoryListResponse> getResponseConverter() {
        return response -> {
            try {
                return new CategoryListResponse(response);
            } catch (Exception e) {
                // A parse failure is passed through ThrowableUtils.propagate and thrown, so the
                // request fails instead of giving a result.
                throw ThrowableUtils.propagate(e);
            }
        };
    }
}
