/*
 * Drives the blush panel of the live makeup camera. When the panel applies an effect, it reads the
 * selected color and pattern from the panel's two adapters and sets the color to the default blush
 * intensity. It then builds an ApplyEffectCtrl input, saves that input's settings to
 * PanelDataCenter, and hands the input to the camera to apply asynchronously. If the selected
 * color is null, the blush is cleared instead. A SKU listener sends a blush tryout event whenever
 * a tryout is reported.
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

public final class BlushPanel extends LiveMakeupPanel2 {

    /**
     * Returned by getSkuEventListener; its only override sends a FeatureTryoutEvent for the blush
     * feature.
     */
    SkuPanel.SkuEventListener skuListener = new BaseSkuEventListener() {
        @Override
        public void onTryout() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.Blush).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    /**
     * Left empty, so visibility changes need no blush-specific work.
     */
    @Override
    void applyVisibility(int visibility) {
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_blush;
    }

    @Override
    void applySelectedEffect() {
        int activeIndex = colorListAdapter.getSelectedPosition();
        YMKPrimitiveData.ColorPrimitive color = colorListAdapter.getColor(activeIndex);

        // When the adapter's color equals the color the EffectManager has already applied for
        // blush, the applied instance is used instead, so the intensity set below is written onto
        // that object.
        final YMKPrimitiveData.ColorPrimitive selectedColor = EffectManager.getInstance().getAppliedColor(getBeautyMode());
        if (selectedColor != null && selectedColor.equals(color)) {
            color = selectedColor;
        }

        // With no color to apply ("none"), the blush is removed.
        if (color == null) {
            clearEffect();
            return;
        }

        // If no pattern item is at the selected position, itemAt is null and the apply goes ahead
        // without a pattern.
        final int patternIndex = patternListAdapter.getSelectedPosition();
        PatternItemView.PatternItemData itemAt = patternListAdapter.getItemAt(patternIndex);
        // The panel has no slider, so the blush default intensity is used.
        color.setIntensity(EffectManager.getDefaultIntensity(BeautyMode.BLUSH));


        // A missing pattern item gives a null pattern guid.
        String pattern = itemAt != null ? itemAt.id : null;
        String skuId = colorListAdapter.getSkuGuid(activeIndex);
        ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder(getBeautyMode())
                .setPatternGuid(pattern)
                .setSkuGuid(skuId)
                .setColors(Collections.singletonList(color));
        ApplyEffectCtrl.ApplyEffectInput input = builder.build();
        // The settings are saved before the asynchronous apply, so they hold the values requested
        // even if the apply fails.
        PanelDataCenter.saveEffectParams(getBeautyMode(), input.getSettings());
        // The result goes to the shared applyEffectCallback, and CallingThread.ANY lets the
        // callback run on whichever thread completes the future.
        FutureUtils.addCallback(makeupCamera.applyEffect(input), applyEffectCallback, CallingThread.ANY);
    }

    @Override
    DataEditCenter.DataEditor getDataEditor() {
        // Blush edits are read and written through the blush entry of EditDataHolder.
        return EditDataHolder.getBlushData();
    }


    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {

        return skuListener;
    }
}
