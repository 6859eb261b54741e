/*
 * Reports the outcome of a foundation shade match as a version-3 analytics event. Callers create a
 * Builder with an Operation and fill it through the setters or through addMatchedProduct, then
 * call send. addMatchedProduct asks ShadeFinderUtils which shade categories an item belongs to
 * within a SKU and routes the item's guid to the matching setter. send flattens the builder state
 * into the params map and leaves out any item guid that is still empty. The init block then merges
 * that map into the event.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry

import android.text.TextUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ShadeFinderUtils
import com.pf.common.utility.Log

class YMKShadeFinderMatchedEvent private constructor(builder: Builder) :
    AnalyticsEvent("YMK_ShadeFinder_Matched", "3") {

    /**
     * Each constant carries the exact string that putOperationInto writes under the operation key.
     */
    enum class Operation(private val value: String) {
        MATCHED_SHOW("matched_show"),
        NO_MATCHED_SHOW("no_matched_show");

        fun putOperationInto(params: MutableMap<String?, String?>) {
            params["operation"] = value
        }
    }

    class Builder internal constructor(private val operation: Operation) {
        val params: MutableMap<String?, String?> = HashMap()
        private var shadeMatchedNum = 0
        /**
         * An empty string means not set. send still writes skintone_color_code when it is empty,
         * but it drops empty item guids.
         */
        private var skintoneColorCode = ""
        private var coolerItemGuid = ""
        private var lighterItemGuid = ""
        private var recommendedItemGuid = ""
        private var darkerItemGuid = ""
        private var warmerItemGuid = ""

        fun setShadeMatchedNum(shadeMatchedNum: Int): Builder {
            this.shadeMatchedNum = shadeMatchedNum
            return this
        }

        fun setSkintoneColorCode(skintoneColorCode: String): Builder {
            this.skintoneColorCode = skintoneColorCode
            return this
        }

        fun setCoolerItemGuid(coolerItemGuid: String): Builder {
            this.coolerItemGuid = coolerItemGuid
            return this
        }

        fun setLighterItemGuid(lighterItemGuid: String): Builder {
            this.lighterItemGuid = lighterItemGuid
            return this
        }

        fun setRecommendedItemGuid(recommendedItemGuid: String): Builder {
            this.recommendedItemGuid = recommendedItemGuid
            return this
        }

        fun setDarkerItemGuid(darkerItemGuid: String): Builder {
            this.darkerItemGuid = darkerItemGuid
            return this
        }

        fun setWarmerItemGuid(warmerItemGuid: String): Builder {
            this.warmerItemGuid = warmerItemGuid
            return this
        }

        /**
         * Each call writes into the same params map and fires a new event, so calling send twice
         * sends the same values again.
         */
        fun send() {
            operation.putOperationInto(params)
            params["feature"] = "foundation"
            params["shade_matched_num"] = shadeMatchedNum.toString()
            params["skintone_color_code"] = skintoneColorCode
            // TextUtils.isEmpty treats an empty guid as missing. For example, a builder with only
            // the recommended guid set sends recommended_item_guid and none of the other four guid
            // keys.
            if (!TextUtils.isEmpty(coolerItemGuid)) {
                params["cooler_item_guid"] = coolerItemGuid
            }
            if (!TextUtils.isEmpty(lighterItemGuid)) {
                params["lighter_item_guid"] = lighterItemGuid
            }
            if (!TextUtils.isEmpty(recommendedItemGuid)) {
                params["recommended_item_guid"] = recommendedItemGuid
            }
            if (!TextUtils.isEmpty(darkerItemGuid)) {
                params["darker_item_guid"] = darkerItemGuid
            }
            if (!TextUtils.isEmpty(warmerItemGuid)) {
                params["warmer_item_guid"] = warmerItemGuid
            }
            val event = YMKShadeFinderMatchedEvent(this)
            event.send()
        }

    }

    companion object {
        /** Puts the item's guid under each shade category the shade finder gave it in this SKU. */
        fun addMatchedProduct(builder: Builder, skuGuid: String, itemGuid: String) {
            // An item tagged both BEST_MATCH and LIGHTER is recorded under both keys. If several
            // items share one category, the last call wins because each setter overwrites.
            for (category in ShadeFinderUtils.getSkuCategories(skuGuid, itemGuid)) {
                applyItemGuid(builder, category, itemGuid)
            }
        }

        /**
         * Maps one category to its builder setter. Any category outside the five handled ones only
         * logs and leaves the builder unchanged.
         */
        fun applyItemGuid(
            builder: Builder,
            shadeFinderCategory: ShadeFinderUtils.ShadeFinderCategory,
            skuItemGuid: String
        ) {
            when (shadeFinderCategory) {
                ShadeFinderUtils.ShadeFinderCategory.COOLER -> builder.setCoolerItemGuid(skuItemGuid)

                ShadeFinderUtils.ShadeFinderCategory.LIGHTER -> builder.setLighterItemGuid(skuItemGuid)

                ShadeFinderUtils.ShadeFinderCategory.BEST_MATCH -> builder.setRecommendedItemGuid(
                    skuItemGuid
                )

                ShadeFinderUtils.ShadeFinderCategory.DARKER -> builder.setDarkerItemGuid(skuItemGuid)

                ShadeFinderUtils.ShadeFinderCategory.WARMER -> builder.setWarmerItemGuid(skuItemGuid)

                else -> Log.info(
                    "YMKShadeFinderMatchedEvent",
                    "no matched category"
                )
            }
        }
    }

    init {
        val map = createParams()
        map.putAll(builder.params)
        setParams(map)
    }
}
