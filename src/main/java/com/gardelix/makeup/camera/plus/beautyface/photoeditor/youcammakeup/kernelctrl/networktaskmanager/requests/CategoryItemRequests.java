package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryItemsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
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

    static ResponseConverter<CategoryItemsResponse> getResponseConverter() {
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson, new TypeToken<CategoryItemsResponse>() {
        });
    }
}
