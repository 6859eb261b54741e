/*
 * Builds a multipart upload of a local file to a server folder under a file name and parses the
 * answer into a BrandResponseMapper with Gson. The provider reads the whole file into memory each
 * time it builds the request.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.ThrowableUtils;
import com.pf.common.utility.UrlBuilder;

import java.io.File;
import java.util.Objects;

import org.apache.commons.io.FileUtils;

/**
 * Uploads a file into a server folder under a file name.
 */
public final class UploadFileRequest {

    private UploadFileRequest() {
    }

    public static UrlProvider createRequest(final File file, final boolean overwrite, final String folder, final String fileName) {
        return () -> {
            // No common parameters are added, unlike the other requests in this package.
            UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getFileUploadUrl());
            try {
                url.setContentType("multipart/form-data");
                url.addParameter("folder", folder);
                url.addParameter("fileName", fileName);
                url.addParameter("overwrite", overwrite);
                // The file part uses the given file name and a generic binary content type; a read
                // error is caught below.
                url.addFile("file", FileUtils.readFileToByteArray(file), "application/octet-stream", fileName);
            } catch (Throwable t) {
                // Any failure, such as an unreadable file, is rethrown through
                // ThrowableUtils.propagate, and requireNonNull keeps the throw from receiving
                // null.
                throw Objects.requireNonNull(ThrowableUtils.propagate(t));
            }
            return url;
        };
    }

    public static ResponseConverter<BrandResponseMapper> createParser() {
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson, BrandResponseMapper.class);
    }
}
