/*
 * Builds the request for makeup items by their ids and parses the answer into a
 * MakeupItemListResponse. The ids go in the tids parameter through IdUtils.join inside the
 * provider lambda, so the collection is read each time the URL is built.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import com.pf.common.utility.ThrowableUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;

/**
 * Makeup items by their ids.
 */
final class ItemIdRequests {

    private ItemIdRequests() {
    }

    static UrlProvider createRequest(final Collection<Long> ids) {
        return () -> {
            UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getMakeupItemsByTidsUrl());
            YMKNetworkAPI.addCommonParameters(urlBuilder);
            urlBuilder.addParameter("tids", IdUtils.join(ids));
            return urlBuilder;
        };
    }

    static ResponseConverter<MakeupItemListResponse> getResponseConverter() {
        return response -> {
            try {
                return new MakeupItemListResponse(response);
            } catch (Exception e) {
                // A parse failure is passed through ThrowableUtils.propagate and thrown, failing
                // the request instead of returning a result.
                throw ThrowableUtils.propagate(e);
            }
        };
    }
}
