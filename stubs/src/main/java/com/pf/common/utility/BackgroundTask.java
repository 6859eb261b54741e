// Replaces the maker's common library (com.pf.common.utility.BackgroundTask): work run off the main thread with results on it.
package com.pf.common.utility;

import com.pf.common.concurrent.CallingThread;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class BackgroundTask<Params, Progress, Result> {

    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    /** Told on the main thread: onResult or onError, then onComplete. */
    public abstract static class Callback<Result> {
        public void onResult(BackgroundTask<?, ?, Result> task, Result result) {
        }

        public void onError(BackgroundTask<?, ?, Result> task, Throwable error) throws Throwable {
            Log.error("BackgroundTask", "onError", error);
        }

        /** @param result the result, or null after an error */
        public void onComplete(BackgroundTask<?, ?, Result> task, Result result) {
        }
    }

    @SuppressWarnings("unchecked")
    protected abstract Result doInBackground(Params... params) throws Throwable;

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Callback<Result> callback, final Params... params) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                Throwable error = null;
                try {
                    result = doInBackground(params);
                } catch (Throwable t) {
                    error = t;
                }
                deliver(callback, result, error);
            }
        });
        return this;
    }

    private void deliver(final Callback<Result> callback, final Result result, final Throwable error) {
        CallingThread.MAIN.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (error == null) {
                        callback.onResult(BackgroundTask.this, result);
                    } else {
                        callback.onError(BackgroundTask.this, error);
                    }
                } catch (Throwable t) {
                    Log.error("BackgroundTask", "callback failed", t);
                } finally {
                    callback.onComplete(BackgroundTask.this, result);
                }
            }
        });
    }
}
