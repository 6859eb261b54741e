/*
 * Drives the blush editing panel, which has a palette grid and a pattern grid behind two tabs, an
 * intensity seek bar and a color picker, and keeps the edit session's editor (palette guid,
 * pattern guid, color, intensity) matched to what is selected. Palettes, colors and patterns are
 * loaded on background tasks and handed back through futures; each callback holds a busy session
 * until it completes, then rebuilds an adapter, restores the selection and writes to the editor.
 * The SkuUnit holds the current palette and pattern, and the save methods copy that selection into
 * the edit session before a stylist task re-renders. onActivityCreated must build the views before
 * the color picker, because the picker is bound to the seek bar created there. Undo and redo
 * events reapply the session to the SkuUnit, then reselect items or reload the palettes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.blush;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.FeatureTabUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.UnitFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ViewAnimationUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerStore;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.BackgroundTask;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

public final class BlushPanel extends EditingSessionPanel
{
    private static final String TAG = "BlushPanel";
    /**
     * Fallback editor color, used by savePalette when the palette yields no colors.
     */
    private static final YMKPrimitiveData.MakeupColor DEFAULT_COLOR = new YMKPrimitiveData.MakeupColor(Color.parseColor("#fc288f"));
    private CameraButtonsHelper cameraButtons;
    private ColorPickerUnit colorPicker;
    private ViewFlipper categoryFlipper;
    private SeekBarUnit intensitySeekBar;
    private RecyclerView colorGridView;
    /**
     * Replaced on every setPalettes call and null until the first palette fetch succeeds, which is
     * why fetchPatterns checks it for null.
     */
    private BlushPaletteAdapter paletteAdapter;
    private RecyclerView patternGridView;
    /**
     * Created inside fetchPatterns on its background task; initPatternAdapter must then wrap it
     * and attach it to the grid.
     */
    private BlushPatternAdapter patternAdapter;
    /**
     * Built in initSkuUnit and read by nearly every method here, so initViews has to run before
     * any loading or click handling.
     */
    SkuUnit skuUnit;
    private SkuItemBinder skuItemBinder;

    @Override
    protected Completable applyTemplate(TemplateItem templateInfo)
    {
        // The Boolean emitted by applySkuPanelAction becomes refreshPanel's applyFirst flag, which
        // decides whether the selected palette's colors are loaded.
        return applySkuPanelAction(skuUnit).flatMapCompletable(applied -> onSkuActionApplied(applied));
    }

    private CompletableSource onSkuActionApplied(Boolean applied) throws Exception
    {
        // Keys the color picker to the SKU now active, so picker state follows the applied
        // template's SKU.
        colorPicker.setSkuId(skuUnit.getSkuMetadata().getGuid());
        refreshPanel(applied.booleanValue());
        return Completable.complete();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.panel_blush, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // initViews creates intensitySeekBar and skuUnit, and setupColorPicker reads both, so the
        // two calls cannot be swapped.
        initViews();
        setupColorPicker();
    }

    private boolean isNoneSelected()
    {
        // Adapter position 0 is treated as the none entry; onPatternItemSelected relies on the
        // same layout and moves to position 1 when a pattern is picked while 0 is selected.
        return paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * Re-finds both grids, then loads palettes. With applyFirst true and a palette selected, the
     * colors path ends with onFetchFinished(true), so updatePatterns only refreshes state. With
     * applyFirst false the palette is saved, onFetchFinished(false) is reported and updatePatterns
     * refetches the patterns.
     */
    private void refreshPanel(boolean applyFirst)
    {
        initColorGrid();
        initPatternGrid();
        loadPalettes(applyFirst, false, new FetchCallback()
        {
            @Override
            public void onFetchFinished(boolean updatePalette)
            {
                updatePatterns(updatePalette);
            }
        });
    }

    /**
     * Fetches the palettes, installs a new adapter and selects the SkuUnit's palette. It goes on
     * to loadColors only when selectFirst is set and something ended up selected; otherwise it
     * saves the palette and reports selectFirst to the callback.
     */
    private void loadPalettes(boolean selectFirst, boolean apply, final FetchCallback callback)
    {
        FutureUtils.addCallback(fetchPalettes(), new BusyFutureCallback<List<SkuUnit.Palette>>(newBusySession())
        {
            @Override
            public void onSuccess(List<SkuUnit.Palette> palettes)
            {
                setPalettes(palettes);

                SkuUnit.Palette selectedPalette = skuUnit.getSelectedPalette();
                // Falls back to position 0 when the SkuUnit's palette is not in the list; with an
                // empty list nothing is selected.
                selectPaletteItem(selectedPalette);
                if (selectFirst && paletteAdapter.getSelectedPosition() != -1) {
                    ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
                    loadColors(colorItem, apply, callback);
                }
                else {
                    // Reached when selectFirst is false or no palette is selected; the flag passed
                    // on is then selectFirst itself, so an empty list under selectFirst still
                    // reports true.
                    savePalette(skuUnit.getSelectedPalette());
                    callback.onFetchFinished(selectFirst);
                }
            }
        });
    }

    private void loadColors(ColorAdapter.ColorItem item, boolean apply, final FetchCallback callback)
    {
        // Stores the clicked palette in the SkuUnit before the colors arrive, so
        // getSelectedPalette already returns it in every later callback.
        skuUnit.setSelectedPalette(item.getPalette());
        SkuUnit.Palette palette = item.getPalette();
        YMKPrimitiveData.PalettePrimitive colorGroup = (YMKPrimitiveData.PalettePrimitive) palette.getData();

        FutureUtils.addCallback(fetchColors(colorGroup), new BusyFutureCallback<List<YMKPrimitiveData.MakeupColor>>(newBusySession())
        {
            @Override
            public void onSuccess(List<YMKPrimitiveData.MakeupColor> colors)
            {
                applyColorList(colors, palette, apply, callback);
            }
        });
    }

    /**
     * Two paths. With no colors, the current palette and pattern are saved and the brand pattern
     * is restored without rendering. With colors, nothing happens if the editor already holds this
     * palette; otherwise a pattern is resolved, the patterns are refetched, palette and pattern
     * are saved and the stylist runs.
     */
    private void applyColorList(Collection<YMKPrimitiveData.MakeupColor> colors, SkuUnit.Palette palette, boolean apply, final FetchCallback callback)
    {
        // 只有 colors 为空时才在这里更新选中状态
        if (CollectionUtils.isEmpty(colors)) {
            // Picks the intensity: only when apply is true and the SKU has a default intensity is
            // 35 used; otherwise the editor's value (35 if it is negative). Example: apply false,
            // editor at 60 gives 60; apply true with a default gives 35.
            applyIntensityValue(!apply || !skuUnit.hasDefaultIntensity() ? getIntensityValue() : 35);
            // Saves the seek bar's value, not the requested one, because applySelection may return
            // a different intensity than the value passed in.
            saveIntensity(intensitySeekBar.getProgress());
            savePalette(skuUnit.getSelectedPalette());
            savePattern(skuUnit.getSelectedPattern());

            FutureUtils.addCallback(fetchPatterns(), new BusyFutureCallback<List<SkuUnit.Pattern2>>(newBusySession())
            {
                @Override
                public void onSuccess(List<SkuUnit.Pattern2> patterns)
                {
                    initPatternAdapter();
                    restorePattern((YMKPrimitiveData.PatternPrimitive) skuUnit.getBrandPattern().getData());
                    callback.onFetchFinished(true);
                }
            });
        }
        else {
            // getPaletteGuid turns a missing guid into an empty string, so the comparison below
            // fails and the palette is treated as changed.
            final String paletteGuid = getPaletteGuid();

            // The editor already points at this palette, so there is nothing to save or render;
            // the caller is told the fetch finished.
            if (((YMKPrimitiveData.PalettePrimitive) palette.getData()).getGuid().equals(paletteGuid)) {
                callback.onFetchFinished(true);
            }
            else {
                Object beautyMode = getBeautyMode();
                Log.debug(TAG, "MultiColorToolPanelMenu changePalette, BeautyMode = " +
                        (beautyMode == null ? "null" : beautyMode) + " , palette = " +
                        (palette.getGuid() != null ? palette.getGuid() : "null"));
                // The pattern is resolved before the fetch so that the callback saves and restores
                // the same pattern it captured here.
                final SkuUnit.Pattern2 pattern = skuUnit.resolvePattern(true);
                final YMKPrimitiveData.PatternPrimitive patternData = (YMKPrimitiveData.PatternPrimitive) pattern.getData();
                applyIntensityValue(!apply || !skuUnit.hasDefaultIntensity() ? getIntensityValue() : 35);
                saveIntensity(intensitySeekBar.getProgress());

                FutureUtils.addCallback(fetchPatterns(), new BusyFutureCallback<List<SkuUnit.Pattern2>>(newBusySession())
                {
                    @Override
                    public void onSuccess(List<SkuUnit.Pattern2> patterns)
                    {
                        initPatternAdapter();
                        restorePattern(patternData);
                        savePattern(pattern);
                        savePalette(palette);
                        // Runs after both savePattern and savePalette so the render reads the new
                        // palette, pattern and intensity from the edit session.
                        applyStylist(true, true);
                        callback.onFetchFinished(true);
                    }
                });
            }
        }
    }

    /**
     * With updatePalette false, the colors path did not run, so the patterns are refetched and
     * selection, pattern and intensity are restored from the SkuUnit; with true the pattern grid
     * is already current.
     */
    private void updatePatterns(boolean updatePalette)
    {
        if (!updatePalette) {
            FutureUtils.addCallback(fetchPatterns(), new BusyFutureCallback<List<SkuUnit.Pattern2>>(newBusySession())
            {
                @Override
                public void onSuccess(List<SkuUnit.Pattern2> patterns)
                {
                    initPatternAdapter();
                    // The brand pattern drives which grid item is highlighted, while the selected
                    // pattern is what gets written to the editor.
                    YMKPrimitiveData.PatternPrimitive patternData = (YMKPrimitiveData.PatternPrimitive) skuUnit.getBrandPattern().getData();
                    savePattern(skuUnit.getSelectedPattern());
                    restorePattern(patternData);
                    // Copies the editor's intensity to the seek bar and writes it back, turning a
                    // negative stored value into 35.
                    refreshIntensity();
                    refreshState2();
                }
            });
        }
        else {
            refreshState2();
        }
    }

    private void refreshState2()
    {
        refreshSkuState(skuUnit);
        // With the none entry selected there is nothing to adjust, so the seek bar is hidden.
        if (isNoneSelected()) {
            hideIntensity();
        }
    }

    /**
     * Reads the palette's colors on a background task and exposes the result as a
     * ListenableFuture; a failure is logged and set as the future's exception.
     */
    private static ListenableFuture<List<YMKPrimitiveData.MakeupColor>> fetchColors(final YMKPrimitiveData.PalettePrimitive palette)
    {
        final SettableFuture<List<YMKPrimitiveData.MakeupColor>> future = SettableFuture.create();

        new BackgroundTask<Void, Void, List<YMKPrimitiveData.MakeupColor>>()
        {
            @Override
            protected List<YMKPrimitiveData.MakeupColor> doInBackground(Void... params)
            {
                return PanelDataCenter.getColors(palette);
            }
        }.execute(new BackgroundTask.Callback<List<YMKPrimitiveData.MakeupColor>>()
        {
            @Override
            public void onResult(BackgroundTask<?, ?, List<YMKPrimitiveData.MakeupColor>> task, List<YMKPrimitiveData.MakeupColor> colors)
            {
                future.set(colors);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<YMKPrimitiveData.MakeupColor>> task, Throwable error)
            {
                Log.error(TAG, "getColors", error);
                future.setException(error);
            }
        }, new Void[0]);

        return future;
    }

    /**
     * The source of the patterns depends on the palette grid: with the none entry selected they
     * come from paletteAdapter.getPatterns(skuUnit), else from the SkuUnit. Besides returning the
     * list, it replaces patternAdapter, so each success callback calls initPatternAdapter before
     * touching the pattern grid.
     */
    private ListenableFuture<List<SkuUnit.Pattern2>> fetchPatterns()
    {
        final SettableFuture<List<SkuUnit.Pattern2>> future = SettableFuture.create();

        new BackgroundTask<Void, Void, List<SkuUnit.Pattern2>>()
        {
            @Override
            protected List<SkuUnit.Pattern2> doInBackground(Void... params)
            {
                List<SkuUnit.Pattern2> patterns;

                if (paletteAdapter != null && isNoneSelected()) {
                    patterns = paletteAdapter.getPatterns(skuUnit);
                }
                else {
                    patterns = skuUnit.getPatterns();
                }
                patternAdapter = new BlushPatternAdapter(BlushPanel.this, patternGridView, patterns);
                return patterns;
            }
        }.execute(new BackgroundTask.Callback<List<SkuUnit.Pattern2>>()
        {
            @Override
            public void onResult(BackgroundTask<?, ?, List<SkuUnit.Pattern2>> task, List<SkuUnit.Pattern2> patterns)
            {
                future.set(patterns);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<SkuUnit.Pattern2>> task, Throwable error)
            {
                Log.error(TAG, "getPatterns", error);
                future.setException(error);
            }
        }, new Void[0]);

        return future;
    }

    /**
     * Loads the SkuUnit's palettes off the main thread with the same future wrapping as
     * fetchColors.
     */
    private ListenableFuture<List<SkuUnit.Palette>> fetchPalettes()
    {
        final SettableFuture<List<SkuUnit.Palette>> future = SettableFuture.create();

        new BackgroundTask<Void, Void, List<SkuUnit.Palette>>()
        {
            @Override
            protected List<SkuUnit.Palette> doInBackground(Void... params)
            {
                return skuUnit.getPalettes();
            }
        }.execute(new BackgroundTask.Callback<List<SkuUnit.Palette>>()
        {
            @Override
            public void onResult(BackgroundTask<?, ?, List<SkuUnit.Palette>> task, List<SkuUnit.Palette> palettes)
            {
                future.set(palettes);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<SkuUnit.Palette>> task, Throwable error)
            {
                Log.error(TAG, "getPalettes", error);
                future.setException(error);
            }
        }, new Void[0]);

        return future;
    }

    /**
     * Builds the picker with a presenter that routes its events back into this panel, binds it to
     * the intensity seek bar and seeds it from the current editor. The compare handler is shared
     * by onCompareStart and onCompareEnd.
     */
    private void setupColorPicker()
    {
        final ColorPickerUnit.CompareHandler handler = new ColorPickerUnit.CompareHandler(this);

        colorPicker = ColorPickerUnit.create(this, new ColorPickerPresenter<YMKPrimitiveData.MakeupColor>()
        {
            @Override
            public void onColorsChanged(List<YMKPrimitiveData.MakeupColor> colors)
            {
                // Every color change renders with pattern update and guide line reset, the same as
                // a palette change.
                applyStylist(true, true);
            }

            @Override
            public Completable onApply()
            {
                // Marks the selected palette as applied in the helper before its picked colors are
                // persisted.
                SkuUnit.Palette palette = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette();
                ColorPickerHelper.getInstance().markApplied(palette.getSkuGuid(), palette.getId());
                return applyPickedColors();
            }

            @Override
            public void onOpen()
            {
                persistColorPickerLook();
            }

            @Override
            public void onEdited()
            {
                paletteAdapter.refreshAll();
            }

            @Override
            public void onReset()
            {
                // Palette, pattern and the compare editor's colors are captured before the async
                // chain starts, so the chain works on the selection at the time of reset. The
                // chain applies the colors if any, saves every pending store entry of the palette
                // as custom colors, then clears those entries on the main thread. The busy session
                // closes on success or error.
                final SkuUnit.Palette palette = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette();
                final SkuUnit.Pattern2 pattern = ((BlushPatternAdapter.BlushPatternItem) patternAdapter.getSelectedItem()).getPattern();
                final DataEditCenter.DataEditor editor = createCompareEditCenter().getEditor();
                final List<YMKPrimitiveData.MakeupColor> colors = editor.getPrimitives();
                final BusySession session = newBusySession();
                ColorPickerHelper.getInstance().markReset(palette.getSkuGuid(), palette.getId());
                BlushPanel.this.addDisposable(Completable
                        .defer((Callable<CompletableSource>) () -> applyIfNotEmpty(colors, editor, palette, pattern))
                        //将ColorPicker中选择好的颜色加载进来
                        .andThen(Completable.defer((Callable<CompletableSource>) () -> loadPaletteColors(palette)))
                        .observeOn(AndroidSchedulers.mainThread()).doFinally(session::close)
                        .subscribe(() -> clearPaletteColors(palette), RxSchedulers.ERROR_CONSUMER));
            }

            // An empty color list completes at once, so the chain moves straight to saving the
            // pending entries.
            private CompletableSource applyIfNotEmpty(final List<YMKPrimitiveData.MakeupColor> colors, final DataEditCenter.DataEditor editor, final SkuUnit.Palette palette, final SkuUnit.Pattern2 pattern) throws Exception
            {
                if (!CollectionUtils.isEmpty(colors)) {
                    saveEditorColors(editor);
                    // applyColors runs only after the save completes, and on the main thread
                    // because it touches the views.
                    return applyPickedColors().observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable(
                            () -> applyColors(colors, palette, pattern)
                    ));
                }
                else {
                    return Completable.complete();
                }
            }

            // The first color becomes the editor color together with its intensity, the stylist
            // re-renders, and the palette and pattern ids are marked pending for loadPaletteColors
            // to pick up.
            private void applyColors(final List<YMKPrimitiveData.MakeupColor> colors, final SkuUnit.Palette palette, final SkuUnit.Pattern2 pattern)
            {
                saveColor(colors.get(0));
                onColorsChanged(colors);
                ColorPickerStore.getInstance().markPending(palette.getId(), pattern.getId());
            }

            private CompletableSource loadPaletteColors(final SkuUnit.Palette palette) throws Exception
            {
                // Saves each pending entry of the palette in turn; an empty pending list completes
                // immediately.
                return Observable.fromIterable(ColorPickerStore.getInstance().getPending(palette.getId())).flatMapCompletable(entry ->
                        loadColorsFromPanelData(entry));
            }

            private CompletableSource loadColorsFromPanelData(final ColorPickerStore.Entry entry) throws Exception
            {
                return PanelDataCenter.saveCustomColors(entry.getPaletteGuid(), entry.getPatternGuid(), PanelDataCenter.toColorPrimitives(entry.getColors()));
            }

            // Only the completion action calls this, so after an error the pending entries remain
            // in the store.
            private void clearPaletteColors(final SkuUnit.Palette palette) throws Exception
            {
                ColorPickerStore.getInstance().removeAll(palette.getId());
            }

            @Override
            public void onOpenCamera()
            {
                // Both grids must have a selection here, since the selected items are cast and
                // read without checks.
                YMKPrimitiveData.PalettePrimitive paletteData = (YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getData();
                YMKPrimitiveData.PatternPrimitive patternData = (YMKPrimitiveData.PatternPrimitive) ((BlushPatternAdapter.BlushPatternItem) patternAdapter.getSelectedItem()).getPattern().getData();

                // SkuItemGuid and PaletteGuid both carry the palette guid; the session-clear flag
                // asks the camera screen to keep the current session and buffer.
                startActivity(new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuUnit.getSkuMetadata().getGuid())
                        .putExtra("SkuItemGuid", paletteData.getGuid())
                        .putExtra("PatternGuid", patternData.getGuid())
                        .putExtra("PaletteGuid", paletteData.getGuid())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            @Override
            public void onCompareStart()
            {
                handler.show(colorPicker, createCompareEditCenter());
            }

            @Override
            public void onCompareEnd()
            {
                handler.hide(colorPicker);
            }

            Completable applyPickedColors()
            {
                // The seek bar follows the intensity of the color selected in the picker.
                setSeekBarProgress(((YMKPrimitiveData.MakeupColor) colorPicker.getColors().get(colorPicker.getSelectedIndex())).getIntensity());
                // The palette item shows the picker's colors and is redrawn; the save below still
                // reads the selected item without this check.
                if (paletteAdapter.hasSelection()) {
                    ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).setColors(colorPicker.getColors());
                    paletteAdapter.refreshItem(paletteAdapter.getSelectedPosition());
                }
                final YMKPrimitiveData.PalettePrimitive paletteData = (YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getData();
                final YMKPrimitiveData.PatternPrimitive patternData = (YMKPrimitiveData.PatternPrimitive) ((BlushPatternAdapter.BlushPatternItem) patternAdapter.getSelectedItem()).getPattern().getData();
                // Persists the colors of the selected palette and pattern for the current session
                // and the blush mode.
                return PanelDataCenter.savePaletteColors(paletteData, patternData, getEditCenter().getSessionInfo(), getBeautyMode());
            }

            // Returns a copy of the edit center. When the store holds colors for the selected
            // palette and pattern, they replace the copy's colors and the first one's intensity
            // becomes its intensity; otherwise the copy is left as it is.
            DataEditCenter createCompareEditCenter()
            {
                final YMKPrimitiveData.PalettePrimitive paletteData = (YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getData();
                final YMKPrimitiveData.PatternPrimitive patternData = (YMKPrimitiveData.PatternPrimitive) ((BlushPatternAdapter.BlushPatternItem) patternAdapter.getSelectedItem()).getPattern().getData();
                DataEditCenter center = new DataEditCenter(getEditCenter());
                List<YMKPrimitiveData.MakeupColor> colors = ColorPickerStore.getInstance().getColors(paletteData.getGuid(), patternData.getGuid());
                if (!CollectionUtils.isEmpty(colors)) {
                    DataEditCenter.DataEditor editor = center.getEditor();
                    editor.setColors(colors);
                    editor.setIntensity(colors.get(0).getIntensity());
                    center.setEditor(editor);
                }
                return center;
            }

            // Runs when the picker opens and records a store entry only if none exists for the
            // editor's palette and pattern. If the newest entry for that palette has as many
            // colors as the editor, its colors are reused, else the editor's own colors; every
            // copy gets the editor's intensity. Example: newest entry with 2 colors and an editor
            // with 2 reuses the entry's; an editor with 3 uses its own 3.
            void persistColorPickerLook()
            {
                DataEditCenter.DataEditor editor = getEditCenter().getEditor();
                if (editor == null) {
                    return;
                }
                if (!ColorPickerStore.getInstance().contains(editor.getPaletteGuid(), editor.getPatternGuid())) {
                    ColorPickerStore.Entry state = ColorPickerStore.getInstance().getLatest(editor.getPaletteGuid());
                    ImmutableList.Builder<YMKPrimitiveData.MakeupColor> colors = ImmutableList.builder();
                    // A missing entry or a different color count makes the stored colors unusable
                    // for this pattern, so the editor's colors are copied instead.
                    if (state != null && state.getColors().size() == editor.getColors().size()) {
                        for (YMKPrimitiveData.MakeupColor color : state.<YMKPrimitiveData.MakeupColor>getColors()) {
                            YMKPrimitiveData.MakeupColor copy = new YMKPrimitiveData.MakeupColor(color);
                            copy.setIntensity((int) editor.getIntensity());
                            colors.add(copy);
                        }
                    }
                    else {
                        for (YMKPrimitiveData.ColorPrimitive color : editor.getColors()) {
                            YMKPrimitiveData.MakeupColor copy = new YMKPrimitiveData.MakeupColor(color);
                            copy.setIntensity((int) editor.getIntensity());
                            colors.add(copy);
                        }
                    }
                    ColorPickerStore.Entry newState = new ColorPickerStore.Entry.Builder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(editor.getPaletteGuid())
                            .setPatternGuid(editor.getPatternGuid())
                            .setColors(colors.build())
                            .build();
                    ColorPickerStore.getInstance().save(newState);
                }
            }
        });
        colorPicker.setSeekBars(new SeekBarUnit[]{intensitySeekBar});
        // Seeds the picker from the current editor, enabling or disabling its controls.
        DataEditCenter.DataEditor editor = getEditorState();
        saveEditorColors(editor);
    }

    /**
     * Disables the picker's controls when the editor has no colors or its palette is the none
     * palette. Otherwise every color gets the editor's intensity before being handed to the
     * picker, so its colors match the seek bar.
     */
    private void saveEditorColors(DataEditCenter.DataEditor editor)
    {
        List<YMKPrimitiveData.MakeupColor> colors = editor.getPrimitives();
        if (CollectionUtils.isEmpty(colors) || SkuUnit.Palette.NONE.getGuid().equals(editor.getPaletteGuid())) {
            this.colorPicker.setControlsEnabled(false);
        }
        else {
            for (YMKPrimitiveData.MakeupColor color : colors) {
                color.setIntensity((int) editor.getIntensity());
            }
            this.colorPicker.setColors(colors);
            this.colorPicker.setControlsEnabled(true);
        }
    }

    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event)
    {
        super.onImageStateChanged(event);

        final SessionState state = event.getSessionState();
        // Only undo and redo events need the panel to reload; other state changes are left to the
        // superclass.
        if (!event.isUndoRedoEvent()) {
            return;
        }

        // Read before applySession so applyImageState can tell whether applying the session
        // switched to another SKU.
        final String skuGuid = skuUnit.getSkuMetadata().getGuid();

        // Errors from applying the session are swallowed by the empty consumer, and the panel is
        // then not refreshed.
        addDisposable(skuUnit.applySession(state).subscribe(() -> applyImageState(skuGuid, state), io.reactivex.internal.functions.Functions.emptyConsumer()));
    }

    /**
     * A state with no current or makeup state resets to palette 0, fetching the palettes again
     * only if the SKU changed. A valid state reselects palette and pattern in place for the same
     * SKU, or reloads palettes and patterns for a new one; both end in refreshAfterHistory.
     */
    private void applyImageState(final String skuGuid, final SessionState state) throws Exception
    {
        final boolean sameItem = skuUnit.getSkuMetadata().getGuid().equals(skuGuid);
        if (!isStateValid(state)) {
            reloadPalettes(!sameItem);
            return;
        }

        refreshIntensity();
        HistoryCallback historyCallback = () -> refreshAfterHistory();
        if (sameItem) {
            selectPaletteItem(skuUnit.getSelectedPalette());
            restorePattern((YMKPrimitiveData.PatternPrimitive) skuUnit.getBrandPattern().getData());
            historyCallback.onPostHistoryChanged();
        }
        else {
            loadFromHistory(false, false, historyCallback);
        }
    }

    /**
     * Writes the SkuUnit's palette, pattern and the seek bar intensity back into the editor after
     * a history step, then refreshes the SKU state.
     */
    private void refreshAfterHistory()
    {
        savePalette(skuUnit.getSelectedPalette());
        savePattern(skuUnit.getSelectedPattern());
        saveIntensity(intensitySeekBar.getProgress());
        refreshSkuState(skuUnit);
    }

    @Override
    public void onItemChanged(SkuUnit skuUnit, int skuIndex)
    {
        super.onItemChanged(skuUnit, skuIndex);
        // SKU index 0 hides the camera buttons; INVISIBLE keeps their layout space so nothing
        // shifts.
        cameraButtons.setVisibility(skuIndex == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private static boolean isStateValid(SessionState state)
    {
        return state.getCurrentState() != null && state.getCurrentState().getMakeupState() != null;
    }

    private void runHistoryCallback(final HistoryCallback callback, boolean updatePalette)
    {
        // Patterns are always refetched here, whatever value the palette load reported.
        refreshFromHistory(callback);
    }

    private void loadFromHistory(boolean updatePatterns, boolean apply, final HistoryCallback callback)
    {
        // Loads palettes without selecting or applying, so loadPalettes saves the palette and
        // reports false, after which the patterns are refetched and the history callback runs.
        this.loadPalettes(updatePatterns, apply, optionChanged -> runHistoryCallback(callback, optionChanged));
    }

    private void refreshFromHistory(final HistoryCallback callback)
    {
        FutureUtils.addCallback(fetchPatterns(), new BusyFutureCallback<List<SkuUnit.Pattern2>>(newBusySession())
        {
            @Override
            public void onSuccess(List<SkuUnit.Pattern2> patterns)
            {
                initPatternAdapter();
                YMKPrimitiveData.PatternPrimitive patternData = (YMKPrimitiveData.PatternPrimitive) skuUnit.getBrandPattern().getData();
                savePattern(skuUnit.getSelectedPattern());
                restorePattern(patternData);
                callback.onPostHistoryChanged();
            }
        });
    }

    /**
     * doFetch is true when the history step changed the SKU, so the palette list must be rebuilt
     * before selecting index 0.
     */
    private void reloadPalettes(boolean doFetch)
    {
        if (doFetch) {
            FutureUtils.addCallback(fetchPalettes(), new BusyFutureCallback<List<SkuUnit.Palette>>(newBusySession())
            {
                @Override
                public void onSuccess(List<SkuUnit.Palette> palettes)
                {
                    setPalettes(palettes);
                    selectPalette(0, false);
                }
            });
        }
        else {
            selectPalette(0, false);
        }
    }

    /**
     * Selects and scrolls to the palette, then refetches patterns, which for the none entry come
     * from the palette adapter, clears the pattern selection and resets the SKU selection. apply
     * decides whether resetSkuSelection also renders.
     */
    private void selectPalette(int paletteIndex, boolean apply)
    {
        paletteAdapter.setSelectedPosition(paletteIndex);
        RecyclerViewScrollHelper.scrollToPosition(colorGridView, paletteIndex);

        FutureUtils.addCallback(fetchPatterns(), new BusyFutureCallback<List<SkuUnit.Pattern2>>(newBusySession())
        {
            @Override
            public void onSuccess(List<SkuUnit.Pattern2> patterns)
            {
                initPatternAdapter();
                patternAdapter.clearSelection();
                resetSkuSelection(apply);
            }
        });
    }

    /**
     * The selection carries only an intensity; the seek bar shows the intensity the SkuUnit
     * returns, which may differ from the one requested.
     */
    private void applyIntensityValue(int intensity)
    {
        SkuUnit.Selection selection = new SkuUnit.Selection.SelectionBuilder().intensity(intensity).build();
        setSeekBarProgress(skuUnit.applySelection(selection).getIntensity());
    }

    private void refreshIntensity()
    {
        int intensity = getIntensityValue();
        setSeekBarProgress(intensity);
        saveIntensity(intensity);
    }

    private void setSeekBarProgress(int progress)
    {
        intensitySeekBar.setProgress(progress);
    }

    /**
     * The seek bar must exist before the SkuUnit, which takes it as seek bar 0, and the SkuUnit
     * before the item binder, which is built from its context.
     */
    private void initViews()
    {
        initSeekBar();
        initSkuUnit();
        initSkuItemBinder();
        initCategoryFlipper();
        cameraButtons = CameraButtonsHelper.of(getView(), R.id.editingManualButton);
    }

    private void initSeekBar()
    {
        intensitySeekBar = new SeekBarUnit.FirstSeekBarUnit(getView())
        {
            @Override
            protected void onProgressChanged(int intensity, boolean fromUser, boolean isResetting)
            {
                Log.debug(TAG, "fromUser: " + fromUser);

                // Programmatic changes through setSeekBarProgress are ignored, so restoring a
                // value never saves or re-renders.
                if (!fromUser) {
                    return;
                }
                logFinishEditing();
                saveIntensity(intensity);
                // A drag renders without a pattern update, and the guide line is reset unless the
                // bar is being reset.
                applyStylist(false, !isResetting);
            }
        };

        intensitySeekBar.setRevertTask(UnitFactory.createEditActivityUnit(this).setIntValue(BusyIndicatorDialog.Text.PROCESSING.stringResId).apply());

        initIntensityValue();
    }

    /**
     * Starts from the edit session's intensity, or 35 when the session has no editor yet.
     */
    private void initIntensityValue()
    {
        DataEditCenter.DataEditor editor = getEditSession().getEditor();
        final int DEFAULT_INTENSITY = 35;
        int intensity = (editor != null) ? (int) editor.getIntensity() : DEFAULT_INTENSITY;
        setSeekBarProgress(intensity);
    }

    /**
     * Syncs the editor before rendering: the SKU state is refreshed and the seek bar intensity
     * saved. An active picker supplies its first color, else the picker is re-seeded from the
     * editor. A guide line reset adds the SKU guide, image update and listener; otherwise the task
     * only beautifies. It runs on a copy of the edit session.
     */
    private void applyStylist(boolean updatePatterns, boolean resetSkuItemGuideLine)
    {
        refreshSkuState(skuUnit);
        saveIntensity(intensitySeekBar.getProgress());
        if (colorPicker.isActive()) {
            saveColor((YMKPrimitiveData.MakeupColor) colorPicker.getColors().get(0));
        }
        else {
            saveEditorColors(getEditorState());
        }

        BeautifierTaskInfo task = resetSkuItemGuideLine
                ? BeautifierTaskInfo.builder().enableSkuGuide().enableBeautify().enableImageUpdate().build()
                : BeautifierTaskInfo.builder().enableBeautify().build();

        runStylistTask(new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSession()), task)
                .setGuideLineListener(resetSkuItemGuideLine ? Stylist.getInstance().skuGuideLineListener : null)
                .setUpdatePatterns(updatePatterns)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());
    }

    private void initCategoryFlipper()
    {
        categoryFlipper = (ViewFlipper) findChildView(R.id.categoryFlipper);
        categoryFlipper.setInAnimation(ViewAnimationUtils.createInAnimation());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.createOutAnimation());

        final FeatureTabUnit.TabDescriptor colorTab = new FeatureTabUnit.ColorTab()
        {
            @Override
            public void onTabSelected(View view, int position, boolean auto)
            {
                // The tab position is used directly as the flipper child index, so the order
                // returned by getTabs must match the flipper's children.
                categoryFlipper.setDisplayedChild(position);
                if (colorGridView != null) {
                    //滑动至当前选择的item
                    RecyclerViewScrollHelper.scrollToPosition(colorGridView, ((HolderTypeFactory) colorGridView.getAdapter()).getSelectedPosition());
                }
            }
        };

        final FeatureTabUnit.TabDescriptor patternTab = new FeatureTabUnit.PatternTab()
        {
            @Override
            public void onTabSelected(View view, int position, boolean auto)
            {
                categoryFlipper.setDisplayedChild(position);
                //滑动至当前选择的item
                if (patternGridView != null) {
                    RecyclerViewScrollHelper.scrollToPosition(patternGridView, ((HolderTypeFactory) patternGridView.getAdapter()).getSelectedPosition());
                }
            }
        };

        FeatureTabUnit featureTab = new FeatureTabUnit(getView())
        {
            @Override
            protected List<FeatureTabUnit.TabDescriptor> getTabs()
            {
                return Arrays.asList(colorTab, patternTab);
            }
        };
        featureTab.bindClickListeners();
        // The color tab is selected first, so the palette grid is what shows when the panel opens.
        featureTab.selectTab(colorTab);
    }

    private void initSkuUnit()
    {
        // In palette mode the SkuUnit tracks a selected palette and pattern; a SKU change runs
        // onSkuSelected.
        skuUnit = new SkuUnit.SkuUnitBuilder(this)
                .setSkuChangedListener((unit, metadata, refocused) -> onSkuSelected(unit, metadata, refocused))
                .setSeekBar(0, intensitySeekBar)
                .withPaletteMode()
                .build();
    }

    /**
     * Supplies the SkuUnit to the base panel, logs a click event when the panel opens and does
     * nothing on reset.
     */
    private final SkuPanel.SkuEventListener skuEventListener = new SkuPanelBinding()
    {
        @Override
        public SkuUnit getPrimarySkuPanel()
        {
            return skuUnit;
        }

        @Override
        public void onPanelOpened()
        {
            new ClickEventLogger(YMKFeatures.EventFeature.Blush).send();
        }

        @Override
        public void onPanelReset()
        {
        }
    };

    /**
     * After a SKU change, palettes are loaded with select and apply on, so the selected palette's
     * colors load and a SKU default intensity of 35 can take effect.
     */
    private void onSkuSelected(SkuUnit unit, SkuMetadata metadata, boolean refocused)
    {
        refreshSkuState(unit);
        applyDefaultSku();
        colorPicker.setSkuId(metadata.getGuid());
    }

    /**
     * When deleting an item moved the focus, the pattern now selected is applied again so the
     * render matches it.
     */
    private void initSkuItemBinder()
    {
        skuItemBinder = new SkuItemBinder(skuUnit.getSkuContext())
        {
            @Override
            protected void onDeleteCompleted(boolean refocused, String skuGuid)
            {
                if (refocused) {
                    onPatternItemSelected((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem());
                }
            }
        };
    }

    private void initColorGrid()
    {
        colorGridView = (RecyclerView) findChildView(R.id.colorGridView);
        // With no item animator, refreshItem and refreshAll redraw the palette items without
        // change animations.
        colorGridView.setItemAnimator(null);
    }

    /**
     * Click listeners are set on the raw adapter before skuItemBinder wraps it, and the adapter it
     * returns is the one attached and kept.
     */
    private void setPalettes(List<SkuUnit.Palette> palettes)
    {
        paletteAdapter = new BlushPaletteAdapter(getActivity(), palettes);
        bindPaletteListeners();
        paletteAdapter = skuItemBinder.bindPanel(paletteAdapter);
        colorGridView.setAdapter(paletteAdapter);
    }

    private void bindPaletteListeners()
    {
        paletteAdapter.setViewTypeClickListener(BlushPaletteAdapter.ViewType.NONE.ordinal(), triggerEvent -> onNoneItemClicked(triggerEvent));
        paletteAdapter.setViewTypeClickListener(BlushPaletteAdapter.ViewType.COLOR.ordinal(), triggerEvent -> onColorItemClicked(triggerEvent));
    }

    private boolean onNoneItemClicked(HolderTypeFactory.TriggerEvent triggerEvent)
    {
        // A click on the palette already selected changes nothing, and the handler still reports
        // the event as consumed.
        if (paletteAdapter.getSelectedPosition() != triggerEvent.getPosition()) {
            logFinishEditing();
            // Selecting with apply on makes resetSkuSelection render the cleared look and hide the
            // seek bar.
            selectPalette(triggerEvent.getPosition(), true);
        }

        return true;
    }

    private boolean onColorItemClicked(HolderTypeFactory.TriggerEvent triggerEvent)
    {
        if (paletteAdapter.getSelectedPosition() != triggerEvent.getPosition()) {
            logFinishEditing();
            showIntensity();
            paletteAdapter.setSelectedPosition(triggerEvent.getPosition());
            // Loads with apply off, so the intensity comes from the editor rather than the SKU
            // default, and no callback follows.
            loadColors((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem(), false, FetchCallback.NO_OP);
        }

        return true;
    }

    private void initPatternGrid()
    {
        patternGridView = (RecyclerView) findChildView(R.id.patternGridView);
    }

    private void initPatternAdapter()
    {
        // The click listener goes on the adapter built by fetchPatterns before it is wrapped and
        // attached, so this must run only after a pattern fetch succeeds.
        patternAdapter.setItemClickListener(triggerEvent -> onPatternClicked(triggerEvent));
        patternAdapter = skuItemBinder.bindPanelWithListener(patternAdapter, new SkuItemBinder.SkuItemListener()
        {
            @Override
            public boolean isKeepSelection()
            {
                // Selection is kept while the panel's barrier is enabled; the barrier is shown
                // over the pattern grid and hidden on dismiss.
                return BlushPanel.this.isBarrierEnabled();
            }

            @Override
            public void setBarrierListener(BarrierView.OnBarrierTouchListener state)
            {
                BlushPanel.this.showBarrier(patternGridView, state);
            }

            @Override
            public void onDismiss()
            {
                BlushPanel.this.hideBarrier();
            }
        });
        patternGridView.setAdapter(patternAdapter);
    }

    private boolean onPatternClicked(HolderTypeFactory.TriggerEvent triggerEvent)
    {
        // Repeated clicks on the selected pattern are ignored but still reported as consumed.
        if (patternAdapter.getSelectedPosition() != triggerEvent.getPosition()) {
            logFinishEditing();
            showIntensity();
            patternAdapter.setSelectedPosition(triggerEvent.getPosition());
            onPatternItemSelected((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem());
        }
        return true;
    }

    /**
     * Every save method works on a copy from getEditorState and sets it back, so changes reach the
     * edit session only through setEditor.
     */
    private void savePattern(SkuUnit.Pattern2 pattern)
    {
        DataEditCenter.DataEditor editor = getEditorState();
        editor.setPatternGuid(pattern.getGuid());
        getEditSession().setEditor(editor);
    }

    private void savePalette(SkuUnit.Palette palette)
    {
        // When "none" is selected the editor is rebuilt on SkuManager2.NO_SKU_METADATA instead of the
        // palette's SKU, while the guids, color and intensity are carried over.
        DataEditCenter.DataEditor editor = copyEditorState(getEditorState(), !isNoneSelected() ? palette.getSku() : SkuManager2.NO_SKU_METADATA);
        editor.setPaletteGuid(palette.getGuid());
        // The editor color becomes the palette's first color, or DEFAULT_COLOR when it has none;
        // intensity comes from the seek bar, so callers set the bar before calling this.
        List<YMKPrimitiveData.MakeupColor> colors = PanelDataCenter.getColors((YMKPrimitiveData.PalettePrimitive) palette.getData());
        editor.setColor(!CollectionUtils.isEmpty(colors) ? colors.get(0) : DEFAULT_COLOR);
        editor.setIntensity(intensitySeekBar.getProgress());
        getEditSession().setEditor(editor);
    }

    @Deprecated
    private void saveColor(YMKPrimitiveData.MakeupColor color)
    {
        DataEditCenter.DataEditor editor = getEditorState();
        editor.setColor(color);
        editor.setIntensity(color.getIntensity());
        getEditSession().setEditor(editor);
    }

    private void saveIntensity(int intensity)
    {
        DataEditCenter.DataEditor editor = getEditorState();
        editor.setIntensity(intensity);
        getEditSession().setEditor(editor);
    }

    private DataEditCenter.DataEditor getEditorState()
    {
        // A fresh editor when the session has none, otherwise a copy, so callers can change it
        // without touching the session until setEditor.
        DataEditCenter.DataEditor local = getEditSession().getEditor();
        return (local == null) ? new DataEditCenter.DataEditor() : new DataEditCenter.DataEditor(local);
    }

    /**
     * Rebuilds an editor on another SKU and carries over only palette guid, pattern guid, color
     * and intensity.
     */
    private static DataEditCenter.DataEditor copyEditorState(DataEditCenter.DataEditor editor, SkuMetadata newSku)
    {
        DataEditCenter.DataEditor localEditor = new DataEditCenter.DataEditor(newSku);
        localEditor.setPaletteGuid(editor.getPaletteGuid());
        localEditor.setPatternGuid(editor.getPatternGuid());
        localEditor.setColor(editor.getColor());
        localEditor.setIntensity(editor.getIntensity());
        return localEditor;
    }

    private void applyDefaultSku()
    {
        loadPalettes(true, true, FetchCallback.NO_OP);
    }

    private void onPatternItemSelected(CommonPanelItems.PatternItem item)
    {
        SkuUnit.Pattern2 selected = item.getPattern();
        YMKPrimitiveData.PatternPrimitive patternData = (YMKPrimitiveData.PatternPrimitive) selected.getData();
        // Picking the pattern the editor already holds does nothing; a missing editor guid reads
        // as an empty string and never matches.
        if (patternData.getGuid().equals(getPatternGuid())) {
            return;
        }

        skuUnit.setSelectedPattern(selected);

        // A pattern cannot render with the none entry, so the palette moves to position 1 and the
        // SkuUnit takes that palette.
        if (isNoneSelected()) {
            paletteAdapter.setSelectedPosition(1);
            skuUnit.setSelectedPalette(((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
        }

        SkuUnit.Palette selectedPalette = skuUnit.getSelectedPalette();
        // Intensity is applied before the palette is saved because savePalette reads the seek bar.
        applyIntensityValue(intensitySeekBar.getProgress());
        saveIntensity(intensitySeekBar.getProgress());
        savePattern(selected);
        savePalette(selectedPalette);

        applyStylist(true, true);
    }

    /**
     * Clears the SkuUnit's brand selection, saves what is left and always hides the seek bar; the
     * flag only decides whether a render runs first.
     */
    private void resetSkuSelection(boolean none)
    {
        skuUnit.resetBrandSelection();
        savePalette(skuUnit.getSelectedPalette());
        savePattern(skuUnit.getSelectedPattern());
        if (none) {
            applyStylist(true, true);
        }
        hideIntensity();
    }

    private void runStylistTask(Stylist.StylistTask task)
    {
        applyStylist(task);
    }

    private void refreshFromIntensity()
    {
        releasePanel();
    }

    private void refreshSkuState(SkuUnit sku)
    {
        applySkuAfterState(sku);
    }

    private void hideIntensity()
    {
        // releasePanel runs before the seek bar is hidden, each time the none entry becomes the
        // selection.
        refreshFromIntensity();
        intensitySeekBar.setVisibilityState(View.INVISIBLE);
    }

    private void showIntensity()
    {
        intensitySeekBar.setVisibilityState(View.VISIBLE);
    }

    private void restorePattern(YMKPrimitiveData.PatternPrimitive patternData)
    {
        selectPatternByGuid(patternData.getGuid());
    }

    private void selectPatternByGuid(String patternGuid)
    {
        // A guid not in the pattern list clears the selection instead of leaving an old item
        // highlighted.
        int selected = patternAdapter.indexOfGuid(patternGuid);
        if (selected == -1) {
            patternAdapter.clearSelection();
        }
        else {
            patternAdapter.setSelectedPosition(selected);
            RecyclerViewScrollHelper.scrollToPosition(patternGridView, selected);
        }
    }

    private void selectPaletteItem(SkuUnit.Palette palette)
    {
        // An unknown palette falls back to the first item, and an empty adapter is left
        // unselected. Example: not found in three items selects 0; not found in zero returns with
        // no change.
        int selected = paletteAdapter.indexOf(palette);
        if (selected == -1) {
            if (paletteAdapter.getDataCount() == 0) {
                return;
            }
            selected = 0;
        }
        paletteAdapter.setSelectedPosition(selected);
        RecyclerViewScrollHelper.scrollToPosition(colorGridView, selected);
    }

    private String getPaletteGuid()
    {
        DataEditCenter.DataEditor editor = getEditorState();
        String guid = editor.getPaletteGuid();
        // Returns an empty string in place of null so callers can call equals on the value.
        return guid == null ? "" : guid;
    }

    private String getPatternGuid()
    {
        DataEditCenter.DataEditor editor = getEditorState();
        String guid = editor.getPatternGuid();
        return guid == null ? "" : guid;
    }

    private int getIntensityValue()
    {
        int intensity = (int) getEditorState().getIntensity();
        // A negative stored intensity gives 35: -1 gives 35, while 0 and 50 are kept.
        return intensity < 0 ? 35 : intensity;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener()
    {
        return skuEventListener;
    }

    private static void logFinishEditing()
    {
        YMKApplyBaseEvent.finishEditing();
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.BLUSH;
    }

    /**
     * isOptionChanged reaches updatePatterns as updatePalette; NO_OP is used where nothing must
     * follow the load.
     */
    private interface FetchCallback
    {
        FetchCallback NO_OP = optionChanged ->
        {
        };

        void onFetchFinished(boolean isOptionChanged);
    }

    private interface HistoryCallback
    {
        void onPostHistoryChanged();
    }

    /**
     * Each fetch gets its own busy session, closed when its future completes.
     */
    private abstract static class BusyFutureCallback<Result> extends FutureCallback2<Result>
    {
        final BusySession session;

        BusyFutureCallback(BusySession session)
        {
            this.session = session;
        }

        @Override
        public void onComplete()
        {
            session.close();
        }
    }
}
