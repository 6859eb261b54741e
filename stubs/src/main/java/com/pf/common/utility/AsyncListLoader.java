// Replaces the maker's common library (com.pf.common.utility.AsyncListLoader): loads a list off the main thread as soon as it is made.
package com.pf.common.utility;

import com.pf.common.concurrent.CallingThread;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class AsyncListLoader<T> {

    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    private volatile List<T> items = Collections.emptyList();

    /** Starts loading at once; onLoaded then onFinished follow on the main thread (onFinished alone after a failure). */
    protected AsyncListLoader(final Callable<List<T>> loader) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<T> loaded = null;
                Throwable error = null;
                try {
                    loaded = loader.call();
                } catch (Throwable t) {
                    error = t;
                }
                final List<T> result = loaded;
                final Throwable failure = error;
                CallingThread.MAIN.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (failure == null) {
                                items = result != null ? result : Collections.<T>emptyList();
                                onLoaded();
                            } else {
                                Log.error("AsyncListLoader", "load failed", failure);
                            }
                        } catch (Throwable t) {
                            Log.error("AsyncListLoader", "onLoaded failed", t);
                        } finally {
                            onFinished();
                        }
                    }
                });
            }
        });
    }

    public List<T> getItems() {
        return items;
    }

    protected void onLoaded() {
    }

    protected void onFinished() {
    }
}
