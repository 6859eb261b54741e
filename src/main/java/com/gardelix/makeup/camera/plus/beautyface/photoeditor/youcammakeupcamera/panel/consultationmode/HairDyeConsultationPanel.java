/*
 * Drives a live-camera consultation panel that previews hair colour: the user picks a palette
 * item, and two seek bars set colour intensity and shine, with each change rebuilding the effect
 * applied to the camera. refreshPanel runs setup in a fixed order: initSeekBars creates both bars,
 * then initPagePalette builds a fresh palette adapter, loads the SKU unit's items and attaches tap
 * triggers, and finally any saved selection is reapplied. Tapping a colour goes through
 * onBrandChanged, which updates the SKU unit, reloads the seek bar values and only then applies
 * the filter. createLiveFilter reads the selected palette and both bar progresses, so the adapter
 * and the bars must exist first.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKHairCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraPanelUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye.HairDyePanel;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.FaceContourEffect;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class HairDyeConsultationPanel extends MultiBrandBasePanel {
    /**
     * Palette adapter shown in the main menu list and returned by getBrandAdapter;
     * findPaletteViews replaces it with a new instance, so triggers and SKU items set on an older
     * instance do not carry over.
     */
    protected ColorAdapter<?, ?> pagePalette;
    private RecyclerView paletteRecyclerView;
    /**
     * Colour intensity bar, whose progress becomes the colour primitive's intensity in
     * createLiveFilter; null until initSeekBars runs.
     */
    private SeekBarUnit colorIntensitySeekBar;
    /**
     * Shine bar, whose progress is written both to the primitive's shine intensity and to the
     * effect builder's shine intensity.
     */
    private SeekBarUnit shineSeekBar;
    /**
     * Built once in the constructor and returned by getSkuEventListener; its panel-opened callback
     * does nothing for this panel.
     */
    SkuPanel.SkuEventListener featureListener;
    
    public HairDyeConsultationPanel() {
        super();
        this.featureListener = new PanelListener() {
            @Override
            public void onPanelOpened() {
            }
        };
    }
    
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Keeps the inflated view in rootView as well as returning it; attachToRoot is false, so
        // the container attaches the view itself.
        return (this.rootView = layoutInflater.inflate(R.layout.panel_live_cam_base_hair_dye, viewGroup, false));
    }
    
    @Override
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        // Hair dye mode on the live makeup control is switched on here and off in onDestroy under
        // the same flag check, so the two calls stay paired.
        if (!FeatureFlags.isPerfectFlagSet()) {
            this.makeupCamera.getLiveMakeupCtrl().setHairDyeMode(true);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!FeatureFlags.isPerfectFlagSet()) {
            this.makeupCamera.getLiveMakeupCtrl().setHairDyeMode(false);
        }
    }
    
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }
    
    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // Returns null without applying anything when the live control has no filter or there is
        // nothing to select.
        final CLMakeupLiveFilter filter = this.makeupCamera.getLiveMakeupCtrl().getLiveFilter();
        if (filter != null) {
            if (this.hasSelectableItems()) {
                final ArrayList<YMKPrimitiveData.ColorPrimitive> list = new ArrayList<YMKPrimitiveData.ColorPrimitive>();
                final FaceContourEffect.Builder builder = new FaceContourEffect.Builder();
                final String paletteGuid = ((ColorAdapter.ColorItem) this.pagePalette.getSelectedItem()).getPaletteGuid();
                // If no colour primitive matches the selection, the panel for this beauty mode is
                // dismissed and null is returned.
                final YMKPrimitiveData.ColorPrimitive colorPrimitive = findColorPrimitive(this.skuUnit, this.getBeautyMode(), this.pagePalette);
                if (colorPrimitive == null) {
                    CameraPanelUtils.dismissPanel(this.makeupCamera, this.getBeautyMode());
                    return null;
                }
                // Both bar progresses are written into the primitive before it is applied; right
                // after initSeekBars, before SKU values load, that is colour 50 and shine 50.
                colorPrimitive.setIntensity(this.colorIntensitySeekBar.getProgress());
                colorPrimitive.setShineIntensity(this.shineSeekBar.getProgress());
                list.add(colorPrimitive);
                // The face contour settings map the single palette GUID to the one-element colour
                // list.
                builder.setColors(FaceContourEffect.mapColors(Collections.singletonList(paletteGuid), list));
                // The effect carries the palette GUID, the colour list, the shine value and the
                // contour settings; the pattern GUID is empty, in line with this panel having no
                // pattern list.
                final ApplyEffectCtrl.Builder effectBuilder = this.makeupCamera.getApplyEffectCtrl().newBuilder(this.getBeautyMode()).setPatternGuid("").setPaletteGuid(paletteGuid).setColors(list).setShineIntensity(this.shineSeekBar.getProgress()).setSettings(builder.build());
                // The first effect parameter is saved for this beauty mode before the effect is
                // built, so it is stored even if applying then fails.
                PanelDataCenter.saveEffectParams(this.getBeautyMode(), effectBuilder.getEffectParam(0));
                final ApplyEffectCtrl.ApplyEffectInput input = effectBuilder.build();
                try {
                    // Blocks the calling thread until the apply future completes; an interrupt or
                    // failure is logged and null is returned instead of the filter.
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
        // The seek bars must exist before initPagePalette, because it passes them to updateSeekBars, and
        // before refreshSelection applies a filter.
        this.initSeekBars();
        this.initPagePalette();
        // Restores the selection; a position of -1 means nothing is selected, and then no SKU is
        // applied and no filter is built.
        this.refreshSelection();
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
        // Creates a new adapter on every call, so findPaletteViews stores the result rather than
        // callers calling this repeatedly.
        return new MultiBrandPaletteAdapter.LiveHairPaletteAdapter(this.getActivity());
    }
    
    @Override
    protected DataEditCenter.DataEditor getDataEditor() {
        return EditDataHolder.getHairDyeData();
    }
    
    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return this.featureListener;
    }
    
    private void initPagePalette() {
        this.findPaletteViews();
        // The SKU panel is bound and the items are loaded before the adapter is attached to the
        // recycler.
        new SkuItemBinder(this.skuUnit.getPanel()).bindPanel(this.pagePalette);
        this.pagePalette.setSkuItems(this.skuUnit.getSkuItems());
        this.paletteRecyclerView.setAdapter(this.pagePalette);
        // Trigger listeners are attached to the adapter created by findPaletteViews just above; if
        // the adapter is created again, they must be attached again.
        this.bindPaletteTriggers();
        // Loads the SKU unit's values into both bars; the completion action is empty here, and
        // errors go to the shared error consumer.
        HairDyePanel.updateSeekBars(this.skuUnit, this.colorIntensitySeekBar, this.shineSeekBar).subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER);
    }
    
    private void findPaletteViews() {
        this.paletteRecyclerView = this.getMainMenuRecycler();
        this.pagePalette = this.getPaletteAdapter();
    }
    
    private void bindPaletteTriggers() {
        // Tapping a colour item passes the tapped position to onBrandChanged.
        this.pagePalette.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(final HolderTypeFactory.TriggerEvent triggerEvent) {
                LiveMakeupPanel.onItemTriggered();
                HairDyeConsultationPanel.this.onBrandChanged(triggerEvent.getPosition());
                return true;
            }
        });
        // Tapping the none item selects it and resets the panel, and reset in turn calls
        // setIntensity(4) on both bars.
        this.pagePalette.setOnTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(final HolderTypeFactory.TriggerEvent triggerEvent) {
                LiveMakeupPanel.onItemTriggered();
                HairDyeConsultationPanel.this.pagePalette.setSelectedPosition(triggerEvent.getPosition());
                HairDyeConsultationPanel.this.reset();
                return true;
            }
        });
    }
    
    @Override
    protected void onBrandChanged(final int i) {
        // Selects position i, scrolls it to the centre of the list, applies its palette, and tells
        // the SKU unit which SKU is now chosen.
        this.pagePalette.setSelectedPosition(i);
        RecyclerViewScrollHelper.scrollAndCenterPosition(this.paletteRecyclerView, i);
        this.applySkuSelection(((ColorAdapter.ColorItem) this.pagePalette.getSelectedItem()).getPalette());
        this.skuUnit.notifySkuChanged(((ColorAdapter.ColorItem) this.pagePalette.getSelectedItem()).getPalette().getSku());
        // The filter is applied only after the bars are loaded for the new SKU, so
        // createLiveFilter reads the new values rather than the previous ones.
        HairDyePanel.updateSeekBars(this.skuUnit, this.colorIntensitySeekBar, this.shineSeekBar).subscribe(new io.reactivex.functions.Action() {
            @Override
            public void run() throws Exception {
                HairDyeConsultationPanel.this.applyFilterAsync();
            }
        }, RxSchedulers.ERROR_CONSUMER);
    }
    
    @Override
    protected void reset() {
        super.reset();
        this.setIntensity(4);
    }
    
    private void initSeekBars() {
        // Each bar rebuilds the filter on every user change, including mid-drag; the analytics
        // event is sent only when tracking is false.
        this.colorIntensitySeekBar = new SeekBarUnit.SecondSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressChanged(final int progress, final boolean fromUser, final boolean tracking) {
                if (fromUser) {
                    HairDyeConsultationPanel.this.createLiveFilter();
                    if (!tracking) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        };
        // This starting value of 50 holds until updateSeekBars loads the SKU's values in
        // initPagePalette.
        this.colorIntensitySeekBar.setProgress(50);
        this.colorIntensitySeekBar.setTitle(R.string.beautifier_color);
        this.shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressChanged(final int progress, final boolean fromUser, final boolean tracking) {
                if (fromUser) {
                    HairDyeConsultationPanel.this.createLiveFilter();
                    if (!tracking) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }
            }
        };
        this.shineSeekBar.setProgress(50);
        this.shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
        // The SKU unit receives both bars, colour first and then shine.
        this.skuUnit.setSeekBars(this.colorIntensitySeekBar, this.shineSeekBar);
    }
    
    private void setIntensity(final int n) {
        // Does nothing until initSeekBars has created both seek bars.
        if (this.colorIntensitySeekBar == null || this.shineSeekBar == null) {
            return;
        }
        this.colorIntensitySeekBar.setVisibilityState(n);
        this.shineSeekBar.setVisibilityState(n);
    }
    
    @Override
    SkuUnit.SkuUnitBuilder createSkuBuilder() {
        // Narrows the base SKU builder to the hair dye supported mode.
        return super.createSkuBuilder().setSupportedMode(SupportedMode.HAIR_DYE);
    }
    
    @Override
    YMKTryoutEvent.Page getPage() {
        return YMKTryoutEvent.Page.HAIR_CAM;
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
