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
}
