/*
 * Eyeliner panel for consultation mode: it turns the current palette item, the selected pattern
 * and the color primitive resolved from SKU state into a single-color eyeliner effect on the live
 * camera filter. The pattern adapter supplies the pattern id and the palette adapter supplies the
 * palette guid. Parameters are saved and the effect is applied synchronously before the shared
 * live filter is returned. Flings between palettes are allowed only while a non-default palette
 * item is selected.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class EyelinerConsultationPanel extends OneBrandPanelBase {

    /**
     * Sends the eyeliner try-out analytics event each time an effect is applied.
     */
    SkuPanel.SkuEventListener skuListener = new SkuPanelCallback() {
        @Override
        public void onEffectApplied() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.EyeLiner).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        CLMakeupLiveFilter makeupLiveFilter = makeupCamera.getLiveMakeupCtrl().getLiveFilter();
        // Returns null without changes when there is no live filter or the current SKU is not
        // selected.
        if (makeupLiveFilter == null || !isCurrentSkuSelected()) {
            return null;
        }
        ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) paletteAdapter.getCurrentItem();
        String typeID = colorItem.getPaletteGuid();
        CommonPanelItems.PatternItem patternItem = (CommonPanelItems.PatternItem) patternAdapter.getCurrentItem();
        String brandID = patternItem.getPattern().getId();

        YMKPrimitiveData.ColorPrimitive c = findColorPrimitive(skuController, getBeautyMode(), paletteAdapter);
        // When no primitive resolves, the eyeliner effect is removed from the camera instead of
        // being left in its old state.
        if (c == null) {
            CameraBasePanel.clearEffect(makeupCamera, getBeautyMode());
            return null;
        }

        ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl()
                .newBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(brandID)
                .setPaletteGuid(typeID)
                .setColors(Collections.singletonList(c));
        PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));
        ApplyEffectCtrl.ApplyEffectInput input = builder.build();
        try {
            // Blocks until the effect is applied. Interruption or failure is logged and returns
            // null.
            makeupCamera.getApplyEffectCtrl().applyEffect(input).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.error("OneBrandEyelinerPanel", "", e);
            return null;
        }

        return makeupLiveFilter;
    }

    @Override
    protected boolean shouldHandleFling() {
        // The fling gesture is handled only when the selected palette item is not the adapter's
        // default item.
        return paletteAdapter != null && ((OneBrandPaletteAdapter.LivePaletteAdapter) paletteAdapter).isDefaultItemAt(paletteAdapter
                .getSelectedPosition()) != true;
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        // The palette adapter is created for the eye-line feature mode, so it lists eyeliner
        // palettes.
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_LINE);
    }

    @Override
    protected DataEditCenter.DataEditor getEditCenter() {
        return EditDataHolder.getEyeLinesData();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }
}
