// Replaces the maker's common library (com.pf.common.cache.provider.PeriodicNetworkCacheProvider): keyed JSON values refreshed once a day.
package com.pf.common.cache.provider;

import com.pf.common.cache.store.FetchPolicy;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

public abstract class PeriodicNetworkCacheProvider extends KeyedJsonCacheProvider {

    private static final String REFRESH_TIME = "__periodic_refresh_time";

    private long periodMillis = TimeUnit.DAYS.toMillis(1);

    protected long getPeriodMillis() {
        return periodMillis;
    }

    /** Sets how long the answer stored under the key counts as fresh (the period is the provider's). */
    protected void setPeriod(String key, long duration, TimeUnit unit) {
        periodMillis = unit.toMillis(duration);
    }

    @Override
    public void put(String key, JSONObject value) {
        super.put(key, value);
        prefs().putLong(REFRESH_TIME, System.currentTimeMillis());
    }

    private boolean isDue() {
        return System.currentTimeMillis() - prefs().getLong(REFRESH_TIME, 0) > getPeriodMillis();
    }

    /** The network is asked once the period since the last stored answer has passed. */
    @Override
    public FetchPolicy getFetchPolicy() {
        return new FetchPolicy.Builder().fetchNetwork(isDue()).build();
    }

    @Override
    public CacheState getState() {
        CacheState state = super.getState();
        return state == CacheState.VALID && isDue() ? CacheState.EXPIRED : state;
    }
}
