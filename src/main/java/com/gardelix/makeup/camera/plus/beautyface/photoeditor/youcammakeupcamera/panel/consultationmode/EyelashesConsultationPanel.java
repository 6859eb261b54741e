/*
 * Eyelashes panel for consultation mode: it has no pattern list, so the palette adapter serves as
 * the main menu and SKU controller state drives the effect. setupViews and initPanel build a fresh
 * adapter through findViews, bind it to the SKU panel and palette state, attach the trigger
 * listeners and install it on the main recycler. Color taps and flings go through scrollToPattern,
 * which updates the controller palette and restarts filter loading. createMakeupFilter then uses
 * the controller's pattern and the resolved color primitive to apply a single-color effect.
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
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.FlingGestureListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraPatternPalettePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class EyelashesConsultationPanel extends OneBrandBasePanel {

    /**
     * Points at the main menu recycler, which this panel also uses for its palette list.
     */
    private RecyclerView recyclerView;
    /**
     * Replaced by a new instance on every findViews call, so initPanel must run again to bind
     * state and listeners to it.
     */
    private OneBrandLiveEyelashesPaletteAdapter adapter;

    /**
     * Color taps route through scrollToPattern, which selects the item, updates the SKU controller
     * and reloads the filter.
     */
    private final HolderTypeFactory.OnTriggerListener colorListener = new HolderTypeFactory.OnTriggerListener() {
        @Override
        public boolean onTrigger(HolderTypeFactory.TriggerEvent eventInfo) {
            LiveMakeupPanel.onItemTriggered();
            EyelashesConsultationPanel.this.scrollToPattern(eventInfo.getPosition());
            return true;
        }
    };
    /**
     * The "none" item clears panel state and only moves the highlight; unlike colorListener, it
     * does not start a filter load.
     */
    private final HolderTypeFactory.OnTriggerListener noneListener = new HolderTypeFactory.OnTriggerListener() {
        @Override
        public boolean onTrigger(HolderTypeFactory.TriggerEvent eventInfo) {
            LiveMakeupPanel.onItemTriggered();
            resetState();
            adapter.setSelectedPosition(eventInfo.getPosition());
            return true;
        }
    };

    /**
     * Sends the fake-eyelashes try-out analytics event each time an effect is applied.
     */
    SkuPanel.SkuEventListener skuListener = new SkuPanelCallback() {
        @Override
        public void onEffectApplied() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.FakeEyelashes).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        CLMakeupLiveFilter makeupLiveFilter = makeupCamera.getLiveMakeupCtrl().getLiveFilter();
        if (makeupLiveFilter == null || !isCurrentSkuSelected()) {
            return null;
        }
        ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) adapter.getCurrentItem();
        String paletteId = colorItem.getPaletteGuid();
        // The pattern comes from the SKU controller, because this panel has no pattern adapter.
        SkuUnit.Pattern2 pattern2 = skuController.getPattern();

        YMKPrimitiveData.ColorPrimitive c = findColorPrimitive(skuController, getBeautyMode(), adapter);
        // When no color primitive resolves for the current selection, the eyelash effect is
        // cleared and no filter is returned.
        if (c == null) {
            CameraBasePanel.clearEffect(makeupCamera, getBeautyMode());
            return null;
        }

        ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl()
                .newBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(pattern2.getId())
                .setPaletteGuid(paletteId)
                .setColors(Collections.singletonList(c));
        PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));
        // Parameters are saved before build, and this builder gets no extra settings.
        ApplyEffectCtrl.ApplyEffectInput input = builder.build();
        try {
            // Waits for the effect to be applied. Interruption or failure is logged and returns
            // null.
            makeupCamera.getApplyEffectCtrl().applyEffect(input).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.error("OneBrandEyelashesPanel", "", e);
            return null;
        }

        return makeupLiveFilter;
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        return new OneBrandLiveEyelashesPaletteAdapter(getActivity());
    }

    /**
     * These pattern hooks return null because the panel has no pattern list or pattern recycler.
     */
    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected RecyclerView getPatternRecycler() {
        return null;
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        // findViews must run after super.setupViews, which is expected to set up the main menu
        // recycler it reads.
        findViews();
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return null;
    }

    @Override
    protected void onApplyStateChanged(boolean fromCamera) {
        // Rebuilds the adapter and bindings on each state change, then syncs selections before
        // reading the current item's palette.
        initPanel();
        syncSelections();

        if (adapter != null) {
            applyPatternChange(((ColorAdapter.ColorItem) adapter.getCurrentItem()).getPalette());
        }

        // The filter reloads only when the change came from the camera.
        if (fromCamera) {
            startFilterLoad();
        }
    }

    @Override
    public ItemSubType getSubType() {
        return ItemSubType.EYELASHES;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        ColorAdapter<?, ?> adapter = getMainMenuAdapter();
        // Ignores the fling when the menu is missing or empty, or while the live makeup controller
        // is busy.
        if (adapter == null || adapter.getItemCount() == 0 || LiveMakeupCtrl.isBusy()) {
            return;
        }

        int curIndex = 1;
        int nextIndex = CameraPatternPalettePanel.findNextIndex(direction, curIndex, adapter.getItemCount(), adapter.getSelectedPositions());

        // Scrolls the list to the computed index, then selects that item through scrollToPattern.
        RecyclerViewScrollHelper.scrollToPosition(getMainMenuRecycler(), nextIndex);
        scrollToPattern(nextIndex);
    }

    /**
     * Left empty: this panel has no pattern selection to react to.
     */
    @Override
    protected void onPatternSelected(int index) {
    }

    private void initPanel() {
        findViews();

        SkuItemBinder binder = new SkuItemBinder(skuController.getPanel());
        binder.bindPanel(adapter);

        adapter.bindState(skuController.getPaletteState());
        adapter.setOnTriggerListener(OneBrandLiveEyelashesPaletteAdapter.ViewType.COLOR.ordinal(), colorListener);
        adapter.setOnTriggerListener(OneBrandLiveEyelashesPaletteAdapter.ViewType.NONE.ordinal(), noneListener);
        recyclerView.setAdapter(adapter);

    }

    private void findViews() {
        recyclerView = getMainMenuRecycler();
        adapter = (OneBrandLiveEyelashesPaletteAdapter) getSecondaryAdapter();
    }

    /**
     * Selection order: highlight and center the item, store its palette in the SKU controller and
     * enable it, apply the pattern change, then reload the filter so createMakeupFilter sees the
     * new palette.
     */
    @Override
    protected void scrollToPattern(int index) {
        adapter.setSelectedPosition(index);
        RecyclerViewScrollHelper.scrollAndCenterPosition(recyclerView, index);
        SkuUnit.Palette palette = ((ColorAdapter.ColorItem) adapter.getCurrentItem()).getPalette();
        skuController.setPalette(palette);
        skuController.setPaletteEnabled(true);
        applyPatternChange(palette);

        onPatternSelected(palette.getIndex());
        startFilterLoad();
    }

    @Override
    protected ColorAdapter<?, ?> getMainMenuAdapter() {
        return adapter;
    }

    @Override
    protected boolean hasBrandLayout() {
        return false;
    }

    @Override
    protected DataEditCenter.DataEditor getEditCenter() {
        return EditDataHolder.getEyeLashesData();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }

}
