/*
 * Listener for the eye-color panel; opening the panel sends an eye-color feature tryout event, and
 * its other callbacks come from the base panel listener.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.pf.ymk.model.YMKFeatures;

class MultiBrandEyeColorPanelListener extends MultiBrandBasePanel.PanelListener {

    MultiBrandEyeColorPanelListener(final MultiBrandEyeColorPanel panel) {
        panel.super();
    }
    @Override
    public void onPanelOpened() {
        new FeatureTryoutEvent(YMKFeatures.EventFeature.EyeColor).send();
    }

}
