// Replaces the rule-notification library: whether discussion notifications are muted.
package com.perfectcorp.rulenotification;

import com.pf.common.AppContext;
import android.content.Context;

public final class BCRuleDiscussionPushKeys {
    private BCRuleDiscussionPushKeys() {
    }

    public static void setMuted(boolean muted) {
        AppContext.getContext().getSharedPreferences("RuleNotification", Context.MODE_PRIVATE).edit().putBoolean("discussion_muted", muted).apply();
    }

    public static boolean isMuted() {
        return AppContext.getContext().getSharedPreferences("RuleNotification", Context.MODE_PRIVATE).getBoolean("discussion_muted", false);
    }
}
