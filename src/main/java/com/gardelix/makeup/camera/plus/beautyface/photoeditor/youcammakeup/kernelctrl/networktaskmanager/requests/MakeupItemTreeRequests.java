/*
 * Builds the request for a brand's makeup item tree changed since a time, and parses the answer
 * with Gson into a MakeupItemTreeResponse. The provider lambda captures the brand, time and
 * display type and puts them on the URL each time it builds it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemTreeResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.MakeupItemTreeManager;

/**
 * The makeup item tree of a brand, changed since a time.
 */
final class MakeupItemTreeRequests {

    private MakeupItemTreeRequests() {
    }

    static UrlProvider createRequest(final String brandId, final long timestamp, final MakeupItemTreeManager.DisplayMakeupType displayType) {
        return () -> {
            UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getMakeupTreeUrl());
            YMKNetworkAPI.addCommonParameters(urlBuilder);
            urlBuilder.addParameter("brandId", brandId);
            // The time goes as its decimal text; for example, 1500 becomes "1500".
            urlBuilder.addParameter("lastModified", String.valueOf(timestamp));
            // The display type is sent by its enum constant name, so renaming a constant changes
            // what the server receives.
            urlBuilder.addParameter("displayType", displayType.name());
            return urlBuilder;
        };
    }

    static ResponseConverter<MakeupItemTreeResponse> getResponseConverter() {
        // The anonymous TypeToken subclass names MakeupItemTreeResponse as Gson's target type.
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson, new TypeToken<MakeupItemTreeResponse>() {
        });
    }
}
