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

/**
 * Live blush panel. It applies the active color together with the selected pattern to the camera
 * effect.
 */
public final class BlushPanel extends LiveMakeupPanel2 {

    SkuPanel.SkuEventListener skuListener = new BaseSkuEventListener() {
        @Override
        public void onTryout() {
            // A tryout event is sent each time the SKU panel is shown.
            new FeatureTryoutEvent(YMKFeatures.EventFeature.Blush).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    void applyVisibility(int visibility) {
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_blush;
    }

    @Override
    void applyCurrentEffect() {
        int activeIndex = dataEditCenter.getActiveIndex();
        YMKPrimitiveData.ColorPrimitive color = dataEditCenter.getColor(activeIndex);

        // If the effect manager's selected color equals the edited color, that selected instance
        // is used, so the intensity is set on the shared object.
        final YMKPrimitiveData.ColorPrimitive selectedColor = EffectManager.getInstance().getAppliedColor(getBeautyMode());
        if (selectedColor != null && selectedColor.equals(color)) {
            color = selectedColor;
        }

        // With no color to apply, only the SKU state is refreshed.
        if (color == null) {
            refreshSkuState();
            return;
        }

        final int patternIndex = closeButtonContainer.getSelectedIndex();
        PatternItemView.PatternItemData itemAt = closeButtonContainer.getItemAt(patternIndex);
        // Intensity is taken from the blush effect setting, and any fraction is cut off by the int
        // cast.
        color.setIntensity((int) EffectManager.getIntensity(BeautyMode.BLUSH));

        // A missing pattern item gives a null pattern path.
        String pattern = itemAt != null ? itemAt.path : null;
        String skuId = this.dataEditCenter.getSkuId(activeIndex);
        ApplyEffectCtrl.Builder builder = this.findPatternIndex.forMode(getBeautyMode())
                .setPattern(pattern)
                .setSkuId(skuId)
                .setColors(Collections.singletonList(color));
        // The config is saved before build() and before the asynchronous apply, so it holds the
        // values requested even if the apply fails.
        PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getConfig(0));
        ApplyEffectCtrl.ApplyEffectInput input = builder.build();
        FutureUtils.addCallback(makeupCamera.getEffectController().apply(input), getApplyEffectConfig, CallingThread.ANY);
    }

    @Override
    DataEditCenter.DataEditor getDataEditor() {
        return EditDataHolder.getDataEditor();
    }


    @Override
    public SkuPanel.SkuEventListener getSkuListener() {
        return skuListener;
    }
}
