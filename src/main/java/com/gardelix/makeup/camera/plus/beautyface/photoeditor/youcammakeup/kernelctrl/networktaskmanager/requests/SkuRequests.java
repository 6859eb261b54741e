/*
 * Builds two id lookups, one against the SKU URL and one against the item URL, each paired with a
 * converter that parses the reply through a constructor. Both providers read the id collection
 * only when get() runs and join it with IdUtils.join into a single ids parameter. Parse failures
 * of any kind are rethrown through ThrowableUtils.propagate.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.AdUnitsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetReplacedECLinkResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.pf.common.network.UrlProvider;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;
import java.util.Objects;

public final class SkuRequests {

    static UrlProvider skuIdsRequest(Collection<String> ids) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getSkuUrl());
                builder.addParameter("ids", IdUtils.join(ids));
                // Only the SKU request carries a lang parameter. Neither request in this file adds
                // YMKNetworkAPI's common parameters.
                builder.addParameter("lang", Value.getLanguage());
                return builder;
            }
        };
    }

    /**
     * The SKU reply is turned into an AdUnitsResponse built directly from the raw response string.
     */
    static ResponseConverter<AdUnitsResponse> skuResponse() {
        return new ResponseConverter<AdUnitsResponse>() {
            @Override
            public AdUnitsResponse convert(String response) {
                return parse(response);
            }

            private AdUnitsResponse parse(String response) {
                try {
                    return new AdUnitsResponse(response);
                } catch (Throwable e) {
                    // If propagate returns null, requireNonNull throws a NullPointerException, so
                    // the caller still sees a failure rather than a null result.
                    throw Objects.requireNonNull(ThrowableUtils.propagate(e));
                }
            }
        };
    }

    static UrlProvider itemIdsRequest(Collection<String> ids) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getItemUrl());
                // Only the joined ids go on the item URL; no lang parameter is sent.
                builder.addParameter("ids", IdUtils.join(ids));
                return builder;
            }
        };
    }

    /**
     * Parses into a GetReplacedECLinkResponse, whose getECLinks gives an empty list when the reply
     * status is not OK.
     */
    static ResponseConverter<GetReplacedECLinkResponse> itemResponse() {
        return new ResponseConverter<GetReplacedECLinkResponse>() {
            @Override
            public GetReplacedECLinkResponse convert(String response) {
                return parse(response);
            }

            private GetReplacedECLinkResponse parse(String response) {
                try {
                    return new GetReplacedECLinkResponse(response);
                } catch (Throwable e) {
                    throw Objects.requireNonNull(ThrowableUtils.propagate(e));
                }
            }
        };
    }

}
