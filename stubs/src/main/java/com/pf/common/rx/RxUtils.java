// Replaces the maker's common library (com.pf.common.rx.RxUtils): Guava futures as RxJava Singles.
package com.pf.common.rx;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Cancellable;

public final class RxUtils {

    private RxUtils() {
    }

    /** The future's value, delivered on the executor; disposing cancels the future. */
    public static <T> Single<T> toSingle(final ListenableFuture<T> future, final Executor executor) {
        return Single.create(new SingleOnSubscribe<T>() {
            @Override
            public void subscribe(final SingleEmitter<T> emitter) {
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        future.cancel(false);
                    }
                });
                Futures.addCallback(future, new FutureCallback<T>() {
                    @Override
                    public void onSuccess(T result) {
                        if (result == null) {
                            emitter.tryOnError(new NullPointerException("future gave null"));
                        } else {
                            emitter.onSuccess(result);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        emitter.tryOnError(t);
                    }
                }, executor);
            }
        });
    }
}
