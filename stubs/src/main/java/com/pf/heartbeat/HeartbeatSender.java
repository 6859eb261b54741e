// Replaces the maker's heartbeat library (com.pf.heartbeat.HeartbeatSender): posts heartbeat data (HTTP) to the address set in preferences.
package com.pf.heartbeat;

import android.content.Context;
import android.text.TextUtils;

import com.pf.common.AppContext;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlBuilder;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.functions.Action;

public final class HeartbeatSender {

    /** Preferences file and key holding the heartbeat server address; nothing is sent while it is empty. */
    public static final String PREFS = "com.pf.heartbeat";
    public static final String KEY_SERVER_URL = "server_url";

    private HeartbeatSender() {
    }

    public static Completable send(final Map<String, String> data) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                String server = AppContext.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SERVER_URL, "");
                if (TextUtils.isEmpty(server)) {
                    Log.debug("HeartbeatSender", "no heartbeat server set; not sent: " + data);
                    return;
                }
                UrlBuilder body = new UrlBuilder(server);
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    if (entry.getValue() != null) {
                        body.addParameter(entry.getKey(), entry.getValue());
                    }
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(body.getBaseUrl()).openConnection();
                try {
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getQuery().getBytes("UTF-8"));
                    }
                    int code = connection.getResponseCode();
                    if (code < 200 || code >= 300) {
                        throw new java.io.IOException("HTTP " + code + " from " + body.getBaseUrl());
                    }
                } finally {
                    connection.disconnect();
                }
            }
        });
    }
}
