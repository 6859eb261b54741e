/*
 * Drives the lipstick camera panel. The pattern list picks a lipstick type, which switches the
 * color adapter to that type and selects the type's default color. applySelectedEffect sends the
 * selected color, pattern id and sku to the camera. The default color and pattern selections
 * follow what EffectManager reports as already applied for lipstick, and fall back to the
 * base-class defaults otherwise. applyLastEffect and onFling are overridden with empty bodies, so
 * neither hook does anything here.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.FlingGestureListener;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.ApplyEffectCtrl.ApplyEffectInput;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;

import java.util.Collections;

public final class LipColorPanel extends LiveMakeupPanel2 {

    public LipColorPanel() {
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    DataEditCenter.DataEditor getDataEditor() {
        return EditDataHolder.getLipstickData();
    }

    /**
     * Sends a lip-color tryout event when a sku is tried out.
     */
    SkuPanel.SkuEventListener skuListener = new BaseSkuEventListener() {
        @Override
        public void onTryout() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.LipColor).send();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }

    @Override
    LivePanelAdapter createColorAdapter() {
        return new LipstickAdapter(getActivity(), getBeautyMode());
    }

    @Override
    void onPatternSelected(int select) {
        ((LipstickAdapter) colorListAdapter).setLipstickType(YMKPrimitiveData.LipstickType.fromPosition(select));
        colorListAdapter.setSelectedPosition(YMKPrimitiveData.LipstickType.fromPosition(select).getDefaultSelection());
        colorListAdapter.notifyDataSetChanged();
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_lip_color;
    }

    @Override
    int getDefaultColorSelection() {
        // Returns the first list position whose color equals the one already applied; with no
        // applied color or no match, the base default is used.
        ColorPrimitive specialColor = EffectManager.getInstance().getAppliedColor(getBeautyMode());

        if (null == specialColor) {
            // no applied color
            return super.getDefaultColorSelection();
        }

        for (int i = 0; i < colorListAdapter.getCount(); i++) {
            if ((null != colorListAdapter.getColor(i)) && colorListAdapter.getColor(i).equals(specialColor)) {
                return i;
            }
        }

        return super.getDefaultColorSelection();
    }

    @Override
    int getDefaultPatternSelection() {
        // Gloss is chosen only when no color is applied and position 0 is selected. Otherwise the
        // applied pattern guid, or a fixed fallback id when none is recorded, is matched against
        // the pattern item ids, and no match falls back to the base default.
        ColorPrimitive color = EffectManager.getInstance().getAppliedColor(getBeautyMode());
        String skuId = EffectManager.getInstance().getPatternGuid(getBeautyMode());
        if ((null == color) && colorListAdapter.getSelectedPosition() == 0) {
            return YMKPrimitiveData.LipstickType.GLOSS.ordinal();
        } else if (null == skuId) {
            skuId = "patten_lipstick_03";
        }

        for (int i = 0; i < patternListAdapter.getCount(); i++) {
            if ((null != patternListAdapter.getItemAt(i) ) && patternListAdapter.getItemAt(i).id.equals(skuId)) {
                return i;
            }
        }

        return super.getDefaultPatternSelection();
    }

    @Override
    public void applyLastEffect() {
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        // do nothing
    }

    @Override
    void applySelectedEffect() {
        int currentColorIndex = colorListAdapter.getSelectedPosition();
        // If the selected color equals the applied one, the applied instance is used so its stored
        // values carry over.
        ColorPrimitive color = colorListAdapter.getColor(currentColorIndex);
        ColorPrimitive specialColor = EffectManager.getInstance().getAppliedColor(getBeautyMode());
        if ((null != specialColor) && specialColor.equals(color)) {
            color = specialColor;
        }

        if (null == color) {
            clearEffect();
            return;
        }

        // With no pattern item at the selected position, the pattern guid stays null.
        int catIndex = patternListAdapter.getSelectedPosition();
        PatternItemView.PatternItemData info = patternListAdapter.getItemAt(catIndex);
        String patternTextureId = null;
        // A stored intensity of 0 or less is replaced by lipstick's default intensity and positive
        // values are kept; the result is written onto the color object.
        color.setIntensity( ((color.getIntensity() > 0 )?(int)(color.getIntensity()):((int)EffectManager.getDefaultIntensity(BeautyMode.LIP_STICK))));
        if (info != null) {
            patternTextureId = info.id;
        }

        String skuId = colorListAdapter.getSkuGuid(currentColorIndex);
        ApplyEffectCtrl.Builder data =
                makeupCamera.getApplyEffectCtrl().newBuilder(getBeautyMode())
                        .setPatternGuid(patternTextureId)
                        .setSkuGuid(skuId)
                        .setColors(Collections.singletonList(color));

        // No lookup-table settings are set on this builder; whatever build() produces is what gets
        // saved for lipstick.
        ApplyEffectInput input = data.build();
        PanelDataCenter.saveEffectParams(getBeautyMode(), input.getSettings());
        FutureUtils.addCallback(makeupCamera.applyEffect(input), applyEffectCallback, CallingThread.ANY);

    }
}
