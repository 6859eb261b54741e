/*
 * Uploads a zip file as multipart form data along with a brand id, a server path and a payload,
 * and parses the reply as a BaseResponse. The provider rebuilds the form on every get(), reading
 * the file afresh. No common parameters are attached.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BaseResponse;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.io.File;
import java.util.Objects;

import org.apache.commons.io.FileUtils;

public final class ZipUploadRequests {

    private static UrlBuilder buildRequest(String brandId,
                                           File file,
                                           String serverPath,
                                           String payload) {
        UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getZipUploadUrl());
        try {
            url.setContentType("multipart/form-data");
            // The brand id is sent under the name secretId; further down, serverPath goes under
            // name and payload under guid.
            url.addParameter("secretId", brandId);
            // The file is read fully into memory. If it is missing or unreadable, the exception is
            // rethrown from get() through the catch below.
            url.addFile("zip", FileUtils.readFileToByteArray(file), "application/octet-stream", file.getName());
            url.addParameter("name", serverPath);
            url.addParameter("guid", payload);
        } catch (Throwable t) {
            throw Objects.requireNonNull(ThrowableUtils.propagate(t));
        }
        return url;
    }

    public static UrlProvider createRequest(String brandId,
                                            File file,
                                            String serverPath,
                                            String payload) {
        return () -> buildRequest(brandId, file, serverPath, payload);
    }

    /**
     * Any failure constructing the BaseResponse is rethrown through ThrowableUtils.propagate, with
     * requireNonNull ensuring a non-null exception.
     */
    private static BaseResponse parseResponse(String body) {
        try {
            return new BaseResponse(body);
        } catch (Throwable t) {
            throw Objects.requireNonNull(ThrowableUtils.propagate(t));
        }
    }

    public static ResponseConverter<BaseResponse> createParser() {
        return body -> parseResponse(body);
    }
}
