// Replaces the maker's common library (com.pf.common.futures.FutureCallback2): a future callback with cancel and completion hooks.
package com.pf.common.futures;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.utility.Log;

import java.util.concurrent.CancellationException;

public abstract class FutureCallback2<V> implements FutureCallback<V> {

    @Override
    public void onSuccess(V result) {
    }

    @Override
    public void onFailure(Throwable t) {
        Log.error("FutureCallback2", "onFailure", t);
    }

    /** Called instead of {@link #onFailure} when the future was cancelled. */
    public void onCancelled() {
    }

    /** Called after onSuccess, onFailure or onCancelled. */
    public void onComplete() {
    }

    final void deliverSuccess(V result) {
        try {
            onSuccess(result);
        } finally {
            onComplete();
        }
    }

    final void deliverFailure(Throwable t) {
        try {
            if (t instanceof CancellationException) {
                onCancelled();
            } else {
                onFailure(t);
            }
        } finally {
            onComplete();
        }
    }
}
