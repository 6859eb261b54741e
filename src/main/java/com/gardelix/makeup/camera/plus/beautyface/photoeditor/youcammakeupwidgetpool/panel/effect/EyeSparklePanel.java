/*
 * Slider panel for eye sparkle. It logs a click event, writes the slider value as the sparkle
 * strength, and reads it back with negatives treated as zero. Rendering is sent to the stylist's
 * eye sparkle target.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.effect;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class EyeSparklePanel extends SliderEffectPanel
{

    @Override
    void getOrCreateTemplate()
    {
        new ClickEventLogger(YMKFeatures.EventFeature.EyeSparkle).send();
    }

    @Override
    protected void writeValue(DataEditCenter center, int value)
    {
        center.setEyeSparkleStrength(value);
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EYE_SPARKLE;
    }

    @Override
    protected float readValue(DataEditCenter center)
    {
        // A null center or a negative strength reads as 0; 0 and above is returned as stored.
        return (center != null && center.getEyeSparkleStrength() >= 0) ? center.getEyeSparkleStrength() : 0;
    }

    @Override
    Stylist.StylistTarget resetPanZoomView()
    {
        return Stylist.getInstance().eyeSparkleTarget;
    }

}
