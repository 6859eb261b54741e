/*
 * Creates a network task builder that fetches subscription ids. The URL is the subscription ids
 * endpoint with only the common parameters. The reply is parsed from JSON into a
 * GetSubscriptionIdsResponse, which is accepted only when its status reads OK in any letter case.
 * createRequest joins the URL provider and the converter through NetworkRequests.newTask and is
 * the class's only public method.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetSubscriptionIdsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.perfectcorp.model.Model;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.ThrowableUtils;
import com.pf.common.utility.UrlBuilder;

public class SubscriptionIdsRequest {

    private static UrlProvider createTaskFactory() {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getSubscriptionIdsUrl());
                YMKNetworkAPI.addCommonParameters(urlBuilder);
                return urlBuilder;
            }
        };
    }

    private static ResponseConverter<GetSubscriptionIdsResponse> createResponseConverter() {
        return new ResponseConverter<GetSubscriptionIdsResponse>() {
            @Override
            public GetSubscriptionIdsResponse convert(String response) {
                try {
                    // Parsing and the status check share one try block, so a malformed reply and a
                    // non-OK status both fail through ThrowableUtils.propagate.
                    GetSubscriptionIdsResponse result = Model.fromJson(GetSubscriptionIdsResponse.class, response);

                    // A status other than OK is treated as a failed request.
                    if (!"OK".equalsIgnoreCase(result.status)) {
                        throw new Throwable("The status is not OK.");
                    }

                    return result;
                } catch (Throwable t) {
                    throw ThrowableUtils.propagate(t);
                }
            }
        };
    }

    public static RequestTask.Builder<GetSubscriptionIdsResponse> createRequest() {
        // Each call creates a new provider and converter, so separate builders share no objects.
        return NetworkRequests.newTask(createTaskFactory(), createResponseConverter());
    }

}
