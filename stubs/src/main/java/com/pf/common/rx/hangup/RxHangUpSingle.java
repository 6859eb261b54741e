// Replaces the maker's common library (com.pf.common.rx.hangup.RxHangUpSingle): drops a Single's outcome once its page is gone; the outcome reaches the page on the main thread.
package com.pf.common.rx.hangup;

import com.pf.common.utility.ActivityUtils;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

public final class RxHangUpSingle {

    private RxHangUpSingle() {
    }

    /**
     * Passes the value or error on, on the main thread, while the check passes; otherwise the Single
     * never ends ("hangs up").
     */
    public static <T> SingleTransformer<T, T> create(final ActivityUtils.PermissionResult check) {
        return new SingleTransformer<T, T>() {
            @Override
            public SingleSource<T> apply(Single<T> upstream) {
                return upstream.observeOn(AndroidSchedulers.mainThread()).flatMap(new Function<T, SingleSource<T>>() {
                    @Override
                    public SingleSource<T> apply(T value) {
                        return check.pass() ? Single.just(value) : Single.<T>never();
                    }
                }).onErrorResumeNext(new Function<Throwable, SingleSource<T>>() {
                    @Override
                    public SingleSource<T> apply(Throwable error) {
                        return check.pass() ? Single.<T>error(error) : Single.<T>never();
                    }
                });
            }
        };
    }
}
