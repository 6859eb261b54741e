/*
 * Sends a brand id, an email and a payload to the brand-payload endpoint and hands back the raw
 * reply text unparsed. createRequest returns a provider that assembles the URL, with the common
 * parameters, each time get() is called. createParser supplies a plain string converter, so any
 * checking of the reply is left to the caller.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

final class BrandPayloadRequests {
    
    private static UrlBuilder buildRequest(String brandId,
                                           String email,
                                           String payload) {
        UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getBrandPayloadUrl());
        YMKNetworkAPI.addCommonParameters(url);
        url.addParameter("brandId", brandId);
        url.addParameter("email", email);
        url.addParameter("payload", payload);
        return url;
    }
    
    static UrlProvider createRequest(final String brandId, final String email, final String payload) {
        return () -> buildRequest(brandId, email, payload);
    }
    
    static ResponseConverter<String> createParser() {
        return new ResponseConverter.StringConverter();
    }
}
