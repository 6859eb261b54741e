/*
 * Builds the store lookup call. The provider adds the given store id to the store URL, and the
 * parser reads the reply as a DeviceInfoResponse through the shared Gson instance. The static
 * createRequest and createParser simply forward to the Factory held in the factory field.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests

import com.google.gson.reflect.TypeToken
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.DeviceInfoResponse
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse
import com.pf.common.network.UrlProvider
import com.pf.common.network.ResponseConverter
import com.pf.common.utility.UrlBuilder

object StoreRequest {

    @JvmField
    val factory = Factory()

    class Factory {
        fun createRequest(storeId: String): UrlProvider {
            return StoreTask(storeId)
        }

        fun createParser(): ResponseConverter<DeviceInfoResponse> {
            return ResponseConverter.GsonConverter(GsonBaseResponse.gson, StoreResponseType())
        }

        private class StoreTask(private val storeId: String) : UrlProvider {
            /**
             * No try/catch wraps these calls, so any exception from YMKNetworkAPI or UrlBuilder
             * reaches the caller unchanged.
             */
            override fun get(): UrlBuilder {
                val urlBuilder = UrlBuilder(YMKNetworkAPI.getStoreUrl())
                urlBuilder.addParameter("storeId", storeId)
                return urlBuilder
            }
        }

        // The TypeToken keeps the generic DeviceInfoResponse type, so Gson can deserialize the response into
        // it.
        class StoreResponseType : TypeToken<DeviceInfoResponse>()
    }

    @JvmStatic
    fun createRequest(storeId: String): UrlProvider {
        return factory.createRequest(storeId)
    }

    @JvmStatic
    fun createParser(): ResponseConverter<DeviceInfoResponse> {
        return factory.createParser()
    }

}
