// Replaces the maker's common library (com.pf.common.restart.RestartService): restarts the app at its launch page with a message.
package com.pf.common.restart;

import android.content.Context;
import android.content.Intent;

public final class RestartService {

    private static final String EXTRA_MESSAGE = "com.pf.common.restart.MESSAGE";

    private RestartService() {
    }

    /** Clears the task and opens the launch activity, which may show the message. */
    public static void restart(Context context, CharSequence message) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.startActivity(intent);
    }

    /** The message of a restart, or null when the intent is not one. */
    public static CharSequence getRestartMessage(Intent intent) {
        return intent == null ? null : intent.getCharSequenceExtra(EXTRA_MESSAGE);
    }
}
