/*
 * Builds lazily evaluated URLs for the ad-unit content endpoint and a converter that turns the
 * reply body into an AdUnitContentResponse. Callers pair createRequest with createParser for one
 * request. The URL is assembled again each time the provider's get() runs, so the common
 * parameters and the country reflect the moment of the call, not the moment the provider was made.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.AdUnitContentResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

import java.util.Objects;

final class AdUnitRequests {

    static com.pf.common.network.UrlProvider createRequest(final Iterable<String>  adUnitIds, final boolean attachUmaCountry) {
        return new com.pf.common.network.UrlProvider() {
            @Override
            public UrlBuilder get() {
                final UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getAdUnitContentUrl());
                YMKNetworkAPI.addCommonParameters(url);
                // Each id becomes its own repeated adUnitIDs parameter, so two ids give two
                // entries under one key. An empty iterable adds none.
                for (String adUnitId : adUnitIds) {
                    url.addParameter("adUnitIDs", adUnitId);
                }
                url.addParameter("contentVer", 4.0);
                if(attachUmaCountry) {
                    AppUtils.addCountryParam(url, "country");
                }
                return url;
            }
        };
    }

    static ResponseConverter<AdUnitContentResponse> createParser() {
        return new ResponseConverter<AdUnitContentResponse>() {
            @Override
            public AdUnitContentResponse convert(String response) {
                return parseResponse(response);
            }

            public AdUnitContentResponse parseResponse(final String response) {
                try {
                    return new AdUnitContentResponse(response);
                } catch (Throwable t) {
                    // Any Throwable from the response constructor, checked or not, leaves convert
                    // as the exception returned by ThrowableUtils.propagate. requireNonNull
                    // ensures the thrown value is never null.
                    throw Objects.requireNonNull(ThrowableUtils.propagate(t));
                }
            }
        };
    }
}
