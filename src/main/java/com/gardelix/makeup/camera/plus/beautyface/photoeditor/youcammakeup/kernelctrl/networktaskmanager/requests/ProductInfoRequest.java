/*
 * Builds the product-info URL and parses the reply with the ProductInfoResponse constructor.
 * createRequest takes no input. The product, version, versiontype and platform values are fixed
 * literals, and only lang and country vary; both are read each time the provider's get runs. The
 * class is public, but both of its factory methods are package-private.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.ProductInfoResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Objects;

public class ProductInfoRequest {
    static UrlProvider createRequest() {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                final UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getProductInfoUrl());
                // These four values are literals sent unchanged on every request, so editing one
                // changes it for every caller of this request.
                builder.addParameter("product", "Makeup Camera Plus ");
                builder.addParameter("version", "1.0");
                builder.addParameter("versiontype", "for Android");
                builder.addParameter("platform", "Android");
                builder.addParameter("lang", Value.getLanguage());
                // The country is added under the key "country" after lang.
                AppUtils.addCountryParam(builder, "country");

                return builder;
            }
        };
    }

    static ResponseConverter<ProductInfoResponse> createParser() {
        return new ResponseConverter<ProductInfoResponse>() {
            @Override
            public ProductInfoResponse convert(String responseText) {

                return parseResponse(responseText);
            }

            public ProductInfoResponse parseResponse(String string) {
                try {
                    return new ProductInfoResponse(string);
                } catch (Throwable e) {
                    // Any error from the constructor is routed through ThrowableUtils.propagate
                    // and thrown; a null result produces a NullPointerException from
                    // requireNonNull.
                    throw Objects.requireNonNull(ThrowableUtils.propagate(e));
                }
            }
        };
    }

}
