// Replaces the BeautyCircle activity check: whether an activity can still be used.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;

public final class ActivityStateUtils {
    private ActivityStateUtils() {
    }

    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
