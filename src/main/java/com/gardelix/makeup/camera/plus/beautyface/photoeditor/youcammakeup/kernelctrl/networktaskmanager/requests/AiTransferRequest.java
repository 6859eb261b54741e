/*
 * Builds a multipart upload request for the look-transfer endpoint and turns the text reply into a
 * LookDetection. createRequest only captures its four arguments. The URL, the optional form fields
 * and the image part are assembled in buildRequest each time the returned provider is asked for
 * its builder. getResponseConverter supplies the parser for the reply body.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.LookDetection;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlBuilder;

import java.util.Objects;

final class AiTransferRequest {
    /**
     * create Ai makeup transfer request url
     */
    static UrlProvider createRequest(final String categoryId,
                                   final String sku_id,
                                   final String version,
                                   final NetworkFile.UploadFile sourceCodecFile) {
        // The lambda defers all work, so the init response and its domain are read when the
        // builder is requested, not when the request is created.
        return () -> buildRequest(categoryId, sku_id, version, sourceCodecFile);
    }

    private static UrlBuilder buildRequest(final String categoryId, final String sku_id, final String version, final NetworkFile.UploadFile sourceCodecFile) {
        // Stays empty when the init response or its look-transfer domain is missing, or when
        // reading it throws. The builder is then created with an empty base URL rather than the
        // method failing.
        String baseUrl = "";
        try {
            InitResponse response = YMKInitDomainHandler.getInitResponse();
            if (response != null && response.getLookTransferDomain() != null) {
                baseUrl = YMKInitDomainHandler.getInitResponse().getLookTransferDomain() + "/api/look-transfer";
            }
        } catch (Throwable tr) {
            // A failure while reading the domain is only logged at debug level, and building
            // continues with the empty base URL.
            Log.debug("AiTransferRequest", "", tr);
        }

        UrlBuilder urlBuilder = new UrlBuilder(baseUrl);
        urlBuilder.setContentType("multipart/form-data");

        // Each optional field is sent only when its string is non-null and non-empty. For example,
        // a null sku_id leaves out "rev" entirely, while categoryId "7" still sends c_id=7.
        if (!TextUtils.isEmpty(categoryId)) {
            urlBuilder.addParameter("c_id", categoryId);
        }

        if (!TextUtils.isEmpty(sku_id)) {
            urlBuilder.addParameter("rev", sku_id);
        }

        if (!TextUtils.isEmpty(version)) {
            urlBuilder.addParameter("classRev", version);
        }

        // The image part is always added, so sourceCodecFile must be non-null. Its type is mapped
        // to a content type through NetworkFile.toContentType.
        urlBuilder.addFile("image", NetworkFile.toContentType(sourceCodecFile.type), sourceCodecFile.fileName, sourceCodecFile.data);
        return urlBuilder;
    }

    static ResponseConverter<LookDetection> getResponseConverter() {
        return x -> parseResponse(x);
    }

    private static LookDetection parseResponse(final String x) {
        try {
            return new LookDetection(x);
        } catch (Throwable e) {
            // Any parse failure is rethrown as whatever ThrowableUtils.propagate returns. If that
            // result is null, requireNonNull throws a NullPointerException instead.
            throw Objects.requireNonNull(ThrowableUtils.propagate(e));
        }
    }
}
