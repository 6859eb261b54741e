/*
 * Builds and shows an alert reporting a failed brand activation or sync. Callers set the listeners
 * they want through the chained setters, then call show, which adds one button per listener that
 * was set. The dialog cannot be cancelled by back or an outside touch, so the buttons are the only
 * way out.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.app.Activity;
import android.content.DialogInterface;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

import w.dialogs.AlertDialog;

/**
 * Tells the user that activating or syncing a consultation brand failed. It offers the buttons
 * whose listeners were set: exit the app, close the dialog, retry.
 */
public class ActivationErrorDialog {

    private final Activity activity;
    private final String message;
    private DialogInterface.OnClickListener exitListener;
    private DialogInterface.OnClickListener closeListener;
    private DialogInterface.OnClickListener retryListener;

    public ActivationErrorDialog(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    public ActivationErrorDialog setExitListener(DialogInterface.OnClickListener listener) {
        exitListener = listener;
        return this;
    }

    public ActivationErrorDialog setCloseListener(DialogInterface.OnClickListener listener) {
        closeListener = listener;
        return this;
    }

    public ActivationErrorDialog setRetryListener(DialogInterface.OnClickListener listener) {
        retryListener = listener;
        return this;
    }

    /** Shows the dialog; it can only be left through one of its buttons. */
    public AlertDialog show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .withDefaultStyle()
                .withoutTitle()
                .setMessage(message)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false);
        // Retry is the positive button, close the negative one and exit the neutral one; each
        // appears only if its listener is set.
        if (retryListener != null) {
            builder.setPositiveButton(R.string.more_retry, retryListener);
        }
        if (closeListener != null) {
            builder.setNegativeButton(R.string.dialog_Cancel, closeListener);
        }
        if (exitListener != null) {
            builder.setNeutralButton(R.string.brand_id_close_app, exitListener);
        }
        // With no listener at all, a plain OK button is added so the non-cancelable dialog can
        // still be closed.
        if (retryListener == null && closeListener == null && exitListener == null) {
            builder.setPositiveButton(R.string.dialog_Ok);
        }
        // The dialog is returned already showing, so the caller can dismiss it later.
        return builder.show();
    }
}
