package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.pf.ymk.model.YMKFeatures;

/**
 * Panel SKU listener for blush; logs a blush tryout event each time the SKU panel is shown.
 */
class BlushSkuListener extends CameraBasePanel.SkuPanelListener {

    @Override public void onEffectApplied() {
        new FeatureTryoutEvent(YMKFeatures.EventFeature.Blush).send();
    }

    BlushSkuListener(BlushPanel panel) {
        // Qualified super call required because SkuPanelListener is an inner class of
        // CameraBasePanel.
        panel.super();
    }
}
