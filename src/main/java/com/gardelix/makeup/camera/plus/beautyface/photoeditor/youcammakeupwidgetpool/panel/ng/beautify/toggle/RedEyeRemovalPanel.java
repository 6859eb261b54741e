/*
 * Fits red eye removal into the toggle panel base. A nullable Boolean in the edit session holds
 * the on/off state, and null means unset, so the base resets it to false. Each toggle stores the
 * Boolean and runs a Stylist task aimed at the red eye removal target. Unlike blemish removal,
 * this panel leaves the manual editing button visible.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.beautify.toggle;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class RedEyeRemovalPanel extends ToggleBasePanel
{

    @Override
    protected int getManualButtonVisibility()
    {
        // 0 is View.VISIBLE, so the manual editing button stays shown.
        return 0;
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.RED_EYE_REMOVAL;
    }

    @Override
    void logFeatureClick()
    {
        (new ClickEventLogger(YMKFeatures.EventFeature.RedEyeRemoval)).send();
    }

    @Override
    protected void saveFeatureState(DataEditCenter dataEditCenter, boolean newValue)
    {
        // Stored before the base builds the Stylist task, which reads the edit session.
        dataEditCenter.setRedEyeRemovalEnabled(Boolean.valueOf(newValue));
    }

    @Override
    boolean hasFeatureValue(DataEditCenter dataEditCenter)
    {
        // Both a null session and a null Boolean count as no stored value.
        return dataEditCenter != null && dataEditCenter.getRedEyeRemovalEnabled() != null;
    }

    @Override
    void loadFeatureState(DataEditCenter dataEditCenter)
    {
        // Only reached after a hasFeatureValue check, since a null Boolean would throw when
        // unboxed.
        applyUnitSwitch(dataEditCenter.getRedEyeRemovalEnabled().booleanValue());
    }

    @Override
    void resetFeatureState(DataEditCenter dataEditCenter)
    {
        // Resets to false, which also makes hasFeatureValue true from then on.
        dataEditCenter.setRedEyeRemovalEnabled(Boolean.valueOf(false));
        applyUnitSwitch(false);
    }

    @Override
    com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist.StylistTarget getStylistTarget()
    {
        return Stylist.getInstance().redEyeRemovalTarget;
    }

    @Override
    BeautifierTaskInfo createTaskInfo()
    {
        // Apply, render and history steps are requested for every toggle's Stylist task.
        return BeautifierTaskInfo.builder().withApply().withRender().withHistory().build();
    }
}
