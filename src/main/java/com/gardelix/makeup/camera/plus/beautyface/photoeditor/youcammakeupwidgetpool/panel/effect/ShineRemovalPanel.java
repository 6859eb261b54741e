/*
 * Binds the shine removal intensity in the edit session to the slider panel. readValue and
 * writeValue move the value between slider and session, and getOrCreateTemplate only sends a click
 * event. getBeautyMode and resetPanZoomView name the effect and its Stylist target.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.effect;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class ShineRemovalPanel extends SliderEffectPanel
{

    @Override
    void getOrCreateTemplate()
    {
        (new ClickEventLogger(YMKFeatures.EventFeature.ShineRemoval)).send();
    }

    @Override
    protected void writeValue(DataEditCenter dataEditCenter, int value)
    {
        // The slider's int is widened to float for the setter, and readValue returns that float
        // unchanged.
        dataEditCenter.setShineRemovalIntensity((float) value);
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.SHINE_REMOVAL;
    }

    @Override
    protected float readValue(DataEditCenter dataEditCenter)
    {
        // missing or negative values fall back to 0
        return (dataEditCenter != null && dataEditCenter.getShineRemovalIntensity() >= 0.0F) ? dataEditCenter.getShineRemovalIntensity() : 0.0F;
    }

    @Override
    com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist.StylistTarget resetPanZoomView()
    {
        // The shared Stylist instance supplies the target used for this effect.
        return Stylist.getInstance().shineRemovalTarget;
    }
}
