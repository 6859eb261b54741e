package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySessionProvider;
import com.pf.common.utility.ClickDebouncer;

/**
 * Camera screen host: disposables, activity access, busy sessions and debounced tasks.
 */
public interface ActivityCameraHost extends DisposableHost, ActivityProvider, BusySessionProvider, ClickDebouncer.ActivityWithTasks {

    /**
     * Returns whether the task ran; runs it only while the host is alive.
     */
    boolean runIfAlive(Runnable task);

    /** A busy session whose views the caller sets up: the host's default session. */
    default com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession createViewOptions() {
        return acquireDefaultSession();
    }
}
