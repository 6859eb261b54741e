/*
 * Highlight variant of the contour panel: it reports the highlight item subtype and sends a
 * face-highlight tryout event each time it resumes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

public class HighlightPanel extends ContourEffectPanel {

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public void onResume() {
        super.onResume();
        new FeatureTryoutEvent(YMKFeatures.EventFeature.FaceHighlight).send();
    }
}
