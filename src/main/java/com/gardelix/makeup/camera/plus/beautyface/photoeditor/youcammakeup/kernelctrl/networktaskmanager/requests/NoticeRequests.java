/*
 * Builds the request for one page of notices since a date and parses the answer into a
 * NoticeListResponse. Date, offset and count are read when the provider lambda builds the URL.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.NoticeListResponse;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.ThrowableUtils;
import com.pf.common.utility.UrlBuilder;

import java.util.Date;

/**
 * One page of the notices published since a date.
 */
final class NoticeRequests {
    private NoticeRequests() {
    }

    static UrlProvider createRequest(final Date date, final int offset, final int count) {
        return () -> {
            UrlBuilder url = new UrlBuilder(YMKNetworkAPI.getNoticesUrl());
            YMKNetworkAPI.addCommonParameters(url);
            // The date goes as milliseconds since the epoch. A null date fails here, when the URL
            // is built, not in createRequest.
            url.addParameter("date", date.getTime());
            url.addParameter("offset", offset);
            url.addParameter("count", count);
            return url;
        };
    }

    static ResponseConverter<NoticeListResponse> getResponseConverter() {
        return body -> {
            try {
                return new NoticeListResponse(body);
            } catch (Throwable t) {
                // Any parse failure is passed through ThrowableUtils.propagate and fails the
                // request.
                throw ThrowableUtils.propagate(t);
            }
        };
    }
}
