/*
 * Builds the store-setting URL from a brand id and a store id, and parses the reply into
 * BrandStoreSetting with Gson. The URL is rebuilt on every UrlProvider get. Unlike the brand-list
 * request, it adds no common, language or country parameters.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandStoreSetting;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

public final class BrandStoreSettingRequest {
    public static UrlProvider createRequest(final String brandId, final String storeId) {
        return () -> BrandStoreSettingRequest.buildUrl(brandId, storeId);
    }

    private static UrlBuilder buildUrl(final String brandId, final String storeId) {
        UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getBrandStoreSettingUrl());
        builder.addParameter("brandId", brandId);
        builder.addParameter("storeId", storeId);
        return builder;
    }

    /** Same as {@link #createParser()}. */
    public static ResponseConverter<BrandStoreSetting> converter() {
        return createParser();
    }

    public static ResponseConverter<BrandStoreSetting> createParser() {
        // Parsing uses the Gson instance held by GsonBaseResponse, not GsonHolder.GSON, so that
        // instance's settings decide how the JSON maps onto BrandStoreSetting.
        return new ResponseConverter.GsonConverter<BrandStoreSetting>(GsonBaseResponse.gson, new TypeToken<BrandStoreSetting>() {
        });
    }
}
