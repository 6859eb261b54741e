/*
 * Slider panel for eye-bag removal. When an effect is applied it sends a click log event, it
 * stores the slider value in the edit center as a float strength, it reads the strength back with
 * negatives treated as zero, and it sends rendering to the stylist's eye-bag target.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.effect;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class EyeBagRemovalPanel extends SliderEffectPanel
{

    @Override
    void getOrCreateTemplate()
    {
        new ClickEventLogger(YMKFeatures.EventFeature.EyeBagRemoval).send();
    }

    @Override
    protected void writeValue(DataEditCenter center, int value)
    {
        center.setEyeBagRemovalStrength((float) value);
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EYE_BAG_REMOVAL;
    }

    @Override
    protected float readValue(DataEditCenter center)
    {
        // A null center or a negative stored strength reads as 0, so a stored -1 puts the slider
        // at 0.
        return (center != null && center.getEyeBagRemovalStrength() >= 0) ? center.getEyeBagRemovalStrength() : 0;
    }

    @Override
    Stylist.StylistTarget resetPanZoomView()
    {
        return Stylist.getInstance().eyeBagRemovalTarget;
    }
}
