/*
 * Configures a contour consultation panel for the highlight sub type; it sends a face highlight
 * tryout event each time its panel-opened callback fires.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

public class HighlightConsultationPanel extends MultiBrandContourPanel {
    /**
     * Created once in the constructor and returned by getSkuEventListener, so every call gets the
     * same listener.
     */
    SkuPanel.SkuEventListener featureListener;

    public HighlightConsultationPanel() {
        this.featureListener = new PanelListener() {
            @Override
            public void onPanelOpened() {
                new FeatureTryoutEvent(YMKFeatures.EventFeature.FaceHighlight).send();
            }
        };
    }

    @Override
	public ItemSubType getSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
	public SkuPanel.SkuEventListener getSkuEventListener() {
        return this.featureListener;
    }
}
