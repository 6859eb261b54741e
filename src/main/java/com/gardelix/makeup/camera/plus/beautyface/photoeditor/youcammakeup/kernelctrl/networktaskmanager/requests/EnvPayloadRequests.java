/*
 * Sends a payload, together with a server path passed as the env parameter, to the
 * environment-payload endpoint and reads the reply as a BaseResponse. No common parameters are
 * attached, so the request holds just those two fields.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BaseResponse;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Objects;

public final class EnvPayloadRequests {

    private static UrlBuilder buildRequest(String payload,
                                           String serverPath){
        UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getEnvPayloadUrl());
        url.addParameter("payload", payload);
        url.addParameter("env", serverPath);
        return url;
    }

    public static UrlProvider createRequest(String payload, String serverPath) {
        return () -> buildRequest(payload, serverPath);
    }

    private static BaseResponse parseResponse(String responseBody) {
        try {
            return new BaseResponse(responseBody);
        } catch (Throwable t) {
            // Any failure building a BaseResponse from the body is rethrown through
            // ThrowableUtils.propagate. requireNonNull makes sure the thrown value is never null.
            throw Objects.requireNonNull(ThrowableUtils.propagate(t));
        }
    }

    public static ResponseConverter<BaseResponse> createParser() {
        return body -> parseResponse(body);
    }
}
