/*
 * Shows a one-line EditText in an AlertDialog whose window asks for the soft keyboard, and hides
 * the keyboard again by the field's window token when either button is pressed; only OK hands the
 * text on.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.utility.ActivityUtils;

/**
 * A one-line text input dialog with the soft keyboard shown.
 */
public final class SoftInputUtils {

    private SoftInputUtils() {
    }

    /** Gets the text entered when the dialog is confirmed. */
    public interface InputCallback {
        void onInput(Object text);
    }

    /** Shows the dialog filled with the initial text; OK hands the trimmed text to the callback. */
    public static void showInputDialog(Activity activity, String initialText, final InputCallback callback) {
        // A finished or destroyed activity gets no dialog, and the callback is then never called.
        if (!ActivityUtils.isAlive(activity)) {
            return;
        }
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(initialText);
        // Puts the cursor after the initial text, e.g. at 6 for "Look 1", so typing appends.
        input.setSelection(input.getText().length());
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(input)
                .setPositiveButton(R.string.dialog_Ok, (d, which) -> {
                    // The keyboard is hidden before the callback runs; trimming turns "  my look "
                    // into "my look".
                    hideSoftInput(input.getContext(), input);
                    callback.onInput(input.getText().toString().trim());
                })
                .setNegativeButton(R.string.dialog_Cancel, (d, which) -> hideSoftInput(input.getContext(), input))
                .create();
        if (dialog.getWindow() != null) {
            // SOFT_INPUT_STATE_VISIBLE makes the keyboard open with the dialog instead of waiting
            // for a tap on the field.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
        // Focus is asked for after show(), once the field sits in the dialog's window.
        input.requestFocus();
    }

    static void hideSoftInput(Context context, EditText input) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }
}
