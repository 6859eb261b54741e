/*
 * Builds its layout in code with a prompt and two buttons. "Rate" dismisses the dialog and calls
 * onRate. "Later" calls cancel(), which runs the cancel listener set in the constructor and so
 * reports onCancel, the same path as back or a touch outside. dismiss() does not run the cancel
 * listener, so rating never also reports a cancel.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

/**
 * Asks the user to rate (or update) the app. The listener hears "rate" or, for "later", back or a
 * touch outside, "cancel"; either way the dialog closes.
 */
public class RateAppDialog extends Dialog {

    public interface RateDialogListener {
        void onRate();

        void onCancel();
    }

    private RateDialogListener listener;

    public RateAppDialog(Activity activity) {
        super(activity);
        // The field is read when the cancel happens, so setListener can be called after this
        // constructor, even after show.
        setOnCancelListener(dialog -> {
            if (listener != null) {
                listener.onCancel();
            }
        });
    }

    public void setListener(RateDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView below; window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Converts 20 dp to pixels: 40 px at density 2.0, or 30 px at density 1.5.
        int pad = Math.round(20 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView message = new TextView(getContext());
        message.setText(R.string.rating_prompt);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(message);

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // The buttons sit at the end edge of the row, which is the right side in left-to-right
        // layouts.
        buttons.setGravity(Gravity.END);
        Button later = new Button(getContext());
        later.setText(R.string.dialog_Later);
        // cancel(), not dismiss(), so that "later" reaches onCancel through the listener set in
        // the constructor.
        later.setOnClickListener(v -> cancel());
        Button rate = new Button(getContext());
        rate.setText(R.string.your_rating);
        rate.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onRate();
            }
        });
        buttons.addView(later);
        buttons.addView(rate);
        root.addView(buttons);
        setContentView(root);
    }
}
