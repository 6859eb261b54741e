/*
 * Runs the lipstick panel of the live makeup camera. It turns the selected palette and pattern
 * into an effect request, applies it through ApplyEffectCtrl, and then fills a color-picker
 * sub-panel with the applied colors, pattern options and stored lipstick data. The picker's
 * presenter keeps presets in ColorPickerStore: it saves one when the picker opens, restores it on
 * reset, and swaps it with the live edit data while the user compares. The palette list is
 * filtered by one of three categories, and currentCategory must stay in step with the position of
 * categoryCycle. colorPickerUnit is only assigned in setupColorPicker from onActivityCreated, so
 * every path that uses it relies on that call having run first.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.LipstickDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.LipstickResult;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerAdjuster;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Overrides the base panel's hooks for layout, adapters, effect building and palette lookup, and
 * adds the category button, the picker and a first-use hint animation.
 */
public final class CameraLipstickPanel extends CameraPatternPalettePanel {
    /**
     * Used whenever no pattern is selected and again on resume, so palette textures then follow
     * the GLOSS type.
     */
    private final YMKPrimitiveData.LipstickType defaultLipstickType = YMKPrimitiveData.LipstickType.GLOSS;
    /**
     * Set in updatePaletteTexture from the selected pattern, and read by markSelectionChanged to
     * choose which pattern the SKU unit gets.
     */
    YMKPrimitiveData.LipstickType lipstickType = this.defaultLipstickType;
    /**
     * The same adapter that createPaletteAdapter hands to the base class, kept here with its
     * concrete type so lipstick-only calls such as setColorAndPattern and refreshCache can be
     * made.
     */
    CameraPaletteAdapter.LiveLipstickPaletteAdapter paletteAdapter;
    /**
     * An endless iterator over the three categories in this order. Each next() moves it on, so its
     * position is state shared by the category button and advanceCategory.
     */
    final Iterator<Category> categoryCycle = Iterables.cycle(Category.ONE_COLOR, Category.OMBRE, Category.TWO_COLORS).iterator();
    /**
     * Takes the first element, ONE_COLOR, so the rule holds from the start: the last value the
     * cycle returned equals currentCategory, and the next click yields OMBRE.
     */
    Category currentCategory = this.categoryCycle.next();
    /**
     * Sends a LipColor try-out event each time the SKU panel opens.
     */
    SkuPanel.SkuEventListener skuEventListener = new SkuPanelListener() {
        @Override
        public void onPanelOpened() {
            new FeatureTryoutEvent(YMKFeatures.EventFeature.LipColor).send();
        }
    };
    /**
     * The two hint circles are looked up again on every updateCategoryVisibility call, and the
     * animator is built from them once.
     */
    private View bottomCircle;
    private Animator lipstickAnimator;
    private ColorPickerUnit colorPickerUnit;
    private View topCircle;

    /**
     * Each category holds a label, the number of colors a palette must have, and the style passed
     * to getPalettesWithStyle. OMBRE and TWO_COLORS both need two colors and differ only by style.
     */
    private enum Category {
        ONE_COLOR(R.string.lipstick_makeupcam_category_one_tone, 1, YMKPrimitiveData.LipstickStyle.Style.NONE),
        OMBRE(R.string.lipstick_makeupcam_category_ombre, 2, YMKPrimitiveData.LipstickStyle.Style.OMBRE),
        TWO_COLORS(R.string.lipstick_makeupcam_category_two_colors, 2, YMKPrimitiveData.LipstickStyle.Style.UPPER_LOWER);

        private final int colorCount;
        private final YMKPrimitiveData.LipstickStyle.Style style;
        private final int stringId;

        Category(int stringId, int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
            this.stringId = stringId;
            this.colorCount = colorCount;
            this.style = style;
        }
    }

    @Override
    protected int getLayoutId() {
        // Video capture and video consultation share one layout, and the plain camera uses the
        // other.
        if (this.makeupCamera.isVideoCam() || VideoConsultationUtility.isVideoConsultation()) {
            return R.layout.panel_unit_live_2gridview_video_lipstick;
        }
        return R.layout.panel_unit_live_2gridview_camera_lipstick;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> createApplyConfiguration() {
        // The palette GUID comes from the selected palette item.
        String paletteId = ((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPaletteGuid();
        // An empty string stands for no selected pattern, and both the effect input and the picker
        // get that empty id.
        String patternId = this.patternAdapter.isPatternSelected() ? ((CommonPanelItems.PatternItem) this.patternAdapter.getSelectedItem()).getPatternGuid() : "";
        List<YMKPrimitiveData.MakeupColor> makeupColor;
        // The feature flag picks between two ways of deriving the colors. Both take the same SKU
        // unit, mode and adapter.
        if (FeatureFlags2.MakeupColors.useNewApply()) {
            makeupColor = getMakeupColorsV2(this.skuUnit, getBeautyMode(), this.paletteAdapter);
        } else {
            makeupColor = getMakeupColors(this.skuUnit, getBeautyMode(), this.paletteAdapter);
        }
        // An empty or null color list (None) cannot be applied. The mode's effect is switched off and a
        // failed future is returned.
        if (CollectionUtils.isEmpty((Collection) makeupColor)) {
            clearEffect(makeupCamera, getBeautyMode());
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }
        // This minimal input carries only mode, palette and pattern and serves as the key for
        // PanelDataCenter.getSettings. The input that is really applied comes from the
        // controller's own builder on the next line.
        ApplyEffectCtrl.ApplyEffectInput params = new ApplyEffectCtrl.Builder().setBeautyMode(getBeautyMode()).setPaletteGuid(paletteId).setPatternGuid(patternId).build();
        // Template reload is skipped while the button holder is controlling, and the stored
        // settings for this palette and pattern are attached.
        ApplyEffectCtrl.Builder input = this.makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(patternId).setPaletteGuid(paletteId).setColors(makeupColor).setSkipReloadTemplate(this.buttonHolder.isControlling()).setSettings(PanelDataCenter.getSettings(params));
        // The first effect parameter is saved for the mode before the input is built and applied.
        PanelDataCenter.saveEffectParams(getBeautyMode(), input.getEffectParam(0));
        ApplyEffectCtrl.ApplyEffectInput effectInput = input.build();
        ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> future = this.makeupCamera.getApplyEffectCtrl().applyEffect(effectInput);
        // Runs on the main thread after a successful apply. When the picker is open the user is
        // editing in it, so it is left alone; otherwise it is refreshed with the applied colors,
        // using the first color's intensity for all of them.
        FutureUtils.addCallback(future, new FutureCallback2<ApplyEffectCtrl.ApplyEffectInput>() {
            @Override
            public void onSuccess(ApplyEffectCtrl.ApplyEffectInput input) {
                if (!CameraLipstickPanel.this.colorPickerUnit.isOpened()) {
                    CameraLipstickPanel.this.updateColorPicker(patternId, paletteId, makeupColor, makeupColor.get(0).getIntensity());
                }
            }
        }, CallingThread.MAIN);
        return future;
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean bAddEmptyItem) {
        // Kept in the field as well as returned, so this panel and the base class use the same
        // instance.
        this.paletteAdapter = new CameraPaletteAdapter.LiveLipstickPaletteAdapter(getActivity(), bAddEmptyItem);
        return this.paletteAdapter;
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView rv, boolean bAddEmptyItem) {
        return new CameraPatternAdapter.LipstickPatternAdapter(this, rv, bAddEmptyItem);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The base setup runs first, so the views that the category button and the picker look up
        // are in place.
        super.onActivityCreated(savedInstanceState);
        setupCategoryButton();
        setupColorPicker();
    }

    private void setupCategoryButton() {
        // The click is wrapped twice: a permission check for the activity and deprecatedLock.
        findView(R.id.makeupCamLipstickCategory).setOnClickListener(PermissionChecker.wrap(PermissionChecker.forActivity(getActivity()), this.deprecatedLock.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking the category as used stops the intro hint for good, because
                // shouldShowIntro checks this flag.
                PreferenceHelper.setLipstickCategoryUsed(true);
                // Moves the cycle on by one, for example ONE_COLOR to OMBRE, OMBRE to TWO_COLORS,
                // then back to ONE_COLOR. The label and the palette list are then rebuilt for the
                // new category.
                CameraLipstickPanel.this.setCategory(CameraLipstickPanel.this.categoryCycle.next());
                CameraLipstickPanel.this.setCategoryText(CameraLipstickPanel.this.currentCategory.stringId);
                CameraLipstickPanel.this.initPaletteRecyclerView();
            }
        })));
    }

    private void setupColorPicker() {
        // The presenter below is the picker's only link to the panel. It reads the panel's
        // adapters and SKU unit and starts applies through it.
        this.colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerPresenter<YMKPrimitiveData.MakeupColor>() {
            // Holds the live edit data only between onCompareStart and onCompareEnd.
            private AtomicReference<DataEditCenter.LipstickEditData> savedSettings = new AtomicReference<>();

            @Override
            public void onColorsChanged(List<YMKPrimitiveData.MakeupColor> colors) {
                CameraLipstickPanel.this.markSelectionChanged();
            }

            @Override
            public Completable onApply() {
                // The picker's custom color is applied after the selected palette is marked as
                // applied in the helper under its SKU GUID and id.
                SkuUnit.Palette lipstickColor = ((ColorAdapter.ColorItem) CameraLipstickPanel.this.getPaletteAdapter().getSelectedItem()).getPalette();
                ColorPickerHelper.getInstance().markApplied(lipstickColor.getSkuGuid(), lipstickColor.getId());
                return applyCurrentSelection();
            }

            @Override
            public void onOpen() {
                // Saving when the picker opens gives reset and compare the settings from before
                // any edit in this session.
                savePreset();
            }

            @Override
            public void onEdited() {
                CameraLipstickPanel.this.paletteAdapter.notifyItemsChanged();
            }

            @Override
            public void onReset() {
                SkuUnit.Palette lipstickColor = ((ColorAdapter.ColorItem) CameraLipstickPanel.this.getPaletteAdapter().getSelectedItem()).getPalette();
                SkuUnit.Pattern2 lipstickPattern = ((CommonPanelItems.PatternItem) CameraLipstickPanel.this.getPatternAdapter().getSelectedItem()).getPattern();
                // Without a stored preset, or with one that has no colors, reset does nothing.
                DataEditCenter.LipstickEditData pm = loadPresetEditCenter().getLipstickEditData();
                if (pm != null && !CollectionUtils.isEmpty((Collection) pm.getColors())) {
                    List colors = pm.getColors();
                    LipstickResult.LipstickData lipstickData = pm.getLipstickData();
                    // The picker gets the preset colors before applyCurrentSelection runs, so the
                    // custom color copied onto the palette item is the preset one.
                    CameraLipstickPanel.this.setPickerColors(colors, ((YMKPrimitiveData.MakeupColor) colors.get(0)).getIntensity());
                    BusySession ts = CameraLipstickPanel.this.createBusySession();
                    ColorPickerHelper.getInstance().markReset(lipstickColor.getSkuGuid(), lipstickColor.getId());
                    // Steps run in order: apply the selection, save the preset's lipstick data
                    // under the selected pattern and palette, then switch back to the preset's
                    // pattern. The busy session closes on success or error, and only success
                    // reports the colors as changed.
                    CameraLipstickPanel.this.addDisposable(applyCurrentSelection()
                            .andThen(PanelDataCenter.saveLipstickData(lipstickPattern.getGuid(), lipstickColor.getGuid(), lipstickData))
                            .andThen(applyPattern(pm.getPatternId()))
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(ts::close)
                            .subscribe(() -> onResetDone(colors), e -> logResetError(e)));
                }
            }

            private void logResetError(Throwable e) throws Exception {
                Log.e("CameraLipstickPanel", "[onReset] failed.", e);
            }

            private void onResetDone(List containedColors) throws Exception {
                onColorsChanged(containedColors);
            }

            @Override
            public void onCompareStart() {
                // If the preset gives no lipstick edit data, nothing is saved, so the later
                // onCompareEnd finds null and also does nothing.
                DataEditCenter.LipstickEditData dataEditor = loadPresetEditCenter().getLipstickEditData();
                if (dataEditor != null) {
                    this.savedSettings.set(EditDataHolder.getLipstickEditData());
                    CameraLipstickPanel.this.runApplyTask(applyTryOutData(dataEditor));
                }
            }

            @Override
            public void onCompareEnd() {
                // getAndSet(null) lets each compare restore only once, and an end without a start
                // applies nothing.
                DataEditCenter.LipstickEditData dataEditor = this.savedSettings.getAndSet(null);
                if (dataEditor != null) {
                    CameraLipstickPanel.this.runApplyTask(applyTryOutData(dataEditor));
                }
            }

            @Override
            public Completable applyPattern(ColorPickerAdjuster.PatternItem pi) {
                return applyPattern(pi.key);
            }

            private Completable applyPattern(String patternId) {
                DataEditCenter.LipstickEditData prev = EditDataHolder.getLipstickEditData();
                // Only when the live edit data has both a pattern id and a palette id is the
                // stored pattern changed. Otherwise the call completes at once with no effect.
                if (!TextUtils.isEmpty(prev.getPatternId()) && !TextUtils.isEmpty(prev.getPaletteId())) {
                    // After the stored pattern changes, the pattern list is reloaded and handed to
                    // the adapter. Then, on the main thread, the new pattern is set on the SKU
                    // unit.
                    return PanelDataCenter.changeLipstickPattern(prev.getPatternId(), prev.getPaletteId(), patternId)
                            .andThen(Single.fromCallable((Callable<List>) () -> loadPatterns())
                                    .flatMap((Function<List, SingleSource<List>>) colorPickerPatterns -> updatePatterns(colorPickerPatterns)))
                            .observeOn(AndroidSchedulers.mainThread())
                            .flatMapCompletable(colorPickerPatterns -> selectPattern(patternId, colorPickerPatterns));
                }
                return Completable.complete();
            }

            private SingleSource updatePatterns(List colorPickerPatterns) throws Exception {
                return CameraLipstickPanel.this.patternAdapter.setPatterns(colorPickerPatterns);
            }

            private List loadPatterns() throws Exception {
                return CameraLipstickPanel.this.getColorPickerPatterns();
            }

            private CompletableSource selectPattern(String patternId, List colorPickerPatterns) throws Exception {
                // If the id is not in the adapter, the SKU unit keeps its pattern and the step
                // still completes.
                int position = CameraLipstickPanel.this.patternAdapter.indexOf(patternId);
                if (CameraLipstickPanel.this.patternAdapter.isValidPosition(position)) {
                    SkuUnit.Pattern2 pattern = ((CommonPanelItems.PatternItem) CameraLipstickPanel.this.patternAdapter.getItem3(position)).getPattern();
                    CameraLipstickPanel.this.skuUnit.setPattern(pattern);
                }
                return Completable.complete();
            }

            @Override
            public Completable applyShimmer(int red, int green, int blue, int cyan_magenta, int high_mid_low, int bright_dark, int semi_glossy_matte) {
                DataEditCenter.LipstickEditData dataEditor = EditDataHolder.getLipstickEditData();
                // The seven adjustment values are saved as lipstick data for the current pattern
                // and palette only when both ids are set. The cache refresh then runs on the main
                // thread.
                if (!TextUtils.isEmpty(dataEditor.getPatternId()) && !TextUtils.isEmpty(dataEditor.getPaletteId())) {
                    return PanelDataCenter.saveLipstickData(dataEditor.getPatternId(), dataEditor.getPaletteId(), toLipstickData(red, green, blue, cyan_magenta, high_mid_low, bright_dark, semi_glossy_matte))
                            .observeOn(AndroidSchedulers.mainThread())
                            .andThen(Completable.fromRunnable(() -> updateHolographicPalette(dataEditor)));
                }
                return Completable.complete();
            }

            private void updateHolographicPalette(DataEditCenter.LipstickEditData lipStickData) {
                // Only the holographic type has its palette cache refreshed after shimmer changes.
                if (YMKPrimitiveData.LipstickType.fromPatternGuid(lipStickData.getPatternId()) == YMKPrimitiveData.LipstickType.HOLOGRAPHIC) {
                    CameraLipstickPanel.this.paletteAdapter.refreshCache(lipStickData.getPaletteId());
                }
            }

            @Override
            public void onOpenCamera() {
                CameraLipstickPanel.this.onColorPickerDone();
            }

            private LipstickResult.LipstickData toLipstickData(int red, int green, int blue, int cyan_magenta, int high_mid_low, int bright_dark, int semi_glossy_matte) {
                return DataEditCenter.LipstickEditData.createLipstickData(red, green, blue, cyan_magenta, high_mid_low, bright_dark, semi_glossy_matte);
            }

            Completable applyCurrentSelection() {
                // The picker's custom color is copied onto the selected palette item and only that
                // row is redrawn. The save below uses the selected palette and pattern in either
                // case.
                if (CameraLipstickPanel.this.paletteAdapter.hasSelection()) {
                    ((ColorAdapter.ColorItem) CameraLipstickPanel.this.paletteAdapter.getSelectedItem()).setCustomColor(CameraLipstickPanel.this.colorPickerUnit.getCustomColor());
                    CameraLipstickPanel.this.paletteAdapter.notifyItemChanged(CameraLipstickPanel.this.paletteAdapter.getSelectedPosition());
                }
                return PanelDataCenter.saveCustomColorSetting((YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) CameraLipstickPanel.this.getPaletteAdapter().getSelectedItem()).getPalette().getData(), (YMKPrimitiveData.PatternPrimitive) ((CommonPanelItems.PatternItem) CameraLipstickPanel.this.getPatternAdapter().getSelectedItem()).getPattern().getData(), EffectManager.getInstance(), CameraLipstickPanel.this.getBeautyMode());
            }

            // Builds the edit data from the preset saved for the selected palette, if there is one.
            DataEditCenter loadPresetEditCenter() {
                YMKPrimitiveData.PalettePrimitive pp = (YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) CameraLipstickPanel.this.getPaletteAdapter().getSelectedItem()).getPalette().getData();
                // The latest stored entry is looked up by the selected palette's GUID alone. With
                // no entry, an empty DataEditCenter is returned.
                ColorPickerStore.Entry pD = ColorPickerStore.getInstance().getLatest(pp.getGuid());
                if (pD == null) {
                    return new DataEditCenter();
                }
                DataEditCenter dataEditCenter = EditDataHolder.createDataEditCenter();
                // Falls back to the holder's live lipstick edit data when the new center carries
                // none.
                dataEditCenter.setLipstickEditData(dataEditCenter.getLipstickEditData() != null ? dataEditCenter.getLipstickEditData() : EditDataHolder.getLipstickEditData());
                List<YMKPrimitiveData.MakeupColor> containedColors = pD.getColors();
                if (!CollectionUtils.isEmpty((Collection) containedColors)) {
                    LipstickResult.LipstickData lipstickData = pD.getLipstickData();
                    DataEditCenter.LipstickEditData lipStickData = dataEditCenter.getLipstickEditData();
                    lipStickData.setColors(containedColors);
                    // Intensity, tone and adjustment come from the preset, with intensity taken
                    // from the first color. If the entry has no colors, the center is returned
                    // with the live data unchanged.
                    lipStickData.setIntensity(containedColors.get(0).getIntensity());
                    lipStickData.setTone(lipstickData.getTone());
                    lipStickData.setAdjustment(new DataEditCenter.LipstickAdjustment(lipstickData.getColorValue(), lipstickData.getHighlight(), lipstickData.getBrightness(), lipstickData.getFinish()));
                    dataEditCenter.setLipstickEditData(lipStickData);
                }
                return dataEditCenter;
            }

            // Stores the current settings as the palette's preset unless one is already saved.
            void savePreset() {
                DataEditCenter.LipstickEditData dataEditor = EditDataHolder.getLipstickEditData();
                // The store is checked by palette and pattern, so an existing preset is never
                // overwritten when the picker reopens.
                if (!ColorPickerStore.getInstance().contains(dataEditor.getPaletteId(), dataEditor.getPatternId())) {
                    List<YMKPrimitiveData.MakeupColor> colors = (List) dataEditor.getColors();
                    for (YMKPrimitiveData.MakeupColor color : colors) {
                        // Each color gets the edit data's intensity, truncated to int, so the
                        // stored colors agree with the stored intensity.
                        color.setIntensity((int) dataEditor.getIntensity());
                    }
                    // The lipstick data stored with the preset is read from the database for the
                    // SKU unit's current pattern and palette.
                    ColorPickerStore.Entry preset = new ColorPickerStore.Entry.Builder().setBeautyMode(CameraLipstickPanel.this.getBeautyMode()).setPaletteGuid(dataEditor.getPaletteId()).setPatternGuid(dataEditor.getPatternId()).setColors(colors).setLipstickData(CameraLipstickPanel.this.currentLipstickData()).build();
                    ColorPickerStore.getInstance().save(preset);
                }
            }

            // Builds and applies an effect the way createApplyConfiguration does, but from edit
            // data rather than from the adapters. Here the picker is updated before the apply and
            // not after it.
            private ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyTryOutData(DataEditCenter.DataEditor dataEditor) {
                List<YMKPrimitiveData.MakeupColor> makeupColor = (List) dataEditor.getColors();
                // A null or empty list is rejected here, since the list is then read at index 0.
                if (CollectionUtils.isEmpty((Collection) makeupColor)) {
                    clearEffect(CameraLipstickPanel.this.makeupCamera, CameraLipstickPanel.this.getBeautyMode());
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                // Updating the picker first means the picker already shows the compared or
                // restored colors while the apply runs.
                CameraLipstickPanel.this.updateColorPicker(dataEditor.getPatternId(), dataEditor.getPaletteId(), makeupColor, makeupColor.get(0).getIntensity());
                ApplyEffectCtrl.ApplyEffectInput params = new ApplyEffectCtrl.Builder().setBeautyMode(CameraLipstickPanel.this.getBeautyMode()).setPaletteGuid(dataEditor.getPaletteId()).setPatternGuid(dataEditor.getPatternId()).build();
                ApplyEffectCtrl.Builder input = CameraLipstickPanel.this.makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode(CameraLipstickPanel.this.getBeautyMode()).setPatternGuid(dataEditor.getPatternId()).setPaletteGuid(dataEditor.getPaletteId()).setColors(makeupColor).setSkipReloadTemplate(CameraLipstickPanel.this.buttonHolder.isControlling()).setSettings(PanelDataCenter.getSettings(params));
                PanelDataCenter.saveEffectParams(CameraLipstickPanel.this.getBeautyMode(), input.getEffectParam(0));
                ApplyEffectCtrl.ApplyEffectInput effectInput = input.build();
                return CameraLipstickPanel.this.makeupCamera.getApplyEffectCtrl().applyEffect(effectInput);
            }
        });
        this.colorPickerUnit.initialize();
    }

    private LipstickResult.LipstickData currentLipstickData() {
        // Looks up the stored lipstick data for the SKU unit's current pattern and palette.
        return queryLipstickData(this.skuUnit.getPattern().getGuid(), this.skuUnit.getPalette().getGuid());
    }

    private static LipstickResult.LipstickData queryLipstickData(String patternId, String paletteId) {
        // Reads from the readable database on the calling thread.
        return LipstickDao.queryLipstick(YmkDatabase.readableDatabase(), patternId, paletteId);
    }

    /**
     * Colors, pattern options and lipstick data are pushed in that order, all keyed by the same
     * pattern and palette.
     */
    private void updateColorPicker(String patternId, String paletteId, List<YMKPrimitiveData.MakeupColor> makeupColor, int intensity) {
        setPickerColors(makeupColor, intensity);
        setPickerPatterns(patternId);
        setPickerLipstickData(patternId, paletteId);
    }

    private void setPickerColors(List<YMKPrimitiveData.MakeupColor> makeupColor, int intensity) {
        // An empty or null list leaves the picker's colors as they are and only disables its
        // controls.
        if (CollectionUtils.isEmpty((Collection) makeupColor)) {
            this.colorPickerUnit.setControlsEnabled(false);
            return;
        }
        for (YMKPrimitiveData.MakeupColor color : makeupColor) {
            // Every color gets the same intensity, so a two-color style is shown at a single
            // strength.
            color.setIntensity(intensity);
        }
        this.colorPickerUnit.setColors(makeupColor);
        this.colorPickerUnit.setControlsEnabled(true);
    }

    private void setPickerPatterns(String patternId) {
        List<ColorPickerAdjuster.PatternOption> patternItems = new LinkedList<>();
        int currentPattern = -1;
        // One option is added per lipstick type other than NONE, in enum order. The selected index
        // is the list size at the moment the matching type is added. For example, a match on the
        // third non-NONE type gives index 2.
        for (YMKPrimitiveData.LipstickType lipstickType : YMKPrimitiveData.LipstickType.values()) {
            if (YMKPrimitiveData.LipstickType.NONE != lipstickType) {
                if (lipstickType.getId().equals(patternId)) {
                    currentPattern = patternItems.size();
                }
                patternItems.add(new ColorPickerAdjuster.PatternOption(lipstickType.getId(), lipstickType.getName(), lipstickType.hasShimmer(), lipstickType.hasGloss(), lipstickType.hasTransparency()));
            }
        }
        // With no matching type, an extra "undefined" option is appended and selected. With N real
        // options, its index is N.
        if (currentPattern == -1) {
            currentPattern = patternItems.size();
            patternItems.add(new ColorPickerAdjuster.PatternOption("undefined", "undefined", false, false, false));
        }
        this.colorPickerUnit.setPatterns(patternItems, currentPattern);
    }

    private void setPickerLipstickData(String patternId, String paletteId) {
        this.colorPickerUnit.setLipstickData(queryLipstickData(patternId, paletteId));
    }

    @Override
    void onSkuChanged(SkuMetadata sku) {
        // The picker is told the GUID of the new SKU.
        this.colorPickerUnit.setSkuId(sku.getGuid());
    }

    @Override
    void updatePatternVisibility() {
        // The pattern row and the category button both follow whether the SKU has patterns.
        setPatternVisible(this.skuUnit.isPatternEnabled());
        updateCategoryVisibility(this.skuUnit.isPatternEnabled());
    }

    /** Shows the pattern row only for SKUs with patterns (same as setRecyclerVisible). */
    private void setPatternVisible(boolean visible) {
        setRecyclerVisible(visible);
    }

    private void updateCategoryVisibility(boolean bVisibility) {
        findView(R.id.makeupCamLipstickCategory).setVisibility(bVisibility ? View.VISIBLE : View.GONE);
        this.topCircle = findView(R.id.topCircle);
        this.bottomCircle = findView(R.id.bottomCircle);
        // The hint only plays while the category button is visible.
        if (bVisibility && shouldShowIntro()) {
            startIntroAnimation();
        }
    }

    private static boolean shouldShowIntro() {
        // Each start of the hint adds one to the count, so from a count of 0 it plays on three
        // visible calls. It never plays again once the category button has been clicked.
        return !PreferenceHelper.isLipstickCategoryUsed() && PreferenceHelper.getLipstickCategoryHintCount() < 3;
    }

    private void setCategoryText(int stringId) {
        ((TextView) findView(R.id.makeupCamLipstickCategoryText)).setText(Globals.getAppContext().getString(stringId));
    }

    @Override
    protected void reloadPanel() {
        // After the base reload, the category is taken from the SKU's palette so the label and
        // cycle match it.
        super.reloadPanel();
        syncCategoryFromPalette();
    }

    @Override
    void initPaletteRecyclerView() {
        DebugLog.TraceSection step = DebugLog.trace("CameraLipstickPanel", "initPaletteRecyclerView");
        // The view and the items are cleared before the filtered list is set, so palettes from the
        // previous category do not remain.
        resetPaletteView();
        this.paletteAdapter.clearItems();
        DebugLog.TraceSection palettes = DebugLog.trace("CameraLipstickPanel", "getPalettes");
        // Only palettes with the category's color count and style are listed. For example, OMBRE
        // asks for two-color palettes in the OMBRE style.
        List<SkuUnit.Palette> palatteList = this.skuUnit.getPalettesWithStyle(getCategoryColorCount(), this.currentCategory.style);
        palettes.close();
        DebugLog.TraceSection traceSection = DebugLog.trace("CameraLipstickPanel", "setPalettes");
        this.paletteAdapter.setItems(palatteList);
        traceSection.close();
        getPaletteRecycler().setAdapter(this.paletteAdapter);
        // After the new list is set, the activated position is restored and the picker refreshed.
        initPaletteActivatedPosition();
        refreshIntensity();
        step.close();
    }

    @Override
    protected int findPaletteIndex() {
        CameraPaletteAdapter paletteAdapter = getPaletteAdapter();
        // Teaching mode looks up the item GUID that EffectManager holds for the mode.
        if (useTeachingModeDefault()) {
            DebugLog.TraceSection traceSection = DebugLog.trace("CameraLipstickPanel", "indexOf::useTeachingModeBaDefaultItemRule()");
            int position = paletteAdapter.indexOf(EffectManager.getInstance().getSkuItemGuid(getBeautyMode()));
            traceSection.close();
            return position;
        }
        // When the brand palette has fewer than two colors, the lookup is by palette object.
        // Otherwise it is by palette GUID.
        if (((YMKPrimitiveData.PalettePrimitive) this.skuUnit.getBrandPalette().getData()).getColorCount() < 2) {
            DebugLog.TraceSection traceSection = DebugLog.trace("CameraLipstickPanel", "indexOf::ColorCount() < 2");
            int position = paletteAdapter.indexOf(this.skuUnit.getPalette());
            traceSection.close();
            return position;
        }
        DebugLog.TraceSection traceSection = DebugLog.trace("CameraLipstickPanel", "indexOf");
        int position = paletteAdapter.indexOf(this.skuUnit.getPalette().getGuid());
        traceSection.close();
        return position;
    }

    private void syncCategoryFromPalette() {
        // Jumping straight to a category breaks the cycle's position, so advanceCategory follows
        // to restore it before the label is set.
        setCategory(categoryOf(this.skuUnit.getPalette()));
        advanceCategory();
        setCategoryText(this.currentCategory.stringId);
    }

    private Category categoryOf(SkuUnit.Palette palette) {
        // Palettes with one color or none are ONE_COLOR. Multi-color palettes are OMBRE unless
        // their stored style reports two colors, and a missing style also counts as OMBRE.
        if (((YMKPrimitiveData.PalettePrimitive) palette.getData()).getColorCount() <= 1) {
            return Category.ONE_COLOR;
        }
        YMKPrimitiveData.LipstickStyle style = PanelDataCenter.getLipstickStyle(palette.getGuid());
        if (style == null || !style.getStyle().isTwoColors()) {
            return Category.OMBRE;
        }
        return Category.TWO_COLORS;
    }

    private void setCategory(Category category) {
        this.currentCategory = category;
    }

    // Moves the category cycle forward until it has just returned the current category.
    private void advanceCategory() {
        // The cycle holds every category, so the loop stops within three calls. For example, when
        // the cycle last gave ONE_COLOR and the current category is TWO_COLORS, it reads OMBRE and
        // then TWO_COLORS, and the next click yields ONE_COLOR.
        while (this.currentCategory != this.categoryCycle.next()) {
        }
    }

    private int getCategoryColorCount() {
        // One for ONE_COLOR and two for both other categories.
        return this.currentCategory.colorCount;
    }

    private void startIntroAnimation() {
        if (this.lipstickAnimator == null) {
            // Built once and restarted on later calls.
            this.lipstickAnimator = LipstickAnimations.create(this.topCircle, this.bottomCircle);
        }
        showCircles();
        // Alpha is set to zero after the circles are made visible, so they are not seen at full
        // strength during the 500 ms start delay.
        setCircleAlpha(0.0f);
        this.lipstickAnimator.start();
        // Counted at each start, which is what shouldShowIntro limits.
        PreferenceHelper.increaseLipstickCategoryHintCount();
    }

    private void setCircleAlpha(float alpha) {
        this.topCircle.setAlpha(alpha);
        this.bottomCircle.setAlpha(alpha);
    }

    private void showCircles() {
        this.topCircle.setVisibility(View.VISIBLE);
        this.bottomCircle.setVisibility(View.VISIBLE);
    }

    private static class LipstickAnimations {
        static Animator create(View topCircle, View bottomCircle) {
            AnimatorSet result = new AnimatorSet();
            // Both circle sequences start together after a 500 ms delay.
            result.setStartDelay(500L);
            result.playTogether(topCircleAnimator(topCircle), bottomCircleAnimator(bottomCircle));
            return result;
        }

        private static Animator topCircleAnimator(View target) {
            AnimatorSet result = new AnimatorSet();
            // The steps take 167, 167, 668 and 668 ms, 1670 ms in all. The circle fades in while
            // shrinking to 0.65, grows back to 0.75, holds at 0.8 alpha, then fades out.
            result.playSequentially(together(167L, alpha(target, 0.05f, 0.6f), scaleX(target, 1.0f, 0.65f), scaleY(target, 1.0f, 0.65f)),
                    together(167L, alpha(target, 0.6f, 0.8f), scaleX(target, 0.65f, 0.75f), scaleY(target, 0.65f, 0.75f)),
                    together(668L, alpha(target, 0.8f, 0.8f), scaleX(target, 0.75f, 0.75f), scaleY(target, 0.75f, 0.75f)),
                    together(668L, alpha(target, 0.8f, 0.0f)));
            return result;
        }

        private static Animator bottomCircleAnimator(View target) {
            AnimatorSet result = new AnimatorSet();
            // The steps take 334 ms and then four of 167 ms, 1002 ms in all. The circle grows from
            // nothing to 0.95, dims, then swells to 1.25 while fading to zero.
            result.playSequentially(together(334L, alpha(target, 0.0f, 0.3f), scaleX(target, 0.0f, 0.4f), scaleY(target, 0.0f, 0.4f)),
                    together(167L, alpha(target, 0.3f, 0.6f), scaleX(target, 0.4f, 0.95f), scaleY(target, 0.4f, 0.95f)),
                    together(167L, alpha(target, 0.6f, 0.4f)),
                    together(167L, alpha(target, 0.4f, 0.2f), scaleX(target, 0.95f, 1.25f), scaleY(target, 0.95f, 1.25f)),
                    together(167L, alpha(target, 0.2f, 0.0f)));
            return result;
        }

        private static Animator together(long duration, Animator... animators) {
            AnimatorSet result = new AnimatorSet();
            // The set's duration is applied to every child, so all animators in one step share the
            // same time.
            result.setDuration(duration);
            result.playTogether(animators);
            return result;
        }

        private static Animator alpha(View target, float from, float to) {
            return ObjectAnimator.ofFloat(target, View.ALPHA, new float[]{from, to});
        }

        private static Animator scaleX(View target, float from, float to) {
            return ObjectAnimator.ofFloat(target, View.SCALE_X, new float[]{from, to});
        }

        private static Animator scaleY(View target, float from, float to) {
            return ObjectAnimator.ofFloat(target, View.SCALE_Y, new float[]{from, to});
        }
    }

    @Override
    protected void updateMenu(boolean filterChanged) {
        // The category is synced only for SKUs with patterns, and before the base menu update.
        if (this.skuUnit.isPatternEnabled()) {
            DebugLog.TraceSection setCategoryByPalette = DebugLog.trace("CameraLipstickPanel", "setCategoryByPalette");
            syncCategoryFromPalette();
            setCategoryByPalette.close();
        }
        super.updateMenu(filterChanged);
    }

    @Override
    protected void updateExclusiveActionButton(boolean updateSlider) {
        // After the base update, the palette textures follow the selected pattern.
        super.updateExclusiveActionButton(updateSlider);
        DebugLog.TraceSection updatePaletteTexture = DebugLog.trace("CameraLipstickPanel", "updatePaletteTexture");
        updatePaletteTexture();
        updatePaletteTexture.close();
    }

    @Override
    public void onPatternSelected(int position) {
        Log.d("CameraLipstickPanel", "onPatternClick position: " + position);
        super.onPatternSelected(position);
        // The base class handles the selection first, so the texture reflects the newly selected
        // pattern.
        updatePaletteTexture();
    }

    @Override
    public void onPaletteSelected(int position) {
        Log.d("CameraLipstickPanel", "onPaletteClick position: " + position);
        super.onPaletteSelected(position);
        // Runs after the base selection, like the pattern case.
        updatePaletteTexture();
    }

    @Override
    void markSelectionChanged() {
        SkuUnit.Pattern2 pattern;
        SkuUnit.Palette palette = this.skuUnit.getBrandPalette();
        // For SKUs without patterns whose brand palette has lipstick rows in the database, the
        // base behavior applies.
        if (!this.skuUnit.isPatternEnabled() && !CollectionUtils.isEmpty((Collection) LipstickDao.queryGuids(YmkDatabase.readableDatabase(), ((YMKPrimitiveData.PalettePrimitive) palette.getData()).getGuid(), (YMKPrimitiveData.SourceType) null))) {
            super.markSelectionChanged();
            return;
        }
        // Otherwise the SKU unit gets the adapter's pattern matching lipstickType, or the NONE
        // pattern when the adapter lacks it.
        int position = this.patternAdapter.indexOf(this.lipstickType.getId());
        if (position != -1) {
            pattern = ((CommonPanelItems.PatternItem) this.patternAdapter.getItem3(position)).getPattern();
        } else {
            pattern = SkuUnit.Pattern2.NONE;
        }
        this.skuUnit.setPattern(pattern);
    }

    void updatePaletteTexture() {
        // With no pattern selected, the type falls back to GLOSS and the palette gets an empty
        // pattern id.
        this.lipstickType = this.patternAdapter.isPatternSelected() ? YMKPrimitiveData.LipstickType.fromPatternGuid(((CommonPanelItems.PatternItem) this.patternAdapter.getSelectedItem()).getPattern().getId()) : this.defaultLipstickType;
        this.paletteAdapter.setColorAndPattern(this.lipstickType.getTextureName(), this.patternAdapter.isPatternSelected() ? ((CommonPanelItems.PatternItem) this.patternAdapter.getSelectedItem()).getPattern().getId() : "");
    }

    @Override
    DataEditCenter.DataEditor getEditCenterData() {
        return EditDataHolder.getLipstickEditData();
    }

    @Override
    public void refreshOnResume() {
        super.refreshOnResume();
        // The type is reset before recomputing, so without a selected pattern the textures use
        // GLOSS again.
        this.lipstickType = this.defaultLipstickType;
        updatePaletteTexture();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return this.skuEventListener;
    }

    @Override
    protected void hideColorPicker() {
        // Only the picker's controls are disabled. The picker itself stays in place.
        this.colorPickerUnit.setControlsEnabled(false);
    }

    @Override
    protected void applyColors() {
        List<YMKPrimitiveData.MakeupColor> makeupColor;
        // This uses the picker flag, not the apply flag that createApplyConfiguration checks.
        if (FeatureFlags2.MakeupColors.useNewPicker()) {
            makeupColor = getMakeupColorsV2(this.skuUnit, getBeautyMode(), this.paletteAdapter);
        } else {
            makeupColor = getMakeupColors(this.skuUnit, getBeautyMode(), this.paletteAdapter);
        }
        // An empty list passes intensity 0, but setPickerColors then only disables the controls,
        // so that value is never used.
        setPickerColors(makeupColor, CollectionUtils.isEmpty((Collection) makeupColor) ? 0 : makeupColor.get(0).getIntensity());
    }

    /** The patterns the color picker offers: the SKU's patterns. */
    private List<SkuUnit.Pattern2> getColorPickerPatterns() {
        return getPatternList();
    }

    private void onColorPickerDone() {
        // Finishing in the picker only disables its controls.
        hideColorPicker();
    }

    private void refreshIntensity() {
        // Refreshes the picker after the palette list is rebuilt.
        refreshColorPicker();
    }
}
