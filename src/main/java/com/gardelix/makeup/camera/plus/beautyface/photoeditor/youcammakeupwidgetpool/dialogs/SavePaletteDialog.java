/*
 * A non-cancelable dialog that shows the save-palette layout with a fast fade animation and closes
 * itself about one second after it is created. The delayed task dismisses the dialog only if the
 * permission check passes for its activity.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.utility.PermissionChecker;

import java.util.concurrent.TimeUnit;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.AiRecommendPreviewDialog;

public class SavePaletteDialog extends w.dialogs.BaseDialog {
    public SavePaletteDialog(Activity activity) {
        super(activity, R.layout.save_palette_dialog);
        Window window = this.getWindow();
        // The window can be null, so the animation is set only when one exists.
        if (window != null) {
            window.setWindowAnimations(R.style.WindowFadeInOutAnimationFast);
        }

        // Back presses and outside touches do not close the dialog, so the delayed task is the
        // only way it closes.
        this.setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Closes the dialog automatically after one second
        Globals.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the check fails when the second is up, the dialog stays open.
                if (PermissionChecker.forActivity(SavePaletteDialog.this.getActivity()).pass()) {
                    SavePaletteDialog.this.dismiss();
                }

            }
        }, TimeUnit.SECONDS.toMillis(1L));
    }
}
