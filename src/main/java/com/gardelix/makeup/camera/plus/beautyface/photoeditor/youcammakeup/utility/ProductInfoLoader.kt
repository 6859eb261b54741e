/*
 * Builds the display information for one makeup item: its metadata, shown item name, product name,
 * brand and feature type. load and getSkuItemInfo both lead to SkuItemFactory.findSkuItem, which
 * looks up the SKU metadata for the beauty mode's feature type and then fills in the names. The
 * item name comes from the SKU data first; when that is empty, a mode-specific fallback supplies a
 * palette color number, a localized pattern name or a SKU value. ProductInfo.EMPTY gives callers a
 * ready-made value with blank strings.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility

import android.text.TextUtils
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.PaletteInfoDao
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.PatternInfoDao
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit
import com.pf.ymk.model.BeautyMode

object ProductInfoLoader {

    /**
     * Exposed as a static field so Java callers reach the factory directly.
     */
    @JvmField
    val factory = SkuItemFactory

    @JvmStatic
    fun getSkuItemInfo(beautyMode: BeautyMode, skuItemGuid: String): ProductInfo {
        return factory.findSkuItem(beautyMode, skuItemGuid)
    }

    /**
     * Delegates to getSkuItemInfo, so both return the same lookup result.
     */
    @JvmStatic
    fun load(beautyMode: BeautyMode, skuItemGuid: String): ProductInfo {
        return getSkuItemInfo(beautyMode, skuItemGuid)
    }

    /**
     * getMetadata and getSkuMetadata both return sku, and getName and getShadeName both return
     * itemName.
     */
    class ProductInfo(val sku: SkuMetadata, val itemName: String, val productName: String, val brandName: String, val featureType: String) {
        fun getMetadata(): SkuMetadata = sku

        fun getSkuMetadata(): SkuMetadata = sku

        /** The item's shown name. */
        fun getName(): String = itemName

        /** The shade (item) name shown under the product. */
        fun getShadeName(): String = itemName

        /** The deep-link path of the product page: its feature type. */
        fun getAppLinkPath(): String = featureType

        /**
         * A shared blank instance built on SkuManager2.PERFECT_METADATA, for callers that need a
         * ProductInfo without a lookup.
         */
        companion object {
            @JvmField
            val EMPTY = ProductInfo(SkuManager2.PERFECT_METADATA, "", "", "", "")
        }
    }

    object SkuItemFactory {
        fun findSkuItem(beautyMode: BeautyMode, skuItemGuid: String): ProductInfo {
            // The lookup is keyed by the feature type string and the item GUID, filtered by
            // SkuUnit's white list.
            val metadata = SkuManager.getDataHandle().findMetadata(beautyMode.featureType.toString(), skuItemGuid, SkuUnit.getWhiteList())

            val skuGuid = metadata.skuGuid
            // Any of these three cases keeps the metadata but leaves all four strings blank; for
            // example, a metadata skuGuid of "Perfect" gives blank names even when skuItemGuid is
            // set. Otherwise the product name comes from resolveSkuName and the brand from the
            // vendor.
            return if ("Perfect".equals(skuGuid) || TextUtils.isEmpty(skuGuid) || TextUtils.isEmpty(skuItemGuid)) {
                ProductInfo(metadata, "", "", "", "")
            } else ProductInfo(
                metadata, resolveItemName(beautyMode, skuGuid, skuItemGuid), resolveSkuName(metadata), metadata.vendor, beautyMode.featureType.toString()
            )
        }

        /**
         * Prefers the item name stored with the SKU; only a null or empty result falls back to
         * resolveSkuGuid. Example: if findItemName returns "" for a blush item, the name becomes
         * that item's palette color number.
         */
        private fun resolveItemName(beautyMode: BeautyMode, skuGuid: String, skuItemGuid: String): String {
            val itemName = SkuManager.getDataHandle().findItemName(skuGuid, skuItemGuid, SkuUnit.isWhiteListed(skuGuid))

            return if (TextUtils.isEmpty(itemName)) resolveSkuGuid(beautyMode, skuGuid, skuItemGuid) else itemName
        }

        /**
         * Picks a display string by beauty mode. Blush, skin toner, eye lines, eye lashes, eye
         * brow, lipstick and hair dye use the palette color number. Hair band, eye wear, necklace,
         * earrings, hat and wig use the localized pattern name. Face contour, eye shadow, eye
         * contact and every other mode use the SKU value.
         */
        private fun resolveSkuGuid(beautyMode: BeautyMode, skuGuid: String, skuItemGuid: String): String {
            return when (beautyMode) {
                BeautyMode.BLUSH -> resolveColorNumber(skuItemGuid)
                BeautyMode.SKIN_TONER -> resolveColorNumber(skuItemGuid)
                BeautyMode.FACE_CONTOUR -> SkuManager.getDataHandle().findSkuValue(skuGuid, skuItemGuid, SkuUnit.isWhiteListed(skuGuid))
                BeautyMode.EYE_LINES -> resolveColorNumber(skuItemGuid)
                BeautyMode.EYE_SHADOW -> SkuManager.getDataHandle().findSkuValue(skuGuid, skuItemGuid, SkuUnit.isWhiteListed(skuGuid))
                BeautyMode.EYE_LASHES -> resolveColorNumber(skuItemGuid)
                BeautyMode.EYE_BROW -> resolveColorNumber(skuItemGuid)
                BeautyMode.EYE_CONTACT -> SkuManager.getDataHandle().findSkuValue(skuGuid, skuItemGuid, SkuUnit.isWhiteListed(skuGuid))
                BeautyMode.HAIR_BAND -> resolveLocalizedName(skuItemGuid)
                BeautyMode.LIP_STICK -> resolveColorNumber(skuItemGuid)
                BeautyMode.HAIR_DYE -> resolveColorNumber(skuItemGuid)
                BeautyMode.EYE_WEAR -> resolveLocalizedName(skuItemGuid)
                BeautyMode.NECKLACE -> resolveLocalizedName(skuItemGuid)
                BeautyMode.EARRINGS -> resolveLocalizedName(skuItemGuid)
                BeautyMode.HAT -> resolveLocalizedName(skuItemGuid)
                BeautyMode.WIG -> resolveLocalizedName(skuItemGuid)
                else -> SkuManager.getDataHandle().findSkuValue(skuGuid, skuItemGuid, SkuUnit.isWhiteListed(skuGuid))
            }
        }

        /**
         * Uses the long name and falls back to the short name only when the long name is null or
         * empty.
         */
        private fun resolveSkuName(metadata: SkuMetadata): String {
            var skuName = metadata.longName
            if (TextUtils.isEmpty(skuName)) {
                skuName = metadata.name
            }
            return skuName
        }

        /**
         * Returns "" when no palette row exists for the item GUID, so a missing row yields a blank
         * name rather than an error.
         */
        private fun resolveColorNumber(skuItemGuid: String): String {
            val paletteInfo = PaletteInfoDao.Queries.findPaletteInfo(YmkDatabase.readableDatabase(), skuItemGuid)
            return if (paletteInfo == null) "" else paletteInfo.colorNumber
        }

        /**
         * Returns "" when no pattern row exists; otherwise the stored name is wrapped in
         * LocalizedText and its localeText is returned.
         */
        private fun resolveLocalizedName(skuItemGuid: String): String {
            val patternInfo = PatternInfoDao.Queries.findPatternInfo(YmkDatabase.readableDatabase(), skuItemGuid)
            return if (patternInfo != null) PanelDataCenter.LocalizedText(patternInfo.name).localeText else ""
        }
    }
}
