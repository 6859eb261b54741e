/*
 * Builds the live blush effect for the camera preview. createMakeupFilter reads the selected
 * palette and pattern items and resolves one color primitive through findColorPrimitive. It saves
 * the effect params with intensity 0 to PanelDataCenter, submits an apply request to the camera's
 * ApplyEffectCtrl, and blocks on the returned Future before handing back the pipeline's makeup
 * filter. It returns null when there is no filter, no current SKU selection, no color, or a failed
 * apply. Opening the panel sends a blush FeatureTryoutEvent.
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

public final class BlushConsultationPanel extends OneBrandPanelBase {
    /**
     * Returned by getSkuEventListener; only onPanelOpened is overridden, so the rest of the
     * callback behaves as SkuPanelCallback defines it.
     */
    SkuPanel.SkuEventListener panelListener = new SkuPanelCallback() {
        @Override
        public void onPanelOpened() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.Blush)
                    .send();
        }
    };


    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }


    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        CLMakeupLiveFilter makeupFilter = makeupCamera.getApplyEffectCtrl().getPipeline().getMakeupFilter();
        // The casts below rely on isCurrentSkuSelected() guaranteeing that both adapters have a
        // selected item.
        if (makeupFilter == null || !isCurrentSkuSelected()) {
            return null;
        }

        YMKPrimitiveData.ColorPrimitive colorPrimitive;

        ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem)paletteAdapter.getSelectedItem();
        CommonPanelItems.PatternItem patternItem = (CommonPanelItems.PatternItem)patternAdapter.getSelectedItem();

        String colorName = colorItem.getPaletteGuid();
        String patternId = patternItem.getPatternGuid();

        colorPrimitive = findColorPrimitive(skuController, getBeautyMode(),
                paletteAdapter);
        // A null color means there is nothing to draw, so the blush effect is removed from the
        // camera rather than left showing the previous color.
        if (colorPrimitive == null) {
            CameraBasePanel.clearEffect(makeupCamera, getBeautyMode());
            return null;
        }

        ApplyEffectCtrl.Builder paramsBuilder = this.makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode(getBeautyMode())
                .setPatternGuid(patternId).setPaletteGuid(colorName).setColors(Collections.singletonList(colorPrimitive));

        // The intensity is set on the shared builder before param 0 is saved, so the saved params
        // and the input built next both carry intensity 0.
        int intensity = 0;
        PanelDataCenter.saveEffectParams(getBeautyMode(), paramsBuilder.setIntensity(intensity).getEffectParam(0));
        ApplyEffectCtrl.ApplyEffectInput input = paramsBuilder.build();

        // get() blocks until the apply request finishes, so the returned filter already reflects
        // the new blush. An interrupt or execution failure is logged and yields null instead of
        // the filter.
        Future ret = this.makeupCamera.getApplyEffectCtrl().applyEffect(input);
        try {
            ret.get();
            return makeupFilter;
        } catch (InterruptedException | ExecutionException e) {
            Log.error("OneBrandBlushPanel", "", e);
            return null;
        }

    }

    @Override
    protected boolean shouldHandleFling() {
        // Fling is handled only when a palette adapter exists and its selected position is not the
        // default item. The cast relies on paletteAdapter being the LivePaletteExAdapter that
        // getSecondaryAdapter creates.
        return paletteAdapter != null &&
                !((OneBrandPaletteAdapter.LivePaletteExAdapter)paletteAdapter).isDefaultItemAt(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteExAdapter(getActivity(), SkuBeautyMode.FeatureMode.BLUSH);
    }

    @Override
    protected DataEditCenter.DataEditor getEditCenter() {
        return EditDataHolder.getBlushData();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return panelListener;
    }
}
