/*
 * Reports a face detection in the live-camera shade finder as a version-2 analytics event. The
 * builder collects the detection time and the match flag, and send writes them into its map and
 * fires the event.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry

class ShadeFinderLivecamEvent private constructor(builder: Builder) :
    AnalyticsEvent("YMK_ShadeFinder_Livecam", "2") {

    class Builder {
        private var detectedTime = 0
        private var matchedShade = false
        val params: MutableMap<String?, String?> = HashMap()

        fun setDetectedTime(detectedTime: Int): Builder {
            this.detectedTime = detectedTime
            return this
        }

        fun setMatchedShade(matchedShade: Boolean): Builder {
            this.matchedShade = matchedShade
            return this
        }

        fun send() {
            params["operation"] = "face_detected"
            params["detected_time"] = detectedTime.toString()
            params["matched_shade"] = booleanToString(matchedShade)
            val event = ShadeFinderLivecamEvent(this)
            event.send()
        }

    }

    companion object {}

    /**
     * Builder keys are put after the map from createParams, so on a clash the builder's value
     * wins.
     */
    init {
        val map = createParams()
        map.putAll(builder.params)
        setParams(map)
    }
}
