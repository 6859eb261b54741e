// Replaces the maker's common library (com.pf.common.android.ActivityObserver): tells when an activity finishes.
package com.pf.common.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public abstract class ActivityObserver implements Application.ActivityLifecycleCallbacks {

    private final Activity activity;
    private boolean registered;

    /** Starts observing at once. */
    protected ActivityObserver(Activity activity) {
        this.activity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        registered = true;
    }

    /** The activity is finishing or destroyed. */
    protected abstract void onActivityFinished();

    public void unregister() {
        if (registered) {
            registered = false;
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (a == activity) {
            onActivityFinished();
        }
    }

    @Override
    public void onActivityPaused(Activity a) {
        if (a == activity && a.isFinishing()) {
            onActivityFinished();
        }
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity a) {
    }

    @Override
    public void onActivityResumed(Activity a) {
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }
}
