package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.pf.ymk.model.YMKFeatures;

/**
 * Listener for the SKU panel that sends face contour tryout events for CameraFaceContourPanel.
 */
class FaceContourSkuListener extends CameraBasePanel.SkuPanelListener {

    FaceContourSkuListener(CameraFaceContourPanel panel) {
        // Qualified super call: this inner-class listener is bound to the given panel instance.
        panel.super();
    }

    @Override
    public void onEffectApplied() {
        new FeatureTryoutEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
    }

}
