// Replaces the maker's common library (com.pf.common.rx.RxCallbacks): observers for Single/Maybe/Observable results that log errors.
package com.pf.common.rx;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.CompletableObserver;
import io.reactivex.MaybeObserver;
import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.functions.Consumer;

public final class RxCallbacks {

    private RxCallbacks() {
    }

    /** Passes each value (or the single result) to the consumer; errors go to {@link RxSchedulers#ERROR_CONSUMER}. */
    public static <T> Callback<T> onSuccess(Consumer<? super T> consumer) {
        return new Callback<>(consumer, null);
    }

    /** Ignores the result; errors go to {@link RxSchedulers#ERROR_CONSUMER}. */
    public static <T> Callback<T> emptyObserver() {
        return new Callback<>(null, null);
    }

    /** An observer of any kind of source. */
    public static class Callback<T> implements SingleObserver<T>, MaybeObserver<T>, Observer<T>, CompletableObserver, Disposable {
        private final AtomicReference<Disposable> upstream = new AtomicReference<>();
        private final Consumer<? super T> onValue;
        private final Runnable onComplete;
        private final Consumer<? super Throwable> onError;

        Callback(Consumer<? super T> onValue, Runnable onComplete) {
            this(onValue, onComplete, RxSchedulers.ERROR_CONSUMER);
        }

        Callback(Consumer<? super T> onValue, Runnable onComplete, Consumer<? super Throwable> onError) {
            this.onValue = onValue;
            this.onComplete = onComplete;
            this.onError = onError;
        }

        @Override
        public void onSubscribe(Disposable d) {
            DisposableHelper.setOnce(upstream, d);
        }

        /** A Single's or Maybe's value: it is passed on and the source counts as completed. */
        @Override
        public void onSuccess(T value) {
            onNext(value);
            onComplete();
        }

        @Override
        public void onNext(T value) {
            if (onValue != null) {
                try {
                    onValue.accept(value);
                } catch (Throwable t) {
                    onError(t);
                }
            }
        }

        @Override
        public void onComplete() {
            if (onComplete != null) {
                try {
                    onComplete.run();
                } catch (Throwable t) {
                    onError(t);
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            try {
                onError.accept(e);
            } catch (Throwable t) {
                com.pf.common.utility.Log.error("RxCallbacks", "error handler failed", t);
            }
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(upstream);
        }

        @Override
        public boolean isDisposed() {
            return upstream.get() == DisposableHelper.DISPOSED;
        }
    }
}
