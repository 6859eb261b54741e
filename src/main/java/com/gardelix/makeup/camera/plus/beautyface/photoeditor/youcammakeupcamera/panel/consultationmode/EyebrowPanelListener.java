/*
 * Sends a feature try-out event for eyebrows every time the eyebrow panel it is bound to opens.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.pf.ymk.model.YMKFeatures;

class EyebrowPanelListener
extends MultiBrandBasePanel.PanelListener {

    EyebrowPanelListener(MultiBrandEyebrowPanel eyebrowPanel) {
        // The qualified super call is needed because PanelListener is an inner class that needs an
        // enclosing panel instance.
        eyebrowPanel.super();
    }

    @Override
    public void onPanelOpened() {
        new FeatureTryoutEvent(YMKFeatures.EventFeature.Eyebrows).send();
    }
}
