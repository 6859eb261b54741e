/*
 * Base for beautify panels whose effect is a single on/off switch kept in the edit session. In
 * onActivityCreated it sets the manual button's visibility, builds the switch and registers a
 * toggle listener with StatusManager. It then loads the stored state, or resets it when none
 * exists, and repeats that choice on each image state change. A user toggle ends the current
 * editing event, saves the new state through the subclass and runs a Stylist task with a busy
 * dialog. While StatusManager reports its toggle as shown, the switch is not clickable; the
 * listener is removed in onDestroyView.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.beautify.toggle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SwitchButton;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;

import w.dialogs.BusyIndicatorDialog;

abstract class ToggleBasePanel extends EditingSessionPanel
{

    /**
     * Sends the subclass's feature click event when the SKU panel reports it opened.
     */
    private final com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel.SkuEventListener skuCallback = new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel.LogHolder() {

        @Override
        public void onPanelOpened()
        {
            logFeatureClick();
        }
    };
    /**
     * Created in setupColorPickerButton, which must run before registerStatusListener so a
     * non-null listener is registered.
     */
    private StatusListener statusListener;
    private SwitchButton unitSwitch;
    private boolean unitSwitchOn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.layout.panel_beautify_switch, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setupColorPickerButton();
        // Runs after setupColorPickerButton, which creates both statusListener and unitSwitch;
        // loading or resetting below also needs unitSwitch.
        registerStatusListener();
        // Without a stored value the panel resets, which stores false and turns the switch off.
        if (hasFeatureValue(getEditSession()))
        {
            loadFeatureState(getEditSession());
            return;
        } else
        {
            resetFeatureState(getEditSession());
            return;
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event)
    {
        super.onImageStateChanged(event);
        SessionState sessionState = event.getSessionState();
        // Events without a state change leave the switch as it is.
        if (!event.isStateChanged())
        {
            return;
        }
        // Presence is checked on the event's session state, while the switch is loaded from or
        // reset in the panel's edit session.
        if (!hasFeatureValue(sessionState.getDataEditCenter()))
        {
            resetFeatureState(getEditSession());
            return;
        } else
        {
            loadFeatureState(getEditSession());
            return;
        }
    }

    protected void applyUnitSwitch(boolean on)
    {
        // Used by subclasses to show a loaded or reset state on the switch.
        unitSwitch.setButtonActivated(on);
    }

    // visibility value for the manual editing button
    abstract int getManualButtonVisibility();

    /**
     * Called from onToggle before the Stylist task is built, so the task sees the new state.
     */
    abstract void saveFeatureState(DataEditCenter dataEditCenter, boolean newValue);

    private void setupColorPickerButton()
    {
        statusListener = new StatusListener();
        findChildView(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.id.editingManualButton).setVisibility(getManualButtonVisibility());
        unitSwitch = new SwitchButton(findChildView(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R.id.unit_switch_button_container)) {

            @Override
            public void onToggle(boolean on)
            {
                // Finishes the pending editing event before the new state is saved and applied.
                saveToLookIfNeeded();
                unitSwitchOn = on;
                saveFeatureState(getEditSession(), unitSwitchOn);
                applyQuickLaunchState();
            }
        };
    }

    private static void saveToLookIfNeeded()
    {
        YMKApplyBaseEvent.finishEditing();
    }

    private void applyQuickLaunchState()
    {
        // The task uses a DataEditCenter built from the edit session after saveFeatureState ran; a
        // processing busy text shows while it runs on the subclass's target.
        applyStylist((new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSession()), createTaskInfo())).setShowBusy(true).setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId).setTarget(getStylistTarget()).build());
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> getTaskInfoFuture()
    {
        // Clears the session's modified flag before the base class builds the future.
        getEditSession().setModified(false);
        return super.getTaskInfoFuture();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener()
    {
        return skuCallback;
    }

    @Override
    public void onDestroyView()
    {
        // shouldShowTopBar removes the listener that registerStatusListener added, before the view
        // is torn down.
        shouldShowTopBar();
        super.onDestroyView();
    }

    private void registerStatusListener()
    {
        StatusManager.getInstance().addToggleListener(statusListener);
    }

    private void shouldShowTopBar()
    {
        StatusManager.getInstance().removeToggleListener(statusListener);
    }

    abstract void logFeatureClick();

    abstract com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist.StylistTarget getStylistTarget();

    abstract BeautifierTaskInfo createTaskInfo();

    abstract void loadFeatureState(DataEditCenter dataeditcenter);

    abstract void resetFeatureState(DataEditCenter dataeditcenter);

    abstract boolean hasFeatureValue(DataEditCenter dataeditcenter);

    private void updateUnitSwitch(boolean unitSwitchEnable)
    {
        // Changes only whether the switch can be clicked, not whether it is on.
        unitSwitch.setButtonClickable(unitSwitchEnable);
    }

    private class StatusListener
        implements StatusManager.ToggleListener
    {

        @Override
        public void onToggleChanged(boolean show)
        {
            // A shown toggle (true) makes the switch unclickable; false makes it clickable again.
            updateUnitSwitch(!show);
        }

    }

}
