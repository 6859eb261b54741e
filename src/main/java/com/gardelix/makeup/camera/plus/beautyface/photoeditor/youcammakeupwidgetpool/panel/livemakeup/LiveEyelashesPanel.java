/*
 * Drives the live-camera eyelash panel, which applies the selected color with the selected pattern
 * and palette at the eyelash default intensity. There are no seek bars or settings of its own, and
 * tryout events are reported for the Eyelashes feature.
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

public final class LiveEyelashesPanel extends LiveMakeupPanel2 {
    SkuPanel.SkuEventListener skuListener = new BaseSkuEventListener() {
        @Override
        public void onTryout() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.Eyelashes).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    /**
     * Does nothing here; clicks have no extra handling in this panel.
     */
    @Override
    void onItemClicked(int position) {
    }

    /**
     * Follows the same color, pattern and palette path as the eyebrow panel, but with a fixed
     * intensity and no settings set on the builder, so saveEffectParams stores whatever settings
     * the builder produces by default.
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
            final int fid = patternListAdapter.getSelectedPosition();
            final PatternItemView.PatternItemData pack = patternListAdapter.getItemAt(fid);
            // The default intensity is cast to int, dropping any fraction, and with no seek bar
            // each apply resets it, even on a reused camera primitive.
            theASCI.setIntensity((int) EffectManager.getDefaultIntensity(BeautyMode.EYE_LASHES));
            final String paletteTag = colorListAdapter.getItemKey(colorIndex);
            ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder(this.getBeautyMode()).setPatternGuid(pack != null ? pack.id : null).setPaletteGuid(paletteTag).setColors(Collections.singletonList(theASCI));
            ApplyEffectCtrl.ApplyEffectInput input = builder.build();
            // The setting is saved before the apply so stored panel data matches the applied input.
            PanelDataCenter.saveEffectParams(this.getBeautyMode(), input.getSettings());
            FutureUtils.addCallback(makeupCamera.applyEffect(input), this.applyEffectCallback, CallingThread.ANY);
        }
    }

    @Override
    DataEditCenter.DataEditor getDataEditor() {
        // Edits are recorded through the eyelash data editor.
        return EditDataHolder.getEyeLashesData();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {

        return this.skuListener;
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eyelashes;
    }
}
