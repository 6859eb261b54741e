/*
 * Exit confirmation dialog whose view tree is built in code in onCreate: an empty FrameLayout
 * slot, a message and two buttons. Cancel only dismisses. Confirm dismisses and then finishes the
 * activity passed to the constructor. release() dismisses the dialog if it is showing, then
 * empties and drops the slot.
 */
package w.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;

/**
 * Asked when the user backs out of the launcher: leave the app or stay. It has a slot for an ad
 * that is never filled (ad stand-in: no ad is delivered).
 */
public class LeaveAdPresentDialog extends Dialog {

    private final Activity activity;
    private FrameLayout adContainer;

    public LeaveAdPresentDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to come before setContentView below, because the window rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 20 dp converted to pixels and rounded; at density 2.0 that is 40 px of padding on each
        // side.
        int pad = Math.round(20 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        // Created only in onCreate, so it stays null until the dialog is first shown; release()
        // checks for that.
        adContainer = new FrameLayout(getContext());
        root.addView(adContainer);

        TextView message = new TextView(getContext());
        message.setText(R.string.leave_app_hint);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(message);

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button stay = new Button(getContext());
        stay.setText(R.string.dialog_Cancel);
        stay.setOnClickListener(v -> dismiss());
        Button leave = new Button(getContext());
        leave.setText(R.string.confirm_leave);
        leave.setOnClickListener(v -> {
            // The dialog is dismissed before finish, so its window is removed while the owning
            // activity is still alive.
            dismiss();
            activity.finish();
        });
        buttons.addView(stay);
        buttons.addView(leave);
        root.addView(buttons);
        setContentView(root);
    }

    /** Closes the dialog and drops the ad slot; the dialog is not shown again afterwards. */
    public void release() {
        if (isShowing()) {
            dismiss();
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }
    }
}
