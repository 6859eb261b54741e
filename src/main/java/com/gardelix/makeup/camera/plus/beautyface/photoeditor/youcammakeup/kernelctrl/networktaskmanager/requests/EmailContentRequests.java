/*
 * Builds the request for the e-mail text of a share and hands the answer back unparsed.
 * EmailContent carries the two values sent, type and guid, and the provider reads them when it
 * runs, not when createRequest is called.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

/**
 * The e-mail text (subject and body) the server builds for a share.
 */
public final class EmailContentRequests {

    /** What the e-mail is about: its kind and the look or product it shares. */
    public static final class EmailContent {
        public final String type;
        public final String guid;

        public EmailContent(String type, String guid) {
            this.type = type;
            this.guid = guid;
        }
    }

    private EmailContentRequests() {
    }

    static UrlProvider createRequest(final EmailContent emailContent) {
        return () -> {
            UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getEmailContentUrl());
            YMKNetworkAPI.addCommonParameters(urlBuilder);
            urlBuilder.addParameter("type", emailContent.type);
            urlBuilder.addParameter("guid", emailContent.guid);
            return urlBuilder;
        };
    }

    static ResponseConverter<String> getResponseConverter() {
        // The body text is returned as it came, so whatever format the server uses reaches the
        // caller unchanged.
        return raw -> raw;
    }
}
