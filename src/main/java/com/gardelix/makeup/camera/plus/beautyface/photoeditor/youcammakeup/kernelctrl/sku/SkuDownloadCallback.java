/*
 * Reports the progress of a SKU download through hooks that do nothing by default. A subclass
 * overrides only the hooks it needs. Both hooks are package-private, so only classes in this
 * package can override them.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;

import java.util.Collection;

/**
 * Told how a SKU download goes: which SKUs were requested, which are done, and asked whether the
 * download should stop.
 */
public abstract class SkuDownloadCallback {

    /**
     * Returns false unless overridden, so a plain subclass never asks for the download to stop.
     */
    public boolean isCancelled() {
        return false;
    }

    void onRequested(Collection<SkuMetadata> metadata) {
    }

    void onDownloaded(String guid) {
    }
}
