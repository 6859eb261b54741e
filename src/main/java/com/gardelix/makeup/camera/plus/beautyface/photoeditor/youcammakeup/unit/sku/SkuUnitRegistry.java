/*
 * Maps SKU metadata, keyed by its guid, to a pair of items (a Pattern2 and a Palette) so they can
 * be looked up again for the same metadata.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;

import java.util.HashMap;
import java.util.Map;

final class SkuUnitRegistry {
    private final Map<String, SkuUnitEntry> entries = new HashMap<>();

    void register(final SkuMetadata metadata, final SkuUnitEntry entry) {
        // A later register call with the same guid replaces the earlier entry.
        entries.put(metadata.getGuid(), entry);
    }

    boolean isRegistered(final SkuMetadata metadata) {
        // Returns false both for an unknown guid and for a guid registered with a null entry.
        return entries.get(metadata.getGuid()) != null;
    }

    SkuUnit.Pattern2 getPrimaryItem(final SkuMetadata metadata) {
        final SkuUnitEntry entry = entries.get(metadata.getGuid());
        // Returns null when the guid is unknown; a registered entry may also hold a null item.
        return entry != null ? entry.primary : null;
    }

    SkuUnit.Palette getSecondaryItem(final SkuMetadata metadata) {
        final SkuUnitEntry entry = entries.get(metadata.getGuid());
        return entry != null ? entry.secondary : null;
    }

    void clear() {
        entries.clear();
    }

    static class SkuUnitEntry {
        SkuUnit.Pattern2 primary;
        SkuUnit.Palette secondary;

        SkuUnitEntry(SkuUnit.Pattern2 primary, SkuUnit.Palette secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }
    }
}
