// Replaces the maker's common library (com.pf.common.network.CachedRequest): a request with a cache strategy and a priority.
package com.pf.common.network;

import com.pf.common.utility.CacheStrategies;

import io.reactivex.Single;

public abstract class CachedRequest<T> {

    protected CacheStrategies.Strategy strategy = CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED;
    protected NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
    protected RequestTask.Options options;

    public CachedRequest<T> setStrategy(CacheStrategies.Strategy strategy) {
        this.strategy = strategy;
        return this;
    }

    public CachedRequest<T> setPriority(NetworkTaskManager.TaskPriority priority) {
        this.priority = priority;
        return this;
    }

    public CachedRequest<T> setOptions(RequestTask.Options options) {
        this.options = options;
        return this;
    }

    /** The result, from the network or the cache as the strategy decides; nothing is sent before subscription. */
    public abstract Single<T> fetch();
}
