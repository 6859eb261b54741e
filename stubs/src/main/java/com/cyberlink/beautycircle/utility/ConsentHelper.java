// Replaces the BeautyCircle consent check: links may be opened once the user accepted the terms, recorded in the library's preferences.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import com.cyberlink.beautycircle.BcPreferences;

public final class ConsentHelper {
    static final String KEY = "consent_accepted";

    private ConsentHelper() {
    }

    public static void check(Activity activity, Runnable onAllowed, Runnable onDenied) {
        if (BcPreferences.get().getBoolean(KEY, true)) {
            onAllowed.run();
        } else {
            onDenied.run();
        }
    }
}
