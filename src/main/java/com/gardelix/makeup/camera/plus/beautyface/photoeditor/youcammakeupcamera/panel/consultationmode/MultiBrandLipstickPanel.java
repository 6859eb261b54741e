/*
 * Renders the lipstick look for a multi-brand SKU panel, where each palette color can be paired
 * with a selected pattern. createLiveFilter reads both selections, gathers all color primitives
 * for the SKU, saves the first effect's parameters and blocks until the camera has applied the
 * effect, then returns the shared live filter or null. loadFromIntent fills the palette adapter
 * from the SKU unit's metadata, puts it on the main menu recycler and wires its triggers.
 * canScroll assumes paletteAdapter is the lipstick adapter that getPaletteAdapter creates, and
 * opening the panel sends a lip-color tryout event.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.concurrent.ExecutionException;

public final class MultiBrandLipstickPanel extends LivePatternPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        final CLMakeupLiveFilter clMakeupFilter = makeupCamera.getLiveMakeupCtrl().getLiveFilter();
        // Bails out before any cast below, since both casts need a live filter and a selected item
        // in each adapter; the effect is left untouched in this case.
        if (clMakeupFilter == null || !hasSelectableItems()) {
            return null;
        }
        ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        CommonPanelItems.PatternItem patternItem = (CommonPanelItems.PatternItem) patternAdapter.getSelectedItem();
        final String skuColorGuid = colorItem.getPaletteGuid();
        final String skuPrintGuid = patternItem.getPattern().getId();
        final List<YMKPrimitiveData.ColorPrimitive> colorPrimitiveList = findColorPrimitives(skuUnit, getBeautyMode(), paletteAdapter);
        // An empty primitive list means no usable color data for this SKU, so the effect is
        // cleared.
        if (colorPrimitiveList.isEmpty()) {
            CameraBasePanel.clearEffect(makeupCamera, getBeautyMode());
            return null;
        }
        // GPUImage process
        ApplyEffectCtrl.ApplyEffectInput input = new ApplyEffectCtrl.Builder().setBeautyMode(getBeautyMode()).setPaletteGuid(skuColorGuid).setPatternGuid(skuPrintGuid).build();
        // Settings are looked up with a separate input holding only mode, palette and pattern,
        // while this builder also carries the full color list, so the lookup key does not depend
        // on how many colors the SKU has.
        ApplyEffectCtrl.Builder applyEffectInputBuilder =
                makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(skuPrintGuid).setPaletteGuid(skuColorGuid).setColors(colorPrimitiveList).setSettings(PanelDataCenter.getSettings(input));
        // Saves effect index 0 before build, so the stored parameters are those of the first
        // effect in the builder.
        PanelDataCenter.saveEffectParams(getBeautyMode(), applyEffectInputBuilder.getEffectParam(0));
        ApplyEffectCtrl.ApplyEffectInput applyEffectInput = applyEffectInputBuilder.build();
        try {
            // get() blocks the calling thread until the effect is applied; an interruption or
            // failure is logged and returns null, the same result callers see when there is no
            // live filter.
            makeupCamera.applyEffect(applyEffectInput).get();
            return clMakeupFilter;
        } catch (InterruptedException | ExecutionException e) {
            Log.error("MultiBrandLipstickPanel", "", e);
            return null;
        }
    }

    @Override
    protected boolean canScroll() {
        // Patterns scroll only when a palette adapter exists and the selection is not the "none" entry.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.LipstickPaletteAdapter) paletteAdapter).isDefaultItemAt(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorAdapter<?, ?> getPaletteAdapter() {
        // Creates a new adapter on each call rather than returning the field.
        return new MultiBrandPaletteAdapter.LipstickPaletteAdapter(getActivity());
    }

    @Override
    void loadFromIntent() {
        // The SKU panel is bound before the items change, and clearItems runs before setItems so a
        // reload replaces the list instead of appending to it.
        new SkuItemBinder(skuUnit.getPanel()).bindPanel(paletteAdapter);
        paletteAdapter.clearItems();
        paletteAdapter.setItems(skuUnit.getPaletteItems(skuUnit.getSkuMetadata()));
        mainMenuRecyclerView.setAdapter(paletteAdapter);
        // Triggers are bound after the adapter is on the recycler, so taps on the new items reach
        // the panel.
        bindPaletteTriggers();
    }

    @Override
    protected DataEditCenter.DataEditor getDataEditor() {
        return EditDataHolder.getLipstickData();
    }

    /**
     * Only the panel-opened event is overridden, and it reports the lip-color feature for
     * analytics.
     */
    SkuPanel.SkuEventListener skuEventListener = new MultiBrandBasePanel.PanelListener() {
        @Override
        public void onPanelOpened() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.LipColor).send();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuEventListener;
    }
}
