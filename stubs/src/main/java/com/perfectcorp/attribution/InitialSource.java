// Replaces the install-attribution helper: where the install came from, as recorded in preferences ("organic" when unknown).
package com.perfectcorp.attribution;

import android.content.Context;
import android.content.SharedPreferences;
import com.pf.common.AppContext;

public final class InitialSource {
    private InitialSource() {
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences("InitialSource", Context.MODE_PRIVATE);
    }

    public static String getSource() {
        return prefs().getString("source", "organic");
    }

    public static String getId() {
        return prefs().getString("id", "");
    }
}
