/*
 * Shows a single palette list for skin toner and turns the chosen palette into a live camera
 * effect. Setup and each apply-state change build a fresh palette adapter, fill it from the SKU
 * controller and attach it to the main menu recycler. Tapping a color goes through
 * scrollToPattern, which selects, centers, applies the palette and reloads the filter.
 * createMakeupFilter then reads the selected palette's color and blocks until the effect is
 * applied. The pattern hooks return null or do nothing, because this panel has no pattern list.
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
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraPanelUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public class SkinTonerConsultationPanel extends OneBrandBasePanel {

    protected RecyclerView recyclerView;
    protected ColorAdapter<?, ?> adapter;
    /**
     * Sends a Foundation try-out analytics event each time the panel opens.
     */
    SkuPanel.SkuEventListener skuListener = new SkuPanelCallback() {
        @Override
        public void onPanelOpened() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.Foundation).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        CLMakeupLiveFilter makeupLiveFilter = makeupCamera.getLiveMakeupCtrl().getLiveFilter();
        // There is no filter to return when the camera has no live filter yet or the current SKU
        // is not selected.
        if (makeupLiveFilter == null || !isCurrentSkuSelected()) {
            return null;
        }

        // Casts the selected item to a ColorItem, so a selection must already exist by this point.
        String itemId = ((ColorAdapter.ColorItem) adapter.getSelectedItem()).getPaletteGuid();
        YMKPrimitiveData.ColorPrimitive colorPrimitive = findColorPrimitive(
                skuController, getBeautyMode(), adapter);

        // When the selected palette yields no color, the panel is dismissed rather than applying
        // an empty effect.
        if (colorPrimitive == null) {
            CameraPanelUtils.dismissPanel(makeupCamera, getBeautyMode());
            return null;
        }
        // Builds the effect from the panel's beauty mode, the selected palette guid and exactly
        // one color.
        ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl()
                .newBuilder()
                .setBeautyMode(getBeautyMode())
                .setSkuGuid("")
                .setPaletteGuid(itemId)
                .setColors(Collections.singletonList(colorPrimitive));

        // The effect params are saved before the build, so they are stored even if applying fails
        // later.
        PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));

        ApplyEffectCtrl.ApplyEffectInput input = builder.build();

        // get() blocks the calling thread until the camera has applied the effect.
        try {
            makeupCamera.applyEffect(input)
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            Log.error("OneBrandFoundationPanel", "", e);
            return null;
        }
        return makeupLiveFilter;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        initPanel();
    }

    protected void initPanel() {
        initSkuFromIntent();
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView brandRecycler) {
        return null;
    }

    @Override
    protected void onPatternSelected(int position) {

    }

    /** Skin toner has no pattern list; the palette's first pattern becomes the brand pattern. */
    protected void showPatterns(java.util.List<SkuUnit.Pattern2> patterns) {
        if (patterns != null && !patterns.isEmpty()) {
            skuController.setBrandPattern(patterns.get(0));
        }
    }

    @Override
    protected void onApplyStateChanged(boolean toastPanelTitleText) {
        // This rebuilds the adapter, so the selection checked below is whatever syncSelections
        // restores on the new adapter.
        findMainMenuRecycler();
        syncSelections();
        // -1 means nothing is selected, so no palette is applied and no filter is loaded.
        if (adapter.getSelectedPosition() != -1) {
            applyPatternChange(((ColorAdapter.ColorItem) adapter.getSelectedItem()).getPalette());
            if (toastPanelTitleText) {
                startFilterLoad();
            }
        }
    }

    @Override
    protected RecyclerView getPatternRecycler() {
        return null;
    }

    @Override
    protected ColorAdapter<?, ?> getMainMenuAdapter() {
        return adapter;
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        // Returns a new adapter on every call, with no state shared with earlier ones.
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.SKIN_TONE);
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected boolean hasBrandLayout() {
        return true;
    }

    protected void initSkuFromIntent() {
        // Each call replaces the adapter, which drops any items and listeners set on the previous
        // one.
        recyclerView = getMainMenuRecycler();
        adapter = getSecondaryAdapter();
    }

    protected void findMainMenuRecycler() {
        // The order matters: a fresh adapter is bound to the SKU panel, filled with items,
        // attached, and only then given its trigger listeners.
        initSkuFromIntent();
        new SkuItemBinder(skuController.getPanel()).bindPanel(adapter);
        adapter.setItems(skuController.getPaletteItems());

        recyclerView.setAdapter(adapter);

        submitFilterTask();
    }

    protected void submitFilterTask() {

        // A tap on a color cell goes through scrollToPattern, which selects and applies that
        // palette.
        adapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                LiveMakeupPanel.onItemTriggered();
                scrollToPattern(event.getPosition());
                return true;
            }
        });

        // A tap on the "none" cell selects it and resets state without applying any palette.
        adapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                LiveMakeupPanel.onItemTriggered();
                adapter.setSelectedPosition(event.getPosition());
                resetState();
                return true;
            }
        });
    }

    @Override
    protected void scrollToPattern(int position) {
        adapter.setSelectedPosition(position);
        RecyclerViewScrollHelper.scrollAndCenterPosition(recyclerView, position);
        SkuUnit.Palette palette = ((ColorAdapter.ColorItem) adapter.getSelectedItem()).getPalette();

        applyPatternChange(palette);
        // This passes whether the palette is already applied, and that decides whether
        // onApplyStateChanged starts its own filter load before the one below.
        onApplyStateChanged(palette.isApplied());
        skuController.applyPalette(palette);
        startFilterLoad();
    }

    @Override
    protected DataEditCenter.DataEditor getEditCenter() {
        // Edits for this panel are stored in the shared skin toner data holder.
        return EditDataHolder.getSkinTonerData();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }

}
