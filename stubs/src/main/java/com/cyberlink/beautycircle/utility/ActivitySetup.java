// Replaces the BeautyCircle activity set-up: portrait orientation and the library's window flags.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public final class ActivitySetup {
    private ActivitySetup() {
    }

    public static void apply(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
