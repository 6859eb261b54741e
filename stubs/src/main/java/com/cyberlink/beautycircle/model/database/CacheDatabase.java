// Replaces the BeautyCircle cache database: Cache entries kept in a preferences file as JSON.
package com.cyberlink.beautycircle.model.database;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.gson.Gson;
import com.pf.common.AppContext;
import com.perfectcorp.model.Cache;

public final class CacheDatabase {
    private static final CacheDatabase INSTANCE = new CacheDatabase();
    private final Gson gson = new Gson();

    private CacheDatabase() {
    }

    public static CacheDatabase getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences("BeautyCircleCache", Context.MODE_PRIVATE);
    }

    /** The entry stored under the id, or null. */
    public synchronized Cache get(String id) {
        String json = prefs().getString(id, null);
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, Cache.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public synchronized void put(Cache cache) {
        if (cache == null || cache.id == null) {
            return;
        }
        prefs().edit().putString(cache.id, gson.toJson(cache)).apply();
    }

    public synchronized void remove(String id) {
        prefs().edit().remove(id).apply();
    }
}
