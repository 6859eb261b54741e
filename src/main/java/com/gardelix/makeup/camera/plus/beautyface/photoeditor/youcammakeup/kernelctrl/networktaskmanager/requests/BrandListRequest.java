/*
 * Builds the brand-list URL and the JSON parser for its reply. createRequest returns a UrlProvider
 * whose lambda calls buildUrl on every get, so the language and country are read when the URL is
 * produced, not when the provider is created. createParser maps the body to BrandListResponse
 * through the shared GsonHolder instance.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.pf.common.gson.GsonHolder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

public final class BrandListRequest {
    public static UrlProvider createRequest(String brandId) {
        return () -> BrandListRequest.buildUrl(brandId);
    }

    private static UrlBuilder buildUrl(String brandId) {
        UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getBrandListUrl());
        // Common parameters go on first, followed by lang, id and country.
        YMKNetworkAPI.addCommonParameters(builder);
        String language = Value.getLanguage();
        builder.addParameter("lang", language);
        builder.addParameter("id", brandId);
        AppUtils.addCountryParam(builder, "country");
        return builder;
    }

    public static ResponseConverter<BrandListResponse> createParser() {
        // The empty anonymous TypeToken subclass keeps the generic type BrandListResponse
        // available to Gson at runtime.
        return new ResponseConverter.GsonConverter<BrandListResponse>(
            GsonHolder.GSON, new TypeToken<BrandListResponse>() {
        }
        );
    }
}
