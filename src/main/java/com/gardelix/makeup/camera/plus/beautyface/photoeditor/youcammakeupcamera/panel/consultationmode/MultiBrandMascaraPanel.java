/*
 * Drives the mascara panel of the multi-brand consultation mode, which has one palette list and no
 * pattern list. refreshPanel and onBrandChanged both settle on a selected palette entry, apply
 * that entry's SKU palette and then call applyFilterAsync. createLiveFilter takes the selected
 * color and the SKU unit's selected pattern, finds one color primitive, saves the effect
 * parameters and waits for the camera to apply them. initViews replaces the recycler reference and
 * the adapter, and both applyConsultationStyling and initPalette call it. Pattern hooks return
 * null or do nothing, and setAccessibilityOrder chains the screen's views into a fixed
 * accessibility traversal order.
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
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AccessibilityUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class MultiBrandMascaraPanel extends MultiBrandBasePanel {

    @Override
    protected void applyConsultationStyling() {
        super.applyConsultationStyling();
        // Creates the adapter as soon as styling runs; initPalette calls initViews again, so each
        // refresh works on a new adapter instance.
        initViews();
    }

    /**
     * Both fields are reassigned by initViews and stay null until it first runs, which is why
     * hasBrandName checks the adapter for null.
     */
    private RecyclerView paletteRecycler;
    private MultiBrandPaletteAdapter.LivePaletteAdapter paletteAdapter;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        final CLMakeupLiveFilter clMakeupFilter = makeupCamera.getLiveMakeupCtrl().getLiveFilter();
        if (clMakeupFilter == null || !hasSelectableItems()) {
            return null;
        }
        // The pattern comes from the SKU unit rather than an adapter, because this panel has no
        // pattern list.
        String skuColorGuid = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPaletteGuid();
        SkuUnit.Pattern2 printItem = skuUnit.getSelectedPattern();
        YMKPrimitiveData.ColorPrimitive colorPrimitive = findColorPrimitive(skuUnit, getBeautyMode(), paletteAdapter);
        // With no matching color primitive, the mascara effect is cleared and no filter is
        // returned.
        if (colorPrimitive == null) {
            CameraBasePanel.clearEffect(makeupCamera, getBeautyMode());
            return null;
        }
        // Only the single primitive is passed, wrapped as a one-element list; unlike the lipstick
        // panel, no settings are set on the builder.
        ApplyEffectCtrl.Builder applyEffectInputBuilder =
                makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(printItem.getId()).setPaletteGuid(skuColorGuid).setColors(Collections.singletonList(colorPrimitive));
        PanelDataCenter.saveEffectParams(getBeautyMode(), applyEffectInputBuilder.getEffectParam(0));
        ApplyEffectCtrl.ApplyEffectInput applyEffectInput = applyEffectInputBuilder.build();
        try {
            // Blocks until the camera has applied the effect; an interruption or failure is logged
            // and yields null.
            makeupCamera.applyEffect(applyEffectInput).get();
            return clMakeupFilter;
        } catch (InterruptedException | ExecutionException e) {
            Log.error("MultiBrandMascaraPanel", "", e);
            return null;
        }
    }

    @Override
    protected void refreshPanel() {
        // Order matters: initPalette rebuilds and fills the adapter, refreshSelection picks the
        // entry, and applySkuSelection then reads that selected entry.
        initPalette();
        refreshSelection();
        applySkuSelection(((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
        applyFilterAsync();
    }

    @Override
    public ItemSubType getSubType() {
        return ItemSubType.MASCARA;
    }

    @Override
    protected void onBrandChanged(int position) {
        // Selects and redraws the tapped row and scrolls to it, then syncs the SKU unit with that
        // row's SKU and marks it user-chosen before applying its palette and re-rendering.
        paletteAdapter.setSelectedPosition(position);
        paletteAdapter.notifyItemChanged(position);
        RecyclerViewScrollHelper.scrollToPosition(paletteRecycler, position);
        skuUnit.setSelectedSku(((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSkuItem());
        skuUnit.setUserSelected(true);
        applySkuSelection(((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
        setAccessibilityOrder(getActivity());
        applyFilterAsync();
    }

    private void initPalette() {
        initViews();
        // The SKU panel is bound before setSkus loads the items into the adapter.
        new SkuItemBinder(skuUnit.getPanel()).bindPanel(paletteAdapter);
        paletteAdapter.setSkus(skuUnit.getItems());
        // Listeners are keyed by view-type ordinal, so COLOR rows and the NONE row get separate
        // handlers.
        paletteAdapter.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                // Color items select the SKU and re-render through onBrandChanged.
                LiveMakeupPanel.onItemTriggered();
                MultiBrandMascaraPanel.this.onBrandChanged(event.getPosition());
                return true;
            }
        });
        // The NONE row only selects itself and calls reset, without touching the SKU unit or
        // applying a palette.
        paletteAdapter.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                LiveMakeupPanel.onItemTriggered();
                paletteAdapter.setSelectedPosition(event.getPosition());
                paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                reset();
                return true;
            }
        });
        // Attached last, so the recycler shows the adapter only after its items and listeners are
        // in place.
        paletteRecycler.setAdapter(paletteAdapter);
    }

    private void initViews() {
        paletteRecycler = getPaletteRecycler();
        paletteAdapter = (MultiBrandPaletteAdapter.LivePaletteAdapter) createAdapter();
    }

    @Override
    protected ColorAdapter<?, ?> getPaletteAdapter() {
        return paletteAdapter;
    }

    protected ColorAdapter<?, ?> createAdapter() {
        // initViews casts this result to LivePaletteAdapter, so an override must return that type.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.MASCARA);
    }

    @Override
    protected RecyclerView getPaletteRecycler() {
        // The palette occupies the main menu recycler, not a separate sub-menu.
        return getMainMenuRecycler();
    }

    protected void setPatternVisibility(final int visibility) {

    }

    @Override
    protected ColorAdapter<?, ?> getBrandAdapter() {
        // The brand adapter and the palette adapter are the same object, so picking a color is
        // also picking a brand.
        return paletteAdapter;
    }

    @Override
    protected boolean isEnabledForBrand() {
        return true;
    }

    @Override
    protected void onPatternChanged(int position) {
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return null;
    }

    /**
     * Reports true, matching the pattern methods that return null or do nothing.
     */
    protected boolean isPatternless() {
        return true;
    }

    @Override
    protected DataEditCenter.DataEditor getDataEditor() {
        return EditDataHolder.getEyeLashesData();
    }

    SkuPanel.SkuEventListener skuEventListener = new PanelListener() {
        @Override
        public void onPanelOpened() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.Eyelashes).send();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuEventListener;
    }

    @Override
    public void setAccessibilityOrder(Activity activity) {
        // Runs only when the permission check passes; each call makes the first view be read just
        // before the view with the given id, chaining top bar, preview text, watermark, then brand
        // name or back button, and main menu, category container, media buttons, mode container.
        if (PermissionChecker.forActivity(activity).pass()) {
            View topBar = activity.findViewById(R.id.cameraTopBarContainer);
            View logo = activity.findViewById(R.id.brand_watermark_container);
            View previewTxt = activity.findViewById(R.id.consultation_mode_preview_text);
            View itemRecyclerFrame = activity.findViewById(R.id.live_makeup_main_menu);
            View itemRecycler = activity.findViewById(R.id.liveCameraCategoryContainer);
            View modeMenu = activity.findViewById(R.id.cameraMediaButtonContainer);
            View category = activity.findViewById(R.id.liveCamShowPatternButton);
            AccessibilityUtils.setTraversalBefore(topBar, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(previewTxt, R.id.brand_watermark_container);
            // The watermark leads to the brand name only when hasBrandName holds; otherwise it
            // leads to the back button.
            AccessibilityUtils.setTraversalBefore(logo, hasBrandName() ? R.id.product_brand_name : R.id.onebrand_back_button);
            AccessibilityUtils.setTraversalBefore(itemRecyclerFrame, R.id.liveCameraCategoryContainer);
            AccessibilityUtils.setTraversalBefore(itemRecycler, R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(modeMenu, R.id.cameraModeContainer);
            // The pattern button is placed before the sub-menu recycler.
            AccessibilityUtils.setTraversalBefore(category, R.id.livePanelSubMenuRecyclerView);
        }
    }

    // True when an item is selected and the selected SKU has a vendor other than "Perfect".
    boolean hasBrandName() {
        // -1 stands for both a missing adapter and no selected row, and either one gives false.
        int selectedPosition = paletteAdapter != null ? paletteAdapter.getSelectedPosition() : -1;
        if(selectedPosition != -1) {
            String skuTitle = skuUnit.getSelectedSku().getVendor();
            String itemTitle = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSkuItem().getVendor();
            // The selected item's vendor must also be non-empty; a null SKU vendor fails the
            // isEmpty check, and a vendor of "Perfect" fails even when the item's vendor is set.
            return !"Perfect".equals(skuTitle) && !TextUtils.isEmpty(skuTitle) && !TextUtils.isEmpty(itemTitle);
        }
        else {
            return false;
        }
    }
}
