/*
 * Connects the eyeliner panel to shared SKU panel events: it reports the panel's skuController as
 * the primary SKU unit, logs an eyeliner click event whenever the panel opens, and does nothing on
 * reset.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeliner;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.ymk.model.YMKFeatures;

class EyelinerSkuPanelListener extends EditingSessionPanel.SkuPanelBinding {
    final EyelinerPanel panel;
    EyelinerSkuPanelListener(EyelinerPanel panel) {
        // Qualified superclass construction, since SkuPanelBinding is an inner class whose
        // enclosing instance must be the panel.
        panel.super();
        this.panel = panel;
    }

    @Override
    public SkuUnit getPrimarySkuPanel() { return panel.skuController; }

    @Override
    public void onPanelOpened() { new ClickEventLogger(YMKFeatures.EventFeature.EyeLiner).send(); }

    @Override
    public void onPanelReset() {

    }
}
