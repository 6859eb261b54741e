// Replaces the maker's common library (com.pf.common.cache.provider.CacheState): what a cache holds.
package com.pf.common.cache.provider;

public enum CacheState {
    /** Nothing stored. */
    EMPTY,
    /** A value that may be used. */
    VALID,
    /** A value that should be fetched again. */
    EXPIRED
}
