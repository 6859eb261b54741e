/*
 * Reads the Intent stored under the "SENDER_INTENT" extra of an activity's launching intent, to
 * test for it, to compare its package, or to build a new-task intent aimed at the same component.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

import android.app.Activity;
import android.content.Intent;

public final class SenderIntentHelper {

    /**
     * Call only after hasSenderIntent returns true, because the extra and its component are read
     * without null checks. Only the package and class names are copied; the sender's action, data
     * and extras are not.
     */
    public static Intent createSenderIntent(final Activity activity) {
        final Intent senderIntent = activity.getIntent().getParcelableExtra("SENDER_INTENT");
        final Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(senderIntent.getComponent().getPackageName(), senderIntent.getComponent().getClassName());
        return intent;
    }

    public static boolean hasSenderIntent(final Activity activity) {
        return activity.getIntent().getParcelableExtra("SENDER_INTENT") != null;
    }

    public static boolean isSenderPackage(final Activity activity, final String packageName) {
        final Intent senderIntent = activity.getIntent().getParcelableExtra("SENDER_INTENT");
        return senderIntent != null && packageName.equals(senderIntent.getComponent().getPackageName());
    }

}
