/*
 * Answers lookups about skus and their items. It reads metadata from SkuManager and compares it
 * against the built-in and no-sku placeholders of SkuManager2. The two static tests look only at
 * the metadata they are given. The instance methods are reached through the single shared
 * instance.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Item lookups over the ready skus of the current consultation key.
 */
public final class SkuHelper {
    private static final SkuHelper INSTANCE = new SkuHelper();

    private SkuHelper() {
    }

    public static SkuHelper getInstance() {
        return INSTANCE;
    }

    /** The built-in ("Perfect") sku that the app's own palettes belong to. */
    public static boolean isBuiltinSku(SkuMetadata sku) {
        // Matches by identity first, then by guid, so a separate object that has the built-in guid
        // also counts. Null is never built-in.
        return sku == SkuManager2.PERFECT_METADATA
                || (sku != null && SkuManager2.PERFECT_METADATA.getGuid().equals(sku.getGuid()));
    }

    /** No sku chosen: no metadata, an empty guid or the no-sku placeholder. */
    public static boolean isDefaultSku(SkuMetadata sku) {
        return sku == null || sku == SkuManager2.NO_SKU_METADATA || TextUtils.isEmpty(sku.getGuid())
                || SkuManager2.NO_SKU_METADATA.getGuid().equals(sku.getGuid());
    }

    /** The item guids of a ready sku, in their order; empty when the sku is not ready. */
    public List<String> getItemGuids(String skuGuid) {
        List<String> guids = new ArrayList<>();
        SkuMetadata metadata = SkuManager.getInstance().getSkuMetadata(skuGuid);
        // Compared by identity only, unlike isBuiltinSku, so a copy with the built-in guid goes on
        // to the item loop.
        if (metadata == SkuManager2.PERFECT_METADATA) {
            return guids;
        }
        for (SkuMetadata.Item item : metadata.getItems()) {
            guids.add(item.getItemGuid());
        }
        return guids;
    }

    /** True when the item belongs only to skus of the type that are flagged deleted. */
    public boolean isItemHidden(String type, String itemGuid) {
        // Stays false when the item appears in no sku of the type, so an unknown item counts as
        // shown.
        boolean inDeleted = false;
        for (SkuMetadata metadata : SkuManager.getInstance().getSkusByType(type)) {
            for (SkuMetadata.Item item : metadata.getItems()) {
                if (TextUtils.equals(itemGuid, item.getItemGuid())) {
                    // Any non-deleted sku that lists the item ends the search with false. For
                    // example, an item in deleted sku A and live sku B is shown, while an item
                    // only in deleted A is hidden.
                    if (!metadata.isDeleted()) {
                        return false;
                    }
                    inDeleted = true;
                }
            }
        }
        return inDeleted;
    }
}
