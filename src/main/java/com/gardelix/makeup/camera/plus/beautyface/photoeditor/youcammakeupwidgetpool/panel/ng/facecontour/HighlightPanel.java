/*
 * Specializes FaceContourPanel for highlights. SKU units are limited to the highlight and
 * highlight-contour sub types, and the panel reports HIGHLIGHT as its own sub type. Its SKU event
 * listener supplies the pending intent SKU and logs a face-highlight click event when the panel
 * opens.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facecontour;

import android.support.annotation.NonNull;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

public class HighlightPanel extends FaceContourPanel {
    private final SkuPanel.SkuEventListener eventListener = new EditingSessionPanel.SkuPanelBinding() {
        @Override public SkuUnit getPrimarySkuPanel() {
            // The parent panel's pending intent SKU serves as the primary SKU unit.
            return intentSkuPending;
        }

        @Override public void onPanelOpened() {
            new ClickEventLogger(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };

    @NonNull
    @Override
    protected SkuUnit.SkuUnitBuilder resetPanZoomView() {
        // Adds both sub types to the builder that the base class returns.
        return super.resetPanZoomView().setSubTypes(ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @NonNull
    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return eventListener;
    }
}
