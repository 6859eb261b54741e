/*
 * Declares the actions a SKU item can trigger: purchase, free sample, more info and the
 * beautyCircle page, each given the activity to launch from. The open* defaults for SkuItem map
 * onto these four, so an implementation only has to supply the abstract methods. The
 * SkuMetadata.Item variants instead send one of the item's stored URLs to openUrl.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

import android.app.Activity;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.SkuItem;

public interface SkuPurchaseHandler {
    void beautyCircle(Activity activity, SkuItem<?> skuItem);

    void freeSample(Activity activity, SkuItem<?> skuItem);

    void moreInfo(Activity activity, SkuItem<?> skuItem);

    void purchase(Activity activity, SkuItem<?> skuItem);

    /** The product's shop outside the app. */
    default void openExternalShop(Activity activity, SkuItem<?> skuItem) {
        // openShop falls back to purchase the same way.
        purchase(activity, skuItem);
    }

    default void openShop(Activity activity, SkuItem<?> skuItem) {
        purchase(activity, skuItem);
    }

    default void openMoreInfo(Activity activity, SkuItem<?> skuItem) {
        moreInfo(activity, skuItem);
    }

    default void openStore(Activity activity, com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata.Item item) {
        // The URL getters feed openUrl directly, and openUrl ignores a null or empty result.
        openUrl(activity, item.getStoreUrl());
    }

    default void openPurchaseLink(Activity activity, com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata.Item item) {
        openUrl(activity, item.getPurchaseInfo().getUrl());
    }

    default void openBrandLink(Activity activity, com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata.Item item) {
        openUrl(activity, item.getBrandUrl());
    }

    default void openMoreInfoLink(Activity activity, com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata.Item item) {
        openUrl(activity, item.getMoreInfoUrl());
    }

    /** Opens a link of the item in the browser (or the app that handles it). */
    static void openUrl(Activity activity, String url) {
        // A null activity or a null or empty URL returns without doing anything.
        if (activity == null || url == null || url.isEmpty()) {
            return;
        }
        try {
            // If no installed app handles the URL, startActivity throws ActivityNotFoundException;
            // it is caught and logged as a warning so the tap does not crash.
            activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException e) {
            com.pf.common.utility.Log.warn("SkuPurchaseHandler", "no app for " + url, e);
        }
    }

    /** The product's page in the beauty community. */
    default void openProductInfo(Activity activity, SkuItem<?> skuItem) {
        beautyCircle(activity, skuItem);
    }
}
