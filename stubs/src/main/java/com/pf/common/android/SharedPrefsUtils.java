// Replaces the maker's common library (com.pf.common.android.SharedPrefsUtils).
package com.pf.common.android;

import com.pf.common.AppContext;

import java.io.File;

public final class SharedPrefsUtils {

    private SharedPrefsUtils() {
    }

    /** The files of the app's shared preferences. */
    public static File[] getPreferenceFiles() {
        File dir = new File(AppContext.getContext().getApplicationInfo().dataDir, "shared_prefs");
        File[] files = dir.listFiles();
        return files != null ? files : new File[0];
    }
}
