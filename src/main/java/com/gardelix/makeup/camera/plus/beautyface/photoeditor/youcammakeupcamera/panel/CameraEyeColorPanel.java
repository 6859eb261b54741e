/*
 * Runs a live-camera makeup panel for the EYE_CONTACT beauty mode, built from a pattern list, a
 * palette list and an optional color picker. Choosing a pattern or palette writes the choice into
 * skuUnit, refreshes both adapters' selection and then previews and applies it.
 * createApplyConfiguration turns the selected pattern item, color item and color primitives into
 * an ApplyEffectInput, saves its first effect parameter and passes it to ApplyEffectCtrl. The
 * picker presenter caches colors in ColorPickerStore when opened, re-applies editors while
 * comparing and saves custom settings on apply or reset. Under the live layout, two seek bars
 * supply the color intensity and the color index, and left or right flings step through palettes
 * or patterns.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.ColorEditor;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.DataEditor;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.FlingGestureListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter.ColorItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems.PatternItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory.OnTriggerListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory.TriggerEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.ApplyEffectCtrl.ApplyEffectInput;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;
import com.pf.ymk.model.YMKPrimitiveData.PalettePrimitive;
import com.pf.ymk.model.YMKPrimitiveData.PatternPrimitive;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Fields such as skuUnit, patternAdapter, paletteAdapter, makeupCamera, messageSender and
 * buttonHolder are not declared here, so they come from the superclass chain.
 */
public final class CameraEyeColorPanel extends CameraPatternPalettePanel {

    /**
     * Both seek bars are created only when the live layout is enabled and stay null otherwise, so
     * every read of them sits behind the same TestConfigHelper check.
     */
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit sizeSeekBar;

    /**
     * Created in onActivityCreated; hideColorPicker, updateColorPicker and the apply callback
     * dereference it, so they must not run before that.
     */
    private ColorPickerUnit colorPicker;
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // The superclass setup runs first, because the picker and the seek bars are built on the
        // view and state it prepares.
        super.onActivityCreated(savedInstanceState);

        createColorPicker();

        if (TestConfigHelper.getInstance().isLiveLayoutEnabled()) {
            initSeekBars();
        }
    }

    /**
     * With the live layout on, the seek bar layout is chosen by camera type: the video variant for
     * a video camera, the camera variant otherwise.
     */
    @Override
    protected int getLayoutId() {
        if (TestConfigHelper.getInstance().isLiveLayoutEnabled()) {
            return makeupCamera.isVideoCam() ? R.layout.panel_unit_live_2gridview_video_seekbar : R.layout.panel_unit_live_2gridview_camera_seekbar;
        } else {
            return super.getLayoutId();
        }
    }

    /**
     * Each bar rebuilds and applies the effect only when the user moves it, so progress set in
     * code, for example by skuUnit.initSeekBar, does not re-apply. In video consultation both bars
     * are force-hidden.
     */
    private void initSeekBars() {
        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(final int value, final boolean fromUser, final boolean isChecked) {
                if (fromUser) {
                    // The returned future is not kept; the effect is applied through the future
                    // that createApplyConfiguration hands to ApplyEffectCtrl.
                    createApplyConfiguration();
                }
            }
        };
        colorSeekBar.setTitle(R.string.beautifier_color);

        sizeSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(final int value, final boolean fromUser, final boolean isChecked) {
                if (fromUser) {
                    createApplyConfiguration();
                }
            }
        };
        sizeSeekBar.setTitle(R.string.beautifier_size);

        if (VideoConsultationUtility.isVideoConsultation()) {
            colorSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
            sizeSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
        }
    }

    /**
     * The palette list is set up in doOnComplete, so it is built only after pattern initialization
     * completes, and not at all if that Completable errors.
     */
    @Override
    io.reactivex.Completable initPanelRecyclers() {
        setupRecyclerViews();

        return initPatternRecyclerView()
                .doOnComplete(this::initPaletteRecyclerView);
    }

    /**
     * The palette adapter first gets its default items. It takes items from skuUnit only for a
     * built-in SKU or when a pattern other than NONE is selected. The trace sections are closed by
     * hand, so an exception in between leaves them open.
     */
    @Override
    void initPaletteRecyclerView() {
        final DebugLog.TraceSection trace = DebugLog.trace("CameraEyeColorPanel", "initPaletteRecyclerView");

        updatePaletteItems();
        paletteAdapter.notifyItemsChanged();

        if (skuUnit.isBuiltinSku() || skuUnit.getSelectedPattern() != SkuUnit.Pattern2.NONE) {
            final DebugLog.TraceSection trace1 = DebugLog.trace("CameraEyeColorPanel", "getPalettes");
            final List<SkuUnit.Palette> palettes = skuUnit.getPalettes();
            trace1.close();

            final DebugLog.TraceSection trace2 = DebugLog.trace("CameraEyeColorPanel", "setPalettes");
            paletteAdapter.setItems(palettes);
            trace2.close();
        }

        // The adapter is attached only after its items are set, so the recycler's first layout
        // already sees the final list.
        getPaletteRecycler().setAdapter(paletteAdapter);

        registerPaletteTriggers();
        initPaletteActivatedPosition();
        trace.close();
    }

    @Override
    protected void updateMenu(final boolean isChecked) {
        // The superclass menu update runs before the recycler is switched, so switchMainMenu sees
        // its result.
        super.updateMenu(isChecked);

        final DebugLog.TraceSection trace = DebugLog.trace("CameraEyeColorPanel", "switchMainMenu");
        switchMainMenu();
        trace.close();
    }

    @Override
    void setRecyclerVisible(final boolean visible) {
        // The argument is ignored: the recycler is visible exactly when the SKU is built-in.
        super.setRecyclerVisible(skuUnit.isBuiltinSku());
    }

    /**
     * One recycler serves both lists: a built-in SKU shows palettes, anything else shows patterns.
     * For a built-in SKU with no pattern chosen, the palette selection is re-derived from skuUnit.
     * Otherwise the recycler scrolls to the pattern position, even when it is showing palettes.
     * The panel is laid out again last, because the swapped adapter changes the content.
     */
    private void switchMainMenu() {
        final boolean isBuiltInSku = skuUnit.isBuiltinSku();
        getPaletteRecycler().setAdapter(isBuiltInSku ? paletteAdapter : patternAdapter);

        if (isBuiltInSku && !patternAdapter.isPatternSelected()) {
            updateSelection();
        } else {
            RecyclerViewScrollHelper.scrollToPosition(getPaletteRecycler(), patternAdapter.getSelectedPosition());
        }

        relayoutPanel();
    }

    /**
     * Returns -1, meaning no palette, in two cases: a built-in SKU whose selected palette is NONE,
     * or any palette with an empty name. Only then is the superclass lookup skipped.
     */
    @Override
    protected int findPaletteIndex() {
        final boolean isBuiltIn = skuUnit.isBuiltinSku();
        final SkuUnit.Palette palette = skuUnit.getSelectedPalette();

        if (isBuiltIn && palette == SkuUnit.Palette.NONE) {
            return -1;
        }

        if (TextUtils.isEmpty(palette.getName())) {
            return -1;
        }

        return super.findPaletteIndex();
    }

    /**
     * Does nothing unless video consultation is supported. The binder connects the SKU panel, the
     * purchase handler and patternAdapter, and counts items as enabled while the camera SKU is not
     * locked.
     */
    @Override
    void prepareForPatternInit() {
        if (!VideoConsultationUtility.getInstance().isSupported()) {
            return;
        }

        final SkuItemBinder skuItemBinder = new SkuItemBinder(skuUnit.getPanel(), messageSender.getSkuPurchaseHandler());
        skuItemBinder.setEnabledCheck(() -> loadPatterns());
        skuItemBinder.setPatternAdapter(patternAdapter);
    }

    /**
     * True while makeupCamera reports no SKU lock.
     */
    private boolean loadPatterns() {
        return !makeupCamera.isSkuLocked();
    }

    /**
     * The order matters. The adapter position is set first, so getSelectedItem returns the tapped
     * pattern; skuUnit is updated and marked applied, and the picker gets that pattern's colors.
     * For a non-built-in SKU the palettes depend on the pattern, so they are reloaded before
     * updateSelection resolves the palette choice. Preview and apply come last.
     */
    @Override
    public final void onPatternSelected(final int position) {
        patternAdapter.setSelectedPosition(position);

        final SkuUnit.Pattern2 pattern = ((PatternItem) patternAdapter.getSelectedItem()).getPattern();
        skuUnit.setPattern(pattern);
        skuUnit.setPatternApplied(true);

        updateColorPicker(pattern.getColors());

        if (!skuUnit.isBuiltinSku()) {
            paletteAdapter.setItems(skuUnit.getPalettes());
            initPaletteActivatedPosition();
        }

        updateSelection();
        updatePreview();
        applyCurrentSelection();
    }

    /**
     * The palette goes into skuUnit first. A pattern position below 1 is raised to 1, for example
     * 0, which refreshOnResume selects, or -1. The first pattern after position 0 is then paired
     * with the palette before preview and apply.
     */
    @Override
    public void onPaletteSelected(final int position) {
        paletteAdapter.setSelectedPosition(position);
        final SkuUnit.Palette palette = ((ColorItem) paletteAdapter.getSelectedItem()).getPalette();
        skuUnit.setPalette(palette);

        if(patternAdapter.getSelectedPosition() < 1) {
            patternAdapter.setSelectedPosition(1);
        }

        skuUnit.setPattern(((PatternItem) patternAdapter.getSelectedItem()).getPattern());

        updatePreview();
        applyCurrentSelection();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    /**
     * Fails early with an immediate failed future and a disabled picker when there are no color
     * primitives. findIndex returning -1 falls back to index 0. Under the live layout the first
     * color takes the color bar's intensity, and the size bar's progress replaces the index: size
     * at 3 gives colorIndex 3 whatever findIndex returned.
     */
    @Override
    protected ListenableFuture<ApplyEffectInput> createApplyConfiguration() {
        final ColorItem colorItem = (ColorItem) paletteAdapter.getSelectedItem();
        final PatternItem patternItem = (PatternItem) patternAdapter.getSelectedItem();

        final String patternId = patternItem.getKey();

        final String colorId = colorItem.getKey();
        
        final List<ColorPrimitive> colors = findColorPrimitives(skuUnit, getBeautyMode(), paletteAdapter);

        if (CollectionUtils.isEmpty(colors)) {
            hideColorPicker();
            return Futures.immediateFailedFuture(new IllegalArgumentException("colors == null"));
        }

        int index = PanelDataCenter.findIndex(patternId, colorId);

        if (index == -1) {
            index = 0;
        }

        if (TestConfigHelper.getInstance().isLiveLayoutEnabled()) {
            // Changes the intensity on the first primitive object of the list from
            // findColorPrimitives.
            colors.get(0).setIntensity(colorSeekBar.getProgress());
            index = sizeSeekBar.getProgress();
        }

        final ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(patternId)
                .setColorId(colorId)
                .setColors(colors)
                .setColorIndex(index)
                .setSkipReloadTemplate(buttonHolder.isControlling());
        // Effect parameter 0 is saved from the builder before build(), so what is stored matches
        // what is applied.
        PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));

        final ApplyEffectInput input = builder.build();
        final ListenableFuture<ApplyEffectInput> future = makeupCamera.getApplyEffectCtrl().applyEffect(input);

        // On success, on the main thread, the picker is refreshed with the applied colors, but
        // only while it is not shown, so open edits are not overwritten. Failures are left to
        // whoever holds the returned future.
        FutureUtils.addCallback(future, new FutureCallback2<ApplyEffectInput>() {
            @Override
            public void onSuccess(ApplyEffectInput input) {
                if (!colorPicker.isPickerShown()) {
                    updateColorPicker(colors);
                }
            }
        }, CallingThread.MAIN);


        return future;
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(final RecyclerView recyclerView, final boolean isRetry) {
        return new CameraPatternAdapter.CameraEyeColorPatternAdapter(this, recyclerView, isRetry);
    }

    @Override
    protected List<SkuUnit.Pattern2> getPatternList() {
        return skuUnit.getPatterns();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(final boolean isRetry) {
        return new CameraPaletteAdapter.LiveColorPaletteAdapter(getActivity(), isRetry);
    }

    /**
     * Listeners are keyed by view type ordinal. The two NONE types go to handlePatternSelection,
     * which clears the effect. The two PATTERN types go to handlePaletteSelection, which selects
     * that pattern.
     */
    @Override
    protected void registerPatternTriggers() {
        final OnTriggerListener handlePatternSelection = event -> handlePatternSelection(event);
        patternAdapter.setOnTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.NONE_SKU.ordinal(), handlePatternSelection);
        patternAdapter.setOnTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.NONE_BUILT_IN.ordinal(), handlePatternSelection);

        final OnTriggerListener handlePaletteSelection = event -> handlePaletteSelection(event);
        patternAdapter.setOnTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.PATTERN_MAIN_SKU.ordinal(), handlePaletteSelection);
        patternAdapter.setOnTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.PATTERN_BUILT_IN.ordinal(), handlePaletteSelection);
    }

    /**
     * Always returns true, so the trigger is treated as consumed even when ignored. Tapping the
     * item already selected, or tapping while a control message is being sent, changes nothing.
     */
    private boolean handlePatternSelection(final TriggerEvent event) {
        if (event.getPosition() == patternAdapter.getSelectedPosition()) {
            return true;
        }

        if (messageSender.isSending()) {
            return true;
        }

        dismissOverlay();

        this.selectPosition(event.getPosition());
        updatePatternVisibility();
        hideColorPicker();
        // The NONE item turns the effect off, and empty ids (no pattern, no color) tell the peer.
        clearEffect(makeupCamera, getBeautyMode());
        sendControlMessage("", "", "");
        return true;
    }

    /**
     * Uses the same guards as handlePatternSelection, then hands the tapped pattern position to
     * onPatternSelected. Always returns true.
     */
    private boolean handlePaletteSelection(final TriggerEvent event) {
        if (event.getPosition() == patternAdapter.getSelectedPosition()) {
            return true;
        }

        if (messageSender.isSending()) {
            return true;
        }

        dismissOverlay();

        onPatternSelected(event.getPosition());

        return true;
    }

    /**
     * Sets the pattern position and redraws the palette items without changing the palette
     * selection.
     */
    private void selectPosition(final int position) {
        patternAdapter.setSelectedPosition(position);
        paletteAdapter.notifyItemsChanged();
    }

    /**
     * Without the permissions checked by PermissionChecker this returns at once, and the SKU lock
     * is not released either. Otherwise the pattern selection goes back to position 0.
     */
    @Override
    public void refreshOnResume() {
        if (!PermissionChecker.forFragment(this).pass()) {
            return;
        }

        selectPosition(0);
        updatePatternVisibility();
        skuUnit.releaseLock();
    }

    @Override
    protected void onResumeUnits() {
        super.onResumeUnits();
        // The seek bars exist only under the live layout, so this guard must stay in step with
        // onActivityCreated.
        if (TestConfigHelper.getInstance().isLiveLayoutEnabled()) {
            skuUnit.initSeekBar(colorSeekBar, sizeSeekBar);
        }
    }

    /**
     * skuUnit can still be null before setup, and only horizontal flings count. A built-in SKU
     * steps through palettes, anything else through patterns.
     */
    @Override
    public void onFling(final FlingGestureListener.Direction direction) {
        if (skuUnit == null) {
            return;
        }

        if (direction != FlingGestureListener.Direction.LEFT && direction != FlingGestureListener.Direction.RIGHT) {
            return;
        }

        if (skuUnit.isBuiltinSku()) {
            flingPalette(direction);
        } else {
            flingPattern(direction);
        }
    }

    /**
     * Passes 1 as the lower bound, where flingPalette passes 0, so pattern flings never land on
     * position 0. Ignored while LiveMakeupCtrl is busy. A result of -1 means there is no next
     * item, and nothing moves.
     */
    private void flingPattern(final FlingGestureListener.Direction direction) {
        final CameraPatternAdapter adapter = getPatternAdapter();

        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }

        if (LiveMakeupCtrl.isBusy()) {
            return;
        }

        final int nextIndex = findNextIndex(direction, 1, adapter.getItemCount(), adapter.getSelectedPositions());

        if (nextIndex != -1) {
            RecyclerViewScrollHelper.scrollToPosition(getPatternRecycler(), nextIndex);
            onPatternSelected(nextIndex);
        }
    }

    /**
     * Palette counterpart of flingPattern: positions start at 0 and the palette recycler is
     * scrolled before selecting.
     */
    private void flingPalette(final FlingGestureListener.Direction direction) {
        final CameraPaletteAdapter adapter = getPaletteAdapter();

        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }

        if (LiveMakeupCtrl.isBusy()) {
            return;
        }

        final int nextIndex = findNextIndex(direction, 0, adapter.getItemCount(), adapter.getSelectedPositions());

        if (nextIndex != -1) {
            RecyclerViewScrollHelper.scrollToPosition(getPaletteRecycler(), nextIndex);
            onPaletteSelected(nextIndex);
        }
    }

    /**
     * The palette position is found from skuUnit's selected palette. If the adapter then has a
     * selection, skuUnit is set back to the palette held by that adapter item. The scroll target
     * follows switchMainMenu: the palette position for a built-in SKU, the pattern position
     * otherwise.
     */
    private void updateSelection() {
        final int index = paletteAdapter.indexOf(skuUnit.getSelectedPalette());
        paletteAdapter.setSelectedPosition(index);
        syncPaletteSelection();

        if (paletteAdapter.hasSelection()) {
            skuUnit.setPalette(((ColorItem) paletteAdapter.getSelectedItem()).getPalette());
        }

        RecyclerViewScrollHelper.scrollToPosition(getPaletteRecycler(), skuUnit.isBuiltinSku() ? paletteAdapter.getSelectedPosition() : patternAdapter.getSelectedPosition());
    }

    @Override
    DataEditor getEditCenterData() {
        return EditDataHolder.getEyeContactData();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuPanelListener;
    }

    /**
     * Each panel-open event sends one EyeColor feature tryout event.
     */
    SkuPanel.SkuEventListener skuPanelListener = new SkuPanelListener() {
        @Override
        public void onPanelOpened() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.EyeColor)
                    .send();
        }
    };

    /**
     * The presenter's callbacks read the current adapter selections through the panel, so they
     * must run while both adapters are set up. init() runs once the presenter is attached.
     */
    private void createColorPicker() {

        colorPicker = ColorPickerUnit.create(this, new ColorPickerPresenter<ColorPrimitive>() {
            // Holds the editor saved by onCompareStart until onCompareEnd takes it; null means no
            // comparison is running.
            private final AtomicReference<ColorEditor> sessionRef = new AtomicReference<>();

            @Override
            public void onColorsChanged(final List<ColorPrimitive> colors) {
                updatePreview();
            }

            @Override
            public io.reactivex.Completable onApply() {
                final PatternItem patternItem = (PatternItem) getPatternAdapter().getSelectedItem();
                final SkuUnit.Pattern2 pattern = patternItem.getPattern();
                ColorPickerHelper.getInstance()
                        .markApplied(pattern.getSkuGuid(), pattern.getName());
                return createPreview();
            }

            @Override
            public void onOpen() {
                cacheCurrentColors();
            }

            @Override
            public void onEdited() {
                patternAdapter.notifyItemsChanged();
            }

            @Override
            public void onReset() {
                final List<ColorPrimitive> colors = currentEditCenter()
                        .getEditor()
                        .getColors();

                if (CollectionUtils.isEmpty(colors)) {
                    return;
                }

                final ColorItem item = (ColorItem) getPaletteAdapter()
                        .getSelectedItem();
                final SkuUnit.Palette palette = item.getPalette();
                final PalettePrimitive primitive = (PalettePrimitive) palette.getPrimitive();
                primitive.setColors(colors);

                updateColorPicker(colors);
                ColorPickerHelper.getInstance()
                        .markReset(palette.getSkuGuid(), palette.getName());

                final BusySession busySession = createBusySession();

                addDisposable(createPreview()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(() -> applyList(colors),
                                e -> logSelectionError(e)));
            }

            private void logSelectionError(final Throwable e) throws Exception {
                Log.error("CameraEyeColorPanel", "[onReset] failed.", e);
            }

            private void applyList(final List<ColorPrimitive> colors) throws Exception {
                onColorsChanged(colors);
            }

            @Override
            public void onCompareStart() {
                final ColorEditor editor = currentEditCenter()
                        .getEditor();

                if (editor == null) {
                    return;
                }

                // Keep the default editor so onRestoreState can re-apply it.
                sessionRef.set(EditDataHolder.getEyeContactData());
                runApplyTask(applyEditor(editor));
            }

            @Override
            public void onCompareEnd() {
                final ColorEditor editor = sessionRef.getAndSet(null);

                if (editor == null) {
                    return;
                }

                runApplyTask(applyEditor(editor));
            }

            @Override
            public void onOpenCamera() {
                // Opening the camera only disables the picker controls.
                dismissPicker();
            }

            // When a palette is selected, the picker's colors are copied into its item first.
            // Re-setting each adapter's current position then makes the adapters pick up the
            // change. The palette and pattern primitives are read only afterwards, so the saved
            // custom setting includes the edited colors.
            io.reactivex.Completable createPreview() {

                if (paletteAdapter.hasSelection()) {
                    ((ColorItem) paletteAdapter.getSelectedItem()).setColors(colorPicker.getColors());
                    paletteAdapter.setSelectedPosition(paletteAdapter.getSelectedPosition());
                }

                if (patternAdapter.isValidPosition(patternAdapter.getSelectedPosition())) {
                    patternAdapter.setSelectedPosition(patternAdapter.getSelectedPosition());
                }


                final ColorItem item = (ColorItem) getPaletteAdapter()
                        .getSelectedItem();
                final PalettePrimitive palettePrimitive = (PalettePrimitive) item.getPalette()
                        .getPrimitive();
                final PatternItem patternItem = (PatternItem) getPatternAdapter()
                        .getSelectedItem();
                final PatternPrimitive patternPrimitive = (PatternPrimitive) patternItem.getPattern()
                        .getPrimitive();

                return PanelDataCenter.saveCustomColorSetting(palettePrimitive, patternPrimitive, EffectManager.getInstance(), getBeautyMode());
            }

            // Looks up the latest picker entry by the palette primitive's id. With no entry it
            // returns a fresh DataEditCenter. Otherwise the editor is kept, or falls back to the
            // eye-contact data, and non-empty stored colors replace its colors, with the color
            // value taken from the first color's id.
            DataEditCenter currentEditCenter() {
                final PalettePrimitive primitive = (PalettePrimitive) ((ColorItem) getPaletteAdapter()
                        .getSelectedItem()).getPalette()
                        .getPrimitive();
                final ColorPickerStore.Entry entry = ColorPickerStore.getInstance()
                        .getLatest(primitive.getId());

                if (entry == null) {
                    return new DataEditCenter();
                }

                final DataEditCenter editCenter = EditDataHolder.createDataEditCenter();
                editCenter.setEditor(getBeautyMode(), editCenter.getEditor() != null ?
                        editCenter.getEditor() : EditDataHolder.getEyeContactData());

                final List<ColorPrimitive> colors = entry.getColors();

                if (!CollectionUtils.isEmpty(colors)) {
                    final DataEditor editor = editCenter.getEditor();
                    editor.setColors(colors);
                    editor.setColorValue(colors.get(0)
                            .getColorId());
                    editCenter.setEditor(getBeautyMode(), editor);
                }

                return editCenter;
            }

            // Writes only when the store has no entry for this color id and pattern id. It reuses
            // the latest entry for the color id when it has as many colors as the editor, and
            // takes the editor's colors otherwise. For example, with 2 editor colors and a 3-color
            // entry, the editor's 2 are used. Each color is copied with the editor's intensity
            // truncated to int.
            void cacheCurrentColors() {
                final DataEditor editor = EditDataHolder.getEyeContactData();

                if (!ColorPickerStore.getInstance()
                        .contains(editor.getColorId(), editor.getPatternId())) {
                    final ColorPickerStore.Entry entry = ColorPickerStore.getInstance()
                            .getLatest(editor.getColorId());
                    final ImmutableList.Builder<ColorPrimitive> builder = ImmutableList.builder();
                    List<ColorPrimitive> colors;

                    if ((entry == null || entry.getColors()
                            .size() != editor.getColors().size())) {
                        colors = editor.getColors();
                    } else {
                        colors = entry.getColors();
                    }

                    final int size = colors.size();

                    for (int i = 0; i < size; i++) {
                        final ColorPrimitive c = new ColorPrimitive(colors.get(i));
                        c.setIntensity((int) editor.getIntensity());
                        builder.add(c);
                    }

                    final ColorPickerStore.Entry cacheEntry = new ColorPickerStore.Entry.Builder()
                            .setBeautyMode(getBeautyMode())
                            .setColorId(editor.getColorId())
                            .setPatternId(editor.getPatternId())
                            .setColors(builder.build())
                            .build();

                    ColorPickerStore.getInstance()
                            .save(cacheEntry);
                }
            }

            // Only a DataEditor can be applied; any other ColorEditor gives a failed future. The
            // cast makes the call use the DataEditor overload below.
            private ListenableFuture<ApplyEffectInput> applyEditor(final ColorEditor editor) {
                return editor instanceof DataEditor ? applyEditor((DataEditor) editor)
                        : Futures.immediateFailedFuture(new IllegalArgumentException("not a makeup editor"));
            }

            // Null colors disable the picker and fail at once; otherwise the picker shows these
            // colors before the effect is built. Unlike createApplyConfiguration, no color index
            // or seek bar value is set here.
            private ListenableFuture<ApplyEffectInput> applyEditor(final DataEditor editor) {
                final List<ColorPrimitive> makeupColor = editor.getColors();

                if (makeupColor == null) {
                    hideColorPicker();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                updateColorPicker(makeupColor);

                final ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPatternGuid(editor.getPatternId())
                        .setColorId(editor.getColorId())
                        .setColors(makeupColor)
                        .setSkipReloadTemplate(buttonHolder.isControlling());
                PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));

                final ApplyEffectInput input = builder.build();
                return makeupCamera.getApplyEffectCtrl().applyEffect(input);
            }
        });
        colorPicker.init();
    }

    @Override
    void onSkuChanged(final SkuMetadata metadata) {
        colorPicker.setColors(metadata.getColors());
    }

    @Override
    protected void hideColorPicker() {
        colorPicker.setControlsEnabled(false);
    }

    @Override
    protected void applyColors() {
        final List<ColorPrimitive> colors = findColorPrimitives(skuUnit, getBeautyMode(), paletteAdapter);

        updateColorPicker(colors);
    }

    /**
     * A null or empty list disables the controls without changing the colors already shown.
     * Otherwise the colors are set before the controls are enabled.
     */
    private void updateColorPicker(final List<ColorPrimitive> colors) {
        if (!CollectionUtils.isEmpty(colors)) {
            colorPicker.setColors(colors);
            colorPicker.setControlsEnabled(true);
        } else {
            colorPicker.setControlsEnabled(false);
        }
    }

    /**
     * Same effect as dismissPicker; both only disable the picker controls.
     */
    private void dismissOverlay() {
        hideColorPicker();
    }

    private void dismissPicker() {
        hideColorPicker();
    }

    /**
     * Updating the selection ends by calling updateExclusiveActionButton with false.
     */
    private void syncPaletteSelection() {
        updateExclusiveActionButton(false);
    }
}
