/*
 * Eyeliner panel of the live camera. applySelectedEffect reads the color strip's selection and
 * clears the effect when no color resolves; otherwise it sets the default intensity, pairs the
 * color with the selected liner pattern and hands the built input to the camera. The settings are
 * saved through PanelDataCenter before the asynchronous apply, whose outcome only reaches the
 * shared logging callback. The SKU listener reports an EyeLiner tryout each time the SKU panel
 * opens.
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

/**
 * Live eyeliner panel without products: a liner shape from the pattern strip in one color from the
 * color strip, at the eyeliner default intensity.
 */
public final class LiveEyeLinerPanel extends LiveMakeupPanel2 {

    private final SkuPanel.SkuEventListener skuListener = new BaseSkuEventListener() {
        @Override
        public void onTryout() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.EyeLiner).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eyelashes;
    }

    @Override
    void applySelectedEffect() {
        int colorIndex = colorListAdapter.getSelectedPosition();
        YMKPrimitiveData.ColorPrimitive color = colorListAdapter.getColor(colorIndex);
        YMKPrimitiveData.ColorPrimitive applied = EffectManager.getInstance().getAppliedColor(getBeautyMode());
        // When the applied color equals the selected one, the applied instance is used in place of
        // the adapter's, so the intensity written below goes onto that instance.
        if (applied != null && applied.equals(color)) {
            color = applied;
        }
        // When the selected position yields no color, the mode's effect is cleared and nothing is
        // applied.
        if (color == null) {
            clearEffect();
            return;
        }
        color.setIntensity(EffectManager.getDefaultIntensity(getBeautyMode()));
        // A null pattern item is sent on as a null pattern GUID rather than stopping the apply.
        PatternItemView.PatternItemData pattern = patternListAdapter.getItemAt(patternListAdapter.getSelectedPosition());
        ApplyEffectCtrl.ApplyEffectInput input = makeupCamera.getApplyEffectCtrl().newBuilder(getBeautyMode())
                .setPatternGuid(pattern != null ? pattern.id : null)
                .setPaletteGuid(colorListAdapter.getItemKey(colorIndex))
                .setSkuGuid(colorListAdapter.getSkuGuid(colorIndex))
                .setColors(Collections.singletonList(color))
                .build();
        // Saved before the apply starts, so the settings are stored even when the apply then
        // fails.
        PanelDataCenter.saveEffectParams(getBeautyMode(), input.getSettings());
        FutureUtils.addCallback(makeupCamera.applyEffect(input), applyEffectCallback, CallingThread.ANY);
    }

    @Override
    DataEditCenter.DataEditor getDataEditor() {
        return EditDataHolder.getEyeLinesData();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }
}
