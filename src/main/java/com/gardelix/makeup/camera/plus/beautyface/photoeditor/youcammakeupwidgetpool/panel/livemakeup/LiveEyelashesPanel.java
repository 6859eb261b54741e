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
        // Records a feature tryout event for eyelashes when the SKU panel reports a tryout.
        @Override
        public void onTryout() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.Eyelashes).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    void onItemClicked(int position) {
    }

    /**
     * Eyelashes have no seek bar: intensity is always the EYE_LASHES default and the selected
     * pack's guid goes in as the palette.
     */
    @Override
    void applyEffect() {
        int patternIndex = patternAdapter.getSelectedPosition();
        YMKPrimitiveData.ColorPrimitive theASCI = patternAdapter.getColorPrimitive(patternIndex);
        // Reuse the primitive already applied by the camera when it matches the selection.
        YMKPrimitiveData.ColorPrimitive existed = EffectManager.getInstance().getAppliedColor(getBeautyMode());
        // Only swapped in when equal, so the applied instance gets the intensity; otherwise the
        // adapter's primitive is used.
        if (existed != null && existed.equals(theASCI)) {
            theASCI = existed;
        }

        // Without a primitive at the selected position the eyelash effect is cleared.
        if (theASCI == null) {
            clearEffect();
        } else {
            final int fid = closeButtonContainer.getSelectedIndex();
            final setupBackPressHandler.Item pack = closeButtonContainer.getItem(fid);
            theASCI.setIntensity((int) EffectManager.getDefaultIntensity(BeautyMode.EYE_LASHES));
            final String patternTag = patternAdapter.getPatternGuid(patternIndex);
            ApplyEffectCtrl.Builder builder = findPatternIndex.newBuilder(this.getBeautyMode()).paletteGuid(pack != null ? pack.guid : null).patternGuid(patternTag).colors(Collections.singletonList(theASCI));
            // The setting is saved before build() so stored panel data matches the applied input.
            PanelDataCenter.updateSetting(this.getBeautyMode(), builder.settingAt(0));
            ApplyEffectCtrl.ApplyEffectInput input = builder.build();
            // The callback may run on any thread.
            FutureUtils.addCallback(makeupCamera.getEffectController().apply(input), this.applyEffectCallback, CallingThread.ANY);
        }
    }

    @Override
    DataEditCenter.DataEditor getEditData() {
        return EditDataHolder.getEyelashesEditor();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelCallback() {
        return this.skuListener;
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eyelashes;
    }
}
