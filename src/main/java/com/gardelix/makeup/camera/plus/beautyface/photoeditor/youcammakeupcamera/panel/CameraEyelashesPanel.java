/*
 * Drives the live-camera eyelash makeup panel: it reads the selected palette color and pattern,
 * builds an ApplyEffectInput for EYE_LASHES, applies it through the camera's ApplyEffectCtrl and
 * mirrors the applied colors into a color picker. The picker is created in onActivityCreated, and
 * the methods that dereference colorPickerUnit rely on that having happened first. An anonymous
 * presenter keeps ColorPickerStore, PanelDataCenter and the palette adapter in step as the user
 * opens, edits, resets, compares or applies custom colors. Builtin SKUs take their pattern list
 * from BuiltinPatterns instead of the parent class.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.os.Bundle;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter.ColorItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems.PatternItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.BuiltinPatterns;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.ApplyEffectCtrl.ApplyEffectInput;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;
import com.pf.ymk.model.YMKPrimitiveData.PalettePrimitive;
import com.pf.ymk.model.YMKPrimitiveData.PatternPrimitive;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class CameraEyelashesPanel extends CameraPatternPalettePanel {
    /**
     * Null until initColorPickerUnit runs; the apply success callback, onSkuChanged,
     * hideColorPicker and both applyColors methods dereference it.
     */
    private ColorPickerUnit colorPickerUnit;

    public CameraEyelashesPanel() {
        // The listener is an inner instance of CameraBasePanel.SkuPanelListener, so it is bound to
        // this panel when the panel is constructed.
        skuPanelListener = new CameraEyelashesPanelListener(this);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initColorPickerUnit();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected ListenableFuture<ApplyEffectInput> createApplyConfiguration() {
        // The palette adapter must have a selected item; after None no pattern is selected and its id is empty.
        String colorId = ((ColorItem) paletteAdapter.getSelectedItem()).getPaletteGuid();
        String patternId = patternAdapter.isPatternSelected() ? ((PatternItem) patternAdapter.getSelectedItem()).getPatternId() : "";
        final ColorPrimitive colorPrimitive = findColorPrimitive(skuUnit, getBeautyMode(), paletteAdapter);
        // If no color is found (None), the mode's effect is switched off and the apply is abandoned
        // with a failed future, so PanelDataCenter is not updated with an incomplete setting.
        if (colorPrimitive == null) {
            clearEffect(makeupCamera, getBeautyMode());
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }
        // Template reloading is skipped while buttonHolder reports that it is controlling.
        ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(patternId)
                .setColorId(colorId)
                .setColors(Collections.singletonList(colorPrimitive))
                .setSkipReloadTemplate(buttonHolder.isControlling());
        // The first effect's parameters (index 0) are stored before the apply starts, so they are
        // saved even if the apply future later fails.
        PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));
        ApplyEffectInput input = builder.build();
        ListenableFuture<ApplyEffectInput> future = makeupCamera.getApplyEffectCtrl().applyEffect(input); // 開始畫妆

        FutureUtils.addCallback(future, new FutureCallback2<ApplyEffectInput>() {
            @Override
            public void onSuccess(ApplyEffectInput input) {
                // The applied color is pushed into the picker only while the picker is not active,
                // so colors the user is editing there are not replaced by the palette color.
                if (!colorPickerUnit.isActive()) {
                    applyColors(Collections.singletonList(colorPrimitive), colorPrimitive.getIntensity());
                }
            }
        }, CallingThread.MAIN);

        // The caller gets the apply future itself; only onSuccess is overridden here, so a failed
        // apply leaves the picker untouched.
        return future;
    }

    @Override
    protected CameraPaletteAdapter getPaletteAdapter() {
        return paletteAdapter;
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean disableAnimation) {
        // Only the EYELASHES subtype of this SKU gets EyelashesAdapter; every other subtype gets
        // LivePaletteAdapter.
        final ItemSubType itemSubType = ItemSubType.fromName(getBeautyMode(), skuUnit.getSkuMetadata().getSubType());
        return (itemSubType == ItemSubType.EYELASHES)
                ? new CameraPaletteAdapter.EyelashesAdapter(getActivity(), disableAnimation)
                : new CameraPaletteAdapter.LivePaletteAdapter(getActivity(), disableAnimation);
    }

    @Override
    void updatePatternVisibility() {
        // The pattern row is shown only with at least two patterns; with zero or one there is
        // nothing to choose.
        setRecyclerVisible(getPatternAdapter().getItemCount() > 1);
    }

    @Override
    protected List<SkuUnit.Pattern2> getPatternList() {
        // One Pattern2 per builtin GUID for this mode, all sharing the SKU's metadata; three
        // builtin GUIDs yield three entries in the same order.
        if (skuUnit.isBuiltinSku()) {
            List<SkuUnit.Pattern2> patternList = new ArrayList<>();
            for (String patternId : BuiltinPatterns.getPatternGuids(getBeautyMode())) {
                patternList.add(new SkuUnit.Pattern2(skuUnit.getSkuMetadata(), patternId));
            }
            return patternList;
        } else {
            return super.getPatternList();
        }
    }

    /**
     * Set in the constructor and returned by getSkuEventListener.
     */
    SkuPanel.SkuEventListener skuPanelListener;

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuPanelListener;
    }

    @Override
    protected DataEditCenter.DataEditor getEditCenterData(){
        // The shared eyelash edit data; saveColors reads it as the current setting and
        // onCompareStart keeps it to restore later.
        return EditDataHolder.getEyeLashesData();
    }

    private void initColorPickerUnit() {
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerPresenter<ColorPrimitive>() {
            // Filled by onCompareStart; onCompareEnd takes and clears it with getAndSet(null), so
            // an end without a new start does nothing.
            private AtomicReference<DataEditCenter.DataEditor> pendingEditor = new AtomicReference<>();

            @Override
            public void onColorsChanged(List<ColorPrimitive> makeupColors) {
                // The list passed in is not used; the effect is refreshed through applyAndNotify.
                applyAndNotify();
            }

            @Override
            public Completable onApply() {
                ColorItem colorItem = (ColorItem) getPaletteAdapter().getSelectedItem();
                SkuUnit.Palette palette = colorItem.getPalette();
                // The selected palette's SKU GUID and id are marked as applied before the save
                // operation is returned for the picker to run.
                ColorPickerHelper.getInstance().markApplied(palette.getSkuGuid(), palette.getId());
                return createSaveCompletable();
            }

            @Override
            public void onOpen() {
                // Stores the current eyelash colors in ColorPickerStore, but only if no entry
                // exists yet for this color and pattern.
                saveColors();
            }

            @Override
            public void onEdited() {
                paletteAdapter.notifyItemsChanged();
            }

            @Override
            public void onReset() {
                // The editor is rebuilt from the selected palette and pattern, taking any colors
                // stored in ColorPickerStore; with no colors the reset stops here.
                DataEditCenter.DataEditor editor = buildEditCenter().getEditor();
                List<ColorPrimitive> colors = editor.getColors();
                if (CollectionUtils.isEmpty(colors)) {
                    return;
                }
                applyColors(colors, (int) editor.getIntensity());
                // The busy session is closed in doFinally, so it is released whether the save
                // completes or fails.
                BusySession busySession = createBusySession();

                ColorPickerHelper.getInstance().markReset(editor.getPalette().getId(), editor.getColorId());

                // On success the reset colors go to onColorsChanged through onConfirmList on the
                // main thread; errors are only logged, and the subscription is registered through
                // addDisposable.
                addDisposable(
                        createSaveCompletable()
                                .observeOn(AndroidSchedulers.mainThread())
                                .doFinally(busySession::close)
                                .subscribe(
                                        () -> onConfirmList(colors),
                                        this::logError
                                )
                );
            }

            private void logError(Throwable e) throws Exception {
                Log.error("CameraEyelashesPanel", "[onReset] failed.", e);
            }

            /**
             * 呼叫 {@link #onColorsChanged(List)}, 並傳入參數
             */
            private void onConfirmList(List<ColorPrimitive> makeupColors) throws Exception {
                onColorsChanged(makeupColors);
            }

            @Override
            public void onCompareStart() {
                // The editor from buildEditCenter is applied now and the shared eyelash data is
                // kept in pendingEditor, so onCompareEnd can reapply it and the display returns to
                // the shared data.
                DataEditCenter.DataEditor editData = buildEditCenter().getEditor();
                if (editData != null) {
                    pendingEditor.set(getEditCenterData());
                    runApplyTask(createApplyFuture(editData));
                }
            }

            @Override
            public void onCompareEnd() {
                final DataEditCenter.DataEditor editData = pendingEditor.getAndSet(null);
                if (editData == null) {
                    return;
                }
                runApplyTask(createApplyFuture(editData));
            }

            @Override
            public void onOpenCamera() {
                paletteAdapter.clearSelection();
            }

            Completable createSaveCompletable() {
                // The picker's selected colors are written into the selected palette item and the
                // same position is selected again.
                if (paletteAdapter.hasSelection()) {
                    ((ColorItem) paletteAdapter.getSelectedItem()).setColors(colorPickerUnit.getSelectedColors());
                    paletteAdapter.setSelectedPosition(paletteAdapter.getSelectedPosition());
                }
                // Both adapters must have a selected item here: the palette and pattern are read
                // without the hasSelection check above.
                return PanelDataCenter.saveCustomColorSetting(
                        (PalettePrimitive) ((ColorItem) getPaletteAdapter().getSelectedItem()).getPalette().getPrimitive(),
                        (PatternPrimitive) ((PatternItem) getPatternAdapter().getSelectedItem()).getPattern().getData(),
                        EffectManager.getInstance() ,
                        getBeautyMode()
                );
            }

            DataEditCenter buildEditCenter() {
                // Requires a selected palette item and pattern item, whose GUIDs key the
                // ColorPickerStore lookup below.
                PalettePrimitive palette = (PalettePrimitive) ((ColorItem) paletteAdapter.getSelectedItem()).getPalette().getPrimitive();
                PatternPrimitive pattern = (PatternPrimitive) ((PatternItem) patternAdapter.getSelectedItem()).getPattern().getData();
                DataEditCenter dataCenter = EditDataHolder.createDataEditCenter();
                DataEditCenter.DataEditor editor = dataCenter.getEditor();
                // The new center's own editor is used when present, otherwise the shared eyelash
                // data, registered for EYE_LASHES.
                dataCenter.setEditor(getBeautyMode(), editor != null ? editor : EditDataHolder.getEyeLashesData());

                List<ColorPrimitive> colors = ColorPickerStore.getInstance().getColors(palette.getPaletteGuid(), pattern.getGuid());
                if (!CollectionUtils.isEmpty(colors)) {
                    DataEditCenter.DataEditor dataEditor = dataCenter.getEditor();
                    dataEditor.setColors(colors);
                    // Stored colors replace the editor's colors, and the first color's intensity
                    // becomes the editor's; stored colors at intensity 60 give an editor intensity
                    // of 60.
                    dataEditor.setIntensity(colors.get(0).getIntensity());
                    dataCenter.setEditor(getBeautyMode(), dataEditor);
                }
                return dataCenter;
            }

            void saveColors() {
                DataEditCenter.DataEditor editData = getEditCenterData();
                if (!ColorPickerStore.getInstance().contains(editData.getColorId(), editData.getPatternId())) {
                    // 將色彩資料儲存至 ColorPickerStore 裡
                    ColorPickerStore.Entry colorSession = ColorPickerStore.getInstance().getLatest(editData.getColorId());
                    ImmutableList.Builder<ColorPrimitive> colorBuilder = ImmutableList.builder();
                    // The latest entry for this color id is reused only when its color count
                    // matches the edit data; 2 stored against 2 edited reuses the stored list, 1
                    // against 2 takes the edit data's colors.
                    List<ColorPrimitive> colors = (colorSession != null && colorSession.getColors().size() == editData.getColors().size())
                            ? colorSession.getColors()
                            : editData.getColors();
                    for (int i = 0; i < colors.size(); i++) {
                        ColorPrimitive color = new ColorPrimitive(colors.get(i));
                        // Every color gets the edit data's intensity, cast to int and so
                        // truncated.
                        color.setIntensity((int) editData.getIntensity());
                        colorBuilder.add(color);
                    }
                    ColorPickerStore.Entry newColorSession = new ColorPickerStore.Entry.Builder()
                            .setBeautyMode(getBeautyMode())
                            .setColorId(editData.getColorId())
                            .setPatternId(editData.getPatternId())
                            .setColors(colorBuilder.build())
                            .build();
                    ColorPickerStore.getInstance().save(newColorSession);
                }
            }

            private ListenableFuture<ApplyEffectInput> createApplyFuture(DataEditCenter.DataEditor editData) {
                final List<ColorPrimitive> colorPrimitiveList = editData.getColors();
                // A null or empty list is rejected, since get(0) is read below.
                if (CollectionUtils.isEmpty(colorPrimitiveList)) {
                    clearEffect(makeupCamera, getBeautyMode());
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                // The picker is updated before the apply, with every color set to the first
                // color's intensity; intensities 40 and 70 both become 40.
                applyColors(colorPrimitiveList, colorPrimitiveList.get(0).getIntensity());

                ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPatternGuid(editData.getPatternId())
                        .setColorId(editData.getColorId())
                        .setColors(colorPrimitiveList)
                        .setSkipReloadTemplate(buttonHolder.isControlling());
                // As in createApplyConfiguration, the first effect's parameters are saved before
                // the apply runs.
                PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));
                ApplyEffectInput input = builder.build();
                return makeupCamera.getApplyEffectCtrl().applyEffect(input);
            }

        });
        // Shown only after the presenter is attached.
        colorPickerUnit.show();
    }

    @Override
    void onSkuChanged(SkuMetadata skuMetadata) {
        // The picker follows the SKU now selected in the panel.
        colorPickerUnit.setSkuId(skuMetadata.getSkuId());
    }

    @Override
    protected void hideColorPicker() {
        // Hiding only disables the picker's controls; its colors are left as they are.
        colorPickerUnit.setControlsEnabled(false);
    }

    @Override
    protected void applyColors() {
        List<ColorPrimitive> colors = findColorPrimitives(skuUnit, getBeautyMode(), paletteAdapter);
        // Expects findColorPrimitives to return at least one color, since get(0) is read before
        // the overload's empty check.
        applyColors(colors, colors.get(0).getIntensity());
    }

    /**
     * Sets the intensity on the given primitives in place, then hands them to the picker and
     * enables its controls; three colors with intensity 50 all end at 50, and a null or empty list
     * only disables the controls.
     */
    private void applyColors(List<ColorPrimitive> colorPrimitives, int intensity) {
        if (!CollectionUtils.isEmpty(colorPrimitives)) {
            for (ColorPrimitive primitive : colorPrimitives) {
                primitive.setIntensity(intensity);
            }
            colorPickerUnit.setColors(colorPrimitives);
            colorPickerUnit.setControlsEnabled(true);
        } else {
            colorPickerUnit.setControlsEnabled(false);
        }
    }

}
