// Replaces the UMA analytics library's install id: a random id kept in the app's preferences.
package com.cyberlink.uma;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

public final class UMAUniqueID {
    private static final String PREFS = "uma_unique_id";
    private static final String KEY = "id";

    private UMAUniqueID() {
    }

    public static synchronized String getUniqueId(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
