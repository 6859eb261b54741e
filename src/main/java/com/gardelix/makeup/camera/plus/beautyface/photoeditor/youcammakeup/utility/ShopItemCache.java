/*
 * Exposes one shared instance that turns the shop items held by CloudLookManager into a set of
 * their GUIDs on each request.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop.CloudLookManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop.ShopItem;

import java.util.HashSet;
import java.util.Set;

/**
 * The ids of the items the shop promotes, from the shop list the cloud look manager holds.
 */
public final class ShopItemCache {

    private static final ShopItemCache INSTANCE = new ShopItemCache();

    private ShopItemCache() {
    }

    public static ShopItemCache getInstance() {
        return INSTANCE;
    }

    /** The guids of the shop items known now; empty before the shop list has loaded. */
    public Set<String> getItemIds() {
        // A new set on every call, so callers may change it freely; items sharing a GUID collapse
        // into one entry.
        Set<String> ids = new HashSet<>();
        for (ShopItem item : CloudLookManager.getShopItems()) {
            ids.add(item.getGuid());
        }
        return ids;
    }
}
