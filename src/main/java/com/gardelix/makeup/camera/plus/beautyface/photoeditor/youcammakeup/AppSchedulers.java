/*
 * Holds the process-wide Rx schedulers: a two-thread pool for general work, a single thread so
 * uploads run one after another, and the database scheduler shared with YmkDatabase.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

import java.util.concurrent.Executors;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The Rx schedulers the app runs its work on.
 */
public final class AppSchedulers {

    /** General background work, two threads. */
    public static final Scheduler BACKGROUND = Schedulers.from(Executors.newFixedThreadPool(2, r -> new Thread(r, "APP_BACKGROUND")));

    /** Uploads to the servers, one at a time. */
    public static final Scheduler UPLOAD = Schedulers.from(Executors.newSingleThreadExecutor(r -> new Thread(r, "APP_UPLOAD")));

    /** Database queries, shared with {@link YmkDatabase}. */
    public static final Scheduler DATABASE = YmkDatabase.queryScheduler;

    private AppSchedulers() {
    }
}
