/*
 * Base for single-slider effect panels; subclasses supply readValue, writeValue, the render target
 * and the click logging. When the activity is created it builds the slider from the session value,
 * registers a busy-state listener that disables the slider while the app is busy, and renders a
 * preview. A slider move by the user writes the value into the session's edit center and renders
 * again. When the image state changes, the value is read from the new state, and both the slider
 * and the session are set to it. The busy listener is removed in onDestroyView.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.effect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer.ImageViewer;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.UnitFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;

import w.dialogs.BusyIndicatorDialog;

public abstract class SliderEffectPanel extends EditingSessionPanel
{
    protected void updateCompareButton()
    {
        refreshCompareButton();
    }

    /**
     * Built in the constructor and returned by getSkuEventListener. Its onEffectApplied calls the
     * subclass's getOrCreateTemplate, which in the subclasses sends the click log event.
     */
    private final SkuPanel.SkuEventListener skuListener;
    /**
     * Created in setupNewColorPicker and registered in setupColorPickerButton, so the creation
     * must run first or a null listener is registered.
     */
    private StatusListener statusListener;
    protected SeekBarUnit slider;
    protected ImageViewer imageViewer;

    protected SliderEffectPanel()
    {
        skuListener = new SkuPanel.LogHolder()
        {
            @Override
            public void onEffectApplied()
            {
                getOrCreateTemplate();
            }
        };
    }
    @Override
    public ListenableFuture<BeautifierTaskInfo> getTaskInfoFuture()
    {
        // The session is marked as no longer editing before the base class builds the future.
        getEditSession().setEditing(false);
        return super.getTaskInfoFuture();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.panel_beautifier_slider, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Order matters: setupNewColorPicker creates the slider and the listener before
        // setupColorPickerButton registers the listener. After that, a non-blocking preview-only
        // render runs.
        setupNewColorPicker();
        setupColorPickerButton();
        applyBeautifier(false, false);
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event)
    {
        super.onImageStateChanged(event);

        SessionState sessionState = event.getSessionState();
        // Events that don't change the state leave the slider and the session untouched.
        if (!event.isStateChanged())
        {
            return;
        }
        // The value is truncated to int, so 37.8 becomes 37, and it is written back so the session
        // holds exactly what the slider shows.
        int value = (int) readValue(sessionState.getDataEditCenter());
        updateTopBar(value);
        writeValue(getEditSession(), value);

    }

    private void setupNewColorPicker()
    {
        this.statusListener = new StatusListener();
        setupButtons();
        imageViewer = getPanZoomViewer();
    }


    protected void updateTopBar(int progress)
    {
        slider.setProgress(progress);
    }

    /**
     * Needs getView() to return the inflated panel, so it runs only after onCreateView.
     */
    protected void setupButtons()
    {
        this.slider = new SeekBarUnit.FirstSeekBarUnit(getView())
        {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean tracking)
            {
                // Only user changes on a ready panel apply an effect; progress set in code is
                // ignored.
                if (fromUser && SliderEffectPanel.this.isPanelReady())
                {
                    // The current edit event is finished before the new value is written and
                    // rendered.
                    finishEditing();
                    writeValue(getEditSession(), progress);
                    // Once tracking stops (tracking false), the full-image, preview and history
                    // variant runs. While tracking continues, only the preview renders.
                    SliderEffectPanel.this.applyBeautifier(false, !tracking);
                }
            }
        };
        this.slider.setRevertTask(UnitFactory.createEditViewUnit(this)
                                 .setIntValue(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                                 .apply());

        // The initial value is truncated and written back, so a session value of 12.6 leaves both
        // the slider and the session at 12.
        float originValue = readValue(getEditSession());
        this.slider.setProgress((int)originValue);
        writeValue(getEditSession(), (int)originValue);
    }
    /** Slider moves apply only while the panel is on screen in its activity. */
    boolean isPanelReady() {
        return getActivity() != null && getView() != null;
    }

    abstract void getOrCreateTemplate();


    abstract void writeValue(DataEditCenter center, int value);

    abstract float readValue(DataEditCenter center);

    /**
     * fullRender true asks for the full image, preview and history; false asks for the preview
     * only. The task works on a DataEditCenter built from the session and draws on the subclass's
     * target.
     */
    final void applyBeautifier(boolean blocking, boolean fullRender)
    {
        BeautifierTaskInfo beautifierTaskInfo = fullRender ?
                                                   BeautifierTaskInfo.builder().withFullImage().withPreview().withHistory().build()
                                                   : BeautifierTaskInfo.builder().withPreview().build();

        Stylist.StylistTask task = new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSession()), beautifierTaskInfo)
                                             .setBlocking(blocking)
                                             .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                                             .setTarget(resetPanZoomView())
                                             .build();
        applyStylist(task);
    }

    /**
     * Each subclass returns its own Stylist target here, and applyBeautifier draws on it.
     */
    abstract Stylist.StylistTarget resetPanZoomView();

    @Override
    public void onDestroyView()
    {
        // Unregisters the busy listener before the view goes away, so busy toggles no longer touch
        // the slider.
        applyQuickLaunchState();
        super.onDestroyView();
    }


    private class StatusListener implements StatusManager.ToggleListener
    {
        @Override
        public void onToggleChanged(boolean busy)
        {
            // The slider is disabled while the app is busy and enabled again when it is not.
            slider.setEnabled(!busy);
        }
    }

    private void setupColorPickerButton()
    {
        StatusManager.getInstance().addToggleListener(this.statusListener);
    }

    private void applyQuickLaunchState()
    {
        StatusManager.getInstance().removeToggleListener(this.statusListener);
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener()
    {
        return skuListener;
    }

    /**
     * Static, so the slider's anonymous subclass can call it.
     */
    static void finishEditing()
    {
        YMKApplyBaseEvent.finishEditing();
    }
}
