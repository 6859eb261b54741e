/*
 * Sends an eye shadow feature tryout event each time the camera eye shadow panel's listener
 * reports an applied effect.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.pf.ymk.model.YMKFeatures;

class EyeShadowPanelSkuListener extends CameraBasePanel.SkuPanelListener {
    final CameraEyeShadowPanel panel;

    EyeShadowPanelSkuListener(CameraEyeShadowPanel panel) {
        // SkuPanelListener is an inner class, so the given panel must serve as its enclosing
        // instance.
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onEffectApplied() {
        new FeatureTryoutEvent(YMKFeatures.EventFeature.EyeShadow).send();
    }
}
