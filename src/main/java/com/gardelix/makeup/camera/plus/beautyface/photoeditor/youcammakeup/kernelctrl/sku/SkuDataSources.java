/*
 * Declares the read interface the sku managers use to reach ready skus, implemented here by
 * SkuCacheManager's partitions; lookups by guid, by guid with sub guid, and listings by type and
 * sub type.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.pf.ymk.model.ItemSubType;

import java.util.Collection;
import java.util.List;

/**
 * Where a {@link SkuManager} reads its skus from.
 */
public final class SkuDataSources {
    private SkuDataSources() {
    }

    /**
     * The metadata methods answer a miss with PERFECT_METADATA instead of null, while getSkuInfo
     * answers it with null.
     */
    public interface DataSource {
        /**
         * The ready sku, or null when it is unknown or hidden. With preferNetwork a sku that is not
         * in memory is looked up in the stored metadata.
         */
        SkuInfo getSkuInfo(String guid, boolean preferNetwork);

        /** The metadata of the ready sku, or {@link SkuManager2#PERFECT_METADATA} when none. */
        SkuMetadata getSkuMetadata(String guid, boolean preferNetwork);

        /**
         * The sku with the guid when it holds the sub guid; otherwise the first ready sku that
         * holds the sub guid and is visible or listed in assetPacks; {@link SkuManager2#PERFECT_METADATA}
         * when none.
         */
        SkuMetadata findSkuMetadata(String guid, String subGuid, Collection<String> assetPacks);

        /** The ready skus of the type and sub types (all sub types when empty), in their order. */
        List<SkuMetadata> querySkus(String type, boolean includeDeleted, Collection<ItemSubType> subTypes);
    }
}
