/*
 * Builds a send-message request from a sender, a collection of receivers, a subject and a body,
 * plus a converter for its reply. The URL carries only these four values on the send-message
 * endpoint, with no common parameters, and is built when the provider's get() runs. The reply is
 * parsed with the shared GsonHolder instance into an untyped Object, so callers get Gson's generic
 * maps, lists, strings and numbers instead of a response class.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.IdUtils;
import com.pf.common.gson.GsonHolder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;

public final class MessageSendRequest {

    public static UrlProvider createMessageRequest(String sender, Collection<String> receivers, String subject, String text) {
        return () -> {
            return buildMessageRequest(sender, receivers, subject, text);
        };
    }

    private static UrlBuilder buildMessageRequest(String sender, Collection<String> receivers, String subject, String text) {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getSendMessageUrl());
        urlBuilder.addParameter("sender", sender);
        // IdUtils.join turns all the receivers into one parameter value.
        urlBuilder.addParameter("receviers", IdUtils.join(receivers));
        urlBuilder.addParameter("subject", subject);
        urlBuilder.addParameter("text", text);
        return urlBuilder;
    }

    public static ResponseConverter<Object> createMessageConverter() {
        return new ResponseConverter.GsonConverter<Object>(GsonHolder.GSON, new TypeToken<Object>() {});
    }
}
