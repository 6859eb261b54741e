package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

import android.app.Activity;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.SkuItem;

/**
 * Actions behind the four buttons of a SKU item; each receives the activity to launch from and the
 * tapped item.
 */
public interface SkuPurchaseHandler {
    void beautyCircle(Activity activity, SkuItem<?> skuItem);

    void freeSample(Activity activity, SkuItem<?> skuItem);

    void moreInfo(Activity activity, SkuItem<?> skuItem);

    void purchase(Activity activity, SkuItem<?> skuItem);

    /** The product's shop outside the app. */
    default void openExternalShop(Activity activity, SkuItem<?> skuItem) {
        purchase(activity, skuItem);
    }

    default void openShop(Activity activity, SkuItem<?> skuItem) {
        purchase(activity, skuItem);
    }

    default void openMoreInfo(Activity activity, SkuItem<?> skuItem) {
        moreInfo(activity, skuItem);
    }

    /** The product's page in the beauty community. */
    default void openProductInfo(Activity activity, SkuItem<?> skuItem) {
        beautyCircle(activity, skuItem);
    }
}
