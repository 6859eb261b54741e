/*
 * Holds one collection sub-item row, with every field defaulting to an empty string. It converts
 * all seven fields to ContentValues keyed by column name, and its two private fields can be
 * reached only through contentValues.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection

import android.content.ContentValues

class MakeupCollectionSubItemInfo(
    val collectionGUID: String = "",
    val apiType: String = "",
    val type: String = "",
    val GUID: String = "",
    val skuGUID: String = "",
    private val skuItemGUID: String = "",
    private val collectionSubItemMeta: String = ""
) {

    /**
     * A new ContentValues is built on each access, so callers may modify it without affecting this
     * object.
     */
    val contentValues: ContentValues
        get() {
            val values = ContentValues()
            values.put("CollectionGUID", collectionGUID)
            values.put("ApiType", apiType)
            values.put("Type", type)
            values.put("GUID", GUID)
            values.put("SkuGUID", skuGUID)
            values.put("SkuItemGUID", skuItemGUID)
            values.put("CollectionSubItemMeta", collectionSubItemMeta)
            return values
        }

    companion object {
        // Shared instance whose fields are all empty
        val empty = MakeupCollectionSubItemInfo()
    }
}
