/*
 * Describes the GetAIRecommendProducts call. A URL provider attaches a photo URL and the current
 * brand to the AI recommendation endpoint, and a Gson converter turns the reply into
 * RecommendResponses. Callers use the static createRequest and createParser, which forward to the
 * shared Factory instance. The provider reads its parameter values only when get() is invoked, not
 * when it is created.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests

import com.pf.common.utility.ThrowableUtils
import com.google.gson.reflect.TypeToken
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendResponses
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit
import com.pf.common.network.UrlProvider
import com.pf.common.network.ResponseConverter
import com.pf.common.utility.Log
import com.pf.common.utility.UrlBuilder
import java.util.Objects

object AiRecommendRequest {

    private var requestName = "GetAIRecommendProducts"

    @JvmStatic
    fun getRequestName(): String {
        return requestName
    }

    private var uploadOption = "take_photo"

    @JvmStatic
    fun getUploadOption(): String {
        return uploadOption
    }

    /**
     * Exposed as a plain static field for Java callers; the static methods at the end of the
     * object forward to it.
     */
    @JvmField
    val factory = Factory()

    class Factory {
        fun createRequest(imageUrl: String, mainColorEyeshadow: Boolean): UrlProvider {
            return AiRecommendTask(imageUrl, mainColorEyeshadow)
        }

        fun createParser(): ResponseConverter<RecommendResponses> {
            return ResponseConverter.GsonConverter(GsonBaseResponse.gson, AiRecommendResponseType())
        }

        private class AiRecommendTask(
            private val imageUrl: String,
            private val mainColorEyeshadow: Boolean
        ) : UrlProvider {
            override fun get(): UrlBuilder {
                val urlBuilder = UrlBuilder(YMKNetworkAPI.getAiRecommendProductsUrl())
                try {
                    urlBuilder.addParameter("imageUrl", imageUrl)
                    // The brand id is read from ConsultationModeUnit at this point, so a brand
                    // change between createRequest and get() shows up in the URL.
                    urlBuilder.addParameter("brandId", ConsultationModeUnit.getCurrentBrand().getBrandId())
                    // upload_option and redis are fixed values, while the flag is sent as text;
                    // for example, mainColorEyeshadow = false adds maincoloreyeshadow=false.
                    urlBuilder.addParameter("upload_option", AiRecommendRequest.getUploadOption())
                    urlBuilder.addParameter("redis", true.toString())
                    urlBuilder.addParameter(
                        "maincoloreyeshadow",
                        mainColorEyeshadow.toString(),
                    )
                } catch (e: Throwable) {
                    // Any failure while adding parameters is rethrown through
                    // ThrowableUtils.propagate, so get() never returns a partly built URL.
                    throw Objects.requireNonNull(ThrowableUtils.propagate(e))
                }

                // build() is called here only to log the full URL; the builder itself is returned
                // for the caller to send.
                Log.debug(AiRecommendRequest.getRequestName(), "GetAIRecommendProducts request url: " + urlBuilder.build())
                return urlBuilder
            }
        }

        // Keeps the generic RecommendResponses type available to Gson at runtime.
        class AiRecommendResponseType : TypeToken<RecommendResponses>()
    }

    @JvmStatic
    fun createRequest(imageUrl: String, mainColorEyeshadow: Boolean): UrlProvider {
        return factory.createRequest(imageUrl, mainColorEyeshadow)
    }

    @JvmStatic
    fun createParser(): ResponseConverter<RecommendResponses> {
        return factory.createParser()
    }

}
