/*
 * Drives the live eye-color panel. Series load into the pattern list, and choosing one updates the
 * SKU unit, fills the palette list with SKU items, selects position 1 and rebuilds the camera
 * filter. createLiveFilter reads both selections, takes the stored color index for the series and
 * brand pair (0 if none) and blocks until the camera applies the effect. Choosing the None pattern
 * sends a tryout event and empties the palette list. Once series are loaded the palette sub-menu
 * is hidden, so selection happens in the pattern list.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public final class MultiBrandEyeColorPanel extends LivePatternPanel {
    private final boolean enabled;

    /**
     * The SKU listener is built here because the field declaration has no initializer and the
     * listener is an inner instance bound to this panel.
     */
    public MultiBrandEyeColorPanel() {
        enabled = false;
        skuListener = new MultiBrandEyeColorPanelListener(this);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    /**
     * Here it only binds pattern taps to onPaletteItemSelected, which passes them to
     * onPatternChanged; it runs at the end of onSeriesReady.
     */
    @Override
    protected void refreshIfReady() {
        patternAdapter.setOnTriggerListener(this::onPaletteItemSelected);
    }

    private boolean onPaletteItemSelected(final HolderTypeFactory.TriggerEvent event) {
        onItemTriggered();
        onPatternChanged(event.getAdapterPosition());
        return true;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        final CLMakeupLiveFilter clMakeupFilter = makeupCamera.getLiveMakeupCtrl().getLiveFilter();
        // Past this check, both adapters' selected items are read and cast without checking for
        // position -1.
        if (clMakeupFilter == null || !hasSelectableItems()) {
            return null;
        }

        final ColorAdapter.ColorItem paletteItem = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        final CommonPanelItems.PatternItem patternItem = (CommonPanelItems.PatternItem) patternAdapter.getSelectedItem();

        final String brandId = paletteItem.getPaletteGuid();
        final String seriesId = patternItem.getPattern().getId();

        final List<YMKPrimitiveData.ColorPrimitive> colorPrimitives = findColorPrimitives(skuUnit, getBeautyMode(), paletteAdapter);
        // No colors for this mode means there is nothing to apply, so the camera's effect for this
        // mode is cleared and no filter is returned.
        if (CollectionUtils.isEmpty(colorPrimitives)) {
            CameraBasePanel.clearEffect(makeupCamera, getBeautyMode());
            return null;
        }

        // -1 means no index is stored for this series and brand, so the first color is used.
        int colorIndex = PanelDataCenter.findIndex(seriesId, brandId);
        if (colorIndex == -1) {
            colorIndex = 0;
        }

        final ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder(getBeautyMode())
                .setPatternGuid(seriesId)
                .setPaletteGuid(brandId)
                .setColors(colorPrimitives)
                .setColorIndex(colorIndex);
        // The first effect parameter is saved before the input is built; the call then blocks on
        // get() until the camera applies it, and a failure is logged and returns null.
        PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));
        final ApplyEffectCtrl.ApplyEffectInput input = builder.build();

        try {
            makeupCamera.applyEffect(input).get();
            return clMakeupFilter;
        } catch (final InterruptedException | ExecutionException e) {
            Log.error("MultiBrandEyeColorPanel", "", e);
        }

        return null;
    }

    @Override
    protected ColorAdapter<?, ?> getPaletteAdapter() {
            return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_CONTACT);
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(final RecyclerView panelRecyclerView) {
        return new MultiBrandPatternAdapter.LiveEyeColorPatternAdapter(this, panelRecyclerView);
    }

    @Override
    protected DataEditCenter.DataEditor getDataEditor() {
        return EditDataHolder.getEyeContactData();
    }

    /**
     * Replaces the palette items with the SKU unit's items, attaches the adapter to the sub-menu
     * list and then binds the row triggers.
     */
    @Override
    void loadFromIntent() {
        paletteAdapter.clearItems();
        paletteAdapter.setSkuItems(skuUnit.getSkuItems());
        subMenuRecyclerView.setAdapter(paletteAdapter);
        bindPaletteTriggers();
    }

    /**
     * Binds SKU items to the pattern adapter and loads series on the scheduler passed to observeOn(...).
     * After loading, onSeriesReady configures the views.
     */
    @Override
    io.reactivex.Completable initMainMenu() {
        new SkuItemBinder(skuUnit.getPanel()).bindPanel(patternAdapter);
        patternAdapter.clearItems();
        // ignoreElement drops the loaded value, so only completion of loading starts onSeriesReady
        // on the main thread.
        return patternAdapter.loadPatterns(skuUnit.getSeriesSource())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .ignoreElement()
                .andThen(io.reactivex.Completable.fromCallable((Callable<Object>) this::onSeriesReady));
    }

    /**
     * Hides the pattern button and the palette sub-menu, shows the series in the main list and
     * binds taps. The returned value is discarded, because Completable.fromCallable only signals
     * completion or error.
     */
    private Object onSeriesReady() throws Exception {
        patternButton.setVisibility(View.GONE);
        patternButton.setActivated(false);
        setVisibilityForIds(View.GONE, new int[]{R.id.livePanelSubMenuRecyclerView});
        mainMenuRecyclerView.setAdapter(patternAdapter);
        refreshIfReady();
        return io.reactivex.Completable.complete();
    }

    /**
     * NONE sends a tryout event and empties the palette list without touching the SKU unit. Any
     * other pattern becomes the SKU unit's active pattern and its metadata is announced.
     * Non-built-in SKUs then reload the palette items, after which position 1 is selected and the
     * filter is rebuilt asynchronously.
     */
    @Override
    protected void onPatternChanged(final int index) {
        patternAdapter.setSelectedPosition(index);
        final SkuUnit.Pattern2 pattern = ((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem()).getPattern();
        if (pattern == SkuUnit.Pattern2.NONE) {
            createTryoutEvent();
            paletteAdapter.clearItems();
        } else {
            skuUnit.setPattern(pattern);
            skuUnit.setActive(true);
            skuUnit.notifySkuChanged(pattern.getMetadata());
            if (!skuUnit.isBuiltinSku()) {
                paletteAdapter.setSkuItems(skuUnit.getSkuItems());
            }
            selectFirstItem();
            applySkuSelection(skuUnit.getBrandPalette());
            applyFilterAsync();
        }
    }

    private void selectFirstItem() {
        // Selects position 1, the second row, not position 0.
        paletteAdapter.setSelectedPosition(1);
    }

    /**
     * After the base class restores the selection, the palette list and the pattern list each
     * scroll to their selected row, so both are on screen.
     */
    @Override
    protected void refreshSelection() {
        super.refreshSelection();
        if (getBrandAdapter() != null) {
            RecyclerViewScrollHelper.scrollToPosition(getPaletteRecycler(), getBrandIndex());
        }
        if (getPatternAdapter() != null) {
            RecyclerViewScrollHelper.scrollToPosition(getMainMenuRecycler(), getPatternIndex());
        }
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }

    SkuPanel.SkuEventListener skuListener;
}
