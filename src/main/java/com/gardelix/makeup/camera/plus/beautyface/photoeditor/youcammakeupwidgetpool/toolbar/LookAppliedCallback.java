/*
 * Finishes applying a whole look once the stylist task succeeds. It starts an asynchronous query
 * for the look's data, stores the applied setting as the last edit state, resets the stylist,
 * installs the setting in the status manager and on the toolbar, and then runs the shared
 * ApplyCallback handling, all inside a debug trace scope. When the look data arrives it is passed
 * to the toolbar's onLookInfoLoaded on the UI thread.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ApplyStateUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

class LookAppliedCallback extends MakeupLooksBottomToolbar.ApplyCallback {
    final MakeupLooksBottomToolbar toolbar;
    /**
     * The setting this look produced; it becomes both the toolbar's appliedEditState and the
     * status manager's data editor.
     */
    final DataEditCenter appliedSetting;
    final String lookGuid;

    LookAppliedCallback(MakeupLooksBottomToolbar toolbar, DataEditCenter appliedSetting, String lookGuid) {
        // The qualified super call ties the base ApplyCallback to this same toolbar instance.
        toolbar.super();
        this.toolbar = toolbar;
        this.appliedSetting = appliedSetting;
        this.lookGuid = lookGuid;
    }

    @Override
    public void onSuccess(Object result) {
        // Any result other than a BeautifierTaskInfo throws ClassCastException.
        onTaskApplied((BeautifierTaskInfo) result);
    }

    @Override
    public void onTaskApplied(BeautifierTaskInfo taskInfo) {
        DebugLog.TraceSection scope = DebugLog.trace("MakeupLooksBottomToolbar",
                "applyLook(style)::onSuccess");
        // The query runs on its own, so its result may arrive after the steps below have finished.
        loadLookData();
        ApplyStateUtils.setLastEditState(appliedSetting);
        // Stylist is reset before the new edit state is set, so the look is applied on top of that
        // new state.
        Stylist.getInstance().reset();
        StatusManager.getInstance().setDataEditor(appliedSetting);
        toolbar.appliedEditState = appliedSetting;
        // The base class runs only after this toolbar's appliedEditState points at the new state.
        super.onTaskApplied(taskInfo);
        // Not reached if an earlier step throws, which leaves the trace scope open.
        scope.close();
    }

    // Queries the look's data and hands the subscription to the toolbar.
    private void loadLookData() {
        // The subscription is handed to the toolbar to hold, and errors go to the shared error
        // consumer rather than to onLookDataLoaded.
        toolbar.addDisposable(
                PanelDataCenter.loadLookPrimitive(lookGuid).observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<YMKPrimitiveData.LookPrimitive>) lookData -> onLookDataLoaded(lookData),
                        RxSchedulers.ERROR_CONSUMER));
    }

    private void onLookDataLoaded(YMKPrimitiveData.LookPrimitive lookData) throws Exception {
        // A null result is dropped without any update.
        if (lookData == null) {
            return;
        }
        // The look is handed to the toolbar on the UI thread.
        Globals.runOnUiThread(() -> applyLookData(lookData));
    }

    private void applyLookData(YMKPrimitiveData.LookPrimitive lookData) {
        // The toolbar decides what to do with the loaded look data; this callback only forwards
        // it.
        toolbar.onLookInfoLoaded(lookData);
    }
}
