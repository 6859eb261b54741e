/*
 * Runs the face contour panel in consultation mode. createMakeupFilter turns the selected palette
 * and pattern into a FaceContourEffect and then applies or removes it through ApplyEffectCtrl,
 * blocking on the Future. onApplyStateChanged rebuilds the seek bars and loads patterns;
 * afterPatternsLoaded then runs on the main thread to sync selections, pick a palette pair and
 * refresh the UI. The subPaletteSelected flag is set by the series listener and cleared after
 * patterns load, and it decides whether findSelectedSeriesIndex reports the current SKU's menu
 * position. The seek bars created in initSeekBars must exist before resetState or updateContourUi
 * touch them.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraFaceContourPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facecontour.FaceContourPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.pf.common.AppContext;
import com.pf.common.rx.RxRunnables;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.FaceContourEffect;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ContourConsultationPanel extends OneBrandPanelBase {
    /**
     * Copied from the series listener's isOnlineContour flag and reset to false at the end of
     * afterPatternsLoaded. While it is true, findSelectedSeriesIndex returns the SKU's menu
     * position even if the contour changed.
     */
    private boolean subPaletteSelected;
    private SeekBarUnit highlightSeekBar;
    private SeekBarUnit contourSeekBar;

    SkuPanel.SkuEventListener panelListener = new SkuPanelCallback() {
        @Override
        public void onPanelOpened() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.FaceContourPattern)
                    .send();
        }
    };


    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        CLMakeupLiveFilter makeupFilter = makeupCamera.getApplyEffectCtrl().getPipeline().getMakeupFilter();
        if (makeupFilter == null) {
            return null;
        }


        // A position of -1 means nothing is selected. Both items then stay null, and the effect is
        // built from empty color lists and null GUIDs.
        ColorAdapter.ColorItem colorItem = paletteAdapter.getSelectedPosition() == -1 ? null : (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();

        CommonPanelItems.PatternItem patternItem = patternAdapter.getSelectedPosition() == -1 ? null : (CommonPanelItems.PatternItem) patternAdapter.getSelectedItem();

        String colorName = colorItem == null ? null : colorItem.getPaletteGuid();
        String patternId = patternItem == null ? null : patternItem.getPatternGuid();
        new ArrayList<>();

        List<YMKPrimitiveData.ColorPrimitive> colorPrimitives = colorItem == null ? Collections
                .emptyList() : colorItem.getColors();

        // With no palette selected there are no color indexes.
        List<Integer> indexes = colorItem == null ? Collections
                .emptyList() : colorItem.getPalette().getColorIndexList();
        // With no color indexes, colors are grouped using the pattern and palette intensities;
        // otherwise they are grouped by the palette's index list using sub-palette intensities.
        // colorItem is never null in the second branch, because a null colorItem always produces
        // an empty index list.
        List<List<YMKPrimitiveData.ColorPrimitive>> colorPrims = CollectionUtils
                .isEmpty(indexes) ? FaceContourPanel
                .groupColors(colorPrimitives, PanelDataCenter.getIntensities(patternId,
                        colorName)) : FaceContourPanel
                .groupColorsByIndexes(colorPrimitives, PanelDataCenter.getSubPaletteIntensities(patternId,
                        colorName, colorItem.getPalette().getColorIndexes()), indexes);

        FaceContourEffect effectParams = CameraFaceContourPanel.createEffectParams(skuController, colorName, patternId, colorPrims,
                indexes);

        // Posts a seek bar and palette-pair refresh to the UI thread without waiting for it, so
        // the refresh and the apply below run independently.
        applyEffectAsync(effectParams);

        ApplyEffectCtrl.ApplyEffectInput input;

        // With neither a highlight nor a contour, a remove input disables the effect, and
        // EffectManager still records the empty params. Otherwise the params are saved to
        // PanelDataCenter and a normal apply input is built.
        if (effectParams.getHighlight() == null && effectParams.getContour() == null) {
            input = this.makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode(getBeautyMode())
                    .setEnabled(false).buildRemoveInput();

            EffectManager.getInstance().setEffect(getBeautyMode(), effectParams);
        } else {
            ApplyEffectCtrl.Builder paramsBuilder = this.makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode(getBeautyMode())
                    .setSettings(effectParams);

            PanelDataCenter.saveEffectParams(getBeautyMode(), effectParams);
            input = paramsBuilder.build();
        }

        // Blocks until the apply or remove request finishes. Any interrupt or failure is logged
        // and yields null.
        Future ret = this.makeupCamera.getApplyEffectCtrl().applyEffect(input);
        try {
            ret.get();
            return makeupFilter;
        } catch (InterruptedException | ExecutionException e) {
            Log.error("OneBrandContourPanel", "", e);
            return null;
        }
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        return new LiveFaceContourPaletteAdapter(getActivity(), getSubType());
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView view) {
        return new OneBrandPatternAdapter.LiveContourPatternAdapter(this, view);
    }


    @Override
    DataEditCenter.DataEditor getEditCenter() {
        return EditDataHolder.getFaceContourData(getSubType());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    @Override
    public ItemSubType getSubType() {
        return ItemSubType.CONTOUR;
    }

    @Override
    protected void onApplyStateChanged(boolean changed) {
        // doAfterTerminate closes this busy session whether pattern loading completes or fails.
        final BusySession session = createBusySession();

        // The seek bars are recreated before patterns load, because afterPatternsLoaded refreshes
        // them through applyEffectAsync.
        this.initSeekBars();

        initAndLoadPatterns().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doAfterTerminate(session::close)
                .subscribe(RxRunnables.onComplete(() -> afterPatternsLoaded(changed)));
    }

    /**
     * The order matters: panel refresh and selection sync come before selectPalettePair() reads the
     * selected position.
     */
    private void afterPatternsLoaded(boolean changed) {
        hideSubMenuAnimated();
        this.syncSelections();
        this.selectPalettePair();
        // -1 means no palette is selected after syncing. The SKU panel and brand choice are then
        // reset instead of applying a palette.
        if (paletteAdapter.getSelectedPosition() != -1) {
            this.onBrandChanged(getRotation());
            this.applyPatternChange(((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
            // Only a real apply-state change reloads the filter; otherwise only the brand and
            // pattern are re-applied.
            if (changed)
                startFilterLoad();

        } else {
            skuController.clearPanel();
            skuController.updatePanel();
            skuController.resetBrandSelection();
        }

        subPaletteSelected = false;
        // Refreshes the UI from whatever contour effect EffectManager currently holds. If that is
        // null, updateContourUi passes a null highlight and contour.
        this.applyEffectAsync((FaceContourEffect) EffectManager.getInstance().getEffect(BeautyMode.FACE_CONTOUR));
        skuController.updateSkuState();
    }

    /**
     * Selects the chosen palette together with its contour partner, found by GUID. If the lookup
     * returns the chosen position itself, the next position is used. For example, chosen 3 with
     * partner 3 selects 3 and 4 and scrolls to 4, while chosen 3 with partner 6 selects 3 and 6
     * and scrolls to 6. Positions 0 and -1 are left alone.
     */
    private void selectPalettePair() {
        int paletteIndex = paletteAdapter.getSelectedPosition();

        if (paletteIndex > 0) {
            List<Integer> indexes = new ArrayList<>();
            indexes.add(paletteIndex);
            ColorAdapter.ColorItem paletteItem = (ColorAdapter.ColorItem) paletteAdapter
                    .getItem3(paletteIndex);
            int contourIndex = ((LiveFaceContourPaletteAdapter) paletteAdapter)
                    .findContourPosition(paletteItem.getPaletteGuid());
            indexes.add(contourIndex == paletteIndex ? paletteIndex + 1 : contourIndex);
            paletteAdapter.setSelectedPositions(indexes);
            int scrollTo = Math.max(indexes.get(0), indexes.get(1));
            RecyclerViewScrollHelper.scrollToPosition(getMainMenuRecycler(), scrollTo);
        }
    }

    @Override
    protected int findSelectedSeriesIndex() {
        // Returns -1 when there is no main menu adapter, or when the contour changed and no
        // sub-palette was picked. Otherwise it returns the menu position of the current SKU
        // metadata.
        return getMainMenuAdapter() == null ? -1 : (MultiBrandContourPanel.isContourUnchanged(getSubType(),
                skuController) || subPaletteSelected ? getMainMenuAdapter()
                .findPosition(skuController.getSkuMetadata()) : -1);
    }

    /** Whether the SKU unit limits the series menu to one SKU; off unless turned on here. */
    boolean isSingleSkuMode() {
        return false;
    }

    @Override
    SkuUnit.SkuUnitBuilder createSkuController() {
        // The series listener records whether an online contour was picked and applies the
        // controller's metadata. For an online contour it reruns the full apply-state flow with
        // changed=true, so the filter reloads.
        SkuUnit.SkuUnitBuilder controller = (new SkuUnit.SkuUnitBuilder(this))
                .setSeriesChangeListener(new SkuUnit.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit controller, SkuMetadata
                            metadata, boolean isOnlineContour) {
                        subPaletteSelected = isOnlineContour;
                        applyMetadata(controller.getSkuMetadata());
                        if (isOnlineContour) {
                            onApplyStateChanged(true);
                        }
                    }
                }).enableSeriesMenu();

        if (getSubType() != null) {
            // FACE_CONTOUR units cover both the CONTOUR sub type and HIGHLIGHT_CONTOUR. Since
            // getBeautyMode here always returns FACE_CONTOUR, the else branch is reached only by a
            // subclass that overrides it.
            if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                controller.setSubTypes(new ItemSubType[]{getSubType(), ItemSubType.HIGHLIGHT_CONTOUR}).setSupportedMode(SupportedMode.FACE_CONTOUR);
            } else {
                controller.setSubTypes(new ItemSubType[]{getSubType()});
            }
        }

        if (isSingleSkuMode()) {
            controller.enableSingleSkuMode();
        }

        return controller;
    }

    private void initSeekBars() {
        // Each bar applies only user-made changes. Progress set from code, such as by
        // updateSeekBars, is logged but not applied.
        this.highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean fromTouch) {
                Log.debug("OneBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + fromTouch);
                if (fromUser) {
                    CameraFaceContourPanel.applyIntensity(progress, -1, makeupCamera);
                }

            }
        };
        this.highlightSeekBar.setTitle(R.string.beautifier_face_highlight);
        this.contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean fromTouch) {
                Log.debug("OneBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + fromTouch);
                if (fromUser) {
                    CameraFaceContourPanel.applyIntensity(-1, progress, makeupCamera);
                }

            }
        };
        this.contourSeekBar.setTitle(R.string.beautifier_contour_face);


        // In consultation mode the seek bar container is made INVISIBLE, which keeps its layout
        // space, and the bars are not handed to the SKU controller.
        if(ConsultationModeUnit.isActive()){
            View seekbarViewParent = findView(R.id.seekBarContainer);
            if(seekbarViewParent != null){
                seekbarViewParent.setVisibility(View.INVISIBLE);
            }
        }
        else {
            skuController.setSeekBars(this.highlightSeekBar, this.contourSeekBar);
        }

    }

    private void applyEffectAsync(final FaceContourEffect effectParams) {
        // Posting to the UI thread lets callers off the main thread, such as createMakeupFilter,
        // refresh views.
        AppContext.runOnUiThread(() -> updateContourUi(effectParams));
    }

    private void updateContourUi(FaceContourEffect effectParams) {
        CameraFaceContourPanel.updateSeekBars(paletteAdapter, highlightSeekBar, contourSeekBar,
                FaceContourPanel.getIntensityMode(skuController),
                effectParams != null ? effectParams.getHighlight() : null, effectParams != null ? effectParams
                        .getContour() : null);
        this.selectPalettePair();
    }

    @Override
    void initSkuFromIntent() {
        // Routes taps by view type. Palette and sub-palette taps scroll to their pattern, while
        // the none item selects itself, resets state and clears the stored contour effect.
        paletteAdapter.setOnTriggerListener(LiveFaceContourPaletteAdapter.ViewType.PALETTE.ordinal(),
                event -> onPaletteSelected(event));
        paletteAdapter.setOnTriggerListener(LiveFaceContourPaletteAdapter.ViewType.SUB_PALETTE.ordinal(),
                event -> onSubPaletteSelected(event));
        paletteAdapter.setOnTriggerListener(LiveFaceContourPaletteAdapter.ViewType.NONE.ordinal(),
                event -> onPaletteNone(event));
    }

    private boolean onPaletteSelected(HolderTypeFactory.TriggerEvent event) {
        onItemTriggered();
        scrollToPattern(event.getPosition());
        return true;
    }

    private boolean onSubPaletteSelected(HolderTypeFactory.TriggerEvent event) {
        onItemTriggered();
        scrollToPattern(event.getPosition());
        return true;
    }

    private boolean onPaletteNone(HolderTypeFactory.TriggerEvent event) {
        onItemTriggered();
        paletteAdapter.setSelectedPosition(event.getPosition());
        resetState();
        // The Object cast picks the setEffect overload that takes an Object for this null
        // argument.
        EffectManager.getInstance().setEffect(BeautyMode.FACE_CONTOUR, (Object) null);
        return true;
    }

    @Override
    protected void resetState() {
        // hideSeekBars dereferences both bars, so this must not run before initSeekBars.
        super.resetState();
        this.hideSeekBars();
    }

    /**
     * Requires initSeekBars() to have run first, because both seek bars are created there.
     */
    private void hideSeekBars() {
        this.highlightSeekBar.setVisibilityState(View.GONE);
        this.contourSeekBar.setVisibilityState(View.GONE);
    }


    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return panelListener;
    }


    @Override
    protected int initPanel() {
        return R.layout.panel_unit_live_2gridview_onebrand_contour;
    }

}
