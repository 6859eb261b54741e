/*
 * Fits blemish removal into the toggle panel base. Its on/off state is a nullable Boolean in the
 * edit session, where null means nothing is stored yet and makes the base reset it to false. Each
 * toggle stores the Boolean, and the base then runs a Stylist task on the blemish removal target,
 * built with apply, render and history steps. The manual editing button is hidden.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.beautify.toggle;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class BlemishRemovalPanel extends ToggleBasePanel
{

    @Override
    protected int getManualButtonVisibility()
    {
        // 4 is View.INVISIBLE: the manual editing button keeps its space but is not shown.
        return 4;
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.BLEMISH_REMOVAL;
    }

    @Override
    void logFeatureClick()
    {
        (new ClickEventLogger(YMKFeatures.EventFeature.BlemishRemoval)).send();
    }

    @Override
    protected void saveFeatureState(DataEditCenter dataEditCenter, boolean newValue)
    {
        // Called from the base's onToggle before the Stylist task is built, so the task sees the
        // new value.
        dataEditCenter.setBlemishRemovalEnabled(Boolean.valueOf(newValue));
    }

    @Override
    boolean hasFeatureValue(DataEditCenter dataEditCenter)
    {
        // A null Boolean counts as no stored value.
        return dataEditCenter != null && dataEditCenter.getBlemishRemovalEnabled() != null;
    }

    @Override
    void loadFeatureState(DataEditCenter dataEditCenter)
    {
        // Callers check hasFeatureValue first, because unboxing a null Boolean would throw.
        applyUnitSwitch(dataEditCenter.getBlemishRemovalEnabled().booleanValue());
    }

    @Override
    void resetFeatureState(DataEditCenter dataEditCenter)
    {
        // Storing false means hasFeatureValue is true afterwards, so later passes load this value
        // instead of resetting again.
        dataEditCenter.setBlemishRemovalEnabled(Boolean.valueOf(false));
        applyUnitSwitch(false);
    }

    @Override
    com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist.StylistTarget getStylistTarget()
    {
        return Stylist.getInstance().blemishRemovalTarget;
    }

    @Override
    BeautifierTaskInfo createTaskInfo()
    {
        // Builds the task info for each toggle's Stylist task, with apply, render and history
        // steps.
        return BeautifierTaskInfo.builder().withApply().withRender().withHistory().build();
    }
}
