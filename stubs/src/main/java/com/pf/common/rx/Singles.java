// Replaces the maker's common library (com.pf.common.rx.Singles): combining lists of Singles.
package com.pf.common.rx;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

public final class Singles {

    private Singles() {
    }

    /** The values of the Singles that succeed, in list order; failures are left out. */
    public static <T> Single<List<T>> successfulAsList(List<? extends Single<T>> singles) {
        List<Single<List<T>>> wrapped = new ArrayList<>();
        for (Single<T> single : singles) {
            wrapped.add(single.map(new Function<T, List<T>>() {
                @Override
                public List<T> apply(T value) {
                    List<T> one = new ArrayList<>(1);
                    one.add(value);
                    return one;
                }
            }).onErrorReturnItem(new ArrayList<T>()));
        }
        return zipAll(wrapped).map(new Function<List<List<T>>, List<T>>() {
            @Override
            public List<T> apply(List<List<T>> parts) {
                List<T> all = new ArrayList<>();
                for (List<T> part : parts) {
                    all.addAll(part);
                }
                return all;
            }
        });
    }

    /** All values in list order; fails when any Single fails. */
    public static <T> Single<List<T>> zipList(List<? extends Single<T>> singles) {
        return zipAll(singles);
    }

    /** Completes when every Single has succeeded. */
    public static Completable whenAll(List<? extends SingleSource<?>> singles) {
        List<Completable> all = new ArrayList<>();
        for (SingleSource<?> single : singles) {
            all.add(Single.wrap(single).ignoreElement());
        }
        return Completable.merge(all);
    }

    private static <T> Single<List<T>> zipAll(List<? extends Single<T>> singles) {
        if (singles.isEmpty()) {
            return Single.<List<T>>just(new ArrayList<T>());
        }
        return Single.zip(singles, new Function<Object[], List<T>>() {
            @Override
            @SuppressWarnings("unchecked")
            public List<T> apply(Object[] values) {
                List<T> list = new ArrayList<>(values.length);
                for (Object value : values) {
                    list.add((T) value);
                }
                return list;
            }
        });
    }
}
