// Replaces the maker's common library (com.pf.common.cache.provider.CacheProvider): a cache that can be emptied.
package com.pf.common.cache.provider;

public interface CacheProvider {

    /** Forgets what is stored so the next request fetches again. */
    void invalidate();

    CacheState getState();
}
