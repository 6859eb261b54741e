/*
 * Prepares the UploadForAI multipart upload of an image file, with the reply read as a
 * BrandResponseMapper. Every call to get() creates a fresh nonce from S3UploadRequests. That nonce
 * goes both into the md5 signature over file name, nonce, region and ttl and into the nonce
 * parameter, so two get() calls on one provider produce different signatures. ttl and region are
 * read from the current consultation brand when get() runs.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests

import android.text.TextUtils
import com.pf.common.utility.ThrowableUtils
import com.google.gson.reflect.TypeToken
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandResponseMapper
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit
import com.pf.common.network.UrlProvider
import com.pf.common.network.ResponseConverter
import com.pf.common.utility.Log
import com.pf.common.utility.UrlBuilder
import org.apache.commons.io.FileUtils
import java.io.File
import java.util.Objects

object UploadForAiRequest {

    private var requestName = "UploadForAI"

    @JvmStatic
    fun getRequestName(): String {
        return requestName
    }

    @JvmField
    val factory = Factory()

    class Factory {
        fun createRequest(file: File): UrlProvider {
            return UploadForAiTask(file)
        }

        fun createParser(): ResponseConverter<BrandResponseMapper> {
            return ResponseConverter.GsonConverter(GsonBaseResponse.gson, UploadForAiResponseType())
        }

        private class UploadForAiTask(private val file: File) : UrlProvider {
            override fun get(): UrlBuilder {
                val ttl = ConsultationModeUnit.getCurrentBrand().getTtl()
                val region = ConsultationModeUnit.getCurrentBrand().getRegion()

                val urlBuilder = UrlBuilder(YMKNetworkAPI.getUploadForAiUrl())
                urlBuilder.setContentType("multipart/form-data")
                // The nonce is generated outside the try block, so a failure here is not wrapped
                // by ThrowableUtils.propagate.
                val nonce = S3UploadRequests.generateNonce()
                try {
                    // The whole file is loaded into memory; a missing or unreadable file throws
                    // here and is rethrown below.
                    val bytes = FileUtils.readFileToByteArray(file)
                    urlBuilder.addFile("file", bytes, "application/octet-stream", file.name)
                    urlBuilder.addParameter("ttl", ttl)
                    // region is added only when it is non-empty, but it always goes into the
                    // signature.
                    if (!TextUtils.isEmpty(region)) {
                        urlBuilder.addParameter("region", region)
                    }
                    urlBuilder.addParameter(
                        "signature",
                        S3UploadRequests.md5Signature(file.name, nonce, region, ttl.toString())
                    )
                    // The nonce sent must be the one that was signed, so this reuses the value
                    // from above instead of generating another.
                    urlBuilder.addParameter("nonce", nonce)
                } catch (e: Throwable) {
                    throw Objects.requireNonNull(ThrowableUtils.propagate(e))
                }

                Log.debug(UploadForAiRequest.getRequestName(), "UploadForAI request url: " + urlBuilder.build())
                return urlBuilder
            }
        }

        // Keeps the generic BrandResponseMapper type available to Gson at runtime.
        class UploadForAiResponseType : TypeToken<BrandResponseMapper>()
    }

    @JvmStatic
    fun createRequest(file: File): UrlProvider {
        return factory.createRequest(file)
    }

    @JvmStatic
    fun createParser(): ResponseConverter<BrandResponseMapper> {
        return factory.createParser()
    }

}
