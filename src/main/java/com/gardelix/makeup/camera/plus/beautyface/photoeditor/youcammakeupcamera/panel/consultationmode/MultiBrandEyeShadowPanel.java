/*
 * A live eye-shadow panel for brand (consultation) mode, built on LivePatternPanel.
 * createLiveFilter reads the selected colour and pattern items and recolours them, either from a
 * saved palette style or from stored intensities. It then saves the effect parameters, applies the
 * effect and waits for it, and returns the live filter. Palette taps, brand changes, refreshes and
 * each filter build all end in scrollToSelectedPalette, which refreshes two palette rows and
 * scrolls them into view. Every palette row is bound with its first sub-colour shown as checked.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraEyeShadowPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;
import com.pf.common.AppContext;
import com.pf.common.checks.Checks;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Purpose: This MultiBrandEyeShadowPanel is for Multi Brand
 */
public final class MultiBrandEyeShadowPanel extends LivePatternPanel {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigns the inherited rootView, which the base panel uses after inflation.
        rootView = inflater.inflate(R.layout.panel_unit_live_2gridview_eyeshadow, container, false);
        return rootView;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    /**
     * Returns null, without applying anything, when the camera has no live filter or
     * hasSelectableItems is false.
     */
    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        CLMakeupLiveFilter clMakeupLiveFilter = makeupCamera.getLiveMakeupCtrl().getLiveFilter();
        if (clMakeupLiveFilter != null && hasSelectableItems()) {
            // Both casts assume the adapters hold ColorItem and PatternItem entries, which is what
            // this panel's palette adapter and the base pattern adapter supply.
            final ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
            final CommonPanelItems.PatternItem patternItem = (CommonPanelItems.PatternItem) patternAdapter.getSelectedItem();
            Checks.checkNotNull(colorItem);
            Checks.checkNotNull(patternItem);
            String pattern = patternItem.getPattern().getId();
            String palette = colorItem.getPaletteGuid();
            List<YMKPrimitiveData.ColorPrimitive> colorPrimitives2 = colorItem.getColors();
            // Starts as the same list object as the item's colours; only the palette-style branch
            // replaces it with a new list, so the intensity branch changes the item's own colour
            // list.
            List<YMKPrimitiveData.ColorPrimitive> colorPrimitives = colorPrimitives2;
            // Update color by saved indexes and palette style
            if (!TextUtils.isEmpty(colorItem.getPalette().getPaletteStyle())) {
                // Only the first getColorIndexes().size() colours of the returned style are used;
                // an index at or beyond the item's colour count is skipped, so a short or
                // mismatched style never throws.
                List<Integer> colorValues = (List<Integer>) PanelDataCenter.getPaletteColors(
                        pattern, palette, colorItem.getPalette().getPaletteStyle()).getValue();
                // Example: saved indexes [2, 0] with style values [a, b] set colour 2 to a and
                // colour 0 to b.
                for (int i = 0; i < colorItem.getPalette().getColorIndexList().size(); i++) {
                    if (i < colorValues.size() && colorItem.getPalette().getColorIndexList().get(i) < colorPrimitives2.size()) {
                        // The colour list from colorItem.getColors() is recoloured in place, so
                        // the item keeps these colours for later calls.
                        colorPrimitives2.get(colorItem.getPalette().getColorIndexList().get(i)).setColor(colorValues.get(i));
                    }
                }
                // Update colors of partial palette style
                colorPrimitives = new ArrayList<>();
                // Keeps the colours in the order of the saved indexes and drops the rest. Example:
                // indexes [2, 0] over five colours yield the third and first colours only.
                for (int i = 0; i < colorItem.getPalette().getColorIndexList().size(); i++) {
                    if (colorItem.getPalette().getColorIndexList().get(i) < colorPrimitives2.size()) {
                        colorPrimitives.add(colorPrimitives2.get(colorItem.getPalette().getColorIndexList().get(i)));
                    }
                }
            } else {
                // Update color by saved uiStyle
                TemplateConsts.IntensityHelper.apply(colorPrimitives,
                        PanelDataCenter.getIntensities(pattern, palette), 0);
            }
            // Posted to the UI thread because this method blocks on future.get() and may not run
            // there.
            AppContext.runOnUiThread(this::scrollToSelectedPalette);
            // The builder receives the filtered list, so the saved effect parameter carries only
            // the colours picked by the saved indexes.
            ApplyEffectCtrl.Builder clCameraCmdBuilder = makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(pattern).setPaletteGuid(palette).setColors(colorPrimitives);
            // The saved parameter is built from the filtered colour list, while the effect request
            // below gets the full list plus the indexes.
            PanelDataCenter.saveEffectParams(BeautyMode.EYE_SHADOW, clCameraCmdBuilder.getEffectParam(0));
            // createEffectRequest receives the full recoloured list together with the saved
            // indexes, not the filtered list.
            ApplyEffectCtrl.ApplyEffectInput input = clCameraCmdBuilder.setSettings(CameraEyeShadowPanel.createEffectRequest(
                    pattern, palette, colorPrimitives2, colorItem.getPalette().getColorIndexList())).build();
            try {
                // Waits for the effect to finish so the returned filter already shows the new
                // colours; a failure or interrupt returns null instead.
                Future future = makeupCamera.applyEffect(input);
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                Log.error("MultiBrandEyeShadowPanel", "", e);
                return null;
            }
            // The returned filter is the one read at the start; applying the effect changes its
            // contents, not which object it is.
            return clMakeupLiveFilter;
        }
        return null;
    }

    @Override
    protected boolean isEnabledForBrand() {
        // Always true, so this panel is offered whenever brand mode asks.
        return true;
    }

    /**
     * Also false before the palette adapter exists; the cast assumes the adapter came from
     * getPaletteAdapter.
     */
    @Override
    protected boolean canScroll() {
        // Scrolling is refused when the "none" entry is selected.
        return paletteAdapter != null && !((LiveEyeShadowPaletteAdapter) paletteAdapter).isDefaultItemAt(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected void refreshPanel() {
        // The parent refresh runs first so the scroll uses the selection it restores.
        super.refreshPanel();
        scrollToSelectedPalette();
    }

    @Override
    protected ColorAdapter<?, ?> getPaletteAdapter() {
        // Creates a new adapter on every call, each one carrying the override that checks the
        // first sub-colour.
        return new LiveEyeShadowPaletteAdapter(getActivity()) {
            @Override
            public void onBindViewHolder(ColorAdapter.ColorViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // Every palette row shows its first sub-colour as checked, whatever was checked
                // before.
                ((EyeShadowPaletteAdapter.PaletteItemViewHolder) holder).setCheckedIndex(0);
            }
        };
    }

    @Override
    void bindPaletteTriggers() {
        // The parent's bindings run first; the five sub-colour view types are then given this
        // panel's listener.
        super.bindPaletteTriggers();
        // All five sub-palette colour view types share one listener, so a tap on any of them
        // changes the brand to that row.
        final HolderTypeFactory.OnTriggerListener listener = MultiBrandEyeShadowPanel.this::onPaletteTriggered;
        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), listener);
        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), listener);
        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), listener);
        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), listener);
        paletteAdapter.setOnTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), listener);
    }

    /**
     * Records the trigger, then treats the tapped row's position as the new brand, and returns
     * true.
     */
    private boolean onPaletteTriggered(HolderTypeFactory.TriggerEvent event) {
        onItemTriggered();
        final int position = event.getPosition();
        onBrandChanged(position);
        return true;
    }

    @Override
    void loadFromIntent() {
        super.loadFromIntent();
        // Setting the item animator to null turns off RecyclerView change animations, so the
        // notifyItemsChanged calls from scrollToSelectedPalette redraw without animating.
        mainMenuRecyclerView.setItemAnimator(null);
    }

    @Override
    protected void onBrandChanged(int newPosition) {
        super.onBrandChanged(newPosition);
        // Scrolls after the parent has updated the selection, so the new row is brought into view.
        scrollToSelectedPalette();
    }
    @Override
    protected DataEditCenter.DataEditor getDataEditor() {
        return EditDataHolder.getEyeShadowItem();
    }
    /**
     * Sends an eye-shadow tryout event every time the SKU panel opens.
     */
    SkuPanel.SkuEventListener skuPanelListener = new PanelListener() {

        @Override
        public void onPanelOpened() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.EyeShadow).send();
        }


    };
    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuPanelListener;
    }

    /**
     * Called on the UI thread from createLiveFilter, from refreshPanel and from onBrandChanged.
     */
    private void scrollToSelectedPalette() {
        // FOCUS_COLOR and selectedPattern index into the two-element list built below, not into
        // the adapter.
        final int FOCUS_COLOR = 1;
        final int selectedPosition = paletteAdapter.getSelectedPosition();
        // Position 0 is skipped, so nothing scrolls or refreshes when the first row is selected.
        if (selectedPosition > 0) {
            final int selectedPattern = 0;
            List<Integer> indexes = new ArrayList<>();
            // getItem3 reads the row at the selected position, and its palette guid is looked up
            // again in the adapter.
            ColorAdapter.ColorItem item = (ColorAdapter.ColorItem) paletteAdapter.getItem3(selectedPosition);
            LiveEyeShadowPaletteAdapter adapter = (LiveEyeShadowPaletteAdapter)paletteAdapter;
            final int pattern = adapter.findPosition(item.getPaletteGuid());

            // If the item's own position equals the selected one, the next row is refreshed
            // instead, so the two refreshed positions differ. Example: selected 3 and found at 3
            // gives [4, 3]; found at 1 gives [3, 1].
            indexes.add((pattern == selectedPosition)?selectedPosition+1:selectedPosition);
            indexes.add(pattern);
            // Both rows are rebound, which resets each one's checked sub-colour to the first
            // through the onBindViewHolder override.
            paletteAdapter.notifyItemsChanged(indexes);
            // Scrolls to the later of the two refreshed rows so both are brought into view.
            int pos = Math.max(indexes.get(selectedPattern), indexes.get(FOCUS_COLOR));
            RecyclerViewScrollHelper.scrollToPosition(getPaletteRecycler(), pos);
        }
    }
}
