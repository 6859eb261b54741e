// Replaces the BeautyCircle share helper: recognises share intents and starts a share chooser (posting into BeautyCircle is not available).
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

public final class ShareUtils {
    private ShareUtils() {
    }

    public static boolean isShareIntent(Intent intent) {
        return intent != null && (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()));
    }

    /** Nothing to post the shared content to in this build; true only when it was a share intent. */
    public static boolean handleShareIntent(Activity activity, Intent intent) {
        return isShareIntent(intent);
    }

    public static void share(Activity activity, Intent intent) {
        try {
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            // no app can take it
        }
    }
}
