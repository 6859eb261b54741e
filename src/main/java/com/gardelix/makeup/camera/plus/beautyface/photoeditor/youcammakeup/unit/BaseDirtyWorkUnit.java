/*
 * Commits an edit step into the image state. It first checks that an image, an editor activity and
 * a renderer exist, then updates the shared dirty and save-to-look flags, then rebuilds the
 * current image state and hands it to the subclass. Subclasses supply the current saved state,
 * whether anything changed, the beauty mode and how the built state is stored, and commit calls
 * them in that order.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.pf.common.debug.NotAnError;
import com.pf.common.checks.Checks;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

public abstract class BaseDirtyWorkUnit {
    /**
     * Supplies the editor activity on each commit; it is checked non-null at construction, but the
     * activity it returns may be null.
     */
    final EditViewActivity.ActivityProvider activity;

    public BaseDirtyWorkUnit(EditViewActivity.ActivityProvider activity) {
        this.activity = Checks.checkNotNull(activity);
    }

    /**
     * Returns false without touching any flags when there is no editor activity, no engine image
     * for the current image id, or no renderer; otherwise returns the result of commitState.
     */
    public final boolean commit() {
        long imageID = StatusManager.getInstance().getImageId();
        EngineImageInput eii = ViewEngine.getInstance().getImage(imageID);
        EditViewActivity editViewAct = activity.getEditActivity();
        if (editViewAct != null && eii != null) {
            if (editViewAct.getRenderer() == null) {
                return false;
            } else {
                ImageStateInfo curSavedState = getActivity();
                EditDataHolder editDataHolder = Stylist.getInstance().getEditDataHolder();
                DataEditCenter dataEditCenter = editDataHolder.getDataEditCenter();
                // Dirty is sticky: once true it stays true, and a change can only turn it on.
                dataEditCenter.setDirty(dataEditCenter.isDirty() || isChanged());
                // Like the dirty flag, save-to-look only ever turns on. Because of the
                // short-circuit, getBeautyMode is called only while this flag is still off, just
                // as isChanged is skipped once dirty.
                dataEditCenter.setSaveToLook(dataEditCenter.isSaveToLook() || getBeautyMode().shouldBeSavedToLook());
                // The flags above are already set when this null check fails, so a missing saved
                // state still leaves the data marked dirty.
                if (curSavedState != null) {
                    // The new state keeps faces, feature points, orientation, history and session
                    // from the saved state, but takes its size from the engine image and its edit
                    // data from the shared holder.
                    return this.commitState(eii, ImageStateInfo.builder()
                            .imageId(imageID)
                            .width(eii.getWidth())
                            .height(eii.getHeight())
                            .faceList(curSavedState.faceList)
                            .faceIndex(curSavedState.getFaceIndex())
                            .faceCount(curSavedState.getFaceCount())
                            .sourceWidth(curSavedState.getSourceWidth())
                            .sourceHeight(curSavedState.getSourceHeight())
                            .featurePoints(curSavedState.featurePoints)
                            .orientation(curSavedState.getOrientation())
                            .editDataHolder(editDataHolder)
                            .history(curSavedState.getHistory())
                            .sessionInfo(curSavedState.getSessionInfo())
                            .build()
                    );
                } else {
                    Log.warn("BaseDirtyWorkUnit", "commit, curState is null", new NotAnError());
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    protected abstract ImageStateInfo getActivity();

    protected abstract boolean isChanged();

    protected abstract boolean commitState(EngineImageInput input, ImageStateInfo state);

    protected abstract BeautyMode getBeautyMode();
}
