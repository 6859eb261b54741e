// Replaces the maker's common library (com.pf.common.android.ForegroundObserver): tells each time an activity comes to the front.
package com.pf.common.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public abstract class ForegroundObserver implements Application.ActivityLifecycleCallbacks {

    private final Activity activity;
    private boolean released;

    protected ForegroundObserver(Activity activity) {
        this.activity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /** The activity was resumed. */
    protected abstract void onForeground();

    public void release() {
        if (!released) {
            released = true;
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityResumed(Activity a) {
        if (a == activity) {
            onForeground();
        }
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (a == activity) {
            release();
        }
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity a) {
    }

    @Override
    public void onActivityPaused(Activity a) {
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }
}
