// Replaces the maker's common library (com.pf.common.utility.CacheStrategies): network-or-cache strategies for requests.
package com.pf.common.utility;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.cache.store.FetchPolicy;
import com.pf.common.network.cache.CacheStatus;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

public final class CacheStrategies {

    private CacheStrategies() {
    }

    /** Reads and writes the cache of one kind of request. */
    public abstract static class CacheHandler<Result, NetworkResponse> {
        public abstract FetchPolicy getFetchPolicy();

        /** The cached result; a failed future when there is none. */
        public abstract ListenableFuture<Result> getFromCache();

        /** Stores a network response and returns the result made from it. */
        public abstract Result updateCache(NetworkResponse response);
    }

    /** A handler that states expiry as a {@link CacheStatus} and converts responses. */
    public abstract static class BaseCacheStrategy<Result, NetworkResponse> extends CacheHandler<Result, NetworkResponse> {
        public abstract CacheStatus getCacheStatus();

        public abstract Result convert(NetworkResponse response);

        @Override
        public FetchPolicy getFetchPolicy() {
            return new FetchPolicy.Builder().fetchNetwork(getCacheStatus().expired).build();
        }

        @Override
        public Result updateCache(NetworkResponse response) {
            return convert(response);
        }
    }

    public enum Strategy {
        /** Always asks the network and stores the answer. */
        ALWAYS_NETWORK {
            @Override
            public <Result, NetworkResponse> Single<Result> apply(final CacheHandler<Result, NetworkResponse> handler, Single<NetworkResponse> network) {
                return fromNetwork(handler, network);
            }
        },
        /** Uses the cache while it is fresh; asks the network when it expired or is missing (a stale cache still serves when the network fails). */
        REFRESH_WHEN_EXPIRED {
            @Override
            public <Result, NetworkResponse> Single<Result> apply(final CacheHandler<Result, NetworkResponse> handler, final Single<NetworkResponse> network) {
                return Single.defer(new Callable<SingleSource<Result>>() {
                    @Override
                    public SingleSource<Result> call() {
                        if (handler.getFetchPolicy().fetchNetwork) {
                            return fromNetwork(handler, network).onErrorResumeNext(new Function<Throwable, SingleSource<Result>>() {
                                @Override
                                public SingleSource<Result> apply(final Throwable networkError) {
                                    return fromCache(handler).onErrorResumeNext(Single.<Result>error(networkError));
                                }
                            });
                        }
                        return fromCache(handler).onErrorResumeNext(fromNetwork(handler, network));
                    }
                });
            }
        };

        public abstract <Result, NetworkResponse> Single<Result> apply(CacheHandler<Result, NetworkResponse> handler, Single<NetworkResponse> network);

        static <Result, NetworkResponse> Single<Result> fromNetwork(final CacheHandler<Result, NetworkResponse> handler, Single<NetworkResponse> network) {
            return network.map(new Function<NetworkResponse, Result>() {
                @Override
                public Result apply(NetworkResponse response) {
                    return handler.updateCache(response);
                }
            });
        }

        static <Result> Single<Result> fromCache(final CacheHandler<Result, ?> handler) {
            return Single.fromCallable(new Callable<Result>() {
                @Override
                public Result call() throws Exception {
                    try {
                        Result result = handler.getFromCache().get();
                        if (result == null) {
                            throw new IllegalStateException("cache is empty");
                        }
                        return result;
                    } catch (ExecutionException e) {
                        throw ThrowableUtils.propagate(e.getCause());
                    }
                }
            });
        }
    }
}
