/*
 * Made only through its builder. It holds an LruCache whose budget, in KB, is the builder's share
 * of the heap limit, and each entry weighs its bitmap's byte count in KB.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photozoompage.imageloader;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/** The memory cache of an image loader: drawables by key, sized as a share of the app's memory. */
public class ImageLoaderConfig {
    private final LruCache<String, BitmapDrawable> memoryCache;
    private final boolean diskCacheEnabled;

    ImageLoaderConfig(ImageLoaderConfigBuilder builder) {
        // Example: a 262144 KB heap limit at 0.1 gives 26214 KB. Below the 1024 KB floor, the
        // floor is used.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int sizeKb = Math.max(1024, Math.round(maxKb * builder.memCacheSizePercent));
        memoryCache = new LruCache<String, BitmapDrawable>(sizeKb) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Each entry weighs at least 1, so drawables that are tiny or have no bitmap still
                // count toward the budget.
                return value.getBitmap() == null ? 1 : Math.max(1, value.getBitmap().getByteCount() / 1024);
            }
        };
        diskCacheEnabled = builder.diskCacheEnabled;
    }

    public BitmapDrawable getDrawable(String key) {
        // A null key returns null here instead of reaching LruCache, which throws on null keys.
        return key == null ? null : memoryCache.get(key);
    }

    public void putDrawable(String key, BitmapDrawable drawable) {
        if (key != null && drawable != null) {
            memoryCache.put(key, drawable);
        }
    }

    public boolean isDiskCacheEnabled() {
        return diskCacheEnabled;
    }

    public void clear() {
        memoryCache.evictAll();
    }

    public static class ImageLoaderConfigBuilder {
        public boolean diskCacheEnabled = true;
        /**
         * The default of 10% of the heap limit holds when setMemCacheSizePercent is never called.
         */
        float memCacheSizePercent = 0.1f;
        final Context context;
        final String cacheName;

        public ImageLoaderConfigBuilder(Context context, String cacheName) {
            this.context = context;
            this.cacheName = cacheName;
        }

        /** The share of the app's memory the cache may use, between 0.01 and 0.8. */
        public void setMemCacheSizePercent(float percent) {
            // The value is clamped: 0.005 becomes 0.01 and 0.9 becomes 0.8.
            memCacheSizePercent = Math.max(0.01f, Math.min(0.8f, percent));
        }

        public ImageLoaderConfig build() {
            return new ImageLoaderConfig(this);
        }
    }
}
