/*
 * Builds the customer info request for a set of customer ids and parses the answer with Gson. The
 * URL is built inside the provider lambda each time it is called, so the ids collection is read at
 * that time, not when createRequest runs.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CustomerResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;

/**
 * The customer (brand account) info request, by customer ids.
 */
final class CustomerRequests {

    private CustomerRequests() {
    }

    static UrlProvider createRequest(final Collection<String> customerIds) {
        return () -> {
            UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getCustomerInfoUrl());
            YMKNetworkAPI.addCommonParameters(urlBuilder);
            urlBuilder.addParameter("customerIds", IdUtils.join(customerIds));
            return urlBuilder;
        };
    }

    static ResponseConverter<CustomerResponse> getResponseConverter() {
        // The empty anonymous TypeToken subclass keeps the CustomerResponse type for Gson, which
        // uses the shared GsonBaseResponse.gson settings.
        return new ResponseConverter.GsonConverter<>(GsonBaseResponse.gson, new TypeToken<CustomerResponse>() {
        });
    }
}
