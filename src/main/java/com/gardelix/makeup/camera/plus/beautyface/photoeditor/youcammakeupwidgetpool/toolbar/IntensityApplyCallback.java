/*
 * Handles completion of one intensity-step stylist task started by IntensityApplyRunnable. On
 * success it makes the runnable's adjusted setting the toolbar's current look, applies its preview
 * setting if there is one, records it as the kernel's current state, and only then hands off to
 * the shared ApplyCallback handling.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;

class IntensityApplyCallback extends MakeupLooksBottomToolbar.ApplyCallback {

    final IntensityApplyRunnable applyRunnable;

    IntensityApplyCallback(IntensityApplyRunnable outer) {
        // The qualified super call binds this inner ApplyCallback to the toolbar reached through
        // runnable, loaded callback and seek bar unit, so the base class works on that same
        // toolbar.
        outer.loadedCallback.seekBarUnit.toolbar.super();
        this.applyRunnable = outer;
    }

    @Override
    public void onSuccess(Object result) {
        // The result is expected to be a BeautifierTaskInfo; any other type fails with
        // ClassCastException.
        this.onTaskApplied((BeautifierTaskInfo)result);
    }

    @Override
    public void onTaskApplied(BeautifierTaskInfo taskInfo) {
        // Records the adjusted look as current only after the stylist task succeeds, so a failed
        // apply leaves the previous setting in place.
        this.applyRunnable.loadedCallback.seekBarUnit.toolbar.currentLookSetting = this.applyRunnable.adjustedSetting;
        // Looks without a preview setting skip the preview controller and go straight to the
        // kernel update.
        if(this.applyRunnable.loadedCallback.seekBarUnit.toolbar.currentLookSetting.getPreviewSetting() != null) {
            this.applyRunnable.loadedCallback.seekBarUnit.toolbar.getPreviewController().apply(this.applyRunnable.loadedCallback.seekBarUnit.toolbar.currentLookSetting.getPreviewSetting());
        }

        // Kernel state is updated before the base callback runs, so code in the base handler sees
        // the new look.
        KernelAccess.INSTANCE.setCurrentState(this.applyRunnable.loadedCallback.seekBarUnit.toolbar.currentLookSetting);
        super.onTaskApplied(taskInfo);
    }
}
