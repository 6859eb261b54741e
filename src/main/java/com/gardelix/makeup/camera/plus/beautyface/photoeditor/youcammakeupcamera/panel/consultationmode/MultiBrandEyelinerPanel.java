/*
 * Drives the live eyeliner effect in consultation mode. createLiveFilter reads the selected
 * palette and pattern, finds the colour for the palette, builds one apply-effect input from them,
 * saves its effect parameters and waits for the camera to apply it before handing back the live
 * filter. The palette adapter is the multi-brand live one, and canScroll relies on its "none"
 * entry. The SKU listener reports a feature try-out each time the panel opens.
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
import java.util.concurrent.Future;

public final class MultiBrandEyelinerPanel extends LivePatternPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        final CLMakeupLiveFilter livePatternFilter = makeupCamera.getLiveMakeupCtrl().getLiveFilter();
        // A missing live filter or an effect that is not ready yields null, leaving the current
        // effect as it is.
        if (livePatternFilter == null || !hasSelectableItems()) {
            return null;
        }
        // Both adapters must have a selection here; the casts and getId calls are not
        // null-checked.
        final ColorAdapter.ColorItem palette = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        final CommonPanelItems.PatternItem pattern = (CommonPanelItems.PatternItem) patternAdapter.getSelectedItem();
        final String paletteID = palette.getPaletteGuid();
        final String patternID = pattern.getPattern().getId();

        // The colour comes from the SKU unit for this beauty mode and the palette adapter's
        // current selection; null means there is no colour to apply.
        YMKPrimitiveData.ColorPrimitive colorPrimitive = findColorPrimitive(skuUnit, getBeautyMode(), paletteAdapter);
        // Without a colour for the selected palette, the eyeliner effect is cleared rather than
        // left showing the previous one.
        if (colorPrimitive == null) {
            CameraBasePanel.clearEffect(makeupCamera, getBeautyMode());
            return null;
        }

        // Only one colour is sent, the one found for the selected palette.
        final ApplyEffectCtrl.Builder clCameraCmdBuilder = makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(patternID).setPaletteGuid(paletteID).setColors(Collections.singletonList(colorPrimitive));

        // The parameters are saved before the effect is applied, so they are stored even if the
        // apply below fails or is interrupted.
        PanelDataCenter.saveEffectParams(getBeautyMode(), clCameraCmdBuilder.getEffectParam(0));

        ApplyEffectCtrl.ApplyEffectInput input = clCameraCmdBuilder.build();
        try {
            Future future = makeupCamera.applyEffect(input);
            // Blocks until the effect is applied; on interrupt or failure it logs and returns
            // null.
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            // The log line carries only the tag and the exception, with an empty message.
            Log.error("MultiBrandEyelinerPanel", "", e);
            return null;
        }
        // The filter is returned only after the effect was applied without error.
        return livePatternFilter;
    }

    @Override
    protected boolean isEnabledForBrand() {
        // The panel is offered for every brand.
        return true;
    }

    @Override
    protected boolean canScroll() {
        // Scrolling is refused when the "none" entry is selected.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.LivePaletteAdapter) paletteAdapter).isDefaultItemAt(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorAdapter<?, ?> getPaletteAdapter() {
        // Each call builds a new adapter, bound to the eyeliner feature mode.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_LINE);
    }

    @Override
    protected DataEditCenter.DataEditor getDataEditor() {
        return EditDataHolder.getEyeLinesData();
    }
    /**
     * Created once per panel, so getSkuEventListener always returns this same instance.
     */
    SkuPanel.SkuEventListener skuPanelListener = new PanelListener() {


        @Override
        public void onPanelOpened() {
            // Sent on every panel open, not just the first one.
            new FeatureTryoutEvent(YMKFeatures.EventFeature.EyeLiner).send();
        }

    };
    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuPanelListener;
    }
}
