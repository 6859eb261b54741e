/*
 * Foundation (skin toner) camera panel that turns the selected palette item into an apply-effect
 * request for the live camera and keeps an embedded color picker in step with it.
 * createApplyConfiguration reads the palette selection, builds an ApplyEffectCtrl input, saves its
 * effect params through PanelDataCenter and starts the apply. Once that apply succeeds, on the
 * main thread, it pushes the same color into the picker, but only while the picker is hidden. The
 * picker unit is created in onActivityCreated and calls back into an anonymous presenter. That
 * presenter rebuilds and reapplies effects from picker colors, ColorPickerStore records and
 * EditDataHolder's edit data. applyColors(list, intensity) is the shared step: it stamps one
 * intensity on every color and enables or disables the picker controls.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.os.Bundle;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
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
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

public final class FoundationPanel extends CameraPatternPalettePanel {
    /**
     * Assigned only in initColorPickerUnit; the methods that use it do not check for null, so they
     * rely on onActivityCreated having run first.
     */
    private ColorPickerUnit colorPickerUnit;

    /**
     * Returned by getSkuEventListener; sends a Foundation feature-tryout event each time the SKU
     * panel reports an applied effect.
     */
    SkuPanel.SkuEventListener panelListener = new SkuPanelListener() {
        @Override
        public void onEffectApplied() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.Foundation).send();
        }
    };

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The picker is created after the base panel's own activity setup has returned.
        initColorPickerUnit();
    }

    /**
     * Foundation maps to SKIN_TONER, and every builder, saved-params call and clearEffect in this
     * panel passes this value.
     */
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    /**
     * Returns the camera's apply future, or an already-failed future with IllegalArgumentException
     * after clearing the effect when no primitive is found; the selected item is cast to
     * ColorAdapter.ColorItem, so the selection must be one.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> createApplyConfiguration() {
        final ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem)paletteAdapter.getSelectedItem();
        final String skuId = colorItem.getSkuId();

        // A null primitive means nothing can be drawn for this selection, so the current effect is
        // cleared rather than left on screen.
        final YMKPrimitiveData.MakeupColor primitive = findPrimitive(skuUnit, getBeautyMode(), paletteAdapter);
        if (primitive == null) {
            clearEffect(makeupCamera, getBeautyMode());
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl()
                .newBuilder()
                .setBeautyMode(getBeautyMode())
                .setSkuGuid(skuId)
                .setColors(Collections.singletonList(primitive))
                .setPanelHidden(isPanelHidden());
        // Effect params of the first effect are saved from the builder before the input is built
        // and sent to the camera.
        PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));
        final ApplyEffectCtrl.ApplyEffectInput input = builder.build();
        final ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> future = makeupCamera.getApplyEffectCtrl().applyEffect(input);

        // Runs on the main thread after a successful apply; the picker gets this color at its own
        // intensity only while hidden, so colors shown in an open picker are not replaced.
        FutureUtils.addCallback(future, new FutureCallback2<ApplyEffectCtrl.ApplyEffectInput>() {
            @Override
            public void onSuccess(ApplyEffectCtrl.ApplyEffectInput result) {
                if (!colorPickerUnit.isVisible()) {
                    applyColors(Collections.singletonList(primitive), primitive.getIntensity());
                }
            }
        }, CallingThread.MAIN);
        return future;
    }

    private void initColorPickerUnit() {
        // Picker callbacks: each reads the panel's palette selection or EditDataHolder and applies
        // through the camera's ApplyEffectCtrl with this panel's beauty mode.
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerPresenter<YMKPrimitiveData.MakeupColor>() {
            // Holds the edit data that was current when a compare started; onCompareEnd takes it
            // with getAndSet(null), so each saved value is restored at most once.
            private AtomicReference<DataEditCenter.EditData> pendingEditData = new AtomicReference<>();

            // Applies picker colors under the SKU of EditDataHolder's current edit data, not of
            // the palette selection, and hands the apply future to runApplyTask.
            @Override
            public void onColorsChanged(final List<YMKPrimitiveData.MakeupColor> newColors) {
                final DataEditCenter.EditData editData = EditDataHolder.getEditData();
                ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl()
                    .newBuilder()
                    .setBeautyMode(getBeautyMode())
                    .setSkuGuid(editData.getSkuId())
                    .setColors(newColors)
                    .setPanelHidden(isPanelHidden());
                PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));
                runApplyTask(makeupCamera.getApplyEffectCtrl().applyEffect(builder.build()));
            }

            // Marks the selected palette and pattern as applied in ColorPickerHelper, then returns
            // the completable that copies picker colors into the palette item and saves the
            // pattern.
            @Override
            public Completable onApply() {
                final ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem)getPaletteAdapter().getSelectedItem();
                SkuUnit.Palette colorPalette = colorItem.getPalette();
                ColorPickerHelper.getInstance().markApplied(colorPalette.getId(), colorPalette.getPattern().getId());
                return buildApplyCompletable();
            }

            // Seeds the SKU's DEFAULT color record when the picker opens.
            @Override
            public void onOpen() {
                persistColorRecord();
            }

            @Override
            public void onEdited() {
                paletteAdapter.notifyItemsChanged();
            }

            // Restores colors from the latest ColorPickerStore record for the selected pattern;
            // returns early, changing nothing, when the rebuilt edit data is null or has no
            // primitives.
            @Override
            public void onReset() {
                ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem)getPaletteAdapter().getSelectedItem();
                SkuUnit.Palette colorPalette = colorItem.getPalette();

                final DataEditCenter.EditData editData = buildEditData().getEditData();
                final List<YMKPrimitiveData.MakeupColor> colors = editData == null ? null : editData.getPrimitives();
                if (CollectionUtils.isEmpty(colors)) {
                    return;
                }

                // The picker shows the rebuilt colors at once; the camera is reapplied only after
                // the pattern save below completes.
                applyColors(colors, (int)editData.getIntensity());

                // The session is closed in doFinally, so it ends on completion, error and disposal
                // alike.
                final BusySession session = createBusySession();
                ColorPickerHelper.getInstance().markReset(colorPalette.getId(), colorPalette.getPattern().getId());
                // On success the restored colors go through onColorsChanged to reach the camera;
                // on error the failure is only logged.
                addDisposable(
                        buildApplyCompletable()
                                .observeOn(AndroidSchedulers.mainThread())
                                .doFinally(session::close)
                                .subscribe(() -> applyColorsList(colors), e -> logError(e))
                );
            }

            private void applyColorsList(final List<YMKPrimitiveData.MakeupColor> c) throws Exception {
                onColorsChanged(c);
            }
            private void logError(Throwable e) throws Exception {
                Log.error("CameraFoundationPanel", "[onReset] failed.", e);
            }

            // While comparing, the holder's current edit data is parked in pendingEditData and the
            // stored picker data is applied; when the rebuilt data is null nothing is parked, so
            // onCompareEnd then does nothing.
            @Override
            public void onCompareStart() {
                final DataEditCenter.EditData editData = buildEditData().getEditData();
                if (editData != null) {
                    pendingEditData.set(EditDataHolder.getEditData());
                    runApplyTask(applyEditor(editData));
                }
            }

            @Override
            public void onCompareEnd() {
                final DataEditCenter.EditData editData = pendingEditData.getAndSet(null);
                if (editData != null) {
                    runApplyTask(applyEditor(editData));
                }
            }

            @Override
            public void onOpenCamera() {
                refreshInitPanel();
            }

            // Writes the picker's current colors into the selected palette item and re-sets the
            // same selected position, then returns PanelDataCenter's completable that saves the
            // selected pattern for this beauty mode.
            Completable buildApplyCompletable() {
                if (paletteAdapter.hasSelection()) {
                    ((ColorAdapter.ColorItem)paletteAdapter.getSelectedItem()).setColors(colorPickerUnit.getColors());
                    paletteAdapter.setSelectedPosition(paletteAdapter.getSelectedPosition());
                }
                final ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem)getPaletteAdapter().getSelectedItem();
                final SkuUnit.Palette colorPalette = colorItem.getPalette();
                return PanelDataCenter.savePattern((YMKPrimitiveData.PatternPrimitive)colorPalette.getPatternData(), EffectManager.getInstance(), getBeautyMode());
            }

            // Builds edit data for the selected pattern from its latest ColorPickerStore entry, or
            // returns a bare new DataEditCenter when there is none. Example: an entry with colors
            // at intensities 60 and 40 yields both colors with intensity 60.
            DataEditCenter buildEditData() {
                final ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem)getPaletteAdapter().getSelectedItem();
                final SkuUnit.Palette colorPalette = colorItem.getPalette();
                final YMKPrimitiveData.PatternPrimitive makeupPattern = (YMKPrimitiveData.PatternPrimitive)colorPalette.getPatternData();
                final ColorPickerStore.Entry colorPickerRecord = ColorPickerStore.getInstance().getLatest(makeupPattern.getId());

                if (colorPickerRecord == null) {
                    return new DataEditCenter();
                }

                DataEditCenter dataEditCenter = EditDataHolder.createDataEditCenter();

                // fall back to the holder's current edit data when the center has none
                dataEditCenter.setEditData(dataEditCenter.getEditData() != null ?
                        dataEditCenter.getEditData() : EditDataHolder.getEditData());

                List<YMKPrimitiveData.MakeupColor> colorPickerPrimitives = colorPickerRecord.getColors();

                if (!CollectionUtils.isEmpty(colorPickerPrimitives)) {
                    // take primitives and intensity from the color picker record
                    DataEditCenter.EditData localEditData = dataEditCenter.getEditData();
                    localEditData.setPrimitives(colorPickerPrimitives);
                    localEditData.setIntensity(colorPickerPrimitives.get(0).getIntensity());
                    dataEditCenter.setEditData(localEditData);
                }

                return dataEditCenter;
            }

            // Saves a DEFAULT-source record for the current SKU only when none exists. Colors come
            // from the latest record only if its count matches the edit data; e.g. 3 recorded
            // against 2 edited uses the 2 edited ones.
            void persistColorRecord() {
                final DataEditCenter.EditData editData = EditDataHolder.getEditData();
                if (!ColorPickerStore.getInstance().contains(editData.getSkuId(), YMKPrimitiveData.SourceType.DEFAULT.getName())) {
                    final ColorPickerStore.Entry colorPickerRecord = ColorPickerStore.getInstance()
                                                                    .getLatest(editData.getSkuId());

                    ImmutableList.Builder<YMKPrimitiveData.MakeupColor> listBuilder = ImmutableList.builder();
                    final List<YMKPrimitiveData.MakeupColor> primitives =
                        (colorPickerRecord != null && (colorPickerRecord.getColors().size() == editData.getPrimitives().size()) ?
                                        colorPickerRecord.getColors() :
                                        editData.getPrimitives());

                    for (int i = 0; i < primitives.size(); i++) {
                        final YMKPrimitiveData.MakeupColor primitive = primitives.get(i);
                        final YMKPrimitiveData.MakeupColor yPrimitive = new YMKPrimitiveData.MakeupColor(primitive);
                        // copy each color with the current edit intensity
                        yPrimitive.setIntensity((int)editData.getIntensity());
                        listBuilder.add(yPrimitive);
                    }

                    ColorPickerStore.Entry newColorPickerRecord = new ColorPickerStore.Entry.Builder()
                        .setBeautyMode(getBeautyMode())
                        .setSkuId(editData.getSkuId())
                        .setPatternGuid(YMKPrimitiveData.SourceType.DEFAULT.getName())
                        .setColors(listBuilder.build())
                        .build();

                    ColorPickerStore.getInstance().save(newColorPickerRecord);
                }
            }

            // Applies an editor's primitives to the camera and the picker. It fails the future
            // when the primitives are null or empty, since the first color's intensity is applied
            // to all of them.
            private ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyEditor(final DataEditCenter.DataEditor editor) {
                final List<YMKPrimitiveData.MakeupColor> colors = editor.getPrimitives();
                if (CollectionUtils.isEmpty(colors)) {
                    clearEffect(makeupCamera, getBeautyMode());
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                // The picker is updated with these colors before the camera apply starts.
                applyColors(colors, colors.get(0).getIntensity());

                ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl()
                    .newBuilder()
                    .setBeautyMode(getBeautyMode())
                    .setSkuGuid(editor.getSkuId())
                    .setColors(colors)
                    .setPanelHidden(isPanelHidden());
                PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));
                ApplyEffectCtrl.ApplyEffectInput input = builder.build();

                return makeupCamera.getApplyEffectCtrl().applyEffect(input);
            }
        });

        colorPickerUnit.show();
    }

    @Override
    void onSkuChanged(final SkuMetadata metadata) {
        // Keeps the picker's SKU id in step with the SKU panel's selection.
        colorPickerUnit.setSkuId(metadata.getSkuId());
    }

    /**
     * Ready once the palette has a selection, which createApplyConfiguration and the presenter
     * read as a ColorItem.
     */
    @Override
    boolean areItemsReady() {
        return paletteAdapter.hasSelection();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean showColorName) {
        return new CameraPaletteAdapter.LivePaletteAdapter(getActivity(), showColorName);
    }

    /**
     * This panel's edit data is the skin toner data held by EditDataHolder.
     */
    @Override
    DataEditCenter.DataEditor getEditCenterData() {
        return EditDataHolder.getSkinTonerData();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return panelListener;
    }

    /**
     * Only disables the picker's controls; the picker itself stays shown.
     */
    @Override
    protected void hideColorPicker() {
        colorPickerUnit.setControlsEnabled(false);
    }

    /**
     * Loads all colors when FeatureFlags2.Feature is on, otherwise uses the first-only lookup,
     * then stamps the first color's intensity on all; e.g. 70 and 50 become 70 and 70.
     */
    @Override
    protected void applyColors() {
        final List<YMKPrimitiveData.MakeupColor> colors;
        if (FeatureFlags2.Feature.isEnabled()) {
            colors = loadPrimitivesForFeature(skuUnit, getBeautyMode(), paletteAdapter);
        } else {
            colors = loadPrimitives(skuUnit, getBeautyMode(), paletteAdapter);
        }
        applyColors(colors, colors.get(0).getIntensity());
    }

    /**
     * Sets intensity on the given color objects themselves, so callers see the change; null or
     * empty input leaves colors alone and disables the controls.
     */
    private void applyColors(final List<YMKPrimitiveData.MakeupColor> colors, final int intensity) {
        if (!CollectionUtils.isEmpty(colors)) {
            for (YMKPrimitiveData.MakeupColor color : colors) {
                color.setIntensity(intensity);
            }

            colorPickerUnit.setColors(colors);
            colorPickerUnit.setControlsEnabled(true);
        } else {
            colorPickerUnit.setControlsEnabled(false);
        }
    }

    private static YMKPrimitiveData.MakeupColor findPrimitive(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        return MakeupColorLookup.first(skuUnit, beautyMode, adapter);
    }

    private static List<YMKPrimitiveData.MakeupColor> loadPrimitivesForFeature(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        return MakeupColorLookup.all(skuUnit, beautyMode, adapter);
    }

    private static List<YMKPrimitiveData.MakeupColor> loadPrimitives(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        return MakeupColorLookup.firstOnly(skuUnit, beautyMode, adapter);
    }
}
