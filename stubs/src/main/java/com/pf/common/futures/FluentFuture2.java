// Replaces the maker's common library (com.pf.common.futures.FluentFuture2): a chainable ListenableFuture over Guava.
package com.pf.common.futures;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ForwardingListenableFuture;

import java.util.concurrent.Executor;

public final class FluentFuture2<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {

    private FluentFuture2(ListenableFuture<V> delegate) {
        super(delegate);
    }

    public static <V> FluentFuture2<V> from(ListenableFuture<V> future) {
        return future instanceof FluentFuture2 ? (FluentFuture2<V>) future : new FluentFuture2<>(future);
    }

    public <T> FluentFuture2<T> transform(Function<? super V, T> function) {
        return transform(function, MoreExecutors.directExecutor());
    }

    public <T> FluentFuture2<T> transform(Function<? super V, T> function, Executor executor) {
        return new FluentFuture2<>(Futures.transform(this, function, executor));
    }

    public <T> FluentFuture2<T> transformAsync(AsyncFunction<? super V, T> function) {
        return transformAsync(function, MoreExecutors.directExecutor());
    }

    public <T> FluentFuture2<T> transformAsync(AsyncFunction<? super V, T> function, Executor executor) {
        return new FluentFuture2<>(Futures.transformAsync(this, function, executor));
    }

    public <X extends Throwable> FluentFuture2<V> catching(Class<X> exceptionType, Function<? super X, ? extends V> fallback) {
        return new FluentFuture2<>(Futures.catching(this, exceptionType, fallback, MoreExecutors.directExecutor()));
    }

    public <X extends Throwable> FluentFuture2<V> catchingAsync(Class<X> exceptionType, AsyncFunction<? super X, ? extends V> fallback) {
        return new FluentFuture2<>(Futures.catchingAsync(this, exceptionType, fallback, MoreExecutors.directExecutor()));
    }

    public FluentFuture2<V> addCallback(FutureCallback<? super V> callback) {
        FutureUtils.addCallback(this, callback);
        return this;
    }

    public FluentFuture2<V> addCallback(FutureCallback<? super V> callback, Executor executor) {
        FutureUtils.addCallback(this, callback, executor);
        return this;
    }
}
