// Replaces the maker's common library (com.pf.common.network.CachedRequest): a request with a cache strategy and a priority.
package com.pf.common.network;

import android.app.Activity;

import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.Single;

public abstract class CachedRequest<T> {

    protected CacheStrategies.Strategy strategy = CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED;
    protected NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
    protected RequestTask.Options options;
    protected ActivityUtils.PermissionResult lifecycle = ActivityUtils.PermissionResult.ALWAYS_PASS;

    public CachedRequest<T> setStrategy(CacheStrategies.Strategy strategy) {
        this.strategy = strategy;
        return this;
    }

    public CachedRequest<T> cacheStrategy(CacheStrategies.Strategy strategy) {
        return setStrategy(strategy);
    }

    public CachedRequest<T> setCacheStrategy(CacheStrategies.Strategy strategy) {
        return setStrategy(strategy);
    }

    public Single<T> build() {
        return fetch();
    }

    public CachedRequest<T> setPriority(NetworkTaskManager.TaskPriority priority) {
        this.priority = priority;
        return this;
    }

    public CachedRequest<T> withPriority(NetworkTaskManager.TaskPriority priority) {
        return setPriority(priority);
    }

    public CachedRequest<T> priority(NetworkTaskManager.TaskPriority priority) {
        return setPriority(priority);
    }

    /** Same as {@link #fetch()}. */
    public Single<T> request() {
        return fetch();
    }

    public CachedRequest<T> setOptions(RequestTask.Options options) {
        this.options = options;
        return this;
    }

    /** Results are meant for this page only; a subclass checks {@link #lifecycle} before delivering. */
    public CachedRequest<T> bindTo(Activity activity) {
        lifecycle = PermissionChecker.forActivity(activity);
        return this;
    }

    /** The result, from the network or the cache as the strategy decides; nothing is sent before subscription. */
    public abstract Single<T> fetch();
}
