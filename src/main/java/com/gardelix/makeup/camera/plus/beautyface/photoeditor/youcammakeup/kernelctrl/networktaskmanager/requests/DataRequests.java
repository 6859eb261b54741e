/*
 * Builds the app data request, which sends only the common parameters, and parses its answer into
 * a DataResponse with the shared Gson instance. The URL is made inside the provider lambda, so
 * each call builds a new one.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.DataResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

/**
 * The app data list request.
 */
final class DataRequests {

    private DataRequests() {
    }

    static UrlProvider createRequest() {
        return () -> {
            UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getDataUrl());
            YMKNetworkAPI.addCommonParameters(urlBuilder);
            return urlBuilder;
        };
    }

    static ResponseConverter<DataResponse> getResponseConverter() {
        // The anonymous TypeToken subclass carries DataResponse as the target type for the Gson
        // converter.
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson, new TypeToken<DataResponse>() {
        });
    }
}
