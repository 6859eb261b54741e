/*
 * Runs a task again and again on its own background thread while the app has a resumed activity.
 * The registrar converts the interval to milliseconds and builds the scheduler. start creates a
 * HandlerThread named after the task and queues the first run one interval later. Each run queues
 * the next only while an activity is resumed, and a resume restarts the chain if nothing is
 * queued. The lifecycle hooks work only once this object is registered as activity lifecycle
 * callbacks, and start must run first because onActivityResumed uses the handler.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.TimeUnit;

public final class PeriodicalTaskScheduler implements Application.ActivityLifecycleCallbacks {
    private final long intervalMillis;
    private final PeriodicalTask task;
    private Handler handler;
    private volatile boolean resumed;

    private PeriodicalTaskScheduler(PeriodicalTaskRegistrar registrar) {
        this.intervalMillis = registrar.intervalMillis;
        this.task = registrar.task;
    }

    public void start() {
        HandlerThread thread = new HandlerThread(this.task.getName());
        thread.start();
        Looper looper = thread.getLooper();
        this.handler = new Handler(looper, (message) -> {
            return handleMessage(message);
        });
        this.scheduleNext();
    }

    // Runs the task and keeps rescheduling it only while an activity is resumed.
    private boolean handleMessage(Message message) {
        // Code 1 is the only message this scheduler sends; any other code returns false, so the
        // Handler falls back to its own handling.
        if (message.what != 1) {
            return false;
        } else {
            // The task runs on the HandlerThread, not on the main thread.
            this.task.getRunnable().run();
            // Pausing does not remove a message already queued, so one more run happens after a
            // pause before the chain stops.
            if (this.resumed) {
                this.scheduleNext();
            }

            return true;
        }
    }

    public void onActivityResumed(Activity activity) {
        this.resumed = true;
        // The check runs on the handler thread, the same thread that requeues runs, so a resume
        // never adds a second message while one is waiting.
        this.handler.post(() -> {
            if (!this.hasPendingMessage()) {
                this.scheduleNext();
            }
        });

    }

    public void onActivityPaused(Activity activity) {
        this.resumed = false;
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    private void scheduleNext() {
        this.handler.sendEmptyMessageDelayed(1, this.intervalMillis);
    }

    private boolean hasPendingMessage() {
        return this.handler.hasMessages(1);
    }

    public static class PeriodicalTaskRegistrar {
        private final PeriodicalTask task;
        private final long intervalMillis;

        public PeriodicalTaskRegistrar(PeriodicalTask task, long interval, TimeUnit unit) {
            this.task = task;
            // Example: an interval of 5 with TimeUnit.MINUTES is stored as 300000 ms.
            this.intervalMillis = unit.toMillis(interval);
        }

        public PeriodicalTaskScheduler build() {
            return new PeriodicalTaskScheduler(this);
        }

        public PeriodicalTaskScheduler buildAndStart() {
            PeriodicalTaskScheduler scheduler = this.build();
            scheduler.start();
            return scheduler;
        }
    }

    public static class PeriodicalTask {
        private final String name;
        private final Runnable runnable;

        public PeriodicalTask(String name, Runnable runnable) {
            this.name = name;
            this.runnable = runnable;
        }

        String getName() {
            return this.name;
        }

        Runnable getRunnable() {
            return this.runnable;
        }
    }
}
