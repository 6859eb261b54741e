/*
 * Builds the request for the available types of the "SkuSet" kind, plus the Gson converter for its
 * ResultListResponse reply. The provider is a method reference, so buildRequest runs, and reads
 * the common and country parameters, each time a builder is requested.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ResultListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

public final class SkuSetTypeRequest {

    /**
     * Creates a request for the types of the "SkuSet" type.
     */
    public static UrlProvider createRequest() {
        return SkuSetTypeRequest::buildRequest;
    }

    private static UrlBuilder buildRequest() {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getSkuSetTypesUrl());
        YMKNetworkAPI.addCommonParameters(urlBuilder);
        urlBuilder.addParameter("contentver", Float.valueOf(2.0F));
        // The single "SkuSet" value goes through IdUtils.join like the multi-id requests, so it is
        // encoded the same way as a one-element id list.
        urlBuilder.addParameter("type", IdUtils.join(Lists.newArrayList(new String[]{"SkuSet"})));
        AppUtils.addCountryParam(urlBuilder, "country");
        return urlBuilder;
    }

    public static ResponseConverter<ResultListResponse> getResponseConverter() {
        // The anonymous TypeToken subclass keeps ResultListResponse as the runtime target type for
        // the shared Gson instance.
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson,
                new TypeToken<ResultListResponse>() {
                    // empty body
                });
    }
}
