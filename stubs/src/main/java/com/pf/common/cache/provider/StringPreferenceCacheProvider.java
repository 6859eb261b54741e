// Replaces the maker's common library (com.pf.common.cache.provider.StringPreferenceCacheProvider): one text value in preferences.
package com.pf.common.cache.provider;

import com.pf.common.cache.CacheConfig;
import com.pf.common.cache.store.StringCache;

public abstract class StringPreferenceCacheProvider extends StringCache {

    @Override
    protected abstract CacheConfig createConfig();
}
