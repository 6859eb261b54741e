/*
 * A blush panel that builds its live filter by applying the selected pattern and palette colour to
 * the camera and waiting for that to finish. It returns the filter only on success. Flinging
 * between patterns is allowed only while a non-default palette item is selected. Resuming the
 * panel sends a blush feature tryout event; the other SKU events come from the base PanelListener.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.google.common.util.concurrent.ListenableFuture;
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

public final class MultiBrandBlushPanel extends LivePatternPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    protected ColorAdapter<?, ?> getPaletteAdapter() {
        // A new adapter is created on every call.
        return new MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter(getActivity(), SkuBeautyMode.FeatureMode.BLUSH);
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter filter = this.makeupCamera.getLiveMakeupCtrl().getLiveFilter();
        // A null result still reaches the base callback, which then checks whether the effect is
        // applied.
        if (filter == null || !hasSelectableItems()) {
            return null;
        }

        final String paletteGuid = ((ColorAdapter.ColorItem) this.paletteAdapter.getCurrentItem()).getPaletteGuid();
        final String patternGuid = ((CommonPanelItems.PatternItem) this.patternAdapter.getCurrentItem()).getPattern().getId();

        // If no colour matches the palette selection, the blush effect is cleared and no filter is
        // returned.
        YMKPrimitiveData.ColorPrimitive colorPrimitive = findColorPrimitive(skuUnit, this.getBeautyMode(), this.paletteAdapter);

        if (colorPrimitive == null) {
            CameraBasePanel.clearEffect(makeupCamera, this.getBeautyMode());
            return null;
        }
        ApplyEffectCtrl.Builder effectBuilder = this.makeupCamera.getApplyEffectCtrl()
                .newBuilder(this.getBeautyMode())
                .setPatternGuid(patternGuid)
                .setPaletteGuid(paletteGuid)
                .setColors(Collections.singletonList(colorPrimitive));

        // Parameters of the first effect entry are saved before the effect is applied.
        PanelDataCenter.saveEffectParams(this.getBeautyMode(), effectBuilder.getEffectParam(0));

        ApplyEffectCtrl.ApplyEffectInput effectInput = effectBuilder.build();

        try {
            // Blocks until the camera has applied the effect. Through applyFilterAsync this runs
            // on the background executor, not the main thread, and any failure is logged and
            // yields null.
            ListenableFuture future = this.makeupCamera.applyEffect(effectInput);
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.error("MultiBrandBlushPanel", "", e);
            return null;
        }

        return filter;
    }

    @Override
    protected boolean canScroll() {
        // False without a palette adapter or while the default palette item is selected.
        return this.paletteAdapter != null && !((MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter) this.paletteAdapter).isDefaultItemAt(this.paletteAdapter.getSelectedPosition());
    }

    @Override
    protected DataEditCenter.DataEditor getDataEditor() {
        return EditDataHolder.getBlushData();
    }

    /**
     * Only resume is overridden, to send a blush tryout event; the effect-applied and pause
     * handling come from PanelListener.
     */
    SkuPanel.SkuEventListener panelListener = new PanelListener() {
        @Override
        public void onPanelResumed() {

            new FeatureTryoutEvent(YMKFeatures.EventFeature.Blush)
                    .send();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return panelListener;
    }

}
