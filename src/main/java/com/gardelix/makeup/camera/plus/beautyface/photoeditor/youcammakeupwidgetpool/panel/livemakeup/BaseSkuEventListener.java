/*
 * Couples the SKU panel's open callback to a feature tryout report. The inherited onPanelOpened
 * handling runs first, then the subclass's onTryout, so each open of the SKU panel sends one
 * tryout.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;

/**
 * SKU panel listener of the live panels: logs like {@link SkuPanel.LogHolder} and, each time the
 * SKU panel opens, lets the panel report a feature tryout.
 */
public abstract class BaseSkuEventListener extends SkuPanel.LogHolder {

    /** Sends the panel's feature tryout event. */
    public abstract void onTryout();

    @Override
    public void onPanelOpened() {
        // Keeps the inherited handling ahead of the report; dropping this call would skip it on
        // every open.
        super.onPanelOpened();
        onTryout();
    }
}
