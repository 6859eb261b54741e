// Replaces the maker's common library (com.pf.common.concurrent.ThreadFactories): thread factories that name their threads.
package com.pf.common.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadFactories implements ThreadFactory {

    private final AtomicInteger count = new AtomicInteger();

    /** Threads are named with this prefix and a number. */
    protected String getNamePrefix() {
        return "pool#";
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, getNamePrefix() + count.incrementAndGet());
    }

    /** Threads named "name#1", "name#2", ... */
    public static ThreadFactory named(final String name) {
        return new ThreadFactories() {
            @Override
            protected String getNamePrefix() {
                return name + "#";
            }
        };
    }
}
