/*
 * Gson model for a recommendation reply: a base path plus a list of entries, each with an id, post
 * id, two thumbnails, a similarity value and a zip URL.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response

import com.google.gson.annotations.SerializedName
import com.pf.common.annotation.ConsultationAnnotation

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor that Gson can
 * use. Fields missing from the JSON then keep their defaults: an empty string, an empty list, or
 * -1 for id.
 */
@ConsultationAnnotation
class RecommendationList(@SerializedName(value = "base_path") val basePath: String = "",
                         val recommendations: List<Recommendation> = emptyList()) : GsonBaseResponse() {

    @ConsultationAnnotation
    data class Recommendation(val id: Int = -1,
                              @SerializedName(value = "postid")
                              val postId: String = "",
                              @SerializedName(value = "large_thumbnail")
                              val largeThumbnail: String = "",
                              val similarity: String = "",
                              @SerializedName(value = "small_thumbnail")
                              val smallThumbnail: String = "",
                              @SerializedName(value = "zip_url")
                              val zipUrl: String = "")
}
