/*
 * Builds the request URL for the server timestamp endpoint and the converter that parses its reply
 * into a TimestampResponse. Callers read timestampRequest for the URL and timestampTask to parse
 * the response. The URL comes from YMKNetworkAPI and is logged each time it is built.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests

import com.google.gson.reflect.TypeToken
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.TimestampResponse
import com.pf.common.network.UrlProvider
import com.pf.common.network.ResponseConverter
import com.pf.common.utility.Log
import com.pf.common.utility.UrlBuilder

class ServerTimestampRequests {

    companion object Factory {

        // Captures the generic response type for Gson deserialization.
        class TimestampTypeToken : TypeToken<TimestampResponse>()

        @JvmStatic
        val timestampRequest: UrlProvider
            get() = TimestampRequestProvider.INSTANCE

        /**
         * A new GsonConverter is built on every read of this property. It uses the shared
         * GsonBaseResponse.gson and the token above, so results parse as TimestampResponse.
         */
        @JvmStatic
        val timestampTask: ResponseConverter<TimestampResponse>
            get() = ResponseConverter.GsonConverter(GsonBaseResponse.gson, TimestampTypeToken())

        private class TimestampRequestProvider private constructor() : UrlProvider {
            // Builds a fresh UrlBuilder on every call, so a change to the endpoint URL takes
            // effect on the next request.
            override fun get(): UrlBuilder {
                val urlBuilder = UrlBuilder(YMKNetworkAPI.getServerTimestampUrl())
                Log.debug("GetServerTimestamp", "GetServerTimestamp request url: " + urlBuilder.build())
                return urlBuilder
            }

            companion object {

                /**
                 * The constructor is private, so this is the only instance, and timestampRequest
                 * always returns it.
                 */
                val INSTANCE = TimestampRequestProvider()
            }
        }
    }
}
