/*
 * Connects the look-intensity seek bar to the stylist. A user-driven commit marks the look as
 * adjusted, picks a source for the original look setting (a fresh async load or the toolbar's
 * cached copy), and attaches an OriginalLookLoadedCallback carrying the intensity and quality
 * flag, wrapped so it runs only while the fragment and activity pass the permission check.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import android.text.TextUtils;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.LookApplyHelper;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.PermissionChecker;

/**
 * Seek bar for look intensity; only user-driven changes trigger a reapply.
 */
class LookIntensitySeekBarUnit extends SeekBarUnit.LooksSeekBarUnit {

    final MakeupLooksBottomToolbar toolbar;

    LookIntensitySeekBarUnit(MakeupLooksBottomToolbar toolbar, View view) {
        super(view);
        this.toolbar = toolbar;
    }

    @Override
    protected void onValueCommitted(int progress, boolean fromUser, boolean tracking) {
        // Changes set from code are ignored, so moving the bar programmatically never reapplies
        // the look.
        if(fromUser) {
            YMKApplyBaseEvent.finishEditing();
            // tracking is true while the finger is still down, so the final-quality flag is set
            // only on release.
            this.applyLook(progress, !tracking);
        }

    }

    protected boolean isAdjustable() {
        return this.toolbar.isIntensityAdjustable();
    }

    /**
     * Chooses where the original look setting comes from before applying the new intensity.
     */
    private void applyLook(int intensity, boolean finalQuality) {
        // The adjusted flag is set before the original setting is loaded, whichever source is
        // chosen below.
        this.toolbar.setLookAdjusted(true);
        String lookGuid = this.toolbar.currentLookSetting.getLookGuid();
        Object future;
        // The current look differs from the cached original, so the original must be loaded for
        // that guid.
        if(!TextUtils.isEmpty(lookGuid) && !lookGuid.equals(this.toolbar.originalLookSetting.getLookGuid())) {
            // For example, a current guid of "A" with a cached original of "B" loads "A"; with the
            // cached original also "A" the cached copy is used instead.
            future = LookApplyHelper.prepareOriginalLookSettingAsync(lookGuid);
        } else if(!TextUtils.isEmpty(this.toolbar.initialLookGuid) && TextUtils.isEmpty(this.toolbar.originalLookSetting.getLookGuid())) {
            future = LookApplyHelper.prepareOriginalLookSettingAsync(this.toolbar.initialLookGuid);
        } else {
            // The cached original already matches, so no reload is needed.
            future = Futures.immediateFuture(this.toolbar.originalLookSetting);
        }

        // Both fragment and activity must pass, since allOf combines the two checks.
        ActivityUtils.PermissionResult permissionResult = PermissionChecker.allOf(PermissionChecker.forFragment(this.toolbar), PermissionChecker.forActivity(this.toolbar.getActivity()));
        // The callback is wrapped with the fragment and activity permission result so it does not
        // run once either is gone.
        FutureUtils.addCallback((ListenableFuture)future, PermissionChecker.wrap(permissionResult, new OriginalLookLoadedCallback(this, intensity, finalQuality, permissionResult)));
    }
}
