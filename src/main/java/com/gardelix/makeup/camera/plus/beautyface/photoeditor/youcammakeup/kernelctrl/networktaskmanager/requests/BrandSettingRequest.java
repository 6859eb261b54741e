/*
 * Prepares the brand-setting request for a brandIds string supplied by the caller, and turns the
 * reply text into a BrandResponse. The anonymous UrlProvider rebuilds the URL on every get call
 * and reads the current language at that time. The converter hands the raw text straight to the
 * BrandResponse constructor instead of using Gson.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Objects;

final class BrandSettingRequest {
    static UrlProvider createRequest(final String brandIds) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getBrandSettingUrl());
                // brandIds is sent exactly as passed, so combining several ids into this one
                // string is up to the caller.
                builder.addParameter("brandIds", brandIds);
                String language = Value.getLanguage();
                builder.addParameter("lang", language);

                // The log line comes after both parameters are added, so the logged URL includes
                // brandIds and lang; build is called here only for the log, and the builder itself
                // is returned.
                ConsultationModeUnit.logInfo("GetBrandSettings", "get brand setting url=" + builder.build());
                return builder;
            }
        };
    }

    static ResponseConverter<BrandResponse> createParser() {

        return new ResponseConverter<BrandResponse>() {
            @Override
            public BrandResponse convert(String responseText) {

                return parseResponse(responseText);
            }

            public BrandResponse parseResponse(String string) {
                try {
                    return new BrandResponse(string);
                } catch (Throwable e) {
                    // If propagate returns null, requireNonNull throws a NullPointerException at
                    // this point.
                    throw Objects.requireNonNull(ThrowableUtils.propagate(e));
                }
            }
        };
    }

}
