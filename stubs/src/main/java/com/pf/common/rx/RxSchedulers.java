// Replaces the maker's common library (com.pf.common.rx.RxSchedulers): shared RxJava 2 schedulers and error consumer.
package com.pf.common.rx;

import com.pf.common.utility.Log;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public final class RxSchedulers {

    /** Logs an error that reached the end of a stream. */
    public static final Consumer<Throwable> ERROR_CONSUMER = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) {
            Log.error("RxSchedulers", "Unhandled error in stream", throwable);
        }
    };

    private RxSchedulers() {
    }

    /** The main (UI) thread. */
    public static Scheduler mainThread() {
        return AndroidSchedulers.mainThread();
    }
}
