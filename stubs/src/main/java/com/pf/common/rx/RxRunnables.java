// Replaces the maker's common library (com.pf.common.rx.RxRunnables): completion observers made from a Runnable that log errors.
package com.pf.common.rx;

import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public final class RxRunnables {

    private RxRunnables() {
    }

    /**
     * Runs the action when the source completes; errors go to {@link RxSchedulers#ERROR_CONSUMER}.
     * An exception the action throws is rethrown unchecked.
     */
    public static RxCallbacks.Callback<Object> onComplete(Action action) {
        return new RxCallbacks.Callback<>(null, () -> {
            try {
                action.run();
            } catch (Exception e) {
                throw Exceptions.propagate(e);
            }
        });
    }

    /** Ignores completion; errors go to {@link RxSchedulers#ERROR_CONSUMER}. */
    public static RxCallbacks.Callback<Object> ignoreResult() {
        return new RxCallbacks.Callback<>(null, null);
    }

    /** Ignores completion and passes errors to the handler. */
    public static RxCallbacks.Callback<Object> errorHandler(Consumer<? super Throwable> handler) {
        return new RxCallbacks.Callback<>(null, null, handler);
    }
}
