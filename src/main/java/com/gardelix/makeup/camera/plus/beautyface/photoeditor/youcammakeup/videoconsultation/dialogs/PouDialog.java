/*
 * Shows a non-cancelable dialog with a gift's amount, image, title and description, built from a
 * gift detail through its Builder. Pressing confirm closes the dialog and asks the server to claim
 * the gift by id with the account token. A successful claim may show a buttonless prompt naming
 * the amount for two seconds before the dismiss callback runs. Otherwise, and also when the claim
 * fails, the callback is posted straight to the activity's UI thread. The gift fields are final
 * and are copied from the Builder once.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.pf.common.AppContext;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.PermissionChecker;

import java.util.concurrent.TimeUnit;

import w.PfImageView;
import w.dialogs.AlertDialog;
import w.dialogs.BaseDialog;

public class PouDialog extends BaseDialog {

    private final Activity activity;
    private final long amount;
    private final Runnable onDismiss;
    private final String giftImageUrl;
    private final String title;
    private final String description;
    private final long giftId;
    /**
     * When true, a successful claim shows the amount prompt instead of calling onDismiss at once.
     */
    private final boolean showPrompt;
    private final String tag = "POUDialog";
    /**
     * Assigned in initViews, so the click wiring in setupConfirmButton depends on onCreate having
     * run first.
     */
    private TextView confirmButton;

    private PouDialog(PouDialog.Builder builder) {
        super(builder.activity, builder.layoutRes, 0);
        this.activity = builder.activity;
        this.amount = builder.amount;
        this.giftImageUrl = builder.giftImageUrl;
        this.title = builder.title;
        this.description = builder.description;
        this.giftId = builder.giftId;
        this.onDismiss = builder.onDismiss;
        this.showPrompt = builder.showPrompt;

        // Back presses and outside touches are both ignored, so the dialog closes only through its
        // confirm handler or an outside call to dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        TextView amountTextView = findViewById(R.id.amount);
        TextView descriptionTextView = findViewById(R.id.description);
        TextView titleTextView = findViewById(R.id.title);
        confirmButton = findViewById(R.id.btnWelcomeGiftConfirm);
        PfImageView imageView = findViewById(R.id.imgGift);

        // The amount is shown as its plain decimal digits, e.g. 50 becomes "50".
        amountTextView.setText(String.valueOf(amount));
        imageView.setImageURI(Uri.parse(giftImageUrl));
        descriptionTextView.setText(description);
        titleTextView.setText(title);

        setupConfirmButton();

    }

    private void setupConfirmButton() {
        // Without account info the button gets no click listener and pressing it does nothing,
        // since the claim needs the account token.
        if (AccountManager.getAccountInfo() == null) {
            return;
        }
        confirmButton.setOnClickListener(this::onConfirmClicked);
    }

    private void onConfirmClicked(View view) {
        // The gift dialog closes before the claim request is sent, so the outcome is reported
        // through the prompt or onDismiss rather than through this dialog.
        dismiss();

        DoNetworkUser.claimGift(AccountManager.getAccountToken(), giftId)
                .done(
                        new PromisedTask.Callback<Void>() {
                            @Override
                            protected void onDone(Void aVoid) {
                                onClaimed(aVoid);
                            }

                            // Runs for a successful claim; the log line at its end is written
                            // whether or not the prompt is shown.
                            protected void onClaimed(Void aVoid) {
                                // The prompt shows only when requested and the activity still
                                // passes the check; otherwise onDismiss runs right away.
                                if (showPrompt && PermissionChecker.forActivity(activity).pass()) {
                                    Dialog dialog = new AlertDialog.Builder(activity)
                                            .withoutButtons()
                                            .setMessage(String.format(activity.getResources().getString(R.string.get_pou_prompt), String.valueOf(amount)))
                                            .show();
                                    // TimeUnit converts 2 seconds to 2000 ms; after that delay
                                    // dismissDialog closes the prompt and then runs onDismiss.
                                    AppContext.runOnUiThreadDelayed(() -> dismissDialog(dialog), TimeUnit.SECONDS.toMillis(2));
                                } else {
                                    activity.runOnUiThread(onDismiss);
                                }

                                VideoConsultationUtility.VideoConsultationLogger.info(tag, "claimGift success");
                            }

                            private void dismissDialog(Dialog dialog) {
                                // If the activity no longer passes the check, onDismiss is
                                // skipped; a prompt already closed is not dismissed again.
                                if (PermissionChecker.forActivity(activity).pass()) {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    activity.runOnUiThread(onDismiss);
                                }
                            }

                            @Override
                            protected void onError(PromisedTask.TaskError error) {
                                VideoConsultationUtility.VideoConsultationLogger.error(tag, "claimGift fail, task error: " + error);
                                // A failed claim skips the prompt and posts onDismiss straight to
                                // the UI thread.
                                activity.runOnUiThread(onDismiss);
                            }

                        }
                );
    }

    /**
     * Reads the gift's id and display fields from a GiftDetail up front; only the dismiss callback
     * and the prompt flag are optional.
     */
    public static class Builder {
        private final Activity activity;
        private final int layoutRes;
        private final long amount;
        private final long giftId;
        private Runnable onDismiss;
        private String giftImageUrl;
        private String title;
        private String description;
        private boolean showPrompt;

        public Builder(Activity activity, DoNetworkUser.GiftDetail giftDetail) {
            this.activity = activity;
            // The layout is fixed, so callers cannot choose it.
            this.layoutRes = R.layout.dialog_one_to_one_pou;
            this.amount = giftDetail.getInfo().getAmount();
            this.giftImageUrl = giftDetail.getInfo().getImageUrl();
            this.title = giftDetail.getInfo().getTitle();
            this.description = giftDetail.getInfo().getDescription();
            this.giftId = giftDetail.getId();
        }

        public Builder setOnDismissListener(Runnable onDismiss) {
            this.onDismiss = onDismiss;
            return this;
        }

        public Builder setShowPrompt(boolean showPrompt) {
            this.showPrompt = showPrompt;
            return this;
        }

        public PouDialog build() {
            return new PouDialog(this);
        }

        /**
         * Builds and shows in one step and returns the shown dialog, so callers keep a handle on
         * it.
         */
        public PouDialog show() {
            PouDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
