/*
 * Immutable pair of a SKU guid and a SKU item guid. getGuid and getSkuGuid return the same SKU
 * guid, and getItemGuid and getSkuItemGuid return the same item guid.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset;

/** A product of a SKU set: the SKU and SKU item it is. */
public class SkuSetProduct {
    private final String skuGuid;
    private final String itemGuid;

    public SkuSetProduct(String skuGuid, String itemGuid) {
        this.skuGuid = skuGuid;
        this.itemGuid = itemGuid;
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    /** The product's SKU guid, which its metadata is looked up by. */
    public String getGuid() {
        return skuGuid;
    }

    public String getItemGuid() {
        return itemGuid;
    }

    public String getSkuItemGuid() {
        return itemGuid;
    }
}
