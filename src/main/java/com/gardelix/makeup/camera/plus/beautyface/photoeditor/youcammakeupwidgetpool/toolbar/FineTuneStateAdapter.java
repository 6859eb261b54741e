/*
 * Unit of work tying a fragment to the fine-tune image state. It reads the fine-tune info that
 * StatusManager keeps for the current image. On commit it saves a copy of the given state, typed
 * FINE_TUNE, into that image's state store together with the committed image. It reports a change
 * on every check and has no beauty mode of its own.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BaseDirtyWorkUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.pf.ymk.model.BeautyMode;

public final class FineTuneStateAdapter extends BaseDirtyWorkUnit {
    FineTuneStateAdapter(EditViewActivity.BaseFragment fragment) {
        super(fragment);
    }

    @Override
    protected ImageStateInfo getActivity() {
        // The info comes from whichever image StatusManager has as current, not from any field
        // here.
        long applyId = StatusManager.getInstance().getImageId();
        return StatusManager.getInstance().getFineTuneInfo(applyId);
    }

    @Override
    protected boolean commitState(final EngineImageInput commitImage, final ImageStateInfo state) {
        // The save goes under the current image id; state.imageId only travels inside the copied
        // state.
        long applyId = StatusManager.getInstance().getImageId();
        // copy of the given state, marked as a fine-tune state
        ImageStateInfo newState = ImageStateInfo.builder()
                .imageId(state.imageId)
                .imageWidth(state.imageWidth)
                .imageHeight(state.imageHeight)
                .orientation(state.orientation)
                .detectedFaces(state.getDetectedFaces())
                .faceIndex(state.faceIndex)
                .editDataHolder(state.getApplyEffectConfig())
                .stateTag(state.getStateTag())
                .defaultName(state.getDefaultName())
                .regions(state.getRegions())
                .altRegions(state.getAltRegions())
                .trackedFaces(state.getTrackedFaces())
                .type(ImageStateInfo.Type.FINE_TUNE)
                .restoreEnabled(state.isRestoreEnabled())
                .build();
        // Returns whatever saveImageState reports, passing tab type NONE and StatusManager's
        // same-state checker.
        return StatusManager.getInstance().getOrCreateImageState(applyId).saveImageState(newState, commitImage,
                FineTuneToolBar.FineTuneTabType.NONE, StatusManager.SAME_STATE_CHECKER);
    }

    @Override
    protected boolean isChanged() {
        // Fixed at true, so every check sees a change.
        return true;
    }

    @Override
    protected BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }
}
