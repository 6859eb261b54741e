// Replaces the maker's common library (com.pf.common.concurrent.CallingThread): executors for "main thread" and "any thread".
package com.pf.common.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public enum CallingThread implements Executor {
    /** Runs on the main thread: at once when already there, else posted. */
    MAIN {
        private Handler handler;

        @Override
        public void execute(Runnable command) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                command.run();
                return;
            }
            synchronized (this) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
            }
            handler.post(command);
        }
    },
    /** Runs on whatever thread completes the work. */
    ANY {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    }
}
