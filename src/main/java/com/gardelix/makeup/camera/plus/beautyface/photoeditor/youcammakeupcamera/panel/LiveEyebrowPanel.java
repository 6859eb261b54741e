/*
 * Runs the live-camera eyebrow panel. The pattern and palette lists pick the eyebrow effect, and
 * two seek bars plus a color picker tune it. Each change is turned into an ApplyEffectInput and
 * sent to the camera's ApplyEffectCtrl. Two pieces of state are shared by most methods:
 * eyebrowValues holds the shape, four colors, gloss and opacity, and patternValues holds the
 * color/shape slider pair. createRefreshChain resets or restores this state when the pattern or
 * palette changes, and saveState refills it from the stored edit data. onActivityCreated must
 * build the seek bars before the picker, because the picker and every apply path read the bars.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.IntConverter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.rx.RxRunnables;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.EyebrowSetting;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Defines the live eyebrow panel.
 */
public class LiveEyebrowPanel extends CameraPatternPalettePanel
{
    /**
     * Its progress becomes the makeup color's intensity in createApplyConfiguration and the first
     * value of the stored THREE_D pair. The listener set in initSeekBars acts only on changes
     * flagged fromUser.
     */
    private SeekBarUnit colorSeekBar;
    /**
     * Its progress becomes the shape in EyebrowSetting and the second value of the stored THREE_D
     * pair. createRefreshChain and setEyebrowValues move it from code.
     */
    private SeekBarUnit shapeSeekBar;
    /**
     * Assigned in initColorPickerUnit. updateColors, hideColorPicker, syncColorPickerValues and
     * createApplyConfiguration all dereference it, so they need onActivityCreated to have run
     * first.
     */
    private ColorPickerUnit colorPicker;
    /**
     * Slider pair per pattern mode: first is the color bar value, second is the shape bar value.
     * Only THREE_D is read or written in this class. putPatternValues replaces only an existing
     * key, so writes are dropped until fillEyebrowValues (called from saveState) inserts THREE_D.
     * Until then getPatternValues returns null.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternValues = new EnumMap<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues>(EyebrowsPanel.PatternMode.class);

    /**
     * {@inheritDoc}
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> createApplyConfiguration()
    {
        // getSelectedPosition() returning -1 means no pattern is selected. The selection is cleared and the returned
        // future fails, so callers must handle the failure instead of reading an input.
        if (this.patternAdapter.getSelectedPosition() == -1)
        {
            clearEffect(makeupCamera, getBeautyMode());
            return Futures.immediateFailedFuture(new IllegalArgumentException("can't find valid pattern in the pattern list"));
        }

        // Only the pattern selection is checked above. The palette adapter's selected item is cast
        // to ColorItem directly, so a palette must already be selected when this runs. The palette
        // GUID and the pattern id are used as the effect's identifiers.
        final String colorId = ((ColorAdapter.ColorItem)this.paletteAdapter.getSelectedItem()).getPaletteGuid();
        final String patternId = ((CommonPanelItems.PatternItem)this.patternAdapter.getSelectedItem()).getPattern().getId();
        // createColorPrimitive builds one color from the SKU unit and the palette selection. A
        // null result takes the same path as the no-pattern case: the effect is cleared and a
        // failed future is returned.
        final YMKPrimitiveData.MakeupColor color = createColorPrimitive(this.skuUnit, getBeautyMode(), this.paletteAdapter);

        if (color == null)
        {
            clearEffect(makeupCamera, getBeautyMode());
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }
        // The color bar value replaces the primitive's intensity. For example, a bar at 60 applies
        // the color at intensity 60, whatever the palette stored.
        color.setIntensity(this.colorSeekBar.getProgress());

        // Every setting comes from eyebrowValues except the shape, which is read from the shape
        // bar. A user drag on the shape bar therefore takes effect even though eyebrowValues.shape
        // is not updated by that drag.
        final EyebrowSetting effectSettings = new EyebrowSetting.Builder()
                .setColorOne(this.eyebrowValues.colorOne)
                .setColorTwo(this.eyebrowValues.colorTwo)
                .setColorThree(this.eyebrowValues.colorThree)
                .setColorFour(this.eyebrowValues.colorFour)
                .setShape(this.shapeSeekBar.getProgress())
                .setGloss(this.eyebrowValues.gloss)
                .setOpacity(this.eyebrowValues.opacity)
                .build();

        final ApplyEffectCtrl.Builder builder = LiveEyebrowPanel.this.makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(patternId).setPaletteGuid(colorId)
                .setColors(Collections.singletonList(color))
                .setPanelHidden(LiveEyebrowPanel.this.isPanelHidden())
                .setSettings(effectSettings);
        // The first effect parameter is saved through PanelDataCenter before build(), so the
        // stored parameters match the input about to be applied.
        PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));
        final ApplyEffectCtrl.ApplyEffectInput input = builder.build();
        // The apply starts here, inside this method. The seek bar listeners call this method
        // without using the returned future, while onColorsChanged hands it to runApplyTask.
        final ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> result = LiveEyebrowPanel.this.makeupCamera.getApplyEffectCtrl().applyEffect(input);
        // The picker's colors are refreshed from the result only when the picker has applied no
        // colors of its own (consumePending() false): its own values must not be overwritten

        // by the applied color.
        if (!this.colorPicker.consumePending())
        {
            FutureUtils.addCallback(result, new FutureCallback2<ApplyEffectCtrl.ApplyEffectInput>()
            {
                @Override
                public void onSuccess(ApplyEffectCtrl.ApplyEffectInput input)
                {
                    // Runs on the main thread after a successful apply. updateColors pushes the
                    // single applied color into the picker and, when the list is non-empty,
                    // re-syncs the brow sliders.
                    LiveEyebrowPanel.this.updateColors(Collections.singletonList(color));
                }
            }, CallingThread.MAIN);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutId()
    {
        // The video camera and the photo camera use different layouts; both contain the two seek
        // bars that initSeekBars looks up.
        return LiveEyebrowPanel.this.makeupCamera.isVideoCam() ? R.layout.panel_unit_live_2gridview_video_seekbar : R.layout.panel_unit_live_2gridview_camera_seekbar;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CameraPatternAdapter createPatternAdapter(final RecyclerView recyclerView, final boolean enableManualAdjust)
    {
        return new CameraPatternAdapter.LiveEyebrowPatternAdapter(this, recyclerView, enableManualAdjust);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CameraPaletteAdapter createPaletteAdapter(final boolean enableManualAdjust)
    {
        return new CameraPaletteAdapter.LiveSwatchAdapter(getActivity(), enableManualAdjust);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void registerPatternTriggers()
    {
        // One listener is registered per view type ordinal: NONE, ORIGINAL and PATTERN. Each
        // returns true, so the tap counts as handled even when it is ignored. Tapping the item
        // already selected, or tapping while the panel animates, changes nothing.
        this.patternAdapter.setOnTriggerListener(
                CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.NONE.ordinal(),
                new HolderTypeFactory.OnTriggerListener()
                {
                    @Override
                    public boolean onTrigger(final HolderTypeFactory.TriggerEvent event)
                    {
                        if (event.getAdapterPosition() == LiveEyebrowPanel.this.patternAdapter.getSelectedPosition())
                        {
                            return true;
                        }
                        if (LiveEyebrowPanel.this.isPanelAnimating())
                        {
                            return true;
                        }
                        // The NONE path does not go through onPatternSelected. selectPattern
                        // clears the palette and the picker, then the effect is cleared and an
                        // empty control message is sent, so no eyebrow stays applied.
                        LiveMakeupPanel.onItemTriggered();
                        LiveEyebrowPanel.this.selectPattern(event.getAdapterPosition());
                        clearEffect(makeupCamera, getBeautyMode());
                        LiveEyebrowPanel.this.sendControlMessage("", "", "");
                        return true;
                    }
                }
        );
        this.patternAdapter.setOnTriggerListener(
                CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(),
                new HolderTypeFactory.OnTriggerListener()
                {
                    @Override
                    public boolean onTrigger(final HolderTypeFactory.TriggerEvent event)
                    {
                        if (event.getAdapterPosition() == LiveEyebrowPanel.this.patternAdapter.getSelectedPosition())
                        {
                            return true;
                        }
                        if (LiveEyebrowPanel.this.isPanelAnimating())
                        {
                            return true;
                        }
                        // ORIGINAL and PATTERN items both go through onPatternSelected, which
                        // keeps a palette selected and refreshes the slider values.
                        LiveMakeupPanel.onItemTriggered();
                        LiveEyebrowPanel.this.onPatternSelected(event.getAdapterPosition());
                        return true;
                    }
                }
        );
        this.patternAdapter.setOnTriggerListener(
                CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(),
                new HolderTypeFactory.OnTriggerListener()
                {
                    @Override
                    public boolean onTrigger(final HolderTypeFactory.TriggerEvent event)
                    {
                        if (event.getAdapterPosition() == LiveEyebrowPanel.this.patternAdapter.getSelectedPosition())
                        {
                            return true;
                        }
                        if (LiveEyebrowPanel.this.isPanelAnimating())
                        {
                            return true;
                        }
                        LiveMakeupPanel.onItemTriggered();
                        LiveEyebrowPanel.this.onPatternSelected(event.getAdapterPosition());

                        return true;
                    }
                }
        );
    }

    /**
     * Puts the panel into the no-pattern state. The pattern position is set, the palette selection
     * is cleared and the brand selection is reset. The color picker is then hidden, which also
     * disables its controls. Add-to-cart is re-enabled only when live SKU is on.
     */
    private void selectPattern(final int position)
    {
        this.patternAdapter.setSelectedPosition(position);
        this.paletteAdapter.clearSelection();

        this.updatePatternVisibility();
        this.updateExclusiveActionButton(false);

        this.skuUnit.resetBrandSelection();
        if (this.isLiveSkuEnabled) {
            this.updateAddToCartState(true);
        }
        this.hideColorPicker();

        if (VideoConsultationUtility.isVideoConsultation()) {
            final LiveEyebrowPanel self = this;
            // In video consultation the pattern list is loaded on YmkDatabase.queryScheduler and
            // passed to patternAdapter.queryItems. The subscription uses an empty observer, so
            // neither the result nor an error is handled here.
            io.reactivex.Single.fromCallable((Callable<List>) this::getPatternList).subscribeOn(YmkDatabase.queryScheduler)
                    .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, io.reactivex.SingleSource>) list -> {
                return self.applyPatternColors(list);
            })).subscribe(RxCallbacks.emptyObserver());
        }
    }

    private io.reactivex.SingleSource applyPatternColors(final List list) throws Exception{
        // Forwards the loaded list to the pattern adapter's query and returns its SingleSource for
        // the flatMap in selectPattern.
        return patternAdapter.queryItems(list);
    }

    @Override
    void registerPaletteTriggers()
    {
        // A single listener covers all palette items. As with patterns, the tap is consumed even
        // when it is ignored.
        this.paletteAdapter.setOnTriggerListener(
                new HolderTypeFactory.OnTriggerListener()
                {
                    @Override
                    public boolean onTrigger(final HolderTypeFactory.TriggerEvent event)
                    {
                        // The selected colour is tapped again only to apply it while no palette is live
                        // (the panel's first fill selects the unit's default without applying it).
                        if (event.getAdapterPosition() == LiveEyebrowPanel.this.paletteAdapter.getSelectedPosition() && EffectManager.getInstance().getPaletteGuid(getBeautyMode()) != null)
                        {
                            return true;
                        }
                        if (LiveEyebrowPanel.this.isPanelAnimating())
                        {
                            return true;
                        }

                        LiveMakeupPanel.onItemTriggered();
                        // onPaletteSelected updates the selection and then runs the refresh chain.
                        // Whether the slider values reset depends on whether this palette is
                        // already the applied one.
                        LiveEyebrowPanel.this.onPaletteSelected(event.getAdapterPosition());
                        return true;
                    }
                }
        );
    }

    @Override
    DataEditCenter.DataEditor getEditCenterData()
    {
        // The eyebrow edit data held by EditDataHolder is the same object that applyBrow,
        // fillEyebrowValues and the picker presenter read and write.
        return EditDataHolder.getEyeBrowData();
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EYE_BROW;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        // The superclass runs first so that getView() already returns the panel view when
        // initSeekBars looks up the bars.
        super.onActivityCreated(savedInstanceState);

        this.initSeekBars();
        // The picker is set up after the seek bars exist, because colorPicker.setSeekBars(...) binds to both
        // bars.
        initColorPickerUnit();
    }

    /**
     * Builds the presenter the picker calls back into, then creates the picker. The presenter
     * covers several flows: open (snapshot the selection), color and brow edits (reapply and
     * persist), apply, reset (restore stored colors), and compare (show the edit, then restore).
     */
    private void initColorPickerUnit() {
        final ColorPickerPresenter<YMKPrimitiveData.MakeupColor> listener = new ColorPickerPresenter<YMKPrimitiveData.MakeupColor>() {
            // Set by onCompareStart and reapplied by onCompareEnd. It stays null until a compare
            // starts while edit data exists, and in that case onCompareEnd does nothing.
            private DataEditCenter.EyeBrowItem savedEditData;

            @Override
            public void onColorsChanged(final List<YMKPrimitiveData.MakeupColor> makeupColors) {
                // The incoming list is not passed on. createApplyConfiguration rebuilds the whole
                // input from the adapters, bars and eyebrowValues, and runApplyTask runs it.
                runApplyTask(createApplyConfiguration());
            }

            @Override
            public io.reactivex.Completable applyBrow(final int colorOne, final int colorTwo, final int shape, final int gloss, final int opacity) {
                // Both GUIDs of the current edit must be non-empty. Otherwise the picker values
                // are dropped and an already completed Completable is returned.
                final DataEditCenter.EyeBrowItem editData = EditDataHolder.getEyeBrowData();
                if (TextUtils.isEmpty(editData.getPatternGuid()) || TextUtils.isEmpty(editData.getPaletteGuid())) {
                    return io.reactivex.Completable.complete();
                }

                // The picker's shape value goes to the bar unchanged. The two colors, gloss and
                // opacity are converted below; shape is not.
                shapeSeekBar.setProgress(shape);
                // colorThree and colorFour keep their previous values. Only the two colors, gloss
                // and opacity come from the picker, converted through IntConverter.fromSliderValue.
                eyebrowValues = new EyebrowValues(shape,
                        IntConverter.fromSliderValue(colorOne), IntConverter.fromSliderValue(colorTwo),
                        eyebrowValues.colorThree, eyebrowValues.colorFour,
                        IntConverter.fromSliderValue(gloss), IntConverter.fromSliderValue(opacity));

                // The edit data gets the same values as eyebrowValues, so later reads through
                // currentEditData, toLipstickData and savePaletteSelection see the picker's latest
                // brow settings.
                editData.setShape(eyebrowValues.shape);
                editData.setColorOne(eyebrowValues.colorOne);
                editData.setColorTwo(eyebrowValues.colorTwo);
                editData.setGloss(eyebrowValues.gloss);
                editData.setOpacity(eyebrowValues.opacity);
                // The values are persisted through saveLipstickData, keyed by the edit's pattern
                // GUID and palette GUID. The returned Completable goes back to the picker.
                return PanelDataCenter.saveLipstickData(
                        editData.getPatternGuid(), editData.getPaletteGuid(),
                        toLipstickData(editData));
            }

            // Maps the edit data onto createLipstickData's parameters: shape goes third, the mode
            // goes in as modeOne and opacity goes in as modeTwo.
            private YmkDatabaseQuery.LipstickResult.LipstickData toLipstickData(final DataEditCenter.EyeBrowItem editData) {
                return createLipstickData(
                        editData.getColorOne(), editData.getColorTwo(),
                        editData.getShape(), editData.getColorThree(), editData.getColorFour(),
                        editData.getMode(), editData.getGloss(), editData.getOpacity());
            }

            private YmkDatabaseQuery.LipstickResult.LipstickData createLipstickData(
                    final int colorOne, final int colorTwo,
                    final int shape, final int colorThree, final int colorFour,
                    final int modeOne, final int gloss, final int modeTwo) {
                // Eight numbers are written as decimal strings in this order: colorOne, colorTwo,
                // colorThree, colorFour, shape, modeOne, gloss, modeTwo. Every other position is
                // an empty string. For example, colorOne 35 is stored as "35".
                return new YmkDatabaseQuery.LipstickResult.LipstickData("",
                        "", "", "", "", String.valueOf(colorOne),
                        String.valueOf(colorTwo), String.valueOf(colorThree), String.valueOf(colorFour), String.valueOf(shape), String.valueOf(modeOne),
                        String.valueOf(gloss), String.valueOf(modeTwo), "");
            }

            @Override
            public io.reactivex.Completable onApply() {
                final SkuUnit.Palette palette = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette();
                // The palette is marked modified, keyed by its SKU GUID and palette id, before the
                // picker's colors are copied into the palette item and saved.
                ColorPickerHelper.getInstance().markModified(palette.getSkuGuid(), palette.getId());
                return buildSelectionCompletable();
            }

            @Override
            public void onOpen() {
                // The current selection is saved into ColorPickerStore when the picker opens, so a
                // later reset or compare finds an entry for this palette and pattern.
                savePaletteSelection();
            }

            @Override
            public void onEdited() {
                // Rebinds every palette row, so swatches changed by the picker redraw.
                paletteAdapter.notifyDataSetChanged();
            }

            @Override
            public void onReset() {
                // Reset needs a stored picker entry that has colors. When currentEditData finds
                // none, the method returns before marking anything.
                final DataEditCenter.EyeBrowItem editData = currentEditData().getEditData();
                if (editData == null || CollectionUtils.isEmpty(editData.getMakeupColors())) {
                    return;
                }

                final SkuUnit.Palette palette = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette();
                final SkuUnit.Pattern2 pattern = ((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem()).getPattern();
                final List<YMKPrimitiveData.MakeupColor> colors = editData.getMakeupColors();

                // The busy session stays open until the chain below ends. doFinally closes it on
                // success and on error alike.
                final BusySession busySession = createBusySession();
                ColorPickerHelper.getInstance().markReset(palette.getSkuGuid(), palette.getId());
                // Completable.defer builds each step only on subscription, and the second step
                // starts only after the first completes. applyColorsAndPersist marks the entry
                // pending before loadColorsCompletable reads the pending list, so the restored
                // colors are saved as custom colors. Store entries for the palette are removed
                // only when the whole chain succeeds.
                LiveEyebrowPanel.this.addDisposable(
                        io.reactivex.Completable.defer((Callable<CompletableSource>) () -> applyColorsCompletable(colors, editData, palette, pattern))
                        .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> loadColorsCompletable(palette)))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(busySession::close)
                        .subscribe(() -> deletePalette(palette), RxSchedulers.ERROR_CONSUMER)
                );
            }

            private CompletableSource applyColorsCompletable(final List<YMKPrimitiveData.MakeupColor> makeupColors, final DataEditCenter.EyeBrowItem editData, final SkuUnit.Palette palette, final SkuUnit.Pattern2 pattern) throws Exception {
                // When there are no colors to restore, the step completes at once and the loading
                // step still runs.
                if (CollectionUtils.isEmpty(makeupColors)) {
                    return io.reactivex.Completable.complete();
                }

                // The shape and the first two colors come from the stored edit data. The third and
                // fourth colors, gloss and opacity keep their current values.
                shapeSeekBar.setProgress(editData.getShape());
                eyebrowValues = new EyebrowValues(
                        editData.getShape(), editData.getColorOne(), editData.getColorTwo(),
                        eyebrowValues.colorThree, eyebrowValues.colorFour,
                        eyebrowValues.gloss, eyebrowValues.opacity);
                // This must run before buildSelectionCompletable, which reads
                // colorPicker.getColors() for the color bar intensity and for the palette item's
                // colors.
                updateColors(editData.getMakeupColors());
                // Once the custom color setting is saved, the reapply and the pending mark run on
                // the main thread.
                return buildSelectionCompletable().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> applyColorsAndPersist(makeupColors, palette, pattern)));
            }

            private void applyColorsAndPersist(final List<YMKPrimitiveData.MakeupColor> makeupColors, final SkuUnit.Palette palette, final SkuUnit.Pattern2 pattern) {
                onColorsChanged(makeupColors);
                // The pending mark is keyed by palette id and pattern id; loadColorsCompletable
                // reads it back by palette id.
                ColorPickerStore.getInstance().markPending(palette.getId(), pattern.getId());
            }

            private CompletableSource loadColorsCompletable(final SkuUnit.Palette palette) throws Exception {
                // Each pending entry for the palette becomes one saveCustomColors call.
                // flatMapCompletable completes when all of them complete, and at once when the
                // pending list is empty.
                return io.reactivex.Observable.fromIterable(ColorPickerStore.getInstance().getPending(palette.getId())).flatMapCompletable(entry -> toEditDataCompletable(entry));
            }

            private CompletableSource toEditDataCompletable(final ColorPickerStore.Entry entry) throws Exception {
                return PanelDataCenter.saveCustomColors(entry.getPaletteGuid(), entry.getPatternGuid(), PanelDataCenter.toColorPrimitives(entry.getColors()));
            }

            private void deletePalette(final SkuUnit.Palette palette) throws Exception {
                ColorPickerStore.getInstance().removeAll(palette.getId());
            }

            @Override
            public void onCompareStart() {
                // Compare needs a stored picker entry. With none, nothing is applied and
                // savedEditData is left as it was.
                final DataEditCenter.EyeBrowItem editData = currentEditData().getEditData();
                if (editData != null) {
                    // The current edit data is saved before the preview is applied, so onCompareEnd() can
                    // later reapply that earlier state.
                    savedEditData = EditDataHolder.getEyeBrowData();
                    LiveEyebrowPanel.this.runApplyTask(createApplyFuture(editData));
                }
            }

            @Override
            public void onCompareEnd() {
                final DataEditCenter.EyeBrowItem editData = savedEditData;
                if (editData != null) {
                    // Reapplies the edit data captured when the compare started. createApplyFuture
                    // also pushes it back into the picker.
                    LiveEyebrowPanel.this.runApplyTask(createApplyFuture(editData));
                }
            }

            @Override
            public void onClose() {
                // Closing the picker refreshes its state through the inherited refreshColorPicker.
                refreshColorPicker();
            }

            io.reactivex.Completable buildSelectionCompletable() {
                // The color bar takes the strength of the picker's currently selected color. This
                // assumes getSelectedIndex() is a valid index into getColors().
                colorSeekBar.setProgress(colorPicker.getColors().get(colorPicker.getSelectedIndex()).getIntensity());

                // The picker's colors are copied into the selected palette item, and only that row
                // is rebound.
                if (paletteAdapter.hasSelection()) {
                    ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).setColors(colorPicker.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                // The custom color setting is saved for the selected palette and pattern
                // primitives, with the EffectManager instance and the eyebrow beauty mode.
                return PanelDataCenter.saveCustomColorSetting(
                        (YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getData(),
                        (YMKPrimitiveData.PatternPrimitive) ((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem()).getPattern().getData(),
                        EffectManager.getInstance(),
                        getBeautyMode());
            }

            DataEditCenter.DataEditor currentEditData() {
                // The lookup key is the GUIDs of the adapters' current selections, so both
                // adapters must have a selected item.
                final YMKPrimitiveData.PalettePrimitive currentPalette = (YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getData();
                final YMKPrimitiveData.PatternPrimitive currentPattern = (YMKPrimitiveData.PatternPrimitive) ((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem()).getPattern().getData();

                final ColorPickerStore.Entry entry = ColorPickerStore.getInstance().get(currentPalette.getGuid(), currentPattern.getGuid());
                // With no stored picker entry an empty DataEditCenter.DataEditor is returned. Its edit data is
                // null, which onReset() and onCompareStart() treat as nothing to apply.
                if (entry == null) {
                    return new DataEditCenter.DataEditor();
                }

                // When the store entry exists but has no colors, the holder's edit data is
                // returned unchanged.
                final DataEditCenter.DataEditor dataEditor = EditDataHolder.getEyeBrowData();
                final YmkDatabaseQuery.LipstickResult.LipstickData data = entry.getLipstickData();
                final List<YMKPrimitiveData.MakeupColor> colors = ColorPickerStore.getInstance().getColors(currentPalette.getGuid(), currentPattern.getGuid());
                if (!CollectionUtils.isEmpty(colors)) {
                    final DataEditCenter.EyeBrowItem editData = dataEditor.getEditData();
                    editData.setMakeupColors(colors);
                    // The first stored color's getIntensity() value becomes the edit data's intensity. This
                    // needs the non-empty list that the check above ensures.
                    editData.setIntensity((float) colors.get(0).getIntensity());
                    // The brow fields come from the stored lipstick data in this mapping: colorOne
                    // and colorTwo directly, mode from getOpacity(), gloss from getGloss(), and
                    // opacity from getShapeIntensity(). The shape is not taken from the entry
                    // here.
                    editData.setColorOne(data.getColorOne());
                    editData.setColorTwo(data.getColorTwo());
                    editData.setMode(data.getOpacity());
                    editData.setGloss(data.getGloss());
                    editData.setOpacity(data.getShapeIntensity());
                    dataEditor.setEditData(editData);
                }
                return dataEditor;
            }

            void savePaletteSelection() {
                final DataEditCenter.EyeBrowItem editData = EditDataHolder.getEyeBrowData();
                // The store keeps one entry per palette and pattern pair. If one already exists,
                // opening the picker leaves it as is.
                if (ColorPickerStore.getInstance().contains(editData.getPaletteGuid(), editData.getPatternGuid())) {
                    return;
                }

                // getLatest searches by palette only, so colors edited on another pattern of the
                // same palette can be reused here.
                final ColorPickerStore.Entry entry = ColorPickerStore.getInstance().getLatest(editData.getPaletteGuid());
                final ImmutableList.Builder<YMKPrimitiveData.MakeupColor> builder = ImmutableList.builder();
                // The stored colors are reused only when their count matches the current edit's
                // colors. Otherwise the current colors are copied. Each copy gets its strength set
                // to the edit data's getGlobalIntensity() value.
                final List<YMKPrimitiveData.MakeupColor> colors = entry == null || (entry.getColors().size() != editData.getMakeupColors().size())? editData.getMakeupColors() : entry.<YMKPrimitiveData.MakeupColor>getColors();
                for (int i = 0; i < colors.size(); ++i) {
                    final YMKPrimitiveData.MakeupColor color = new YMKPrimitiveData.MakeupColor(colors.get(i));
                    // The float global intensity is cast to int, so 62.9 gives each color an
                    // intensity of 62. Each color is built new from the source color before its
                    // intensity is set.
                    color.setIntensity((int)editData.getGlobalIntensity());
                    builder.add(color);
                }

                // The entry is keyed by beauty mode, palette GUID and pattern GUID. It holds the
                // immutable color list and the lipstick data built from the current edit.
                final ColorPickerStore.Entry newEntry = new ColorPickerStore.Entry.Builder()
                        .setBeautyMode(getBeautyMode()).setPaletteGuid(editData.getPaletteGuid()).setPatternGuid(editData.getPatternGuid()).setColors(builder.build())
                        .setLipstickData(toLipstickData(editData))
                        .build();

                ColorPickerStore.getInstance().save(newEntry);

            }

            // Does the same as createApplyConfiguration, but takes the GUIDs, colors and brow
            // values from the given edit data instead of the adapters and bars.
            private ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> createApplyFuture(final DataEditCenter.EyeBrowItem editData) {
                final List<YMKPrimitiveData.MakeupColor> makeupColors = editData.getMakeupColors();
                // With no color list the effect is cleared and the future fails, matching the
                // failure paths of createApplyConfiguration.
                if (makeupColors == null) {
                    clearEffect(makeupCamera, getBeautyMode());
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                // The picker is updated before the apply, so its colors and sliders show the state
                // being previewed or restored.
                updateColorPicker(editData);
                final EyebrowSetting params = new EyebrowSetting.Builder()
                        .setColorOne(editData.getColorOne())
                        .setColorTwo(editData.getColorTwo())
                        .setShape(editData.getShape())
                        .setColorThree(editData.getColorThree()).setColorFour(editData.getColorFour())
                        .setGloss(editData.getGloss()).setOpacity(editData.getOpacity())
                        .build();
                final ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl().newBuilder()
                        .setBeautyMode(getBeautyMode()).setPatternGuid(editData.getPatternGuid()).setPaletteGuid(editData.getPaletteGuid()).setColors(makeupColors)
                        .setPanelHidden(isPanelHidden())
                        .setSettings(params);
                PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));
                final ApplyEffectCtrl.ApplyEffectInput input = builder.build();
                return makeupCamera.getApplyEffectCtrl().applyEffect(input);
            }
        };
        // The picker is created with the finished presenter. setSeekBars receives the shape bar
        // first and the color bar second.
        this.colorPicker = ColorPickerUnit.create(this, listener);
        this.colorPicker.setSeekBars(this.shapeSeekBar, this.colorSeekBar);
        this.colorPicker.showPhotoButton();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void hideColorPicker()
    {
        super.hideColorPicker();
        // The superclass hides the picker; its controls are also disabled, so no brow edit can
        // arrive while it is hidden.
        this.colorPicker.setControlsEnabled(false);
    }

    @Override
    protected void applyColors()
    {
        // The feature flag chooses the color source. updateColors then enables the picker when the
        // list has colors and disables it when the list is empty.
        updateColors(FeatureFlags2.MakeupColors.useNewApply() ? loadInitialColors(this.skuUnit, getBeautyMode(), this.paletteAdapter) : createColorPrimitiveLegacy(this.skuUnit, getBeautyMode(), this.paletteAdapter));
    }

    private void updateColorPicker(final DataEditCenter.EyeBrowItem editData) {
        updateColors(editData.getMakeupColors());
        // Does the reverse of applyBrow's conversion: four values go through
        // IntConverter.toSliderValue and the shape is passed raw. The argument order (colorOne,
        // colorTwo, shape, gloss, opacity) matches applyBrow's parameters.
        this.colorPicker.setBrowValues(IntConverter.toSliderValue(editData.getColorOne()), IntConverter.toSliderValue(editData.getColorTwo()), editData.getShape(), IntConverter.toSliderValue(editData.getGloss()), IntConverter.toSliderValue(editData.getOpacity()));
    }

    /** The menu is built by setting up the palette and pattern lists. */
    private io.reactivex.Completable prepareMenu() {
        // The Completable sets up the palette and pattern recyclers; updateMenu chains the refresh
        // after it.
        return initPanelRecyclers();
    }

    private void updateColors(final List<YMKPrimitiveData.MakeupColor> colors)
    {
        if (!CollectionUtils.isEmpty(colors)) {
            // The picker gets a read-only view, typed as ColorPrimitive, so it cannot change the
            // caller's list through it.
            this.colorPicker.setColors(Collections.<YMKPrimitiveData.ColorPrimitive>unmodifiableList(colors));

            this.colorPicker.setControlsEnabled(true);
            // The sync runs only after the controls are enabled. An empty list skips it and leaves
            // the brow sliders untouched.
            syncColorPickerValues();
        }
        else {
            this.colorPicker.setControlsEnabled(false);
        }
    }

    private void syncColorPickerValues()
    {
        // The picker is enabled from the current pattern's getThreeDInfo().isSupported() flag. Shape and shade values
        // are pushed to the picker only when it is enabled.
        final boolean enabled = ((YMKPrimitiveData.PatternPrimitive) this.skuUnit.getPattern().getData()).getThreeDInfo().isSupported();
        this.colorPicker.setBrowVisible(enabled);
        if (enabled)
        {
            // The shape is read from the bar, not from eyebrowValues.shape. The other four come
            // from eyebrowValues and are converted to slider range.
            final int shape = this.shapeSeekBar.getProgress();
            final int eyebrowLeftThickness = IntConverter.toSliderValue(this.eyebrowValues.colorOne);
            final int eyebrowRightThickness = IntConverter.toSliderValue(this.eyebrowValues.colorTwo);
            final int eyebrowLeftShade = IntConverter.toSliderValue(this.eyebrowValues.gloss);
            final int eyebrowRightShade = IntConverter.toSliderValue(this.eyebrowValues.opacity);
            this.colorPicker.setBrowValues(eyebrowLeftThickness, eyebrowRightThickness, shape, eyebrowLeftShade, eyebrowRightShade);

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void onSkuChanged(final SkuMetadata skuMetadata)
    {
        // Only the SKU id is passed on, for the picker's own use.
        this.colorPicker.setSkuId(skuMetadata.getSkuId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveState()
    {
        super.saveState();
        // The SKU unit receives the bars in (color, shape) order, the reverse of the order
        // setSeekBars gets in initColorPickerUnit.
        this.skuUnit.setSeekBars(this.colorSeekBar, this.shapeSeekBar);
        // Refills the THREE_D pair and, for a custom pattern, eyebrowValues from the stored edit,
        // so the next refresh chain can restore them.
        fillEyebrowValues(this.patternValues, this.eyebrowValues);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateMenu(final boolean init)
    {
        final LiveEyebrowPanel self = this;
        // The steps run in order: recyclers, then the refresh chain with reset on, then
        // onMenuUpdated on success. showPrevious is !init, so the first build applies the ORIGINAL
        // defaults and later builds restore the stored slider pair.
        addDisposable(prepareMenu().andThen(createRefreshChain(true, !init)).subscribe(() -> self.refreshPanelAsync(init), io.reactivex.internal.functions.Functions.ERROR_CONSUMER));
    }

    private void refreshPanelAsync(boolean init) throws Exception {
        // Forwards init unchanged to onMenuUpdated after the chain completes.
        this.onMenuUpdated(init);
    }

    /**
     * Update views after pattern is selected.
     * @param position position of selected pattern item in the adapter view
     */
    @Override
    public void onPatternSelected(final int position)
    {
        this.patternAdapter.setSelectedPosition(position);

        // The list scrolls so that the chosen pattern is centered.
        RecyclerViewScrollHelper.scrollAndCenterPosition(getPatternRecycler(), position);

        this.skuUnit.setBrandPattern(((CommonPanelItems.PatternItem) this.patternAdapter.getSelectedItem()).getPattern());
        // A palette is made selected when none is, so the brand palette and colors below can be
        // filled.
        this.ensurePaletteSelection();
        if (this.paletteAdapter.hasSelection())
        {
            final SkuUnit.Palette palette = ((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette();
            // The palette's colors go to the picker first; the brand palette is set after that.
            updateColors(palette.getColors());
            this.skuUnit.setBrandPalette(palette);
        }
        final LiveEyebrowPanel self = this;
        // Calling the chain with reset on and showPrevious off loads the ORIGINAL slider pair and
        // the mask defaults for the new pattern. Visibility, preview and the apply follow only on
        // success.
        addDisposable(createRefreshChain(true, false).subscribe(() -> self.refreshAfterPattern(), io.reactivex.internal.functions.Functions.ERROR_CONSUMER));
    }

    private void refreshAfterPattern() throws Exception {
        this.updatePatternVisibility();
        this.updatePreview();
        // Applies the current selection; the purchase bar is then updated only in live SKU or
        // shopping mode.
        this.applyCurrentSelection();
        if (this.isLiveSkuEnabled || this.isShoppingMode)
            updatePurchaseBottomBar();
    }

    /**
     * Update views after palette is selected.
     * @param position position of selected palette item in the adapter view
     */
    @Override
    public void onPaletteSelected(final int position)
    {
        this.selectPaletteItem(position);
        this.markSelectionChanged();
        final LiveEyebrowPanel self = this;
        // resetValue is true when the selected palette differs from the applied one. For example,
        // if both are GUID A, the stored slider pair is kept. If the applied GUID is null, equals
        // returns false and the values reset.
        addDisposable(createRefreshChain(
                !this.skuUnit.getSelectedPalette().getGuid().equals(EffectManager.getInstance().getPaletteGuid(this.getBeautyMode())), false)
                .subscribe(() -> self.refreshAfterPaletteChange(), io.reactivex.internal.functions.Functions.ERROR_CONSUMER));
    }

    private void refreshAfterPaletteChange() throws Exception {
        this.updatePatternVisibility();
        final LiveEyebrowPanel self = this;
        // The patterns are reloaded first, and the preview and apply run only when that completes.
        reloadPatternsIfNeeded().subscribe(RxRunnables.onComplete(() -> self.refreshAll()));
    }

    private void refreshAll() throws Exception {
        this.updatePreview();
        this.applyCurrentSelection();
        if (this.isLiveSkuEnabled || this.isShoppingMode)
            updatePurchaseBottomBar();
    }

    private boolean hasCustomPattern() {
        // A custom pattern is decided by the SKU unit's custom-SKU flag, not by the pattern
        // itself.
        return skuUnit.isCustomSku();
    }

    /**
     * Mutable holder for brow state. fillEyebrowValues changes an instance's fields in place,
     * while applyBrow, applyColorsCompletable and setEyebrowValues replace the panel's instance.
     */
    public static class EyebrowValues
    {
        public int shape;
        public int colorOne;
        public int colorTwo;
        public int colorThree;
        public int colorFour;
        public int gloss;
        public int opacity;

        public EyebrowValues(
                final int shape, final int colorOne, final int colorTwo,
                final int colorThree, final int colorFour, final int gloss, final int opacity)
        {
            this.shape = shape;
            this.colorOne = colorOne;
            this.colorTwo = colorTwo;
            this.colorThree = colorThree;
            this.colorFour = colorFour;
            this.gloss = gloss;
            this.opacity = opacity;
        }
    }

    /**
     * Starts from the ORIGINAL eyebrow mode values until an edit, a mask or the picker supplies
     * others.
     */
    private EyebrowValues eyebrowValues = new EyebrowValues(
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorOne(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorTwo(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorThree(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorFour(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getGloss(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getOpacity()
    );

    public static void fillEyebrowValues(final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternValuesMap,
                                         final EyebrowValues eyebrowValues) {
        // Reads the shared edit data, so this static helper fills whichever map and holder it is
        // given.
        final DataEditCenter.EyeBrowItem editData = EditDataHolder.getEyeBrowData();
        // An invalid edit, or one without metadata, gets the ORIGINAL mode id and shape, and the
        // holder's values stay as they are.
        if (!editData.isValid() || editData.getMetadata() == null)
        {
            final EyebrowsPanel.PatternValues patternValues = new EyebrowsPanel.PatternValues(
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getModeId(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape()
            );
            patternValuesMap.put(EyebrowsPanel.PatternMode.THREE_D, patternValues);
            return;
        }

        final boolean isCustomPattern = editData.isCustomPattern();
        // The float global intensity is truncated to an int mode id, so 37.8 becomes 37.
        final int modeId = (int)editData.getGlobalIntensity();
        // A custom pattern stores its getShape() value as the shape. Other patterns use getIntensity().
        final int shape = isCustomPattern? editData.getShape() : editData.getIntensity();

        // Non-custom patterns always store the ORIGINAL mode id and shape, whatever the edit
        // holds.
        final EyebrowsPanel.PatternValues patternValues = new EyebrowsPanel.PatternValues(
                isCustomPattern ? modeId : YMKPrimitiveData.EyebrowMode.ORIGINAL.getModeId(),
                isCustomPattern ? shape : YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape());
        patternValuesMap.put(EyebrowsPanel.PatternMode.THREE_D, patternValues);

        // Only custom patterns copy all seven brow values into the given holder.
        if (isCustomPattern)
        {
            eyebrowValues.shape = editData.getShape();
            eyebrowValues.colorOne = editData.getColorOne();
            eyebrowValues.colorTwo = editData.getColorTwo();
            eyebrowValues.colorThree = editData.getColorThree();
            eyebrowValues.colorFour = editData.getColorFour();
            eyebrowValues.gloss = editData.getGloss();
            eyebrowValues.opacity = editData.getOpacity();
        }
    }

    public static void putPatternValues(final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> map, final EyebrowsPanel.PatternMode patternMode, final int position, final int shape)
    {
        // An absent mode is left absent. The map never gains a key here; fillEyebrowValues must
        // add it first.
        if (!map.containsKey(patternMode))
        {
            return;
        }
        map.put(patternMode, new EyebrowsPanel.PatternValues(position, shape));
    }

    public static EyebrowsPanel.PatternValues getPatternValues(final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> map, final EyebrowsPanel.PatternMode patternMode)
    {
        if (map.containsKey(patternMode))
        {
            return map.get(patternMode);
        }
        // Other modes fall back to the THREE_D pair. The result is null when THREE_D is missing
        // too, and createRefreshChain then uses the defaults.
        return map.get(EyebrowsPanel.PatternMode.THREE_D);
    }

    private io.reactivex.Completable createRefreshChain(boolean resetValue, boolean showPrevious)
    {
        // The SKU unit must have a pattern. Its 3D flag decides whether any slider refresh
        // happens.
        final YMKPrimitiveData.PatternPrimitive pattern = (YMKPrimitiveData.PatternPrimitive) skuUnit.getPattern().getData();
        // Patterns whose getThreeDInfo().isSupported() flag is off get no seek bar refresh at all. The chain completes
        // at once, so the later steps never touch the bars.
        if (!pattern.getThreeDInfo().isSupported()) {
            return io.reactivex.Completable.complete();
        }
        final EyebrowsPanel.PatternValues patternValuePair = getPatternValues(this.patternValues, EyebrowsPanel.PatternMode.THREE_D);

        // The stored pair is used only when it exists and reset is off or showPrevious is on. For
        // example, with reset on and showPrevious off, the scales become the ORIGINAL mode id and
        // shape.
        final SkuUnit.Selection patternValue = new SkuUnit.Selection.Builder()
                .setMainScale((!resetValue || showPrevious) && patternValuePair != null ? patternValuePair.first : YMKPrimitiveData.EyebrowMode.ORIGINAL.getModeId())
                .setSubScale((!resetValue || showPrevious) && patternValuePair != null ? patternValuePair.second : YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape()).build();

        // The chosen pair is written back, so the map matches the values about to be shown.
        putPatternValues(this.patternValues, EyebrowsPanel.PatternMode.THREE_D, patternValue.getMainScale(), patternValue.getSubScale());

        if (showPrevious)
        {
            // showPrevious only restores the two bars and completes; masks and stored values are
            // not consulted.
            this.colorSeekBar.setProgress(patternValue.getMainScale());
            this.shapeSeekBar.setProgress(patternValue.getSubScale());

            return io.reactivex.Completable.complete();
        }

        final String paletteId = this.skuUnit.getSelectedPalette().getGuid();
        final String patternId = this.skuUnit.getSelectedPattern().getGuid();
        // Masks are looked up by palette GUID, and only the first one supplies defaults. An empty
        // list ends the chain.
        final List<YMKPrimitiveData.Mask> mask = PanelDataCenter.getMasks(paletteId);

        if (CollectionUtils.isEmpty(mask))
        {
            return io.reactivex.Completable.complete();
        }

        final YMKPrimitiveData.Mask eachMask = mask.get(0);

        if (hasCustomPattern())
        {
            // A custom pattern changes values only when reset is on. The color bar takes the main
            // scale, and the mask values pass through setEyebrowValues with the sub scale as the
            // shape.
            if (resetValue) {
                this.colorSeekBar.setProgress(patternValue.getMainScale());
                setEyebrowValues(patternValue.getSubScale(), eachMask.getColorOne(), eachMask.getColorTwo(),
                        eachMask.getColorThree(), eachMask.getColorFour(), eachMask.getGloss(), eachMask.getOpacity());
            }
            return io.reactivex.Completable.complete();
        }

        final LiveEyebrowPanel self = this;

        // The steps switch threads: the intensities update the color bar on the main thread, the
        // lipstick data is read on the query scheduler, and the mask defaults are applied back on
        // the main thread.
        return PanelDataCenter.loadIntensities(patternId, paletteId)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, io.reactivex.SingleSource>) list -> {
                    return self.setColorSeekBarFromIntensities(list);
                })).observeOn(YmkDatabase.queryScheduler)
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Boolean, io.reactivex.SingleSource>) b1 -> {
                    return toPaletteValues(paletteId, patternId, b1);
                })).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMapCompletable(lipstickData -> {
                    return self.applyMaskDefaults(eachMask, (YmkDatabaseQuery.LipstickResult.LipstickData) lipstickData);
                });
    }

    private io.reactivex.SingleSource setColorSeekBarFromIntensities(final List list) throws Exception {
        // The first intensity is unboxed to an int and set on the color bar, so the list must have
        // at least one element. Emitting true lets the chain go on.
        colorSeekBar.setProgress((int)list.get(0));
        return io.reactivex.Single.just(true);
    }

    private static io.reactivex.SingleSource toPaletteValues(final String paletteId, final String patternId, final Boolean b1) throws Exception {
        // Runs on YmkDatabase.queryScheduler and wraps the stored lipstick data for the pattern
        // and palette.
        return io.reactivex.Single.just(PanelDataCenter.getLipstickData(patternId, paletteId));
    }

    private CompletableSource applyMaskDefaults(final YMKPrimitiveData.Mask eachMask, final YmkDatabaseQuery.LipstickResult.LipstickData lipstickData) throws Exception {
        // Each stored value wins unless it holds its marker: -1 for the shape value, -1000 for the
        // rest. Otherwise the first mask's value is used. For example, stored colorTwo -1000 with
        // mask colorTwo 20 gives 20. The shape falls back to the mask's opacity.
        final int opacity = lipstickData.getShape() != -1 ? lipstickData.getShape() : eachMask.getOpacity();
        final int colorOne = lipstickData.getColorOne() != -1000 ? lipstickData.getColorOne() : eachMask.getColorOne();
        final int colorTwo = lipstickData.getColorTwo() != -1000 ? lipstickData.getColorTwo() : eachMask.getColorTwo();
        final int colorThree = lipstickData.getColorThree() != -1000 ? lipstickData.getColorThree() : eachMask.getColorThree();
        final int colorFour = lipstickData.getColorFour() != -1000 ? lipstickData.getColorFour() : eachMask.getColorFour();
        final int gloss = lipstickData.getGloss() != -1000 ? lipstickData.getGloss() : eachMask.getGloss();
        final int modeTwo = lipstickData.getShapeIntensity() != -1000 ? lipstickData.getShapeIntensity() : eachMask.getOpacity();
        // setEyebrowValues applies the same markers once more, so a mask value that itself holds a
        // marker becomes the ORIGINAL mode value.
        setEyebrowValues(opacity, colorOne, colorTwo, colorThree, colorFour, gloss, modeTwo);
        return io.reactivex.Completable.complete();
    }

    private void setEyebrowValues(final int opacity, final int colorOne, final int colorTwo,
                   final int colorThree, final int colorFour, final int gloss, final int modeTwo)
    {
        // Each value falls back to the ORIGINAL eyebrow mode value when it holds a sentinel: -1
        // for the first argument, -1000 for the rest. For example, colorOne -1000 becomes
        // EyebrowMode.ORIGINAL.getColorOne(), and colorOne 35 stays 35.
        final int valueOne = opacity != -1 ? opacity : YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape();
        final int valueTwo = colorOne != -1000 ? colorOne : YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorOne();
        final int valueThree = colorTwo != -1000 ? colorTwo : YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorTwo();
        final int valueFour = colorThree != -1000 ? colorThree : YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorThree();
        final int valueFive = colorFour != -1000 ? colorFour : YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorFour();
        final int valueSix = gloss != -1000 ? gloss : YMKPrimitiveData.EyebrowMode.ORIGINAL.getGloss();
        final int valueSeven = modeTwo != -1000 ? modeTwo : YMKPrimitiveData.EyebrowMode.ORIGINAL.getOpacity();
        eyebrowValues = new EyebrowValues(valueOne, valueTwo, valueThree, valueFour, valueFive, valueSix, valueSeven);
        // The shape bar gets the same value as valueOne, so the bar and eyebrowValues.shape agree
        // after this call.
        this.shapeSeekBar.setProgress(opacity == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape() : opacity);
    }

    private void initSeekBars()
    {
        // The color bar's user changes store the new color value paired with the current shape
        // value, then reapply.
        this.colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView())
        {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean sync)
            {
                // Only changes made by the user store the pair and reapply the effect. Changes
                // made by code through setProgress(...) do not trigger a loop.
                if (fromUser) {
                    putPatternValues(LiveEyebrowPanel.this.patternValues, EyebrowsPanel.PatternMode.THREE_D, progress, LiveEyebrowPanel.this.shapeSeekBar.getProgress());
                    LiveEyebrowPanel.this.createApplyConfiguration();
                }
            }
        };
        this.colorSeekBar.setTitle(R.string.beautifier_color);

        this.shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView())
        {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean sync)
            {
                if (fromUser) {
                    // The shape bar's user changes store the current color value paired with the
                    // new shape value, then reapply.
                    putPatternValues(LiveEyebrowPanel.this.patternValues, EyebrowsPanel.PatternMode.THREE_D, LiveEyebrowPanel.this.colorSeekBar.getProgress(), progress);
                    LiveEyebrowPanel.this.createApplyConfiguration();
                }
            }
        };
        this.shapeSeekBar.setTitle(R.string.beautifier_shape);

        // In video consultation both bars are force-hidden, but they still exist and are still
        // read by the apply paths.
        if (VideoConsultationUtility.isVideoConsultation()) {
            this.colorSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
            this.shapeSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    SkuUnit.SkuUnitBuilder createSkuUnitBuilder(final TemplateItem newTemplate)
    {
        // Templates for this panel are pinned to SupportedMode.EYEBROW and the "3D_Eyebrow_12" value.
        return super.createSkuUnitBuilder(newTemplate).setSupportedMode(SupportedMode.EYEBROW).setDefaultItemId("3D_Eyebrow_12").enable3dMode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onReset()
    {
        // After the superclass resets the panel, the eyebrow effect is cleared on the camera.
        super.onReset();

        clearEffect(makeupCamera, getBeautyMode());
    }
}
