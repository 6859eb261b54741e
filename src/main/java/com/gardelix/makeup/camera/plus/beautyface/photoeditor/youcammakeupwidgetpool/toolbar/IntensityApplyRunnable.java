/*
 * Carries the task and adjusted setting from the original-look callback to the stylist: run marks
 * the toolbar as applying, starts the task, and attaches an IntensityApplyCallback that commits
 * the adjusted setting on success.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.common.futures.FutureUtils;

/**
 * Runs on the toolbar executor after the permission wrapper allows it; starts the stylist apply
 * for one intensity step.
 */
class IntensityApplyRunnable implements Runnable {

    final OriginalLookLoadedCallback loadedCallback;

    final Stylist.StylistTask task;

    /**
     * Not made current here; the callback assigns it to the toolbar only after the task succeeds.
     */
    final DataEditCenter adjustedSetting;

    IntensityApplyRunnable(OriginalLookLoadedCallback callback, Stylist.StylistTask task, DataEditCenter adjustedSetting) {
        this.loadedCallback = callback;
        this.task = task;
        this.adjustedSetting = adjustedSetting;
    }

    @Override
    public void run() {
        // The applying flag is raised before the task is submitted, so the toolbar is marked busy
        // from the start of the apply.
        this.loadedCallback.seekBarUnit.toolbar.setApplying(true);
        // The callback keeps a reference to this runnable to reach the adjusted setting once the
        // apply completes.
        FutureUtils.addCallback(Stylist.getInstance().apply(this.task), new IntensityApplyCallback(this));
    }
}
