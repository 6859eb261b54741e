// Replaces the rule-notification library: the time the app was last stopped.
package com.perfectcorp.rulenotification;

import com.pf.common.AppContext;
import android.content.Context;

public final class RuleNotificationScheduler {
    private RuleNotificationScheduler() {
    }

    public static void setLastStopTime(long time) {
        AppContext.getContext().getSharedPreferences("RuleNotification", Context.MODE_PRIVATE).edit().putLong("last_stop_time", time).apply();
    }

    public static long getLastStopTime() {
        return AppContext.getContext().getSharedPreferences("RuleNotification", Context.MODE_PRIVATE).getLong("last_stop_time", 0L);
    }
}
