/*
 * Builds the device activation request for a brand and parses the reply into a
 * BrandActivationResponse. On each get(), the provider assembles the URL from the brand id, the
 * device id, the advertising id, and the device's manufacturer and model. parseResponse is reached
 * only through the converter from createParser.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import android.os.Build;

import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.UrlBuilder;

import java.util.Objects;

public final class DeviceActivationRequests {

    private static UrlBuilder buildRequest(String brandId,
                                           String deviceId,
                                           String adId) {
        // Unlike most requests in this package, no common parameters are added here, so only the
        // fields below are sent.
        UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getBrandActivationUrl());
        url.addParameter("brandId", brandId);
        url.addParameter("deviceId", deviceId);
        url.addParameter("advertisingid", StringUtils.normalize(adId));
        // vendorName and modelName come from android.os.Build, so they describe the device running
        // the app.
        url.addParameter("vendorName", Build.MANUFACTURER);
        url.addParameter("modelName", Build.MODEL);
        // decrypt is always sent as true.
        url.addParameter("decrypt", true);
        return url;
    }

    public static UrlProvider createRequest(String brandId,
                                            String deviceId,
                                            String adId) {
        return () -> buildRequest(brandId, deviceId, adId);
    }

    private static BrandActivationResponse parseResponse(String body) {
        try {
            return new BrandActivationResponse(body);
        } catch (Throwable t) {
            throw Objects.requireNonNull(ThrowableUtils.propagate(t));
        }
    }

    
    public static ResponseConverter<BrandActivationResponse> createParser() {
        return body -> parseResponse(body);
    }
}
