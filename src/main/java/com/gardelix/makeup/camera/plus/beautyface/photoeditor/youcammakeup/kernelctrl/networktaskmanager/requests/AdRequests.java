/*
 * Supplies the two pieces a request task needs for ad unit content. createRequest gives a
 * UrlProvider that builds the address with the common parameters, the joined unit ids and the
 * enabled flag. getResponseConverter parses the body into AdResponse with the shared Gson
 * instance.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.AdResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

/**
 * The ad contents of ad units.
 */
final class AdRequests {

    private AdRequests() {
    }

    static UrlProvider createRequest(final Iterable<String> adUnitIds, final boolean enabled) {
        // The lambda builds a new address each time it is called, so the current API domain is
        // used. The Iterable is read then too, so later changes to it show up.
        return () -> {
            UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getAdUnitContentUrl());
            YMKNetworkAPI.addCommonParameters(urlBuilder);
            urlBuilder.addParameter("adUnitIds", IdUtils.join(adUnitIds));
            // Sent as "true" or "false".
            urlBuilder.addParameter("enabled", String.valueOf(enabled));
            return urlBuilder;
        };
    }

    static ResponseConverter<AdResponse> getResponseConverter() {
        // The anonymous TypeToken subclass keeps AdResponse as Gson's target type.
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson, new TypeToken<AdResponse>() {
        });
    }
}
