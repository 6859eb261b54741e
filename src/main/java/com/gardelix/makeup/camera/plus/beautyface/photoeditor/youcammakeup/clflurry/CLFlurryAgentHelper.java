/*
 * Counts the started activities and sessions in one shared atomic counter, and flushes the
 * recorded analytics when that count drops to zero. The activity start and stop callbacks forward
 * to the session methods, which do the counting, so every start must be paired with one stop.
 * SCHEDULER is a single shared thread on which events are built and sent in order. isSessionActive
 * reports whether the count is above zero.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import android.app.Activity;
import android.content.Context;

import com.cyberlink.uma.UMA;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Analytics session bookkeeping: one session lasts while any activity (or an external browser
 * tab opened by the app) is started; the recorded events are flushed when the last one stops.
 */
public final class CLFlurryAgentHelper {

    /** One thread, so events are built and sent in the order they were asked for. */
    public static final Scheduler SCHEDULER = Schedulers.from(Executors.newSingleThreadExecutor(r -> new Thread(r, "ANALYTICS_EVENT")));

    private static final AtomicInteger startedCount = new AtomicInteger();

    private CLFlurryAgentHelper() {
    }

    public static void onActivityStart(Activity activity) {
        onStartSession(activity);
    }

    public static void onActivityStop(Activity activity) {
        onEndSession(activity);
    }

    public static void onStartSession(Context context) {
        startedCount.incrementAndGet();
    }

    public static void onEndSession(Context context) {
        // A stop without a matching start would push the count negative, so it is reset to 0 and
        // flushed anyway; one start followed by two stops flushes at each stop.
        if (startedCount.decrementAndGet() <= 0) {
            startedCount.set(0);
            UMA.flush();
        }
    }

    /**
     * Called when the app changes mode (entering consultation mode), whose events are counted
     * under another key: the events recorded so far are sent first, under the previous key.
     */
    public static void switchApiKey() {
        UMA.flush();
    }

    public static boolean isSessionActive() {
        return startedCount.get() > 0;
    }
}
