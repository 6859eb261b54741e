/*
 * Listener for the contour panel; opening the panel sends a face-contour-pattern feature tryout
 * event, and its other callbacks come from the base panel listener it extends.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.pf.ymk.model.YMKFeatures;

class MultiBrandContourPanelListener extends MultiBrandBasePanel.PanelListener {
    MultiBrandContourPanelListener(final MultiBrandContourPanel panel) {
        // Qualified super call required because PanelListener is an inner class of
        // MultiBrandBasePanel.
        panel.super();
    }
    @Override
    public void onPanelOpened() {
        new FeatureTryoutEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
    }
}
