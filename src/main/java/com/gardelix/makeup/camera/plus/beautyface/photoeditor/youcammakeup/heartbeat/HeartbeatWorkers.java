/*
 * Drives periodic heartbeat sending. start() registers five work providers with PfWorkManager the
 * first time only, then schedules CHECK again. Each CHECK run hands runDueWork to Globals.execute
 * and posts itself again, so the loop repeats every five minutes while the process lives.
 * runDueWork first stores the current server URL in the heartbeat preferences so it follows the
 * current API domain, then runs whatever work is due.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.heartbeat;

import android.content.Context;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;
import com.pf.heartbeat.HeartbeatSender;
import com.pf.heartbeat.PfWorkManager;

import java.util.concurrent.TimeUnit;

/**
 * The heartbeat workers, started with the application: the work providers are registered with the
 * work manager once, and every {@link #CHECK_INTERVAL_MS} (the providers' flex interval) the work
 * that is due runs in the background, posting to the heartbeat address of the app's server setting.
 */
public final class HeartbeatWorkers {

    private static final String TAG = "HeartbeatWorkers";
    public static final long CHECK_INTERVAL_MS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Read and written only inside the synchronized start(), under the class lock.
     */
    private static boolean registered;

    private static final Runnable CHECK = new Runnable() {
        @Override
        public void run() {
            Globals.execute(HeartbeatWorkers::runDueWork);
            // Reposting from inside run() makes a fixed-delay loop, with each next check scheduled
            // after this one is handed off.
            Globals.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    private HeartbeatWorkers() {
    }

    public static synchronized void start() {
        if (!registered) {
            registered = true;
            PfWorkManager manager = PfWorkManager.getInstance();
            manager.register(new FlushWorkProvider());
            manager.register(new LiveWorkProvider());
            manager.register(new NotificationWorkProvider());
            manager.register(new OneOnOneRemindWorkProvider());
            manager.register(new YMKTorterraProvider());
        }
        // Removing first keeps repeated start() calls from stacking duplicate loops; a second call
        // only restarts the five-minute delay.
        Globals.removeCallbacks(CHECK);
        Globals.postDelayed(CHECK, CHECK_INTERVAL_MS);
    }

    /** The address heartbeats are posted to, under the app's API domain like its other requests. */
    public static String getServerUrl() {
        return YMKNetworkAPI.getApiDomain() + "/service/V2/heartbeat";
    }

    private static void runDueWork() {
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // reads in the same process see the new URL.
        AppContext.getContext().getSharedPreferences(HeartbeatSender.PREFS, Context.MODE_PRIVATE).edit()
                .putString(HeartbeatSender.KEY_SERVER_URL, getServerUrl()).apply();
        try {
            Log.debug(TAG, "heartbeats sent: " + PfWorkManager.getInstance().runDueWork());
        } catch (RuntimeException e) {
            Log.error(TAG, "runDueWork", e);
        }
    }
}
