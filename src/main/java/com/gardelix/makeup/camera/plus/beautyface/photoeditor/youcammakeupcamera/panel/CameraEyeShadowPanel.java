/*
 * Drives the eye shadow camera panel. Tapping a palette row selects that row and its paired row,
 * then builds an effect request from the selected palette and pattern and applies it through the
 * camera's effect controller on the camera session executor. The shimmer switch starts a tryout
 * that rewrites every palette item's shimmer flag and intensity. tryoutInProgress stays set until
 * resetTryoutFlag and steers menu updates, restores and effect building. A color picker unit,
 * created once the activity exists, edits the selected palette's colors, and its presenter saves
 * the edits to a store keyed by palette, pattern and sub-palette. A palette cached by
 * prepareForPatternInit is consumed once by ensurePaletteSelection and then cleared.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.AppSchedulers;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMK1To1TryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.CustomColorPanelAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.AppContext;
import com.pf.common.checks.Checks;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.Singles;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSession;
import com.pf.makeupcam.camera.EyeShadowSetting;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Camera eye shadow panel: palette and pattern selection, a shimmer on/off tryout that overrides
 * per-color shimmer, and a color picker whose edits are cached per palette and sub-palette.
 */
public final class CameraEyeShadowPanel extends CameraPatternPalettePanel {
    /**
     * Handed to the SKU panel through getSkuEventListener. It is built with this panel as its
     * argument when the panel is constructed.
     */
    SkuPanel.SkuEventListener skuPanelListener = new EyeShadowPanelSkuListener(this);
    /**
     * Cached by prepareForPatternInit and read by selectColorPatternIfNeeded, which always resets
     * it to NULL_PALETTE in its finally block, so a cached palette is restored at most once.
     */
    private SkuUnit.Palette selectedSku = SkuUnit.Palette.NULL_PALETTE;

    /**
     * Its activated state is both what the user sees and the value getShimmerValue reads during a
     * tryout, so it must be set before shimmer intensities are recomputed.
     */
    private View shimmerSwitcherBtn;
    /**
     * Set only by onShimmerSwitchClicked, as the inverse of the switch at click time. It is read
     * while colors are rewritten during a tryout.
     */
    private boolean   shimmerTargetState;                     // for shimmer apply button
    /**
     * Stays true until resetTryoutFlag is called; while set, shimmerTargetState overrides each
     * color's own shimmer flag.
     */
    private boolean   tryoutInProgress;                  // TRUE after click apply shimmer button
    /**
     * Hidden whenever the pattern list is not visible; it is also one of the views grouped by
     * visibilityHelper.
     */
    private View      patternMenuContainer;
    /**
     * Created in onViewCreated from the pattern menu container, the shimmer switch and the divider
     * id. updateExclusiveActionButton sets its visibility from the SKU unit's pattern support.
     */
    private CameraButtonsHelper visibilityHelper;
    /**
     * Holds the picker's colors, selected index and editing state. applyColorPickerResult sets its
     * colors and turns its controls on or off, and the presenter built in initColorPicker reads
     * its colors and selected index back.
     */
    private ColorPickerUnit colorPickerUnit;


    /**
     * Builds the stored color selection for the eye shadow effect: one shade per entry, each
     * holding the full color list, the color position it uses and its own entry index. E.g. three
     * colors with an empty position list give shades mapping 0 to 0, 1 to 1 and 2 to 2; positions
     * [2, 0] give two shades, entry 0 using color 2 and entry 1 using color 0. The result is
     * whatever PanelDataCenter.createColorSelection returns for the built input, and
     * buildPickerSelection casts it to EyeShadowSetting.
     */
    public static Object createEffectRequest(final String pattern,
                                             final String palette,
                                             final List<YMKPrimitiveData.ColorPrimitive> colorPrimitiveList,
                                             final List<Integer> positionList) {

        final List<EyeShadowSetting.Shade> list = new ArrayList<>();

        // With a non-empty position list the entry count follows it; otherwise one entry is made
        // per color, each mapped to its own index.
        final int count = !CollectionUtils.isEmpty(positionList)
                ? positionList.size()
                : colorPrimitiveList.size();
        for (int i = 0; i < count; ++i) {
            final int colorPosition;
            // A position outside the color list falls back to the entry's own index, so a short or
            // stale list never points past the colors. E.g. positions [1, 7] with 3 colors give
            // color positions 1 and 1.
            if (i < positionList.size() && positionList.get(i) < colorPrimitiveList.size()) {
                colorPosition = positionList.get(i);
            } else {
                colorPosition = i;
            }
            // Every shade gets the same pattern, palette and full color list; only the color
            // position and the entry index differ.
            list.add(new EyeShadowSetting.Shade(pattern, palette, colorPosition, i, colorPrimitiveList));
        }
        // The palette guid and beauty mode are set on the request alongside the shades; the
        // pattern guid is carried only inside each shade.
        return PanelDataCenter.createColorSelection(new ApplyEffectCtrl.Builder()
                .setEntries(list)
                .setPaletteGuid(palette)
                .setBeautyMode(BeautyMode.EYE_SHADOW)
                .build());
    }

    /**
     * Handlers are keyed by view type ordinal, so each row kind that should react to taps needs
     * its own registration here.
     */
    @Override
    void registerPaletteTriggers() {
        // All palette and sub-palette color rows share one handler; only the NONE row clears the
        // effect instead.
        HolderTypeFactory.OnTriggerListener paletteTriggerListener = this::applyPaletteSelection;
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.PALETTE.ordinal(), paletteTriggerListener);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), paletteTriggerListener);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), paletteTriggerListener);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), paletteTriggerListener);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), paletteTriggerListener);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), paletteTriggerListener);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.NONE.ordinal(),        this::onNonePaletteTriggered);
    }

    /**
     * Every path returns true. A real change first calls markSelectionChanged and then
     * onPaletteSelected, which updates the shimmer switch, runs the base selection and pairs the
     * rows, in that order.
     */
    private boolean applyPaletteSelection(final HolderTypeFactory.TriggerEvent event) {
        // Tapping the already selected item while its palette is live, or tapping while the panel
        // is still animating, is consumed without changing anything (the panel's first fill marks
        // the unit's default palette without applying it).
        if (event.getPosition() == paletteAdapter.getSelectedPosition() && EffectManager.getInstance().getPaletteGuid(getBeautyMode()) != null) {
            return true;
        }
        if (isPanelAnimating()) {
            return true;
        }

        markSelectionChanged();
        onPaletteSelected(event.getPosition());
        return true;
    }

    /**
     * Clears the effect and applies empty pattern, palette and color keys for the NONE row.
     */
    private boolean onNonePaletteTriggered(final HolderTypeFactory.TriggerEvent event) {
        // The NONE row ignores a repeat tap even when no palette is live; palette rows also need a
        // live palette guid before they ignore it.
        if (event.getPosition() == paletteAdapter.getSelectedPosition()) {
            return true;
        }
        if (isPanelAnimating()) {
            return true;
        }

        markSelectionChanged();

        // The selected SKU is cached only in photo camera mode, not in video mode or during a
        // consultation.
        if (!makeupCamera.isVideoCam() && !VideoConsultationUtility.isVideoConsultation()) {
            // Caches the unit's selected palette for selectColorPatternIfNeeded before the base
            // pattern preparation runs.
            prepareForPatternInit();
        }

        selectPaletteIndexAndRefresh(event.getPosition());
        clearEffect(makeupCamera, getBeautyMode());
        sendControlMessage("", "" , "");
        return true;
    }


    @Override
    public void onPaletteSelected(int position) {
        // The shimmer state is read before the base selection runs, so the switch shows the new
        // palette's state.
        updateShimmerState(position);
        super.onPaletteSelected(position);
        // Runs after the base selection, so it pairs whatever position is selected once the base
        // call returns.
        selectPalettePair();
    }

    /**
     * Selects the chosen position plus its paired position and scrolls so that both are visible.
     * Position 0 is skipped, and only the SKU adapter supports pairing.
     */
    private void selectPalettePair() {
        if (paletteAdapter == null) {
            return;
        }
        // Holds the selected adapter position; a value of 0 or below skips pairing. E.g. selected
        // 4 with pair 2 selects [4, 2] and scrolls to 4; selected 4 with no distinct pair selects
        // [4, 5] and scrolls to 5.
        final int paletteViewType = paletteAdapter.getSelectedPosition();
        if (paletteViewType > 0 && paletteAdapter instanceof CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) {
            List<Integer> positionList = new ArrayList<>();
            positionList.add(paletteViewType);
            // findPairedPosition searches with this item's palette guid.
            final ColorAdapter.ColorItem paletteColorItem = (ColorAdapter.ColorItem) paletteAdapter.getItem3(paletteViewType);
            final int secondPaletteViewType = ((CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) paletteAdapter).findPairedPosition(paletteColorItem.getGuid());
            // When no distinct pair is found, the next position is used, so two positions are
            // always selected.
            positionList.add(secondPaletteViewType == paletteViewType ? paletteViewType + 1 : secondPaletteViewType);
            paletteAdapter.setSelectedPositions(positionList);
            // Scrolling to the larger of the two positions brings the second one into view.
            final int maxPosition = Math.max(positionList.get(0), positionList.get(1));
            RecyclerViewScrollHelper.scrollToPosition(getPaletteRecycler(), maxPosition);
        }
    }

    /**
     * Takes an adapter position. Both branches leave the switch updated, the second one
     * asynchronously: if two palettes are selected in quick succession, both loads are in flight
     * and whichever delivers last sets the switch.
     */
    private void updateShimmerState(final int paletteViewTypeOrPosition) {
        // During a tryout the button shows the requested state; otherwise it shows the palette's
        // own shimmer, loaded off the main thread.
        if (tryoutInProgress) {
            // tryout exists, keep it
            shimmerSwitcherBtn.setActivated(shimmerTargetState);

        } else {
            // take shimmer state from the palette item
            final ColorAdapter colorAdapter = getPaletteAdapter();
            // Out-of-range positions, including -1 for no selection, are ignored.
            if (colorAdapter != null && paletteViewTypeOrPosition >= 0 && paletteViewTypeOrPosition < colorAdapter.getItemCount()) {
                // The colors load on the background scheduler and the switch is set on the main
                // thread. A load error goes to the shared error consumer and leaves the switch
                // unchanged.
                addDisposable(((ColorAdapter.ColorItem) colorAdapter.getItem3(paletteViewTypeOrPosition)).getColorsSingle()
                        .subscribeOn(AppSchedulers.BACKGROUND)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::setShimmerSwitchFromColors, RxSchedulers.ERROR_CONSUMER));
            }
        }
    }

    /**
     * Main-thread callback for the palette color load. E.g. colors with shimmer [on, off] leave
     * the switch off, and [on, on] turn it on.
     */
    private void setShimmerSwitchFromColors(final List<YMKPrimitiveData.ColorPrimitive> colors) {
        shimmerSwitcherBtn.setActivated(allShimmerEnabled(colors));
    }

    /**
     * Pushes the tryout shimmer state into every non-null palette item. The returned completable
     * finishes when all color loads are done, so callers can chain on it.
     */
    private io.reactivex.Completable applyTryoutShimmer() {
        // Set first because applyLoadedColors calls getShimmerValue, which reads this button's
        // activated state during a tryout; in the opposite order the intensities would follow the
        // old state.
        shimmerSwitcherBtn.setActivated(shimmerTargetState);
        final List<io.reactivex.Single<List<YMKPrimitiveData.ColorPrimitive>>> flows = new ArrayList<>();
        for (int i = 0 ; i < paletteAdapter.getItemCount() ; ++i) {
            final ColorAdapter.ColorItem item = (ColorAdapter.ColorItem) paletteAdapter.getItem3(i);
            // Items whose palette is NULL_PALETTE are neither rewritten nor waited for.
            if (item.getPalette() == SkuUnit.Palette.NULL_PALETTE) {
                continue;
            }
            // cache() lets the refresh subscription below and the caller's whenAll share one load
            // of the colors instead of loading twice.
            final io.reactivex.Single<List<YMKPrimitiveData.ColorPrimitive>> flow = item.getColorsSingle().cache();
            flows.add(flow);
            // Copied into a final local because the lambda captures it; the item is looked up
            // again at this position when the colors arrive.
            final int position = i;
            addDisposable(flow
                    .subscribeOn(AppSchedulers.BACKGROUND)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((List<YMKPrimitiveData.ColorPrimitive> colors) -> {
                        applyLoadedColors(position, colors);
                    }, RxSchedulers.ERROR_CONSUMER));
        }
        // The per-item refresh subscriptions are added separately; the returned completable only
        // waits for the same color flows.
        return Singles.whenAll(flows);
    }
    /**
     * Runs on the main thread once per loaded item. applyTryoutShimmer is reached only with
     * tryoutInProgress set, so getShimmerValue returns 100 or 0 here. E.g. with the target on,
     * three colors become shimmer on at intensity 100 each, then the item takes the list and its
     * row is redrawn.
     */
    private void applyLoadedColors(final int position, final List<YMKPrimitiveData.ColorPrimitive> colors) throws Exception {
        final ColorAdapter.ColorItem item = (ColorAdapter.ColorItem) paletteAdapter.getItem3(position);
        for (YMKPrimitiveData.ColorPrimitive color : colors) {
            color.setShimmerEnabled(shimmerTargetState);
            color.setShimmerIntensity(getShimmerValue(color));
        }
        item.setColors(colors);
        paletteAdapter.notifyItemChanged(position);
    }
    /**
     * Returns true only when every color has shimmer enabled. Mixed states give false, and so does
     * an empty list, because the set is then empty.
     */
    private static boolean allShimmerEnabled(final Iterable<YMKPrimitiveData.ColorPrimitive> colors) {
        // A HashSet of the flags collapses the colors to their distinct states. E.g. [on, on]
        // gives {true} and true; [on, off] gives a set of size 2 and false; [off, off] gives
        // {false} and false.
        Collection<Boolean> set = new HashSet<>();
        for (YMKPrimitiveData.ColorPrimitive color : colors) {
            set.add(color.isShimmer());
        }
        return set.size() == 1 ? set.iterator().next() : false;
    }

    /**
     * Without a tryout, the color keeps its own intensity; during a tryout the intensity is 100 or
     * 0 depending on the switch.
     */
    private int getShimmerValue(final YMKPrimitiveData.ColorPrimitive color) {
        final boolean nothingTriedOut = !tryoutInProgress;
        if (nothingTriedOut) {
            return color.getShimmerIntensity();
        } else {
            // Reads the switch rather than shimmerTargetState, so callers must set the switch
            // first, as applyTryoutShimmer does.
            return shimmerSwitcherBtn.isActivated() ? 100 : 0;
        }
    }

    // while a tryout is in progress, sync the pattern selection before updating the menu
    @Override
    protected void updateMenu(boolean justSyncPatternIcons) {
        // The menu update waits for the shimmer sync so that pattern icons reflect the tryout
        // state.
        if (tryoutInProgress) {
            // doOnComplete runs updateMenuBase on the main thread only after every non-null
            // palette item's colors have loaded.
            addDisposable(applyTryoutShimmer()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnComplete(() -> updateMenuBase(justSyncPatternIcons)).subscribe());
        } else {
            super.updateMenu(justSyncPatternIcons);
        }
    }
    /**
     * Gives the lambda in updateMenu access to the superclass method.
     */
    private void updateMenuBase(boolean justSyncPatternIcons) throws Exception {
        super.updateMenu(justSyncPatternIcons);
    }

    /**
     * Besides the base update, refreshes the shimmer switch for the selected palette row and
     * recomputes which shimmer and pattern controls are visible. The work is wrapped in a debug
     * trace section that is closed at the end.
     */
    @Override
    protected void updateExclusiveActionButton(boolean patternType) {
        final DebugLog.TraceSection scope = DebugLog.trace("CameraEyeShadowPanel", "afterInitRecyclerView");
        super.updateExclusiveActionButton(patternType);

        final ColorAdapter colorAdapter = getPaletteAdapter();
        updateShimmerState(colorAdapter.getSelectedPosition());

        // The shimmer controls follow the SKU unit's pattern support, not whether the SKU has
        // shimmer.
        final boolean shimmerAvailable = skuUnit.supportsPatterns();
        visibilityHelper.setVisibility(shimmerAvailable ? View.VISIBLE : View.GONE);
        // The pattern menu container is hidden whenever the pattern list itself is not visible.
        patternMenuContainer.setVisibility(getPatternRecycler().getVisibility() != View.VISIBLE ? View.GONE : View.VISIBLE);

        scope.close();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looked up after the base call returns. A click on the switch starts a tryout.
        shimmerSwitcherBtn = findView(R.id.eyeShadowShimmerSwitcherBtn);
        shimmerSwitcherBtn.setOnClickListener(this::onShimmerSwitchClicked);
        patternMenuContainer = findView(R.id.camera_pattern_menu_container);
        // Groups the pattern menu container, the switch and the divider id, so
        // updateExclusiveActionButton can set their visibility with one call.
        visibilityHelper = CameraButtonsHelper.of(patternMenuContainer, shimmerSwitcherBtn, R.id.divider);
    }

    @Override
    protected int getLayoutId() {
        // Video mode and consultation use a different layout than the photo camera.
        return makeupCamera.isVideoCam() || VideoConsultationUtility.isVideoConsultation() ? R.layout.panel_unit_live_2gridview_video_eye_shadow : R.layout.panel_unit_live_2gridview_camera_eye_shadow;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The color picker is created here, after the activity exists. Callbacks that use
        // colorPickerUnit assume this has already run.
        initColorPicker();
    }

    /**
     * Ends the tryout. Afterwards updateShimmerState, getShimmerValue, updateMenu and
     * restoreSelectedSku go back to each palette's own shimmer, and createApplyConfiguration stops
     * rewriting shimmer. shimmerTargetState keeps its last value but is not read again until the
     * next click.
     */
    public void resetTryoutFlag() {
        tryoutInProgress = false;
    }

    /**
     * E.g. with the switch on, the target becomes off, every palette item gets shimmer off at
     * intensity 0, and runTryout then applies the selected palette. Load errors are logged and
     * turned into completion, so the tryout is applied even when some palette fails to load.
     */
    private void onShimmerSwitchClicked(final View v) {
        // The flag is set before the sync, so getShimmerValue and applyEyeShadowEffect see the
        // tryout. The target is the inverse of the button's current state.
        tryoutInProgress = true;

        // Read from the switch, so the target always flips what the user currently sees, whether
        // that state came from the palette or from an earlier tryout.
        shimmerTargetState = !shimmerSwitcherBtn.isActivated();

        addDisposable(applyTryoutShimmer()
            .doOnError(RxSchedulers.ERROR_CONSUMER)
            .onErrorComplete()
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnComplete(this::runTryout)
            .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER));
    }

    /**
     * Submits createApplyConfiguration to the camera session executor and logs the tryout event
     * right away, without waiting for the apply to finish.
     */
    private void runTryout() throws Exception {
        // The effect is built and applied on the camera session executor, not on the main thread.
        final ListenableFutureTask<ListenableFuture<ApplyEffectCtrl.ApplyEffectInput>> task = ListenableFutureTask.create(this::createApplyConfiguration);
        CameraSession.EXECUTOR.execute(task);

        sendTryoutEvent(YMK1To1TryoutEvent.Operation.TRYOUT);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    /**
     * Runs on the camera session executor from runTryout, and directly from the picker's
     * onColorsChanged. It reads the selected palette and pattern rows, sets intensities, caches
     * the effect params, builds the shade selection and starts the apply. It returns the
     * controller's apply future, or the clear result on failure.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> createApplyConfiguration() {
        // Any failure, including a missing palette or pattern selection, clears the effect and
        // returns its result.
        try {
            // do the real apply
            final ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
            final CommonPanelItems.PatternItem patternItem = (CommonPanelItems.PatternItem) patternAdapter.getSelectedItem();
            Checks.checkNotNull(colorItem);
            Checks.checkNotNull(patternItem);

            final String palette = colorItem.getGuid();
            final String pattern = patternItem.getGuid();
            // These are the item's own color objects; in the sub-palette case intensities are
            // written onto them before the list is filtered.
            final List<YMKPrimitiveData.ColorPrimitive> colorPrimitives = colorItem.getColors();

            List<YMKPrimitiveData.ColorPrimitive> colorPrimitiveList;
            // Sub-palette: intensities are queried, written onto the colors at the palette's color
            // positions, and only those colors are applied. Positions past the color list are
            // skipped.
            if (!TextUtils.isEmpty(colorItem.getPalette().getSubPaletteGuid())) {
                // E.g. color positions [0, 2, 4] with queried intensities [60, 40] set color 0 to
                // 60 and color 2 to 40 and leave color 4 unchanged. With five colors the applied
                // list is [c0, c2, c4]; with three colors it is [c0, c2].
                List<Integer> positionList = (List<Integer>) PanelDataCenter.queryIntensities(pattern, palette, colorItem.getPalette().getSubPaletteGuid()).getValue();

                for (int i = 0; i < colorItem.getPalette().getColorPositions().size(); i++) {
                    final int pos;
                    if (i < positionList.size()) {
                        pos = positionList.get(i);
                    } else {
                        // Extra color positions with no queried intensity keep their current
                        // intensity.
                        continue;
                    }
                    if (colorItem.getPalette().getColorPositions().get(i) < colorPrimitives.size()) {
                        final YMKPrimitiveData.ColorPrimitive primitive = colorPrimitives.get(colorItem.getPalette().getColorPositions().get(i));
                        primitive.setIntensity(pos);
                    }
                }
                colorPrimitiveList = new ArrayList<>();
                for (int i = 0; i < colorItem.getPalette().getColorPositions().size(); ++i) {
                    if (colorItem.getPalette().getColorPositions().get(i) < colorPrimitives.size()) {
                        colorPrimitiveList.add(colorPrimitives.get(colorItem.getPalette().getColorPositions().get(i)));
                    }
                }
            } else {
                //old sku
                List<Integer> positionList = PanelDataCenter.getIntensities(pattern, palette);
                // Old SKU: the whole color list is applied with default intensities, and the
                // shimmer tryout is applied only here, and only when the SKU has shimmer.
                if (tryoutInProgress && colorItem.getSkuMetadata().hasShimmer()) {
                    // apply shimmer change from Tryout button
                    for (YMKPrimitiveData.ColorPrimitive color : colorPrimitives) {
                        color.setShimmerEnabled(shimmerTargetState);
                        color.setShimmerIntensity(getShimmerValue(color));
                    }
                    // cache shimmer color selection
                    colorItem.setColors(colorPrimitives);
                }
                colorPrimitiveList = colorPrimitives;
                TemplateConsts.IntensityHelper.apply(colorPrimitiveList, positionList, 0);
            }

            // Adapter and selection changes must run on the main thread, because this method runs
            // on the camera executor.
            AppContext.runOnUiThread(this::selectPalettePair);

            // Built with the filtered list, so in the sub-palette case only the chosen colors are
            // passed as colors, while the settings set below still carry the full list.
            final ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(pattern)
                .setPaletteGuid(palette)
                .setColors(colorPrimitiveList)
                .setPanelHidden(isPanelHidden());

            // cache it
            PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));

            // The color selection is built from the full color list plus positions, not the
            // filtered list, so the entry indices match palette positions.
            final Object colorSelection = createEffectRequest(pattern, palette, colorPrimitives, colorItem.getPalette().getColorPositions());

            final ApplyEffectCtrl.ApplyEffectInput input = builder.setSettings(colorSelection).build();

            // The apply is asynchronous. Its completion callback runs on the main thread, pairs
            // the palette rows again and, unless the picker is mid-edit, hands the applied colors
            // to the picker.
            final ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> future = makeupCamera.getApplyEffectCtrl().applyEffect(input);
            // Copied into a final local because the anonymous callback needs an effectively final
            // reference, and colorPrimitiveList is assigned in two branches.
            final List<YMKPrimitiveData.ColorPrimitive> appliedColors = colorPrimitiveList;
            FutureUtils.addCallback(future, new FutureCallback2<ApplyEffectCtrl.ApplyEffectInput>() {
                @Override
                public void onComplete() {
                    selectPalettePair();
                    // While the picker is being edited, its colors are not overwritten by the
                    // applied result.
                    if (colorPickerUnit.isEditing()) {
                        return;
                    }
                    applyColorPickerResult(appliedColors);
                }
            }, CallingThread.MAIN);

            return future;
        } catch (Throwable e) {
            return clearEffect(makeupCamera, getBeautyMode());
        }
    }


    @Override
    void initPaletteRecyclerView() {
        super.initPaletteRecyclerView();
        // The item animator is removed, likely so frequent refreshItem calls don't trigger change
        // animations.
        paletteRecycler.setItemAnimator(null);
    }

    /**
     * Pairing runs once the base recycler setup completes, so the first selection also shows its
     * paired row.
     */
    @Override
    io.reactivex.Completable initPanelRecyclers() {
        return super.initPanelRecyclers()
                .doOnComplete(this::selectPalettePair);
    }

    /**
     * E.g. collected keys [k1, k2] produce two patterns built from the SKU metadata, and no keys
     * fall back to the adapter's defaults. SKUs with a sub-palette or without patterns use the
     * unit's own patterns in perfect-result mode and the defaults otherwise.
     */
    @Override
    protected List<SkuUnit.Pattern2> getPatternList() {
        // SKUs with patterns and no sub-palette build one pattern per collected key, falling back
        // to the defaults when no key is found.
        if (skuUnit.supportsPatterns() && TextUtils.isEmpty(skuUnit.getSelectedPalette().getSubPaletteGuid())) {
            List<SkuUnit.Pattern2> patternList = new ArrayList<>();

            List<String> keyList = CustomColorPanelAdapter.collectKeysFor(
                    skuUnit.getSelectedPalette().getGuid(), skuUnit.getSelectedPattern().getGuid());

            for (String ps : keyList) {
                SkuUnit.Pattern2 pattern = new SkuUnit.Pattern2(skuUnit.getMetadata(), ps);
                patternList.add(pattern);
            }
            return patternList.isEmpty() ? paletteAdapter.getDefaultPatterns(skuUnit) : patternList;
        } else {
            return paletteAdapter.isPerfectResultMode() ? skuUnit.getPatterns() : paletteAdapter.getDefaultPatterns(skuUnit);
        }
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(final boolean sampleMode) {
        // Only the perfect-result metadata uses the perfect adapter, whose restore callback
        // re-syncs the tryout shimmer.
        if (skuUnit.getMetadata() == SkuManager2.PERFECT_METADATA) {
            // perfect result palettes restore the selection, keeping the shimmer state
            CameraPaletteAdapter.EyeShadowPerfectPaletteAdapter paletteAdapter = new CameraPaletteAdapter.EyeShadowPerfectPaletteAdapter(getActivity(), sampleMode);
            // After a restore, restoreSelectedSku pushes a running tryout's shimmer into every
            // item again.
            paletteAdapter.setOnRestoreListener(this::restoreSelectedSku);
            return paletteAdapter;
        } else {
            return new CameraPaletteAdapter.EyeShadowSkuPaletteAdapter(getActivity(), sampleMode);
        }
    }

    /**
     * Outside a tryout, a restore leaves shimmer as each palette defines it. Errors from the color
     * loads go to the shared error consumer.
     */
    private void restoreSelectedSku() {
        if (tryoutInProgress) {
            // keep shimmer state when restoring
            addDisposable(applyTryoutShimmer()
                .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER));
        }
    }

    @Override
    DataEditCenter.DataEditor getEditCenterData() {
        return EditDataHolder.getEyeShadowItem();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuPanelListener;
    }


    /**
     * Reads the unit's selected palette before the base preparation runs, so it captures the
     * selection as it stood before that call.
     */
    @Override
    protected void prepareForPatternInit() {
        // cache selected sku first
        selectedSku = skuUnit.getSelectedPalette();
        super.prepareForPatternInit();
    }

    @Override
    void ensurePaletteSelection() {
        // Replaces the base selection with one that first tries the cached palette and then,
        // outside perfect-result mode, runs the base selection.
        selectColorPatternIfNeeded();
    }
    /**
     * E.g. a cached palette with guid A and sub-palette s1, against rows [A/s0, A/s1 as a
     * sub-item, A/s1], selects row 2 and scrolls to it. With no match nothing is selected here,
     * and the base call in the finally block decides.
     */
    private void selectColorPatternIfNeeded() {
        try {
            // The finally block always clears the cached SKU and, outside perfect-result mode,
            // runs the base selection, even on an early return.
            if (selectedSku == SkuUnit.Palette.NULL_PALETTE) {
                return;
            }
            // select the color sku cached, for sku selection, NOT for Perfect Result selection
            if (paletteAdapter.isPerfectResultMode()) {
                return;
            }

            final String skuName = selectedSku.getGuid();
            if (TextUtils.isEmpty(skuName)) {
                return;
            }

            // Sub-items are skipped, so only top-level rows can be restored. The cached palette's
            // sub-palette guid is dereferenced directly and must be non-null.
            for (int i = 0; i < paletteAdapter.getItemCount(); i++) {
                final SkuUnit.Palette p = ((ColorAdapter.ColorItem) paletteAdapter.getItem3(i)).getPalette();
                // A match needs a top-level item with an equal guid and sub-palette guid; the
                // first match wins.
                if (!paletteAdapter.isSubItem(i) && Checks.isEqual(skuName, p.getGuid())
                        && selectedSku.getSubPaletteGuid().equals(p.getSubPaletteGuid())) {
                    paletteAdapter.setSelectedPosition(i);
                    RecyclerViewScrollHelper.scrollToPosition(getPaletteRecycler(), i);
                    break;
                }
            }
        } finally {
            // Reset before the base call, so nothing stays cached even if the base selection
            // throws.
            selectedSku = SkuUnit.Palette.NULL_PALETTE;
            if (!this.paletteAdapter.isPerfectResultMode()) {
                super.ensurePaletteSelection();
            }
        }
    }

    /**
     * Creates the picker with an anonymous presenter whose callbacks read the panel's current
     * palette and pattern rows, then initializes it. pendingSelection belongs to this presenter
     * and links onCompareStart to onCompareEnd.
     */
    private void initColorPicker() {
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerPresenter<YMKPrimitiveData.ColorPrimitive>() {
            // Holds the effect that was live when a comparison started; the atomic getAndSet in
            // onCompareEnd clears it as it is read.
            private AtomicReference<EyeShadowSetting> pendingSelection = new AtomicReference<>();
            @Override
            public void onColorsChanged(final List<YMKPrimitiveData.ColorPrimitive> colors) {
                // Rebuilds the effect from the selected palette and pattern rows through
                // createApplyConfiguration and passes the future to runApplyTask.
                runApplyTask(createApplyConfiguration());
                // In perfect-result mode, the adapter's palette colors are refreshed from the
                // selected group. This assumes the adapter is the SKU adapter.
                if (paletteAdapter.isPerfectResultMode()) {
                    YMKPrimitiveData.PalettePrimitive colorGroup = (YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) CameraEyeShadowPanel.this.getPaletteAdapter().getSelectedItem()).getPalette().getData();
                    ((CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) paletteAdapter).updatePaletteColors(colorGroup.getColors(), colorGroup.getGuid());
                }
            }
            // Stores the color of the shade at the picker's selected index in the helper, keyed by
            // the palette's SKU guid, palette id and that shade's color index, then saves the
            // picker colors through buildResultCompletable. E.g. selected index 1, whose shade
            // uses color index 3, stores that shade's color 3 under channel 3.
            @Override
            public io.reactivex.Completable onApply() {
                ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) CameraEyeShadowPanel.this.getPaletteAdapter().getSelectedItem();
                SkuUnit.Palette palette = colorItem.getPalette();
                EyeShadowSetting selection = (EyeShadowSetting) EffectManager.getInstance().getEffect(BeautyMode.EYE_SHADOW);
                // The entry comes from the current effect selection, indexed by the picker's
                // selected index; an index outside the list throws.
                EyeShadowSetting.Shade entry = selection.getShades().get(colorPickerUnit.getSelectedIndex());

                ColorPickerHelper.getInstance().setColor(palette.getSkuGuid(), palette.getId(), entry.getColorIndex(),
                        entry.getColors().get(entry.getColorIndex()));
                return buildResultCompletable();
            }

            @Override
            public void onOpen() {
                // Opening the picker snapshots the current eye shadow colors into the store
                // through saveCustomColors.
                saveCustomColors();
            }

            @Override
            public void onEdited() {
                // An edit only redraws the palette rows; the colors are applied through onApply
                // and onColorsChanged.
                CameraEyeShadowPanel.this.paletteAdapter.notifyItemsChanged();
            }

            // Rebuilds the colors from the picker selection and writes each one into the helper by
            // channel. A busy session then stays open while the colors are applied and saved and
            // the pending store entries are restored.
            @Override
            public void onReset() {
                final ColorAdapter.ColorItem paletteItem = (ColorAdapter.ColorItem) CameraEyeShadowPanel.this.getPaletteAdapter().getSelectedItem();
                final SkuUnit.Palette palette = paletteItem.getPalette();
                final SkuUnit.Pattern2 pattern = ((CommonPanelItems.PatternItem) CameraEyeShadowPanel.this.getPatternAdapter().getSelectedItem()).getPattern();
                //converge EyeShadowSetting to selections with shades on color picker
                final List<DataEditCenter.EyeShadowItem.ShadeEntry> shadeEntryList = Lists.transform(buildPickerSelection().getShades(), this::toPrimitive);
                // Lists.transform gives a lazy view, so toPrimitive runs each time the view is
                // read, not when it is created.
                final List<YMKPrimitiveData.ColorPrimitive> applyData = new DataEditCenter.EyeShadowItem(EditDataHolder.getEyeShadowItem(), shadeEntryList).getColors();

                //cache selections if necessary
                final BusySession busySession = createBusySession();
                for (int i = 0; i < applyData.size(); i++) {
                    int channel;
                    // Sub-palette colors are cached under the palette's color positions; otherwise
                    // they are cached under their list index.
                    if (!TextUtils.isEmpty(palette.getSubPaletteGuid())) {
                        // E.g. color positions [1, 3] cache applyData[0] under channel 1 and
                        // applyData[1] under channel 3. applyData must be no longer than the
                        // position list.
                        channel = palette.getColorPositions().get(i);
                    } else {
                        channel = i;
                    }
                    ColorPickerHelper.getInstance().setColor(palette.getSkuGuid(), palette.getId(), channel,
                            applyData.get(i));
                }

                // Colors are applied and persisted first, then the pending stored colors are
                // restored. The busy session closes at the end in any case, and the pending entry
                // is cleared only on success.
                addDisposable(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> applyColorsAsync(applyData, palette, pattern))
                        .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> loadColorPaletteFlow(palette)))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(() -> clearColorCache(palette), RxSchedulers.ERROR_CONSUMER));
            }

            // A null shade throws NullPointerException from requireNonNull.
            private DataEditCenter.EyeShadowItem.ShadeEntry toPrimitive(final EyeShadowSetting.Shade entry) {
                return new DataEditCenter.EyeShadowItem.ShadeEntry(Objects.requireNonNull(entry).getPatternGuid(), entry.getPaletteGuid(), entry.getColorIndex(), entry.getPosition(), entry.getColors());
            }

            // clear color picker reference
            private void clearColorCache(final SkuUnit.Palette palette) throws Exception {
                // Removes the store's entries for this palette id and color indexes; it runs only
                // after the apply and the restore both succeed.
                ColorPickerStore.getInstance().removeAll(palette.getId(), palette.getColorIndexes());
            }

            // Order: the picker receives the colors, buildResultCompletable saves them as a custom
            // setting, then on the main thread persistColors reapplies the effect and marks the
            // entries pending. The defer in onReset means this runs only when the chain is
            // subscribed.
            private CompletableSource applyColorsAsync(final List<YMKPrimitiveData.ColorPrimitive> colors, final SkuUnit.Palette palette, final SkuUnit.Pattern2 pattern) throws Exception {
                if (!CollectionUtils.isEmpty(colors)) {
                    applyColorPickerResult(colors);
                    return buildResultCompletable()
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> persistColors(colors, palette, pattern)));
                } else {
                    // With no colors, the completable completes at once and nothing is persisted.
                    return io.reactivex.Completable.complete();
                }
            }

            // onColorsChanged reapplies the effect from the current selection. markPending then
            // flags the store entries for this palette, pattern and color indexes;
            // loadColorPaletteFlow reads pending entries for the same palette id and color
            // indexes.
            private void persistColors(List<YMKPrimitiveData.ColorPrimitive> colors, SkuUnit.Palette palette, SkuUnit.Pattern2 pattern) {
                onColorsChanged(colors);
                ColorPickerStore.getInstance().markPending(palette.getId(), pattern.getId(), palette.getColorIndexes());
            }

            // flatMapCompletable subscribes to every save and completes when all have completed.
            // An empty pending list completes at once, and any failed save fails the whole flow.
            private CompletableSource loadColorPaletteFlow(final SkuUnit.Palette palette) throws Exception {
                return io.reactivex.Observable.fromIterable(ColorPickerStore.getInstance().getPending(palette.getId(), palette.getColorIndexes()))
                        .flatMapCompletable(entry -> toColorCompletable(entry));
            }

            // Converts the entry's stored colors to primitives and saves them under its palette
            // and pattern guid.
            private CompletableSource toColorCompletable(final ColorPickerStore.Entry entry) throws Exception {
                return PanelDataCenter.saveCustomColors(entry.getPaletteGuid(), entry.getPatternGuid(), PanelDataCenter.toColorPrimitives(entry.getColors()));
            }

            @Override
            public void onCompareStart() {
                // The selection that was active before is kept in pendingSelection, so onHide can
                // reapply it.
                final EyeShadowSetting previous = buildPickerSelection();
                // With no selection, the comparison applies nothing and onCompareEnd finds nothing
                // to restore.
                if (previous != null) {
                    final EyeShadowSetting current = (EyeShadowSetting) EffectManager.getInstance().getEffect(BeautyMode.EYE_SHADOW);
                    pendingSelection.set(current);
                    // A second onCompareStart before onCompareEnd overwrites the saved effect with
                    // the effect live at that moment.
                    runApplyTask(toFuture(previous));
                }
            }

            @Override
            public void onCompareEnd() {
                // getAndSet ensures the saved selection is reapplied at most once per show.
                final EyeShadowSetting pending = pendingSelection.getAndSet(null);
                if (pending != null) {
                    runApplyTask(toFuture(pending));
                }
            }

            @Override
            public void onOpenCamera() {
                // Opening the camera from the picker refreshes the panel's initial state.
                refreshInitPanel();
            }

            // Merges the picker colors into the selected group and saves the group with the
            // selected pattern as a custom color setting; the returned completable is that save.
            // E.g. sub-palette positions [1, 3], picker colors [x, y] and a five-color group give
            // [g0, x, g2, y, g4], color indexes [1, 3] and intensities [ix, iy]. Color indexes and
            // intensities are written onto the palette's data object itself.
            io.reactivex.Completable buildResultCompletable() {
                final List<YMKPrimitiveData.ColorPrimitive> colors = CameraEyeShadowPanel.this.colorPickerUnit.getColors();
                final List<Integer> positionList = ((ColorAdapter.ColorItem) CameraEyeShadowPanel.this.getPaletteAdapter().getSelectedItem()).getPalette().getColorPositions();

                final YMKPrimitiveData.PalettePrimitive colorGroupPrimitive =
                        (YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) CameraEyeShadowPanel.this.getPaletteAdapter().getSelectedItem()).getPalette().getData();
                final YMKPrimitiveData.PatternPrimitive primitive =
                        (YMKPrimitiveData.PatternPrimitive) ((CommonPanelItems.PatternItem) CameraEyeShadowPanel.this.getPatternAdapter().getSelectedItem()).getPattern().getPrimitive();

                //Convert output color list
                final List<YMKPrimitiveData.ColorPrimitive> outColorPrimitives = PanelDataCenter.getColors(colorGroupPrimitive);
                final List<YMKPrimitiveData.ColorPrimitive> result;
                // Sub-palette picker colors are written into the full group list at their
                // positions; without a sub-palette, the picker colors are used as they are.
                if (!TextUtils.isEmpty(skuUnit.getSelectedPalette().getSubPaletteGuid())) {
                    // Picker colors beyond the position list are dropped.
                    for (int i = 0; i < colors.size(); i++) {
                        if (i < positionList.size()) {
                            final YMKPrimitiveData.ColorPrimitive c = colors.get(i);
                            final int position = positionList.get(i);
                            // Each position must be inside the group color list; an out-of-range
                            // position throws.
                            outColorPrimitives.set(position, c);
                        }
                    }
                    colorGroupPrimitive.setColorIndexes(positionList);
                    result = outColorPrimitives;
                } else {
                    result = colors;
                }
                if (paletteAdapter.isPerfectResultMode()
                        && CameraEyeShadowPanel.this.paletteAdapter instanceof CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) {
                    ((CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) CameraEyeShadowPanel.this.paletteAdapter).updatePaletteColors(result, colorGroupPrimitive.getGuid());
                }

                // Intensities come from every picker color in picker order, in the sub-palette
                // case as well.
                final List<Integer> selectedColors = new ArrayList<>();
                for (YMKPrimitiveData.ColorPrimitive colorPrimitive : colors) {
                    selectedColors.add(colorPrimitive.getIntensity());
                }
                colorGroupPrimitive.setIntensities(selectedColors);

                return PanelDataCenter.saveCustomColorSetting(colorGroupPrimitive, primitive, EffectManager.getInstance(), CameraEyeShadowPanel.this.getBeautyMode());
            }

            // Returns the live effect when the store has no colors for the selected group, pattern
            // and sub-palette. Otherwise it rebuilds the edit item's shade entries with the stored
            // list and builds a new shade selection from that list and the palette's color
            // positions.
            EyeShadowSetting buildPickerSelection() {
                final YMKPrimitiveData.PalettePrimitive colorGroupPrimitive =
                        (YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem())
                                .getPalette().getPrimitive();
                final YMKPrimitiveData.PatternPrimitive primitive =
                        (YMKPrimitiveData.PatternPrimitive) ((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem())
                                .getPattern().getPrimitive();

                DataEditCenter editCenter = EditDataHolder.createDataEditCenter();

                // Keeps any current item and otherwise falls back to the shared eye shadow item;
                // the getShadeEntries call below needs a non-null item.
                editCenter.setCurrentItem(editCenter.getCurrentItem() != null ? editCenter.getCurrentItem() : EditDataHolder.getEyeShadowItem());

                List<YMKPrimitiveData.ColorPrimitive> colors =
                        ColorPickerStore.getInstance().getColors(
                                colorGroupPrimitive.getGuid(),
                                primitive.getGuid(),
                                ((ColorAdapter.ColorItem) CameraEyeShadowPanel.this.paletteAdapter.getSelectedItem()).getPalette().getSubPaletteGuid());

                // Without stored picker colors, the live effect selection is used unchanged.
                if (CollectionUtils.isEmpty(colors)) {
                    return (EyeShadowSetting) EffectManager.getInstance().getEffect(BeautyMode.EYE_SHADOW);
                }

                DataEditCenter.EyeShadowItem tempDataItem = editCenter.getCurrentItem();

                List<DataEditCenter.EyeShadowItem.ShadeEntry> shadeEntryList = new ArrayList<>();

                for (DataEditCenter.EyeShadowItem.ShadeEntry entry : tempDataItem.getShadeEntries()) {
                    // Every shade entry gets the same full stored color list; only the index and
                    // position differ.
                    DataEditCenter.EyeShadowItem.ShadeEntry newEntry = new DataEditCenter.EyeShadowItem.ShadeEntry(entry.getPatternGuid(), entry.getPaletteGuid(), entry.getColorIndex(), entry.getPosition(), colors);
                    shadeEntryList.add(newEntry);
                }
                // The entries are replaced on the current item, and the item is set back on the
                // edit center before the selection is built from its guids.
                tempDataItem.setShadeEntries(shadeEntryList);
                editCenter.setCurrentItem(tempDataItem);
                // The selection's pattern and palette guids come from the edit item, not from the
                // adapter rows used for the store lookup above.
                final EyeShadowSetting selection = (EyeShadowSetting) createEffectRequest(editCenter.getCurrentItem().getPatternGuid(), editCenter.getCurrentItem().getPaletteGuid(), colors,
                        ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getColorPositions());
                return selection;
            }

            // Stores nothing when there is no eye shadow item. The new entry comes either from the
            // latest stored entry or from the first shade entry's colors overlaid with picked
            // colors.
            void saveCustomColors() {
                DataEditCenter.EyeShadowItem tempItem = EditDataHolder.getEyeShadowItem();
                if (tempItem == null) {
                    return;
                }
                // An existing entry for this palette, pattern and sub-palette is never
                // overwritten.
                if (ColorPickerStore.getInstance().contains(
                        tempItem.getPaletteGuid(), tempItem.getPatternGuid(), skuUnit.getSelectedPalette().getSubPaletteGuid())) {
                    return;
                }
                // The latest stored entry for this palette guid and the brand palette's color
                // indexes takes priority over rebuilding from shade entries.
                ColorPickerStore.Entry colorEntry = ColorPickerStore.getInstance().getLatest(tempItem.getPaletteGuid(), skuUnit.getBrandPalette().getColorIndexes());

                ImmutableList.Builder<YMKPrimitiveData.ColorPrimitive> builder = ImmutableList.builder();
                // E.g. a stored entry [s0, s1] yields copies of s0 and s1 that take the
                // intensities of the first shade entry's colors 0 and 1.
                if (colorEntry != null) {
                    for (int i = 0; i < colorEntry.getColors().size(); i++) {
                        YMKPrimitiveData.ColorPrimitive color = new YMKPrimitiveData.ColorPrimitive(colorEntry.getColors().get(i));
                        // The intensities come from the first shade entry's colors; the colors
                        // need at least as many items as the stored entry.
                        color.setIntensity(tempItem.getShadeEntries().get(0).getColors().get(i).getIntensity());
                        builder.add(color);
                    }
                } else {
                    // E.g. first-entry colors [a, b, c] and an entry at color index 1 adjusted to
                    // p give [a, p', c], where p' copies p with b's intensity. An entry without an
                    // adjustment puts its own color 1 back.
                    List<YMKPrimitiveData.ColorPrimitive> cloneList = new ArrayList<>(tempItem.getShadeEntries().get(0).getColors());
                    for (DataEditCenter.EyeShadowItem.ShadeEntry entry : tempItem.getShadeEntries()) {
                        // Picked colors replace the clone at each entry's color index and keep
                        // that entry's intensity.
                        if (ColorPickerHelper.getInstance().isAdjusted(skuUnit.getBrandPalette().getSkuGuid(), skuUnit.getBrandPalette().getId(), entry.getColorIndex())) {
                            YMKPrimitiveData.ColorPrimitive c = ColorPickerHelper.getInstance()
                                    .getColor(skuUnit.getBrandPalette().getSkuGuid(), skuUnit.getBrandPalette().getId(), entry.getColorIndex());
                            if (c != null) {
                                YMKPrimitiveData.ColorPrimitive newColor = new YMKPrimitiveData.ColorPrimitive(c);
                                newColor.setIntensity(entry.getColors().get(entry.getColorIndex()).getIntensity());
                                cloneList.set(entry.getColorIndex(), newColor);
                            } else {
                                // A helper that reports an adjustment but returns no color falls
                                // back to the entry's own color, as unadjusted entries do.
                                cloneList.set(entry.getColorIndex(), entry.getColors().get(entry.getColorIndex()));
                            }
                        } else {
                            cloneList.set(entry.getColorIndex(), entry.getColors().get(entry.getColorIndex()));
                        }
                    }
                    builder.addAll(cloneList);
                }

                // Keyed by beauty mode, palette and pattern guid and the brand palette's color
                // indexes; the colors come from ImmutableList.Builder and so cannot be modified.
                ColorPickerStore.Entry entry = new ColorPickerStore.Entry.Builder().setBeautyMode(CameraEyeShadowPanel.this.getBeautyMode())
                        .setPaletteGuid(tempItem.getPaletteGuid())
                        .setPatternGuid(tempItem.getPatternGuid())
                        .setSubPalette(skuUnit.getBrandPalette().getColorIndexes())
                        .setColors(builder.build())
                        .build();
                ColorPickerStore.getInstance().save(entry);
            }

            // Applies a stored selection with one color per shade, taken at that shade's color
            // index; the pattern and palette guids come from the first shade. E.g. two shades with
            // color indexes 0 and 2 apply [shade 0's color 0, shade 1's color 2]. The picker is
            // updated with these colors before the apply starts.
            private ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> toFuture(final EyeShadowSetting target) {
                // An empty selection clears the effect and returns a failed future instead of
                // applying.
                if (CollectionUtils.isEmpty(target.getShades())) {
                    clearEffect(makeupCamera, getBeautyMode());
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                // Lists.transform gives a lazy view, so each read looks up the shade's color
                // again.
                final List<YMKPrimitiveData.ColorPrimitive> colorPrimitiveList = Lists.transform(target.getShades(), new Function<EyeShadowSetting.Shade, YMKPrimitiveData.ColorPrimitive>() {
                    @Override
                    public YMKPrimitiveData.ColorPrimitive apply(final EyeShadowSetting.Shade entry) {
                        return Objects.requireNonNull(entry).getColors().get(entry.getColorIndex());
                    }
                });

                // update primitive colors
                applyColorPickerResult(colorPrimitiveList);

                final ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder()
                    .setBeautyMode(getBeautyMode())
                    .setPatternGuid(target.getShades().get(0).getPatternGuid())
                    .setPaletteGuid(target.getShades().get(0).getPaletteGuid())
                    .setColors(colorPrimitiveList)
                    .setPanelHidden(isPanelHidden());

                // The effect params are cached before the apply, as in createApplyConfiguration.
                PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));

                final ApplyEffectCtrl.ApplyEffectInput input = builder.setSettings(target).build();
                return makeupCamera.getApplyEffectCtrl().applyEffect(input);
            }

        });

        colorPickerUnit.init();
    }

    /**
     * Each SKU change passes the new SKU guid to the picker.
     */
    @Override
    void onSkuChanged(final SkuMetadata sku) {
        colorPickerUnit.setSkuId(sku.getSkuGuid());
    }

    /**
     * Hiding turns the picker's controls off with the same call that applyColorPickerResult uses
     * for an empty result.
     */
    @Override
    protected void hideColorPicker() {
        colorPickerUnit.setControlsEnabled(false);
    }

    /**
     * The feature flag chooses between giving the picker every color of the selected palette and
     * giving it only the first one.
     */
    @Override
    protected void applyColors() {
        addDisposable(FeatureFlags2.Feature.isEnabled()
                ? loadPaletteItems(skuUnit, getBeautyMode(), paletteAdapter)
                : loadLegacyPaletteItems(skuUnit, getBeautyMode(), paletteAdapter));
    }

    /** Reloads the palette colors after a SKU from the SKU panel was applied. */
    public void refreshPalette() {
        applyColors();
    }

    /**
     * Called from the completion of createApplyConfiguration, from toFuture, from applyColorsAsync
     * and from both palette loaders.
     */
    private void applyColorPickerResult(final List<YMKPrimitiveData.ColorPrimitive> result) {
        // An empty or null result hides the picker instead of showing empty colors.
        if (!CollectionUtils.isEmpty(result)) {
            colorPickerUnit.setColors(result);
            colorPickerUnit.setControlsEnabled(true);
        } else {
            colorPickerUnit.setControlsEnabled(false);
        }
    }

    /**
     * This panel always offers the color picker.
     */
    boolean isColorPickerSupported() {
        return true;
    }

    /** Gives the color picker every color of the selected palette. */
    private io.reactivex.disposables.Disposable loadPaletteItems(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        // findColorPrimitives runs on the calling thread before the Single is built, and
        // Single.just emits during subscribe, so the picker is updated before this method returns.
        return io.reactivex.Single.just(findColorPrimitives(skuUnit, beautyMode, adapter)).subscribe(this::applyColorPickerResult);
    }

    /** The older picker gets only the first color of the selected palette. */
    private io.reactivex.disposables.Disposable loadLegacyPaletteItems(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        // E.g. colors [a, b, c] give [a]. An empty list is passed on as it is and turns the picker
        // controls off. subList returns a view of the found list.
        final List<YMKPrimitiveData.ColorPrimitive> colors = findColorPrimitives(skuUnit, beautyMode, adapter);
        return io.reactivex.Single.just(colors.isEmpty() ? colors : colors.subList(0, 1)).subscribe(this::applyColorPickerResult);
    }
}
