// Replaces the maker's common library (com.pf.common.utility.ActivityUtils): activity/fragment liveness and the check result type.
package com.pf.common.utility;

import android.app.Activity;
import android.support.v4.app.Fragment;

public final class ActivityUtils {

    /** A check made before acting on a page: passes while the page may still be used. */
    public interface PermissionResult {
        PermissionResult ALWAYS_PASS = new PermissionResult() {
            @Override
            public boolean pass() {
                return true;
            }
        };

        boolean pass();
    }

    private ActivityUtils() {
    }

    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isAlive(Fragment fragment) {
        return fragment != null && fragment.isAdded() && !fragment.isRemoving() && !fragment.isDetached() && isAlive(fragment.getActivity());
    }
}
