/*
 * Drives the lipstick editing panel. It loads the current SKU's palettes, filtered by a palette
 * category (one color, ombre or two colors), loads the patterns that fit the chosen palette, and
 * pushes palette, pattern, colors and intensity into the Stylist singleton before rebuilding the
 * edit session's EditState. applyTemplate binds the views and the SKU unit, then chains a pattern
 * load and refreshPalettes; most later steps follow the same chain: a background BackgroundTask
 * fills a SettableFuture, and a UnitBoundTask handles the result on success and closes its busy
 * session. skuUnit, paletteAdapter, patternAdapter and the category iterator are shared state that
 * every step reads and replaces. onActivityCreated must build intensityBar, skuUnit and
 * colorPicker before applyTemplate uses them, and a color-picker presenter keeps a snapshot of the
 * original colors in ColorPickerStore so they can be compared against and restored.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.lipstick;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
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
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerAdjuster;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.checks.Checks;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.utility.BackgroundTask;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import w.dialogs.BusyIndicatorDialog;

public class LipstickPanel extends EditingSessionPanel {
    private static final String TAG = "LipstickPanel";
    private ViewFlipper categoryFlipper;
    private ColorCategoryTabs categoryTabs;
    private View paletteCategoryView;
    private TextView paletteCategoryText;
    private SeekBarUnit intensityBar;
    private LipstickPatternAdapter patternAdapter;
    private RecyclerView patternGridView;
    private RecyclerView colorGridView;
    /**
     * Holds the current SKU metadata, palette and pattern; nearly every step reads it. initSkuUnit
     * creates it after the intensity bar exists, because the builder registers that bar as seek
     * bar 0.
     */
    SkuUnit skuUnit;
    private LinearLayoutManager layoutManager;
    private ColorPickerUnit colorPicker;
    /**
     * Fallback pattern type. updatePaletteColors uses it when the SKU pattern is EMPTY or maps to
     * NONE, and changePaletteInternal looks up its id when the resolved pattern is EMPTY.
     */
    private static final YMKPrimitiveData.LipstickType DEFAULT_TYPE = YMKPrimitiveData.LipstickType.GLOSS;

    /**
     * Endless cycle ONE_COLOR, OMBRE, TWO_COLORS, ONE_COLOR and so on. Each tap on the category
     * switch takes one step, and resetCategory winds it so that its next value follows
     * currentCategory.
     */
    private final Iterator<PaletteCategory> categoryIterator
            = Iterables.cycle(PaletteCategory.ONE_COLOR, PaletteCategory.OMBRE, PaletteCategory.TWO_COLORS)
            .iterator();
    /**
     * Replaced by loadPaletteAdapter on every palette load and null before the first one, which is
     * why loadPatternsFuture checks it for null.
     */
    LipstickPaletteAdapter paletteAdapter;
    /**
     * Declared after the iterator so the initializer can call it: the first next() gives
     * ONE_COLOR, and the next tap then gives OMBRE.
     */
    private PaletteCategory currentCategory = categoryIterator.next();

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    protected io.reactivex.Completable applyTemplate(TemplateItem templateItem) {
        initPatternGrid();
        initColorGrid();
        initCategoryPalette();
        initCategoryFlipper();
        setCategoryTabsVisible(false);
        return setupSkuUnit(skuUnit)
                .map(first -> {
                    resetCategory();
                    return first;
                })
                .flatMapCompletable(first -> loadPalettesAsync(first));
    }

    private io.reactivex.Single<Boolean> setupSkuUnit(final SkuUnit sku) {
        return applySkuPanelAction(sku);
    }

    private void runStylistTask(final Stylist.StylistTask task) {
        applyStylist(task);
    }

    private void refreshEditingUi() {
        refreshCompareButton();
    }

    /**
     * Waits on the pattern future on an io thread, so loadPatternsFuture has already replaced
     * patternAdapter by the time onPalettesLoaded binds it on the main thread.
     */
    private CompletableSource loadPalettesAsync(final Boolean first) throws Exception {
        return Single.fromFuture(loadPatternsFuture())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess((io.reactivex.functions.Consumer<List<SkuUnit.Pattern2>>) patterns -> onPalettesLoaded(first, patterns))
                .toCompletable();
    }

    /**
     * After the palettes are reloaded, onSkuIdChanged with an empty guid shows the tabs for any
     * built-in SKU and reselects the color tab. When the flag is false, patterns are reloaded so
     * the brand pattern gets selected, and the intensity bar is synced from the edit state before
     * the preview; when it is true, the preview runs straight away.
     */
    private void onPalettesLoaded(final Boolean first, final List<SkuUnit.Pattern2> patterns) throws Exception {
        colorPicker.setSkuId(skuUnit.getSkuMetadata().getGuid());
        initPatternAdapter();
        refreshPalettes(first, false, false, new PreviewCallback() {
            @Override
            public void onFinished() {
                onSkuIdChanged("");
                if (!first) {
                    loadPatternsThen(new FinishedCallback() {
                        @Override
                        public void onFinished() {
                            finishPreview();
                        }
                    });
                } else {
                    refreshPaletteAndPreview();
                }
            }

            private void finishPreview() {
                syncIntensityBar();
                refreshPaletteAndPreview();
            }
        });
    }

    /**
     * Position 0 acts as the no-color entry: updateEditState records NO_SKU_METADATA for it, and
     * the intensity bar is hidden while it is selected.
     */
    private void refreshPaletteAndPreview() {
        applySkuBeforeState(skuUnit);
        if (isFirstPaletteSelected()) {
            hideIntensityBar();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_lipstick, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // initControls must run before setupColorPicker: the picker takes intensityBar as its seek
        // bar, and syncColorPickerState runs right away against it.
        super.onActivityCreated(savedInstanceState);
        initControls();
        setupColorPicker();
    }

    private boolean isFirstPaletteSelected() {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    private void setupColorPicker() {
        // One compare handler is shared by onCompareStart and onCompareEnd, so the show and hide
        // calls act on the same instance.
        final ColorPickerUnit.CompareHandler editCompareHandler = new ColorPickerUnit.CompareHandler(this);
        colorPicker = ColorPickerUnit.create(this, new ColorPickerPresenter<YMKPrimitiveData.ColorPrimitive>() {
            @Override
            public void onColorsChanged(final List<YMKPrimitiveData.ColorPrimitive> colors) {
                // Any color change in the picker reruns the preview, saving the state and
                // recording history.
                applyIntensityPreview(true, true);
            }

            @Override
            public io.reactivex.Completable onApply() {
                // Assumes the selected palette item is a ColorItem. The palette is marked as
                // applied in ColorPickerHelper before the colors are written.
                final ColorAdapter.ColorItem selectedColor = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
                final SkuUnit.Palette palette = selectedColor.getPalette();
                ColorPickerHelper.getInstance().markApplied(palette.getSkuGuid(), palette.getId());
                return applyColors();
            }

            private void updateSelectedPaletteColors() {
                // Without a valid selection the picker colors are not copied into the palette
                // item.
                final boolean hasValidSelection = paletteAdapter.isValidPosition(paletteAdapter.getSelectedPosition());
                if (!hasValidSelection) {
                    return;
                }
                ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).setColors(colorPicker.getColors());
                // Redraws only the selected swatch so it shows the picker's new colors.
                paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
            }

            @Override
            public void onOpen() {
                storeOriginalState();
            }

            @Override
            public void onEdited() {
                // Swatches can look different after an adjuster edit, so every item is redrawn.
                paletteAdapter.notifyItemsChanged();
            }

            @Override
            public void onReset() {
                // Reset needs colors in both the live edit state and the restored state built from
                // ColorPickerStore; if either has none, nothing changes.
                final DataEditCenter.EditState editState = getDataEditCenter().getEditState();
                final DataEditCenter.EditState restoredState = restoredDataEditCenter().getEditState();
                if (editState == null || CollectionUtils.isEmpty(editState.getColors())) {
                    return;
                }
                if (restoredState == null || CollectionUtils.isEmpty(restoredState.getColors())) {
                    return;
                }
                final List<YMKPrimitiveData.ColorPrimitive> colors = restoredState.getColors();
                final YmkDatabaseQuery.LipstickResult.LipstickData newPattern = restoredState.getLipstickData();
                // The picker takes the restored colors, and every one of them gets the first
                // color's intensity.
                applyColorsToPicker(colors, colors.get(0).getIntensity());
                final BusySession session = newBusySession();
                ColorPickerHelper.getInstance().markReset(restoredState.getSkuMetadata().getGuid(), restoredState.getPaletteGuid());
                // The steps run in order: apply the colors, save the restored lipstick data under
                // the current pattern and palette guids, then switch to the restored pattern. Back
                // on the main thread the busy session closes whatever the outcome, success reruns
                // the preview, and failure is only logged.
                addDisposable(applyColors()
                        .andThen(PanelDataCenter.saveLipstickData(editState.getPatternGuid(), editState.getPaletteGuid(), newPattern))
                        .andThen(changePattern(restoredState.getPatternGuid()))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(() -> onResetDone(colors),
                                throwable -> Log.e(TAG, "[onReset] failed.", throwable))
                );
            }

            private void onResetDone(final List<YMKPrimitiveData.ColorPrimitive> colors) throws Exception {
                onColorsChanged(colors);
            }

            @Override
            public void onOpenCamera() {
                // Requires a ColorItem in the palette list and a PatternItem in the pattern list.
                // The palette guid is sent both as SkuItemGuid and as PaletteGuid.
                final YMKPrimitiveData.PalettePrimitive paletteData = (YMKPrimitiveData.PalettePrimitive)
                        ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getData();
                final YMKPrimitiveData.PatternPrimitive patternData = (YMKPrimitiveData.PatternPrimitive)
                        ((LipstickPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern().getData();
                startActivity(new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuUnit.getSkuMetadata().getGuid())
                        .putExtra("SkuItemGuid", paletteData.getGuid())
                        .putExtra("PatternGuid", patternData.getGuid())
                        .putExtra("PaletteGuid", paletteData.getGuid())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true)
                );
            }

            @Override
            public void onCompareStart() {
                // While compare is held, the picker and its pattern list show the restored
                // original state; onCompareEnd swaps the live edit state back in.
                final DataEditCenter editCenter = restoredDataEditCenter();
                final DataEditCenter.EditState editState = editCenter.getEditState();
                if (editState != null) {
                    colorPicker.setLipstickData(editState.getLipstickData());
                    applyEditState(editState);
                }
                editCompareHandler.show(colorPicker, editCenter);
            }

            @Override
            public void onCompareEnd() {
                final DataEditCenter.EditState editState = getDataEditCenter().getEditState();
                if (editState != null) {
                    colorPicker.setLipstickData(editState.getLipstickData());
                    applyEditState(editState);
                }
                editCompareHandler.hide(colorPicker);
            }

            io.reactivex.Completable applyColors() {
                // The bar is set from the first picker color before updateEditState, which reads
                // intensityBar's progress into the new EditState; doing it in the other order
                // would store the old intensity. It needs at least one picker color.
                intensityBar.setProgress(((YMKPrimitiveData.ColorPrimitive) colorPicker.getColors().get(0)).getIntensity());
                updateSelectedPaletteColors();
                updateEditState();
                final YMKPrimitiveData.PatternPrimitive pattern = (YMKPrimitiveData.PatternPrimitive)
                        ((LipstickPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern().getData();
                return PanelDataCenter.savePaletteColors(
                        (YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getData(),
                        pattern, getDataEditCenter().getMakeupState(), getBeautyMode());
            }

            // Edit state rebuilt from the colors stored when the color picker was opened.
            DataEditCenter restoredDataEditCenter() {
                // With no edit state or no stored entry for the palette, an empty DataEditCenter
                // comes back. With stored but empty colors, an unchanged copy comes back.
                // Otherwise the copy gets the stored pattern, colors, the first color's intensity,
                // texture and color settings.
                final DataEditCenter.EditState editState = getDataEditCenter().getEditState();
                if (editState == null) {
                    return new DataEditCenter();
                }
                final ColorPickerStore.Entry store = ColorPickerStore.getInstance().getLatest(editState.getPaletteGuid());
                if (store == null) { return new DataEditCenter(); }
                final DataEditCenter dataEditCenter = new DataEditCenter(getDataEditCenter());
                final List<YMKPrimitiveData.ColorPrimitive> colorPrimitiveList = store.getColors();
                if (CollectionUtils.isEmpty(colorPrimitiveList)) {
                    return dataEditCenter;
                }
                final YmkDatabaseQuery.LipstickResult.LipstickData newPattern = store.getLipstickData();
                final DataEditCenter.EditState newEditState = dataEditCenter.getEditState();
                newEditState.setPatternGuid(store.getPatternGuid());
                newEditState.setColors(colorPrimitiveList);
                newEditState.setIntensity(colorPrimitiveList.get(0).getIntensity());
                newEditState.setTexture(newPattern.getTexture());
                newEditState.setColorSettings(new DataEditCenter.ColorSettings(newPattern.getGloss(), newPattern.getShimmerDensity(),
                        newPattern.getShimmerSize(), newPattern.getShimmerIntensity()));
                dataEditCenter.setEditState(newEditState);
                return dataEditCenter;
            }

            @Override
            public io.reactivex.Completable applyShimmer(
                    final int gloss, final int reflection,
                    final int texture, final int shimmerDensity,
                    final int shimmerSize, final int shimmerIntensity,
                    final int transparency
            ) {
                // With no edit state the shimmer values are dropped and the Completable completes
                // at once.
                final DataEditCenter.EditState editState = getDataEditCenter().getEditState();
                if (editState == null) {
                    return io.reactivex.Completable.complete();
                }

                // The slider values are saved under the current pattern and palette guids;
                // afterwards, on the main thread, the palette swatch is refreshed only for the
                // holographic type.
                return PanelDataCenter.saveLipstickData(editState.getPatternGuid(), editState.getPaletteGuid(),
                        toLipstickData(gloss, reflection, texture, shimmerDensity, shimmerSize, shimmerIntensity, transparency))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> refreshHolographic(editState)));
            }

            private void refreshHolographic(final DataEditCenter.EditState editState) {
                if (YMKPrimitiveData.LipstickType.fromPatternGuid(editState.getPatternGuid()) == YMKPrimitiveData.LipstickType.HOLOGRAPHIC) {
                    paletteAdapter.refreshPalette(editState.getPaletteGuid());
                }
            }

            @Override
            public io.reactivex.Completable applyPattern(final ColorPickerAdjuster.PatternItem item) {
                return changePattern(item.key);
            }

            private io.reactivex.Completable changePattern(final String itemId) {
                // No edit state means nothing changes and it completes.
                final DataEditCenter.EditState editState = getDataEditCenter().getEditState();
                if (editState == null) {
                    return io.reactivex.Completable.complete();
                }
                // updatePattern writes the new pattern first; the current palette is then
                // reapplied, which rebuilds patternAdapter, so the new pattern's index is looked
                // up in the fresh adapter before it is applied.
                return PanelDataCenter
                        .updatePattern(editState.getPatternGuid(), editState.getPaletteGuid(), itemId)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .andThen(Single.create((SingleOnSubscribe<Integer>) emitter -> selectPaletteThenEmit(itemId, emitter))
                                .flatMapCompletable(position -> applyPatternAt(itemId, position)));
            }

            private void selectPaletteThenEmit(final String itemId, final SingleEmitter<Integer> e) throws Exception {
                final ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
                // changePaletteInternal reloads patterns and rebinds the adapter before its
                // callback, so the index emitted below comes from the current list.
                changePaletteInternal(colorItem.getPalette(), false, new PreviewCallback() {
                    @Override
                    public void onFinished() {
                        emitPatternPosition(e, itemId);
                    }
                });
            }

            private void emitPatternPosition(final SingleEmitter<Integer> e, final String itemId) {
                e.onSuccess(patternAdapter.indexOf(itemId));
            }

            private CompletableSource applyPatternAt(final String itemKey, final Integer position) throws Exception {
                // An index outside the adapter, such as the -1 of a pattern not in the list, fails
                // the chain; onReset's subscriber then logs that error.
                if (!patternAdapter.isValidPosition(position)) {
                    throw new IndexOutOfBoundsException("updatePattern to a wrong position");
                }

                final SkuUnit.Pattern2 pattern = ((LipstickPatternAdapter.PatternItem) patternAdapter.getItem3(position)).getPattern();
                // The pattern is set on the SKU unit and on the Stylist, and the status path is
                // pointed at the new pattern key.
                skuUnit.setPattern(pattern);
                applyPatternToStylist(pattern);
                StatusManager.getInstance().setSinglePath(itemKey);
                return io.reactivex.Completable.complete();
            }

            private YmkDatabaseQuery.LipstickResult.LipstickData toLipstickData(
                    final int gloss,
                    final int reflection,
                    final int texture,
                    final int shimmerDensity,
                    final int shimmerSize,
                    final int shimmerIntensity,
                    final int transparency
            ) {
                // The arguments are passed through in the same order as toLipstickData's
                // parameters.
                return DataEditCenter.EditState.createLipstickData(gloss, reflection, texture, shimmerDensity, shimmerSize,
                        shimmerIntensity, transparency);
            }

            // Remembers the colors in effect before the color picker changes them.
            void storeOriginalState() {
                // No edit state means there is nothing to remember.
                final DataEditCenter.EditState editState = getDataEditCenter().getEditState();
                if (editState == null) {
                    return;
                }
                final ColorPickerStore.Entry store = ColorPickerStore.getInstance().getLatest(editState.getPaletteGuid());
                // An existing entry for this palette is kept, so reset and compare always go back
                // to the colors from before the first picker session on that palette.
                if (store != null) {
                    return;
                }
                final List<YMKPrimitiveData.ColorPrimitive> colorPrimitiveList = editState.getColors();
                // Before the snapshot is saved, each color gets the edit state's overall
                // intensity, truncated to int.
                for (final YMKPrimitiveData.ColorPrimitive colorPrimitive : colorPrimitiveList) {
                    colorPrimitive.setIntensity((int) editState.getIntensity());
                }
                ColorPickerStore.Entry.Builder builder = new ColorPickerStore.Entry.Builder()
                        .setBeautyMode(getBeautyMode())
                        .setPaletteGuid(editState.getPaletteGuid())
                        .setPatternGuid(editState.getPatternGuid())
                        .setColors(colorPrimitiveList)
                        .setLipstickData(getCurrentLipstickData());
                ColorPickerStore.getInstance().save(builder.build());
            }
        });
        // Only the intensity bar is handed to the picker as a seek bar.
        colorPicker.setSeekBars(new SeekBarUnit[] { intensityBar });

        syncColorPickerState();
    }

    private void syncColorPickerState() {
        // With an edit state, the picker gets its colors and pattern list at once, while the
        // lipstick data is read on YmkDatabase.queryScheduler and applied on the main thread.
        // Without one, an empty list disables the picker controls; the -1 intensity is never
        // applied because applyColorsToPicker returns early.
        final DataEditCenter.EditState editState = getEditSession().getEditState();
        if (editState != null) {
            applyColorsToPicker(editState.getColors(), (int) editState.getIntensity());
            applyEditState(editState);
            Single.fromCallable(new Callable<YmkDatabaseQuery.LipstickResult.LipstickData>() {
                @Override
                public YmkDatabaseQuery.LipstickResult.LipstickData call() throws Exception {
                    return loadLipstickData(editState);
                }
            }).subscribeOn(YmkDatabase.queryScheduler)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(RxCallbacks.onSuccess(data -> applyLipstickData(data)));
        } else {
            applyColorsToPicker(Collections.<YMKPrimitiveData.ColorPrimitive>emptyList(), -1);
        }
    }

    private static YmkDatabaseQuery.LipstickResult.LipstickData loadLipstickData(
            final DataEditCenter.EditState editState
    ) throws Exception {
        return PanelDataCenter.getLipstickData(editState.getPatternGuid(), editState.getPaletteGuid());
    }

    private void applyLipstickData(final YmkDatabaseQuery.LipstickResult.LipstickData data) throws Exception {
        colorPicker.setLipstickData(data);
    }

    private void applyEditState(final DataEditCenter.EditState editState) {
        // The pattern list is built from every LipstickType except NONE, in enum order, and
        // selectIndex counts positions in that filtered list. For example, if the edit state's
        // pattern is the third non-NONE type, selectIndex is 2.
        final List<ColorPickerAdjuster.PatternItem> patterns = new LinkedList<ColorPickerAdjuster.PatternItem>();
        final YMKPrimitiveData.LipstickType[] types = YMKPrimitiveData.LipstickType.values();
        int selectIndex = -1;
        for (final YMKPrimitiveData.LipstickType lipstickType : types) {
            if (YMKPrimitiveData.LipstickType.NONE == lipstickType) {
                continue;
            }
            if (lipstickType.getId().equals(editState.getPatternGuid())) {
                selectIndex = patterns.size();
            }
            final String patternId = lipstickType.getId();
            final ColorPickerAdjuster.PatternItem pattern = new ColorPickerAdjuster.PatternItem(
                    patternId, lipstickType.getName(),
                    lipstickType.hasGloss(), lipstickType.hasShimmer(), lipstickType.hasTexture()
            );
            patterns.add(pattern);
        }
        // When no type matches the edit state's pattern, an "undefined" item is added at the end
        // and selected, so the picker always has a selection.
        if (selectIndex == -1) {
            selectIndex = patterns.size();
            final String undefinedId = "undefined";
            final ColorPickerAdjuster.PatternItem undefinedPattern
                    = new ColorPickerAdjuster.PatternItem(undefinedId, undefinedId, false, false, false);
            patterns.add(undefinedPattern);
        }
        colorPicker.setPatterns(patterns, selectIndex);
    }

    private YmkDatabaseQuery.LipstickResult.LipstickData getCurrentLipstickData() {
        // Reads the stored lipstick data for the SKU unit's current pattern and palette guids.
        final String patternId = skuUnit.getPattern().getGuid();
        final String resourceId = skuUnit.getPalette().getGuid();
        return PanelDataCenter.getLipstickData(patternId, resourceId);
    }

    private void applyColorsToPicker(final List<YMKPrimitiveData.ColorPrimitive> colors, final int intensity) {
        // A null or empty list only disables the picker controls and leaves its colors as they
        // were.
        if (CollectionUtils.isEmpty(colors)) {
            colorPicker.setControlsEnabled(false);
            return;
        }
        final List<YMKPrimitiveData.ColorPrimitive> colors2 = colors;
        // Each color is given the same intensity before the picker takes the list.
        for (final YMKPrimitiveData.ColorPrimitive colorPrimitive : colors2) {
            colorPrimitive.setIntensity(intensity);
        }
        colorPicker.setColors(colors);
        colorPicker.setControlsEnabled(true);
    }

    @Override
    public void updateStylistBeautyMode(final ImageStateChangedEvent event) {
        super.updateStylistBeautyMode(event);

        final SessionState sessionState = event.getSessionState();

        if (!event.isStateChanged()) {
            return;
        }
        final String currentSkuGuid = skuUnit.getSkuMetadata().getGuid();
        addDisposable(skuUnit.restoreState(sessionState)
                .subscribe(() -> onSessionStateChanged(currentSkuGuid, sessionState), io.reactivex.internal.functions.Functions.emptyConsumer())
        );
    }

    private void onSessionStateChanged(final String currentSkuGuid, final SessionState sessionState) throws Exception {
        // Picks the path: with no saved edit state, palettes are reloaded only when the SKU
        // changed. With one, the bar takes its intensity, then the same-SKU and different-SKU
        // cases below decide between selecting the palette directly and reloading the palettes.
        boolean sameSku = skuUnit.getSkuMetadata().getGuid().equals(currentSkuGuid);

        onSkuIdChanged(currentSkuGuid);

        if (!hasSavedInfo(sessionState)) {
            loadPalettes(!sameSku);
            return;
        }
        int intensity = stateIntensity(sessionState);
        intensityBar.setProgress(intensity);

        final SkuUnit.Palette currentPalette = skuUnit.getPalette();
        final SkuUnit.Pattern2 currentPattern = skuUnit.getPattern();

        final YMKPrimitiveData.PalettePrimitive palettePrimitive = (YMKPrimitiveData.PalettePrimitive) currentPalette.getData();
        final YMKPrimitiveData.PatternPrimitive patternPrimitive = (YMKPrimitiveData.PatternPrimitive) currentPattern.getData();
        // True when the restored palette is not in the list now shown, for example because it
        // belongs to another category.
        boolean paletteNew = isPaletteNew(palettePrimitive);
        if (sameSku) {
            // A non-built-in SKU keeps no category filter here, so its palette is selected
            // straight away.
            if (!skuUnit.isBuiltInSku()) {
                Log.d(TAG, "not a built-in sku, directly go to palette");
                selectPalette(currentPalette, false);
                applySkuBeforeState(skuUnit);
                return;
            }
            applyPatternPrimitive(patternPrimitive);
            // The palette is missing from the current category's list, so the category is derived
            // from the palette and the list is reloaded before applying.
            if (paletteNew) {
                Log.d(TAG, "changed palette to one or two color");
                resetCategory();
                refreshPalettes(false, false, false, new PreviewCallback() {
                    @Override
                    public void onFinished() {
                        applySkuBeforeState(skuUnit);
                    }
                });
                return;
            }
            Log.d(TAG, "go directly to palette");
            selectPalette(currentPalette, false);
            applySkuBeforeState(skuUnit);
        } else {
            Log.d(TAG, "different sku unit");
            // A different SKU always reloads palettes from the palette's category; built-in SKUs
            // also reload patterns so the brand pattern is selected before applying.
            resetCategory();
            refreshPalettes(false, false, false, new PreviewCallback() {
                @Override
                public void onFinished() {
                    if (!skuUnit.isBuiltInSku()) {
                        applySkuBeforeState(skuUnit);
                    } else {
                        Log.d(TAG, "different sku unit with built-in sku");
                        loadPatternsThen(new FinishedCallback() {
                            @Override
                            public void onFinished() {
                                applySkuBeforeState(skuUnit);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onItemChanged(final SkuUnit skuUnit, final int index) {
        super.onItemChanged(skuUnit, index);
        // Item 0 hides the manual edit button and any other item shows it.
        int visibility = index == 0 ? View.INVISIBLE : View.VISIBLE;
        CameraButtonsHelper.of(getView(), R.id.editingManualButton)
                .setVisibility(visibility);
    }

    private static int stateIntensity(final SessionState sessionState) {
        // Requires hasSavedInfo to be true; the float intensity is truncated to int.
        return (int) sessionState.getDataEditCenter().getEditState().getIntensity();
    }

    private static boolean hasSavedInfo(final SessionState sessionState) {
        return sessionState.getDataEditCenter() != null && sessionState.getDataEditCenter().getEditState() != null;
    }

    private boolean isPaletteNew(final YMKPrimitiveData.PalettePrimitive paletteData) {
        final String paletteGuid = paletteData.getGuid();
        int paletteIndex = paletteAdapter.indexOf(paletteGuid);
        Log.d(TAG, "paletteIndex: " + paletteIndex);
        return paletteIndex == -1;
    }

    private void syncIntensityBar() {
        // Falls back to 50 without an edit state; the value is also written into the edit state,
        // which does nothing when there is none.
        final DataEditCenter.BaseEditState editState = getEditSession().getEditState();
        int intensity = 50;
        if (editState != null) {
            intensity = (int) editState.getIntensity();
        }
        intensityBar.setProgress(intensity);
        applyStateIntensity(intensity);
    }

    private void initControls() {
        initIntensityBar();
        initSkuUnit();
    }

    private void initIntensityBar() {
        // Unchanged progress is ignored. A changed value closes the running edit event, stores the
        // intensity and reruns the preview without saving the state; history is recorded only when
        // the change does not come from the user.
        intensityBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(
                    final int progress, final boolean changed,
                    final boolean fromUser
            ) {
                if (!changed) {
                    return;
                }
                finishEditingEvent();
                onIntensityChanged(progress);
                applyIntensityPreview(false, !fromUser);
            }
        };
        // The revert task is the processing-indicator unit built by UnitFactory for this panel.
        intensityBar.setRevertTask(
                UnitFactory.createEditActivityUnit(this)
                        .setIntValue(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                        .apply()
        );
        // The panel starts at intensity 50, both on the bar and in the Stylist.
        intensityBar.setProgress(50);
        applyIntensityToStylist(50);
    }

    private void applyIntensityPreview(final boolean saveState, final boolean needRecord) {
        // The bar value goes to the Stylist first. A customized picker then overrides it with its
        // own colors and the first color's intensity; otherwise the picker is resynced from the
        // edit state.
        applyIntensityToStylist(intensityBar.getProgress());
        if (colorPicker.isCustomized()) {
            Stylist.getInstance().setColors(colorPicker.getColors());
            applyIntensityToStylist(((YMKPrimitiveData.ColorPrimitive) colorPicker.getColors().get(0)).getIntensity());
        } else {
            syncColorPickerState();
        }
        try {
            Stylist.getInstance().prepareTask();
            BeautifierTaskInfo beautifierTaskInfo;

            // Recorded previews also add history and save the result; the other kind only updates
            // the preview.
            if (needRecord) {
                beautifierTaskInfo = BeautifierTaskInfo.builder().recordHistory().applyToPreview().saveResult().build();
            } else {
                beautifierTaskInfo = BeautifierTaskInfo.builder().applyToPreview().build();
            }
            // The task is built on a copy of the edit session, and failures are logged rather than
            // thrown, so a failed preview never leaves this method.
            Stylist.StylistTask stylistTask = new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSession()), beautifierTaskInfo)
                    .setCallback(Stylist.getInstance().showNormalUi)
                    .setSaveState(saveState)
                    .build();
            runStylistTask(stylistTask);

        } catch (Throwable throwable) {
            Log.wtf(TAG, "updatePreview", throwable);
        }
    }

    private void initCategoryFlipper() {
        categoryFlipper = (ViewFlipper) findChildView(R.id.categoryFlipper);
        // Both tabs switch the flipper to the child at the tab's position.
        categoryTabs = new ColorCategoryTabs(getView()) {

            @Override
            void onColorTabSelected(View view, int position, boolean selected) {
                categoryFlipper.setDisplayedChild(position);
            }

            @Override
            void onTextureTabSelected(View view, int position, boolean selected) {
                categoryFlipper.setDisplayedChild(position);
            }
        };
        categoryTabs.bindClickListeners();
        categoryTabs.selectTab(categoryTabs.colorTab);

    }

    private void initSkuUnit() {
        // A series change reapplies the SKU's before state, resets categories and palettes, and
        // points the picker at the new SKU guid.
        skuUnit = new SkuUnit.SkuUnitBuilder(this)
                .setSeriesChangeListener(new SkuUnit.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(
                            final SkuUnit skuUnit, final SkuMetadata meta,
                            final boolean isBuiltIn
                    ) {
                        applySkuBeforeState(skuUnit);
                        onSkuSeriesChanged();
                        colorPicker.setSkuId(meta.getGuid());
                    }
                })
                .addSeekBar(0, intensityBar)
                .enablePalettes()
                .build();
    }

    private void onSkuSeriesChanged() {
        // Category tabs are shown only for built-in SKUs. The palettes are reloaded with the
        // animate and recovery flags set, so the selected item is applied through
        // applyColorItemDirect, and the color tab is then reselected.
        setCategoryTabsVisible(skuUnit.isBuiltInSku());
        final YMKPrimitiveData.PalettePrimitive paletteData = (YMKPrimitiveData.PalettePrimitive) skuUnit.getBrandPalette().getData();
        resetCategory();
        refreshPalettes(true, true, false, new PreviewCallback() {
            @Override
            public void onFinished() {
                categoryTabs.selectTab(categoryTabs.colorTab);
            }
        });
    }

    private void onSkuIdChanged(final String currentSkuGuid) {
        // A null guid fails the check. A non-built-in SKU hides the tabs. For a built-in SKU the
        // second condition always holds, so the tabs are shown; in every case the color tab is
        // reselected.
        Checks.checkNotNull(currentSkuGuid);
        if (!skuUnit.isBuiltInSku()) {
            setCategoryTabsVisible(false);
        } else if (!currentSkuGuid.equalsIgnoreCase(skuUnit.getSkuMetadata().getGuid()) || skuUnit.isBuiltInSku()) {
            setCategoryTabsVisible(true);
        }
        categoryTabs.selectTab(categoryTabs.colorTab);
    }

    private void setCategoryTabsVisible(final boolean visible) {
        // The tab strip and the palette category switch are always shown or hidden together.
        categoryTabs.setTabsVisibility(visible ? View.VISIBLE : View.GONE);
        setPaletteCategoryVisible(visible);
    }

    private void initColorGrid() {
        colorGridView = (RecyclerView) findChildView(R.id.colorGridView);
        // With no item animator, notifyItemChanged redraws a swatch in place without a change
        // animation.
        colorGridView.setItemAnimator(null);
    }

    private void loadPaletteAdapter(final List<SkuUnit.Palette> palettes) {
        // Listeners are attached to the plain adapter before SkuItemBinder wraps it, and the field
        // then holds the wrapped adapter the list displays. updatePaletteColors needs
        // patternAdapter to exist already.
        paletteAdapter = new LipstickPaletteAdapter(getActivity(), palettes);
        initPaletteListeners();
        paletteAdapter = new SkuItemBinder(skuUnit.getItemProvider())
                .bindPanel(paletteAdapter);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorGridView.setLayoutManager(layoutManager);
        colorGridView.setAdapter(paletteAdapter);
        updatePaletteColors();
    }

    private void initPaletteListeners() {
        // The NONE item reloads patterns and applies with a preview; tapping the item that is
        // already selected is consumed and does nothing.
        paletteAdapter.setViewTypeListener(LipstickPaletteAdapter.ViewType.NONE.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(final HolderTypeFactory.TriggerEvent event) {
                if (paletteAdapter.getSelectedPosition() == event.getPosition()) {
                    return true;
                }
                finishEditingEvent();
                loadPaletteAt(event.getPosition(), true);
                return true;
            }
        });
        // A color item is selected and applied without saving state or playing audio; a repeat tap
        // on the selected item does nothing.
        paletteAdapter.setViewTypeListener(LipstickPaletteAdapter.ViewType.COLOR.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(final HolderTypeFactory.TriggerEvent event) {
                if (paletteAdapter.getSelectedPosition() == event.getPosition()) {
                    return true;
                }
                finishEditingEvent();
                paletteAdapter.setSelectedPosition(event.getPosition());
                final ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
                applyColorItem(colorItem, false, PreviewCallback.NO_OP);
                return true;
            }
        });
    }

    private void loadPalettes(final boolean reloadPalettes) {
        // The bar is synced first. Palettes are fetched again only when forced or when no adapter
        // exists yet; either way position 0, the no-color entry, is then loaded.
        syncIntensityBar();
        if (reloadPalettes || paletteAdapter == null) {
            FutureUtils.addCallback(loadPalettesFuture(), new UnitBoundTask<List<SkuUnit.Palette>>(newBusySession()) {
                @Override
                public void onSuccess(final List<SkuUnit.Palette> palettes) {
                    loadPaletteAdapter(palettes);
                    loadPaletteAt(0, false);
                }
            });
            return;
        }
        loadPaletteAt(0, false);
    }

    private void loadPaletteAt(final int index, final boolean applyPaletteFirst) {
        // The SKU palette is cleared to EMPTY before the selection moves; patterns are then
        // reloaded and their selection cleared before the palette is applied.
        skuUnit.setPalette(SkuUnit.Palette.EMPTY);
        paletteAdapter.setSelectedPosition(index);
        RecyclerViewScrollHelper.scrollToPosition(colorGridView, index);
        FutureUtils.addCallback(loadPatternsFuture(), new UnitBoundTask<List<SkuUnit.Pattern2>>(newBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit.Pattern2> patternCompose) {
                initPatternAdapter();
                patternAdapter.clearSelection();
                applyPaletteThenPreview(applyPaletteFirst);
            }
        });
    }

    private void applyPaletteThenPreview(final boolean updatePreview) {
        // Applies whatever palette the SKU unit now holds, then its pattern, rebuilds the edit
        // state, optionally previews, and always hides the intensity bar.
        applyPalette(skuUnit.getPalette(), new StylistCallback() {
            @Override
            public void onFinished() {
                applyPatternToStylist(skuUnit.getPattern());
                updateEditState();
                if (updatePreview) {
                    applyIntensityPreview(true, true);
                }
                hideIntensityBar();
            }
        });
    }

    private void hideIntensityBar() {
        // Hiding the bar also refreshes the compare button.
        refreshEditingUi();
        intensityBar.setVisibilityState(View.INVISIBLE);
    }

    private void showIntensityBar() {
        intensityBar.setVisibilityState(View.VISIBLE);
    }

    private void initCategoryPalette() {
        paletteCategoryView = findChildView(R.id.paletteCategory);
        paletteCategoryText = (TextView) findChildView(R.id.paletteCategoryText);
        // The click is throttled and goes through the activity's permission check.
        paletteCategoryView.setOnClickListener(PermissionChecker.wrap(PermissionChecker.forActivity(getActivity()),
                getClickThrottle().wrap(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Switching category moves the SKU unit to PERFECT_METADATA, advances the
                        // category one step and reloads palettes. playAudio is true, so in a
                        // built-in SKU selectPalette lands on position 1; the bar is shown only if
                        // a palette is left selected.
                        skuUnit.setSkuMetadata(SkuManager2.PERFECT_METADATA);
                        setCurrentCategory(categoryIterator.next());
                        setPaletteCategoryText(currentCategory.stringId);
                        refreshPalettes(true, false, true, new PreviewCallback() {
                            @Override
                            public void onFinished() {
                                if (isEmptyPalette()) {
                                    hideIntensityBar();
                                } else {
                                    applySkuBeforeState(skuUnit);
                                    showIntensityBar();
                                }
                            }
                        });
                    }
                })));
    }

    private boolean isEmptyPalette() {
        // Compares identity with the EMPTY sentinel that loadPaletteAt sets.
        return skuUnit.getPalette() == SkuUnit.Palette.EMPTY;
    }

    private void resetCategory() {
        // For example, with an ombre palette current, the iterator is wound until it returns
        // OMBRE, so the next tap gives TWO_COLORS.
        setCurrentCategory(categoryOf(skuUnit.getPalette()));
        advanceCategory();
        setPaletteCategoryText(currentCategory.stringId);
    }

    // Moves the cycling iterator so that its next call follows the current category.
    private void advanceCategory() {
        // This ends within three steps, because currentCategory always holds one of the three
        // values in the cycle.
        for (;;) {
            final PaletteCategory nextCategory = categoryIterator.next();
            if (currentCategory == nextCategory) {
                break;
            }
        }
    }

    private void setPaletteCategoryVisible(final boolean visible) {
        paletteCategoryView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setCurrentCategory(final PaletteCategory category) {
        currentCategory = category;
    }

    private void setPaletteCategoryText(final int id) {
        paletteCategoryText.setText(id);
    }

    private static PaletteCategory categoryOf(final SkuUnit.Palette palette) {
        // One color or fewer, zero included, gives ONE_COLOR. For more colors the stored lipstick
        // style decides: two-color styles give TWO_COLORS, anything else or no style gives OMBRE.
        // For example, a two-color palette with no stored style is OMBRE.
        final YMKPrimitiveData.PalettePrimitive data = (YMKPrimitiveData.PalettePrimitive) palette.getData();
        if (data.getColorCount() <= 1) {
            return PaletteCategory.ONE_COLOR;
        }
        final YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyle(palette.getGuid());
        return style != null && style.getStyle().isTwoColors() ? PaletteCategory.TWO_COLORS : PaletteCategory.OMBRE;
    }

    private void initPatternGrid() {
        patternGridView = (RecyclerView) findChildView(R.id.patternGridView);
    }

    private void initPatternAdapter() {
        // Must be called again after every loadPatternsFuture, because that replaces
        // patternAdapter. A tap selects the pattern, stores it on the SKU unit, applies it and
        // restyles the swatches; a repeat tap on the selected pattern does nothing.
        patternAdapter.setOnTriggerListener(new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(final HolderTypeFactory.TriggerEvent event) {
                if (patternAdapter.getSelectedPosition() == event.getPosition()) {
                    return true;
                }
                finishEditingEvent();
                patternAdapter.setSelectedPosition(event.getPosition());
                final CommonPanelItems.PatternItem patternItem = (CommonPanelItems.PatternItem) patternAdapter.getSelectedItem();
                skuUnit.setPattern(patternItem.getPattern());
                applyPatternItem(patternItem);
                updatePaletteColors();
                return true;
            }
        });
        patternGridView.setAdapter(patternAdapter);
    }

    private void applyPatternItem(final CommonPanelItems.PatternItem item) {
        final SkuUnit.Pattern2 pattern = item.getPattern();
        final String patternId = ((YMKPrimitiveData.PatternPrimitive) pattern.getData()).getGuid();
        // Compared with the edit state's pattern guid, so a pattern already in effect is not
        // applied again.
        if (patternId.equals(getCurrentItemGuid())) {
            return;
        }
        StatusManager.getInstance().setSinglePath(patternId);
        skuUnit.setPattern(pattern);
        applyPatternToStylist(pattern);
        // A pattern needs a color, so while the no-color entry is selected the first real palette
        // at position 1 is chosen and applied before the pattern.
        if (isFirstPaletteSelected()) {
            paletteAdapter.setSelectedPosition(1);
            final ColorAdapter.ColorItem selectedColor = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
            skuUnit.setPalette(selectedColor.getPalette());
            applyPalette(
                    skuUnit.getPalette(),
                    new StylistCallback() {
                        @Override
                        public void onFinished() {
                            applyPatternGuid(patternId);
                        }
                    }
            );
            return;
        }
        applyPatternGuid(patternId);
    }

    private void applyPatternGuid(final String patternGuid) {
        final SkuUnit.Palette palette = skuUnit.getPalette();
        final YMKPrimitiveData.PalettePrimitive paletteData = (YMKPrimitiveData.PalettePrimitive) palette.getData();
        final String paletteId = paletteData.getGuid();
        // When the palette has pattern settings, the bar takes the first stored intensity for this
        // pattern and palette, and keeps its value if none is stored. Otherwise the Stylist's
        // intensity, as adjusted by the SKU unit, is used.
        if (paletteData.getPatternSettings() != null) {
            final List<Integer> progresses = PanelDataCenter.getIntensities(patternGuid, paletteId);
            if (progresses != null && !progresses.isEmpty()) {
                Log.d(TAG, "pattern seek bar progress: " + progresses.get(0));
                intensityBar.setProgress(progresses.get(0));
            }
        } else {
            final Stylist stylist = Stylist.getInstance();
            intensityBar.setProgress(resolveIntensity(false, stylist));
        }
        // Then the palette is selected, the edit state rebuilt and the preview recorded.
        selectPalette(palette, false);
        updateEditState();
        applyIntensityPreview(true, true);
    }

    private void onIntensityChanged(final int progress) {
        // Skipped while the SKU unit, its pattern or its palette is missing.
        if (skuUnit == null) {
            return;
        }
        final SkuUnit.Pattern2 pattern2 = skuUnit.getPattern();
        final SkuUnit.Palette palette = skuUnit.getPalette();
        if (pattern2 == null || palette == null) {
            return;
        }
        applyStateIntensity(progress);
    }

    private void applyStateIntensity(final int progress) {
        Log.d(TAG, "setMakeupStateIntensity: " + progress);
        final DataEditCenter.EditState editState = getEditSession().getEditState();
        if (editState != null) {
            // The state is set back so the session holds the updated intensity.
            editState.setIntensity(progress);
            getEditSession().setEditState(editState);
        }
    }

    private boolean updateEditState() {
        // Builds a fresh EditState from the SKU unit's pattern and palette guids. The no-color
        // entry stores NO_SKU_METADATA; the colors come from the brand palette, the intensity from
        // the bar, and the texture and color settings from the stored lipstick data, which must
        // not be null.
        final String patternId = skuUnit.getPattern().getGuid();
        final String resourceId = skuUnit.getPalette().getGuid();
        YmkDatabaseQuery.LipstickResult.LipstickData lipstickData = PanelDataCenter.getLipstickData(patternId, resourceId);
        DataEditCenter editCenter = getEditSession();
        DataEditCenter.EditState newEditState = new DataEditCenter.EditState(
                !isFirstPaletteSelected() ? skuUnit.getSkuMetadata() : SkuManager2.NO_SKU_METADATA,
                patternId, resourceId, null,
                PanelDataCenter.getColors((YMKPrimitiveData.PalettePrimitive) skuUnit.getBrandPalette().getData()), intensityBar.getProgress(),
                lipstickData.getTexture(), new DataEditCenter.ColorSettings(
                lipstickData.getGloss(), lipstickData.getShimmerDensity(),
                lipstickData.getShimmerSize(), lipstickData.getShimmerIntensity()
        )
        );
        // The style id is set only when the palette guid differs from the old edit state's
        // palette, so this check has to run before the state is replaced below.
        if (!getCurrentPaletteGuid().equals(resourceId)) {
            final YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyle(resourceId);
            newEditState.setStyleId(style != null ? style.getKey() : null);
        }
        editCenter.setEditState(newEditState);
        // True only when both guids are non-empty.
        return !TextUtils.isEmpty(patternId) && !TextUtils.isEmpty(resourceId);
    }

    private void loadPatternsThen(final FinishedCallback callback) {
        // After the reload, the SKU pattern goes to the Stylist and the brand pattern is selected
        // in the list before the callback runs.
        FutureUtils.addCallback(loadPatternsFuture(), new UnitBoundTask<List<SkuUnit.Pattern2>>(newBusySession()) {
            @Override
            public void onSuccess(List<SkuUnit.Pattern2> patternCompose) {
                initPatternAdapter();
                final YMKPrimitiveData.PatternPrimitive patternData = (YMKPrimitiveData.PatternPrimitive) skuUnit.getBrandPattern().getData();
                applyPatternToStylist(skuUnit.getPattern());
                applyPatternPrimitive(patternData);
                callback.onFinished();
            }
        });
    }

    private interface FinishedCallback {
        /**
         * Callback without arguments for the pattern-reload chains.
         */
        FinishedCallback NO_OP = new FinishedCallback() {
            @Override
            public void onFinished() {
            }
        };

        void onFinished();
    }

    private ListenableFuture<List<SkuUnit.Pattern2>> loadPatternsFuture() {
        // Patterns are read on a background thread; consultation mode always uses the SKU's list,
        // and otherwise the no-color entry uses the palette adapter's list. As a side effect this
        // replaces patternAdapter, so callers bind it with initPatternAdapter in their success
        // handler. Errors are logged and passed to the future.
        final SettableFuture<List<SkuUnit.Pattern2>> future = SettableFuture.create();
        new BackgroundTask<Void, Void, List<SkuUnit.Pattern2>>() {
            @Override
            protected List<SkuUnit.Pattern2> doInBackground(Void... params) throws Throwable {
                final List<SkuUnit.Pattern2> patterns;
                if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                    patterns = skuUnit.getPatterns();
                } else {
                    patterns = paletteAdapter != null && isFirstPaletteSelected()
                            ? paletteAdapter.getPatterns(skuUnit) : skuUnit.getPatterns();
                }
                patternAdapter = new LipstickPatternAdapter.Generic(LipstickPanel.this, patternGridView, patterns);
                return patterns;
            }
        }.execute(new BackgroundTask.Callback<List<SkuUnit.Pattern2>>() {
            @Override
            public void onComplete(final BackgroundTask<?, ?, List<SkuUnit.Pattern2>> task, final List<SkuUnit.Pattern2> result) {
                future.set(result);
            }

            @Override
            public void onError(final BackgroundTask<?, ?, List<SkuUnit.Pattern2>> task, final Throwable error)
                    throws Throwable {
                Log.e(TAG, "getPatterns", error);
                future.setException(error);
            }
        }, new Void[0]);
        return future;
    }

    private void refreshPalettes(
            final boolean animate,
            final boolean recoveryPrevious,
            final boolean playAudio,
            final PreviewCallback callback
    ) {
        FutureUtils.addCallback(loadPalettesFuture(), new UnitBoundTask<List<SkuUnit.Palette>>(newBusySession()) {
            @Override
            public void onSuccess(final List<SkuUnit.Palette> palettes) {
                loadPaletteAdapter(palettes);
                final SkuUnit.Palette selectedPalette = skuUnit.getPalette();
                applyPalette(selectedPalette, new StylistCallback() {
                    @Override
                    public void onFinished() {
                        selectPalette(selectedPalette, playAudio);
                        if (animate && paletteAdapter.hasSelection()) {
                            applyColorItemDirect((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem(), recoveryPrevious, callback, true);
                        } else {
                            callback.onFinished();
                        }
                    }
                });
            }
        });
    }

    private ListenableFuture<List<SkuUnit.Palette>> loadPalettesFuture() {
        // currentCategory is read on the background thread, giving the color count and style
        // filter; failures are logged and passed to the future.
        final SettableFuture<List<SkuUnit.Palette>> future = SettableFuture.create();
        new BackgroundTask<Void, Void, List<SkuUnit.Palette>>() {
            @Override
            protected List<SkuUnit.Palette> doInBackground(Void... params) throws Throwable {
                return skuUnit.getPalettes(currentCategory.colorCount, currentCategory.style);
            }
        }.execute(new BackgroundTask.Callback<List<SkuUnit.Palette>>() {
            @Override
            public void onComplete(final BackgroundTask<?, ?, List<SkuUnit.Palette>> task, final List<SkuUnit.Palette> result) {
                future.set(result);
            }

            @Override
            public void onError(final BackgroundTask<?, ?, List<SkuUnit.Palette>> task, final Throwable error)
                    throws Throwable {
                Log.e(TAG, "getPalettes", error);
                future.setException(error);
            }
        }, new Void[0]);
        return future;
    }

    private void applyColorItemDirect(
            final ColorAdapter.ColorItem colorInfo,
            final boolean animate,
            final PreviewCallback callback,
            final boolean playAudio
    ) {
        // The palette is stored on the SKU unit and its colors are applied before changePalette
        // decides how much more to do.
        skuUnit.setPalette(colorInfo.getPalette());
        applyPalette(colorInfo.getPalette(), new StylistCallback() {
            @Override
            public void onFinished() {
                applyColorItemDirectInner(colorInfo, animate, callback, playAudio);
            }
        });
    }

    private void applyColorItemDirectInner(
            final ColorAdapter.ColorItem colorInfo,
            final boolean animate,
            final PreviewCallback callback,
            final boolean playAudio
    ) {
        changePalette(colorInfo.getPalette(), animate, callback, playAudio);
    }

    private void applyColorItem(
            final ColorAdapter.ColorItem colorItem, final boolean saveState,
            final PreviewCallback callback
    ) {
        // Applies a tapped item without playing audio.
        applyColorItemDirect(colorItem, saveState, callback, false);
    }

    private void selectPalette(final SkuUnit.Palette palette, final boolean restoreSavedState) {
        // The fallback is position 0, or 1 when restoring. For a built-in SKU the palette's own
        // position is dropped when restoring or when its category differs from the current one.
        // For example, a one-color-category list with an ombre palette at position 4 selects 0,
        // which clears the pattern and hides the bar.
        int targetIndex = restoreSavedState ? 1 : 0;
        int destIndex = paletteAdapter.positionOf(palette);
        if (skuUnit.isBuiltInSku()) {
            if (targetIndex != 0 || destIndex != -1 && currentCategory != categoryOf(palette)) {
                destIndex = -1;
            }
        }
        if (destIndex == -1) {
            // With no position found and an empty list, the selection is left alone.
            if (paletteAdapter.getItemCount() == 0) {
                return;
            }
        } else {
            targetIndex = destIndex;
        }
        paletteAdapter.setSelectedPosition(targetIndex);
        RecyclerViewScrollHelper.scrollToPosition(colorGridView, targetIndex);
        if (isFirstPaletteSelected()) {
            patternAdapter.clearSelection();
            hideIntensityBar();
        }
    }

    private void applyPatternPrimitive(final YMKPrimitiveData.PatternPrimitive patternData) {
        selectPatternByGuid(patternData.getGuid());
        updatePaletteColors();
    }

    private void selectPatternByGuid(final String patternGuid) {
        // Does nothing before the pattern list and adapter exist. An unknown guid passes -1 to the
        // adapter and skips the scroll.
        if (patternGridView == null || patternAdapter == null) {
            return;
        }
        final int index = patternAdapter.indexOf(patternGuid);
        patternAdapter.setSelectedPosition(index);
        if (index != -1) {
            RecyclerViewScrollHelper.scrollToPosition(patternGridView, index);
        }
    }

    private void changePalette(
            final SkuUnit.Palette palette, final boolean restoreSavedState,
            final PreviewCallback callback, final boolean playAudio
    ) {
        // A palette without colors finishes at once, unless the SKU is built in and the no-color
        // entry is selected; then patterns are reloaded and bound first.
        List<YMKPrimitiveData.ColorPrimitive> makeupColors = PanelDataCenter.getColors((YMKPrimitiveData.PalettePrimitive) palette.getData());
        if (CollectionUtils.isEmpty(makeupColors)) {
            if (!skuUnit.isBuiltInSku() || !isFirstPaletteSelected()) {
                callback.onFinished();
                return;
            }
            FutureUtils.addCallback(loadPatternsFuture(), new UnitBoundTask<List<SkuUnit.Pattern2>>(newBusySession()) {
                @Override
                public void onSuccess(final List<SkuUnit.Pattern2> patternCompose) {
                    initPatternAdapter();
                    callback.onFinished();
                }
            });
        } else {
            String currentPaletteGuid = getCurrentPaletteGuid();
            YMKPrimitiveData.PalettePrimitive paletteData = (YMKPrimitiveData.PalettePrimitive) palette.getData();
            // A palette that is already in the edit state only runs the callback, unless playAudio
            // forces the full change.
            if (paletteData.getGuid().equals(currentPaletteGuid) && !playAudio) {
                callback.onFinished();
            } else {
                BeautyMode beautyMode = getBeautyMode();
                com.pf.common.utility.Log.debug(TAG, "MultiColorToolPanelMenu changePalette, BeautyMode = " + (beautyMode == null ? "null" : beautyMode) + " , palette = " + (palette.getId() != null ? palette.getId() : "null"));

                changePaletteInternal(palette, restoreSavedState, callback);
            }
        }
    }

    private void changePaletteInternal(final SkuUnit.Palette palette, final boolean restoreSavedState, final PreviewCallback callback) {
        // The before state is applied and the palette guid set as the default status name before
        // patterns reload; an empty pattern list finishes early.
        applySkuBeforeState(skuUnit);
        final YMKPrimitiveData.PalettePrimitive paletteData = (YMKPrimitiveData.PalettePrimitive) palette.getData();
        final Stylist stylist = Stylist.getInstance();
        String paletteId = paletteData.getGuid();
        StatusManager.getInstance().setDefaultName(paletteId);
        FutureUtils.addCallback(loadPatternsFuture(), new UnitBoundTask<List<SkuUnit.Pattern2>>(newBusySession()) {
            @Override
            public void onSuccess(final List<SkuUnit.Pattern2> patterns) {
                initPatternAdapter();
                if (patternAdapter.getItemCount() <= 0) {
                    callback.onFinished();
                    return;
                }
                // Built-in SKUs keep their pattern and others resolve one. An EMPTY pattern looks
                // up DEFAULT_TYPE's id, and an id not in the list falls back to index 0; for
                // example, when the resolved pattern is EMPTY and the list has no gloss item, the
                // first pattern is chosen.
                final SkuUnit.Pattern2 initialPattern = skuUnit.isBuiltInSku() ? skuUnit.getPattern() : skuUnit.resolvePattern(true);
                final String patternId = initialPattern.getGuid();
                int patternIndex = patternAdapter.indexOf(SkuUnit.Pattern2.EMPTY.getGuid().equals(patternId) ?
                        DEFAULT_TYPE.getId() : patternId
                );
                if (patternIndex == -1) {
                    patternIndex = 0;
                }
                skuUnit.setPattern(patternAdapter.getItemCount() > 0
                        ? ((LipstickPatternAdapter.PatternItem) patternAdapter.getItem3(patternIndex)).getPattern() : SkuUnit.Pattern2.NONE);
                // The intensity is resolved before the palette is applied, so applyPalette's
                // bar-based intensity and the explicit push that follows both use the resolved
                // value.
                final int intensity = resolveIntensity(restoreSavedState, stylist);
                intensityBar.setProgress(intensity);
                patternAdapter.setSelectedPosition(patternIndex);
                final SkuUnit.Pattern2 pattern = ((LipstickPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern();
                final YMKPrimitiveData.PatternPrimitive patternData = (YMKPrimitiveData.PatternPrimitive) pattern.getData();
                applyPatternPrimitive(patternData);
                applyPatternToStylist(pattern);
                applyPalette(
                        palette,
                        new StylistCallback() {
                            @Override
                            public void onFinished() {
                                applyIntensityToStylist(intensity);
                                updateEditState();
                                applyIntensityPreview(true, true);
                                callback.onFinished();
                            }
                        }
                );
            }
        });
    }

    private int resolveIntensity(final boolean restoreSavedState, final Stylist stylist) {
        int intensity;
        // Only a built-in SKU that is restoring starts from 50; every other case starts from the
        // Stylist's current intensity. The SKU unit's adjust can then change the value.
        if (!skuUnit.isBuiltInSku() || !restoreSavedState) {
            intensity = (int) stylist.getIntensity();
        } else {
            intensity = 50;
        }
        final SkuUnit.Selection selection = new SkuUnit.Selection.SelectionBuilder().setIntensity(intensity).build();
        intensity = skuUnit.adjust(selection).getIntensity();
        return intensity;
    }

    interface PreviewCallback {
        /**
         * Callback for the palette-change chains; NO_OP is used where no follow-up is needed.
         */
        PreviewCallback NO_OP = new PreviewCallback() {
            @Override
            public void onFinished() {
            }
        };

        void onFinished();
    }

    private void updatePaletteColors() {
        // The selected pattern item wins. Otherwise the brand pattern's type is used, with EMPTY
        // or NONE replaced by DEFAULT_TYPE; the swatches get that type's palette style and the
        // selected pattern id, or "" when none is selected.
        YMKPrimitiveData.LipstickType type =
                skuUnit.getPattern() != SkuUnit.Pattern2.EMPTY
                        ? YMKPrimitiveData.LipstickType.fromPatternGuid(skuUnit.getBrandPattern().getId()) : DEFAULT_TYPE;
        if (type == YMKPrimitiveData.LipstickType.NONE) {
            type = DEFAULT_TYPE;
        }
        if (patternAdapter.hasSelection()) {
            type = YMKPrimitiveData.LipstickType.fromPatternGuid(((LipstickPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPatternId());
        }
        paletteAdapter.setPatternStyle(type.getPaletteStyle(), patternAdapter.hasSelection()
                ? ((LipstickPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPatternId() : "");
    }

    private String getCurrentPaletteGuid() {
        final DataEditCenter.BaseEditState editState = getEditSession().getEditState();
        // Empty when there is no edit state, as in getCurrentItemGuid below.
        return editState != null ? editState.getPaletteGuid() : "";
    }

    private String getCurrentItemGuid() {
        final DataEditCenter.BaseEditState editState = getEditSession().getEditState();
        return editState != null ? editState.getPatternGuid() : "";
    }

    interface StylistCallback {
        /**
         * Callback run after palette colors reach the Stylist.
         */
        StylistCallback NO_OP = new StylistCallback() {
            @Override
            public void onFinished() {
            }
        };

        void onFinished();
    }

    private void applyPalette(final SkuUnit.Palette palette, final StylistCallback callback) {
        // The palette goes to the Stylist at once and its colors after a background load; the
        // callback runs only from onSuccess, after the colors and the bar intensity are applied.
        final Stylist stylist = Stylist.getInstance();
        stylist.setPalette(palette);
        FutureUtils.addCallback(loadPaletteColorsFuture((YMKPrimitiveData.PalettePrimitive) palette.getData()), new UnitBoundTask<List<YMKPrimitiveData.ColorPrimitive>>(newBusySession()) {
            @Override
            public void onSuccess(final List<YMKPrimitiveData.ColorPrimitive> colors) {
                stylist.setColors(colors);
                applyIntensityToStylist(intensityBar.getProgress());
                callback.onFinished();
            }
        });
    }

    private ListenableFuture<List<YMKPrimitiveData.ColorPrimitive>> loadPaletteColorsFuture(final YMKPrimitiveData.PalettePrimitive paletteData) {
        // Failures are logged and passed to the future.
        final SettableFuture<List<YMKPrimitiveData.ColorPrimitive>> future = SettableFuture.create();
        new BackgroundTask<Void, Void, List<YMKPrimitiveData.ColorPrimitive>>() {
            @Override
            protected List<YMKPrimitiveData.ColorPrimitive> doInBackground(Void... params) throws Throwable {
                return PanelDataCenter.getColors(paletteData);
            }
        }.execute(new BackgroundTask.Callback<List<YMKPrimitiveData.ColorPrimitive>>() {
            @Override
            public void onComplete(
                    final BackgroundTask<?, ?, List<YMKPrimitiveData.ColorPrimitive>> task,
                    final List<YMKPrimitiveData.ColorPrimitive> result
            ) {
                future.set(result);
            }

            @Override
            public void onError(final BackgroundTask<?, ?, List<YMKPrimitiveData.ColorPrimitive>> task, final Throwable error)
                    throws Throwable {
                Log.e(TAG, "getMakeupColors", error);
                future.setException(error);
            }
        }, new Void[0]);
        return future;
    }

    private void applyIntensityToStylist(final int progress) {
        // The overall intensity and a one-element list of color intensities both take the same
        // progress value.
        final Stylist stylist = Stylist.getInstance();
        Stylist.getInstance().setIntensity(progress);
        final List<Integer> valueRatio = new ArrayList<Integer>();
        valueRatio.add(progress);
        stylist.setColorIntensities(valueRatio);
    }

    private static void applyPatternToStylist(final SkuUnit.Pattern2 pattern) {
        Stylist.getInstance().setPattern(pattern);
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuEventListener;
    }

    /**
     * Logs a lip color click event when the panel opens and reports skuUnit as the primary SKU
     * unit.
     */
    private final SkuPanel.SkuEventListener skuEventListener = new SkuPanelBinding() {
        @Override
        public void onPanelOpened() {
            new ClickEventLogger(YMKFeatures.EventFeature.LipColor).send();
        }

        @Override
        public SkuUnit getPrimarySkuPanel() {
            return skuUnit;
        }
    };

    private static void finishEditingEvent() {
        // Called before each user-driven change to close the current editing event.
        YMKApplyBaseEvent.finishEditing();
    }

    /**
     * Its busy session is opened when the task is constructed, before the future finishes, and is
     * closed in onComplete.
     */
    abstract static class UnitBoundTask<Result> extends FutureCallback2<Result> {
        final BusySession busySession;

        UnitBoundTask(final BusySession busySession) {
            this.busySession = busySession;
        }

        @Override
        public void onComplete() {
            busySession.close();
        }
    }

    /**
     * Holds the color and texture tabs; getTabs returns them in that order, and subclasses decide
     * what a selection does.
     */
    private abstract static class ColorCategoryTabs extends FeatureTabUnit {
        private final View tabContainer;
        private final FeatureTabUnit.ColorTab colorTab;
        private final TextureTab textureTab;
        private final List<FeatureTabUnit.TabDescriptor> tabs;

        ColorCategoryTabs(final View panelView) {
            super(panelView);
            tabContainer = panelView.findViewById(R.id.tabContainerView);
            colorTab = new FeatureTabUnit.ColorTab() {
                @Override
                public void onTabSelected(View view, int position, boolean selected) {
                    ColorCategoryTabs.this.onColorTabSelected(view, position, selected);
                }
            };
            textureTab = new TextureTab() {
                @Override
                public void onTabSelected(View view, int position, boolean selected) {
                    ColorCategoryTabs.this.onTextureTabSelected(view, position, selected);
                }
            };
            tabs = Arrays.asList(colorTab, textureTab);
        }

        @Override
        protected List<FeatureTabUnit.TabDescriptor> getTabs() {
            return tabs;
        }

        final void setTabsVisibility(final int visibility) {
            // Shows or hides the whole tab strip.
            tabContainer.setVisibility(visibility);
        }

        abstract void onColorTabSelected(View view, int position, boolean initialized);

        abstract void onTextureTabSelected(View view, int position, boolean initialized);

        /**
         * Texture tab bound to its view id under the key "texture".
         */
        private abstract static class TextureTab extends FeatureTabUnit.TabDescriptor {
            protected TextureTab() {
                super(R.id.room_tab_texture);
            }

            @Override
            protected String getTabKey() {
                return "texture";
            }
        }
    }

    /**
     * Each category gives a label, the color count and the lipstick style passed to getPalettes:
     * one color with no style, two colors as ombre, and two colors as upper and lower.
     */
    private enum PaletteCategory {
        ONE_COLOR(
                R.string.lipstick_category_one_color,
                1,
                YMKPrimitiveData.LipstickStyle.Style.NONE
        ),
        OMBRE(
                R.string.lipstick_category_ombre,
                2,
                YMKPrimitiveData.LipstickStyle.Style.OMBRE
        ),
        TWO_COLORS(
                R.string.lipstick_category_two_colors,
                2,
                YMKPrimitiveData.LipstickStyle.Style.UPPER_LOWER
        );

        private final int stringId;
        private final int colorCount;
        private final YMKPrimitiveData.LipstickStyle.Style style;

        PaletteCategory(final int stringId, final int colorCount, final YMKPrimitiveData.LipstickStyle.Style style) {
            this.stringId = stringId;
            this.colorCount = colorCount;
            this.style = style;
        }
    }
}
