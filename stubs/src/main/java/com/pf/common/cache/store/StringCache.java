// Replaces the maker's common library (com.pf.common.cache.store.StringCache): a text value kept in preferences, by a CacheConfig or under keys.
package com.pf.common.cache.store;

import com.pf.common.cache.CacheConfig;
import com.pf.common.cache.provider.CacheProvider;
import com.pf.common.cache.provider.CacheState;
import com.pf.common.network.cache.CacheStatus;
import com.pf.common.utility.SharedPrefsWrapper;

public abstract class StringCache implements CacheProvider {

    private CacheConfig config;
    private SharedPrefsWrapper prefs;

    /** The single value's store and expiry; a cache used only by key need not give one. */
    protected CacheConfig createConfig() {
        throw new UnsupportedOperationException(getClass().getName() + " has no CacheConfig");
    }

    /** Where keyed values are kept; by default the store of the CacheConfig. */
    protected SharedPrefsWrapper createPrefs() {
        return config().getPrefs();
    }

    protected final synchronized CacheConfig config() {
        if (config == null) {
            config = createConfig();
        }
        return config;
    }

    protected final synchronized SharedPrefsWrapper prefs() {
        if (prefs == null) {
            prefs = createPrefs();
        }
        return prefs;
    }

    /** The single value, or null. */
    public String get() {
        return config().getValue();
    }

    public void put(String value) {
        config().setValue(value);
    }

    /** The value stored under the key; throws when there is none. */
    public String get(String key) {
        String value = prefs().getString(key, null);
        if (value == null) {
            throw new IllegalStateException("Nothing cached for " + key);
        }
        return value;
    }

    public void put(String key, String value) {
        prefs().putString(key, value);
    }

    public boolean containsKey(String key) {
        return prefs().contains(key);
    }

    /** Network when the single value expired. */
    public FetchPolicy getFetchPolicy() {
        return new FetchPolicy.Builder().fetchNetwork(config().isExpired()).build();
    }

    /** Network only when nothing is stored or it is outdated, however old the value. */
    public FetchPolicy getPersistentFetchPolicy() {
        return new FetchPolicy.Builder().fetchNetwork(config().isOutdated()).build();
    }

    public CacheStatus getExpiryStatus() {
        return new CacheStatus.Builder().setExpired(config().isExpired()).build();
    }

    @Override
    public void invalidate() {
        config().clear();
    }

    @Override
    public CacheState getState() {
        CacheConfig c = config();
        return !c.hasValue() ? CacheState.EMPTY : c.isExpired() ? CacheState.EXPIRED : CacheState.VALID;
    }
}
