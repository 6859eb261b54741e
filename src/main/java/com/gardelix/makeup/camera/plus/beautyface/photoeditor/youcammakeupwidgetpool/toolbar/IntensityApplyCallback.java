package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;

class IntensityApplyCallback extends MakeupLooksBottomToolbar.ApplyCallback {

    final IntensityApplyRunnable this$3;

    IntensityApplyCallback(IntensityApplyRunnable outer) {
        outer.loadedCallback.seekBarUnit.toolbar.super();
        this.this$3 = outer;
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
        this.this$3.loadedCallback.seekBarUnit.toolbar.currentLookSetting = this.this$3.adjustedSetting;
        if(this.this$3.loadedCallback.seekBarUnit.toolbar.currentLookSetting.getPreviewSetting() != null) {
            this.this$3.loadedCallback.seekBarUnit.toolbar.getPreviewController().apply(this.this$3.loadedCallback.seekBarUnit.toolbar.currentLookSetting.getPreviewSetting());
        }

        // Kernel state is updated before the base callback runs, so code in the base handler sees
        // the new look.
        KernelAccess.INSTANCE.setCurrentState(this.this$3.loadedCallback.seekBarUnit.toolbar.currentLookSetting);
        super.onTaskApplied(taskInfo);
    }
}
