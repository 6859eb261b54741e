// Replaces the maker's common library (com.pf.common.cache.provider.KeyedStringCacheProvider): text values under keys in preferences.
package com.pf.common.cache.provider;

import com.pf.common.cache.store.FetchPolicy;
import com.pf.common.cache.store.StringCache;
import com.pf.common.utility.SharedPrefsWrapper;

public abstract class KeyedStringCacheProvider extends StringCache {

    @Override
    protected abstract SharedPrefsWrapper createPrefs();

    /** Keyed values don't expire; the cache is used and the network asked on a miss. */
    @Override
    public FetchPolicy getFetchPolicy() {
        return new FetchPolicy.Builder().fetchNetwork(false).build();
    }

    @Override
    public void invalidate() {
        prefs().clear();
    }

    @Override
    public CacheState getState() {
        return prefs().getAll().isEmpty() ? CacheState.EMPTY : CacheState.VALID;
    }
}
