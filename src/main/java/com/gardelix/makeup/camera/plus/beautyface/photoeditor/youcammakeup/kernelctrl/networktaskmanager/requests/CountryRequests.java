/*
 * Builds the country lookup URL and a converter that parses the reply into a SkuResponse. The URL
 * carries the common parameters plus a country parameter filled in by AppUtils, and it is
 * assembled anew each time the provider's get() runs.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.pf.common.network.UrlProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

public final class CountryRequests {

    /**
     * Default-configured Gson used by countryResponse; it is public and static, so any other code
     * may share this same instance.
     */
    public static final Gson gson = new GsonBuilder().create();

    static UrlProvider countryRequest() {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getCountryUrl());
                YMKNetworkAPI.addCommonParameters(builder);
                AppUtils.addCountryParam(builder, "country");
                return builder;
            }
        };
    }

    static ResponseConverter<SkuResponse> countryResponse() {
        // Parses with this class's own gson rather than GsonBaseResponse.gson, so any settings on
        // that shared parser do not apply to this reply.
        return new ResponseConverter.GsonConverter<SkuResponse>(gson, new TypeToken<SkuResponse>() {});
    }

}
