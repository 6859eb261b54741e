/*
 * Drives the eyeliner panel of the live camera. It turns the selected palette colour and pattern
 * into an apply-effect request and hosts a colour picker whose presenter handles editing,
 * comparing, resetting and saving custom colours for a palette and pattern pair. Picker edits loop
 * back through onColorsChanged into createApplyConfiguration. ColorPickerStore holds the
 * per-palette backup and pending entries that backupColors, buildEditCenter and onReset share.
 * colorPickerUnit is created in onActivityCreated after the superclass setup, and both the apply
 * callback and applyColors dereference it.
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
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.BuiltinPatterns;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerStore;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class EyeLinerPanel extends CameraPatternPalettePanel {

    /**
     * Set once by initColorPickerUnit and then used by the apply callback, applyColors,
     * hideColorPicker and onSkuChanged.
     */
    private ColorPickerUnit colorPickerUnit;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The picker is created only after the superclass has finished its own activity-created
        // setup.
        initColorPickerUnit();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> createApplyConfiguration() {
        // The palette adapter must have a selection; after None no pattern is selected and its id
        // is empty.
        String colorString = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPaletteGuid();
        String textureString = patternAdapter.isPatternSelected() ? ((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem()).getPattern().getId() : "";

        // A null colour means the SKU gives no colour for the current palette selection, so the
        // eyeliner effect is cleared and the returned future fails instead of applying anything.
        final YMKPrimitiveData.MakeupColor makeupColor = getSelectedMakeupColor(skuUnit, getBeautyMode(), paletteAdapter);
        if (makeupColor == null) {
            clearEffect(makeupCamera, getBeautyMode());
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        // The request carries exactly one colour, so effect parameter index 0 below refers to it.
        ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(textureString)
                .setPaletteGuid(colorString)
                .setColors(Collections.singletonList(makeupColor))
                .setPanelHidden(isPanelHidden());
        // Parameters are saved under this beauty mode before the apply starts, whether or not the
        // apply later succeeds.
        PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));

        final ApplyEffectCtrl.ApplyEffectInput applyEffectKey = builder.build();
        final ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> f = makeupCamera.getApplyEffectCtrl().applyEffect(applyEffectKey);
        // After a successful apply, the picker is synced to the applied colour and its intensity
        // on the main thread, but only while the picker is closed, so an open picker keeps the
        // user's edits.
        FutureUtils.addCallback(f, new FutureCallback2<ApplyEffectCtrl.ApplyEffectInput>() {
            @Override
            public void onSuccess(ApplyEffectCtrl.ApplyEffectInput result) {
                if (!colorPickerUnit.isShowing()) {
                    applyColors(Collections.singletonList(makeupColor), makeupColor.getIntensity());
                }
            }
        }, CallingThread.MAIN);
        // The same future is returned so the caller sees the success or failure of the apply.
        return f;
    }

    @Override
    protected List<SkuUnit.Pattern2> getPatternList() {
        // For a built-in SKU, each EYE_LINES pattern guid from BuiltinPatterns is wrapped with
        // this SKU's metadata; any other SKU uses the superclass list.
        if (this.skuUnit.isBuiltinSku()) {
            List<SkuUnit.Pattern2> textureList = new ArrayList<>();
            for (String id : BuiltinPatterns.getPatternGuids(getBeautyMode())) {
                textureList.add(new SkuUnit.Pattern2(this.skuUnit.getSkuMetadata(), id));
            }
            return textureList;
        }

        return super.getPatternList();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean customizeVisible) {
        // Uses the live-camera palette adapter, and customizeVisible is passed through unchanged.
        return new CameraPaletteAdapter.LivePaletteAdapter(getActivity(), customizeVisible);
    }

    @Override
    protected DataEditCenter.MakeupData getEditCenterData() {
        // The shared eyeliner edit data; backupColors, buildEditCenter and onCompareStart read the
        // same holder.
        return EditDataHolder.getEyeLinesData();
    }

    /**
     * Sends one EyeLiner tryout event each time the SKU panel reports an applied effect.
     */
    SkuPanel.SkuEventListener skuPanelListener = new CameraBasePanel.SkuPanelListener() {
        @Override
        public void onEffectApplied() {
            (new FeatureTryoutEvent(YMKFeatures.EventFeature.EyeLiner)).send();
        }
    };

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuPanelListener;
    }

    /**
     * The presenter reads the adapters' current palette and pattern selections each time a
     * callback runs, not when the picker is created, and init runs only after the presenter is
     * attached.
     */
    private void initColorPickerUnit() {
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerPresenter<YMKPrimitiveData.MakeupColor>() {

            // Makeup data that was active before the preview started, restored when the preview ends.
            private AtomicReference<DataEditCenter.MakeupData> previewBackup = new AtomicReference<>();

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.MakeupColor> makeupCosmetics) {
                // The list passed in is not used here; the apply rebuilds its colour from the
                // palette selection.
                EyeLinerPanel.this.runApplyTask(EyeLinerPanel.this.createApplyConfiguration());
            }

            @Override
            public io.reactivex.Completable onApply() {
                // Records the selected palette as applied in ColorPickerHelper, then returns the
                // save of the picker's colours.
                SkuUnit.Palette color = ((ColorAdapter.ColorItem) EyeLinerPanel.this.getPaletteAdapter().getSelectedItem()).getPalette();
                ColorPickerHelper.getInstance().markApplied(color.getSkuGuid(), color.getId());
                return saveSelection();
            }

            @Override
            public void onOpen() {
                // Snapshots the current eyeliner colours before any edit, so a reset has something
                // to restore.
                backupColors();
            }

            @Override
            public void onEdited() {
                EyeLinerPanel.this.paletteAdapter.notifyItemsChanged();
            }

            // The colours are taken from buildEditCenter for the selected palette and pattern, and
            // the palette is marked reset first. The chain then applies the custom colours, saves
            // the pending entries, and only on success clears the palette's entries from
            // ColorPickerStore. The busy indicator closes on the main thread whatever the outcome.
            @Override
            public void onReset() {
                SkuUnit.Palette color = ((ColorAdapter.ColorItem) EyeLinerPanel.this.getPaletteAdapter().getSelectedItem()).getPalette();
                SkuUnit.Pattern2 pattern = ((CommonPanelItems.PatternItem) EyeLinerPanel.this.getPatternAdapter().getSelectedItem()).getPattern();
                DataEditCenter.MakeupData data = buildEditCenter().getMakeupData();
                final List<YMKPrimitiveData.MakeupColor> colors = data.getPrimitives();
                final BusySession busyIndicator = EyeLinerPanel.this.createBusySession();
                ColorPickerHelper.getInstance().markReset(color.getSkuGuid(), color.getId());
                // Completable.defer creates each step only on subscription, so saveBackup reads
                // the pending entries only after applyCustomColors has marked them; the
                // subscription is registered with the panel through addDisposable.
                EyeLinerPanel.this.addDisposable(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> applyCustomColors(colors, data, color, pattern))
                        .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> saveBackup(color)))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(busyIndicator::close)
                        .subscribe(() -> clearBackup(color), RxSchedulers.ERROR_CONSUMER));
            }

            // With a null or empty list, nothing is applied or saved and the step just completes.
            // Otherwise the colours go to the picker at the data's intensity and the selection is
            // saved, and only then, on the main thread, is the effect re-applied and the pair
            // marked pending.
            private CompletableSource applyCustomColors(List<YMKPrimitiveData.MakeupColor> colors, final DataEditCenter.MakeupData data, final SkuUnit.Palette color, final SkuUnit.Pattern2 pattern) throws Exception {
                if (!CollectionUtils.isEmpty((Collection) colors)) {
                    EyeLinerPanel.this.applyColors(colors, (int) data.getIntensity());
                    return saveSelection().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> {
                        onCustomColorsApplied(colors, color, pattern);
                    }));
                } else {
                    return io.reactivex.Completable.complete();
                }
            }

            private void onCustomColorsApplied(List<YMKPrimitiveData.MakeupColor> colors, SkuUnit.Palette color, SkuUnit.Pattern2 pattern) {
                onColorsChanged(colors);
                // Marked by palette id and pattern id; saveBackup later reads the pending entries
                // by palette id only.
                ColorPickerStore.getInstance().markPending(color.getId(), pattern.getId());
            }

            // flatMapCompletable subscribes to the save of each pending entry and completes when
            // all have completed, or fails as soon as one save fails.
            private CompletableSource saveBackup(SkuUnit.Palette color) throws Exception {
                // Observable.fromIterable emits nothing when there is no backup, so saveEntry is skipped and the chain
                // just completes.
                return io.reactivex.Observable.fromIterable(ColorPickerStore.getInstance().getPending(color.getId())).flatMapCompletable(entry -> saveEntry(entry));
            }

            private CompletableSource saveEntry(ColorPickerStore.Entry entry) throws Exception {
                // Saves under the entry's own palette and pattern guids, with its colours
                // converted to primitives.
                return PanelDataCenter.saveCustomColors(entry.getPaletteGuid(), entry.getPatternGuid(), PanelDataCenter.toColorPrimitives((Iterable) entry.getColors()));
            }

            private void clearBackup(SkuUnit.Palette color) throws Exception {
                // Runs only after the whole reset chain has succeeded, and removes every stored
                // entry for this palette id.
                ColorPickerStore.getInstance().removeAll(color.getId());
            }

            // Does nothing when buildEditCenter produces no makeup data; otherwise the stored
            // colours are shown through the same apply path as onCompareEnd.
            @Override
            public void onCompareStart() {
                DataEditCenter.MakeupData data = buildEditCenter().getMakeupData();
                if (data != null) {
                    previewBackup.set(EditDataHolder.getEyeLinesData());
                    EyeLinerPanel.this.runApplyTask(applyMakeupData(data));
                }
            }

            @Override
            public void onCompareEnd() {
                // getAndSet(null) consumes the backup, so a second onCompareEnd without a new
                // start applies nothing.
                DataEditCenter.MakeupData data = previewBackup.getAndSet(null);
                if (data != null) {
                    EyeLinerPanel.this.runApplyTask(applyMakeupData(data));
                }
            }

            @Override
            public void onOpenCamera() {
                // Hands control back to the panel's initial refresh.
                EyeLinerPanel.this.refreshInitPanel();
            }

            // When a palette item is selected, the picker's colours are written into it and only
            // that position is redrawn. The returned save uses the selected palette and pattern
            // primitives, the EffectManager instance and this beauty mode.
            io.reactivex.Completable saveSelection() {
                if (EyeLinerPanel.this.paletteAdapter.hasSelection()) {
                    ((ColorAdapter.ColorItem) EyeLinerPanel.this.paletteAdapter.getSelectedItem()).setColors(colorPickerUnit.getColors());
                    EyeLinerPanel.this.paletteAdapter.notifyItemChanged(EyeLinerPanel.this.paletteAdapter.getSelectedPosition());
                }

                return PanelDataCenter.saveCustomColorSetting(
                        (YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) EyeLinerPanel.this.getPaletteAdapter().getSelectedItem()).getPalette().getData(),
                        (YMKPrimitiveData.PatternPrimitive) ((CommonPanelItems.PatternItem) EyeLinerPanel.this.getPatternAdapter().getSelectedItem()).getPattern().getData(),
                        EffectManager.getInstance(),
                        EyeLinerPanel.this.getBeautyMode());
            }

            // Starts from a new DataEditCenter and falls back to the shared eyeliner data when it
            // has none. Colours stored for the selected palette and pattern guids then replace the
            // colours, and the intensity comes from the first stored colour. Without stored
            // colours, the data is returned unchanged.
            DataEditCenter buildEditCenter() {
                YMKPrimitiveData.PalettePrimitive styleColor = (YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getData();
                YMKPrimitiveData.PatternPrimitive styleTexture = (YMKPrimitiveData.PatternPrimitive) ((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem()).getPattern().getData();
                DataEditCenter dataEditCenter = EditDataHolder.createDataEditCenter();
                dataEditCenter.setMakeupData(dataEditCenter.getMakeupData() != null ? dataEditCenter.getMakeupData() : EditDataHolder.getEyeLinesData());
                List<YMKPrimitiveData.MakeupColor> makeupCosmetics = ColorPickerStore.getInstance().getColors(styleColor.getGuid(), styleTexture.getGuid());
                if (!CollectionUtils.isEmpty((Collection) makeupCosmetics)) {
                    DataEditCenter.MakeupData eyeLinerColorData = dataEditCenter.getMakeupData();
                    eyeLinerColorData.setColors(makeupCosmetics);
                    eyeLinerColorData.setIntensity(makeupCosmetics.get(0).getIntensity());
                    dataEditCenter.setMakeupData(eyeLinerColorData);
                }
                return dataEditCenter;
            }

            // Saves an entry only when the store has none for the current palette and pattern
            // pair. For example, if the latest entry for the palette holds 2 colours and the edit
            // data also has 2, those 2 are used; if the counts differ, say 3 against 2, the edit
            // data's primitives are used instead. Each colour in the list is wrapped in a new
            // MakeupColor and given the edit data's intensity, cast to int.
            void backupColors() {
                DataEditCenter.MakeupData eyeLinerEditData = EditDataHolder.getEyeLinesData();
                if (!ColorPickerStore.getInstance().contains(eyeLinerEditData.getPaletteGuid(), eyeLinerEditData.getPatternGuid())) {
                    ColorPickerStore.Entry lastSelectedEyeLinerColor = ColorPickerStore.getInstance().getLatest(eyeLinerEditData.getPaletteGuid());

                    ImmutableList.Builder<YMKPrimitiveData.MakeupColor> backupMakeupColorListBuilder = ImmutableList.builder();
                    final List<YMKPrimitiveData.MakeupColor> newMakeupColorList = lastSelectedEyeLinerColor != null && lastSelectedEyeLinerColor.getColors().size() == eyeLinerEditData.getColors().size() ? lastSelectedEyeLinerColor.getColors() : eyeLinerEditData.getPrimitives();
                    for (int i = 0; i < newMakeupColorList.size(); i++) {
                        YMKPrimitiveData.MakeupColor makeupColor = new YMKPrimitiveData.MakeupColor(newMakeupColorList.get(i));
                        makeupColor.setIntensity((int) eyeLinerEditData.getIntensity());
                        backupMakeupColorListBuilder.add(makeupColor);
                    }
                    ColorPickerStore.Entry backup = (new ColorPickerStore.Entry.Builder())
                            .setBeautyMode(EyeLinerPanel.this.getBeautyMode()).setPaletteGuid(eyeLinerEditData.getPaletteGuid()).setPatternGuid(eyeLinerEditData.getPatternGuid())
                            .setColors(backupMakeupColorListBuilder.build()).build();
                    ColorPickerStore.getInstance().save(backup);
                }
            }

            // Unlike createApplyConfiguration, this applies with the data's own palette and
            // pattern guids and its full colour list, not the adapters' selections. The picker is
            // updated first, at the first colour's intensity.
            private ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyMakeupData(DataEditCenter.MakeupData data) {

                List<YMKPrimitiveData.MakeupColor> makeupColor = data.getPrimitives();
                // A null or empty list is caught here; get(0) on the next line needs at least one
                // color.
                if (CollectionUtils.isEmpty((Collection) makeupColor)) {
                    EyeLinerPanel.this.clearEffect(makeupCamera, getBeautyMode());
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                EyeLinerPanel.this.applyColors(makeupColor, makeupColor.get(0).getIntensity());
                ApplyEffectCtrl.Builder builder = EyeLinerPanel.this.makeupCamera.getApplyEffectCtrl().newBuilder()
                        .setBeautyMode(EyeLinerPanel.this.getBeautyMode())
                        .setPatternGuid(data.getPatternGuid())
                        .setPaletteGuid(data.getPaletteGuid())
                        .setColors(makeupColor)
                        .setPanelHidden(EyeLinerPanel.this.isPanelHidden());
                PanelDataCenter.saveEffectParams(EyeLinerPanel.this.getBeautyMode(), builder.getEffectParam(0));
                final ApplyEffectCtrl.ApplyEffectInput applyEffectKey = builder.build();
                return EyeLinerPanel.this.makeupCamera.getApplyEffectCtrl().applyEffect(applyEffectKey);
            }
        });
        colorPickerUnit.init();
    }

    @Override
    void onSkuChanged(SkuMetadata metadata) {
        // The picker settings follow the metadata of the SKU that is now selected.
        colorPickerUnit.setSkuSetting(metadata.getColorPickerSetting());
    }

    @Override
    protected void hideColorPicker() {
        // Only disables the picker's controls; nothing is cleared.
        colorPickerUnit.setControlsEnabled(false);
    }

    @Override
    protected void applyColors() {
        List<YMKPrimitiveData.MakeupColor> colorList;
        // The feature flag decides whether colours come from the SKU or from the defaults for the
        // current palette selection.
        if (FeatureFlags2.USE_SKU_COLORS.isEnabled()) {
            colorList = getSkuMakeupColors(skuUnit, getBeautyMode(), paletteAdapter);
        } else {
            colorList = getDefaultMakeupColors(skuUnit, getBeautyMode(), paletteAdapter);
        }
        // An empty list (no SKU colours yet) disables the picker in applyColors.
        applyColors(colorList, colorList.isEmpty() ? 0 : colorList.get(0).getIntensity());
    }

    /**
     * Sets the intensity of every colour object in the list in place; for example, alpha 60 with
     * two colours leaves both at 60. The list then goes to the picker and its controls are
     * enabled. A null or empty list only disables the controls.
     */
    private void applyColors(List<YMKPrimitiveData.MakeupColor> colors, int alpha) {
        if (!CollectionUtils.isEmpty((Collection) colors)) {
            for (YMKPrimitiveData.MakeupColor color : colors) {
                color.setIntensity(alpha);
            }
            colorPickerUnit.setColors(colors);
            colorPickerUnit.setControlsEnabled(true);
        } else {
            colorPickerUnit.setControlsEnabled(false);
        }
    }
}
