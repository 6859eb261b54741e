// Replaces the maker's common library (com.pf.common.cache.BitmapCache): an LRU cache of bitmaps sized in kilobytes.
package com.pf.common.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache<K> extends LruCache<K, Bitmap> {

    private final String name;

    /** @param maxSizeKb the most kilobytes of pixels kept */
    public BitmapCache(int maxSizeKb) {
        this(maxSizeKb, "BitmapCache");
    }

    public BitmapCache(int maxSizeKb, String name) {
        super(Math.max(1, maxSizeKb));
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    protected int sizeOf(K key, Bitmap value) {
        return Math.max(1, value.getByteCount() / 1024);
    }
}
