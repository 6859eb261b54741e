// Replaces the BeautyCircle promotion pop-up: there is no promotion to show, so the "done" callback runs.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;

public final class PromotionDialogHelper {
    private static volatile boolean showing;

    private PromotionDialogHelper() {
    }

    public static void showIfNeeded(Activity activity, Runnable onShared, Runnable onDone) {
        showing = false;
        if (onDone != null) {
            onDone.run();
        }
    }

    public static boolean isShowing() {
        return showing;
    }
}
