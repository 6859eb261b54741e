/*
 * Takes the loaded original look setting, stores it in the toolbar and, if it still belongs to the
 * selected look, derives an intensity-adjusted setting. A stylist task for that setting is handed
 * to the toolbar's main-thread executor inside IntensityApplyRunnable, which also gets this
 * callback and the adjusted setting. The render quality depends on whether the value is final.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import com.cyberlink.youcammakeup.jniproxy.NativeImageHandle;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.PermissionChecker;

/**
 * Receives the original look setting for the chosen guid and, if it still matches the selected
 * look, builds and queues the intensity-adjusted apply.
 */
class OriginalLookLoadedCallback extends FutureCallback2 {

    final LookIntensitySeekBarUnit seekBarUnit;

    /**
     * The value to render; it is both passed to computeLookResult and stored on the adjusted
     * setting.
     */
    final int intensity;

    /**
     * Passed on to wrap the runnable posted in applyLook.
     */
    final ActivityUtils.PermissionResult permissionResult;

    final boolean finalQuality;

    OriginalLookLoadedCallback(LookIntensitySeekBarUnit seekBarUnit, int intensity, boolean finalQuality, ActivityUtils.PermissionResult permissionResult) {
        this.seekBarUnit = seekBarUnit;
        this.intensity = intensity;
        this.finalQuality = finalQuality;
        this.permissionResult = permissionResult;
    }

    @Override
    public void onFailure(Throwable error) {
        // A failed preparation of the original look is treated as impossible and crashes rather
        // than being ignored.
        throw new AssertionError(error);
    }

    @Override
    public void onSuccess(Object result) {
        this.applyLook((DataEditCenter)result);
    }

    public void applyLook(DataEditCenter setting) {
        // The prepared setting replaces the cached original, so later slider moves on the same
        // look reuse it without reloading.
        this.seekBarUnit.toolbar.originalLookSetting = setting;
        // Read back from the field, so it is the same object as setting.
        DataEditCenter original = this.seekBarUnit.toolbar.originalLookSetting;
        // Skips the apply when the look guid is null or the user has selected another look while
        // the setting was loading; guids are compared ignoring case.
        if(original.getLookGuid() != null && this.seekBarUnit.toolbar.getAdapter().getSelectedLook() != null && original.getLookGuid().equalsIgnoreCase(this.seekBarUnit.toolbar.getAdapter().getSelectedLook().getGuid())) {
            NativeImageHandle imageHandle = VenusHelper.getImageHandle(original);
            // The look result is recomputed from the original, not from the current setting, so
            // repeated moves do not stack intensity changes.
            DataEditCenter adjusted = VenusHelper.createState(original, VenusHelper.getInstance().computeLookResult(imageHandle, this.intensity));
            // computeLookResult and setIntensity get the same value, so the stored intensity
            // matches the one used for the result.
            adjusted.setIntensity(this.intensity);
            // High quality is requested only for the final value, when the slider is released;
            // intermediate drag values use the faster path.
            BeautifierTaskInfo taskInfo = this.finalQuality?BeautifierTaskInfo.builder().enableHighQuality().enableLook().build():BeautifierTaskInfo.builder().enableLook().build();
            Stylist.StylistTask task = (new Stylist.StylistTask.StylistTaskBuilder(adjusted, taskInfo)).build();
            // Posting keeps the stylist apply on the main thread.
            this.seekBarUnit.toolbar.getExecutor().execute(PermissionChecker.wrap(this.permissionResult, new IntensityApplyRunnable(this, task, adjusted)));
        }

    }
}
