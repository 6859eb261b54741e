/*
 * Drives a live-camera consultation panel for skin toner: a palette list of SKU colours, where
 * picking one applies that single colour to the camera feed. refreshPanel builds a fresh palette
 * adapter, loads the SKU unit's items, attaches tap triggers and then reapplies any saved
 * selection. Tapping a colour goes through onBrandChanged, which applies the SKU, applies the
 * filter and refreshes the accessibility reading order, whose last link depends on
 * hasProductBrandName. The panel has no seek bars, so the colour primitive is applied as found.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AccessibilityUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraPanelUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class SkinTonerConsultationPanel2 extends MultiBrandBasePanel {
    /**
     * Replaced by a new adapter on each findPaletteViews call and null before the first call,
     * which is why hasProductBrandName checks it for null.
     */
    protected ColorAdapter<?, ?> pagePalette;
    private RecyclerView paletteRecyclerView;
    /**
     * Sends a foundation tryout event when the panel opens; built once and returned by
     * getSkuEventListener.
     */
    SkuPanel.SkuEventListener featureListener;
    
    public SkinTonerConsultationPanel2() {
        super();
        this.featureListener = new PanelListener() {
            @Override
            public void onPanelOpened() {
                new FeatureTryoutEvent(YMKFeatures.EventFeature.Foundation).send();
            }
        };
    }
    
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }
    
    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // Returns null without applying anything when there is no live filter or nothing to
        // select.
        final CLMakeupLiveFilter filter = this.makeupCamera.getLiveMakeupCtrl().getLiveFilter();
        if (filter != null) {
            if (this.hasSelectableItems()) {
                final String paletteGuid = ((ColorAdapter.ColorItem) this.pagePalette.getSelectedItem()).getPaletteGuid();
                // If no colour primitive is found for the selection, the panel for this beauty
                // mode is dismissed and null is returned.
                final YMKPrimitiveData.ColorPrimitive colorPrimitive = findColorPrimitive(this.skuUnit, this.getBeautyMode(), this.pagePalette);
                if (colorPrimitive == null) {
                    CameraPanelUtils.dismissPanel(this.makeupCamera, this.getBeautyMode());
                    return null;
                }
                // The effect uses the selected palette GUID and exactly one colour, with an empty
                // pattern GUID because this panel has no pattern list.
                final ApplyEffectCtrl.Builder builder = this.makeupCamera.getApplyEffectCtrl().newBuilder(this.getBeautyMode()).setPatternGuid("").setPaletteGuid(paletteGuid).setColors(Collections.singletonList(colorPrimitive));
                // The first effect parameter is saved before building, so it is stored even if
                // applying later fails.
                PanelDataCenter.saveEffectParams(this.getBeautyMode(), builder.getEffectParam(0));
                final ApplyEffectCtrl.ApplyEffectInput input = builder.build();
                try {
                    // Waits on the apply future on the current thread; an interrupt or execution
                    // failure is logged and null is returned.
                    this.makeupCamera.applyEffect(input).get();
                    return filter;
                }
                catch (InterruptedException | ExecutionException ex) {
                    Log.error("MultiBrandFoundationPanel", "", ex);
                    return null;
                }
            }
        }
        return null;
    }
    
    @Override
    protected void applyConsultationStyling() {
        super.applyConsultationStyling();
        // After the base styling runs, the recycler reference is fetched again and a new palette
        // adapter is created.
        this.findPaletteViews();
    }
    
    @Override
    protected void refreshPanel() {
        this.initPagePalette();
        this.refreshSelection();
        // A position of -1 means no selection; then no SKU is applied and no filter is built.
        if (this.pagePalette.getSelectedPosition() != -1) {
            this.applySkuSelection(((ColorAdapter.ColorItem) this.pagePalette.getSelectedItem()).getPalette());
            this.applyFilterAsync();
        }
    }
    
    @Override
    protected ColorAdapter<?, ?> getBrandAdapter() {
        return this.pagePalette;
    }
    
    @Override
    protected ColorAdapter<?, ?> getPaletteAdapter() {
        // Creates a new adapter for the skin tone feature mode on every call.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(this.getActivity(), SkuBeautyMode.FeatureMode.SKIN_TONE);
    }
    
    @Override
    protected DataEditCenter.DataEditor getDataEditor() {
        return EditDataHolder.getSkinTonerData();
    }
    
    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return this.featureListener;
    }
    
    /**
     * Each call creates a new palette adapter; listeners and SKU items must be set again
     * afterwards, as initPagePalette does.
     */
    private void findPaletteViews() {
        this.paletteRecyclerView = this.getMainMenuRecycler();
        this.pagePalette = this.getPaletteAdapter();
    }
    
    private void initPagePalette() {
        this.findPaletteViews();
        // The SKU panel is bound and the items are loaded before the adapter is attached to the
        // recycler, and triggers are attached last to this same instance.
        new SkuItemBinder(this.skuUnit.getPanel()).bindPanel(this.pagePalette);
        this.pagePalette.setSkuItems(this.skuUnit.getSkuItems());
        this.paletteRecyclerView.setAdapter(this.pagePalette);
        this.bindPaletteTriggers();
    }
    
    private void bindPaletteTriggers() {
        // Tapping a colour item passes the tapped position to onBrandChanged.
        this.pagePalette.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(final HolderTypeFactory.TriggerEvent triggerEvent) {
                LiveMakeupPanel.onItemTriggered();
                SkinTonerConsultationPanel2.this.onBrandChanged(triggerEvent.getPosition());
                return true;
            }
        });
        // Tapping the none item selects it and resets the panel.
        this.pagePalette.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(final HolderTypeFactory.TriggerEvent triggerEvent) {
                LiveMakeupPanel.onItemTriggered();
                SkinTonerConsultationPanel2.this.pagePalette.setSelectedPosition(triggerEvent.getPosition());
                SkinTonerConsultationPanel2.this.pagePalette.setSelectedPosition(SkinTonerConsultationPanel2.this.pagePalette.getSelectedPosition());
                SkinTonerConsultationPanel2.this.reset();
                return true;
            }
        });
    }
    
    @Override
    protected void onBrandChanged(final int i) {
        this.pagePalette.setSelectedPosition(i);
        this.pagePalette.setSelectedPosition(i);
        // The chosen item is scrolled to the centre before its palette is applied and the filter
        // is applied.
        RecyclerViewScrollHelper.scrollAndCenterPosition(this.paletteRecyclerView, i);
        this.applySkuSelection(((ColorAdapter.ColorItem) this.pagePalette.getSelectedItem()).getPalette());
        this.applyFilterAsync();
        // The reading order is refreshed after each selection, because the watermark's next stop
        // depends on the selected item's vendor.
        this.setAccessibilityOrder(this.getActivity());
    }
    
    @Override
    public void setAccessibilityOrder(final Activity activity) {
        // Changes the order only when the permission check for the activity passes; otherwise the
        // existing order is left alone.
        if (PermissionChecker.forActivity(activity).pass()) {
            View topBar = activity.findViewById(R.id.cameraTopBarContainer);
            View watermark = activity.findViewById(R.id.brand_watermark_container);
            View previewText = activity.findViewById(R.id.consultation_mode_preview_text);
            View mainMenu = activity.findViewById(R.id.live_makeup_main_menu);
            View categoryContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
            View mediaButtons = activity.findViewById(R.id.cameraMediaButtonContainer);
            View patternButton = activity.findViewById(R.id.liveCamShowPatternButton);
            // Builds one chain from top bar to preview text to watermark to brand name or back
            // button, another from main menu to category container to media buttons to mode
            // container, and a link from the pattern button to the sub menu list.
            AccessibilityUtils.setTraversalBefore(topBar, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(previewText, R.id.brand_watermark_container);
            // With a product brand name available, the watermark leads to it; otherwise it leads
            // to the back button.
            AccessibilityUtils.setTraversalBefore(watermark,
                    this.hasProductBrandName() ? R.id.product_brand_name : R.id.onebrand_back_button);
            AccessibilityUtils.setTraversalBefore(mainMenu, R.id.liveCameraCategoryContainer);
            AccessibilityUtils.setTraversalBefore(categoryContainer, R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(mediaButtons, R.id.cameraModeContainer);
            AccessibilityUtils.setTraversalBefore(patternButton, R.id.livePanelSubMenuRecyclerView);
        }
    }
    
    /**
     * True only when an item is selected, the SKU metadata vendor is non-empty and differs from
     * the fixed vendor string, and the selected item's SKU vendor is non-empty; for example,
     * metadata vendor V1 with item vendor V2 gives true, while no selection or an empty vendor
     * gives false.
     */
    boolean hasProductBrandName() {
        final ColorAdapter<?, ?> palette = this.pagePalette;
        // A null adapter counts the same as having no selection.
        final int position = (palette != null) ? palette.getSelectedPosition() : -1;
        boolean b = false;
        if (position == -1) {
            return false;
        }
        final String vendor = this.skuUnit.getSkuMetadata().getVendor();
        final String itemVendor = ((ColorAdapter.ColorItem) this.pagePalette.getSelectedItem()).getPalette().getSku().getVendor();
        if (!"Perfect".equals(vendor) && !TextUtils.isEmpty(vendor) && !TextUtils.isEmpty(itemVendor)) {
            b = true;
        }
        return b;
    }
    
    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(final RecyclerView recyclerView) {
        // This panel has no pattern list: the pattern methods return null or do nothing.
        return null;
    }
    
    @Override
    protected void onPatternChanged(final int n) {
    }
    
    @Override
    protected RecyclerView getPaletteRecycler() {
        return null;
    }
    
    @Override
    protected MultiBrandPatternAdapter getPatternAdapter() {
        return null;
    }
    
    @Override
    protected boolean isEnabledForBrand() {
        // Enabled for every brand.
        return true;
    }
}
