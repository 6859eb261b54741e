// Replaces the BeautyCircle dialogs: a custom toast view, and the sign-in choices (sign-in is not available, so they say so).
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class DialogUtils {
    private static final long TOAST_MILLIS = 2000L;

    private DialogUtils() {
    }

    /** Shows the view for two seconds. */
    public static void showCustomToast(View toastView) {
        if (toastView == null) {
            return;
        }
        toastView.setVisibility(View.VISIBLE);
        new Handler(Looper.getMainLooper()).postDelayed(() -> toastView.setVisibility(View.GONE), TOAST_MILLIS);
    }

    public static void showMoreLoginDialog(Activity activity, boolean oneToOne) {
        showOtherLoginDialog(activity);
    }

    public static void showOtherLoginDialog(Activity activity) {
        new AlertDialog.Builder(activity).setMessage("Sign-in is not available.")
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
