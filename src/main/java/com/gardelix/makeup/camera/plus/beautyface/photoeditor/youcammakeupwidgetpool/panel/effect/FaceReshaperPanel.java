/*
 * Seek-bar panel for face reshaping. It logs a click event, stores the slider value as the
 * reshaper strength, and reads it back while keeping negatives above -1000. Rendering is sent to
 * the stylist's face reshaper target. Before a task runs, prepareTaskInfo checks the session's
 * reshape state. When reshape is off, it returns a default task info right away. When reshape is
 * on, it runs a blocking reshape-only task and passes the result to VenusHelper asynchronously.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.effect;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import w.dialogs.BusyIndicatorDialog;

public class FaceReshaperPanel extends SeekBarBeautifyPanel
{
    @Override
    void getOrCreateTemplate()
    {
        new ClickEventLogger(YMKFeatures.EventFeature.FaceReshaper)
                .send();
    }

    @Override
    protected void writeValue(DataEditCenter center, int value)
    {
        center.setFaceReshaperStrength(value);
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.FACE_RESHAPER;
    }

    @Override
    protected float readValue(DataEditCenter center)
    {
        // Negative strengths above -1000 are kept, for example -30 reads as -30. A null center, or
        // a strength of -1000 or below, reads as 0.
        return (center != null && center.getFaceReshaperStrength() > -1000) ? center.getFaceReshaperStrength() : 0;
    }

    @Override
    Stylist.StylistTarget resetPanZoomView()
    {
        return Stylist.getInstance().faceReshaperTarget;
    }

    @Override
    protected Single<BeautifierTaskInfo> prepareTaskInfo()
    {
        // A null or disabled reshape state skips the reshape pass entirely.
        if (!isReshapeEnabled())
        {
            return Single.just(BeautifierTaskInfo.builder().build());
        }
        BeautifierTaskInfo taskInfo = BeautifierTaskInfo
                                              .builder()
                                              .reshapeOnly()
                                              .build();

        // Runs the reshape on a fresh edit center, then hands the result to Venus
        DataEditCenter center = new DataEditCenter();
        // Only the reshaper strength is copied from the session, so the task sees that one
        // setting; every other value is whatever a new DataEditCenter holds.
        center.setFaceReshaperStrength(getEditSession().getFaceReshaperStrength());
        // Blocking with the processing busy text, so the busy indicator shows while the reshape
        // runs.
        Stylist.StylistTask task = new Stylist.StylistTask.StylistTaskBuilder(center, taskInfo)
                                   .setBlocking(true)
                                   .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                                   .build();
        return runTask(task)
                       .flatMap(new io.reactivex.functions.Function<BeautifierTaskInfo, SingleSource<BeautifierTaskInfo>>()
                       {
                           @Override
                           public SingleSource<BeautifierTaskInfo> apply(BeautifierTaskInfo beautifierTaskInfo) throws Exception
                           {
                               // The reshape task's result goes to VenusHelper together with the
                               // hair-cam flag, and the Single it returns becomes the final
                               // result.
                               return VenusHelper.getInstance().applyAsync(beautifierTaskInfo, isHairCamMode());
                           }
                       })
                       .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * True only when the session has a reshape state and that state is enabled.
     */
    private boolean isReshapeEnabled()
    {
        if (getEditSession().getReshapeState() == null || !getEditSession().getReshapeState().isEnabled())
        {
            return false;
        }
        else
        {
            return true;
        }
    }
}
