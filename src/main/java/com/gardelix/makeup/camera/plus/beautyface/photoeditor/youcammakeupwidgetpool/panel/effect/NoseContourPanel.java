/*
 * Slider panel for nose contour. It logs a click event, writes the slider value as the nose
 * enhance strength, and reads it back with negatives treated as zero. Rendering is sent to the
 * stylist's nose contour target.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.effect;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class NoseContourPanel extends SliderEffectPanel
{
    @Override
    void getOrCreateTemplate()
    {
        new ClickEventLogger(YMKFeatures.EventFeature.NoseEnhance).send();
    }

    @Override
    protected void writeValue(DataEditCenter center, int value)
    {
        center.setNoseEnhanceStrength(value);
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.CONTOUR_NOSE;
    }

    @Override
    protected float readValue(DataEditCenter center)
    {
        // A null center or a negative strength reads as 0; other values are returned unchanged.
        return (center != null && center.getNoseEnhanceStrength() >= 0) ? center.getNoseEnhanceStrength() : 0;
    }

    @Override
    Stylist.StylistTarget resetPanZoomView()
    {
        return Stylist.getInstance().noseContourTarget;
    }
}
