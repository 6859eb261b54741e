/*
 * Connects the hair-dye panel to the editing session: it logs a hair-dye click event each time the
 * panel opens and returns the panel's skuUnit as the primary SKU source.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.ymk.model.YMKFeatures;

class HairDyeSkuPanelBinding extends EditingSessionPanel.SkuPanelBinding
{
    final HairDyePanel panel;

    HairDyeSkuPanelBinding(final HairDyePanel panel)
    {
        // SkuPanelBinding is an inner class of EditingSessionPanel, so the panel is passed as its
        // enclosing instance.
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onPanelOpened()
    {
        new ClickEventLogger(YMKFeatures.EventFeature.HairDye).send();
    }

    @Override
    public SkuUnit getPrimarySkuPanel()
    {
        return panel.skuUnit;
    }
}
