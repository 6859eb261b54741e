// Replaces the rule-notification library: keeps the rule set and syncs it from the server once a day.
package com.perfectcorp.rulenotification;

import android.content.Context;
import android.content.SharedPreferences;
import com.pf.common.AppContext;
import com.pf.common.utility.UrlBuilder;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class RuleNotificationManager {
    private static final long SYNC_INTERVAL = 24L * 60L * 60L * 1000L;

    private RuleNotificationManager() {
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences("RuleNotification", Context.MODE_PRIVATE);
    }

    /** Takes a newer rule configuration from the app's init response. */
    public static synchronized void updateConfig(String config, int version) {
        if (config != null && version > prefs().getInt("config_version", -1)) {
            prefs().edit().putString("config", config).putInt("config_version", version).apply();
        }
    }

    public static String getConfig() {
        return prefs().getString("config", null);
    }

    /** When the rules should next be synced (0 when never synced). */
    public static long getNextSyncTime() {
        long last = prefs().getLong("last_sync", 0L);
        return last == 0L ? 0L : last + SYNC_INTERVAL;
    }

    /** Fetches the rules the request asks for and keeps them; call off the UI thread. */
    public static void sync(UrlBuilder request) {
        if (System.currentTimeMillis() < getNextSyncTime()) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.build()).openConnection();
            try {
                if (connection.getResponseCode() / 100 != 2) {
                    return;
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    prefs().edit().putString("rules", out.toString("UTF-8")).putLong("last_sync", System.currentTimeMillis()).apply();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException ignored) {
            // tried again at the next start
        }
    }
}
