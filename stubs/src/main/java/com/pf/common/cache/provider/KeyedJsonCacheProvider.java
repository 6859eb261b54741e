// Replaces the maker's common library (com.pf.common.cache.provider.KeyedJsonCacheProvider): JSON values under keys in preferences.
package com.pf.common.cache.provider;

import com.pf.common.cache.store.FetchPolicy;
import com.pf.common.cache.store.JsonObjectCache;
import com.pf.common.utility.SharedPrefsWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class KeyedJsonCacheProvider implements CacheProvider, JsonObjectCache {

    private SharedPrefsWrapper prefs;

    protected abstract SharedPrefsWrapper createPrefs();

    protected final synchronized SharedPrefsWrapper prefs() {
        if (prefs == null) {
            prefs = createPrefs();
        }
        return prefs;
    }

    @Override
    public JSONObject get(String key) {
        String value = prefs().getString(key, null);
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            throw new IllegalStateException("Bad JSON cached for " + key, e);
        }
    }

    @Override
    public void put(String key, JSONObject value) {
        prefs().putString(key, value.toString());
    }

    public boolean containsKey(String key) {
        return prefs().contains(key);
    }

    /** Keyed values don't expire; the cache is used and the network asked on a miss. */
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
