/*
 * Immutable holder of a single SKU item guid.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset;

/** A SKU item that belongs to a SKU set. */
public class SkuItemRecord {
    private final String guid;

    public SkuItemRecord(String guid) {
        this.guid = guid;
    }

    public String getGuid() {
        return guid;
    }
}
