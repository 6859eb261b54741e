/*
 * Forwards the white-list check for a SKU GUID to SkuUnit.isWhiteListed.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

/** The SKU white list of the consultation (quick launch) mode. */
public final class SkuWhiteList {
    private SkuWhiteList() {
    }

    public static boolean isInWhiteList(String skuGuid) {
        return SkuUnit.isWhiteListed(skuGuid);
    }
}
