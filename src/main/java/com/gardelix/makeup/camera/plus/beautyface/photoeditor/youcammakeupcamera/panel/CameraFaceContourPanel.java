/*
 * Runs the live-camera face contour and highlight panel: it lets the user pick palettes and
 * patterns, applies the result to the camera feed, and keeps a color picker and two intensity seek
 * bars in step with that result. The FACE_CONTOUR effect stored in EffectManager is the shared
 * state. createApplyConfiguration builds a new effect from the adapter selections through
 * buildFaceContourInput, saves it, applies it through ApplyEffectCtrl, and then refreshes the
 * picker from it, while the seek bars edit the same effect in place through applyContourProgress.
 * SkuUnit series callbacks set flags that steer findPaletteIndex and indexOfPattern until
 * resetPanelState clears them. The picker presenter writes edited colors into ColorPickerHelper
 * and ColorPickerStore and saves them through PanelDataCenter.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.EventHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMK1To1TryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuMode;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCameraView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facecontour.FaceContourPanel;
import com.pf.common.AppContext;
import com.pf.common.checks.Checks;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.FaceContourEffect;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;
import com.pf.ymk.model.YMKPrimitiveData.PalettePrimitive;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Camera panel for face contour and highlight. The primary seek bar drives the highlight intensity
 * and the secondary one drives the contour intensity. Both read from and write to the FACE_CONTOUR
 * effect held in EffectManager.
 */
public class CameraFaceContourPanel extends CameraPatternPalettePanel {
    /**
     * Null until initSeekBars runs from onActivityCreated. hideSeekBars, refreshSeekBars,
     * updateSeekBars and resetPanelState all dereference it and rely on that call having happened.
     */
    private SeekBarUnit primarySeekBar;
    /**
     * Created alongside primarySeekBar. Its user moves pass -1 for the highlight channel, so only
     * the contour colors change.
     */
    private SeekBarUnit secondarySeekBar;

    /**
     * Set when a series change reports changed=true and cleared by resetPanelState. While it is
     * set, the palette and pattern selection is forced to the first entry rather than matched
     * against the current effect.
     */
    private boolean seriesChanged;
    /**
     * Set when getPaletteSelection finds no palette that matches the current effect. While it is
     * set, both palette and pattern selection return -1 until resetPanelState clears it.
     */
    private boolean noMatchingSku;
    /**
     * Created by initColorPicker. setColorPickerColors, onSkuChanged, onPanelHidden and the
     * presenter callbacks all use it, so it must exist before any of them run.
     */
    private ColorPickerUnit colorPicker;

    /**
     * Built once when the panel is constructed and handed out unchanged by getSkuEventListener.
     */
    SkuPanel.SkuEventListener skuListener = new FaceContourSkuListener(this);

    @Override
    public BeautyMode getBeautyMode() {
        // This mode is the key for every EffectManager lookup, PanelDataCenter save and
        // ApplyEffectCtrl build that the instance methods make.
        return BeautyMode.FACE_CONTOUR;
    }

    @Override
    public ItemSubType getFeatureSubType() {
        // This value decides which spec resolveColors falls back to, which EditDataHolder entry
        // getEditCenterData and persistColors read, and which feature the tryout event reports.
        return ItemSubType.CONTOUR;
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean flag) {
        // The SKU unit's mode picks the adapter class: PERFECT gets the perfect palette adapter
        // and every other mode gets the SKU adapter. The flag is passed through unchanged.
        if (skuUnit.getSkuMode() == SkuMode.PERFECT) {
            return new CameraPaletteAdapter.FaceContourPerfectPaletteAdapter(getActivity(), flag);
        }
        return new CameraPaletteAdapter.FaceContourSkuPaletteAdapter(getActivity(), flag);
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView view, boolean flag) {
        // The pattern adapter is given this panel and the recycler it fills.
        return new CameraPatternAdapter.LiveContourPatternAdapter(this, view, flag);
    }

    @Override
    protected int getLayoutId() {
        // The layout is chosen from the camera's readiness at the moment this is called: the video
        // variant when ready, the camera variant otherwise.
        return makeupCamera.isCameraReady() ? R.layout.panel_unit_live_2gridview_video_contour : R.layout.panel_unit_live_2gridview_camera_contour;
    }

    @Override
    protected float getSizeScale() {
        // The scale is whatever ResourceUtils.getDimension returns for these three dimension
        // resources, plus 1.
        return ResourceUtils.getDimension(new int[]{R.dimen.t32dp, R.dimen.t77dp, R.dimen.t70dp}) + 1F;
    }

    @Override
    SkuUnit.SkuUnitBuilder createSkuUnitBuilder(TemplateItem templateItem) {
        // The base builder is extended with a series-change listener, limited to camera mode, and
        // made to accept both the CONTOUR and HIGHLIGHT_CONTOUR item sub-types.
        return super.createSkuUnitBuilder(templateItem)
                .setOnSeriesChangeListener(new SkuUnit.OnSeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit unit, SkuMetadata metadata, boolean changed) {
                        // Only a real change raises the flag. The remaining steps run on every
                        // callback, so metadata, menu and panel state refresh even when the series
                        // stays the same.
                        if (changed) {
                            CameraFaceContourPanel.this.seriesChanged = true;
                        }
                        // The picker receives the new series' SKU GUID before the panel unit and
                        // menu are refreshed.
                        CameraFaceContourPanel.this.onSkuChanged(metadata);
                        CameraFaceContourPanel.this.updatePanelUnit(unit);
                        // The menu is shown only while the panel is visible and a matching SKU
                        // exists.
                        CameraFaceContourPanel.this.updateMenu(!(CameraFaceContourPanel.this.isPanelHidden() || CameraFaceContourPanel.this.noMatchingSku));
                        // This must come after updateMenu, because it clears seriesChanged and
                        // noMatchingSku, which the line above still reads.
                        CameraFaceContourPanel.this.resetPanelState();
                    }
                }).setSupportedMode(SupportedMode.CAMERA).setItemSubTypes(ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The base class sets up the panel first, so the view that initSeekBars attaches to
        // already exists.
        super.onActivityCreated(savedInstanceState);

        // The seek bars are created before the color picker because initColorPicker binds these
        // two instances to it.
        initSeekBars();
        initColorPicker();
    }

    private void initColorPicker() {

        // The presenter's callbacks are how picker actions (color change, apply, reset, compare,
        // open) reach this panel's effect and storage.
        colorPicker = ColorPickerUnit.create(this, new ColorPickerPresenter<ColorPrimitive>() {

            // Holds the live effect captured by onCompareStart. onCompareEnd does not clear it, so
            // a later compare end re-applies the same captured effect.
            private FaceContourEffect previewState;

            @Override
            public void onColorsChanged(List<ColorPrimitive> colorPrimitiveList) {
                // A full apply is rebuilt from the adapter selection first. After that, in SKU
                // mode, the selected palette's colors are pushed into the adapter under that
                // palette's GUID.
                CameraFaceContourPanel.this.runApplyTask(CameraFaceContourPanel.this.createApplyConfiguration());
                if (CameraFaceContourPanel.this.paletteAdapter.isSkuMode()) {
                    // This assumes the selected palette item is a non-null ColorItem whose palette
                    // primitive is a PalettePrimitive.
                    PalettePrimitive palettePrimitive = (PalettePrimitive) ((ColorAdapter.ColorItem) CameraFaceContourPanel.this.getPaletteAdapter().getSelectedItem()).getPalette().getPrimitive();
                    ((CameraPaletteAdapter.FaceContourSkuPaletteAdapter) CameraFaceContourPanel.this.paletteAdapter).updateColors(palettePrimitive.getColors(), palettePrimitive.getGuid());
                }
            }

            @Override
            public io.reactivex.Completable onApply() {
                // The color written to ColorPickerHelper is read from currentColors, which is the
                // live effect, at the picker's selected index. It is keyed by SKU GUID, palette id
                // and the mapped slot.
                SkuUnit.Palette palette = ((ColorAdapter.ColorItem) CameraFaceContourPanel.this.getPaletteAdapter().getSelectedItem()).getPalette();
                // getSelectedIndex is an index into the picker's colors. The palette's color
                // indexes map it to the matching slot in the full palette. For example, picker
                // index 1 with indexes [2, 5] saves into slot 5.
                int position = (int) palette.getColorIndexList().get(CameraFaceContourPanel.this.colorPicker.getSelectedIndex());
                ColorPickerHelper.getInstance().setColor(palette.getSkuGuid(), palette.getId(), position, (ColorPrimitive) CameraFaceContourPanel.this.currentColors().get(CameraFaceContourPanel.this.colorPicker.getSelectedIndex()));
                // The returned Completable does the actual save. Nothing in onApply subscribes to
                // it.
                return applyPreview();
            }

            @Override
            public void onOpen() {
                // When the picker opens, a store record is seeded for the current palette and
                // pattern if none exists yet.
                persistColors();
            }

            @Override
            public void onEdited() {
                // After an edit elsewhere, the palette adapter's colors are reset.
                CameraFaceContourPanel.this.paletteAdapter.resetColors();
            }

            @Override
            public void onReset() {
                // Both adapters must have a selection here, because the casts and
                // getPalette/getPattern calls dereference the selected items.
                final SkuUnit.Palette palette = ((ColorAdapter.ColorItem) CameraFaceContourPanel.this.getPaletteAdapter().getSelectedItem()).getPalette();
                final SkuUnit.Pattern2 pattern = ((CommonPanelItems.PatternItem) CameraFaceContourPanel.this.getPatternAdapter().getSelectedItem()).getPattern();
                // The picker's colors are resolved from the preview input, which includes any
                // stored picker colors. They are then committed one by one to the palette slot
                // each one maps to.
                final List<ColorPrimitive> colors = CameraFaceContourPanel.this.resolveColors(buildPreviewInput());
                // The session is opened before any work starts and is closed only by the doFinally
                // at the end of the chain below.
                final BusySession session = CameraFaceContourPanel.this.createBusySession();
                for (int i = 0; i < colors.size(); i++) {
                    // The color index list must be at least as long as the resolved colors. For
                    // example, two colors with indexes [3, 4] are written to slots 3 and 4.
                    int position = (int) palette.getColorIndexList().get(i);
                    ColorPickerHelper.getInstance().setColor(palette.getSkuGuid(), palette.getId(), position, (ColorPrimitive) colors.get(i));
                }

                // Order of steps: apply to the SKU first, then re-apply every pending record for
                // this palette. The busy session is closed on the main thread whatever the
                // outcome, and the pending records are cleared only if the whole chain succeeds.
                CameraFaceContourPanel.this.addDisposable(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> applyToSku(colors, palette, pattern)).andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> loadMatchedColors(palette))).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(() -> saveMatchedColors(palette), RxSchedulers.ERROR_CONSUMER));
            }

            // This runs at subscription time because it is wrapped in Completable.defer, so it
            // sees the colors set just before subscription.
            private CompletableSource applyToSku(List<ColorPrimitive> colors, final SkuUnit.Palette palette, final SkuUnit.Pattern2 pattern) throws Exception {
                // With no colors there is nothing to apply, and the step completes at once.
                if (!CollectionUtils.isEmpty(colors)) {
                    // The picker is filled first because applyPreview reads colorPicker.getColors
                    // to build the palette it saves.
                    CameraFaceContourPanel.this.setColorPickerColors(colors);

                    // The preview is saved first, then the adapter colors and the pending mark are
                    // updated on the main thread.
                    return applyPreview().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> persistSkuColors(colors, palette, pattern)));
                }

                return io.reactivex.Completable.complete();
            }

            private void persistSkuColors(List<ColorPrimitive> colors, SkuUnit.Palette palette, SkuUnit.Pattern2 pattern) {
                // onColorsChanged re-applies the effect from the adapters and refreshes the SKU
                // adapter's colors.
                onColorsChanged(colors);
                // The palette/pattern pair is marked as pending so that loadMatchedColors can
                // later copy the edited colors into every stored record for it.
                ColorPickerStore.getInstance().markPending(palette.getGuid(), pattern.getGuid(), palette.getSubPaletteIndex());
            }

            private CompletableSource loadMatchedColors(SkuUnit.Palette palette) throws Exception {
                // Each pending record for this palette id and color indexes becomes one save.
                // flatMapCompletable completes when every save has completed, and at once when
                // there are no records.
                return io.reactivex.Observable.fromIterable(ColorPickerStore.getInstance().getPending(palette.getId(), palette.getColorIndexes())).flatMapCompletable(record -> applyMatchedColors(record));
            }

            private CompletableSource applyMatchedColors(ColorPickerStore.Entry record) throws Exception {
                // The record's stored colors are saved as custom colors for that record's own
                // palette and pattern GUIDs.
                return PanelDataCenter.saveCustomColors(record.getPaletteGuid(), record.getPatternGuid(), PanelDataCenter.toColorPrimitives((Iterable) record.getColors()));
            }

            private void saveMatchedColors(SkuUnit.Palette palette) throws Exception {
                // This runs only from the success path of onReset's chain, so pending records
                // survive any failed step.
                ColorPickerStore.getInstance().removeAll(palette.getId(), palette.getColorIndexes());
            }

            @Override
            public void onCompareStart() {
                // The preview input is the live effect overlaid with stored picker colors. When it
                // is null, nothing is captured or applied.
                FaceContourEffect input = buildPreviewInput();

                // previewState keeps the effect that was live before the preview, so
                // onRestorePreview can put it back.
                if (input != null) {
                    previewState = (FaceContourEffect) EffectManager.getInstance().getEffect(CameraFaceContourPanel.this.getBeautyMode());
                    // applyInput also saves the input to EffectManager, so during comparison the
                    // manager holds the preview rather than the captured state.
                    CameraFaceContourPanel.this.runApplyTask(applyInput(input));
                }
            }

            @Override
            public void onCompareEnd() {
                // A local copy is taken so the null check and the apply use the same reference.
                FaceContourEffect previewState = this.previewState;

                if (previewState != null) {
                    // The captured effect is re-applied through the same path, which saves it back
                    // into EffectManager.
                    CameraFaceContourPanel.this.runApplyTask(applyInput(previewState));
                }
            }

            @Override
            public void onOpenCamera() {
                // Opening the camera from the picker starts the color picker activity through
                // openColorPicker.
                CameraFaceContourPanel.this.openColorPicker();
            }

            private void setSelectedColor(FaceContourEffect.Spec spec, ColorPrimitive color) {
                // A null spec is left untouched, which covers an effect built without highlight or
                // contour.
                if (spec == null) {
                    return;
                }
                // The spec's colors are copied into a new list so that changes do not touch the
                // list of the live effect.
                List<ColorPrimitive> primitives = new ArrayList<>(spec.getColors());
                // Every pass writes the same slot, getColorIndex. The result is one replaced
                // color, whatever the list size, and none when no color is selected (-1).
                for (int i = 0; i < primitives.size() && spec.getColorIndex() >= 0; i++) {
                    primitives.set(spec.getColorIndex(), color);
                }
                // The spec now holds the new list, so later reads of this spec see the replaced
                // color.
                spec.setColors(primitives);
            }

            // Returns a copy of the live effect, with colors from ColorPickerStore written into
            // its specs. With no live effect, an empty builder result is used, and
            // setSelectedColor skips any spec that is null.
            FaceContourEffect buildPreviewInput() {
                // Stored colors are looked up by the SKU unit's selected palette GUID, selected
                // pattern GUID and sub-palette index, not by the adapters' selections.
                PalettePrimitive palettePrimitive = (PalettePrimitive) CameraFaceContourPanel.this.skuUnit.getSelectedPalette().getPrimitive();
                YMKPrimitiveData.PatternPrimitive patternPrimitive = (YMKPrimitiveData.PatternPrimitive) CameraFaceContourPanel.this.skuUnit.getSelectedPattern().getPrimitive();

                FaceContourEffect previousInput = (FaceContourEffect) EffectManager.getInstance().getEffect(CameraFaceContourPanel.this.getBeautyMode());

                // This may be empty, and then the copied effect is returned without any color
                // changes.
                List<ColorPrimitive> colors = ColorPickerStore.getInstance().getColors(palettePrimitive.getGuid(), patternPrimitive.getGuid(), CameraFaceContourPanel.this.skuUnit.getSelectedPalette().getSubPaletteIndex());
                FaceContourEffect currentInput;

                if (previousInput != null) {
                    FaceContourEffect.Spec spec1 = previousInput.getHighlight();
                    // The specs are rebuilt as new objects so that editing the preview does not
                    // change the effect EffectManager holds.
                    FaceContourEffect.Spec definition1 = spec1 == null ? null : new FaceContourEffect.Spec(spec1.getPatternGuid(), spec1.getPaletteGuid(), spec1.getColors(), spec1.getItemSubType(), spec1.getPosition(), spec1.getColorIndex(), spec1.isPerfect());
                    FaceContourEffect.Spec spec2 = previousInput.getContour();
                    FaceContourEffect.Spec definition2 = spec2 == null ? null : new FaceContourEffect.Spec(spec2.getPatternGuid(), spec2.getPaletteGuid(), spec2.getColors(), spec2.getItemSubType(), spec2.getPosition(), spec2.getColorIndex(), spec2.isPerfect());

                    // The intensity is carried over from the live effect unchanged.
                    currentInput = new FaceContourEffect.Builder().setHighlight(definition1).setContour(definition2).setIntensity(previousInput.getIntensity()).build();
                } else {
                    // With no live effect, the builder's result is used with no specs set.
                    currentInput = new FaceContourEffect.Builder().build();
                }

                if (!CollectionUtils.isEmpty(colors)) {
                    // A single stored color applies only to the panel's own sub-type. Two or more
                    // colors are split: index 0 goes to highlight and index 1 goes to contour.
                    if (colors.size() < 2) {
                        // With one stored color, the target is the contour spec unless
                        // getFeatureSubType reports HIGHLIGHT. The color goes into that spec's
                        // selected slot.
                        setSelectedColor(CameraFaceContourPanel.this.getFeatureSubType() == ItemSubType.HIGHLIGHT ? currentInput.getHighlight() : currentInput.getContour(), colors.get(0));
                    } else {
                        // Colors beyond index 1 are ignored. For example, a stored list [A, B, C]
                        // puts A into highlight and B into contour.
                        FaceContourEffect.Spec spec1 = currentInput.getHighlight(), spec2 = currentInput.getContour();
                        setSelectedColor(spec1, colors.get(0));
                        setSelectedColor(spec2, colors.get(1));
                    }
                }

                return currentInput;
            }

            // A record is written only when none exists yet for this palette, pattern and
            // sub-palette. Any existing edits are left alone.
            void persistColors() {
                // Without edit data for this sub-type there is nothing to key a record by, so
                // nothing is written.
                DataEditCenter.FaceContourItem editData = EditDataHolder.getFaceContourData(CameraFaceContourPanel.this.getFeatureSubType());
                if (editData == null) {
                    return;
                }

                // The existence check is keyed by palette GUID, pattern GUID and the brand
                // palette's color indexes.
                if (!ColorPickerStore.getInstance().contains(editData.getPaletteGuid(), editData.getPatternGuid(), CameraFaceContourPanel.this.skuUnit.getBrandPalette().getColorIndexes())) {
                    // The latest record is looked up by palette GUID and color indexes only, so it
                    // can come from a different pattern of the same palette.
                    ColorPickerStore.Entry result = ColorPickerStore.getInstance().getLatest(editData.getPaletteGuid(), CameraFaceContourPanel.this.skuUnit.getBrandPalette().getColorIndexes());
                    final ImmutableList.Builder<ColorPrimitive> resultColors = ImmutableList.builder();
                    // A palette-level record is reused only when its color count equals the
                    // current colors. Its colors are copied and take the current intensities.
                    // Otherwise the current colors are stored unchanged.
                    if (result != null && result.getColors().size() == CameraFaceContourPanel.this.currentColors().size()) {
                        // For example, if the latest record has 2 colors and currentColors has 2,
                        // each stored color is copied and takes the current intensity at the same
                        // index. With 3 stored colors against 2 current ones, the current colors
                        // are stored instead.
                        for (int i = 0; i < result.getColors().size(); i++) {
                            ColorPrimitive colorPrimitive = new ColorPrimitive((ColorPrimitive) result.getColors().get(i));
                            colorPrimitive.setIntensity(CameraFaceContourPanel.this.currentColors().get(i).getIntensity());
                            resultColors.add(colorPrimitive);
                        }
                    } else {
                        resultColors.addAll(CameraFaceContourPanel.this.currentColors());
                    }

                    // The entry takes its sub-palette index from the brand palette's color
                    // indexes, the same key the contains check used.
                    ColorPickerStore.Entry newResult = new ColorPickerStore.Entry.Builder().setBeautyMode(CameraFaceContourPanel.this.getBeautyMode()).setPaletteGuid(editData.getPaletteGuid()).setPatternGuid(editData.getPatternGuid()).setColors(resultColors.build()).setSubPaletteIndex(CameraFaceContourPanel.this.skuUnit.getBrandPalette().getColorIndexes()).build();

                    ColorPickerStore.getInstance().save(newResult);
                }
            }

            // The Completable that is returned performs the save. The selected palette primitive
            // is mutated synchronously while it is built.
            io.reactivex.Completable applyPreview() {
                // A dirty palette item is refreshed before its colors are read, so the preview is
                // built from the adapter's current state.
                if (CameraFaceContourPanel.this.paletteAdapter.isDirty(CameraFaceContourPanel.this.paletteAdapter.getSelectedPosition())) {
                    CameraFaceContourPanel.this.paletteAdapter.notifyItemChanged(CameraFaceContourPanel.this.paletteAdapter.getSelectedPosition());
                }

                // The picker's colors come in picker order, which matches the order of the
                // selected palette's color index list.
                List<ColorPrimitive> colors = CameraFaceContourPanel.this.colorPicker.getColors();

                List<Integer> positions = CameraFaceContourPanel.this.skuUnit.getSelectedPalette().getColorIndexList();
                PalettePrimitive palettePrimitive = (PalettePrimitive) ((ColorAdapter.ColorItem) CameraFaceContourPanel.this.getPaletteAdapter().getSelectedItem()).getPalette().getPrimitive();
                YMKPrimitiveData.PatternPrimitive patternPrimitive = (YMKPrimitiveData.PatternPrimitive) ((CommonPanelItems.PatternItem) CameraFaceContourPanel.this.getPatternAdapter().getSelectedItem()).getPattern().getData();

                // With color indexes, only the picker's selected color replaces its mapped slot in
                // the full palette, and the other slots keep their original colors. The
                // intensities list follows the picker order. Without indexes, the picker colors
                // replace the palette outright.
                if (!CollectionUtils.isEmpty(positions)) {
                    // For example, palette colors [A, B, C, D], positions [1, 3] and picker index
                    // 1 holding X give [A, B, C, X]. The picker index must be valid for both
                    // positions and colors.
                    List<ColorPrimitive> newPrimitives = new ArrayList<>(PanelDataCenter.<ColorPrimitive>getColors(palettePrimitive));
                    int pickerPos = CameraFaceContourPanel.this.colorPicker.getSelectedIndex();
                    newPrimitives.set(positions.get(pickerPos), colors.get(pickerPos));

                    // The selected adapter item's primitive object is changed in place, so later
                    // readers of that item's primitive see the new colors and indexes.
                    palettePrimitive.setColors(newPrimitives);
                    palettePrimitive.setColorIndexes(positions);

                    List<Integer> order = new ArrayList<>();

                    for (ColorPrimitive colorPrimitive : colors) {
                        // The intensities list has one entry per picker color, not per palette
                        // slot.
                        order.add(colorPrimitive.getIntensity());
                    }
                    palettePrimitive.setIntensities(order);
                } else {
                    palettePrimitive.setColors(colors);
                }

                // The edited palette and pattern primitives are handed to PanelDataCenter to be
                // saved for this beauty mode.
                return PanelDataCenter.saveCustomColorSetting(palettePrimitive, patternPrimitive, EffectManager.getInstance(), CameraFaceContourPanel.this.getBeautyMode());
            }

            private ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyInput(FaceContourEffect input) {
                // resolveColors depends on the adapter selection, so the same input can give
                // different colors after the selection changes.
                List<ColorPrimitive> colors = CameraFaceContourPanel.this.resolveColors(input);

                // resolveColors returns an empty list for a null input, so null arrives here only
                // if a spec holds null colors. In that case the effect is cleared and the future
                // fails.
                if (colors == null) {
                    // The camera effect is cleared before the failed future is returned, so the
                    // feed never keeps an input whose colors could not be read.
                    clearEffect(makeupCamera, getBeautyMode());
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                // The picker shows the input's colors before the camera applies the input.
                CameraFaceContourPanel.this.setColorPickerColors(colors);

                // Apply the effect to the Camera feed
                ApplyEffectCtrl.Builder builder = CameraFaceContourPanel.this.makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode(CameraFaceContourPanel.this.getBeautyMode()).setPanelHidden(CameraFaceContourPanel.this.isPanelHidden()).setFaceContour(input);

                // The effect is saved before the camera applies it, so EffectManager-based readers
                // such as currentColors see the new input.
                PanelDataCenter.saveEffectParams(CameraFaceContourPanel.this.getBeautyMode(), input);

                ApplyEffectCtrl.ApplyEffectInput applyEffectInput = builder.build();
                // The returned future completes when ApplyEffectCtrl finishes applying.
                // runApplyTask in the callers receives it.
                return CameraFaceContourPanel.this.makeupCamera.getApplyEffectCtrl().applyEffect(applyEffectInput);
            }
        });

        colorPicker.setSeekBars(this.primarySeekBar, this.secondarySeekBar);
        // initialize runs last, after the presenter and both seek bars are in place.
        colorPicker.initialize();
    }

    @Override
    protected void openColorPicker() {
        // The edit data is dereferenced without a null check, so a face contour editor must exist
        // for this sub-type before the picker is opened.
        DataEditCenter.DataEditor skuTryOutData = getEditCenterData();
        // EditViewActivity receives the editor's SKU GUID and type, its palette and pattern GUIDs,
        // and the SKU unit's selected sub-palette index as extras.
        startActivity(new Intent(getContext(), EditViewActivity.class)
                .putExtra("COLOR_PICKER_SKU_ID", skuTryOutData.getSkuMetadata().getGuid())
                .putExtra("COLOR_PICKER_SKU_TYPE", skuTryOutData.getSkuMetadata().getType())
                .putExtra("COLOR_PICKER_PALETTE_ID", skuTryOutData.getPaletteGuid())
                .putExtra("COLOR_PICKER_PATTERN_ID", skuTryOutData.getPatternGuid())
                .putExtra("COLOR_PICKER_SUB_PALETTE_INDEX", skuUnit.getSelectedPalette().getSubPaletteIndex())
        );
    }

    @Override
    protected void onPanelHidden() {
        super.onPanelHidden();

        // Hiding the panel disables the picker. Only setColorPickerColors with a non-empty list
        // enables it again.
        colorPicker.setControlsEnabled(false);
    }

    @Override
    protected void applyColors() {
        // Only SKU mode feeds the picker here. The feature flag selects the sub-palette-aware way
        // of picking colors.
        if (paletteAdapter.isSkuMode()) {
            setColorPickerColors(FeatureFlags2.Feature.isEnabled() ? getPickerColorsBySubPalette(skuUnit, this.getBeautyMode(), paletteAdapter) : getPickerColors(skuUnit, this.getBeautyMode(), paletteAdapter));
        }
    }

    /**
     * An empty or null list hides the picker. Otherwise the selected index is clamped to 0 when
     * the new list is shorter than that index.
     */
    private void setColorPickerColors(List<ColorPrimitive> colorPrimitives) {
        if (!CollectionUtils.isEmpty(colorPrimitives)) {
            this.colorPicker.setColors(colorPrimitives);

            // For example, with index 2 selected and a new list of 2 colors, the selection moves
            // to 0. With 3 or more colors it stays at 2.
            if (colorPicker.getSelectedIndex() >= colorPrimitives.size()) {
                colorPicker.setSelectedIndex(0);
            }

            this.colorPicker.setControlsEnabled(true);
        } else {
            this.colorPicker.setControlsEnabled(false);
        }
    }

    @Override
    void onSkuChanged(SkuMetadata skuMetadata) {
        // The picker is keyed to the new SKU's GUID so that later saves go under that SKU.
        colorPicker.setSkuId(skuMetadata.getGuid());
    }

    private List<ColorPrimitive> currentColors() {
        // The picker always reflects the effect stored in EffectManager, filtered through the
        // current adapter selection by resolveColors. It is empty when no effect is stored.
        FaceContourEffect input = (FaceContourEffect) EffectManager.getInstance().getEffect(getBeautyMode());

        return resolveColors(input);
    }

    /**
     * When a palette (position > 0) and a pattern are both selected, only specs whose palette and
     * pattern GUIDs both match that selection contribute their chosen color. The list is highlight
     * first, then contour, so it holds 0, 1 or 2 entries. With no such selection, the whole color
     * list of the panel's sub-type spec is returned.
     */
    private List<ColorPrimitive> resolveColors(FaceContourEffect input) {
        // This list is only filled in the selection branch. The other branch replaces it.
        List<ColorPrimitive> colors = new ArrayList<>();
        if (input == null) {
            return Collections.emptyList();
        }
        // Position 0 is excluded here, as in getPatternSelection, which only treats a position
        // above 0 as a selected palette.
        if (paletteAdapter.getSelectedPosition() > 0 && patternAdapter.getSelectedPosition() >= 0) {
            SkuUnit.Palette palette = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette();
            SkuUnit.Pattern2 pattern = ((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem()).getPattern();

            FaceContourEffect.Spec spec1 = input.getHighlight();
            FaceContourEffect.Spec spec2 = input.getContour();

            if (spec1 != null && !TextUtils.isEmpty(spec1.getPaletteGuid()) && !TextUtils.isEmpty(spec1.getPatternGuid()) && spec1.getPaletteGuid().equals(palette.getGuid()) && spec1.getPatternGuid().equals(pattern.getGuid())) {
                // A matching spec's colorIndex must lie within its color list. For example, a
                // highlight spec with index 2 and a contour spec with index 3 give [highlight[2],
                // contour[3]].
                colors.add(spec1.getColors().get(spec1.getColorIndex()));
            }
            if (spec2 != null && !TextUtils.isEmpty(spec2.getPaletteGuid()) && !TextUtils.isEmpty(spec2.getPatternGuid()) && spec2.getPaletteGuid().equals(palette.getGuid()) && spec2.getPatternGuid().equals(pattern.getGuid())) {
                colors.add(spec2.getColors().get(spec2.getColorIndex()));
            }
        } else {
            FaceContourEffect.Spec spec;
            if (getFeatureSubType() == ItemSubType.HIGHLIGHT) {
                spec = input.getHighlight();
            } else {
                spec = input.getContour();
            }
            // The spec's getColors result is returned as it is, and an empty list when the spec is
            // null.
            colors = spec != null ? spec.getColors() : Collections.emptyList();
        }
        return colors;
    }

    /**
     * The primary bar shows the highlight and the secondary bar shows the contour. For
     * HIGHLIGHT_CONTOUR, both specs must be non-empty and the contour reads color slot 1. A single
     * CONTOUR reads slot 0. Nothing changes when the adapter has no selection.
     */
    public static void setSeekBarValues(ColorAdapter<?, ?> colorAdapter, SeekBarUnit seekBarUnit, SeekBarUnit seekBarUnit2, ItemSubType itemSubType, FaceContourEffect.Spec spec1, FaceContourEffect.Spec spec2) {
        // A null adapter or a selected position of -1 leaves both bars untouched.
        if (colorAdapter == null || colorAdapter.getSelectedPosition() <= -1) {
            return;
        }

        // For HIGHLIGHT_CONTOUR with only one usable spec, the else branch matches neither
        // HIGHLIGHT nor CONTOUR, so neither bar changes.
        if (itemSubType == ItemSubType.HIGHLIGHT_CONTOUR && !isEmptySpec(spec1) && !isEmptySpec(spec2)) {
            seekBarUnit.setProgress(getPositionValue(spec1, spec1.getColors(), 0));
            // The contour reads slot 1 only when its colorIndex is negative. A non-negative
            // colorIndex is used as it is.
            seekBarUnit2.setProgress(getPositionValue(spec2, spec2.getColors(), 1));

        } else {
            if (itemSubType == ItemSubType.HIGHLIGHT && !isEmptySpec(spec1)) {
                seekBarUnit.setProgress(getPositionValue(spec1, spec1.getColors(), 0));
            } else if (itemSubType == ItemSubType.CONTOUR && !isEmptySpec(spec2)) {
                // A lone CONTOUR drives the secondary bar and falls back to slot 0, because its
                // color list holds only the contour colors.
                seekBarUnit2.setProgress(getPositionValue(spec2, spec2.getColors(), 0));
            }
        }
    }

    /**
     * A negative color index falls back to defaultPosition. An empty list or an index beyond the
     * list yields an intensity of 50.
     */
    public static int getPositionValue(FaceContourEffect.Spec spec, List<ColorPrimitive> colors, int defaultPosition) {
        if (!CollectionUtils.isEmpty(colors)) {
            // For example, colorIndex -1 with default 1 and 3 colors gives colors[1]'s intensity.
            // colorIndex 4 with 3 colors gives 50.
            int position = spec.getColorIndex() >= 0 ? spec.getColorIndex() : defaultPosition;
            return position < colors.size() ? colors.get(position).getIntensity() : 50;
        } else {
            return 50;
        }
    }

    /**
     * Two specs are the same when both have a palette GUID and the specs share both palette and
     * pattern GUIDs.
     */
    public static boolean isSameEffect(FaceContourEffect.Spec spec1, FaceContourEffect.Spec spec2) {
        // This is a plain alias of isSameSpec.
        return isSameSpec(spec1, spec2);
    }

    public static void updateSeekBars(ColorAdapter<?, ?> colorAdapter, SeekBarUnit highlightSeekBar, SeekBarUnit contourSeekBar, ItemSubType itemSubType, FaceContourEffect.Spec highlight, FaceContourEffect.Spec contour) {
        // This is a plain alias of setSeekBarValues. updateSeekBars(FaceContourEffect) below is
        // the instance variant.
        setSeekBarValues(colorAdapter, highlightSeekBar, contourSeekBar, itemSubType, highlight, contour);
    }

    public static void applyIntensity(int highlightValue, int contourValue, LiveCameraView makeupCamera) {
        // This forwards both values unchanged, so a negative value still skips its channel.
        applyContourProgress(highlightValue, contourValue, makeupCamera);
    }

    public static void applySeekBarValues(int highlightValue, int contourValue, LiveCameraView makeupCamera) {
        // This is identical to applyIntensity, and both forward to applyContourProgress.
        applyContourProgress(highlightValue, contourValue, makeupCamera);
    }

    public static FaceContourEffect createEffectParams(SkuUnit skuUnit, String paletteId, String patternId, List<List<ColorPrimitive>> modifiedColorList, List<Integer> colorIndexList) {
        // This reads the live effect, so the result depends on what EffectManager holds at the
        // time of the call.
        return buildFaceContourInput(skuUnit, paletteId, patternId, modifiedColorList, colorIndexList);
    }

    public static FaceContourEffect createEffectSettings(SkuUnit skuUnit, String paletteId, String patternId, List<List<ColorPrimitive>> modifiedColorList, List<Integer> colorIndexList) {
        // This is identical to createEffectParams.
        return buildFaceContourInput(skuUnit, paletteId, patternId, modifiedColorList, colorIndexList);
    }

    public static boolean isSameSpec(FaceContourEffect.Spec spec1, FaceContourEffect.Spec spec2) {
        // The emptiness checks come first, so equals is only reached when both palette GUIDs are
        // present.
        return !isEmptySpec(spec2) && !isEmptySpec(spec1) && spec2.getPaletteGuid().equals(spec1.getPaletteGuid()) && spec2.getPatternGuid().equals(spec1.getPatternGuid());

    }

    /**
     * A spec counts as empty when it is null or has no palette GUID. The pattern GUID is not
     * checked.
     */
    private static boolean isEmptySpec(FaceContourEffect.Spec spec) {
        if (spec == null) {
            return true;
        }
        // Both null and empty palette GUIDs count as empty.
        return android.text.TextUtils.isEmpty(spec.getPaletteGuid());
    }

    private void refreshSeekBars() {
        // Without a live effect, the bars keep their current values and the palette list is not
        // scrolled.
        FaceContourEffect input = (FaceContourEffect) EffectManager.getInstance().getEffect(getBeautyMode());
        if (input != null) {
            // The sub-type comes from the SKU unit, not from getFeatureSubType, so a
            // HIGHLIGHT_CONTOUR SKU sets both bars.
            CameraFaceContourPanel.setSeekBarValues(paletteAdapter, primarySeekBar, secondarySeekBar, FaceContourPanel.getSubType(skuUnit), input.getHighlight(), input.getContour());
            scrollToSelectedPalette();
        }
    }

    @Override
    protected void updateMenu(boolean showMedia) {
        // This only delegates and adds no behavior of its own.
        super.updateMenu(showMedia);
    }

    @Override
    protected void resetPanelState() {
        // The base state is reset first, then the SKU unit resets both bars, and the series and
        // match flags are cleared last.
        super.resetPanelState();
        skuUnit.resetSeekBars(primarySeekBar, secondarySeekBar);

        seriesChanged = false;
        noMatchingSku = false;
    }

    @Override
    io.reactivex.Completable initPanelRecyclers() {
        // Recycler setup is the same as prepareAsync.
        return prepareAsync();
    }

    // 初始化paletteAdapter和patternAdapter
    @Override
    io.reactivex.Completable prepareAsync() {
        // The recyclers and palette list are set up synchronously. Only the pattern list is async,
        // and the returned Completable follows it.
        setupRecyclerViews();
        initPaletteRecyclerView();

        return initPatternRecyclerView()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnComplete(() -> {
                    // This runs on the main thread after the patterns load. It scrolls, clears the
                    // SKU selection outside SKU mode, and then refreshes the bars from the live
                    // effect.
                    scrollToSelectedPalette();
                    if (!paletteAdapter.isSkuMode()) {
                        skuUnit.resetSelection();
                    }
                    refreshSeekBars();
                });
    }

    @Override
    public void refreshOnResume() {
        super.refreshOnResume();

        // The live effect is dropped on resume, so the panel starts without a face contour preview
        // and with its seek bars hidden.
        EffectManager.getInstance().setEffect(getBeautyMode(), (Object) null);
        // The bars are hidden after the effect is dropped, so they do not show stale values.
        hideSeekBars();
    }

    @Override
    protected List<SkuUnit.Pattern2> getPatternList() {
        // In SKU mode the SKU unit and the palette adapter can disagree, and that must be
        // reconciled before patterns are listed.
        if (paletteAdapter.isSkuMode()) {
            // When the adapter's selected palette differs from the SKU unit's (by GUID or
            // sub-palette index), the SKU unit is updated on the main thread to that palette and
            // its first pattern. The method still returns the adapter's pattern list at once.
            if (paletteAdapter.getSelectedItem() == null || !Checks.isEqual(skuUnit.getBrandPalette().getId(), ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getId()) || !Checks.isEqual(skuUnit.getBrandPalette().getColorIndexes(), ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getColorIndexes())) {

                // The adapter's patterns are read here on the calling thread, before the
                // main-thread update is posted.
                final List<SkuUnit.Pattern2> skuPatterns = paletteAdapter.getPatterns(skuUnit);

                // The returned subscription is not kept, so this update cannot be cancelled. It
                // runs after this method has returned.
                io.reactivex.Completable.fromRunnable((Runnable) () -> applyPaletteAndPattern(skuPatterns)).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe();
            } else {
                // When palette id and color indexes agree, the SKU unit's own pattern list is
                // returned.
                return skuUnit.getPatterns();
            }
        }

        // Non-SKU mode and the mismatch case both end up returning the adapter's pattern list.
        return paletteAdapter.getPatterns(skuUnit);
    }

    private void applyPaletteAndPattern(List<SkuUnit.Pattern2> patterns) {
        // The selection may have been cleared between posting and running, so it is checked again
        // here.
        if (paletteAdapter.getSelectedItem() == null) {
            return;
        }
        skuUnit.setSelectedPalette(((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
        // The pattern list must not be empty, because its first entry becomes the selected
        // pattern.
        skuUnit.setSelectedPattern(patterns.get(0));
    }

    private void scrollToSelectedPalette() {
        // Guards the calls from prepareAsync, refreshSeekBars and updateSeekBars made before the
        // adapter exists.
        if (paletteAdapter == null) {
            return;
        }

        int selection = paletteAdapter.getSelectedPosition();

        // A face contour SKU palette selects a pair: the tapped item plus its paired item. If no
        // distinct partner is found, the next position is used. The list scrolls to the later of
        // the two positions so that both stay in view.
        if (selection > 0 && paletteAdapter instanceof CameraPaletteAdapter.FaceContourSkuPaletteAdapter) {
            List<Integer> scrollPositions = new ArrayList<>();
            scrollPositions.add(selection);

            ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) paletteAdapter.getItem3(selection);
            int position = ((CameraPaletteAdapter.FaceContourSkuPaletteAdapter) paletteAdapter).findPairedPosition(colorItem.getGuid());

            // For example, selection 3 with partner 4 gives [3, 4] and scrolls to 4. A partner
            // equal to 3 also gives [3, 4]. Partner 2 gives [3, 2] and scrolls to 3.
            scrollPositions.add(position == selection ? selection + 1 : position);

            // Both positions of the pair are marked selected in the adapter, not just the tapped
            // one.
            paletteAdapter.setSelectedPositions(scrollPositions);

            int maxPos = Math.max(scrollPositions.get(0), scrollPositions.get(1));
            RecyclerViewScrollHelper.scrollToPosition(getPaletteRecycler(), maxPos);
        }
    }

    @Override
    protected int findPaletteIndex() {

        // After a series change, position 1 is selected when the SKU unit's palette is present
        // (its position is not 0), and otherwise position 0.
        if (seriesChanged) {
            return paletteAdapter.indexOf(skuUnit.getBrandPalette()) != 0 ? 1 : 0;
        }

        if (noMatchingSku) {
            return -1;
        }

        boolean isMatchSelection = false;

        // This reads BeautyMode.FACE_CONTOUR directly, the same key getBeautyMode returns here.
        FaceContourEffect input = (FaceContourEffect) EffectManager.getInstance().getEffect(BeautyMode.FACE_CONTOUR);

        // With no live effect, or one without any spec, the SKU unit's palette is selected
        // directly.
        if (input == null || (input.getContour() == null && input.getHighlight() == null)) {
            return paletteAdapter.indexOf(skuUnit.getBrandPalette());
        }

        // The selected palette matches when both specs share palette and pattern (and the palette
        // is not DEFAULT), when it has a single color, or when a single-index palette's pattern at
        // this sub-type's position equals the spec's pattern.
        if (CameraFaceContourPanel.isSameSpec(input.getHighlight(), input.getContour()) && skuUnit.getSelectedPalette() != SkuUnit.Palette.DEFAULT) {
            isMatchSelection = true;
        } else if (((PalettePrimitive) skuUnit.getSelectedPalette().getPrimitive()).getColorCount() == 1) {
            isMatchSelection = true;
        } else if (skuUnit.getSelectedPalette().getColorIndexList().size() == 1) {
            int position = getFeatureSubType() == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT.getValue() : TemplateConsts.PatternPosition.CONTOUR.getValue();
            // The pattern at this sub-type's position is looked up by palette GUID and sub-palette
            // index. Only the first GUID returned is compared below.
            List<String> patternIds = (List<String>) PanelDataCenter.getPatternGuids(skuUnit.getSelectedPalette().getGuid(), skuUnit.getSelectedPalette().getSubPaletteIndex(), Collections.singletonList(position), null);

            FaceContourEffect.Spec spec = getFeatureSubType() == ItemSubType.HIGHLIGHT ? input.getHighlight() : input.getContour();
            // For example, a contour spec whose pattern GUID equals the first GUID for the CONTOUR
            // position counts as a match.
            if (spec != null && !CollectionUtils.isEmpty(patternIds) && patternIds.get(0).equals(spec.getPatternGuid())) {
                isMatchSelection = true;
            }
        }

        if (isMatchSelection) {
            // The current effect matches the selected palette, select it
            return paletteAdapter.indexOf(skuUnit.getBrandPalette());
        }

        // There is no matched SKU, deselect it
        noMatchingSku = true;
        // The flag is set before the deselect, so indexOfPattern and later palette lookups return
        // -1 until resetPanelState.
        skuUnit.deselect(false, SkuUnit.ActionCallback.EMPTY);
        return -1;
    }

    @Override
    protected int indexOfPattern() {

        if (seriesChanged) {
            // After a series change, the first pattern is chosen only when a palette beyond
            // position 0 is selected.
            return paletteAdapter.getSelectedPosition() > 0 ? 0 : -1;
        }

        if (noMatchingSku) {
            return -1;
        }

        // Position 0 is excluded, matching resolveColors and the series branch above.
        if (paletteAdapter.getSelectedPosition() > 0) {
            // If palette has been selected
            // (the unit's pattern when the palette lists it, else, as in the editor's panel, the
            // palette's first, which the unit takes: its mask names the sub-type)
            int index = patternAdapter.indexOfItem((SkuUnit.Pattern2) skuUnit.getBrandPattern());
            if (index == -1 && patternAdapter.getItemCount() > 0) {
                // The SKU unit is switched to the adapter's first pattern, so the unit and the
                // adapter agree again.
                skuUnit.selectPattern(patternAdapter.getItem3(0).getPattern());
                index = 0;
            }
            return index;
        }

        // With no palette beyond position 0, no pattern is selected.
        return -1;
    }

    @Override
    protected void registerPaletteTriggers() {
        // Enum ordinals serve as view-type keys. Palette and sub-palette items share one listener,
        // and the NONE item gets its own.
        HolderTypeFactory.OnTriggerListener paletteTrigger = event -> onPaletteTrigger(event);

        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.FaceContourSkuPaletteAdapter.ViewType.PALETTE.ordinal(), paletteTrigger);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.FaceContourSkuPaletteAdapter.ViewType.SUB_PALETTE.ordinal(), paletteTrigger);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), event -> onNoneTrigger(event));
    }

    private boolean onPaletteTrigger(HolderTypeFactory.TriggerEvent event) {
        // Taps on the item that is already selected (once it is the live palette; the other
        // sub-type's does not count), or taps made while the panel animates, are consumed without
        // doing anything.
        if (event.getPosition() == paletteAdapter.getSelectedPosition() && ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getGuid().equals(EffectManager.getInstance().getPaletteGuid(getBeautyMode()))) {
            return true;
        }

        // Taps during the panel animation are consumed, so the selection is not changed halfway
        // through.
        if (isPanelAnimating()) {
            return true;
        }
        // The tapped palette is the panel's selection now, whatever the live effect held.
        noMatchingSku = false;
        // The change is marked before onPaletteSelected runs, so the selection handling sees it.
        markSelectionChanged();

        onPaletteSelected(event.getPosition());

        return true;
    }

    private boolean onNoneTrigger(HolderTypeFactory.TriggerEvent event) {
        // Tapping NONE while it is already selected does nothing.
        if (event.getPosition() == paletteAdapter.getSelectedPosition()) {
            return true;
        }

        if (isPanelAnimating()) {
            return true;
        }
        markSelectionChanged();

        // The NONE position is selected first. The stored effect and the camera effect are then
        // both cleared, and an empty control message is sent.
        selectPaletteIndexAndRefresh(event.getPosition());

        // Reset preview settings
        EffectManager.getInstance().setEffect(BeautyMode.FACE_CONTOUR, (Object) null);
        clearEffect(makeupCamera, getBeautyMode());
        sendControlMessage("", "", "");

        return true;
    }

    private void initSeekBars() {
        // Each bar is bound to the panel's view, which must exist when initSeekBars runs.
        primarySeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.debug("CameraFaceContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);

                // Only user moves apply. Programmatic setProgress calls from setSeekBarValues or
                // resetSeekBars do not re-apply the effect.
                if (fromUser) {
                    // -1 leaves the other channel unchanged. applyContourProgress only updates a
                    // channel whose value is 0 or more.
                    CameraFaceContourPanel.applyContourProgress(progress, -1, CameraFaceContourPanel.this.makeupCamera);
                }
            }
        };
        // The first bar is titled for highlight.
        primarySeekBar.setTitle(R.string.beautifier_face_highlight);

        secondarySeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.debug("CameraFaceContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);

                if (fromUser) {
                    CameraFaceContourPanel.applyContourProgress(-1, progress, CameraFaceContourPanel.this.makeupCamera);
                }
            }
        };
        // The second bar is titled for contour.
        secondarySeekBar.setTitle(R.string.beautifier_contour_face);
    }

    private void hideSeekBars() {
        // Both bars are set to GONE together, because the panel shows them as a pair.
        primarySeekBar.setVisibilityState(View.GONE);
        secondarySeekBar.setVisibilityState(View.GONE);
    }

    @Override
    protected void sendTryoutEvent(YMK1To1TryoutEvent.Operation operation) {
        // Ignore show media on/off operation
        if (super.showMediaButtonsOnly &&
                YMK1To1TryoutEvent.Operation.TRYOUT == operation &&
                (super.buttonHolder.isTeachingMode() && !super.buttonHolder.isTutorial() ||
                        !super.buttonHolder.isTeachingMode() && super.buttonHolder.isTutorial())) {
            // The event is skipped only in media-buttons-only mode, for a TRYOUT operation, when
            // exactly one of teaching mode and tutorial is on. The two || clauses form an
            // exclusive or.
            return;
        }

        // CONTOUR reports FaceContourPattern, and any other sub-type reports FaceHighlight.
        YMKFeatures.EventFeature feature = getFeatureSubType() == ItemSubType.CONTOUR ? YMKFeatures.EventFeature.FaceContourPattern : YMKFeatures.EventFeature.FaceHighlight;

        YMKTryoutEvent event = EventHelper.createTryoutEvent(feature, getEventPage(), buttonHolder, operation);

        // Both the highlight and the contour editors are attached, whichever sub-type the panel
        // shows.
        List<DataEditCenter.DataEditor> editors = Arrays.asList(EditDataHolder.getFaceContourData(ItemSubType.HIGHLIGHT), EditDataHolder.getFaceContourData(ItemSubType.CONTOUR));

        // The items from both editors are attached to the event before it is sent.
        YMKApplyBaseEvent.applyItems(feature, editors, event);
        event.send();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }

    @Override
    boolean isLiveSkuPending() {
        // Always true here, so live SKUs are always treated as pending.
        return true;
    }

    @Override
    boolean areItemsReady() {
        // Items are always treated as ready for this panel.
        return true;
    }

    @Override
    DataEditCenter.DataEditor getEditCenterData() {
        // The editor comes from EditDataHolder for this panel's sub-type. openColorPicker and
        // persistColors depend on it.
        return EditDataHolder.getFaceContourData(getFeatureSubType());
    }

    /**
     * The live specs' color lists are changed in place and then re-applied. A negative value skips
     * its channel, and a null spec is ignored. The contour defaults to slot 1 in a multi-color
     * list and to slot 0 in a single-color list. When there is no live effect, the intensity is
     * 50.
     */
    public static void applyContourProgress(int highlightValue, int contourValue, LiveCameraView makeupCamera) {
        // Read previous preview state
        FaceContourEffect input = (FaceContourEffect) EffectManager.getInstance().getEffect(BeautyMode.FACE_CONTOUR);
        // With no live effect both specs are null, and an empty effect with intensity 50 is still
        // saved and applied.
        FaceContourEffect.Spec highlightSpec = input == null ? null : input.getHighlight();
        FaceContourEffect.Spec contourSpec = input == null ? null : input.getContour();

        if (highlightSpec != null && highlightValue >= 0) {
            List<ColorPrimitive> highlightColors = highlightSpec.getColors();
            // For example, colorIndex -1 sets slot 0. colorIndex 2 sets slot 2, which must exist
            // in the list.
            highlightColors.get(highlightSpec.getColorIndex() >= 0 ? highlightSpec.getColorIndex() : 0).setIntensity(highlightValue);
            highlightSpec.setColors(highlightColors);
        }

        if (contourSpec != null && contourValue >= 0) {
            List<ColorPrimitive> contourColors = contourSpec.getColors();
            // For example, colorIndex -1 with 2 colors sets slot 1, and with 1 color it sets slot
            // 0. colorIndex 3 sets slot 3.
            contourColors.get(contourSpec.getColorIndex() >= 0 ? contourSpec.getColorIndex() : (contourColors.size() == 1 ? 0 : 1)).setIntensity(contourValue);
            contourSpec.setColors(contourColors);
        }

        // Build a new preview state
        FaceContourEffect newInput = new FaceContourEffect.Builder().setHighlight(highlightSpec).setContour(contourSpec).setIntensity(input != null ? input.getIntensity() : 50).build();

        // Apply it to the Camera feed
        ApplyEffectCtrl.Builder builder = makeupCamera.getCameraSession().getApplyEffectCtrl().newBuilder().setBeautyMode(BeautyMode.FACE_CONTOUR).setFaceContour(newInput);

        // The new effect is saved before it is applied, so readers of EffectManager see it at
        // once.
        PanelDataCenter.saveEffectParams(BeautyMode.FACE_CONTOUR, newInput);

        // The future from applyEffect is not kept, so completion and failure are not observed
        // here.
        makeupCamera.getCameraSession().getApplyEffectCtrl().applyEffect(builder.build());
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> createApplyConfiguration() {
        // When neither adapter has a selection, nothing is applied and the future is returned
        // already cancelled.
        if (patternAdapter.getSelectedPosition() == -1 && paletteAdapter.getSelectedPosition() == -1) {
            // Callers get a cancelled future, and the camera effect is left as it was.
            return Futures.immediateCancelledFuture();
        }

        // These defaults stay in place when only one adapter has a selection, which clears this
        // sub-type's spec.
        String paletteId = "", patternId = "";
        List<Integer> colorIndexList = Collections.emptyList();
        List<List<ColorPrimitive>> modifiedColorList = new ArrayList<>();

        // Only a full palette-plus-pattern selection fills the IDs. Otherwise the empty IDs make
        // buildFaceContourInput null out the spec for this sub-type.
        if (paletteAdapter.getSelectedPosition() != -1 && patternAdapter.getSelectedPosition() != -1) {
            patternId = ((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem()).getGuid();
            paletteId = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getGuid();
            List<ColorPrimitive> colorPrimitives = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getColors();
            // The color index list decides below whether colors merge with pattern colors or with
            // sub-palette colors.
            colorIndexList = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getColorIndexList();

            // Without color indexes, the adapter colors merge with the pattern colors. With
            // indexes, they merge only at those indexes into the sub-palette's colors.
            if (CollectionUtils.isEmpty(colorIndexList)) {
                // blockingGet holds the calling thread until the pattern colors load.
                List<ColorPrimitive> colors = (List<ColorPrimitive>) PanelDataCenter.getPatternColors(patternId, paletteId).blockingGet();
                modifiedColorList = FaceContourPanel.mergeColors(colorPrimitives, colors);
            } else {
                List<ColorPrimitive> originColors = (List<ColorPrimitive>) PanelDataCenter.getSubPaletteColors(patternId, paletteId, ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getSubPaletteIndex()).blockingGet();
                // For example, color indexes [2, 5] merge the adapter colors into the sub-palette
                // colors at those two slots.
                modifiedColorList = FaceContourPanel.mergeColorsAt(colorPrimitives, originColors, colorIndexList);
            }
        }

        // This reads the live effect, so the sub-type that is not being rebuilt keeps its current
        // spec.
        final FaceContourEffect input = buildFaceContourInput(skuUnit, paletteId, patternId, modifiedColorList, colorIndexList);
        // The seek bars are posted to the UI thread because this method may run off it.
        AppContext.runOnUiThread(() -> updateSeekBars(input));
        // An input with neither spec clears the camera effect instead of applying an empty one.
        if (input.getHighlight() == null && input.getContour() == null) {
            // The clear future is returned in place of an apply future, and the picker is not
            // refreshed.
            return clearEffect(makeupCamera, getBeautyMode());
        }

        ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode(getBeautyMode()).setSettings(input);

        // The effect is saved before it is applied, as in applyInput.
        PanelDataCenter.saveEffectParams(getBeautyMode(), input);
        ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> future = makeupCamera.getApplyEffectCtrl().applyEffect(builder.build());

        FutureUtils.addCallback(future, new FutureCallback2<ApplyEffectCtrl.ApplyEffectInput>() {
            @Override
            public void onSuccess(ApplyEffectCtrl.ApplyEffectInput result) {
                // The picker is refreshed only after the camera has applied the effect, because
                // currentColors reads the saved effect.
                setColorPickerColors(currentColors());
            }
        }, CallingThread.MAIN);
        // The caller receives the apply future. The picker refresh is attached to it as a
        // callback.
        return future;
    }

    private void updateSeekBars(FaceContourEffect input) {
        // The sub-type comes from the SKU unit, so a HIGHLIGHT_CONTOUR selection updates both
        // bars.
        setSeekBarValues(paletteAdapter, primarySeekBar, secondarySeekBar, FaceContourPanel.getSubType(skuUnit), input.getHighlight(), input.getContour());
        scrollToSelectedPalette();
    }

    /**
     * Only the spec for the current sub-type is rebuilt. The other spec is carried over from the
     * live effect. HIGHLIGHT_CONTOUR needs two entries in modifiedColorList and, when
     * colorIndexList is not empty, two entries there as well. An empty colorIndexList gives color
     * index 0 for the highlight and 1 for the contour.
     */
    public static FaceContourEffect buildFaceContourInput(SkuUnit skuUnit, String paletteId, String patternId, List<List<ColorPrimitive>> modifiedColorList, List<Integer> colorIndexList) {
        // The live effect supplies the spec that is not rebuilt and the intensity that is carried
        // over.
        FaceContourEffect previousInput = (FaceContourEffect) EffectManager.getInstance().getEffect(BeautyMode.FACE_CONTOUR);
        // Build new preview state
        FaceContourEffect.Spec spec1 = previousInput == null ? null : previousInput.getHighlight();
        FaceContourEffect.Spec spec2 = previousInput == null ? null : previousInput.getContour();
        ItemSubType itemSubType = FaceContourPanel.getSubType(skuUnit);
        // The selected pattern's primitive must carry SKU info, because its perfect flag goes into
        // every new spec.
        boolean isPerfectSku = ((YMKPrimitiveData.PatternPrimitive) skuUnit.getSelectedPattern().getPrimitive()).getSkuInfo().isPerfect();
        // Any other sub-type leaves both carried-over specs unchanged.
        switch (itemSubType) {
            case HIGHLIGHT:
                // An empty palette id removes the highlight spec. Otherwise the first merged list
                // and index become the new spec at position 0.
                if (TextUtils.isEmpty(paletteId))
                    spec1 = null;
                else
                    spec1 = new FaceContourEffect.Spec(patternId, paletteId, modifiedColorList.get(0), itemSubType, 0, CollectionUtils.isEmpty(colorIndexList) ? 0 : colorIndexList.get(0), isPerfectSku);
                break;
            case CONTOUR:
                // Even for contour, the first merged list and color index are used, at position 0.
                if (TextUtils.isEmpty(paletteId))
                    spec2 = null;
                else
                    spec2 = new FaceContourEffect.Spec(patternId, paletteId, modifiedColorList.get(0), itemSubType, 0, CollectionUtils.isEmpty(colorIndexList) ? 0 : colorIndexList.get(0), isPerfectSku);
                break;
            case HIGHLIGHT_CONTOUR:
                // Both specs share the same palette and pattern GUIDs. An empty palette id removes
                // both of them.
                if (TextUtils.isEmpty(paletteId)) {
                    spec1 = null;
                } else
                    spec1 = new FaceContourEffect.Spec(patternId, paletteId, modifiedColorList.get(0), itemSubType, 0, CollectionUtils.isEmpty(colorIndexList) ? 0 : colorIndexList.get(0), isPerfectSku);

                if (TextUtils.isEmpty(paletteId)) {
                    spec2 = null;
                } else
                    spec2 = new FaceContourEffect.Spec(patternId, paletteId, modifiedColorList.get(1), itemSubType, 1, CollectionUtils.isEmpty(colorIndexList) ? 1 : colorIndexList.get(1), isPerfectSku);
                break;
        }
        // The intensity is carried over from the live effect, or 50 when there is none.
        return new FaceContourEffect.Builder().setHighlight(spec1).setContour(spec2).setIntensity(previousInput != null ? previousInput.getIntensity() : 50).build();
    }
}
