// Replaces the maker's common library (com.pf.common.network.NetworkTaskManager): runs network work by priority and holds the server-domain init.
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import io.reactivex.Completable;
import io.reactivex.functions.Action;

public class NetworkTaskManager {

    public enum TaskPriority {
        LOW, NORMAL, HIGH
    }

    /** Settings of the network layer that a test screen can change. */
    public static final class NetworkSetting {
        final boolean printRequest;

        public NetworkSetting(boolean printRequest) {
            this.printRequest = printRequest;
        }
    }

    private static final int THREADS = 4;
    private static volatile boolean printRequest;

    private final Callable<String> initHandler;
    private final ThreadPoolExecutor executor;
    private final AtomicLong sequence = new AtomicLong();
    private final Set<Future<?>> running = Collections.newSetFromMap(new ConcurrentHashMap<Future<?>, Boolean>());
    private SettableFuture<String> initFuture;

    /** @param initHandler resolves the server domain; it runs on {@link #initialize()}. */
    public NetworkTaskManager(Callable<String> initHandler) {
        this.initHandler = initHandler;
        final AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "NetworkTask-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        executor.allowCoreThreadTimeOut(true);
    }

    public static void setup(NetworkSetting setting) {
        printRequest = setting != null && setting.printRequest;
    }

    public static boolean isPrintRequestEnabled() {
        return printRequest;
    }

    /** Runs the init handler unless a run is pending or has succeeded; a failed run is retried. */
    public synchronized ListenableFuture<String> initialize() {
        if (initFuture != null && (!initFuture.isDone() || succeeded(initFuture))) {
            return initFuture;
        }
        final SettableFuture<String> future = SettableFuture.create();
        initFuture = future;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    future.set(initHandler.call());
                } catch (Throwable t) {
                    Log.error("NetworkTaskManager", "initialize", t);
                    future.setException(t);
                }
            }
        }, "NetworkTaskManager-init");
        thread.setDaemon(true);
        thread.start();
        return future;
    }

    public synchronized ListenableFuture<String> getInitFuture() {
        return initFuture != null ? initFuture : initialize();
    }

    private static boolean succeeded(Future<?> future) {
        try {
            future.get();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the work on the network threads; higher priority first, then in order of submission. */
    public <V> ListenableFuture<V> submit(TaskPriority priority, Callable<V> work) {
        final PrioritizedTask<V> task = new PrioritizedTask<>(work, priority == null ? TaskPriority.NORMAL : priority, sequence.getAndIncrement());
        running.add(task);
        task.addListener(new Runnable() {
            @Override
            public void run() {
                running.remove(task);
            }
        }, com.google.common.util.concurrent.MoreExecutors.directExecutor());
        executor.execute(task);
        return task;
    }

    /** Runs the work on the network threads, at the downloader's priority or NORMAL. */
    public <V> ListenableFuture<V> submit(Callable<V> work) {
        return submit(work instanceof Downloader ? ((Downloader) work).getPriority() : TaskPriority.NORMAL, work);
    }

    public void cancelAllTask() {
        for (Future<?> future : running.toArray(new Future<?>[0])) {
            future.cancel(true);
        }
        DownloadTasks.cancelAll();
    }

    /** Cancels all work and stops the threads; completes once they have ended. */
    public Completable shutdown() {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                cancelAllTask();
                executor.shutdownNow();
                executor.awaitTermination(10, TimeUnit.SECONDS);
            }
        });
    }

    private static final class PrioritizedTask<V> extends com.google.common.util.concurrent.AbstractFuture<V> implements Runnable, Comparable<PrioritizedTask<?>> {
        private final ListenableFutureTask<V> task;
        private final TaskPriority priority;
        private final long order;

        PrioritizedTask(Callable<V> work, TaskPriority priority, long order) {
            this.task = ListenableFutureTask.create(work);
            this.priority = priority;
            this.order = order;
            setFuture(task);
        }

        @Override
        public void run() {
            if (!isCancelled()) {
                task.run();
            }
        }

        @Override
        public int compareTo(PrioritizedTask<?> o) {
            int byPriority = o.priority.compareTo(priority);
            return byPriority != 0 ? byPriority : Long.compare(order, o.order);
        }
    }
}
