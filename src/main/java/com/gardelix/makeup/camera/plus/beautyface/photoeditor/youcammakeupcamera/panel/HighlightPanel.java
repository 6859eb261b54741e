/*
 * Configures a camera face-contour panel for highlight. Its SKU unit is limited to camera mode and
 * to the highlight and highlight-contour item subtypes, while HIGHLIGHT alone is reported as the
 * feature subtype. Each applied SKU effect sends a FaceHighlight tryout event.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

public class HighlightPanel extends CameraFaceContourPanel {
    @Override
    SkuUnit.SkuUnitBuilder createSkuUnitBuilder(TemplateItem templateItem) {
        // Extends the builder returned by the superclass instead of creating a new one, so the
        // superclass settings stay in place.
        return super.createSkuUnitBuilder(templateItem).setSupportedMode(SupportedMode.CAMERA)
                .setItemSubTypes(ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    @Override
    public ItemSubType getFeatureSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    /**
     * Sends one tryout event each time the SKU panel reports an applied effect.
     */
    SkuPanel.SkuEventListener skuPanelListener = new CameraBasePanel.SkuPanelListener() {
        @Override
        public void onEffectApplied() {
            (new FeatureTryoutEvent(YMKFeatures.EventFeature.FaceHighlight)).send();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuPanelListener;
    }
}
