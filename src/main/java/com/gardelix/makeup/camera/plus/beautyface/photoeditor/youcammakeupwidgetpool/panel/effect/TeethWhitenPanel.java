/*
 * Ties the teeth whitening intensity in the edit session to the slider panel. readValue guards
 * against a null session or a negative value, and writeValue stores the slider's int.
 * getOrCreateTemplate only reports a click event. The TEETH_WHITENER mode and the Stylist's teeth
 * whitener target identify the effect.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.effect;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class TeethWhitenPanel extends SliderEffectPanel
{

    @Override
    void getOrCreateTemplate()
    {
        (new ClickEventLogger(YMKFeatures.EventFeature.TeethWhitener)).send();
    }

    @Override
    protected void writeValue(DataEditCenter dataEditCenter, int value)
    {
        // Unlike the other slider panels, the int is passed without an explicit float cast.
        dataEditCenter.setTeethWhitenIntensity(value);
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.TEETH_WHITENER;
    }

    @Override
    protected float readValue(DataEditCenter dataEditCenter)
    {
        // missing or negative values fall back to 0
        return (dataEditCenter != null && dataEditCenter.getTeethWhitenIntensity() >= 0.0F) ? dataEditCenter.getTeethWhitenIntensity() : 0.0F;
    }

    @Override
    com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist.StylistTarget resetPanZoomView()
    {
        // The Stylist singleton holds the target for teeth whitening.
        return Stylist.getInstance().teethWhitenerTarget;
    }
}
