/*
 * An eyelash panel for brand (consultation) mode with a single colour list, shown in the main menu
 * recycler, and no pattern list; the pattern comes from the SKU unit. refreshPanel rebuilds the
 * adapter, restores the selection and SKU selection, and then applies the filter asynchronously.
 * Colour taps and flings go through onBrandChanged, which updates the SKU, marks the choice as the
 * user's, rebuilds the accessibility order and reapplies. "None" taps only move the selection and
 * reapply. createLiveFilter builds a one-colour effect, saves its parameters and waits for it to
 * be applied.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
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
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AccessibilityUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.FlingGestureListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraPatternPalettePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Purpose: This MultiBrandEyelashesPanel is for Multi Brand
 */
public final class MultiBrandEyelashesPanel extends MultiBrandBasePanel {

    /**
     * Always the main menu recycler, set again in bindRecyclers and applyConsultationStyling.
     */
    private RecyclerView paletteRecycler;
    /**
     * Replaced by a new instance on every setupAdapters call, so listeners and SKU items are bound
     * again each time.
     */
    private LiveEyelashesPaletteAdapter eyelashesAdapter;
    /**
     * Handles taps on colour rows, which are registered for ViewType.COLOR in setupAdapters.
     */
    private final HolderTypeFactory.OnTriggerListener colorTriggerListener = new HolderTypeFactory.OnTriggerListener() {
        @Override
        public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
            // A colour tap goes through onBrandChanged, which updates the selected SKU as well as
            // the selection.
            LiveMakeupPanel.onItemTriggered();
            final int position = event.getPosition();
            // Passes the tapped position straight on as the new selection.
            onBrandChanged(position);
            return true;
        }
    };
    private final HolderTypeFactory.OnTriggerListener noneTriggerListener = new HolderTypeFactory.OnTriggerListener() {
        @Override
        public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
            // A "none" tap only moves the selection and reapplies; the SKU unit and metadata are
            // left unchanged.
            LiveMakeupPanel.onItemTriggered();
            final int position = event.getPosition();
            // The highlight follows the position the adapter accepted as selected, not the raw
            // tapped position.
            eyelashesAdapter.setSelectedPosition(position);
            eyelashesAdapter.setHighlightedPosition(eyelashesAdapter.getSelectedPosition());
            applyFilterAsync();
            return true;
        }
    };
    /**
     * Sends a false-eyelash tryout event every time the SKU panel opens.
     */
    SkuPanel.SkuEventListener skuPanelListener = new PanelListener() {
        @Override
        public void onPanelOpened() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.FakeEyelashes).send();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigns the inherited rootView for the base panel.
        rootView = inflater.inflate(R.layout.panel_live_cam_base_eyelashes, container, false);
        return rootView;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        final CLMakeupLiveFilter clMakeupLiveFilter = makeupCamera.getLiveMakeupCtrl().getLiveFilter();
        // A missing live filter or an effect that is not ready yields null without touching the
        // current effect.
        if (clMakeupLiveFilter == null || !hasSelectableItems()) {
            return null;
        }
        // The cast assumes the selected entry is a ColorItem; the palette guid comes from it,
        // while the pattern comes from the SKU unit.
        ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) eyelashesAdapter.getSelectedItem();
        String palette = colorItem.getPaletteGuid();
        SkuUnit.Pattern2 pattern2 = skuUnit.getBrandPattern();
        // Without a colour for the selected item, the eyelash effect is cleared rather than left
        // showing the previous look.
        YMKPrimitiveData.ColorPrimitive colorPrimitive = findColorPrimitive(skuUnit, getBeautyMode(), eyelashesAdapter);
        if (colorPrimitive == null) {
            CameraBasePanel.clearEffect(makeupCamera, getBeautyMode());
            return null;
        }
        // The pattern comes from the SKU unit because this panel has no pattern adapter;
        // getPatternAdapter returns null.
        ApplyEffectCtrl.Builder clCameraCmdBuilder = makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(pattern2.getId()).setPaletteGuid(palette).setColors(Collections.singletonList(colorPrimitive));

        // Parameters are saved before the effect is applied, so they are stored even if applying
        // later fails.
        PanelDataCenter.saveEffectParams(getBeautyMode(), clCameraCmdBuilder.getEffectParam(0));

        // Unlike the eye-shadow panel, no extra settings are attached, only the single colour,
        // pattern and palette.
        ApplyEffectCtrl.ApplyEffectInput input = clCameraCmdBuilder.build();
        try {
            // Blocks until the effect is applied; on interrupt or failure it logs and returns
            // null.
            Future future = makeupCamera.applyEffect(input);
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.error("MultiBrandEyelashesPanel", "", e);
            return null;
        }
        // The filter read at the start is returned once the effect has been applied.
        return clMakeupLiveFilter;
    }

    @Override
    protected void applyConsultationStyling() {
        super.applyConsultationStyling();
        // Styling refreshes the recycler reference; the adapter set up before this point is kept.
        paletteRecycler = getPaletteRecycler();
    }

    @Override
    protected void refreshPanel() {
        // setupAdapters builds a fresh adapter each time, so the selection has to be restored
        // afterwards by refreshSelection.
        setupAdapters();
        // The selection is restored only after setupAdapters has attached the new adapter.
        refreshSelection();
        if (eyelashesAdapter != null) {
            // Casting the selected item assumes a selection exists once the adapter is populated.
            applySkuSelection(((ColorAdapter.ColorItem) eyelashesAdapter.getSelectedItem()).getPalette());
        }
        // Runs even when no adapter exists, in which case createLiveFilter still needs
        // hasSelectableItems to pass.
        applyFilterAsync();
    }

    @Override
    public ItemSubType getSubType() {
        // Identifies this panel's items as eyelashes.
        return ItemSubType.EYELASHES;
    }

    @Override
    protected boolean isEnabledForBrand() {
        return true;
    }

    /**
     * bindRecyclers must run first: it creates the adapter that the following calls fill and
     * attach.
     */
    private void setupAdapters() {
        bindRecyclers();
        // The SKU panel is bound to the new adapter before the SKU items are given to it.
        new SkuItemBinder(skuUnit.getPanel()).bindPanel(eyelashesAdapter);
        eyelashesAdapter.setSkuItems(skuUnit.getSkuItems());
        // Colour and "none" rows need different listeners because only colour rows change the SKU.
        eyelashesAdapter.setOnTriggerListener(LiveEyelashesPaletteAdapter.ViewType.COLOR.ordinal(), colorTriggerListener);
        eyelashesAdapter.setOnTriggerListener(LiveEyelashesPaletteAdapter.ViewType.NONE.ordinal(), noneTriggerListener);
        // Attaching the adapter last means the recycler only ever shows one that is fully bound.
        paletteRecycler.setAdapter(eyelashesAdapter);
    }

    private void bindRecyclers() {
        paletteRecycler = getPaletteRecycler();
        // getPaletteAdapter creates a new LiveEyelashesPaletteAdapter each time, so this always
        // yields a fresh adapter.
        eyelashesAdapter = (LiveEyelashesPaletteAdapter) getPaletteAdapter();
    }

    @Override
    protected RecyclerView getPaletteRecycler() {
        // The palette is shown in the main menu list, which is why no separate palette recycler
        // exists.
        return getMainMenuRecycler();
    }

    @Override
    protected ColorAdapter<?, ?> getPaletteAdapter() {
        return new LiveEyelashesPaletteAdapter(getActivity());
    }

    /**
     * This panel has no pattern list, so the pattern-related overrides return null or do nothing.
     */
    @Override
    protected MultiBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        // The brand adapter is the palette adapter, so a fling steps through the colour rows.
        ColorAdapter<?, ?> adapter = getBrandAdapter();
        // Flings are ignored while the live makeup pipeline is busy, so requests do not pile up.
        if (adapter == null || adapter.getItemCount() == 0 || LiveMakeupCtrl.isBusy()) {
            return;
        }
        // Passes 1 to findNextIndex, keeping the fling within the adapter's count around the
        // current position.
        int newPosition = CameraPatternPalettePanel.findNextIndex(direction, 1, adapter.getItemCount(), adapter.getSelectedPositions());
        // Scrolls before onBrandChanged, which then centres the same position.
        RecyclerViewScrollHelper.scrollToPosition(getPaletteRecycler(), newPosition);
        onBrandChanged(newPosition);
    }

    @Override
    protected DataEditCenter.DataEditor getDataEditor() {
        return EditDataHolder.getEyeLashesData();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuPanelListener;
    }

    @Override
    protected void onBrandChanged(int newPosition) {
        // Selection and highlight are set before reading getSelectedItem below, which depends on
        // them.
        eyelashesAdapter.setSelectedPosition(newPosition);
        eyelashesAdapter.setHighlightedPosition(newPosition);
        // Centres the new row, whereas onFling's first scroll only brings it into view.
        RecyclerViewScrollHelper.scrollAndCenterPosition(paletteRecycler, newPosition);

        // The selected palette's SKU is reported to the SKU unit, which keeps the SKU panel in
        // step with the list.
        skuUnit.notifySkuChanged(((ColorAdapter.ColorItem) eyelashesAdapter.getSelectedItem()).getPalette().getSku());
        // Marks the choice as the user's own, as opposed to a default.
        skuUnit.setUserSelected(true);
        // Reads the selected item again, after the SKU unit has been told of the change.
        applySkuSelection(((ColorAdapter.ColorItem) eyelashesAdapter.getSelectedItem()).getPalette());
        // Traversal order depends on isBrandNameShown, which depends on the new selection, so it
        // is rebuilt on each change.
        setAccessibilityOrder(getActivity());
        applyFilterAsync();
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return null;
    }

    @Override
    protected void onPatternChanged(int position) {

    }

    /**
     * The same adapter that holds the colour rows.
     */
    @Override
    protected ColorAdapter<?, ?> getBrandAdapter() {
        return eyelashesAdapter;
    }

    @Override
    public void setAccessibilityOrder(Activity activity) {
        // The traversal order is set only when the permission check passes.
        if (PermissionChecker.forActivity(activity).pass()) {
            // All views are looked up in the activity, not in this panel's root view.
            View cameraTopBar = activity.findViewById(R.id.cameraTopBarContainer);
            View brandPanel = activity.findViewById(R.id.brand_watermark_container);
            View conPreviewText = activity.findViewById(R.id.consultation_mode_preview_text);
            View menuContainer = activity.findViewById(R.id.live_makeup_main_menu);
            View cameraModeContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
            View cameraMediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
            View subMenuContainer = activity.findViewById(R.id.liveCamShowPatternButton);

            // The chain runs top bar, preview text, brand container, then either the brand name or
            // the back button.
            AccessibilityUtils.setTraversalBefore(cameraTopBar, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(conPreviewText, R.id.brand_watermark_container);
            AccessibilityUtils.setTraversalBefore(brandPanel, isBrandNameShown() ? R.id.product_brand_name : R.id.onebrand_back_button);
            // The lower chain runs main menu, camera category container, media buttons, then the
            // mode container; the sub-menu button comes before the sub-menu list.
            AccessibilityUtils.setTraversalBefore(menuContainer, R.id.liveCameraCategoryContainer);
            AccessibilityUtils.setTraversalBefore(cameraModeContainer, R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(cameraMediaButtonContainer, R.id.cameraModeContainer);
            AccessibilityUtils.setTraversalBefore(subMenuContainer, R.id.livePanelSubMenuRecyclerView);
        }
    }

    /**
     * Example: metadata vendor "Perfect" gives false; vendor "A" with a selected item whose vendor
     * is "B" gives true, because the two vendors are never compared.
     */
    boolean isBrandNameShown() {
        // No adapter or no selection (-1) means no brand name is shown.
        if (eyelashesAdapter == null || eyelashesAdapter.getSelectedPosition() == -1) {
            return false;
        }

        // The brand's vendor comes from the SKU unit metadata, not from the selected item.
        String brandID = skuUnit.getSkuMetadata().getVendor();
        String skuName = ((ColorAdapter.ColorItem) eyelashesAdapter.getSelectedItem()).getPalette().getSku().getVendor();
        // The name is shown only for a non-empty vendor other than "Perfect", and only if the
        // selected item also has a vendor.
        return !"Perfect".equals(brandID) && !TextUtils.isEmpty(brandID) && !TextUtils.isEmpty(skuName);
    }
}
