/*
 * Session-side hook of the eye shadow panel. It reports the panel's SkuUnit as the primary SKU
 * panel, does nothing on reset and logs an eye shadow click event each time the panel opens.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeshadow;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.ymk.model.YMKFeatures;

/**
 * Binds the eye shadow panel to its editing session by exposing the panel's SkuUnit. Reset does
 * nothing here.
 */
class EyeShadowSkuBinding extends EditingSessionPanel.SkuPanelBinding
{
    final EyeShadowPanel panel;
    EyeShadowSkuBinding(final EyeShadowPanel panel)
    {
        // The qualified super call is required because SkuPanelBinding is an inner class of the
        // panel's type and needs an enclosing instance.
        panel.super();
        this.panel = panel;
    }

    @Override
    public SkuUnit getPrimarySkuPanel()
    {
        // Read on each call, so this is null before the panel's onViewCreated and the live unit
        // afterwards.
        return panel.skuUnit;
    }

    @Override
    public void onPanelReset()
    {
    }

    @Override
    public void onPanelOpened()
    {
        // A new logger for each opening, so each opening sends one event.
        final ClickEventLogger clickEventLogger = new ClickEventLogger(YMKFeatures.EventFeature.EyeShadow);
        clickEventLogger.send();
    }

}
