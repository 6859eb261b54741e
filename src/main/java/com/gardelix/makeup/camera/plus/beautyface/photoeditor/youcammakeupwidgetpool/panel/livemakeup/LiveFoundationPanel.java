/*
 * Drives the live-camera foundation panel, which reports the SKIN_TONER beauty mode and edits the
 * skin toner data. It applies the selected color at that mode's default intensity together with
 * the selected pattern, and tryout events are reported for the Foundation feature.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;

public final class LiveFoundationPanel extends LiveMakeupPanel2 {
    SkuPanel.SkuEventListener skuListener = new BaseSkuEventListener() {
        @Override
        public void onTryout() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.Foundation).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        // Saved effect params and the applied effect are recorded under SKIN_TONER, which matches
        // the skin toner data editor below.
        return BeautyMode.SKIN_TONER;
    }

    /**
     * Does nothing here; clicks have no extra handling in this panel.
     */
    @Override
    void onItemClicked(int position) {
    }

    /**
     * A null color clears the effect; otherwise the color gets the SKIN_TONER default intensity,
     * cast to int so any fraction is dropped.
     */
    @Override
    void applySelectedEffect() {
        int colorIndex = colorListAdapter.getSelectedPosition();
        YMKPrimitiveData.ColorPrimitive theASCI = colorListAdapter.getColor(colorIndex);
        // Reuse the primitive already applied by the camera when it matches the selection.
        YMKPrimitiveData.ColorPrimitive existed = EffectManager.getInstance().getAppliedColor(getBeautyMode());
        if (existed != null && existed.equals(theASCI)) {
            theASCI = existed;
        }

        if (theASCI == null) {
            clearEffect();
        } else {
            theASCI.setIntensity((int) EffectManager.getDefaultIntensity(BeautyMode.SKIN_TONER));
            final PatternItemView.PatternItemData pattern = patternListAdapter.getItemAt(patternListAdapter.getSelectedPosition());
            // Unlike the eyelash and eyebrow panels, no palette guid is set, and the pattern guid
            // is null when no item is at the selected position.
            ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder(this.getBeautyMode()).setPatternGuid(pattern != null ? pattern.id : null).setColors(Collections.singletonList(theASCI));
            ApplyEffectCtrl.ApplyEffectInput input = builder.build();
            // The setting is saved before the apply, and the callback may run on any thread.
            PanelDataCenter.saveEffectParams(this.getBeautyMode(), input.getSettings());
            FutureUtils.addCallback(makeupCamera.applyEffect(input), this.applyEffectCallback, CallingThread.ANY);
        }
    }

    @Override
    DataEditCenter.DataEditor getDataEditor() {
        return EditDataHolder.getSkinTonerData();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {

        return this.skuListener;
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_foundation;
    }
}
