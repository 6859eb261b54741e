// Replaces the maker's common library (com.pf.common.futures.FutureUtils): helpers over Guava futures.
package com.pf.common.futures;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public final class FutureUtils {

    private FutureUtils() {
    }

    /** Adds the callback, run on the main thread; returns the same future. */
    public static <V> ListenableFuture<V> addCallback(ListenableFuture<V> future, FutureCallback<?> callback) {
        return addCallback(future, callback, CallingThread.MAIN);
    }

    /** The callback's type is not checked against the future's (callers pass raw callbacks); a mismatch fails at run time. */
    @SuppressWarnings("unchecked")
    public static <V> ListenableFuture<V> addCallback(ListenableFuture<V> future, FutureCallback<?> anyCallback, Executor executor) {
        final FutureCallback<? super V> callback = (FutureCallback<? super V>) anyCallback;
        if (callback instanceof FutureCallback2) {
            @SuppressWarnings("unchecked") final FutureCallback2<V> cb2 = (FutureCallback2<V>) callback;
            Futures.addCallback(future, new FutureCallback<V>() {
                @Override
                public void onSuccess(V result) {
                    cb2.deliverSuccess(result);
                }

                @Override
                public void onFailure(Throwable t) {
                    cb2.deliverFailure(t);
                }
            }, executor);
        } else {
            Futures.addCallback(future, callback, executor);
        }
        return future;
    }

    /** Waits for the future and returns its value; failures are thrown unchecked. */
    public static <V> V get(Future<V> future) {
        try {
            return Futures.getUnchecked(future);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public static Throwable unwrap(Throwable t) {
        while ((t instanceof ExecutionException || t instanceof com.google.common.util.concurrent.UncheckedExecutionException) && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }
}
