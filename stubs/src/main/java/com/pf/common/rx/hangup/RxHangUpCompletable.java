// Replaces the maker's common library (com.pf.common.rx.hangup.RxHangUpCompletable): drops a Completable's outcome once its page is gone.
package com.pf.common.rx.hangup;

import com.pf.common.utility.ActivityUtils;

import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.CompletableTransformer;
import io.reactivex.functions.Function;

public final class RxHangUpCompletable {

    private RxHangUpCompletable() {
    }

    /** Passes completion or error on while the check passes; otherwise the Completable never ends. */
    public static CompletableTransformer create(final ActivityUtils.PermissionResult check) {
        return new CompletableTransformer() {
            @Override
            public CompletableSource apply(Completable upstream) {
                return upstream.andThen(Completable.defer(new Callable<CompletableSource>() {
                    @Override
                    public CompletableSource call() {
                        return check.pass() ? Completable.complete() : Completable.never();
                    }
                })).onErrorResumeNext(new Function<Throwable, CompletableSource>() {
                    @Override
                    public CompletableSource apply(Throwable error) {
                        return check.pass() ? Completable.error(error) : Completable.never();
                    }
                });
            }
        };
    }
}
