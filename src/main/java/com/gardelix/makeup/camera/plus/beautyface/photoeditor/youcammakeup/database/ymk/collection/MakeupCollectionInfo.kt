/*
 * Holds one MakeupCollection row and converts it to ContentValues for inserts and updates, storing
 * isRead as 1 or 0.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.collection

import android.content.ContentValues

class MakeupCollectionInfo(
    val collectionGUID: String,
    val collectionMeta: String,
    val isRead: Boolean
) {

    /**
     * Builds a fresh ContentValues on every access.
     */
    val contentValues: ContentValues
        get() {
            val values = ContentValues()
            values.put("CollectionGUID", collectionGUID)
            values.put("CollectionMeta", collectionMeta)
            values.put("is_read", if (isRead) 1 else 0)
            return values
        }
}
