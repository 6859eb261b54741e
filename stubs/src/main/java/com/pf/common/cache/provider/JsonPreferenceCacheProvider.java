// Replaces the maker's common library (com.pf.common.cache.provider.JsonPreferenceCacheProvider): one JSON value in preferences.
package com.pf.common.cache.provider;

import com.pf.common.cache.CacheConfig;
import com.pf.common.cache.store.FetchPolicy;
import com.pf.common.network.cache.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonPreferenceCacheProvider implements CacheProvider {

    private CacheConfig config;

    protected abstract CacheConfig createConfig();

    protected final synchronized CacheConfig config() {
        if (config == null) {
            config = createConfig();
        }
        return config;
    }

    /** The stored value; null when there is none (callers take null for a cache miss). */
    public JSONObject get() {
        String value = config().getValue();
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            throw new IllegalStateException("Bad JSON cached for " + config().getKey(), e);
        }
    }

    public void put(JSONObject value) {
        config().setValue(value.toString());
    }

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
