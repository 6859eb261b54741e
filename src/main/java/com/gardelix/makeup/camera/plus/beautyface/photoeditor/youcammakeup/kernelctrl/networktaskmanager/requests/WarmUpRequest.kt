/*
 * Supplies the WarmUp call: a bare request to the warm-up URL with no parameters and no response
 * parser. The factory returns the single WarmUpTask object, so every createRequest call gives the
 * same provider. That provider builds a new UrlBuilder and logs its URL on each get().
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.pf.common.network.UrlProvider
import com.pf.common.utility.Log
import com.pf.common.utility.UrlBuilder

object WarmUpRequest {

    private var requestName = "WarmUp"

    @JvmStatic
    fun getRequestName(): String {
        return requestName
    }

    @JvmField
    val factory = Factory()

    class Factory {
        fun createRequest(): UrlProvider {
            return WarmUpTask
        }
    }

    private object WarmUpTask : UrlProvider {
        override fun get(): UrlBuilder {
            val urlBuilder = UrlBuilder(YMKNetworkAPI.getWarmUpUrl())

            Log.debug(WarmUpRequest.getRequestName(), "WarmUp request url: " + urlBuilder.build())
            return urlBuilder
        }
    }

    @JvmStatic
    fun createRequest(): UrlProvider {
        return factory.createRequest()
    }

}
