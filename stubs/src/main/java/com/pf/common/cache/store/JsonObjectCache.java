// Replaces the maker's common library (com.pf.common.cache.store.JsonObjectCache): JSON values stored under keys.
package com.pf.common.cache.store;

import org.json.JSONObject;

public interface JsonObjectCache {

    /** The stored value; throws when none is stored under the key. */
    JSONObject get(String key);

    void put(String key, JSONObject value);
}
