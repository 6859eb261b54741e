/*
 * Eye shadow panel of the live camera. The color strip picks a palette and the pattern strip a
 * shape, and applySelectedEffect turns both into a single-shade EyeShadowSetting. Every color of
 * the palette is used, each at the eye shadow default intensity, and the selected color item alone
 * stands in when the palette has none. Settings are saved before the asynchronous apply, and the
 * SKU listener reports an EyeShadow tryout whenever the SKU panel opens.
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
import com.pf.makeupcam.camera.EyeShadowSetting;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Live eye shadow panel without products: the selected palette's colors laid on the selected
 * pattern as one shade, at the eye shadow default intensity.
 */
public final class LiveEyeShadowPanel extends LiveMakeupPanel2 {

    private final SkuPanel.SkuEventListener skuListener = new BaseSkuEventListener() {
        @Override
        public void onTryout() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.EyeShadow).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_blush;
    }

    @Override
    void applySelectedEffect() {
        int colorIndex = colorListAdapter.getSelectedPosition();
        String paletteGuid = colorListAdapter.getItemKey(colorIndex);
        // Both a color and a palette GUID are needed. If either is missing, the effect is cleared
        // instead of applied.
        if (colorListAdapter.getColor(colorIndex) == null || paletteGuid == null) {
            clearEffect();
            return;
        }
        // Only the list is new, so the fallback add below leaves the returned list alone. Its
        // color objects are the ones returned, and they receive the intensity set below.
        List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>(PanelDataCenter.getPaletteColors(PanelDataCenter.getPalette(paletteGuid)));
        // An empty palette falls back to the one selected color, so the shade always has at least
        // one color.
        if (colors.isEmpty()) {
            colors.add(colorListAdapter.getColor(colorIndex));
        }
        // One value for all colors: a three-color palette gets the same default intensity on each
        // of its three colors.
        int intensity = EffectManager.getDefaultIntensity(getBeautyMode());
        for (YMKPrimitiveData.ColorPrimitive color : colors) {
            color.setIntensity(intensity);
        }
        PatternItemView.PatternItemData pattern = patternListAdapter.getItemAt(patternListAdapter.getSelectedPosition());
        String patternGuid = pattern != null ? pattern.id : null;
        // A single shade carries the pattern, the palette and the whole color list. The same
        // pattern, palette and colors are also set on the builder below.
        EyeShadowSetting setting = new EyeShadowSetting(Collections.singletonList(
                new EyeShadowSetting.Shade(patternGuid, paletteGuid, 0, 0, colors)));
        ApplyEffectCtrl.ApplyEffectInput input = makeupCamera.getApplyEffectCtrl().newBuilder(getBeautyMode())
                .setPatternGuid(patternGuid)
                .setPaletteGuid(paletteGuid)
                .setSkuGuid(colorListAdapter.getSkuGuid(colorIndex))
                .setColors(colors)
                .setSettings(setting)
                .build();
        // Saved before the asynchronous apply, so the settings are stored whatever the apply's
        // outcome.
        PanelDataCenter.saveEffectParams(getBeautyMode(), input.getSettings());
        FutureUtils.addCallback(makeupCamera.applyEffect(input), applyEffectCallback, CallingThread.ANY);
    }

    @Override
    DataEditCenter.DataEditor getDataEditor() {
        return EditDataHolder.getEyeShadowItem();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }
}
