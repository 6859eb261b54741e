/*
 * Reports a subscription popup outcome as a version-2 analytics event. It attaches the popup
 * source last stored by recordSource, which is static state shared by every builder.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry

class PopupSubscribeEvent(builder: Builder) :
    AnalyticsEvent("YMK_Popup_Subscribe", "2") {
    init {
        val map = createParams()
        map.putAll(builder.params)
        setParams(map)
    }

    class Builder(private val purchaseSuccess: String, private val purchaseId: String?) {
        val params: MutableMap<String?, String?> = HashMap()
        fun send() {
            params["purchase_success"] = purchaseSuccess
            params["purchase_id"] = purchaseId
            params["source"] = popupSource
            val event = PopupSubscribeEvent(this)
            event.send()
        }
    }

    companion object {
        /**
         * Stays null until recordSource is called, then keeps the last value for every later send.
         */
        private var popupSource: String? = null

        @JvmStatic
        fun recordSource(source: String) {
            popupSource = source
        }
    }
}
