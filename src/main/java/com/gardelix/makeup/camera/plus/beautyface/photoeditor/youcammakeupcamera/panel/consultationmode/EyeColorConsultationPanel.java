/*
 * Runs the eye contact panel in consultation mode, where patterns fill the main recycler and
 * palettes come from the SKU controller's defaults. logTryoutEvent binds the pattern adapter to
 * the SKU panel and reloads patterns. Then, on the main thread, onSeriesReady hides the pattern
 * button and sub menu and installs the pattern tap listener. Picking a pattern either resets state
 * for the NONE brand, or sets the brand, selects palette position 1 and starts a filter load.
 * createMakeupFilter then builds the effect from the selected items, the color primitives and the
 * stored rotation, blocking until it is applied.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.BaseItemAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class EyeColorConsultationPanel extends OneBrandPanelBase {
    private final boolean enabled;

    SkuPanel.SkuEventListener panelListener = new SkuPanelCallback() {
        @Override
        public void onPanelOpened() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.EyeColor)
                    .send();
        }
    };

    public EyeColorConsultationPanel() {
        this.enabled = false;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    protected void findMainMenuRecycler() {
        // Installs the pattern tap listener; onSeriesReady calls this again once pattern items are
        // in place.
        patternAdapter.setOnTriggerListener(event -> onPaletteItemSelected(event));
    }

    private boolean onPaletteItemSelected(HolderTypeFactory.TriggerEvent event) {
        onItemTriggered();
        onPatternSelected(event.getPosition());
        return true;
    }

    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        CLMakeupLiveFilter makeupFilter = this.makeupCamera.getApplyEffectCtrl().getPipeline().getMakeupFilter();
        if (makeupFilter != null && isCurrentSkuSelected()) {
            ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
            CommonPanelItems.PatternItem patternItem = (CommonPanelItems.PatternItem) patternAdapter.getSelectedItem();

            String colorName = colorItem.getPaletteGuid();
            String patternId = patternItem.getPatternGuid();

            List<YMKPrimitiveData.ColorPrimitive> colorPrimitives = findColorPrimitives(skuController, getBeautyMode(), paletteAdapter);
            // With no color primitives the eye contact effect is cleared and no filter is
            // returned.
            if (CollectionUtils.isEmpty(colorPrimitives)) {
                CameraBasePanel.clearEffect(this.makeupCamera, getBeautyMode());
                return null;
            } else {
                int rotationAngle = PanelDataCenter.getRotation(patternId, colorName);
                // A stored rotation of -1 is replaced with 0 before it goes into the builder.
                if (rotationAngle == -1) {
                    rotationAngle = 0;
                }

                ApplyEffectCtrl.Builder paramsBuilder = this.makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode
                        (getBeautyMode()).setPatternGuid(patternId).setPaletteGuid(colorName).setColors(colorPrimitives)
                        .setRotation(rotationAngle);
                int indexUsed = 0;
                // Param 0 is saved before the input is built, so PanelDataCenter holds the same
                // pattern, palette, colors and rotation that are applied.
                PanelDataCenter.saveEffectParams(getBeautyMode(), paramsBuilder.getEffectParam(indexUsed));
                ApplyEffectCtrl.ApplyEffectInput input = paramsBuilder.build();

                // get() blocks until the apply request finishes. An interrupt or failure is logged
                // and returns null instead of the filter.
                Future ret = this.makeupCamera.getApplyEffectCtrl().applyEffect(input);

                try {
                    ret.get();
                } catch (InterruptedException | ExecutionException e) {
                    Log.error("OneBrandEyeColorPanel", "", e);
                    return null;
                }
                return makeupFilter;
            }
        } else {
            return null;
        }
    }


    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_CONTACT);
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView view) {
        return new OneBrandPatternAdapter.LiveEyeColorPatternAdapter(this, view);
    }


    @Override
    void submitFilterTask() {
        // Resets the palette list to the controller's defaults and shows it in the sub menu
        // recycler. initSkuFromIntent then reinstalls the palette listeners for the new items.
        paletteAdapter.clearItems();
        paletteAdapter.setItems(skuController.getDefaultPalettes());
        subMenuRecyclerView.setAdapter(paletteAdapter);
        this.initSkuFromIntent();
    }

    @Override
    io.reactivex.Completable logTryoutEvent() {
        // Binds the pattern adapter to the SKU panel before clearing and reloading it.
        // onSeriesReady runs on the main thread only after the pattern items finish loading.
        new SkuItemBinder(skuController.getPanel()).bindPanel(patternAdapter);
        patternAdapter.clearItems();
        return patternAdapter.loadPatternItems(skuController.getPatterns()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .ignoreElement().andThen(io.reactivex.Completable.fromCallable((Callable<Object>) () -> onSeriesReady()));
    }

    private Object onSeriesReady() throws Exception {
        patternButton.setVisibility(View.GONE);
        patternButton.setActivated(false);
        setVisibilityForViews(View.GONE, new int[]{R.id.livePanelSubMenuRecyclerView});
        mainRecyclerView.setAdapter(patternAdapter);
        findMainMenuRecycler();
        // The returned value is ignored by fromCallable; completion is signaled simply by the
        // callable returning without throwing.
        return io.reactivex.Completable.complete();
    }


    @Override
    protected void onPatternSelected(int index) {
        patternAdapter.setSelectedPosition(index);
        CommonPanelItems.PatternItem item = (CommonPanelItems.PatternItem) patternAdapter.getSelectedItem();
        SkuUnit.Pattern2 brand = item.getBrand();
        // The NONE brand resets the panel instead of applying an SKU.
        if (brand == SkuUnit.Pattern2.NONE) {
            this.resetState();
        } else {
            skuController.setBrand(brand);
            skuController.setUserSelected(true);
            this.applyMetadata(brand.getSku());
            // Palettes are replaced only when the controller's palette is not fixed. Metadata is
            // applied twice: first from the brand's own SKU, then from the controller after
            // bindViews selects a palette.
            if (!skuController.isPaletteFixed()) {
                paletteAdapter.setItems(skuController.getDefaultPalettes());
            }
            this.bindViews();
            this.applyMetadata(skuController.getSkuMetadata());
            this.startFilterLoad();
        }
    }

    @Override
    protected void createTryoutEvent(){
        // Only clears the palette items; no tryout event is created here.
        paletteAdapter.clearItems();
    }

    private void bindViews() {
        // Always selects position 1 rather than position 0, regardless of what was selected
        // before.
        paletteAdapter.setSelectedPosition(1);
    }

    @Override
    protected DataEditCenter.DataEditor getEditCenter() {
        return EditDataHolder.getEyeContactData();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return panelListener;
    }

    @Override
    protected BaseItemAdapter<?, ?> getPaletteAdapter() {
        // Returns the pattern adapter, so callers of getPaletteAdapter on this panel receive the
        // pattern list.
        return patternAdapter;
    }
}
