/*
 * Builds the ad-unit request URL and the converter for its reply. adUnitsRequest returns a
 * provider that assembles the URL only when get() is called, reading the placements at that moment
 * rather than when the provider is created. adUnitsResponse turns the reply into an AdListResponse
 * with the shared GsonBaseResponse parser.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.AdListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.pf.common.network.UrlProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

public final class AdUnitsRequests {

    public static UrlProvider adUnitsRequest(final Iterable<String> placements) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                return buildAdUnitsRequest(placements);
            }
        };
    }

    private static UrlBuilder buildAdUnitsRequest(Iterable<String> placements) {
        UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getAdUnitsUrl());
        YMKNetworkAPI.addCommonParameters(builder);
        // Each placement becomes its own adUnitIDs parameter, so ["a", "b"] yields two adUnitIDs
        // entries and an empty iterable yields none.
        for (String placement : placements) {
            builder.addParameter("adUnitIDs", placement);
        }
        return builder;
    }

    public static ResponseConverter<AdListResponse> adUnitsResponse() {
        // The anonymous TypeToken subclass keeps the generic target type available to Gson at
        // runtime.
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson, new TypeToken<AdListResponse>() {});
    }
}
