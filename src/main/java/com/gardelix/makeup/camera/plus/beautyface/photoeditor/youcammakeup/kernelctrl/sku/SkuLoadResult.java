/*
 * Pairs one sku key with a Throwable that is null on success. isSuccess and toString both follow
 * from that null check; for example, success prints SkuLoadResult{key, ok}. The constructor is
 * package-private, so only this package creates results.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

/**
 * Whether one sku (by key) was loaded: downloaded, parsed and put in the memory cache.
 */
public final class SkuLoadResult<K> {
    private final K key;
    private final Throwable error;

    SkuLoadResult(K key, Throwable error) {
        this.key = key;
        this.error = error;
    }

    public K getKey() {
        return key;
    }

    public boolean isSuccess() {
        return error == null;
    }

    /** Null on success. */
    public Throwable getError() {
        return error;
    }

    @Override
    public String toString() {
        return "SkuLoadResult{" + key + (error == null ? ", ok}" : ", " + error + "}");
    }
}
