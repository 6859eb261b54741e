/*
 * Sends an analytics event whose name and parameters both come from one caller-supplied map.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry

class GenericEvent private constructor(builder: Builder) :
    AnalyticsEvent(builder.eventMap["event_name"]) {

    class Builder internal constructor(val eventMap: MutableMap<String?, String?>) {
        fun send() {
            val event = GenericEvent(this)
            event.send()
        }
    }

    companion object {}

    init {
        //pop out event name when construct
        builder.eventMap.remove("event_name")
        // The entry was removed from the caller's own map, so a second send with the same builder
        // would find no event_name.
        addParams(builder.eventMap)
    }
}
