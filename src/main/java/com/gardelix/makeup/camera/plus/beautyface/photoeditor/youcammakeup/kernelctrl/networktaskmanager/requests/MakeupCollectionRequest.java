package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CollectionListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

public final class MakeupCollectionRequest {

    /**
     * Each call to get() builds a fresh URL, so language and country reflect the values current at
     * request time.
     */
    public static UrlProvider createCollectionRequest() {
        return () -> {
            return buildCollectionRequest();
        };
    }

    private static UrlBuilder buildCollectionRequest() {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getMakeupCollectionUrl());
        YMKNetworkAPI.addVersionParameters(urlBuilder, Value.VersionType.MAKEUP_COLLECTION);
        urlBuilder.appendParameter("lang", Value.getLanguage());
        // The content version sent to the collection endpoint is fixed here rather than taken from
        // a preference.
        urlBuilder.appendParameter("contentver", "4.0");
        AppUtils.appendCountry(urlBuilder, "country");
        return urlBuilder;
    }

    public static ResponseConverter<CollectionListResponse> createCollectionConverter() {
        // The anonymous TypeToken subclass keeps the full response type for Gson at runtime.
        return new ResponseConverter.GsonConverter<CollectionListResponse>(GsonBaseResponse.gson, new TypeToken<CollectionListResponse>() {});
    }
}
