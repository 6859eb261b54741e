/*
 * Builds the brand payload request and the converter for its reply. createBrandPayloadRequest
 * returns a provider that builds the URL from the brand payload endpoint plus brandId and payload
 * parameters. createBrandPayloadConverter parses the JSON reply into a BrandPayloadResponse with
 * the shared GsonBaseResponse Gson instance.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandPayloadResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

public final class BrandPayloadRequest {

    public static UrlProvider createBrandPayloadRequest(String brandId, String payload) {
        // The lambda builds a new UrlBuilder on each get() call, so the endpoint address is read
        // at that moment, not when the provider is made.
        return () -> {
            return buildBrandPayloadRequest(brandId, payload);
        };
    }

    private static UrlBuilder buildBrandPayloadRequest(String brandId, String payload) {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getBrandPayloadUrl());
        urlBuilder.addParameter("brandId", brandId);
        urlBuilder.addParameter("payload", payload);
        return urlBuilder;
    }

    public static ResponseConverter<BrandPayloadResponse> createBrandPayloadConverter() {
        // The anonymous TypeToken subclass keeps the generic type so Gson knows which class to
        // build.
        return new ResponseConverter.GsonConverter<BrandPayloadResponse>(GsonBaseResponse.gson, new TypeToken<BrandPayloadResponse>() {});
    }
}
