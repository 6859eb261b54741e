/*
 * Builds the barcode lookup request and the Gson converter for its BarcodeListResponse reply. The
 * barcode collection and the customer id are fixed when createRequest is called. The URL and the
 * current language are read only when the provider is asked for a builder.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BarcodeListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;

public final class BarcodeRequest {

    public static UrlProvider createRequest(Collection<String> finalBarcodeList, String customerId) {
        return () -> buildRequest(finalBarcodeList, customerId);
    }

    private static UrlBuilder buildRequest(Collection finalBarcodeList, String customerId) {
        // Besides the joined barcodes, the language and the customer id, every request carries the
        // same fixed platform, product, version and versiontype values.
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getBarcodeUrl());
        // The barcodes are sent as one parameter produced by IdUtils.join, not as repeated
        // parameters.
        urlBuilder.addParameter("barcodes", IdUtils.join(finalBarcodeList));
        urlBuilder.addParameter("lang", Value.getLanguage());
        urlBuilder.addParameter("platform", "all");
        urlBuilder.addParameter("product", "Barcode");
        urlBuilder.addParameter("version", "1.0");
        urlBuilder.addParameter("versiontype", "all");
        urlBuilder.addParameter("customerid", customerId);
        return urlBuilder;
    }

    public static ResponseConverter<BarcodeListResponse> getResponseConverter() {
        // The anonymous TypeToken subclass keeps the generic type BarcodeListResponse available at
        // runtime, so the shared Gson instance can deserialize the reply into it.
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson,
                new TypeToken<BarcodeListResponse>() {
                    // empty body
                });
    }
}
