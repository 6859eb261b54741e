/*
 * Prepares the UploadForAIBA multipart upload, which sends an image file and reads back a
 * RecommendationList. Each time get() runs, the provider fetches ttl and region from the current
 * consultation brand and attaches the file bytes. It then signs the file name, the caller-supplied
 * timestamp, the region and the ttl through S3UploadRequests.md5Signature, alongside the values it
 * sends. createRequest and createParser forward to the shared Factory.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests

import android.text.TextUtils
import com.pf.common.utility.ThrowableUtils
import com.google.gson.reflect.TypeToken
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendationList
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit
import com.pf.common.network.UrlProvider
import com.pf.common.network.ResponseConverter
import com.pf.common.utility.Log
import com.pf.common.utility.UrlBuilder
import org.apache.commons.io.FileUtils
import java.io.File
import java.util.Objects

object UploadForAiBaRequest {

    private var requestName = "UploadForAIBA"

    @JvmStatic
    fun getRequestName(): String {
        return requestName
    }

    @JvmField
    val factory = Factory()

    class Factory {
        fun createRequest(file: File, timestamp: Long): UrlProvider {
            return UploadForAiBaTask(file, timestamp)
        }

        fun createParser(): ResponseConverter<RecommendationList> {
            return ResponseConverter.GsonConverter(GsonBaseResponse.gson, UploadForAiBaResponseType())
        }

        private class UploadForAiBaTask(private val file: File, private val timestamp: Long) : UrlProvider {
            override fun get(): UrlBuilder {
                // Both values come from the brand that is current when get() runs, not when the
                // request was created.
                val ttl = ConsultationModeUnit.getCurrentBrand().getTtl()
                val region = ConsultationModeUnit.getCurrentBrand().getRegion()

                val urlBuilder = UrlBuilder(YMKNetworkAPI.getUploadForAiBaUrl())
                urlBuilder.setContentType("multipart/form-data")
                try {
                    // The whole file is read into memory before it is added as the part named
                    // file; a missing or unreadable file fails here and is rethrown below.
                    val bytes = FileUtils.readFileToByteArray(file)
                    urlBuilder.addFile("file", bytes, "application/octet-stream", file.name)
                    urlBuilder.addParameter("ttl", ttl)
                    // region is sent only when it is non-empty, yet it is always passed to the
                    // signature.
                    if (!TextUtils.isEmpty(region)) {
                        urlBuilder.addParameter("region", region)
                    }
                    // The signature and the timestamp parameter take the same value; with
                    // timestamp = 12345, both carry the string 12345.
                    urlBuilder.addParameter(
                        "signature",
                        S3UploadRequests.md5Signature(
                            file.name,
                            timestamp.toString(),
                            region,
                            ttl.toString()
                        )
                    )
                    urlBuilder.addParameter("timestamp", timestamp)
                } catch (e: Throwable) {
                    // Failures while reading the file or adding parts are rethrown through
                    // ThrowableUtils.propagate instead of returning a partial request.
                    throw Objects.requireNonNull(ThrowableUtils.propagate(e))
                }

                Log.debug(UploadForAiBaRequest.getRequestName(), "UploadForAIBA request url: " + urlBuilder.build())
                return urlBuilder
            }
        }

        class UploadForAiBaResponseType : TypeToken<RecommendationList>()
    }

    @JvmStatic
    fun createRequest(file: File, timestamp: Long): UrlProvider {
        return factory.createRequest(file, timestamp)
    }

    @JvmStatic
    fun createParser(): ResponseConverter<RecommendationList> {
        return factory.createParser()
    }

}
