/*
 * Lipstick try-out panel for a one-brand consultation screen. It fills the palette list from the
 * SKU controller and, when a filter is requested, turns the selected palette and pattern into an
 * effect request, runs it on the camera's effect controller and waits for it to finish. A filter
 * is built only when a live filter exists and the current SKU is selected; if no color can be
 * built, the lip effect is cleared instead. Settings are looked up in PanelDataCenter by mode,
 * palette and pattern, and the built effect parameters are saved back there before the effect is
 * applied.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.ApplyEffectCtrl.Builder;
import com.pf.makeupcam.camera.ApplyEffectCtrl.ApplyEffectInput;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class OneBrandLipstickPanel extends OneBrandPanelBase {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        CLMakeupLiveFilter makeupLiveFilter = makeupCamera.getLiveMakeupCtrl().getLiveFilter();

        // Returning null leaves the current effect as it is; this happens when the camera has no
        // live filter yet or the current SKU is not selected.
        if (makeupLiveFilter == null || !isCurrentSkuSelected()) {
            return null;
        }

        // These casts rely on the palette adapter holding ColorItem entries and the pattern
        // adapter holding PatternItem entries, and on each having a selected item.
        final ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        final CommonPanelItems.PatternItem patternItem = (CommonPanelItems.PatternItem) patternAdapter.getSelectedItem();
        final String colorId = colorItem.getPaletteGuid();
        final String panId = patternItem.getPattern().getId();

        // An empty list means no color can be built for the current selection, so the lip effect is
        // cleared rather than left showing the previous color.
        final List<YMKPrimitiveData.ColorPrimitive> colorPrimitiveList = findColorPrimitives(skuController, getBeautyMode(), paletteAdapter);

        if (colorPrimitiveList.isEmpty()) {
            CameraBasePanel.clearEffect(makeupCamera, getBeautyMode());
            return null;
        }

        // This input carries no colors; it is built only as the lookup key for the stored settings
        // passed to setSettings below.
        final ApplyEffectCtrl.ApplyEffectInput templateParamsForDataCenter = new ApplyEffectCtrl.Builder()
                .setBeautyMode(getBeautyMode())
                .setPaletteGuid(colorId)
                .setPatternGuid(panId)
                .build();

        final Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode(getBeautyMode())
                .setPatternGuid(panId)
                .setPaletteGuid(colorId)
                .setColors(colorPrimitiveList)
                .setSettings(PanelDataCenter.getSettings(templateParamsForDataCenter));

        // Only the parameters at index 0 are saved, and this happens before build, so the saved
        // state matches what is about to be applied.
        PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));

        final ApplyEffectInput applyEffectInput = builder.build();
        try {
            final Future<?> ret = makeupCamera.getApplyEffectCtrl().applyEffect(applyEffectInput);
            // Blocking on the future means the filter is returned only after the new color has
            // been applied; if the wait is interrupted or the task fails, the error is logged and
            // null is returned.
            ret.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.error("OneBrandLipstickPanel", "", e);
            return null;
        }

        return makeupLiveFilter;
    }

    @Override
    protected boolean shouldHandleFling() {
        // A fling is handled only when a palette adapter exists and the selected entry is not the
        // default item.
        return null != paletteAdapter
                && !((OneBrandPaletteAdapter.LipstickPaletteAdapter) paletteAdapter)
                .isDefaultItemAt(paletteAdapter.getSelectedPosition());
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return featureListener;
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        return new OneBrandPaletteAdapter.LipstickPaletteAdapter(getActivity());
    }

    @Override
    void submitFilterTask() {
        // The adapter is cleared before the new palettes are set, so the list holds only palettes
        // for the current palette key. initSkuFromIntent runs last, once the items are already in
        // the adapter.
        new SkuItemBinder(skuController.getPanel()).bindPanel(paletteAdapter);
        paletteAdapter.clearItems();
        List<SkuUnit.Palette> lipstickItems = skuController.getPalettes(skuController.getPaletteKey());
        paletteAdapter.setItems(lipstickItems);
        mainRecyclerView.setAdapter(paletteAdapter);
        initSkuFromIntent();
    }

    @Override
    protected DataEditCenter.DataEditor getEditCenter() {
        return EditDataHolder.getLipstickData();
    }

    /**
     * When the panel opens, this sends a LipColor feature try-out event.
     */
    SkuPanel.SkuEventListener featureListener = new SkuPanelCallback() {
        @Override
        public void onPanelOpened() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.LipColor).send();
        }
    };
}
