/*
 * Builds the payload list request for a list of guids and parses the answer with Gson into a
 * PayloadListResponse. The guids are joined when the provider lambda builds the URL.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.PayloadListResponse;
import com.google.common.base.Joiner;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.List;

/**
 * The items (names and payloads) of the given guids, sent as one comma-separated parameter.
 */
final class PayloadListRequests {
    private PayloadListRequests() {
    }

    static UrlProvider createRequest(final List<String> guids) {
        return () -> {
            UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getPayloadListUrl());
            YMKNetworkAPI.addCommonParameters(url);
            // Guava's Joiner turns, for example, ["a", "b"] into "a,b" and an empty list into an
            // empty string; it throws on a null element.
            url.addParameter("guids", Joiner.on(',').join(guids));
            return url;
        };
    }

    static ResponseConverter<PayloadListResponse> getResponseConverter() {
        // The converter is given the class literal directly rather than a TypeToken.
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson, PayloadListResponse.class);
    }
}
