// Replaces the maker's common library (com.pf.common.concurrent.ThreadAssert): checks of the calling thread.
package com.pf.common.concurrent;

import android.os.Looper;

public final class ThreadAssert {

    private ThreadAssert() {
    }

    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread, was " + Thread.currentThread().getName());
        }
    }

    public static void assertNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main thread");
        }
    }
}
