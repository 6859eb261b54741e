/*
 * Runs the blush panel of the live camera. It builds an effect request from the selected palette
 * color and pattern and sends it to the camera's apply-effect controller. It also keeps an
 * embedded color picker in step with the colors that were applied. createApplyConfiguration is the
 * main apply path. The picker presenter built in initColorPickerUnit handles open, apply, reset
 * and compare, and it reads and writes saved color selections in ColorPickerStore, keyed by
 * palette and pattern ids. colorPickerUnit is assigned only from onActivityCreated, so the members
 * that touch it rely on that call having happened first.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Supplies the blush mode, the live adapters, the blush edit data and the SKU listener to the
 * shared camera pattern/palette panel logic, and adds the picker handling.
 */
public final class BlushPanel extends CameraPatternPalettePanel {

    /**
     * Is set once in initColorPickerUnit and is then used by the apply callback, onSkuChanged,
     * hideColorPicker and both applyColors methods.
     */
    private ColorPickerUnit colorPickerUnit;


    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Creates the picker only after the parent's onActivityCreated has finished.
        initColorPickerUnit();
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> createApplyConfiguration() {
        // The palette adapter must have a selected item here; after None no pattern is selected and its id is empty.
        final String colorId = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getId();
        // When no pattern is selected, an empty pattern guid goes into the builder instead of a
        // cast of a missing item.
        final String patternId = patternAdapter.isPatternSelected() ? ((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem()).getId() : "";
        // If no color primitive resolves for the selection, this clears the blush effect and
        // returns an already-failed future, so nothing is sent to the controller.
        final YMKPrimitiveData.ColorPrimitive colorPrimitive = findColorPrimitive(skuUnit, getBeautyMode(), paletteAdapter);
        if (colorPrimitive == null) {
            clearEffect(makeupCamera, getBeautyMode());
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(patternId)
                .setColorId(colorId)
                .setColors(Collections.singletonList(colorPrimitive))
                .setPanelHidden(isPanelHidden());

        // Stores the parameters of the first effect entry for this mode before the input is built
        // and applied.
        PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));

        ApplyEffectCtrl.ApplyEffectInput input = builder.build();
        ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> future = makeupCamera.getApplyEffectCtrl().applyEffect(input);

        // Runs on the main thread after a successful apply. It pushes the applied color into the
        // picker only while the picker is hidden, so the colors the picker is showing are not
        // replaced under it.
        FutureUtils.addCallback(future, new FutureCallback2<ApplyEffectCtrl.ApplyEffectInput>() {
            @Override public void onSuccess(ApplyEffectCtrl.ApplyEffectInput result) {
                if (!colorPickerUnit.isVisible()) {
                    applyColors(Collections.singletonList(colorPrimitive), colorPrimitive.getIndex());
                }
            }
        }, CallingThread.MAIN);

        return future;
    }

    private void initColorPickerUnit() {

        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerPresenter<YMKPrimitiveData.ColorPrimitive>() {

            // Holds the blush edit data captured at compare start. getAndSet(null) at compare end
            // lets each captured state be restored at most once.
            private AtomicReference<DataEditCenter.DataEditor> pendingEditor = new AtomicReference<>();

            @Override public void onColorsChanged(List<YMKPrimitiveData.ColorPrimitive> colors) {
                // Ignores the passed list. It rebuilds the whole request from the current adapter
                // selection, which colorPickerUnit's current color reaches through
                // createPanelDataFlow.
                BlushPanel.this.runApplyTask(BlushPanel.this.createApplyConfiguration());
            }

            @Override public Completable onApply() {
                final SkuUnit.Palette palette = ((ColorAdapter.ColorItem) getPaletteAdapter().getSelectedItem()).getPalette();
                // Records the palette and its pattern as applied before the custom color setting
                // is saved.
                ColorPickerHelper.getInstance().markApplied(palette.getId(), palette.getPattern().getId());

                return createPanelDataFlow();
            }

            @Override public void onOpen() {
                // Captures the starting colors when the picker opens, so a later reset has an
                // entry to fall back on.
                saveColorSelection();
            }

            @Override public void onEdited() {
                paletteAdapter.notifyItemsChanged();
            }

            @Override public void onReset() {

                final SkuUnit.Palette palette = ((ColorAdapter.ColorItem) getPaletteAdapter().getSelectedItem()).getPalette();
                final SkuUnit.Pattern2 pattern = ((CommonPanelItems.PatternItem) getPatternAdapter().getSelectedItem()).getPattern();

                // The selection and the edit data are read now, before any async step, so the
                // chain below works on the values from the moment reset was pressed.
                final DataEditCenter.DataEditor editor = buildEditCenter().getEditor();
                final List colors = editor.getColors();

                BusySession session = createBusySession();
                ColorPickerHelper.getInstance().markReset(palette.getId(), palette.getPattern().getId());

                // The chain applies the editor colors, then saves every pending store entry to
                // panel data, and then switches to the main thread. The busy session closes on
                // both success and error. Saved entries are removed only on success, and errors go
                // to the shared error consumer.
                addDisposable(Completable.defer((Callable<CompletableSource>) () -> applyColorsAsync(colors, editor, palette, pattern))
                                .andThen(Completable.defer((Callable<CompletableSource>) () -> loadSelectionFlow(palette)))
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .doFinally(session::close)
                                .subscribe(() -> removeSavedSelection(palette), RxSchedulers.ERROR_CONSUMER));
            }

            private CompletableSource applyColorsAsync(
                    List colors, DataEditCenter.DataEditor editor, SkuUnit.Palette palette, SkuUnit.Pattern2 pattern) throws Exception {
                // An empty or null color list skips applying and returns Completable.complete() straight away, so
                // the chain still proceeds.
                if (!CollectionUtils.isEmpty(colors)) {
                    // The editor's numeric value is cast to int and used as the index for every
                    // color.
                    BlushPanel.this.applyColors(colors, (int) editor.getValue());

                    Completable sync = Completable.fromRunnable((Runnable) () -> applyColorsSync(colors, palette, pattern));

                    // The panel data save finishes first, then the sync step runs on the main
                    // thread and re-applies the colors and marks them pending.
                    return createPanelDataFlow().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).andThen(sync);
                }

                return Completable.complete();
            }

            private void applyColorsSync(List colors, SkuUnit.Palette palette, SkuUnit.Pattern2 pattern) {
                onColorsChanged(colors);
                // The pending entry is keyed by the palette's own pattern id plus the selected
                // pattern's id.
                ColorPickerStore.getInstance().markPending(palette.getPattern().getId(), pattern.getId());
            }

            private CompletableSource loadSelectionFlow(SkuUnit.Palette palette)
                    throws Exception {
                // Saves one panel data entry per pending selection and completes once all of them
                // complete. With no pending entries it completes at once.
                return Observable.fromIterable(ColorPickerStore.getInstance().getPending(palette.getPattern().getId()))
                        .flatMapCompletable(selection -> toPanelDataFlow(selection));
            }

            private CompletableSource toPanelDataFlow(ColorPickerStore.Entry selection)
                    throws Exception {
                return PanelDataCenter.saveCustomColors(
                        selection.getColorId(), selection.getPatternId(),
                        PanelDataCenter.toColorPrimitives(selection.getColors()));
            }

            private void removeSavedSelection(SkuUnit.Palette palette)
                    throws Exception {
                // Drops every store entry under the palette's pattern id once reset has succeeded.
                ColorPickerStore.getInstance().removeAll(palette.getPattern().getId());
            }

            @Override public void onCompareStart() {
                final DataEditCenter.DataEditor editor = buildEditCenter().getEditor();
                // Keeps the current blush data, then shows the editor built from stored picker
                // colors. onCompareEnd puts the kept data back.
                if (editor != null) {
                    pendingEditor.set(EditDataHolder.getBlushData());
                    BlushPanel.this.runApplyTask(applyEditor(editor));
                }
            }

            @Override public void onCompareEnd() {
                final DataEditCenter.DataEditor restored = pendingEditor.getAndSet(null);
                if (restored != null) {
                    BlushPanel.this.runApplyTask(applyEditor(restored));
                }
            }

            @Override public void onOpenCamera() {
                // Reloads the panel's initial state when the camera opens.
                refreshInitPanel();
            }

            Completable createPanelDataFlow() {
                // Writes the picker's current color into the selected palette item. Setting the
                // same position again then refreshes the selection.
                if (paletteAdapter.hasSelection()) {
                    ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).setPrimitive(
                            colorPickerUnit.getCurrentColor());

                    paletteAdapter.setSelectedPosition(paletteAdapter.getSelectedPosition());
                }

                // Casts the selected pattern item without a check, so a pattern must be selected
                // when this runs.
                return PanelDataCenter.saveCustomColorSetting(
                        (YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) getPaletteAdapter().getSelectedItem()).getPalette().getPrimitive(),
                        (YMKPrimitiveData.PatternPrimitive) ((CommonPanelItems.PatternItem) getPatternAdapter().getSelectedItem()).getPattern().getPrimitive(),
                        EffectManager.getInstance(),
                        getBeautyMode());
            }

            DataEditCenter buildEditCenter() {
                final YMKPrimitiveData.PalettePrimitive palette = (YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getPrimitive();
                final YMKPrimitiveData.PatternPrimitive pattern = (YMKPrimitiveData.PatternPrimitive) ((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem()).getPattern().getPrimitive();
                final DataEditCenter center = EditDataHolder.createDataEditCenter();

                // Keeps any editor the new center already has. Otherwise it falls back to the
                // current blush data.
                center.setEditor(center.getEditor() != null ? center.getEditor() : EditDataHolder.getBlushData());

                // Use the colors saved from the color picker for this palette and pattern, if any.
                final List<YMKPrimitiveData.ColorPrimitive> colors = ColorPickerStore.getInstance().getColors(palette.getId(), pattern.getId());
                if (!CollectionUtils.isEmpty(colors)) {
                    DataEditCenter.DataEditor editor = center.getEditor();
                    editor.setColors(colors);
                    // The editor index comes from the first stored color. With colors at index 2
                    // and 5, the index becomes 2.
                    editor.setIndex(colors.get(0).getIndex());
                    center.setEditor(editor);
                }

                return center;
            }

            /**
             * Saves the selected color as user's selection if it doesn't present yet.
             */
            void saveColorSelection() {
                final DataEditCenter.DataEditor editor = EditDataHolder.getBlushData();
                // Does nothing when the store already holds an entry for this color id and pattern
                // id, so an earlier selection is never overwritten.
                if (!ColorPickerStore.getInstance().contains(editor.getColorId(), editor.getPatternId())) {
                    final ColorPickerStore.Entry existing = ColorPickerStore.getInstance().getLatest(editor.getColorId());
                    final ImmutableList.Builder<YMKPrimitiveData.ColorPrimitive> builder = ImmutableList.builder();
                    // Reuses the latest entry for this color id only if it has the same number of
                    // colors as the editor. For example, a 3-color entry against a 2-color editor
                    // falls back to the editor's colors.
                    final List<YMKPrimitiveData.ColorPrimitive> colors = existing != null && existing.getColors().size() == editor.getColors().size() ? existing.getColors() : editor.getColors();
                    for (int i = 0; i < colors.size(); i++) {
                        final YMKPrimitiveData.ColorPrimitive copy = new YMKPrimitiveData.ColorPrimitive(colors.get(i));
                        // Every saved primitive gets the editor's value, cast to int, as its
                        // index.
                        copy.setIndex((int) editor.getValue());
                        builder.add(copy);
                    }
                    final ColorPickerStore.Entry selection = new ColorPickerStore.Entry.Builder()
                            .setMode(getBeautyMode())
                            .setPaletteGuid(editor.getColorId())
                            .setPatternGuid(editor.getPatternId())
                            .setColors(builder.build())
                            .build();
                    ColorPickerStore.getInstance().save(selection);
                }
            }

            private ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyEditor(DataEditCenter.DataEditor editor) {
                final List<YMKPrimitiveData.ColorPrimitive> colors = editor.getColors();
                // A null or empty list is rejected before colors.get(0) below.
                if (CollectionUtils.isEmpty(colors)) {
                    clearEffect(makeupCamera, getBeautyMode());
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                // Updates the picker and sets every color's index to that of the first color
                // before the request is built.
                applyColors(colors, colors.get(0).getIndex());

                ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPatternGuid(editor.getPatternId())
                        .setColorId(editor.getColorId())
                        .setPrimitives(colors)
                        .setPanelHidden(isPanelHidden());

                PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));

                ApplyEffectCtrl.ApplyEffectInput input = builder.build();

                return makeupCamera.getApplyEffectCtrl().applyEffect(input);
            }
        });
        // Initialises the unit only after the presenter has been attached by create.
        colorPickerUnit.init();
    }

    @Override void onSkuChanged(SkuMetadata sku) {
        // Gives the picker the id of each newly selected SKU.
        colorPickerUnit.setSkuId(sku.getSkuId());
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView patternRecycler, boolean zoomAnim) {
        return new CameraPatternAdapter.LivePatternExAdapter(this, patternRecycler, zoomAnim);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean reverse) {
        return new CameraPaletteAdapter.LivePaletteExAdapter(getActivity(), reverse);
    }

    @Override
    DataEditCenter.DataEditor getEditCenterData() {
        return EditDataHolder.getBlushData();
    }

    /**
     * Created when the field is initialised, with this panel as the outer instance of the
     * listener.
     */
    SkuPanel.SkuEventListener skuPanelListener = new BlushSkuListener(this);

    @Override public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuPanelListener;
    }

    @Override
    protected void hideColorPicker() {
        // Only disables the picker controls. The unit itself is kept.
        colorPickerUnit.setControlsEnabled(false);
    }

    @Override
    protected void applyColors() {
        final List<YMKPrimitiveData.ColorPrimitive> colors;
        // The feature flag decides which lookup gathers the colors for the current palette
        // selection.
        if (FeatureFlags2.Feature.isEnabled()) {
            colors = findColorPrimitivesForFeature(skuUnit, getBeautyMode(), paletteAdapter);
        } else {
            colors = findColorPrimitives(skuUnit, getBeautyMode(), paletteAdapter);
        }
        // The first color's index is read here, so the lookup is expected to return at least one
        // color.
        applyColors(colors, colors.get(0).getIndex());
    }

    private void applyColors(List<YMKPrimitiveData.ColorPrimitive> colors, int index) {

        // Mutates the passed primitives so that each one gets the same index before the picker
        // receives them. A null or empty list only disables the controls.
        if (!CollectionUtils.isEmpty(colors)) {
            for (YMKPrimitiveData.ColorPrimitive color : colors) {
                color.setIndex(index);
            }
            colorPickerUnit.setColors(colors);
            colorPickerUnit.setControlsEnabled(true);
        } else {
            colorPickerUnit.setControlsEnabled(false);
        }
    }
}
