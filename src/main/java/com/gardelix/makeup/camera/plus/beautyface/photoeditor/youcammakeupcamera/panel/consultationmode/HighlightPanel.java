/*
 * Provides the highlight variant of the contour consultation panel. It reuses
 * ContourConsultationPanel, reports ItemSubType.HIGHLIGHT as its sub-type and supplies a SKU
 * listener that sends a FaceHighlight feature tryout event.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

public class HighlightPanel extends ContourConsultationPanel {
    /**
     * Created once per panel and returned by getSkuEventListener, so every caller gets this same
     * instance. Only onPanelOpened is overridden.
     */
    SkuPanel.SkuEventListener skuPanelListener = new SkuPanelCallback() {
        @Override
        public void onPanelOpened() {
            (new FeatureTryoutEvent(YMKFeatures.EventFeature.FaceHighlight)).send();
        }
    };

    @Override
    public ItemSubType getSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return this.skuPanelListener;
    }
}
