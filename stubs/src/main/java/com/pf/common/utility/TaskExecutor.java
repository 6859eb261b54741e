// Replaces the maker's common library (com.pf.common.utility.TaskExecutor): queued tasks run one at a time on the page in front.
package com.pf.common.utility;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class TaskExecutor {

    /** What a task does with the page in front. */
    public interface TaskCallback {
        void run(Activity activity);
    }

    public static final class TaskConfig {
        final int priority;
        final TaskCallback callback;
        final long order;

        TaskConfig(TaskConfigBuilder builder) {
            priority = builder.priority;
            callback = builder.callback;
            order = ORDER.getAndIncrement();
        }

        public static final class TaskConfigBuilder {
            private int priority;
            private TaskCallback callback;

            /** Higher runs first. */
            public TaskConfigBuilder setPriority(int priority) {
                this.priority = priority;
                return this;
            }

            public TaskConfigBuilder setCallback(TaskCallback callback) {
                this.callback = callback;
                return this;
            }

            public TaskConfig build() {
                if (callback == null) {
                    throw new IllegalStateException("callback is needed");
                }
                return new TaskConfig(this);
            }
        }
    }

    private static final AtomicLong ORDER = new AtomicLong();
    private static final PriorityQueue<TaskConfig> QUEUE = new PriorityQueue<>(11, (a, b) ->
            a.priority != b.priority ? Integer.compare(b.priority, a.priority) : Long.compare(a.order, b.order));
    private static final Map<Activity, Boolean> DISABLED = Collections.synchronizedMap(new WeakHashMap<Activity, Boolean>());
    private static WeakReference<Activity> active = new WeakReference<>(null);
    private static Handler handler;

    private TaskExecutor() {
    }

    /** Queues the task; it runs when a page is in front and enabled. */
    public static void execute(TaskConfig config) {
        synchronized (QUEUE) {
            QUEUE.add(config);
        }
        post(new Runnable() {
            @Override
            public void run() {
                Activity activity = active.get();
                if (activity != null) {
                    executeNext(activity);
                }
            }
        });
    }

    public static void setActivityActive(Activity activity, boolean isActive) {
        if (isActive) {
            active = new WeakReference<>(activity);
            executeNext(activity);
        } else if (active.get() == activity) {
            active = new WeakReference<>(null);
        }
    }

    /** Pauses (false) or resumes (true) the queue for this page. */
    public static void setEnabled(Activity activity, boolean enabled) {
        if (enabled) {
            DISABLED.remove(activity);
        } else {
            DISABLED.put(activity, Boolean.TRUE);
        }
    }

    /** A user touch on the page: a waiting task may run now. */
    public static void notifyInteraction(Activity activity) {
        executeNext(activity);
    }

    /** Runs the next queued task on the page if it is in front and enabled. */
    public static void executeNext(Activity activity) {
        if (activity == null || activity != active.get() || DISABLED.containsKey(activity) || !ActivityUtils.isAlive(activity)) {
            return;
        }
        TaskConfig next;
        synchronized (QUEUE) {
            next = QUEUE.poll();
        }
        if (next != null) {
            next.callback.run(activity);
        }
    }

    private static synchronized void post(Runnable runnable) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(runnable);
    }
}
