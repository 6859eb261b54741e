// Replaces the maker's common library (com.pf.common.concurrent.ThreadFactoryBuilder).
package com.pf.common.concurrent;

import java.util.concurrent.ThreadFactory;

public final class ThreadFactoryBuilder {

    private String name = "thread";
    private int priority = Thread.NORM_PRIORITY;

    public ThreadFactoryBuilder setName(String name) {
        this.name = name;
        return this;
    }

    /** A Thread priority; values out of range are clamped (0 means the lowest). */
    public ThreadFactoryBuilder setPriority(int priority) {
        this.priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
        return this;
    }

    public ThreadFactory build() {
        final ThreadFactory named = ThreadFactories.named(name);
        final int threadPriority = priority;
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = named.newThread(r);
                thread.setPriority(threadPriority);
                return thread;
            }
        };
    }
}
