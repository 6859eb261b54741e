/*
 * Binds a SKU panel listener to an eyelashes panel and sends an Eyelashes feature-tryout event
 * each time that panel reports it was opened.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.pf.ymk.model.YMKFeatures;

class CameraEyelashesPanelListener extends CameraBasePanel.SkuPanelListener {

    CameraEyelashesPanelListener(CameraEyelashesPanel panel) {
        panel.super();
    }

    @Override
    public void onPanelOpened() {
        new FeatureTryoutEvent(YMKFeatures.EventFeature.Eyelashes).send();
    }
}
