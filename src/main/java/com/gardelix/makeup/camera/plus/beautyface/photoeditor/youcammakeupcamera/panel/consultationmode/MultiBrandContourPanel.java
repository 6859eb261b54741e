/*
 * Drives the live face-contour panel in the multi-brand camera flow. The user picks a brand
 * palette, a sub-palette or None, plus a series pattern, and createLiveFilter turns these into a
 * FaceContourEffect with highlight and contour parts, applies it to the camera and waits for it to
 * finish. A series change reported by the SKU unit sets seriesChanged and calls refreshPanel.
 * refreshPanel sends a tryout event, then rebuilds the palette rows and the selection on the main
 * thread in initViews. Two seek bars set highlight and contour strength; they are hidden in
 * consultation mode and refreshed on the UI thread after each effect build.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraFaceContourPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facecontour.FaceContourPanel;
import com.pf.common.AppContext;
import com.pf.common.rx.RxRunnables;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.FaceContourEffect;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class MultiBrandContourPanel extends LivePatternPanel {
    /**
     * Set by the SKU unit's series-change callback and cleared at the end of initViews. While it
     * is true, getBrandIndex keeps the SKU unit's palette selected even when isContourUnchanged
     * says the applied contour no longer matches it.
     */
    private boolean seriesChanged;
    /**
     * Both bars are created anew on every setupSeekBars call, so each refresh replaces the earlier
     * instances; highlight is the first bar and contour the second.
     */
    private SeekBarUnit highlightSeekBar;
    private SeekBarUnit contourSeekBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_unit_live_2gridview_contour, container, false);
        return rootView;
    }

    /**
     * Runs synchronously because it blocks on applyEffect(...).get(). It returns the live filter
     * only after the camera has applied the settings, and returns null if there is no live filter
     * or the wait is interrupted or fails.
     */
    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        final CLMakeupLiveFilter clMakeupFilter = makeupCamera.getLiveMakeupCtrl().getLiveFilter();
        if (clMakeupFilter == null) {
            return null;
        }

        // A selected position of -1 means nothing is chosen in that adapter; the item is then
        // null, so brandId and seriesId become null and the palette colors become an empty list.
        final ColorAdapter.ColorItem paletteItem = paletteAdapter.getSelectedPosition() == -1 ? null : (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        final CommonPanelItems.PatternItem patternItem = patternAdapter.getSelectedPosition() == -1 ? null : (CommonPanelItems.PatternItem) patternAdapter.getSelectedItem();

        final String brandId = paletteItem == null ? null : paletteItem.getPaletteGuid();
        final String seriesId = patternItem == null ? null : patternItem.getPattern().getId();

        final List<YMKPrimitiveData.ColorPrimitive> colorPrimitives = new ArrayList<>();
        final List<YMKPrimitiveData.ColorPrimitive> colorPrimitives1 = paletteItem == null ? Collections.<YMKPrimitiveData.ColorPrimitive>emptyList() : paletteItem.getColors();
        final List<List<YMKPrimitiveData.ColorPrimitive>> colorPrimitives2;

        // With no palette selected the index list is empty. A non-empty index list limits the
        // patterns to those SKU ids and indexes.
        final List<Integer> selectedIndexes = paletteItem == null ? Collections.<Integer>emptyList() : paletteItem.getPalette().getIndexes();

        // With the whole palette, intensities are looked up for the series and brand pair. With a
        // sub-palette, they are looked up for the palette's SKU ids, and the selected indexes are
        // passed to buildPrimitiveLists as well.
        if (CollectionUtils.isEmpty(selectedIndexes)) {
            colorPrimitives2 = FaceContourPanel.buildPrimitiveLists(colorPrimitives1, PanelDataCenter.getIntensities(seriesId, brandId));
        } else {
            colorPrimitives2 = FaceContourPanel.buildPrimitiveLists(colorPrimitives1, PanelDataCenter.getSubPaletteIntensities(seriesId, brandId, ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getSkuIds()), selectedIndexes);
        }

        final FaceContourEffect effectSettings = CameraFaceContourPanel.createEffectSettings(skuUnit, brandId, seriesId, colorPrimitives2, selectedIndexes);
        // The seek bars are refreshed from these settings on the UI thread whether or not the
        // effect below ends up enabled.
        scheduleEffect(effectSettings);

        final ApplyEffectCtrl.ApplyEffectInput input;
        // If neither a highlight nor a contour part is set, the effect is applied disabled and the
        // empty settings go straight to EffectManager. Otherwise the settings are saved as effect
        // params before the input is built.
        if (effectSettings.getHighlight() != null || effectSettings.getContour() != null) {
            final ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder(getBeautyMode()).setSettings(effectSettings);
            PanelDataCenter.saveEffectParams(getBeautyMode(), effectSettings);
            input = builder.build();
        } else {
            input = makeupCamera.getApplyEffectCtrl().newBuilder(getBeautyMode()).setEnabled(false).build();
            EffectManager.getInstance().setEffect(getBeautyMode(), effectSettings);
        }

        try {
            // get() blocks the calling thread until the camera finishes; a failure is logged and
            // falls through to return null.
            makeupCamera.applyEffect(input).get();
            return clMakeupFilter;
        } catch (final InterruptedException | ExecutionException e) {
            Log.error("MultiBrandContourPanel", "", e);
        }

        return null;
    }

    /**
     * Builds a new adapter on each call, tied to this panel's CONTOUR subtype.
     */
    @Override
    protected ColorAdapter<?, ?> getPaletteAdapter() {
        return new LiveFaceContourPaletteAdapter(getActivity(), getSubType());
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(final RecyclerView panelRecyclerView) {
        return new MultiBrandPatternAdapter.LiveContourPatternAdapter(this, panelRecyclerView);
    }

    @Override
    protected DataEditCenter.DataEditor getDataEditor() {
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
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupSeekBars();
    }

    /**
     * Each bar's callback reacts only to user changes and passes its own progress in its slot and
     * -1 in the other slot. In consultation mode the bars are still built, but their container is
     * made invisible and they are never handed to the SKU unit.
     */
    private void setupSeekBars() {
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(final int progress, final boolean fromUser, final boolean isTrackingTouch) {
                Log.debug("MultiBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTrackingTouch);
                if (fromUser) {
                    CameraFaceContourPanel.applySeekBarValues(progress, -1, MultiBrandContourPanel.this.makeupCamera);
                }
            }
        };
        highlightSeekBar.setTitleRes(R.string.beautifier_face_highlight);
        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(final int progress, final boolean fromUser, final boolean isTrackingTouch) {
                Log.debug("MultiBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTrackingTouch);
                if (fromUser) {
                    CameraFaceContourPanel.applySeekBarValues(-1, progress, MultiBrandContourPanel.this.makeupCamera);
                }
            }
        };
        contourSeekBar.setTitleRes(R.string.beautifier_contour_face);
        if(ConsultationModeUnit.isEnabled()) {
            final View seekbarsContainerForConsultation = findView(R.id.seekBarContainer);
            if (seekbarsContainerForConsultation != null) {
                seekbarsContainerForConsultation.setVisibility(View.INVISIBLE);
            }
        } else {
            skuUnit.initSeekBar(highlightSeekBar, contourSeekBar);
        }
    }

    /**
     * Reloads on the scheduler given to observeOn(...) and closes the busy session in doAfterTerminate(...) before the
     * views are rebuilt.
     */
    @Override
    protected void refreshPanel() {
        // The busy session opened here is closed by doAfterTerminate whether the tryout event
        // completes or fails. setupSeekBars runs first, so initViews and later effect builds work
        // with the fresh bar instances.
        final BusySession session = createBusySession();
        setupSeekBars();
        sendTryoutEvent()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doAfterTerminate(session::close)
                .subscribe(RxRunnables.onComplete(MultiBrandContourPanel.this::initViews));
    }

    /**
     * Order matters: the palette and selection are restored before the barrier and effect are
     * used. seriesChanged is cleared last, so getBrandIndex can use it during this pass.
     */
    private void initViews() {
        resetPalette();
        refreshSelection();
        refreshSelectedPaletteRows();

        // With a palette selected, the SKU selection is reapplied from that palette and the filter
        // is rebuilt asynchronously; with none, the SKU unit's panel and selection are cleared
        // instead.
        if (paletteAdapter.getSelectedPosition() != -1) {
            applySkuSelection(((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
            applyFilterAsync();
        } else {
            skuUnit.clearPanel();
            skuUnit.resetSelection();
        }

        seriesChanged = false;
    }

    /** Reloads the palette list from the SKU unit, replacing what was shown. */
    private void resetPalette() {
        paletteAdapter.clearItems();
        paletteAdapter.setItems(skuUnit.getDefaultPalettes());
    }

    @Override
    protected int getBrandIndex() {
        if (getBrandAdapter() == null) {
            return -1;
        }

        // Returns the SKU unit palette's row when the applied contour still matches it or a series
        // change is being handled, and -1 otherwise. For example, with no face-contour effect
        // stored, isContourUnchanged is true and the palette's index is returned.
        return isContourUnchanged(getSubType(), skuUnit) || seriesChanged ? getBrandAdapter().getPaletteIndex(skuUnit.getPalette()) : -1;
    }

    @Override
    SkuUnit.SkuUnitBuilder createSkuBuilder() {
        // The callback records whether the series really changed and reapplies the brand palette
        // every time; only a real change triggers the full refreshPanel.
        final SkuUnit.SkuUnitBuilder builder = new SkuUnit.SkuUnitBuilder(this).setSeriesChangeListener(new SkuUnit.SeriesChangeListener() {
            @Override
            public void onSeriesChange(final SkuUnit skuUnit, final SkuMetadata selectedSeries, final boolean changed) {
                seriesChanged = changed;
                applySkuSelection(skuUnit.getBrandPalette());

                if (changed) {
                    refreshPanel();
                }
            }
        });

        // getBeautyMode here always returns FACE_CONTOUR, so the builder gets CONTOUR plus
        // HIGHLIGHT_CONTOUR and the FACE_CONTOUR supported mode. The else branch applies only if
        // getBeautyMode is overridden.
        if (getSubType() != null) {
            if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                builder.setSubTypes(getSubType(), ItemSubType.HIGHLIGHT_CONTOUR).setSupportedMode(SupportedMode.FACE_CONTOUR);
            } else {
                builder.setSubTypes(new ItemSubType[]{getSubType()});
            }
        }
        if (isAutoSelect()) {
            builder.enableAutoSelect();
        }
        return builder;
    }

    /**
     * Posts the refresh to the UI thread, so the seek-bar views are touched there whichever thread
     * built the effect.
     */
    private void scheduleEffect(final FaceContourEffect effectSettings) {
        AppContext.runOnUiThread(() -> refreshSeekBars(effectSettings));
    }

    private void refreshSeekBars(final FaceContourEffect effectSettings) {
        // Null settings pass null for both the highlight and the contour value.
        CameraFaceContourPanel.updateSeekBars(paletteAdapter, highlightSeekBar, contourSeekBar, FaceContourPanel.getPanelDataFor(skuUnit),
                effectSettings != null ? effectSettings.getHighlight() : null,
                effectSettings != null ? effectSettings.getContour() : null);
        refreshSelectedPaletteRows();
    }

    /**
     * Runs only when the selected position is above 0. It redraws two rows, the row after or at
     * the selection and the palette's own row found by guid, then scrolls to the later one.
     * Example: with selection 4 and palette row 4, the rows are 5 and 4 and the list scrolls to 5;
     * with selection 6 and palette row 4, the rows are 6 and 4 and it scrolls to 6.
     */
    private void refreshSelectedPaletteRows() {
        final int selectedPaletteIndex = paletteAdapter.getSelectedPosition();
        if (selectedPaletteIndex > 0) {
            final List<Integer> indexesToUpdate = new ArrayList<>();
            final ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) paletteAdapter.getItem3(selectedPaletteIndex);
            final int indexOfPalette = ((LiveFaceContourPaletteAdapter) paletteAdapter).indexOfPalette(colorItem.getPaletteGuid());
            final int indexToInsert = indexOfPalette == selectedPaletteIndex ? selectedPaletteIndex + 1 : selectedPaletteIndex;

            indexesToUpdate.add(indexToInsert);
            indexesToUpdate.add(indexOfPalette);

            paletteAdapter.notifyItemsChanged(indexesToUpdate);

            final int maxIndex = Math.max(indexesToUpdate.get(0), indexesToUpdate.get(1));
            RecyclerViewScrollHelper.scrollToPosition(getMainMenuRecycler(), maxIndex);
        }
    }

    @Override
    void bindPaletteTriggers() {
        // Each row view type of the palette adapter gets its own handler; palette and sub-palette
        // taps both go to onBrandChanged with the tapped position.
        paletteAdapter.setOnTriggerListener(LiveFaceContourPaletteAdapter.ViewType.PALETTE.ordinal(), this::onPaletteSelected);
        paletteAdapter.setOnTriggerListener(LiveFaceContourPaletteAdapter.ViewType.SUB_PALETTE.ordinal(), this::onSubPaletteSelected);
        paletteAdapter.setOnTriggerListener(LiveFaceContourPaletteAdapter.ViewType.NONE.ordinal(), this::onNoneSelected);
    }

    private boolean onPaletteSelected(final HolderTypeFactory.TriggerEvent event) {
        onItemTriggered();
        onBrandChanged(event.getAdapterPosition());
        return true;
    }

    private boolean onSubPaletteSelected(final HolderTypeFactory.TriggerEvent event) {
        onItemTriggered();
        onBrandChanged(event.getAdapterPosition());
        return true;
    }

    /**
     * Choosing None sends a tryout event, which also hides the seek bars here. It then hides the
     * pattern button, reloads the default palettes, empties the pattern list and removes the
     * face-contour effect. The (Object) cast selects the setEffect overload that takes an Object.
     */
    private boolean onNoneSelected(final HolderTypeFactory.TriggerEvent event) {
        onItemTriggered();
        paletteAdapter.setSelectedPosition(event.getAdapterPosition());
        paletteAdapter.setSelectedPosition(paletteAdapter.getSelectedPosition());
        createTryoutEvent();

        patternButton.setVisibility(View.GONE);

        resetPalette();
        patternAdapter.clearItems();
        EffectManager.getInstance().setEffect(BeautyMode.FACE_CONTOUR, (Object) null);
        return true;
    }

    @Override
    void createTryoutEvent() {
        super.createTryoutEvent();
        hideSeekBars();
    }

    private void hideSeekBars() {
        // setVisibilityState is used for both bars so they stay hidden until updateSeekBars shows
        // them again.
        highlightSeekBar.setVisibilityState(View.GONE);
        contourSeekBar.setVisibilityState(View.GONE);
    }

    /** Whether the SKU unit picks a series by itself; off unless turned on here. */
    boolean isAutoSelect() {
        return false;
    }

    /**
     * Returns true when the SKU unit's palette still describes the applied effect: no effect is
     * stored; highlight and contour are the same and a brand palette other than NONE is chosen;
     * the brand palette has one color; or the palette has a single index whose first pattern at
     * the subtype's position equals the applied region's id.
     */
    static boolean isContourUnchanged(final ItemSubType subType, final SkuUnit skuUnit) {
        final FaceContourEffect settings = (FaceContourEffect) EffectManager.getInstance().getEffect(BeautyMode.FACE_CONTOUR);
        if (settings == null) {
            return true;
        }

        if (CameraFaceContourPanel.isSameEffect(settings.getHighlight(), settings.getContour()) && skuUnit.getBrandPalette() != SkuUnit.Palette.NONE) {
            return true;
        }

        final YMKPrimitiveData.PalettePrimitive paletteData = (YMKPrimitiveData.PalettePrimitive)skuUnit.getBrandPalette().getData();
        if (paletteData.getColorCount() == 1) {
            return true;
        }

        if (skuUnit.getPalette().getIndexes().size() == 1) {
            // HIGHLIGHT uses the highlight position and region; every other subtype, CONTOUR
            // included, uses the contour ones.
            final int pos = (subType == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT : TemplateConsts.PatternPosition.CONTOUR).getValue();
            final List<String> patterns = (List<String>) PanelDataCenter.getPatternList(skuUnit.getPalette().getFilterId(), skuUnit.getPalette().getSkuIds(), Collections.singletonList(pos), null).getValues();
            final FaceContourEffect.Spec region = subType == ItemSubType.HIGHLIGHT ? settings.getHighlight() : settings.getContour();

            // Only the first pattern returned for this palette is compared with the applied
            // region's id.
            if (!CollectionUtils.isEmpty(patterns) && patterns.get(0).equals(region.getId())) {
                return true;
            }

        }

        return false;
    }

    @Override
   public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }

    /**
     * Set at field initialization and returned by getSkuEventListener; the listener is an inner
     * instance bound to this panel.
     */
    SkuPanel.SkuEventListener skuListener = new MultiBrandContourPanelListener(this);
}
