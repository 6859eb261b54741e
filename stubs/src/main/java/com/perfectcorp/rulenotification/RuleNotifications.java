// Replaces the rule-notification library: the last session time the rules are measured from.
package com.perfectcorp.rulenotification;

import com.pf.common.AppContext;
import android.content.Context;

public final class RuleNotifications {
    private RuleNotifications() {
    }

    public static void setSessionTime(long time) {
        AppContext.getContext().getSharedPreferences("RuleNotification", Context.MODE_PRIVATE).edit().putLong("session_time", time).apply();
    }

    public static long getSessionTime() {
        return AppContext.getContext().getSharedPreferences("RuleNotification", Context.MODE_PRIVATE).getLong("session_time", 0L);
    }
}
