/*
 * Builds the region request URL and a converter that parses its reply into a VendorListResponse.
 * The URL is built the same way as the country request in CountryRequests, with the same common
 * parameters and country parameter; only the base URL differs.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.VendorListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.pf.common.network.UrlProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

public final class RegionRequests {

    static UrlProvider regionRequest() {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                // Built inside get(), so the base URL and the country value are read at request
                // time, not when regionRequest() is called.
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getRegionUrl());
                YMKNetworkAPI.addCommonParameters(builder);
                AppUtils.addCountryParam(builder, "country");
                return builder;
            }
        };
    }

    static ResponseConverter<VendorListResponse> regionResponse() {
        // Uses the shared GsonBaseResponse.gson, unlike the country converter, which has its own
        // Gson.
        return new ResponseConverter.GsonConverter<VendorListResponse>(GsonBaseResponse.gson, new TypeToken<VendorListResponse>() {});
    }

}
