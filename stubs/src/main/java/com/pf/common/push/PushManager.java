// Stand-in for the maker's push library (com.pf.common.push.PushManager): no push service is connected; it keeps the user's on/off choice.
package com.pf.common.push;

import android.content.Context;

import com.pf.common.AppContext;

public final class PushManager {

    private static final String PREFS = "com.pf.common.push";
    private static final String KEY_ENABLED = "enabled";

    private PushManager() {
    }

    public static void setEnabled(boolean enabled) {
        AppContext.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public static boolean isEnabled() {
        return AppContext.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true);
    }
}
