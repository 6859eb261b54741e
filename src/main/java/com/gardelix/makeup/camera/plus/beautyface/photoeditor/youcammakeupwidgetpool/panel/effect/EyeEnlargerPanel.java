/*
 * Seek-bar panel for eye enlarging. It logs a click event, writes the slider value as the eye
 * enlarger strength, and reads the value back while keeping negative strengths. Rendering is sent
 * to the stylist's eye enlarger target. Its task info is a plain default built without any extra
 * step.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.effect;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.Single;

public class EyeEnlargerPanel extends SeekBarBeautifyPanel
{
    @Override
    void getOrCreateTemplate()
    {
        new ClickEventLogger(YMKFeatures.EventFeature.EyeEnlarger)
                .send();
    }

    @Override
    protected void writeValue(DataEditCenter center, int value)
    {
        center.setEyeEnlargerStrength(value);
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EYE_ENLARGER;
    }

    @Override
    protected float readValue(DataEditCenter center)
    {
        // Values above -1000 are kept, negatives included, so -50 reads as -50, while -1000 or
        // below, or a null center, reads as 0.
        return (center != null && center.getEyeEnlargerStrength() > -1000) ? center.getEyeEnlargerStrength() : 0;
    }

    @Override
    Stylist.StylistTarget resetPanZoomView()
    {
        return Stylist.getInstance().eyeEnlargerTarget;
    }

    @Override
    protected Single<BeautifierTaskInfo> prepareTaskInfo()
    {
        // An already-completed Single holding a default task info, so no processing runs before
        // the task.
        return Single.just(BeautifierTaskInfo.builder().build());
    }
}
