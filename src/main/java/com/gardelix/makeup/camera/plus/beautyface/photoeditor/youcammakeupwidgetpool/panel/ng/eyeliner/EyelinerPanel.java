/*
 * Runs the eyeliner editing panel. It loads the palettes and patterns of the SKU held by
 * skuController off the main thread and binds them to two recycler grids, which tabs switch
 * between through a ViewFlipper. The chosen palette, pattern, colors and seek bar intensity are
 * pushed into the Stylist singleton and the edit session, and then a preview is rendered. Control
 * usually runs applyTemplate, applyPickedItem, loadPalettesAndApply, applyTaskAndRefresh, and then
 * the small strategy tasks and callbacks at the end of the class. paletteAdapter and
 * patternAdapter are replaced on every load and share one special case: palette position 0, tested
 * by updateCompareButton. The color picker presenter stores custom colors through ColorPickerStore
 * and PanelDataCenter.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyeliner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.FeatureTabUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.MoreButtonController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.UnitFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ViewAnimationUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.BaseItemAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.checks.Checks;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.BackgroundTask;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

/**
 * 彩妆 - 眼线 - 主选单
 */
public class EyelinerPanel extends EditingSessionPanel {
    /** UI components start */
    private SeekBarUnit seekBar;
    /**
     * Rebuilt by onResumeCleanup on every SKU pick. checkGeneralSetting shows it only for built-in
     * SKUs.
     */
    private MoreButtonController menuUnit;

    /**
     * Created in resetPanZoomView, which must run after setupColorPickerButton because the picker
     * is handed the seek bar through setSeekBars.
     */
    private ColorPickerUnit colorPicker;
    /**
     * Found lazily by cancelPendingTask and flushEvents during the first pick. Until then both may
     * be null, which the tab handlers and selectPatternItem check for.
     */
    private RecyclerView colorGridView, patternGridView;
    /**
     * Set in applyQuickLaunchState. Child index equals tab position: 0 for colors, 1 for patterns.
     */
    private ViewFlipper categoryFlipper;
    /** UI components end */
    SkuUnit skuController;
    /**
     * Wraps both the palette and the pattern adapters for their grids. It is created in
     * shouldShowTopBar from skuController.getPanel(), so setupSkuController must run first.
     */
    private SkuItemBinder skuAdapter;


    /**
     * A new palette adapter comes from every setPalettes call and a new pattern adapter from every
     * getPatternsFuture call, so their trigger listeners are reattached each time by
     * resetToolbarState and initPatternListener.
     */
    private EyelinerPaletteAdapter paletteAdapter;
    private EyelinerPatternAdapter patternAdapter;

    /**
     * Strategy objects handed to loadPalettesAndApply and applyTaskAndRefresh. A CurrentStyleTask
     * picks the pattern to apply, and a NullCallable runs an intensity step after that pattern is
     * set.
     */
    private final CurrentStyleTask currentStyleTask = new CurrentStyleTask();
    private final CurrentStyleTask selectedPatternTask = new SelectedPatternTask();
    private final NullCallable noOpTask = new NullCallable();
    private final NullCallable progressTask = new ProgressTask();

    // set when the "more" button opens the download page, handled in onResume()
    private boolean needsPatternMenu;


    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuPanelListener ;
    }


    // === create new color picker === //
    private void resetPanZoomView() {
        ColorPickerUnit.CompareHandler editCompareHandler = new ColorPickerUnit.CompareHandler(this);
        // The presenter's callbacks tie the picker to the palette grid, the edit session and
        // ColorPickerStore.
        colorPicker = ColorPickerUnit.create(this,
                new ColorPickerPresenter<YMKPrimitiveData.ColorPrimitive>() {
                    @Override
                    public void onColorsChanged(List<YMKPrimitiveData.ColorPrimitive> saved) {
                        // Any picker color change re-renders with apply and a busy indicator.
                        updatePreview(true, true);
                    }

                    @Override
                    public Completable onApply() {
                        // Requires a selected palette item. It marks that palette applied by its
                        // id and then returns the save built by buildApplyCompletable.
                        ColorAdapter.ColorItem item = paletteAdapter.getSelectedItem();
                        SkuUnit.Palette palette = item.getPalette();

                        ColorPickerHelper.getInstance().markApplied(palette.getSkuGuid(), palette.getId());
                        return buildApplyCompletable();
                    }

                    @Override
                    public void onOpen() {
                        saveColorSet();
                    }

                    @Override
                    public void onEdited() {
                        paletteAdapter.resetColors();
                    }

                    @Override
                    public void onReset() {
                        // Everything is captured up front, including the colors from a fresh edit
                        // center, so the deferred steps below work on the state as it was when
                        // reset began.
                        ColorAdapter.ColorItem item = paletteAdapter.getSelectedItem();
                        SkuUnit.Palette palette = item.getPalette();
                        SkuUnit.Pattern2 pattern = patternAdapter.getSelectedItem().getPattern();
                        DataEditCenter.DataEditor editor = buildDataEditCenter().getEditor();
                        List<YMKPrimitiveData.ColorPrimitive> selectedColors = editor.getColors();
                        BusySession session = newBusySession();

                        ColorPickerHelper.getInstance().markApplied(palette.getSkuGuid(), palette.getGuid());
                        // defer builds each step only on subscription, and andThen starts saving
                        // pending pattern colors only after the colors have been applied and
                        // marked pending.
                        Completable finalTask = Completable.defer((Callable<CompletableSource>) () -> applyColorsAndPattern(selectedColors, editor, palette, pattern))
                                .andThen(Completable.defer((Callable<CompletableSource>) () -> buildPatternCompletable(palette)));
                        // doFinally closes the busy session on success, error or disposal. Saved
                        // entries for the palette are cleared only on success, and errors go to
                        // RxSchedulers.ERROR_CONSUMER.
                        addDisposable(finalTask
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .doFinally(session::close)
                                .subscribe(() -> clearSavedColors(palette), RxSchedulers.ERROR_CONSUMER));
                    }

                    private CompletableSource applyColorsAndPattern(List<YMKPrimitiveData.ColorPrimitive> colors,
                            DataEditCenter.DataEditor editor, SkuUnit.Palette palette, SkuUnit.Pattern2 pattern) throws Exception {
                        // With no colors the step completes at once and marks nothing pending. The
                        // next step then saves only entries already pending for the palette.
                        if (!CollectionUtils.isEmpty(colors)) {
                            applyEditorColors(editor);
                            Completable applyPaletteTask = buildApplyCompletable();
                            // Switching to the main thread lets saveColorSelection run
                            // updatePreview, through onColorsChanged, on the UI thread.
                            return applyPaletteTask
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .andThen(Completable.fromRunnable((Runnable) () -> saveColorSelection(colors, palette, pattern)));
                        }
                        return Completable.complete();
                    }

                    private void saveColorSelection(List<YMKPrimitiveData.ColorPrimitive> colors, SkuUnit.Palette palette, SkuUnit.Pattern2 pattern) {
                        onColorsChanged(colors);

                        // Marks the palette and pattern pair so that buildPatternCompletable
                        // writes it out.
                        ColorPickerStore.getInstance().markPending(palette.getId(), pattern.getId());
                    }

                    private CompletableSource buildPatternCompletable(SkuUnit.Palette palette) throws Exception {
                        // Emits one save per pending entry and completes when every save has
                        // completed. An empty pending list completes immediately.
                        return Observable.fromIterable(ColorPickerStore.getInstance().getPending(palette.getId()))
                                .flatMapCompletable(colorSet -> buildPanelData(colorSet));
                    }

                    private CompletableSource buildPanelData(ColorPickerStore.Entry colorSet)
                            throws Exception {
                        return PanelDataCenter.saveCustomColors(colorSet.getPaletteGuid(), colorSet.getPatternGuid(),
                                PanelDataCenter.toColorPrimitives(colorSet.getColors()));
                    }

                    // Runs only after every save succeeds, so a failed reset leaves the entries in
                    // the store.
                    private void clearSavedColors(SkuUnit.Palette palette) throws Exception {
                        ColorPickerStore.getInstance().removeAll(palette.getId());
                    }

                    @Override
                    public void onOpenCamera() {
                        // Both casts require the palette and pattern primitives to be
                        // PalettePrimitive and PatternPrimitive, or a ClassCastException is
                        // thrown. The camera is opened for the current SKU and pattern, with the
                        // session and buffer kept.
                        SkuUnit.Palette palette = paletteAdapter.getSelectedItem().getPalette();
                        YMKPrimitiveData.PalettePrimitive colorName = (YMKPrimitiveData.PalettePrimitive) palette.getPrimitive();
                        SkuUnit.Pattern2 pattern = patternAdapter.getSelectedItem().getPattern();
                        YMKPrimitiveData.PatternPrimitive patternName = (YMKPrimitiveData.PatternPrimitive) pattern.getPrimitive();
                        startActivity(new Intent(getContext(), CameraActivity.class)
                                .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                                .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                                .putExtra("SkuGuid", skuController.getSkuMetadata().getGuid())
                                .putExtra("SkuItemGuid", colorName.getGuid())
                                .putExtra("PatternGuid", patternName.getGuid())
                                .putExtra("PaletteGuid", colorName.getGuid())
                                .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
                    }

                    @Override
                    public void onCompareStart() {
                        // The compare view gets a new edit center each time, so saved picker
                        // colors are read fresh for every compare.
                        editCompareHandler.show(colorPicker, buildDataEditCenter());
                    }

                    @Override
                    public void onCompareEnd() {
                        editCompareHandler.hide(colorPicker);
                    }

                    // The seek bar and palette cell updates run when this method is called. Only
                    // the returned Completable waits for subscription. The palette colors are
                    // saved against the pattern colors of the session editor's pattern, under the
                    // current session id.
                    Completable buildApplyCompletable() {
                        // update seek bar from the selected color
                        seekBar.setProgress(colorPicker.getColors().get(colorPicker.getSelectedIndex()).getIntensity());

                        if (paletteAdapter.hasSelection()) {
                            paletteAdapter.getSelectedItem().setColors(colorPicker.getColors());
                            paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                        }

                        return PanelDataCenter.savePaletteColors(
                                (YMKPrimitiveData.PalettePrimitive) paletteAdapter.getSelectedItem().getPalette().getPrimitive(),
                                PanelDataCenter.getPatternColors(getOriginalPatternGuid()),
                                getEditSession().getSessionId(), getBeautyMode());
                    }

                    // Builds the edit center from the edit session. If the store has colors for
                    // this palette and pattern, they replace the editor's colors, and the
                    // intensity comes from the first one: saved intensities [70, 40] give an
                    // editor intensity of 70.
                    DataEditCenter buildDataEditCenter() {
                        //for compare purpose, each time create a new one
                        SkuUnit.Palette palette = paletteAdapter.getSelectedItem().getPalette();
                        YMKPrimitiveData.PalettePrimitive colorName = (YMKPrimitiveData.PalettePrimitive) palette.getPrimitive();
                        SkuUnit.Pattern2 pattern = patternAdapter.getSelectedItem().getPattern();
                        YMKPrimitiveData.PatternPrimitive patternName = (YMKPrimitiveData.PatternPrimitive) pattern.getPrimitive();

                        DataEditCenter dataEditCenter = new DataEditCenter(getEditSession());
                        List<YMKPrimitiveData.ColorPrimitive> savedColors = ColorPickerStore
                                .getInstance().getColors(colorName.getGuid(), patternName.getGuid());
                        if (!CollectionUtils.isEmpty(savedColors)) {
                            DataEditCenter.DataEditor editor = dataEditCenter.getEditor();
                            editor.setColors(savedColors);
                            editor.setIntensity(savedColors.get(0).getIntensity());
                            dataEditCenter.setEditor(editor);
                        }

                        return dataEditCenter;
                    }

                    // Snapshots the session editor's colors into the store once per palette and
                    // pattern pair. It returns without saving when there is no editor or the pair
                    // was stored before, so reopening the picker keeps earlier edits.
                    void saveColorSet() {
                        DataEditCenter.DataEditor editor = getEditSession().getEditor();
                        if (editor == null) {
                            return;
                        }
                        boolean savedBefore = ColorPickerStore.getInstance().contains(editor.getPaletteGuid(), editor.getPatternGuid());
                        if (savedBefore) {
                            //if combo is set before, do not save it
                            return;
                        }

                        ColorPickerStore.Entry colorSet = ColorPickerStore.getInstance().getLatest(editor.getPaletteGuid());
                        List<YMKPrimitiveData.ColorPrimitive> colorList;

                        ImmutableList.Builder<YMKPrimitiveData.ColorPrimitive> colorPrimitives = ImmutableList.builder();
                        // The latest entry for the palette is reused only when it has as many
                        // colors as the editor. A 2-color entry against a 3-color editor falls
                        // back to the editor's colors.
                        if (colorSet == null || colorSet.getColors().size() != editor.getColors().size()) {
                            colorList = editor.getColors();
                        } else {
                            colorList = colorSet.getColors();
                        }

                        // Every copy gets the editor's single intensity cast to int, so all stored
                        // colors share one intensity.
                        for (int i = 0; i < colorList.size(); ++i) {
                            YMKPrimitiveData.ColorPrimitive tmp = new YMKPrimitiveData.ColorPrimitive(colorList.get(i));
                            tmp.setIntensity((int) editor.getIntensity());
                            colorPrimitives.add(tmp);
                        }


                        //create ColorSet
                        ColorPickerStore.Entry savedColorSet = new ColorPickerStore.Entry.Builder()
                                .setBeautyMode(getBeautyMode())
                                .setPaletteGuid(editor.getPaletteGuid())
                                .setPatternGuid(editor.getPatternGuid())
                                .setColors(colorPrimitives.build())
                                .build();

                        ColorPickerStore.getInstance().save(savedColorSet);
                    }
                });
        // The picker drives this panel's only seek bar. If the session already has an editor, its
        // colors are loaded into the picker now.
        colorPicker.setSeekBars(new SeekBarUnit[]{seekBar});
        if (getEditSession().getEditor() != null) {
            applyEditorColors(getEditSession().getEditor());
        }
    }

    /**
     * Expects a non-null editor. With no colors, the picker's controls are disabled and its
     * current colors are left as they are.
     */
    private void applyEditorColors(DataEditCenter.DataEditor editor) {
        if (!CollectionUtils.isEmpty(editor.getColors())) {
            colorPicker.setColors(editor.getColors());
            colorPicker.setControlsEnabled(true);
        } else {
            colorPicker.setControlsEnabled(false);
        }
    }

    @Override
    protected Completable applyTemplate(TemplateItem template) {
        // Cleared so that a return from the download page, pending in onResume, does not trigger a
        // second pattern reload after a template applies.
        needsPatternMenu = false;
        Completable task = applySkuPanelAction(skuController)
                .flatMapCompletable(this::applyPickedItem);
        return task;
    }

    /**
     * Called once an SKU has been picked.
     */
    private CompletableSource applyPickedItem(Boolean isNeedApply) throws Exception {
        Log.d("EyelinerPanel", "onPickItem isNeedApply: " + isNeedApply);

        colorPicker.setSkuId(skuController.getSkuMetadata().getGuid());

        onResumeCleanup();
        cancelPendingTask();
        flushEvents();
        // When isNeedApply is false, the preview is skipped and previewTask sets the seek bar from
        // the session editor. When it is true, paletteMenuTask reapplies the current seek bar
        // value through the SKU and a preview is rendered.
        loadPalettesAndApply(isNeedApply, currentStyleTask, !isNeedApply ? previewTask : paletteMenuTask,
                new OnDoneCallback() {
                    @Override
                    public void onDone() {
                        applySkuBeforeState(skuController);
                        // When palette position 0 ends up selected, the panel is released and the
                        // seek bar hidden.
                        if (updateCompareButton()) resetEditingState();
                    }
                });

        return Completable.complete();
    }

    /**
     * Initialized in declaration order with the other fields. They are only read after the view
     * exists.
     */
    private final NullCallable paletteMenuTask = new ResetProgressTask();
    private final NullCallable previewTask = new PreviewTask();

    @Override
    public void onResume() {
        super.onResume();
        Log.d("EyelinerPanel", "onResume: " + needsPatternMenu);
        // The flag is set by the more button before the download page opens. It is cleared before
        // reloading so the reload runs once, and it reloads patterns while keeping the
        // controller's pattern, with no preview.
        if (needsPatternMenu) {
            needsPatternMenu = false;
            Log.d("EyelinerPanel", "setPatternMenu" );
            applyTaskAndRefresh(false,
                    currentStyleTask, noOpTask, OnFinishCallback.NO_OP);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_eyeliner, container, false);
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // setupNewColorPicker creates the seek bar, and resetPanZoomView then needs that seek bar,
        // so this order must hold.
        super.onActivityCreated(savedInstanceState);

        setupNewColorPicker();
        resetPanZoomView();
    }


    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState state = event.getSessionState();
        // Events without a state change are ignored.
        if (!event.isStateChanged()) {
            return;
        }

        // The SKU guid is read before syncing so onSessionStateChanged can tell whether the sync
        // switched SKUs. Sync errors are dropped by the empty consumer.
        final String skuGuid = skuController.getSkuMetadata().getGuid();
        addDisposable(skuController.syncWithState(state)
                .subscribe(() -> onSessionStateChanged(skuGuid, state), io.reactivex.internal.functions.Functions.emptyConsumer()));
    }

    /**
     * Without an editor in the state, only the palette selection is reset, and palettes are
     * reloaded if the SKU changed. With an editor, the seek bar takes the editor's intensity. For
     * the same SKU the existing grids are reselected; otherwise palettes and patterns are fully
     * reloaded before setupButtons.
     */
    private void onSessionStateChanged(String prevSku, SessionState state) throws Exception {
        boolean isSameSku = skuController.getSkuMetadata().getGuid().equals(prevSku);

        //if is not valid edit session
        if (!initEditSession(state)) {
            // With reload false, the existing palette adapter is reused and index 0 is selected.
            loadPalettes(!isSameSku);  //load color palette when sku is different
            return;
        }

        applyDataEditCenter(state.getDataEditCenter());

        SkuUnit.Pattern2 pattern = skuController.getPattern();
        SkuUnit.Palette palette = skuController.getPalette();

        if (isSameSku) {
            selectPaletteItem(palette);
            selectPatternItem((YMKPrimitiveData.PatternPrimitive) pattern.getPrimitive());
            setupButtons();
        } else {
            loadPalettesAndApply(false, currentStyleTask, previewTask,
                    new OnDoneCallback() {
                        @Override
                        public void onDone() {
                            setupButtons();
                        }
                    });
        }
    }

    /**
     * Pushes the controller's palette and pattern, plus the seek bar value, into Stylist, then
     * records the SKU before-state.
     */
    private void setupButtons() {
        applyStylistSettings(skuController.getPalette(), skuController.getPattern(), seekBar.getProgress());
        applySkuBeforeState(skuController);
    }

    @Override
    public void onItemChanged(SkuUnit skuUnit, int mode) {
        super.onItemChanged(skuUnit, mode);
        // Mode 0 hides the manual button with INVISIBLE, so its layout space is kept; other modes
        // show it.
        int visibility = mode == 0 ? View.INVISIBLE : View.VISIBLE;
        CameraButtonsHelper.of(getView(), R.id.editingManualButton).setVisibility(visibility);
    }

    /**
     * A state counts only when both its edit center and that center's editor are non-null.
     */
    private static boolean initEditSession(SessionState state) {
        return state.getDataEditCenter() != null && state.getDataEditCenter().getEditor() != null;
    }

    // true when the first palette item is selected
    private boolean updateCompareButton() {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * Both paths select palette index 0 without a pattern preview. reload false requires an
     * existing palette adapter.
     */
    private void loadPalettes(boolean reload) {
        if (reload) {
            FutureUtils.addCallback(getPalettesFuture(), new PanelTaskWithClose<List<SkuUnit.Palette>>(newBusySession()) {
                @Override
                public void onSuccess(List<SkuUnit.Palette> palettes) {
                    setPalettes(palettes);
                    selectPaletteIndex(0, false);
                }
            });
        } else {
            selectPaletteIndex(0, false);
        }
    }
    /* ======================= private methods and classes ======================= */

    private void setupNewColorPicker() {
        // Order matters: the seek bar is bound by the SKU builder, and skuAdapter reads the
        // controller's panel.
        setupColorPickerButton();
        setupSkuController();

        shouldShowTopBar();
        applyQuickLaunchState();
    }

    private void setupColorPickerButton() {
        seekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean drag) {
                // Programmatic progress changes are ignored, and each user change ends the current
                // apply event first. While dragging, the preview runs without a busy indicator; on
                // release it runs with one. It never applies.
                if (!fromUser) {
                    return;
                }
                resetApplyEvent();
                updatePreview(false, !drag);
            }
        };

        seekBar.setRevertTask(UnitFactory.createEditViewUnit(this)
                .setIntValue(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .apply());
        // Starting value of 50 until session data or an SKU selection sets one.
        setSeekBarValue(50);
    }

    private void applyQuickLaunchState() {
        // Tab positions follow getTabs order, [color, pattern], and equal the flipper child
        // indexes.
        final FeatureTabUnit.TabDescriptor colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View tabView, int tabPosition, boolean isVisible) {
                categoryFlipper.setDisplayedChild(tabPosition);

                //update highlight for current item
                if (colorGridView != null) {
                    // The grid may not exist before the first SKU pick, hence the null check.
                    RecyclerViewScrollHelper.scrollToPosition(colorGridView, paletteAdapter.getSelectedPosition());
                }
            }
        };

        final FeatureTabUnit.TabDescriptor patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View tabView, int tabPosition, boolean isVisible) {
                categoryFlipper.setDisplayedChild(tabPosition);

                // The pattern grid and adapter exist only after the first pattern load.
                if (patternGridView != null && patternAdapter != null) {
                    RecyclerViewScrollHelper.scrollToPosition(patternGridView, patternAdapter.getSelectedPosition());
                    updateTopBar(patternAdapter.getSelectedPosition());
                }
            }
        };

        categoryFlipper = (ViewFlipper) findChildView(R.id.categoryFlipper);
        categoryFlipper.setInAnimation(ViewAnimationUtils.createInAnimation());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.createOutAnimation());

        View tabView = findChildView(R.id.tabContainerView);
        tabView.setVisibility(View.VISIBLE);

        FeatureTabUnit tabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.TabDescriptor> getTabs() {
                return Arrays.asList(colorTab, patternTab);
            }
        };
        tabUnit.bindClickListeners();
        // The color tab is shown first.
        tabUnit.selectTab(colorTab);
    }

    //scroll pattern grid view to the first item
    private void updateTopBar(int curSelPos) {
        RecyclerView gridView = patternGridView;
        if (gridView != null && curSelPos > 0 && curSelPos < 4) {
            gridView.post(new Runnable() {
                @Override
                public void run() {
                    patternGridView.smoothScrollToPosition(0);
                }
            });
        }
    }

    /**
     * On a series change, the before-state is recorded, palettes and patterns are reloaded with a
     * preview using progressTask, and the picker gets the new SKU id. Seek bar slot 0 is bound,
     * and auto-apply is on.
     */
    private void setupSkuController() {
        skuController = new SkuUnit.SkuUnitBuilder(this)
                .setSeriesChangeListener(new SkuUnit.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit unit, SkuMetadata curSku, boolean isLook) {
                        applySkuBeforeState(unit);
                        saveToLookIfNeeded();
                        colorPicker.setSkuId(curSku.getGuid());
                    }
                })
                .setSeekBar(0, seekBar)
                .withAutoApply()
                .build();
    }

    private void shouldShowTopBar() {
        // After a delete started by a click, the pattern still selected in the adapter is applied
        // again.
        skuAdapter = new SkuItemBinder(skuController.getPanel()) {
            @Override
            protected void onDeleteCompleted(boolean fromClick, String skuGUID) {
                if (fromClick) {
                    applyPatternItem(patternAdapter.getSelectedItem());
                }
            }
        };
    }

    /**
     * Full reload with a preview. progressTask sets intensity to 50 for built-in SKUs and keeps
     * the seek bar value otherwise.
     */
    private void saveToLookIfNeeded() {
        loadPalettesAndApply(true, currentStyleTask, progressTask,
                OnDoneCallback.NO_OP);
    }

    /**
     * Finds the color grid and removes its item animator, so notifyItemChanged in
     * buildApplyCompletable updates a cell without a change animation.
     */
    private void cancelPendingTask() {
        colorGridView = (RecyclerView) findChildView(R.id.colorGridView);
        colorGridView.setItemAnimator(null);
    }

    /**
     * Requires colorGridView to be found already. The new adapter gets its listeners before it is
     * wrapped and attached.
     */
    private void setPalettes(List<SkuUnit.Palette> palettes) {
        paletteAdapter = new EyelinerPaletteAdapter(getActivity(), palettes);
        resetToolbarState();
        colorGridView.setAdapter(skuAdapter.wrap(paletteAdapter));
    }

    private void resetToolbarState() {
        // Tapping a NONE item runs the full selectPaletteIndex path with a pattern reload and
        // preview. Re-tapping the selected item does nothing but still consumes the event.
        paletteAdapter.setOnTriggerListener(EyelinerPaletteAdapter.ViewType.NONE.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                if (paletteAdapter.getSelectedPosition() != event.getPosition()) {
                    resetApplyEvent();
                    selectPaletteIndex(event.getPosition(), true);
                }
                return true;
            }
        });
        // Tapping a different COLOR item selects it and applies its palette through
        // applyEditState.
        paletteAdapter.setOnTriggerListener(EyelinerPaletteAdapter.ViewType.COLOR.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                if (paletteAdapter.getSelectedPosition() != event.getPosition()) {
                    resetApplyEvent();
                    paletteAdapter.setSelectedPosition(event.getPosition());
                    applyEditState(paletteAdapter.getSelectedItem());
                }
                return true;
            }
        });
    }

    /**
     * Selection and scrolling happen right away. The pattern adapter is rebuilt in the background,
     * then on success the grid is rebound, the pattern selection cleared, and the load finished.
     * The busy session is closed by PanelTaskWithClose.
     */
    private void selectPaletteIndex(int pos, boolean recyclePattern) {
        paletteAdapter.setSelectedPosition(pos);
        RecyclerViewScrollHelper.scrollToPosition(colorGridView, pos);

        ListenableFuture<List<SkuUnit.Pattern2>> future = getPatternsFuture();
        FutureUtils.addCallback(future, new PanelTaskWithClose<List<SkuUnit.Pattern2>>(newBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit.Pattern2> patterns) {
                checkGeneralSetting();

                patternAdapter.clearSelection();

                finishPatternLoad(recyclePattern);
            }
        });
    }

    /**
     * When resetTo100 is true, a full preview is rendered; otherwise the current selection is only
     * pushed to Stylist and the session. Both paths then release the panel and hide the seek bar.
     */
    private void finishPatternLoad(boolean resetTo100) {
        skuController.resetPanel();

        if (resetTo100) {
            updatePreview(true, true);
        } else {
            applyCurrentSelection();
        }

        resetEditingState();
    }

    private void resetEditingState() {
        releasePanel();
        seekBar.setVisibilityState(View.INVISIBLE);
    }

    private void onResumeCleanup() {
        // checkNotNull fails fast if the view is gone. Clicks are passed through the click guard.
        menuUnit = new MoreButtonController(Checks.checkNotNull(getView()), BeautyMode.EYE_LINES);
        menuUnit.setOnMoreClickListener(getClickGuard().wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                patternAdapter.onMoreClicked();
                hideBarrier();
                // Set before the more page opens, so onResume reloads patterns when the page
                // returns.
                needsPatternMenu = true;
                skuAdapter.showMore(CategoryType.EYE_LINES, getString(R.string.beautifier_eye_lines));
            }
        }));
    }

    private void flushEvents() {
        patternGridView = (RecyclerView) findChildView(R.id.patternGridView);
    }

    /**
     * Must run after getPatternsFuture has replaced patternAdapter. It attaches the listener to
     * the new adapter and binds it with barrier callbacks that delegate to this panel.
     */
    private void checkGeneralSetting() {
        menuUnit.setVisibility(skuController.isBuiltinSku() ? View.VISIBLE : View.GONE);
        initPatternListener();
        patternGridView.setAdapter(skuAdapter.wrap(patternAdapter, new SkuItemBinder.SkuItemListener() {
            @Override
            public boolean shouldShowBarrier() {
                return EyelinerPanel.this.isBarrierShowing();
            }

            @Override
            public void onShowBarrier(BarrierView.OnBarrierTouchListener barrier) {
                EyelinerPanel.this.showBarrier(patternGridView, barrier);
            }

            @Override
            public void onHideBarrier() {
                EyelinerPanel.this.hideBarrier();
            }
        }));
    }

    // when new pattern item is clicked
    private void initPatternListener() {
        // Tapping a different pattern ends the apply event, selects it and applies it. Re-tapping
        // the selected one only consumes the event.
        patternAdapter.setOnTriggerListener(new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                if (patternAdapter.getSelectedPosition() != event.getPosition()) {
                    resetApplyEvent();
                    patternAdapter.setSelectedPosition(event.getPosition());
                    CommonPanelItems.PatternItem item = patternAdapter.getSelectedItem();
                    applyPatternItem(item);
                }
                return true;
            }
        });
    }

    // show the selected pattern on the pattern grid
    private void selectPatternItem(YMKPrimitiveData.PatternPrimitive pattern) {
        // Does nothing before the pattern grid and adapter exist.
        if(patternGridView == null || patternAdapter == null) {
            return;
        }
        if(pattern == YMKPrimitiveData.PatternPrimitive.NONE) {
            patternAdapter.clearSelection();
        } else {
            String patternGUID = pattern.getGuid();
            Log.d("EyelinerPanel", "patternGUID: " + patternGUID);
            // The ORIGINAL marker guid is replaced by the session editor's pattern guid before the
            // adapter is searched.
            if (patternGUID.equals(YMKPrimitiveData.PatternPrimitive.ORIGINAL.getGuid())) {
                Log.d("EyelinerPanel", "patternGUID equals Original");
                patternGUID = getOriginalPatternGuid();
            }
            int patternIndex = patternAdapter.indexOfKey(patternGUID);
            Log.d("EyelinerPanel", "patternIndex: " + patternIndex);

            if (patternGridView != null) {
                patternAdapter.setSelectedPosition(patternIndex);
                RecyclerViewScrollHelper.scrollToPosition(patternGridView, patternIndex);
                updateTopBar(patternIndex);
            }
        }
    }

    /**
     * Requires the edit session to have an editor.
     */
    private String getOriginalPatternGuid() {
        return getEditSession().getEditor().getPatternGuid();
    }

    private void applyPatternItem(CommonPanelItems.PatternItem patternItem) {
        SkuUnit.Pattern2 pattern = patternItem.getPattern();
        // Skipped when the pattern already matches the editor's, unless palette position 0 is
        // selected.
        if(((YMKPrimitiveData.PatternPrimitive) pattern.getPrimitive()).getGuid().equals(getCurrentPatternGuid()) && !updateCompareButton()) {
            return;
        }

        skuController.setPattern(pattern);
        // With palette 0 selected, palette position 1 is selected and set on the controller before
        // applying. This requires at least two palette items.
        if (updateCompareButton()) {
            paletteAdapter.setSelectedPosition(1);
            skuController.setPalette(paletteAdapter.getSelectedItem().getPalette());
        }
        // The seek bar value is reapplied through the SKU, and then a full preview is rendered.
        applyIntensity(seekBar.getProgress());
        updatePreview(true, true);
    }

    private void applyEditState(ColorAdapter.ColorItem colorItem) {
        // Re-picking the editor's palette does nothing. Otherwise the palette is set, the default
        // pattern selected, and changePalette run.
        if(colorItem.getPalette().getGuid().equals(getCurrentPaletteGuid())) {
            return;
        }
        skuController.setPalette(colorItem.getPalette());
        skuController.selectDefaultPattern(true);
        changePalette(colorItem.getPalette());
    }

    private void selectPaletteItem(SkuUnit.Palette palette) {
        // An unknown palette falls back to index 0, or does nothing if the grid is empty. The
        // adapter is not touched before the grid has been found.
        int position = paletteAdapter.indexOf(palette);  //return -1 if position is not found
        if (position == -1) {
            if (paletteAdapter.getItemCount() == 0) {
                return;
            }
            position = 0;
        }
        if (colorGridView != null) {
            paletteAdapter.setSelectedPosition(position);
            RecyclerViewScrollHelper.scrollToPosition(colorGridView, position);
        }
    }

    private void changePalette(SkuUnit.Palette palette) {
        // A palette with no colors, or one already held by the editor, is ignored.
        if (CollectionUtils.isEmpty(PanelDataCenter.getColors((YMKPrimitiveData.PalettePrimitive) palette.getPrimitive()))) {
            return;
        }
        String paletteId = getCurrentPaletteGuid();
        if (((YMKPrimitiveData.PalettePrimitive) palette.getPrimitive()).getGuid().equals(paletteId)) {
            return;
        }
        com.pf.common.utility.Log.debug("EyelinerPanel", "MultiColorToolPanelMenu changePalette, BeautyMode = " +
                (getBeautyMode() == null ? "null" : getBeautyMode()) +
                " , palette = " + (palette.getGuid() != null ? palette.getGuid() : "null"));
        // Reloads patterns, keeping the adapter's selected pattern if it is still listed and
        // taking the default otherwise. It then reapplies intensity and previews unless palette 0
        // is selected.
        applyTaskAndRefresh(true, selectedPatternTask, paletteMenuTask, OnFinishCallback.NO_OP);
    }

    private String getCurrentPaletteGuid() {
        DataEditCenter.DataEditor editor = getEditSession().getEditor();
        // An empty string when there is no editor, so guid comparisons fail and the caller goes on
        // applying.
        return editor != null ? editor.getPaletteGuid() : "";
    }

    private String getCurrentPatternGuid() {
        DataEditCenter.DataEditor editor = getEditSession().getEditor();
        return editor != null ? editor.getPatternGuid() : "";
    }

    /**
     * On success the grid is bound first, so selectPatternItem sees the new adapter. Then the
     * pattern strategy picks and sets the pattern, the palette strategy runs, a preview is
     * rendered if requested and palette 0 is not selected, and the callback runs last.
     */
    private void applyTaskAndRefresh(final boolean updatePreview, CurrentStyleTask pattern,
                                        NullCallable palette, OnFinishCallback callback) {
        ListenableFuture<List<SkuUnit.Pattern2>> future = getPatternsFuture();
        FutureUtils.addCallback(future, new PanelTaskWithClose<List<SkuUnit.Pattern2>>(newBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit.Pattern2> patterns) {
                checkGeneralSetting();

                SkuUnit.Pattern2 currentPattern = pattern.produce();
                skuController.setPattern(currentPattern);
                selectPatternItem((YMKPrimitiveData.PatternPrimitive) currentPattern.getPrimitive());

                palette.produce();

                if (updatePreview && !updateCompareButton()) {
                    updatePreview(true, true);
                }
                callback.onFinish();
            }

        });
    }

    /**
     * Runs on a BackgroundTask and hands the result to a SettableFuture. With palette 0 selected,
     * patterns come from that palette item; otherwise from the controller. The new pattern adapter
     * is built along with the list, and errors are logged and passed to the future.
     */
    private ListenableFuture<List<SkuUnit.Pattern2>> getPatternsFuture() {
        final SettableFuture<List<SkuUnit.Pattern2>> future = SettableFuture.create();
        new BackgroundTask<Void, Void, List<SkuUnit.Pattern2>> () {
            @Override
            protected List<SkuUnit.Pattern2> doInBackground(Void... voids) throws Throwable {
                List<SkuUnit.Pattern2> panelPatterns;
                if(paletteAdapter != null && updateCompareButton()) {
                    panelPatterns = paletteAdapter.getPatterns(skuController);
                } else {
                    panelPatterns = skuController.getPatterns();
                }
                patternAdapter = new EyelinerPatternAdapter(EyelinerPanel.this, patternGridView, panelPatterns);
                return panelPatterns;
            }

        }.execute(new BackgroundTask.Callback<List<SkuUnit.Pattern2>>() {
            @Override
            public void onComplete(BackgroundTask<?, ?, List<SkuUnit.Pattern2>> task, List<SkuUnit.Pattern2> result) {
                future.set(result);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<SkuUnit.Pattern2>> task, Throwable throwable) throws Throwable {
                Log.e("EyelinerPanel", "getPatterns", throwable);
                future.setException(throwable);
            }
        }, new Void[]{});
        return future;
    }

    /**
     * Chains palette load, palette selection from the controller, and pattern load. Each stage
     * holds its own busy session, and the callback runs only from the success path of both loads.
     */
    private void loadPalettesAndApply(final boolean updatePreview, CurrentStyleTask pattern,
                                      NullCallable palette, final OnDoneCallback callback) {
        ListenableFuture<List<SkuUnit.Palette>> getPaletteTask = getPalettesFuture();
        FutureUtils.addCallback(getPaletteTask, new PanelTaskWithClose<List<SkuUnit.Palette>>(newBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit.Palette> result) {
                setPalettes(result);

                SkuUnit.Palette currentPalette = skuController.getPalette();
                Log.d("EyelinerPanel", "palette id: " + currentPalette.getGuid());
                selectPaletteItem(currentPalette);

                applyTaskAndRefresh(updatePreview, pattern, palette, new OnFinishCallback() {
                    @Override
                    public void onFinish() {
                        callback.onDone();
                    }
                });
            }
        });
    }

    /**
     * Same bridge as getPatternsFuture: controller palettes are loaded in the background and the
     * outcome, value or exception, is set on the returned future.
     */
    private ListenableFuture<List<SkuUnit.Palette>> getPalettesFuture() {
        final SettableFuture<List<SkuUnit.Palette>> future = SettableFuture.create();
        new BackgroundTask<Void, Void, List<SkuUnit.Palette>> () {
            @Override
            protected List<SkuUnit.Palette> doInBackground(Void... voids) throws Throwable {
                return skuController.getPalettes();

            }
        }.execute(new BackgroundTask.Callback<List<SkuUnit.Palette>>() {
            @Override
            public void onComplete(BackgroundTask<?, ?, List<SkuUnit.Palette>> task, List<SkuUnit.Palette> result) {
                future.set(result);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<SkuUnit.Palette>> task, Throwable throwable) throws Throwable {
                Log.e("EyelinerPanel", "getPalettes", throwable);
                future.setException(throwable);
            }
        }, new Void[]{});
        return future;
    }

    /** Update the seek bar from the editor's intensity, 50 if there is no editor */
    private void applyDataEditCenter(DataEditCenter editSession) {
        DataEditCenter.DataEditor editor = editSession.getEditor();
        // Called with the state's edit center from onSessionStateChanged and with the session
        // itself from PreviewTask.
        int i = editor != null ? (int) editor.getIntensity() : 50;
        setSeekBarValue(i);
    }

    private void applyIntensity(int i) {
        SkuUnit.Selection mode = new SkuUnit.Selection.Builder()
                .setIntensity(i)
                .build();
        // The seek bar shows the intensity returned by the SKU selection, which can differ from
        // the one requested.
        int autoIntensity = skuController.applySelection(mode).getIntensity();
        setSeekBarValue(autoIntensity);
    }

    private void setSeekBarValue(int i) {
        seekBar.setProgress(i);
    }

    /**
     * Records the palette and pattern guids in the shared StatusManager.
     */
    private static void setStatusGuids(String skuGuid, String patternGuid) {
        StatusManager.getInstance().setDefaultName(skuGuid);
        StatusManager.getInstance().setSinglePath(patternGuid);
    }

    /**
     * Writes into the shared Stylist. The intensity list always holds one entry: 60 becomes [60].
     */
    private static void applyStylistSettings(SkuUnit.Palette palette,
                                             SkuUnit.Pattern2 pattern, int intensity) {
        Stylist stylist = Stylist.getInstance();
        stylist.setPattern(pattern);
        stylist.setPalette(palette);
        stylist.setColors(PanelDataCenter.getColors((YMKPrimitiveData.PalettePrimitive) palette.getPrimitive()));
        stylist.setIntensity(intensity);

        List<Integer> mirrorIndex = new ArrayList<>();
        mirrorIndex.add(intensity);
        stylist.setIntensities(mirrorIndex);
    }

    private void saveStylistSession() {
        // With palette 0 selected, a new editor is built from NO_SKU_METADATA, the controller's
        // pattern and palette guids, the palette's colors and the seek bar value. Otherwise
        // Stylist's editor is used. Either one replaces the session editor.
        DataEditCenter.DataEditor editor = !updateCompareButton() ? Stylist.getInstance().getDataEditor()
                : new DataEditCenter.DataEditor(SkuManager2.NO_SKU_METADATA,
                        skuController.getPattern().getGuid(),  skuController.getPalette().getGuid(), null,
                        PanelDataCenter.getColors((YMKPrimitiveData.PalettePrimitive) skuController.getPalette().getPrimitive()),
                        seekBar.getProgress());
        getEditSession().setEditor(editor);
    }

    /**
     * True when the adapter has a selection, that is, when its position is not -1.
     */
    private static boolean hasIntensity(BaseItemAdapter orientation) { return orientation.getSelectedPosition() != -1; }

    private void applyCurrentSelection() {
        SkuUnit.Palette palette = skuController.getPalette();
        SkuUnit.Pattern2 pattern = skuController.getPattern();

        YMKPrimitiveData.PalettePrimitive colorId = (YMKPrimitiveData.PalettePrimitive) palette.getPrimitive();
        YMKPrimitiveData.PatternPrimitive patternId = (YMKPrimitiveData.PatternPrimitive) pattern.getPrimitive();

        // A palette with no colors is skipped unless palette position 0 is selected.
        if (CollectionUtils.isEmpty(PanelDataCenter.getColors(colorId)) && !updateCompareButton()) {
            return;
        }

        // Status guids are set first, then Stylist, then the session editor, which is built from
        // Stylist.
        setStatusGuids(colorId.getGuid(), patternId.getGuid());
        applyStylistSettings(palette, pattern, seekBar.getProgress());

        saveStylistSession();
    }

    /**
     * Renders the current selection through Stylist. needApply decides whether the result is
     * applied, and showProgress adds the busy indicator, history and preview callback.
     */
    private void updatePreview(boolean needApply, boolean showProgress) {
        applySkuBeforeState(skuController);
        //pick the first pattern if no pattern is selected
        if ((hasIntensity(patternAdapter) ? patternAdapter.getSelectedItem() : null) == null
                && patternAdapter.getItemCount() > 1 && !updateCompareButton()) {
            SkuUnit.Pattern2 pattern = patternAdapter.getItem3(1).getPattern();
            skuController.setPattern(pattern);
            selectPatternItem((YMKPrimitiveData.PatternPrimitive) pattern.getPrimitive());
        }


        applyCurrentSelection();

        //use local color first, then use color in sku
        if (colorPicker.isCustomized()) {
            Stylist stylist = Stylist.getInstance();
            stylist.setColors(colorPicker.getColors());
            List<Integer> mirrorIndex = new ArrayList<>();
            mirrorIndex.add(colorPicker.getColors().get(0).getIntensity());
            stylist.setIntensities(mirrorIndex);
        } else {
            applyEditorColors(getEditSession().getEditor());
        }

        Stylist.getInstance().refresh();

        // Any Throwable is logged through wtf and swallowed, so a failed preview never reaches
        // callers.
        try {
            BeautifierTaskInfo taskInfo = showProgress
                    ? BeautifierTaskInfo.builder().withBusyIndicator().withPreview().withHistory().build()
                    : BeautifierTaskInfo.builder().withPreview().build();
            applyStylist(new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSession()), taskInfo)
                    .setCallback(showProgress ? Stylist.getInstance().previewCallback : null)
                    .setApply(needApply)
                    .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                    .build());
        } catch (Throwable t) {
            Log.wtf("EyelinerPanel", "updatePreview", t);
        }
    }

    /**
     * Callback for applyTaskAndRefresh. NO_OP is used when nothing follows.
     */
    private interface OnFinishCallback {
        OnFinishCallback NO_OP = new OnFinishCallback() {
            @Override
            public void onFinish() {

            }
        };
        void onFinish();
    }

    /**
     * Callback for loadPalettesAndApply. It is adapted from OnFinishCallback there.
     */
    private interface OnDoneCallback {
        OnDoneCallback NO_OP = new OnDoneCallback() {
            @Override
            public void onDone() {

            }
        };
        void onDone();
    }

    /**
     * Closes the given busy session whenever onComplete is called. Subclasses override only
     * onSuccess.
     */
    private abstract static class PanelTaskWithClose<Result> extends FutureCallback2<Result> {
        final BusySession busySession;

        PanelTaskWithClose(BusySession busySession) {
            this.busySession = busySession;
        }

        @Override
        public void onComplete() {
            busySession.close();
        }
    }


    /**
     * Gives the SKU panel events to EyelinerSkuPanelListener, bound to this panel.
     */
    private final SkuPanel.SkuEventListener skuPanelListener = new EyelinerSkuPanelListener(EyelinerPanel.this);


    /**
     * Ends the current apply event. It is called before each user-driven change.
     */
    private static void resetApplyEvent() {
       YMKApplyBaseEvent.finishEditing();
    }



    /* private tasks */
    private class CurrentStyleTask implements Callable {
        @Override
        public Object call() throws Exception {
            return produce();
        }

        /**
         * The base pattern strategy keeps the controller's current pattern. call() only delegates
         * to produce(), which callers use directly.
         */
        public SkuUnit.Pattern2 produce() {
            return skuController.getPattern();
        }
    }

    private final class SelectedPatternTask extends CurrentStyleTask {
        @Override
        public Object call() throws Exception {
            return produce();
        }

        @Override
        public SkuUnit.Pattern2 produce() {
            // Keeps the adapter's selected pattern if its key is still found in the adapter. With
            // no selection, or a missing key, the controller selects its default pattern.
            String curSelPatternGUID = null;
            if(patternAdapter.getSelectedPosition() != -1) {
                curSelPatternGUID = patternAdapter.getSelectedItem().getKey();
            }
            if (curSelPatternGUID != null && patternAdapter.indexOfKey(curSelPatternGUID) != -1) {
                return patternAdapter.getSelectedItem().getPattern();
            } else {
                return skuController.selectDefaultPattern(true);
            }
        }
    }

    private static class NullCallable implements Callable {
        @Override
        public Object call() throws Exception {
            return produce();
        }

        /**
         * The base palette strategy: it does nothing and returns null.
         */
        public Void produce() { return null; }
    }

    private final class ResetProgressTask extends NullCallable {
        @Override
        public Object call() throws Exception {
            return produce();
        }

        @Override
        public Void produce() {
            // Reapplies the current seek bar value through the SKU, so the bar shows the SKU's
            // adjusted intensity.
            int intensity = seekBar.getProgress();
            applyIntensity(intensity);
            return null;
        }
    }

    private final class ProgressTask extends NullCallable {
        @Override
        public Object call() throws Exception {
            return produce();
        }

        @Override
        public Void produce() {
            // Built-in SKUs reset to 50: with the seek bar at 80, a built-in SKU applies 50 and
            // others apply 80.
            int intensity = skuController.isBuiltinSku() ? 50 : seekBar.getProgress();
            applyIntensity(intensity);
            return null;
        }
    }

    private final class PreviewTask extends NullCallable {
        @Override
        public Object call() throws Exception {
            return produce();
        }

        @Override
        public Void produce() {
            // Sets the seek bar from the session editor's intensity, or 50 without an editor.
            applyDataEditCenter(getEditSession());
            return null;
        }
    }


}
