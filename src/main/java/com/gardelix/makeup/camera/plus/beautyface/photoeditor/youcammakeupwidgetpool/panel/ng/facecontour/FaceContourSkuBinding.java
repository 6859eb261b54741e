/*
 * Session-side hook of the face contour panel. The primary SKU panel is whatever the panel's
 * intentSkuPending holds when asked, and every opening sends one face contour pattern click event.
 * Reset is not overridden, so the base binding's handling applies.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facecontour;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.ymk.model.YMKFeatures;

/**
 * Links the panel to its primary sku and logs feature clicks.
 */
class FaceContourSkuBinding extends EditingSessionPanel.SkuPanelBinding {
    final FaceContourPanel faceContourPanel;

    FaceContourSkuBinding(FaceContourPanel panel) {
        // SkuPanelBinding is an inner class, so the panel becomes its enclosing instance.
        panel.super();
        this.faceContourPanel = panel;
    }

    @Override
    public SkuUnit getPrimarySkuPanel() {
        // Reads the panel's pending sku on each call, so the current value is returned.
        return this.faceContourPanel.intentSkuPending;
    }

    @Override
    public void onPanelOpened() {
        // Records one click event for the face contour pattern feature.
        new ClickEventLogger(YMKFeatures.EventFeature.FaceContourPattern).send();
    }
}
