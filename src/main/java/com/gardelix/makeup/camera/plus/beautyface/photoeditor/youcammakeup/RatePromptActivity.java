/*
 * Hosts a rating prompt and a finish rule for a fragment activity. showRatingDialog builds and
 * shows the dialog through createRatingDialog and keeps it in a field; its listener opens the
 * rating page or, on cancel, may record a rated flag in preferences. tryFinishActivity decides
 * from two overridable hooks whether to call finish.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.RateAppDialog;

class RatePromptActivity extends FragmentActivity {
    private RateAppDialog ratingDialog;

    public void showRatingDialog() {
        // The field is never cleared, so only the first call shows a dialog.
        if (ratingDialog!= null) return;
        ratingDialog = createRatingDialog(this);
    }

    public static RateAppDialog createRatingDialog(final Activity activity) {
        RateAppDialog dialog = new RateAppDialog(activity);
        dialog.setListener(new RateAppDialog.RateDialogListener() {
            @Override
            public void onRate() {
                ActivityHelper.openRatingPage((Context) activity);
            }

            @Override
            public void onCancel() {
                // The flag is stored only when isRatingSuccessful returns true; otherwise
                // cancelling leaves preferences untouched.
                if (DownloadHelper.isRatingSuccessful(activity)) {
                    PreferenceHelper.putBoolean("HAS_RATE_THIS_APP", true);
                }
            }
        });
        dialog.show();
        return dialog;
    }

    @Deprecated
    public boolean tryFinishActivity() {
        // Finishes unless this is the task root and shouldFinishWhenRoot() declines
        boolean finishing = isBackPressHandled() || (!isTaskRoot()) || shouldFinishWhenRoot();
        // With both hooks returning false here, this finishes only when the activity is not the
        // task root.
        if (finishing) {
            this.finish();
        }
        return finishing;
    }

    @Deprecated
    public boolean shouldFinishWhenRoot() {
        return false;
    }

    @Deprecated
    public boolean isBackPressHandled() {
        return false;
    }
}
