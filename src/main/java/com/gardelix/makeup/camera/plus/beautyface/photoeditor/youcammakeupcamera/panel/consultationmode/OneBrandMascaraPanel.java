/*
 * Mascara try-out panel with no pattern list. The pattern recycler and adapter methods return
 * null, and the pattern is read from the SKU controller. The palette recycler and adapter are
 * fetched in initPaletteViews, which runs from setupViews and again on each apply-state change, so
 * every rebuild installs a new LivePaletteAdapter. Tapping a color selects it, centers it, stores
 * its palette in the SKU controller, marks it applied and starts a filter load. Tapping the none
 * entry selects it and resets state without loading a filter. createMakeupFilter applies one color
 * and waits for the result.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl.Builder;
import com.pf.makeupcam.camera.ApplyEffectCtrl.ApplyEffectInput;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class OneBrandMascaraPanel extends OneBrandBasePanel {
    private RecyclerView recyclerView;//palette
    private OneBrandPaletteAdapter.LivePaletteAdapter paletteAdapter;//palette adpter

    @Override
    protected void setupViews() {
        super.setupViews();
        // This creates the first palette adapter; initPanel replaces it with a new one whenever
        // the apply state changes.
        initPaletteViews();
    }

    /**
     * Mascara has no pattern row, so each pattern hook here returns null or does nothing.
     */
    @Override
    protected RecyclerView getPatternRecycler() {
        // do nothing
        return null;
    }

    @Override
    protected ColorAdapter<?, ?> getMainMenuAdapter() {
        return paletteAdapter;
    }

    @Override
    protected boolean hasBrandLayout() {
        return true;
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.MASCARA);
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        // do nothing
        return null;
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return null;
    }


    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        // Same guard as the other one-brand panels: no live filter or no selected current SKU
        // means null, and the effect is left unchanged.
        final CLMakeupLiveFilter makeupLiveFilter = makeupCamera.getLiveMakeupCtrl().getLiveFilter();

        if (makeupLiveFilter == null || !isCurrentSkuSelected()) {
            return null;
        }

        final ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        // The pattern ID comes from the SKU controller rather than from an adapter, because this
        // panel has no pattern adapter.
        final SkuUnit.Pattern2 patternItem = skuController.getPattern();
        final String colorId = colorItem.getPaletteGuid();
        final String panId = patternItem.getId();

        // A single color primitive is looked up; when it is null, the eyelash effect is cleared so
        // the previous color does not stay on screen.
        YMKPrimitiveData.ColorPrimitive colorPrimitive = findColorPrimitive(skuController, getBeautyMode(), paletteAdapter);

        if (colorPrimitive == null) {
            CameraBasePanel.clearEffect(makeupCamera, getBeautyMode());
            return null;
        }
        // Unlike the lipstick panel, no stored settings are attached; the request carries only
        // mode, pattern, palette and the one color.
        final Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode(getBeautyMode())
                .setPatternGuid(panId)
                .setPaletteGuid(colorId)
                .setColors(Collections.singletonList(colorPrimitive));
        // Parameters at index 0 are saved before build, so PanelDataCenter holds what is about to
        // be applied.
        PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));

        final ApplyEffectInput applyEffectInput = builder.build();
        try {
            final Future<?> ret = makeupCamera.getApplyEffectCtrl().applyEffect(applyEffectInput);
            // Waiting here makes the returned filter reflect the applied mascara; an interrupt or
            // a failed task is logged and yields null.
            ret.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.error("OneBrandMascaraPanel", "", e);
            return null;
        }
        return makeupLiveFilter;

    }

    @Override
    protected void onPatternSelected(int position) {
        // do nothing
    }

    @Override
    protected void onApplyStateChanged(boolean isCurrentSkuSelected) {
        // Order matters. initPanel installs a fresh adapter with the SKU items, syncSelections
        // then sets its selection, and only after that is the selected palette read and applied.
        initPanel();
        syncSelections();
        ColorAdapter.ColorItem color = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        applyPatternChange(color.getPalette());
        // The pattern change is applied in both states, but the filter is reloaded only when the
        // current SKU is selected.
        if (isCurrentSkuSelected) {
            startFilterLoad();
        }
    }

    @Override
    public ItemSubType getSubType() {
        return ItemSubType.MASCARA;
    }

    private void initPanel() {
        initPaletteViews();
        new SkuItemBinder(skuController.getPanel()).bindPanel(paletteAdapter);
        paletteAdapter.setSkus(skuController.getItems());
        // Tapping a color entry routes through scrollToPattern with the tapped position, which
        // also triggers a filter load.
        paletteAdapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                scrollToPattern(event.getPosition());
                return true;
            }
        });
        // Tapping the none entry only moves the selection and resets state; no filter load is
        // started here.
        paletteAdapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                paletteAdapter.setSelectedPosition(event.getPosition());
                resetState();
                return true;
            }
        });
        recyclerView.setAdapter(paletteAdapter);
    }

    @Override
    protected void scrollToPattern(int position) {
        // The selection is set first so that getSelectedItem below returns the palette at this
        // position. For example, tapping position 3 stores palette 3 in the controller, marks it
        // applied, then loads the filter.
        paletteAdapter.setSelectedPosition(position);
        RecyclerViewScrollHelper.scrollAndCenterPosition(recyclerView, position);
        SkuUnit.Palette palette = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette();
        skuController.setPalette(palette);
        skuController.setApplied(true);
        applyPatternChange(palette);
        // onPatternSelected is a no-op in this panel, so this call has no effect here.
        onPatternSelected(palette.getIndex());
        startFilterLoad();
    }

    private void initPaletteViews() {
        recyclerView = getMainMenuRecycler();//palette
        // getSecondaryAdapter returns a new LivePaletteAdapter on every call, so this cast always
        // holds and each call replaces the previous adapter.
        paletteAdapter = (OneBrandPaletteAdapter.LivePaletteAdapter) getSecondaryAdapter();//palette adpter
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return featureListener;
    }

    @Override
    protected DataEditCenter.DataEditor getEditCenter() {
        return EditDataHolder.getEyeLashesData();
    }

    /**
     * When the panel opens, this sends an Eyelashes feature try-out event.
     */
    SkuPanel.SkuEventListener featureListener = new SkuPanelCallback() {
        @Override
        public void onPanelOpened() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.Eyelashes).send();
        }
    };
}
