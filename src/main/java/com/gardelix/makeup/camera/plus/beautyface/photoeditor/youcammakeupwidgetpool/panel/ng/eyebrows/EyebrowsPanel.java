/*
 * Runs the eyebrow editing panel. It loads the SKU's palettes into a color grid and the chosen
 * palette's patterns into a pattern grid, keeps the color, shape and 3D fine-tune sliders in step
 * with the session's edit setting, and sends each change to the Stylist as a preview render. Data
 * moves through loadPalettes, initPalette and initPattern, and each hop does its loading on an io
 * or query scheduler before returning to the main thread. Slider pairs are cached per PatternMode
 * in patternValuesByMode, so switching patterns can bring earlier values back. Palette position 0
 * is treated as the no-eyebrow state, and several methods branch on it through setupButtons. A
 * color picker unit keeps backups in ColorPickerStore so edits can be compared against the
 * original and reset.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyebrows;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.LipstickResult;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.UnitFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.FeatureTabUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.IntConverter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ResourceColors;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.AppContext;
import com.pf.common.checks.Checks;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.RxRunnables;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

/**
 * The handlers in this class dereference skuUnit, paletteAdapter, patternAdapter, colorPicker and
 * the sliders, and all of these are built during onActivityCreated. Template application, SKU
 * changes and image-state events therefore need onActivityCreated to have finished first.
 */
public class EyebrowsPanel extends EditingSessionPanel {

    /**
     * Non-3D defaults read from EyebrowMode. The ORIGINAL pair is used when the current pattern's
     * eyebrow mode is ORIGINAL, and the ART_DESIGN pair otherwise. They seed patternValuesByMode
     * and replace missing cloud or cached values in initSliderValues and restoreSliderValues.
     */
    public final static int ORIGINAL_INTENSITY = YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultIntensity();

    public final static int ORIGINAL_SHAPE = YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultShape();

    public final static int ART_DESIGN_INTENSITY = YMKPrimitiveData.EyebrowMode.ART_DESIGN.getDefaultIntensity();

    public final static int ART_DESIGN_SHAPE = YMKPrimitiveData.EyebrowMode.ART_DESIGN.getDefaultShape();

    /**
     * SKU GUIDs that turn a try-it-on template into a deluxe preview. For these, onPatternsLoaded
     * opens the pattern tab instead of the color tab. The flag is cleared after the first
     * successful render.
     */
    private static final Set<String> DELUXE_SKU_GUIDS = ImmutableSet.of("KAIDEL_20151217_BR_01",
        "KAIDEL_20151217_BR_02", "KAIDEL_20151217_BR_03", "KAIDEL_20151217_BR_04");

    private final static String TAG = "EyebrowsPanel";

    private RecyclerView tabRecycler;
    private EyeBrowsTabCategoryAdapter tabCategoryAdapter;
    private View toolView;
    private SeekBarUnit archSlider;
    private SeekBarUnit thicknessSlider;
    private SeekBarUnit.DualTitleSeekBarUnit leftRightSlider;
    private SeekBarUnit.DualTitleSeekBarUnit topBottomSlider;
    private View placementView;
    /**
     * Shade and alpha support flags copied by setThreeDValues. saveMakeupSettings passes them into
     * the 3D setting unchanged, so they must be refreshed whenever a new mask or saved setting is
     * loaded.
     */
    private boolean isFineTuned;
    private boolean isPaletteEnabled;
    /**
     * Owns the SKU's palettes, patterns and current selection. It is built in initSkuUnit after
     * the sliders exist, because the builder registers colorSlider and shapeSlider as slider 0 and
     * slider 1.
     */
    SkuUnit skuUnit;
    private SeekBarUnit colorSlider;
    private SeekBarUnit shapeSlider;
    private FeatureTabUnit featureTabUnit;
    private ViewFlipper categoryFlipper;
    private RecyclerView colorGrid;
    private RecyclerView patternGrid;
    private EyebrowsPaletteAdapter paletteAdapter;
    private EyebrowsPatternAdapter patternAdapter;
    private SkuItemBinder skuPanelAdapterHelper;
    /**
     * Set from applyTemplate's needToSwitchSku and cleared once patterns are loaded or applied.
     * While it is true, onSkuChanged asks for no preview update, and initSliderValues passes
     * SKU-mode values through skuUnit.reviseValues even on the first load.
     */
    private boolean needsReload;
    /**
     * True from template application until the next initSliderValues call. During that window the
     * session's current edit setting is read as the source of slider values instead of defaults,
     * and onPatternsLoaded recomputes the slider values even when needUpdate is false.
     */
    private boolean isFirstLoad;
    /**
     * Non-null while a Stylist render started by updatePreview is outstanding. applyPattern
     * refuses to start while it is set. Only the callback whose task object is this same instance
     * clears it, so an older task's result cannot unblock a newer one.
     */
    private BeautifierTaskInfo pendingTaskInfo;
    private boolean isDeluxePreview;
    /**
     * Computed from the template's extra and used only to decide isDeluxePreview.
     */
    private boolean isTryItOn;
    /**
     * Deluxe pattern named by the applied template, or NONE. isDeluxePatternSelected compares it
     * with the current setting's pattern to choose the busy text.
     */
    private KaiPattern selectedPattern;
    /**
     * Created in updateCompareButton. It reads and writes colorSlider and shapeSlider, and its
     * presenter callbacks use paletteAdapter and patternAdapter selections, so both grids must
     * have a selection before those callbacks run.
     */
    private ColorPickerUnit colorPicker;
    private View tabContainerView;
    /**
     * Holds the COLOR tab first and the PATTERN tab second. selectCategory indexes this list by
     * TabCategory ordinal, so the order must match the enum.
     */
    private final List<FeatureTabUnit.TabDescriptor> featureTabs = new ArrayList<>();
    /**
     * Holds the surface value passed to setThreeDValues, and saveMakeupSettings writes it back
     * into the 3D setting. It starts at -1 until a 3D load assigns it.
     */
    private int savedArchValue = -1;
    /**
     * Highlight and shadow intensities kept outside any slider. They start at -1000, the same
     * value setThreeDValues treats as unset and replaces with the default polish.
     * updateThreeDValues converts them to slider scale for the color picker.
     */
    private int savedThicknessValue = -1000;
    private int savedPlacementValue = -1000;

    /**
     * Logs one click event each time the SKU panel opens, and reports skuUnit as the primary SKU
     * panel to the shared SKU panel machinery.
     */
    private final SkuPanel.SkuEventListener skuPanelListener = new SkuPanelBinding() {
        @Override
        public void onPanelOpened() {
            new ClickEventLogger(
                YMKFeatures.EventFeature.Eyebrows).send();
        }

        @Override
        public SkuUnit getPrimarySkuPanel() {
            return skuUnit;
        }
    };

    /**
     * Slider cache keyed by PatternMode. Each value is an (intensity, shape) pair.
     * initPatternValues fills all five keys, and putPatternValues only replaces keys that already
     * exist, so writes made before initStylist runs are dropped.
     */
    private final Map<PatternMode, PatternValues> patternValuesByMode = new EnumMap<>(
            PatternMode.class);

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    /**
     * First asks the SKU panel whether the SKU must switch. The resulting boolean is handed to the
     * private overload, which reconfigures the panel for the template.
     */
    @Override
    protected io.reactivex.Completable applyTemplate(TemplateItem item) {
        return applySkuPanelAction(skuUnit).flatMapCompletable(needToSwitchSku ->
            applyTemplate(item, needToSwitchSku)
        );
    }

    /**
     * The returned Completable finishes immediately. The palette and pattern grids are rebuilt in
     * the separate initColorGrid subscription, so callers cannot wait on it for the grids to be
     * ready.
     */
    private CompletableSource applyTemplate(final TemplateItem item, final Boolean needToSwitchSku) throws Exception {
        needsReload = needToSwitchSku;
        isFirstLoad = true;
        isTryItOn = item.getExtra() instanceof SkuTemplateUtils.SkuTryItUrl;

        // Templates that carry color-picker arguments first copy the five 3D values from
        // EditDataHolder's current setting into the session's stored state and the edit session.
        if (item.getExtra() instanceof ColorPickerUnit.ColorPickerArgs) {
            resetPanZoomView();
        }

        // Reads skuUnit's metadata after applySkuPanelAction has settled the SKU, so the GUID is
        // the one the template switched to.
        isDeluxePreview = isTryItOn && DELUXE_SKU_GUIDS.contains(skuUnit.getSkuMetadata().getGuid());
        selectedPattern = KaiPattern.fromId(item.getPatternGuid());
        colorPicker.setSkuId(skuUnit.getSkuMetadata().getGuid());
        // Loads palettes with no preview update; when that completes, onTemplateApplied applies
        // the SKU or falls back to the no-eyebrow state.
        initColorGrid(needToSwitchSku, false).subscribe(
            RxRunnables.onComplete(() -> onTemplateApplied(needToSwitchSku))
        );

        return io.reactivex.Completable.complete();
    }

    /**
     * Applies the SKU state only while the fragment view exists. If the palette selection is at
     * the none position, it loads patterns for position 0 and applies none, re-rendering only when
     * the SKU was switched.
     */
    private void onTemplateApplied(final Boolean needToSwitchSku) {
        if (getView() != null) {
            applySkuUnit(skuUnit);
        }

        if (setupButtons()) {
            selectPaletteAt(0, needToSwitchSku);
        }
    }

    private void applyStyle(Stylist.StylistTask task, com.google.common.util.concurrent.FutureCallback<BeautifierTaskInfo> callback) {
        applyStylistWithCallback(task, callback);
    }

    private void onStyleApplied(BeautifierTaskInfo info) {
        commitBeautifierTask(info);
    }

    private void onStyleTaskFinished() {
        resetStylistMode();
    }

    /**
     * Uses the image id as the session id, which is the key StatusManager uses to look up session
     * state.
     */
    private long getSessionId() {
        return getImageId();
    }

    private void applySkuUnit(SkuUnit sku) {
        applySkuAfterState(sku);
    }

    /**
     * Copies alpha, smoothness, shape, highlight intensity and shadow intensity from
     * EditDataHolder's current setting. The targets are the stored current state of this session
     * and the edit session, so a later compare or reset sees the same 3D values.
     */
    private void resetPanZoomView() {
        DataEditCenter.Setting editingSetting = EditDataHolder
                .getCurrentSetting();
        DataEditCenter.Setting editingSetting2 = StatusManager.getInstance()
                .getSessionManager(getSessionId())
                .getCurrentState()
                .getEditData()
                .getSetting();
        DataEditCenter.Setting origSetting = getEditSession().getSetting();

        copyThreeDValues(editingSetting, editingSetting2);
        copyThreeDValues(editingSetting, origSetting);
    }

    /**
     * The first argument is the source and the second the target, despite the parameter names. A
     * null target is skipped; the source is not checked.
     */
    private static void copyThreeDValues(DataEditCenter.Setting newSetting, DataEditCenter.Setting origSetting) {
        if (origSetting == null) {
            return;
        }

        origSetting.setAlpha(newSetting.getAlpha());
        origSetting.setSmoothness(newSetting.getSmoothness());
        origSetting.setShape(newSetting.getShape());
        origSetting.setHighlightIntensity(newSetting.getHighlightIntensity());
        origSetting.setShadowIntensity(newSetting.getShadowIntensity());
    }

    /**
     * Inflates without attaching to the container. Child views are looked up later through
     * findChildView.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_eyebrows, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters here. setupColorPickerButton builds the sliders, tabs, SkuUnit, Stylist
        // state and SkuItemBinder. updateCompareButton then hands shapeSlider and colorSlider to
        // the color picker, and it would receive nulls if it ran first.
        setupColorPickerButton();
        updateCompareButton();
    }

    /**
     * Returns true when the palette grid's selection is position 0, which this class treats as the
     * no-eyebrow state. paletteAdapter must already exist.
     */
    private boolean setupButtons() {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * Builds the color picker with a presenter that links it to this panel. The picker's slider
     * values, palette and pattern selections, ColorPickerStore backups and PanelDataCenter
     * persistence all meet inside these callbacks.
     */
    private void updateCompareButton() {
        final ColorPickerUnit.CompareHandler compareHandler = new ColorPickerUnit.CompareHandler(this);
        colorPicker = ColorPickerUnit.create(
            this, new ColorPickerPresenter<YMKPrimitiveData.ColorPrimitive>() {
                @Override
                public void onColorsChanged(List<YMKPrimitiveData.ColorPrimitive> colors) {
                    // Custom colors take effect through updatePreview, which copies the picker's
                    // colors into the Stylist and does a full re-render.
                    updatePreview(true, true);
                }

                // The picker sends values on slider scale. Shape, alpha and smoothness go straight
                // into the shape, arch and thickness sliders. Highlight and shadow are converted
                // back with fromSliderValue and kept in the saved intensity fields, so
                // saveMakeupSettings picks up all five.
                @Override
                public io.reactivex.Completable applyBrow(
                    int alpha, int smoothness, int shape, int highlight, int shadow) {

                    shapeSlider.setProgress(shape);
                    archSlider.setProgress(alpha);
                    thicknessSlider.setProgress(smoothness);
                    savedThicknessValue = IntConverter.fromSliderValue(highlight);
                    savedPlacementValue = IntConverter.fromSliderValue(shadow);

                    // Without an edit setting the sliders have already moved, but nothing is
                    // persisted.
                    if (getEditSession().getSetting() == null) {
                        Log.error(TAG, "[on3dBrowValuesUpdate] setting is null");
                        return io.reactivex.Completable.complete();
                    }

                    saveMakeupSettings();
                    final DataEditCenter.Setting editSetting = getEditSession()
                            .getSetting();
                    // Stores the 3D values as LipstickData under the setting's pattern and palette
                    // GUIDs. loadThreeDValues later reads them back through getLipstickData.
                    return PanelDataCenter.saveLipstickData(editSetting.getPatternGuid(),
                        editSetting.getPaletteGuid(), toLipstickData(editSetting));
                }

                // Flattens a setting's eight 3D fields for storage and for the compare backups
                // built in backupOriginal.
                private LipstickResult.LipstickData toLipstickData(final DataEditCenter.Setting editingSetting) {
                    return toLipstickData(
                        editingSetting.getAlpha(),
                        editingSetting.getSmoothness(),
                        editingSetting.getShape(),
                        editingSetting.getHighlight(),
                        editingSetting.getShadow(),
                        editingSetting.getSurface(),
                        editingSetting.getHighlightIntensity(),
                        editingSetting.getShadowIntensity()
                    );
                }

                private LipstickResult.LipstickData toLipstickData(
                    final int alpha,
                    final int smoothness,
                    final int shape,
                    final int highlight,
                    final int shadow,
                    final int surface,
                    final int highlightIntensity,
                    final int shadowIntensity) {

                    // Constructor order differs from the parameter order: alpha, smoothness,
                    // highlight, shadow, then shape, surface and the two intensities. The five
                    // leading strings and the last one are left empty.
                    return new LipstickResult.LipstickData(
                        "",
                        "",
                        "",
                        "",
                        "",
                        String.valueOf(alpha),
                        String.valueOf(smoothness),
                        String.valueOf(highlight),
                        String.valueOf(shadow),
                        String.valueOf(shape),
                        String.valueOf(surface),
                        String.valueOf(highlightIntensity),
                        String.valueOf(shadowIntensity),
                        ""
                    );
                }

                // Requires the selected palette item to be a ColorAdapter.ColorItem, because of
                // the cast. The applied mark is recorded for the palette's pattern and palette
                // GUIDs before the colors are saved.
                @Override
                public io.reactivex.Completable onApply() {
                    final ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
                    final SkuUnit.Palette palette = colorItem.getPalette();
                    String patternGuid = palette.getPatternGuid();
                    String paletteGuid = palette.getGuid();

                    ColorPickerHelper.getInstance().markApplied(patternGuid, paletteGuid);

                    return applyPickedColors();
                }

                // Takes a backup of the untouched setting before the picker edits anything. The
                // backup is what compare and reset read.
                @Override
                public void onOpen() {
                    backupOriginal();
                }

                // Redraws every palette cell so swatches show the colors just picked.
                @Override
                public void onEdited() {
                    paletteAdapter.notifyDataSetChanged();
                }

                // Reset builds the state to return to from the backup. It returns early if that
                // state has no setting, for example when getCompareState found no backup.
                @Override
                public void onReset() {
                    final DataEditCenter resetSetting = getCompareState();

                    final DataEditCenter.Setting editingSetting = resetSetting
                            .getSetting();
                    if (editingSetting == null) {
                        Log.error(TAG, "[onReset] resetSetting is null");
                        return;
                    }

                    // Palette and pattern are captured here so the asynchronous steps below use
                    // the selection that existed when reset began.
                    final ColorAdapter.ColorItem item = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
                    final SkuUnit.Palette palette = item.getPalette();
                    final SkuUnit.Pattern2 patternHolder =
                        ((EyebrowsPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern();

                    final List colors = editingSetting.getColors();

                    // Keeps a busy indicator up for the whole reset chain. doFinally closes it on
                    // success, error or disposal.
                    final BusySession session = newBusySession();
                    ColorPickerHelper.getInstance().markReset(palette.getPatternGuid(), palette.getGuid());
                    // Runs in sequence: apply the backup values, save every stored backup for this
                    // palette as custom colors, switch to the main thread, and on success delete
                    // those backups. Deleting first would leave restoreBackups nothing to save.
                    addDisposable(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> resetToBackup(colors, editingSetting, palette, patternHolder))
                        .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> restoreBackups(palette)))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(() -> clearBackups(palette), RxSchedulers.ERROR_CONSUMER));
                }

                // When the backup has colors, this pushes its 3D values into the sliders,
                // refreshes the picker, saves the picked colors and then finishes the reset on the
                // main thread. With an empty color list it completes without changing anything.
                private CompletableSource resetToBackup(List colors, DataEditCenter.Setting editingSetting,
                                          SkuUnit.Palette palette, SkuUnit.Pattern2 patternHolder)
                    throws Exception {

                    if (!CollectionUtils.isEmpty(colors)) {
                        setThreeDValues(
                                editingSetting.getShape(),
                                editingSetting.getAlpha(),
                                editingSetting.getSmoothness(),
                                editingSetting.getHighlight(),
                                editingSetting.getShadow(),
                                editingSetting.getSurface(),
                                editingSetting.isShadeSupported(),
                                editingSetting.isAlphaSupported(),
                                editingSetting.getHighlightIntensity(),
                                editingSetting.getShadowIntensity());

                        updateColorPicker(editingSetting);

                        return applyPickedColors().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .andThen(io.reactivex.Completable.fromRunnable((Runnable)
                                () -> {
                                    finishReset(colors, palette, patternHolder);
                                }));
                    } else {
                        return io.reactivex.Completable.complete();
                    }
                }

                // Re-renders through onColorsChanged and drops the single store entry for this
                // palette id and pattern id.
                private void finishReset(List colors,
                                         SkuUnit.Palette palette, SkuUnit.Pattern2 patternHolder) {

                    onColorsChanged(colors);

                    ColorPickerStore.getInstance().remove(palette.getId(), patternHolder.getId());
                }

                // Saves every backup stored under the palette id. The combined Completable
                // finishes when all saves finish and fails if any of them fails.
                private CompletableSource restoreBackups(SkuUnit.Palette palette) throws Exception {
                    return Observable.fromIterable(ColorPickerStore.getInstance().getAll(palette.getId()))
                        .flatMapCompletable(backup ->
                            restoreBackup((ColorPickerStore.Entry) backup)
                        );
                }

                // Converts the entry's colors to ColorPrimitives and saves them under the entry's
                // own palette and pattern GUIDs.
                private CompletableSource restoreBackup(ColorPickerStore.Entry backup)
                    throws Exception {

                    return PanelDataCenter.saveCustomColors(backup.getPaletteGuid(), backup.getPatternGuid(),
                        PanelDataCenter.toColorPrimitives((Iterable) backup.getColors()));
                }

                private void clearBackups(SkuUnit.Palette palette) throws Exception {
                    ColorPickerStore.getInstance().removeAll(palette.getId());
                }

                // Opens the camera on the same SKU, palette and pattern. SkuItemGuid and
                // PaletteGuid both carry the palette GUID. The SKIP_CLEAR_SESSION_AND_BUFFER flag
                // is set to true.
                @Override
                public void onOpenCamera() {
                    final YMKPrimitiveData.PalettePrimitive eyeBrowsData = (YMKPrimitiveData.PalettePrimitive)
                        ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getData();
                    final YMKPrimitiveData.PatternPrimitive lipsData = (YMKPrimitiveData.PatternPrimitive)
                        ((EyebrowsPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern().getData();

                    startActivity(
                        new Intent(getContext(), CameraActivity.class)
                            .putExtra(
                                getResources().getString(R.string.BACK_TARGET_FINISH),
                                    true)
                            .putExtra("SkuType",
                                getBeautyMode().getFeatureType().toString())
                            .putExtra("SkuGuid", skuUnit.getSkuMetadata().getGuid())
                            .putExtra("SkuItemGuid", eyeBrowsData.getGuid())
                            .putExtra("PatternGuid", lipsData.getGuid())
                            .putExtra("PaletteGuid", eyeBrowsData.getGuid())
                            .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
                }

                // Shows the before-edit values while comparing. Alpha, smoothness and the two
                // intensities are converted to slider scale, and shape is passed as it is.
                // getCompareState builds a fresh DataEditCenter on each call, so the handler
                // receives a second copy.
                @Override
                public void onCompareStart() {
                    DataEditCenter.Setting cloudSetting = getCompareState()
                            .getSetting();

                    if (cloudSetting != null) {
                        colorPicker.setThreeDValues(
                                IntConverter.toSliderValue(cloudSetting.getAlpha()),
                                IntConverter.toSliderValue(cloudSetting.getSmoothness()),
                                cloudSetting.getShape(),
                                IntConverter.toSliderValue(cloudSetting.getHighlightIntensity()),
                                IntConverter.toSliderValue(cloudSetting.getShadowIntensity()));
                    }

                    compareHandler.show(colorPicker, getCompareState());
                }

                // Restores the picker from the live edit session, converting values to slider
                // scale the same way onCompareStart does, then hides the compare view.
                @Override
                public void onCompareEnd() {
                    DataEditCenter.Setting editingSetting = getEditSession()
                            .getSetting();

                    if (editingSetting != null) {
                        colorPicker.setThreeDValues(IntConverter.toSliderValue(editingSetting.getAlpha()),
                            IntConverter.toSliderValue(editingSetting.getSmoothness()), editingSetting.getShape(),
                            IntConverter.toSliderValue(editingSetting.getHighlightIntensity()),
                            IntConverter.toSliderValue(editingSetting.getShadowIntensity()));
                    }

                    compareHandler.hide(colorPicker);
                }

                // The picker must have colors and a valid selected index. The color slider takes
                // that color's intensity, the selected palette cell takes the full color list, the
                // session setting is rebuilt, and the palette colors are saved for the current
                // pattern and SKU setting.
                io.reactivex.Completable applyPickedColors() {
                    // Set the value of the selected color to the color seek bar
                    colorSlider.setProgress(((YMKPrimitiveData.ColorPrimitive) colorPicker.getColors()
                        .get(colorPicker.getSelectedIndex())).getIntensity());

                    if (paletteAdapter.hasSelectedItem()) {
                        final ColorAdapter.ColorItem item = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
                        item.setColors(colorPicker.getColors());
                        paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                    }

                    // saveMakeupSettings runs before savePaletteColors so the edit session already
                    // carries the new slider values that the save reads.
                    saveMakeupSettings();

                    return PanelDataCenter.savePaletteColors(
                        (YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem())
                            .getPalette().getData(),
                        PanelDataCenter.getPattern(getEditSession().getSetting().getPatternGuid()),
                        getEditSession().getSkuSetting(),
                        getBeautyMode());
                }

                // Builds a copy of the edit session that carries the backed-up colors and 3D
                // values for the selected palette and pattern GUIDs.
                DataEditCenter getCompareState() {
                    final YMKPrimitiveData.PalettePrimitive data = (YMKPrimitiveData.PalettePrimitive)
                        ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getData();
                    final YMKPrimitiveData.PatternPrimitive pattern = (YMKPrimitiveData.PatternPrimitive)
                        ((EyebrowsPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern().getData();

                    final ColorPickerStore.Entry backup = ColorPickerStore.getInstance()
                            .get(data.getGuid(), pattern.getGuid());

                    // A missing backup yields an empty DataEditCenter, whose setting callers check
                    // before use.
                    if (backup == null) {
                        Log.error(TAG, "[getCompareState] backeup is null");
                        return new DataEditCenter();
                    }

                    final DataEditCenter new_editData = new DataEditCenter(
                        getEditSession());
                    final LipstickResult.LipstickData lipstickData = backup.getLipstickData();
                    final List<YMKPrimitiveData.ColorPrimitive> colors = ColorPickerStore.getInstance()
                            .getColors(data.getGuid(), pattern.getGuid());

                    // When the store has no colors for this pair, the plain copy of the edit
                    // session is returned unchanged.
                    if (!CollectionUtils.isEmpty(colors)) {
                        DataEditCenter.Setting setting = new_editData.getSetting();

                        setting.setColors(colors);
                        // Intensity comes from the first backed-up color. backupOriginal gives
                        // every color the same intensity, so any of them would give the same
                        // result.
                        setting.setIntensity((float) colors.get(0).getIntensity());
                        setting.setAlpha(lipstickData.getAlpha());
                        setting.setSmoothness(lipstickData.getSmoothness());
                        setting.setShape(lipstickData.getShape());
                        setting.setHighlightIntensity(lipstickData.getHighlightIntensity());
                        setting.setShadowIntensity(lipstickData.getShadowIntensity());
                        new_editData.setSetting(setting);
                    }

                    return new_editData;
                }

                // Runs once per palette and pattern pair, because an existing entry blocks a
                // second backup. Later edits therefore never overwrite the original.
                void backupOriginal() {
                    final DataEditCenter.Setting editingSetting = getEditSession().getSetting();
                    if (editingSetting == null) {
                        return;
                    }

                    if (!ColorPickerStore.getInstance().contains(editingSetting.getPaletteGuid(),
                        editingSetting.getPatternGuid())) {
                        final ColorPickerStore.Entry backup =
                            ColorPickerStore.getInstance().getLatest(editingSetting.getPaletteGuid());
                        final ImmutableList.Builder cs = ImmutableList.builder();

                        final List<YMKPrimitiveData.ColorPrimitive> src_cs;

                        // Reuses the latest backup's colors for this palette only when the count
                        // matches the current setting. Otherwise the setting's own colors are
                        // copied.
                        if (backup != null && backup.getColors().size() == editingSetting.getColors().size()) {
                            src_cs = backup.getColors();
                        } else {
                            src_cs = editingSetting.getColors();
                        }

                        for (int i_1 = 0; i_1 < src_cs.size(); ++i_1) {
                            YMKPrimitiveData.ColorPrimitive c = new YMKPrimitiveData.ColorPrimitive(src_cs.get(i_1));
                            // Every copy takes the setting's intensity. For example, a setting
                            // with intensity 60.0 and three colors yields three copies at 60.
                            c.setIntensity((int) editingSetting.getIntensity());

                            cs.add(c);
                        }

                        ColorPickerStore.Entry entry = new ColorPickerStore.Entry.Builder()
                                .setBeautyMode(getBeautyMode())
                                .setPaletteGuid(editingSetting.getPaletteGuid())
                                .setPatternGuid(editingSetting.getPatternGuid())
                                .setColors(cs.build())
                                .setLipstickData(toLipstickData(editingSetting))
                                .build();

                        ColorPickerStore.getInstance()
                                .save(entry);
                    }
                }
            });

        // The picker drives the shape and color sliders directly.
        colorPicker.setSeekBars(shapeSlider, colorSlider);

        // Seeds the picker from an existing edit so reopening shows the colors already applied.
        if (getEditSession().getSetting() != null) {
            updateColorPicker(getEditSession().getSetting());
        }
    }

    /**
     * An empty color list disables the picker's controls. Otherwise the picker takes the colors
     * and the current 3D values.
     */
    private void updateColorPicker(DataEditCenter.Setting setting) {
        if (!CollectionUtils.isEmpty(setting.getColors())) {
            colorPicker.setColors(setting.getColors());
            colorPicker.setControlsEnabled(true);

            updateThreeDValues();
        } else {
            colorPicker.setControlsEnabled(false);
        }
    }

    /**
     * Enables the picker's 3D controls according to the current pattern. When they are enabled, it
     * copies the arch, thickness and shape slider positions and the saved intensities converted to
     * slider scale.
     */
    private void updateThreeDValues() {
        boolean supportThreeD =
            ((YMKPrimitiveData.PatternPrimitive) skuUnit.getPattern().getData()).getThreeDInfo().isSupported();

        colorPicker.setThreeDEnabled(supportThreeD);

        if (supportThreeD) {
            int darkShade = archSlider.getProgress();
            int highlightShade = thicknessSlider.getProgress();
            int levels = shapeSlider.getProgress();

            colorPicker.setThreeDValues(darkShade, highlightShade, levels,
                IntConverter.toSliderValue(savedThicknessValue),
                IntConverter.toSliderValue(savedPlacementValue));
        }
    }

    /**
     * Handles session changes such as undo or redo, and ignores events that report no change.
     */
    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState state = event.getSessionState();

        if (!event.isStateChanged()) {
            return;
        }

        // The SKU GUID is captured before the asynchronous check so onStateChanged can tell
        // whether the SKU changed while the check ran.
        final String skuGuid = skuUnit.getSkuMetadata().getGuid();

        // A failed SKU check is treated as needing a switch. After the state is applied,
        // onStateUpdated refreshes sliders or the no-eyebrow view.
        addDisposable(skuUnit.checkSkuSwitch(state)
            .onErrorReturnItem(true)
            .flatMapCompletable(
                needToSwitchSku -> onStateChanged(skuGuid, state, needToSwitchSku))
            .subscribe(
                () -> onStateUpdated(),
                RxSchedulers.ERROR_CONSUMER
            ));
    }

    /**
     * Re-syncs the controls to a session state. Slider values are set first, then either the
     * Stylist is re-pointed at the unchanged SKU's palette and pattern or the grids are rebuilt
     * for the new SKU. The slider Completable runs before the grid one.
     */
    private CompletableSource onStateChanged(final String skuGuid,
                               final SessionState state,
                               final Boolean needToSwitchSku) throws Exception {
        final boolean isSkuNeedToSwitch = !skuUnit.getSkuMetadata().getGuid().equals(skuGuid);

        final boolean supportThreeD =
            ((YMKPrimitiveData.PatternPrimitive) skuUnit.getPattern().getData()).getThreeDInfo().isSupported();

        final DataEditCenter editingData = state.getEditData();

        // With no saved setting, the sliders return to defaults (3D defaults when the pattern
        // supports 3D), and the palette adapter is rebuilt only if the SKU changed.
        if (!hasSetting(state)) {
            resetToDefault(supportThreeD, isSkuNeedToSwitch);
            updateTabs();

            return io.reactivex.Completable.complete();
        }

        DataEditCenter.Setting setting = editingData.getSetting();

        io.reactivex.Completable settings;

        // Non-3D patterns take intensity and level from the setting. The same method falls back to
        // non-3D defaults when the setting is null.
        if (!supportThreeD) {
            SkuUnit.SliderValues values = new SkuUnit.SliderValues.Builder()
                    .setIntensity((int) (setting != null
                        ? setting.getIntensity()
                        : defaultIntensity(false, isOriginalEyebrow())))
                    .setShape(setting != null ? setting.getLevel() : defaultShape(false, isOriginalEyebrow()))
                    .build();
            colorSlider.setProgress(values.getIntensity());
            shapeSlider.setProgress(values.getShape());

            settings = io.reactivex.Completable.complete();
        } else if (setting != null) {
            // An intensity of -1.0 means unset; saveMakeupSettings writes that value for the
            // no-eyebrow placeholder. In that case the 3D default intensity is used.
            colorSlider.setProgress(
                setting.getIntensity() != -1.0F
                    ? (int) setting.getIntensity()
                    : defaultIntensity(true, isOriginalEyebrow()));
            setThreeDValues(
                setting.getShape(),
                setting.getAlpha(),
                setting.getSmoothness(),
                setting.getHighlight(),
                setting.getShadow(),
                setting.getSurface(),
                setting.isShadeSupported(),
                setting.isAlphaSupported(),
                setting.getHighlightIntensity(),
                setting.getShadowIntensity());
            settings = io.reactivex.Completable.complete();
        } else {
            settings = loadThreeDValues(false);
        }

        final io.reactivex.Completable makeupStates;
        // When the SKU did not change, the palette, colors and pattern already in skuUnit are
        // pushed to the Stylist and the grid selections, and the session state is saved again.
        if (!isSkuNeedToSwitch) {
            final SkuUnit.Palette palette = skuUnit.getPalette();

            // Retrieve palette related data
            Stylist.getInstance().setPalette(palette);
            selectPaletteItem(palette);
            final List<YMKPrimitiveData.ColorPrimitive> colors = PanelDataCenter.getColors(
                (YMKPrimitiveData.PalettePrimitive) palette.getData());
            if (!CollectionUtils.isEmpty(colors)) {
                Stylist.getInstance().setColors(colors);
            }

            // Retrieve pattern related data
            final SkuUnit.Pattern2 patternHolder = skuUnit.getBrandPattern();
            final YMKPrimitiveData.PatternPrimitive eyebrowsData =
                (YMKPrimitiveData.PatternPrimitive) patternHolder.getData();
            Stylist.getInstance().setPattern(patternHolder);
            selectPatternItem(eyebrowsData);

            saveMakeupState(
                patternHolder.getGuid(),
                palette.getGuid());

            makeupStates = io.reactivex.Completable.complete();
        } else {
            // A changed SKU rebuilds both grids with a re-render but without a preview update.
            makeupStates = initColorGrid(
                /*needUpdate*/false, /*needReRender*/true);
        }

        updateTabs();

        // Slider values are settled before the grids rebuild, so the preview rendered during the
        // rebuild uses them.
        return settings
            .andThen(makeupStates);
    }

    /**
     * Hides the sliders when no eyebrow is selected. Otherwise it refreshes the sliders from the
     * SKU and reapplies it.
     */
    private void onStateUpdated() {
        if (setupButtons()) {
            onNoneSelected();
        } else {
            updateSliders();
            applySkuUnit(skuUnit);
        }
    }

    /**
     * True only when both the edit data and its setting exist.
     */
    private static boolean hasSetting(final SessionState state) {
        return state.getEditData() != null && state.getEditData().getSetting() != null;
    }

    /**
     * supportShade selects the 3D defaults. A true second argument selects ORIGINAL, which is what
     * callers pass when isOriginalEyebrow holds. For example, defaultIntensity(false, true)
     * returns ORIGINAL_INTENSITY.
     */
    private static int defaultIntensity(final boolean supportShade, final boolean isArtMode) {
        if (supportShade) {
            final YMKPrimitiveData.EyebrowMode mode;
            if (isArtMode) {
                mode = YMKPrimitiveData.EyebrowMode.ORIGINAL;
            } else {
                mode = YMKPrimitiveData.EyebrowMode.ART_DESIGN;
            }

            return mode.getThreeDDefaultIntensity();
        } else {
            return isArtMode ? ORIGINAL_INTENSITY : ART_DESIGN_INTENSITY;
        }
    }

    /**
     * Same choice as defaultIntensity, but it returns shape defaults.
     */
    private static int defaultShape(final boolean supportShade, final boolean isArtMode) {
        if (supportShade) {
            final YMKPrimitiveData.EyebrowMode mode;
            if (isArtMode) {
                mode = YMKPrimitiveData.EyebrowMode.ORIGINAL;
            } else {
                mode = YMKPrimitiveData.EyebrowMode.ART_DESIGN;
            }

            return mode.getThreeDDefaultShape();
        } else {
            return isArtMode ? ORIGINAL_SHAPE : ART_DESIGN_SHAPE;
        }
    }

    /**
     * Builds the controls in dependency order. Views are found first, and the sliders exist before
     * SkuUnit registers them. SkuItemBinder comes last because it needs skuUnit's feature.
     */
    private void setupColorPickerButton() {
        applyQuickLaunchState();
        initSliders();
        initTabCategories();
        initFeatureTabs();
        initSkuUnit();
        initStylist();
        skuPanelAdapterHelper = new SkuItemBinder(skuUnit.getSkuFeature()) {
            @Override
            protected void onDeleteCompleted(boolean isOff, String skuGUID) {
                // When the removed item was in use, pattern position 1 is selected and applied as
                // a non-user change.
                if (isOff) {
                    patternAdapter.setSelectedPosition(1);
                    applyPattern(
                        ((EyebrowsPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern(),
                        /*isUserAction*/false);
                }
            }
        };
    }

    /**
     * Only looks up views. Every later init step uses these references, so this runs first.
     */
    private void applyQuickLaunchState() {
        tabContainerView = findChildView(R.id.tabContainerView);
        tabRecycler = (RecyclerView) findChildView(R.id.tabRecyclerView);
        toolView = findChildView(R.id.toolView);
        categoryFlipper = (ViewFlipper) findChildView(R.id.categoryFlipper);
        placementView = findChildView(R.id.placementView);
    }

    /**
     * Both tab callbacks route through selectTab, which also keeps the category recycler selection
     * in step.
     */
    private void initFeatureTabs() {
        final FeatureTabUnit.ColorTab colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View tab, int name, boolean fromUser) {
                selectTab(EyebrowsPanel.TabCategory.COLOR);
            }
        };

        final FeatureTabUnit.PatternTab patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View tab, int name, boolean fromUser) {
                selectTab(
                    EyebrowsPanel.TabCategory.PATTERN);
            }
        };

        // The adding order defines index 0 as COLOR and 1 as PATTERN for selectCategory.
        featureTabs.add(colorTab);
        featureTabs.add(patternTab);

        featureTabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.TabDescriptor> getTabs() {
                return featureTabs;
            }
        };

        featureTabUnit.bindClickListeners();
        // The panel opens on the color tab.
        featureTabUnit.selectTab(featureTabs.get(0));
    }

    /**
     * Tab widths depend on the recycler's laid-out width, so the layout manager and adapter are
     * attached only after the first layout pass.
     */
    private void initTabCategories() {
        tabCategoryAdapter = new EyeBrowsTabCategoryAdapter(getActivity());
        tabCategoryAdapter.setOnTriggerListener(this::onTabItemClicked);
        tabRecycler.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removes itself so the measuring runs once, not on every later relayout.
                tabRecycler.removeOnLayoutChangeListener(this);
                tabRecycler.setLayoutManager(
                        new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL,
                                false));
                // Each tab is created, bound and measured off-screen with unbounded width and at
                // most the recycler's height. Its measured width is subtracted from the recycler
                // width.
                List<Integer> widthList = new ArrayList<>();
                int widthDiff = tabRecycler.getWidth();
                for (int i = 0; i < tabCategoryAdapter.getItemCount(); i++) {
                    EyeBrowsTabCategoryAdapter.TabViewHolder holder =
                        (EyeBrowsTabCategoryAdapter.TabViewHolder) tabCategoryAdapter
                            .createViewHolder(tabRecycler, tabCategoryAdapter.getItemViewType(i));
                    tabCategoryAdapter.bindViewHolder(holder, i);

                    holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(tabRecycler.getHeight(),
                                    View.MeasureSpec.AT_MOST));
                    holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(),
                            holder.itemView.getMeasuredHeight());

                    int tabWidth = holder.itemView.getWidth();
                    widthList.add(tabWidth);
                    widthDiff -= tabWidth;
                }

                // Spread the remaining width over the tabs, the last one takes the rest
                int extra = widthDiff / tabCategoryAdapter.getItemCount();
                // For example, with width 1000 and three tabs of 200, 250 and 300, the leftover is
                // 250 and extra is 83. The tabs become 283, 333 and 300 + 250 - 2 × 83 = 384,
                // which sum to 1000. If there is no leftover, the tabs keep their natural widths.
                if (widthDiff > 0) {
                    for (int i = 0; i < widthList.size(); i++) {
                        if (i == widthList.size() - 1) {
                            widthList.set(i, widthList.get(i) + widthDiff - (
                                    tabCategoryAdapter.getItemCount() - 1) * extra);
                        } else {
                            widthList.set(i, widthList.get(i) + extra);
                        }
                    }
                    tabCategoryAdapter.setTabWidths(widthList);
                }
                // The adapter is attached on the UI thread after the widths are known.
                AppContext.runOnUiThread(() -> attachAdapter());
            }

            private void attachAdapter() {
                tabRecycler.setAdapter(tabCategoryAdapter);
            }
        });
    }

    /**
     * Negative positions are clamped to 0, and a missing item falls back to COLOR.
     */
    private boolean onTabItemClicked(HolderTypeFactory.TriggerEvent event) {
        int position = event.getPosition();
        EyeBrowsTabCategoryAdapter.TabCategoryItem item =
            tabCategoryAdapter.getCategoryItem(position <= 0 ? 0 : position);
        TabCategory category = item != null ? item.getCategory() : TabCategory.COLOR;
        EyebrowsPanel.this.selectCategory(category);
        return true;
    }

    /**
     * A pattern that supports fine-tuning shows the full category recycler. Any other pattern
     * shows only the two-tab container, and a fine-tune category that was selected falls back to
     * COLOR.
     */
    private void updateTabs() {
        if (isFineTuneAvailable()) {
            tabContainerView.setVisibility(View.GONE);
            tabRecycler.setVisibility(View.VISIBLE);
        } else {
            tabContainerView.setVisibility(View.VISIBLE);
            tabRecycler.setVisibility(View.GONE);

            int position = tabCategoryAdapter.getSelectedPosition();
            if (tabCategoryAdapter.isValidPosition(position)) {
                TabCategory category = tabCategoryAdapter.getCategoryItem(position).getCategory();

                if (category != TabCategory.COLOR && category != TabCategory.PATTERN) {
                    category = TabCategory.COLOR;
                }

                EyebrowsPanel.this.selectCategory(category);
            }
        }
    }

    /**
     * Fine-tuning needs 3D support on the current pattern, and that pattern must not be filtered
     * out by the Stylist's pattern filter.
     */
    private boolean isFineTuneAvailable() {
        final YMKPrimitiveData.PatternPrimitive perfectPattern =
            (YMKPrimitiveData.PatternPrimitive) skuUnit.getPattern().getData();

        return perfectPattern.getThreeDInfo().isSupported() &&
                !Stylist.getInstance().getPatternFilter().isFiltered(perfectPattern.getGuid());
    }

    /**
     * The category recycler position and the flipper child both equal the enum ordinal. Reordering
     * TabCategory or the layout's flipper children would show the wrong page.
     */
    private void selectTab(TabCategory tabCategory) {
        tabCategoryAdapter.setSelectedPosition(tabCategory.ordinal());
        RecyclerViewScrollHelper.scrollToPosition(
                tabRecycler, tabCategoryAdapter.getSelectedPosition());

        // Each grid scrolls to its selection only once it has been built.
        switch (tabCategory) {
            case COLOR:
                categoryFlipper.setDisplayedChild(TabCategory.COLOR.ordinal());
                if (colorGrid != null) {
                    RecyclerViewScrollHelper.scrollToPosition(colorGrid,
                            ((HolderTypeFactory) colorGrid.getAdapter()).getSelectedPosition());
                }
                break;
            case PATTERN:
                categoryFlipper.setDisplayedChild(TabCategory.PATTERN.ordinal());
                if (patternGrid != null) {
                    RecyclerViewScrollHelper.scrollToPosition(patternGrid,
                            ((HolderTypeFactory) patternGrid.getAdapter()).getSelectedPosition());
                }
                break;
            default:
                break;
        }

        // Visibility is updated last so it matches the category just selected.
        updateSliderVisibility(tabCategory);
    }

    /**
     * COLOR and PATTERN show the grids and tools. ARCH and THICKNESS each show one slider, and
     * PLACEMENT shows only the placement view.
     */
    private void updateSliderVisibility(TabCategory tabCategory) {
        switch (tabCategory) {
            case COLOR:
            case PATTERN:
                toolView.setVisibility(View.VISIBLE);
                categoryFlipper.setVisibility(View.VISIBLE);
                archSlider.setVisibilityState(View.GONE);
                thicknessSlider.setVisibilityState(View.GONE);
                placementView.setVisibility(View.GONE);
                break;
            case ARCH:
                toolView.setVisibility(View.GONE);
                categoryFlipper.setVisibility(View.GONE);
                archSlider.setVisibilityState(View.VISIBLE);
                thicknessSlider.setVisibilityState(View.GONE);
                placementView.setVisibility(View.GONE);
                break;
            case THICKNESS:
                toolView.setVisibility(View.GONE);
                categoryFlipper.setVisibility(View.GONE);
                archSlider.setVisibilityState(View.GONE);
                thicknessSlider.setVisibilityState(View.VISIBLE);
                placementView.setVisibility(View.GONE);
                break;
            case PLACEMENT:
                toolView.setVisibility(View.GONE);
                categoryFlipper.setVisibility(View.GONE);
                archSlider.setVisibilityState(View.GONE);
                thicknessSlider.setVisibilityState(View.GONE);
                placementView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * The general SKU GUID set here is the same string initPatternValues compares against to
     * decide its art-mode values.
     */
    private void initSkuUnit() {
        skuUnit = new SkuUnit.SkuUnitBuilder(this)
                .setGeneralSkuGuid("Eyebrow_general")
                .setOnSkuChangedListener(
                    (sku, meta, isUserAction) -> onSkuChanged(sku, meta, isUserAction))
                .setSlider(0, colorSlider)
                .setSlider(1, shapeSlider)
                .enableSkuSelector()
                .build();
    }

    /**
     * Clears the Stylist's edit state before reapplying. needUpdate is !needsReload, so a switch
     * driven by a template does not trigger an extra preview update. The picker is then keyed to
     * the new SKU.
     */
    private void onSkuChanged(final SkuUnit main, final SkuMetadata meta, final boolean isUserAction) {
        Stylist.getInstance().resetEditState();
        applySkuUnit(main);
        initColorGrid(
            !needsReload, /*needReRender*/false)
            .subscribe(RxRunnables.ignoreResult());
        colorPicker.setSkuId(meta.getGuid());
    }

    /**
     * colorSlider and shapeSlider cache their (color, shape) pair on every change, including
     * changes made in code. Only user changes log, save the session state and re-render.
     */
    private void initSliders() {
        colorSlider = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int value, boolean userAction, boolean userFinished) {
                super.onProgressChanged(value, userAction, userFinished);

                float color = value;
                float shape = shapeSlider.getProgress();
                EyebrowsPanel.this.storeValues(color, shape);

                // The save happens before the render so the Stylist task copies a session that
                // already has the new values.
                if (userAction) {
                    logApplyEvent();
                    EyebrowsPanel.this.saveStateOnSeekBarChanged();
                    // While the user is still dragging, userFinished is false and a full re-render
                    // including the main image is requested. When the drag ends, only the preview
                    // and history are updated.
                    EyebrowsPanel.this.onSliderChanged(!userFinished);
                }
            }
        };

        colorSlider.setTitle(R.string.beautifier_color);
        // The revert task shows the processing text.
        colorSlider.setRevertTask(UnitFactory.createEditActivityUnit(this)
            .setIntValue(BusyIndicatorDialog.Text.PROCESSING.stringResId)
            .apply());

        shapeSlider = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int value, boolean userAction, boolean userFinished) {
                super.onProgressChanged(value, userAction, userFinished);

                float color = colorSlider.getProgress();
                float shape = value;

                EyebrowsPanel.this.storeValues(color, shape);

                if (userAction) {
                    logApplyEvent();
                    EyebrowsPanel.this.saveStateOnSeekBarChanged();
                    EyebrowsPanel.this.onSliderChanged(!userFinished);
                }
            }
        };

        shapeSlider.setTitle(R.string.beautifier_shape);
        shapeSlider.setRevertTask(UnitFactory.createEditActivityUnit(this)
            .setIntValue(BusyIndicatorDialog.Text.PROCESSING.stringResId)
            .apply());

        // The arch, thickness and the two placement sliders have range 0 to 200 and start at the
        // slider position for value 0. They do not touch the pattern cache; saveMakeupSettings
        // reads their positions directly.
        archSlider = new SeekBarUnit(Checks.checkNotNull(getView()), R.id.archSliderView) {
            @Override
            protected void onProgressChanged(final int value, final boolean userAction,
                                             boolean userFinished) {
                if (userAction) {
                    logApplyEvent();
                    EyebrowsPanel.this.saveStateOnSeekBarChanged();
                    EyebrowsPanel.this.onSliderChanged(!userFinished);
                }
            }

            @Override
            protected void updateProgressText(int value) {
                // The label shows the value converted back from slider scale, which is the value
                // stored in the setting.
                super.updateProgressText(IntConverter.fromSliderValue(value));
            }
        };

        archSlider.setProgressBackground(ResourceColors.getColor(R.color.seek_bar_progress_bg_feature_room));
        archSlider.setMax(200);
        archSlider.setProgress(IntConverter.toSliderValue(0));
        archSlider.setRevertTask(
            UnitFactory.createEditActivityUnit(this)
                .setIntValue(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .apply());

        thicknessSlider = new SeekBarUnit(getView(), R.id.thicknessSliderView) {
            @Override
            protected void onProgressChanged(final int value, final boolean userAction,
                                             boolean userFinished) {
                if (userAction) {
                    logApplyEvent();
                    EyebrowsPanel.this.saveStateOnSeekBarChanged();
                    EyebrowsPanel.this.onSliderChanged(!userFinished);
                }
            }

            @Override
            protected void updateProgressText(int value) {
                super.updateProgressText(IntConverter.fromSliderValue(value));
            }
        };

        thicknessSlider.setProgressBackground(ResourceColors.getColor(R.color.seek_bar_progress_bg_feature_room));
        thicknessSlider.setMax(200);
        thicknessSlider.setProgress(IntConverter.toSliderValue(0));
        thicknessSlider.setRevertTask(
            UnitFactory.createEditActivityUnit(this)
                .setIntValue(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .apply());

        // The left and right titles label the two ends of the slider.
        leftRightSlider = new SeekBarUnit.DualTitleSeekBarUnit(getView(),
            R.id.seek_bar_unit_left_right, -16777216) {
            @Override
            protected void onProgressChanged(final int value, final boolean userAction,
                                             boolean userFinished) {
                if (userAction) {
                    logApplyEvent();
                    EyebrowsPanel.this.saveStateOnSeekBarChanged();
                    EyebrowsPanel.this.onSliderChanged(!userFinished);
                }
            }

            @Override
            protected void updateProgressText(int value) {
                super.updateProgressText(IntConverter.fromSliderValue(value));
            }
        };

        leftRightSlider.setProgressBackground(ResourceColors.getColor(R.color.seek_bar_progress_bg_feature_room));
        leftRightSlider.setTitles(
            ResourceUtils.getString(R.string.seek_bar_left),
            ResourceUtils.getString(R.string.seek_bar_right));
        leftRightSlider.setMax(200);
        leftRightSlider.setProgress(IntConverter.toSliderValue(0));
        leftRightSlider.setRevertTask(
            UnitFactory.createEditActivityUnit(this)
                .setIntValue(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .apply());

        topBottomSlider = new SeekBarUnit.DualTitleSeekBarUnit(getView(),
            R.id.seek_bar_unit_top_bottom, -16777216) {
            @Override
            protected void onProgressChanged(final int value, final boolean userAction,
                                             boolean userFinished) {
                if (userAction) {
                    logApplyEvent();
                    EyebrowsPanel.this.saveStateOnSeekBarChanged();
                    EyebrowsPanel.this.onSliderChanged(!userFinished);
                }
            }

            @Override
            protected void updateProgressText(int value) {
                super.updateProgressText(IntConverter.fromSliderValue(value));
            }
        };

        String bottom = ResourceUtils.getString(R.string.seek_bar_bottom);
        String top = ResourceUtils.getString(R.string.seek_bar_top);

        topBottomSlider.setTitles(bottom, top);
        // Lower-cased titles serve as accessibility descriptions for the two ends.
        topBottomSlider.setContentDescriptions(bottom.toLowerCase(), top.toLowerCase());
        topBottomSlider.setProgressBackground(ResourceColors.getColor(R.color.seek_bar_progress_bg_feature_room));
        topBottomSlider.setMax(200);
        topBottomSlider.setProgress(IntConverter.toSliderValue(0));
        topBottomSlider.setRevertTask(
            UnitFactory.createEditActivityUnit(this)
                .setIntValue(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .apply());
    }

    /**
     * Loads 3D slider values for the current pattern and palette. Perfect SKUs use the pattern's
     * first mask directly. Other SKUs load stored intensities and LipstickData and fall back to
     * the mask for each unset field.
     */
    private io.reactivex.Completable loadThreeDValues(final boolean needToReload) {
        final String skuGUID = skuUnit.getPattern().getGuid();
        final String eyebrowGUID = skuUnit.getPalette().getGuid();
        // Requires the pattern to have at least one mask; the first one supplies every fallback
        // value.
        final YMKPrimitiveData.Mask perfectData = (YMKPrimitiveData.Mask) PanelDataCenter.getMasks(skuGUID).get(0);

        // In perfect mode, values are reset to the mask only on reload, and the shape uses the
        // ORIGINAL 3D default. Otherwise the sliders are left as they are.
        if (isPerfectMode()) {
            if (needToReload) {
                setThreeDValues(
                        YMKPrimitiveData.EyebrowMode.ORIGINAL.getThreeDDefaultShape(),
                        perfectData.getAlpha(),
                        perfectData.getSmoothness(),
                        perfectData.getHighlight(),
                        perfectData.getShadow(),
                        perfectData.getSurface(),
                        perfectData.isShadeSupported(),
                        perfectData.isAlphaSupported(),
                        perfectData.getHighlightIntensity(),
                        perfectData.getShadowIntensity());
            }

            return io.reactivex.Completable.complete();
        }

        // Intensities are applied on the main thread, LipstickData is queried on the database
        // scheduler, and the result returns to the main thread for the slider updates. The raw
        // Function casts are needed because the chain uses untyped lists.
        return PanelDataCenter.loadIntensities(skuGUID, eyebrowGUID)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, SingleSource>) list -> applyIntensities(list)))
            .observeOn(YmkDatabase.queryScheduler)
            .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Boolean, SingleSource>) needToSwitchSku ->
                queryLipstickData(skuGUID, eyebrowGUID, needToSwitchSku)))
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .flatMapCompletable(
                lipstickData -> applyLipstickData(perfectData, (LipstickResult.LipstickData) lipstickData)
            );
    }

    /**
     * Sets the color slider from the first loaded intensity, which must be an Integer, and always
     * emits true to continue the chain.
     */
    private SingleSource applyIntensities(final List p) throws Exception {
        colorSlider.setProgress(((Integer) p.get(0)).intValue());

        return Single.just(Boolean.valueOf(true));
    }

    /**
     * Single.just evaluates getLipstickData immediately, so the query runs on whatever thread
     * calls this. In loadThreeDValues that is the database scheduler.
     */
    private static SingleSource queryLipstickData(final String skuguid, final String paletteGuid, final Boolean needToSwitchSku)
        throws Exception {

        return Single.just(
            PanelDataCenter.getLipstickData(skuguid, paletteGuid));
    }

    /**
     * Each stored field replaces the mask value unless it holds its unset marker: -1 for shape,
     * -1000 for the rest. For example, a stored alpha of -1000 with a mask alpha of 30 gives 30.
     * Surface and both support flags always come from the mask.
     */
    private CompletableSource applyLipstickData(final YMKPrimitiveData.Mask perfectData,
                                  final LipstickResult.LipstickData lipstickData)
        throws Exception {

        setThreeDValues(
                lipstickData.getShape() != -1
                    ? lipstickData.getShape()
                    : perfectData.getShape(),
                lipstickData.getAlpha() != -1000
                    ? lipstickData.getAlpha()
                    : perfectData.getAlpha(),
                lipstickData.getSmoothness() != -1000
                    ? lipstickData.getSmoothness()
                    : perfectData.getSmoothness(),
                lipstickData.getHighlight() != -1000
                    ? lipstickData.getHighlight()
                    : perfectData.getHighlight(),
                lipstickData.getShadow() != -1000
                    ? lipstickData.getShadow()
                    : perfectData.getShadow(),
                perfectData.getSurface(),
                perfectData.isShadeSupported(),
                perfectData.isAlphaSupported(),
                lipstickData.getHighlightIntensity() != -1000
                    ? lipstickData.getHighlightIntensity()
                    : perfectData.getHighlightIntensity(),
                lipstickData.getShadowIntensity() != -1000
                    ? lipstickData.getShadowIntensity()
                    : perfectData.getShadowIntensity()
            );

        return io.reactivex.Completable.complete();
    }

    /**
     * Pushes one set of 3D values into the controls. Shape goes to the shape slider as it is.
     * Alpha, smoothness, highlight and shadow are converted to slider scale for the arch,
     * thickness, left-right and top-bottom sliders.
     */
    private void setThreeDValues(final int shape,
                                 final int alpha,
                                 final int smoothness,
                                 final int highlight,
                                 final int shadow,
                                 final int surface,
                                 final boolean supportShade,
                                 final boolean supportAlpha,
                                 final int highlight_polish,
                                 final int shadow_polish) {

        // -1 for shape and -1000 for the other values mean unset, and each is replaced by the
        // matching ORIGINAL default.
        shapeSlider.setProgress(shape == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getThreeDDefaultShape() : shape);
        archSlider.setProgress(IntConverter.toSliderValue(
            alpha == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultArch() : alpha));
        thicknessSlider.setProgress(IntConverter.toSliderValue(
            smoothness == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultThickness() : smoothness));
        leftRightSlider.setProgress(IntConverter.toSliderValue(
            highlight == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultLeftRight() : highlight));
        topBottomSlider.setProgress(IntConverter.toSliderValue(
            shadow == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultTopBottom() : shadow));

        // These values have no slider. They are kept in fields until saveMakeupSettings writes
        // them into the 3D setting.
        savedArchValue = surface;
        isFineTuned = supportShade;
        isPaletteEnabled = supportAlpha;
        savedThicknessValue = highlight_polish == -1000
            ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultPolish() : highlight_polish;
        savedPlacementValue = shadow_polish == -1000
            ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultPolish() : shadow_polish;
    }

    /**
     * Slider changes never request a preview update, only the chosen render depth.
     */
    private void onSliderChanged(final boolean needToUpdateM3B) {
        updatePreview(false, /*needReRender*/needToUpdateM3B);
    }

    /**
     * Must run before any putPatternValues call, because the cache only accepts keys that
     * initPatternValues created.
     */
    private void initStylist() {
        Stylist.getInstance().initEyebrowState();

        initPatternValues();
    }

    /**
     * Item animations are turned off on the palette grid.
     */
    private io.reactivex.Completable initColorGrid(final boolean needUpdate,
                                           final boolean needReRender) {
        colorGrid = (RecyclerView) findChildView(R.id.colorGridView);
        colorGrid.setItemAnimator(null);

        return loadPalettes(needUpdate, needReRender);
    }

    /**
     * Builds a new pattern adapter on each call, replacing the previous one together with its
     * listeners and selection. Callers must load items and select again afterwards.
     */
    private void initPatternGrid() {
        patternGrid = (RecyclerView) findChildView(R.id.patternGridView);
        patternAdapter = new EyebrowsPatternAdapter(this, patternGrid);
        patternAdapter.setOnTriggerListener(EyebrowsPatternAdapter.ViewType.NONE.ordinal(), this::onPatternNoneClicked);
        patternAdapter.setOnTriggerListener(EyebrowsPatternAdapter.ViewType.ORIGINAL.ordinal(), this::onPatternOriginalClicked);
        patternAdapter.setOnTriggerListener(EyebrowsPatternAdapter.ViewType.PATTERN.ordinal(), this::onPatternClicked);

        // While a barrier is up, the current selection is kept and the barrier covers the pattern
        // grid.
        skuPanelAdapterHelper.bindPanelWithListener(patternAdapter,
            new SkuItemBinder.SkuItemListener() {
                @Override
                public boolean isKeepSelection() {
                    return isBarrierEnabled();
                }

                @Override
                public void setBarrierListener(BarrierView.OnBarrierTouchListener state) {
                    showBarrier(patternGrid, state);
                }

                @Override
                public void onDismiss() {
                    hideBarrier();
                }
            });
        skuPanelAdapterHelper.bindPanel(patternAdapter);
        patternGrid.setAdapter(patternAdapter);
    }

    /**
     * A tap on the pattern grid's none item is passed to selectNone. selectNone compares the event
     * position against the palette grid's selection and selects palettes by that position.
     */
    private boolean onPatternNoneClicked(HolderTypeFactory.TriggerEvent event) {
        selectNone(event);

        return true;
    }

    private boolean onPatternOriginalClicked(HolderTypeFactory.TriggerEvent event) {
        selectPattern(event);

        return true;
    }

    private boolean onPatternClicked(HolderTypeFactory.TriggerEvent event) {
        selectPattern(event);

        return true;
    }

    /**
     * Repeated taps on the selected pattern are ignored. Sliders are shown before applying because
     * a previous none selection hid them.
     */
    private void selectPattern(HolderTypeFactory.TriggerEvent event) {
        if (patternAdapter.getSelectedPosition() != event.getPosition()) {
            logApplyEvent();
            showSliders();
            patternAdapter.setSelectedPosition(event.getPosition());
            applyPattern(((EyebrowsPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern(), true);
        }
    }

    /**
     * Colors are read on an io thread, then the palette is registered and patterns are built on
     * the main thread.
     */
    private CompletableSource initPalette(final SkuUnit.Palette palette, final boolean needUpdate,
                            final boolean needReRender) {
        return Single.fromCallable((Callable<List>) () -> loadColors(palette))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .flatMapCompletable(colors ->
                onColorsLoaded(palette, needUpdate, needReRender, colors)
            );
    }

    private static List loadColors(final SkuUnit.Palette palette) throws Exception {
        return PanelDataCenter.getColors((YMKPrimitiveData.PalettePrimitive) palette.getData());
    }

    /**
     * Registers the palette's GUID in StatusManager, SkuUnit and the Stylist, then builds the
     * pattern grid.
     */
    private CompletableSource onColorsLoaded(final SkuUnit.Palette palette,
                               final boolean needUpdate,
                               final boolean needReRender,
                               final List colorList) throws Exception {

        // A palette with no colors is not registered. Its patterns are still built, but with no
        // preview update.
        if (CollectionUtils.isEmpty(colorList)) {
            Log.debug(TAG, "[initPalette]",
                new Throwable(palette + " color list is empty "));

            return initPattern(
                    /*needUpdate*/false, /*needReRender*/needReRender);
        }

        setPaletteGuid(palette.getGuid());

        skuUnit.setPalette(palette);
        Stylist.getInstance().setPalette(palette);
        Stylist.getInstance().setColors(colorList);

        return initPattern(needUpdate, needReRender);
    }

    /**
     * The grid is rebuilt on the calling thread. Patterns are then fetched and loaded into the
     * adapter on an io thread, and selection and state handling return to the main thread.
     */
    private CompletableSource initPattern(final boolean needUpdate,
                            final boolean needReRender) {
        initPatternGrid();

        return Single.fromCallable((Callable<List>) () ->
                loadPatterns())
            .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, SingleSource>)
                patternHolders -> showPatterns(patternHolders)))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnSuccess((io.reactivex.functions.Consumer<List>)
                patternHolders ->
                    onPatternsLoaded(
                        needUpdate, needReRender, patternHolders)
            )
            .ignoreElement();
    }

    /**
     * With a palette selected, or before the palette adapter exists, the SKU's full pattern list
     * is used. Only in the no-eyebrow state does the palette adapter supply its own list.
     */
    private List loadPatterns() throws Exception {
        final List pps;

        if (paletteAdapter == null || !setupButtons()) {
            pps = skuUnit.getPatterns();
        } else {
            pps = paletteAdapter.getPatterns(skuUnit);
        }

        return pps;
    }

    private SingleSource showPatterns(final List patternHolders)
        throws Exception {

        return patternAdapter.loadItems(patternHolders);
    }

    /**
     * Selects the pattern matching SkuUnit's current one and records it everywhere. It sets
     * initial slider values on the first load or on update, saves the session state, optionally
     * renders, and finally syncs the picker and tabs.
     */
    private void onPatternsLoaded(final boolean needUpdate,
                                  final boolean needReRender,
                                  final List patternHolders)
        throws Exception {

        try {
            SkuUnit.Pattern2 patternHolder;
            final YMKPrimitiveData.PatternPrimitive perfectPattern =
                (YMKPrimitiveData.PatternPrimitive) skuUnit.getPattern().getData();

            selectPatternItem(perfectPattern);
            // Without a valid selection the pattern is NONE. The method then logs and returns, but
            // the finally block still refreshes tabs and sliders.
            if (patternAdapter.hasValidSelection()) {
                patternHolder = ((EyebrowsPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern();
            } else {
                patternHolder = SkuUnit.Pattern2.NONE;
            }

            if (patternHolder == SkuUnit.Pattern2.NONE) {
                Log.error(TAG, "[initPattern]",
                        new Throwable(patternHolder + "patternHolder is null!"));
                return;
            }

            setPatternGuid(patternHolder.getGuid());
            skuUnit.setPattern(patternHolder);

            Stylist.getInstance().setPattern(patternHolder);

            // Slider values are recomputed only on the first load or when an update was requested.
            // Otherwise the sliders keep their positions.
            if (needUpdate || isFirstLoad) {
                initSliderValues();
            }

            saveMakeupState(
                patternHolder.getGuid(),
                skuUnit.getPalette().getGuid());

            if (needUpdate) {
                updatePreview(true, /*needReRender*/true);
            }

            // needsReload is cleared only after it has affected initSliderValues.
            needsReload = /*needUpdate*/false;

            perfectPattern.getThreeDInfo().isSupported();

            // Picker 3D values follow the sliders that were just set.
            updateThreeDValues();

            // A re-render pass keeps the current tab. Otherwise the panel shows the pattern tab
            // for a deluxe preview and the color tab in all other cases.
            if (!needReRender) {
                selectCategory(isDeluxePreview ? EyebrowsPanel.TabCategory.PATTERN : EyebrowsPanel.TabCategory.COLOR);
            }
        } finally {
            // Runs even on the early return above, so the tabs and sliders always match the final
            // pattern.
            updateTabs();
            updateSliders();
        }
    }

    /**
     * Ignores palettes with no colors and the palette already stored in the data editor state.
     * Otherwise it registers the palette, marks its colors changed, and reloads patterns, which
     * reapplies the pattern and renders.
     */
    private void selectPalette(final SkuUnit.Palette palette) {
        final List<YMKPrimitiveData.ColorPrimitive> c =
                PanelDataCenter.getColors((YMKPrimitiveData.PalettePrimitive) palette.getData());

        if (CollectionUtils.isEmpty(c)) {
            return;
        }

        // The comparison uses the palette GUID from StatusManager's data editor state, not the
        // adapter selection.
        String paletteGUID = getCurrentPaletteGuid();

        if (((YMKPrimitiveData.PalettePrimitive) palette.getData()).getGuid().equals(paletteGUID)) {
            return;
        }

        setPaletteGuid(palette.getGuid());
        skuUnit.setPalette(palette);

        // Marks the colors changed so SkuUnit treats the selection as user-edited; onNoneSelected
        // clears the mark.
        skuUnit.setColorChanged(true);

        Stylist.getInstance().setPalette(palette);
        Stylist.getInstance().setColors(c);

        reloadPatterns();
    }

    /**
     * Points the SKU and Stylist at the given pattern, restores its cached or default slider
     * values, then saves and renders. The finally block refreshes tabs and sliders on every path,
     * including the early returns.
     */
    private void applyPattern(final SkuUnit.Pattern2 holder, final boolean isUserAction) {
        try {
            // A tap while a render is still pending is dropped, so only one render from this panel
            // is outstanding at a time.
            if (pendingTaskInfo != null) {
                return;
            }

            if (holder.getData() == null) {
                return;
            }

            setPatternGuid(holder.getGuid());

            skuUnit.setPattern(holder);

            Stylist.getInstance().setPattern(holder);

            // In case color is disabled and pattern is the first item
            if (setupButtons()) {
                // Moves from the none entry to palette position 1 and loads that palette's colors,
                // so the pattern is rendered with a palette.
                paletteAdapter.setSelectedPosition(1);

                skuUnit.setPalette(((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());

                final SkuUnit.Palette pattern = skuUnit.getPalette();
                Stylist.getInstance().setPalette(pattern);

                final List<YMKPrimitiveData.ColorPrimitive> colorList =
                        PanelDataCenter.getColors((YMKPrimitiveData.PalettePrimitive) pattern.getData());
                if (!CollectionUtils.isEmpty(colorList)) {
                    Stylist.getInstance().setColors(colorList);
                }
            }

            // A user action restores defaults for 3D and perfect modes. onPatternApplied runs only
            // after any 3D values have loaded.
            addDisposable(restoreSliderValues(isUserAction)
                .subscribe(() -> onPatternApplied(holder)));
        } finally {
            updateTabs();
            updateSliders();
        }
    }

    /**
     * Saves the state, clears the Stylist's edit state, forces a full re-render and clears
     * needsReload.
     */
    private void onPatternApplied(final SkuUnit.Pattern2 holder) throws Exception {
        saveMakeupState(holder.getGuid(), skuUnit.getPalette().getGuid());
        Stylist.getInstance().resetEditState();
        updatePreview(true, /*needReRender*/true);
        needsReload = /*needUpdate*/false;
    }

    /**
     * Sends the current SKU state to the Stylist as one render task and records it in
     * pendingTaskInfo. A full re-render also updates the main image; otherwise only the preview
     * and history change.
     */
    private void updatePreview(final boolean needUpdate,
                               final boolean needReRender) {
        applySkuUnit(skuUnit);

        // Custom picker colors override the palette's colors. Without them, the picker is
        // refreshed from the session setting.
        if (colorPicker.hasCustomColors()) {
            Stylist.getInstance().setColors(
                colorPicker.getColors());
        } else {
            updateColorPicker(getEditSession().getSetting());
        }

        try {
            // pendingTaskInfo is set before the task starts, so applyPattern is blocked from this
            // point on.
            pendingTaskInfo = needReRender
                ? BeautifierTaskInfo.builder().withFullRender().withPreview().withMainImage().withHistory().build()
                : BeautifierTaskInfo.builder().withPreview().withHistory().build();
            // The local copy lets the failure callback compare against this exact task even after
            // the field has moved on to a newer one.
            final BeautifierTaskInfo taskInfo = pendingTaskInfo;
            // The Stylist works on a copy of the edit session. The deluxe busy text is shown only
            // when an eyebrow is selected and the template's deluxe pattern is still current.
            applyStyle(
                new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSession()), pendingTaskInfo)
                    .setParams(Stylist.getInstance().eyebrowParams)
                    .setNeedUpdate(needUpdate)
                    .setBusyText((!setupButtons() && isDeluxePatternSelected() ?
                        BusyIndicatorDialog.Text.KAI_EYEBROW : BusyIndicatorDialog.Text.PROCESSING).stringResId)
                    .build(),
                new FutureCallback2() {
                    @Override
                    public void onSuccess(Object result) {
                        handleResult((BeautifierTaskInfo) result);
                    }

                    // Commits the result and ends any deluxe preview. The pending task is cleared
                    // only when it is this task, so a late result from an older task cannot
                    // unblock a newer one.
                    public void handleResult(final BeautifierTaskInfo info) {
                        EyebrowsPanel.this.onStyleApplied(info);

                        EyebrowsPanel.this.isDeluxePreview = false;

                        if (EyebrowsPanel.this.isPendingTask(info)) {
                            EyebrowsPanel.this.pendingTaskInfo = null;
                        }
                    }

                    @Override public void onFailure(final Throwable t) {
                        Log.error(TAG, "applyStyle failure", t);
                        // As on success, only this very task's failure clears the pending task.
                        if (EyebrowsPanel.this.isPendingTask(taskInfo)) {
                            EyebrowsPanel.this.pendingTaskInfo = null;
                        }
                    }

                    // Resets the Stylist mode after the task, whatever its outcome.
                    @Override public void onComplete() {
                        EyebrowsPanel.this.onStyleTaskFinished();
                    }
                });
        } catch (final Throwable t) {
            // If the task could not even start, the pending marker is cleared so later pattern
            // taps still work.
            Log.warn(TAG, "updatePreview", t);
            pendingTaskInfo = null;
        }
    }

    /**
     * True only when the template named a deluxe pattern and the session's current pattern is that
     * same one, compared without regard to case. A template pattern outside the list gives NONE,
     * so the result is false.
     */
    private boolean isDeluxePatternSelected() {
        if (getEditSession().getSetting() == null) {
            return false;
        }

        final KaiPattern currentPattern = KaiPattern.fromId(getEditSession().getSetting().getPatternGuid());

        return selectedPattern != KaiPattern.NONE && selectedPattern == currentPattern;
    }

    /**
     * Chooses initial slider values by pattern mode. On the first load it takes them from the
     * session's current setting, otherwise from mode defaults. The pair is written to the cache,
     * the sliders are set, and the cache is written again once any 3D values have loaded.
     */
    private void initSliderValues() {
        final DataEditCenter.Setting cloudSetting;
        // Only the first load reads the stored session, so later pattern switches start from
        // defaults instead of the old pattern's values.
        if (isFirstLoad) {
            DataEditCenter data = StatusManager.getInstance()
                .getSessionManager(getSessionId())
                .getCurrentState()
                .getEditData();

            cloudSetting = data.getSetting();
        } else {
            cloudSetting = null;
        }

        final boolean needSwitchToThreeD =
            ((YMKPrimitiveData.PatternPrimitive) skuUnit.getPattern().getData()).getThreeDInfo().isSupported();

        SkuUnit.SliderValues values;

        // 3D patterns store the shape, while the other branches store the level as the second
        // value.
        if (needSwitchToThreeD) {
            values = new SkuUnit.SliderValues.Builder()
                    .setIntensity((int) (cloudSetting != null
                        ? cloudSetting.getIntensity()
                        : YMKPrimitiveData.EyebrowMode.ORIGINAL.getThreeDDefaultIntensity()))
                    .setShape(cloudSetting != null
                        ? cloudSetting.getShape()
                        : YMKPrimitiveData.EyebrowMode.ORIGINAL.getThreeDDefaultShape())
                    .build();

            putPatternValues(PatternMode.THREE_D, values.getIntensity(), values.getShape());
        } else if (isOriginalEyebrow()) {
            if (isPerfectMode()) {
                values = new SkuUnit.SliderValues.Builder()
                        .setIntensity((int) (cloudSetting != null
                            ? cloudSetting.getIntensity()
                            : ORIGINAL_INTENSITY))
                        .setShape(cloudSetting != null
                            ? cloudSetting.getLevel()
                            : ORIGINAL_SHAPE)
                        .build();

                putPatternValues(PatternMode.PERFECT_USER, values.getIntensity(), values.getShape());
            } else {
                values = new SkuUnit.SliderValues.Builder()
                        .setIntensity((int) (cloudSetting != null
                            ? cloudSetting.getIntensity()
                            : ORIGINAL_INTENSITY))
                        .setShape(cloudSetting != null
                            ? cloudSetting.getLevel()
                            : ORIGINAL_SHAPE)
                        .build();

                // SKU values pass through reviseValues except on a plain first load, so a saved
                // session keeps its exact values.
                if (!isFirstLoad || needsReload) {
                    values = skuUnit.reviseValues(values);
                }

                putPatternValues(PatternMode.SKU_USER, values.getIntensity(), values.getShape());
            }
        } else {
            if (isPerfectMode()) {
                values = new SkuUnit.SliderValues.Builder()
                        .setIntensity((int) (cloudSetting != null
                            ? cloudSetting.getIntensity()
                            : ART_DESIGN_INTENSITY))
                        .setShape(cloudSetting != null
                            ? cloudSetting.getLevel()
                            : ART_DESIGN_SHAPE)
                        .build();

                putPatternValues(PatternMode.PERFECT_DESIGN, values.getIntensity(), values.getShape());
            } else {
                values = new SkuUnit.SliderValues.Builder()
                        .setIntensity((int) (cloudSetting != null
                            ? cloudSetting.getIntensity()
                            : ART_DESIGN_INTENSITY))
                        .setShape(cloudSetting != null
                            ? cloudSetting.getLevel()
                            : ART_DESIGN_SHAPE)
                        .build();

                if (!isFirstLoad || needsReload) {
                    values = skuUnit.reviseValues(values);
                }

                putPatternValues(PatternMode.SKU_DESIGN, values.getIntensity(), values.getShape());
            }
        }

        // Cleared before the asynchronous 3D load finishes; later calls treat the panel as already
        // loaded.
        isFirstLoad = false;

        colorSlider.setProgress(values.getIntensity());

        io.reactivex.Completable newMakeupState;
        // Non-3D patterns only need the shape slider. 3D patterns take all values from the saved
        // setting, or load them from storage when there is none.
        if (!needSwitchToThreeD) {
            shapeSlider.setProgress(values.getShape());

            newMakeupState = io.reactivex.Completable.complete();
        } else if (cloudSetting != null) {
            setThreeDValues(
                cloudSetting.getShape(),
                cloudSetting.getAlpha(),
                cloudSetting.getSmoothness(),
                cloudSetting.getHighlight(),
                cloudSetting.getShadow(),
                cloudSetting.getSurface(),
                cloudSetting.isShadeSupported(),
                cloudSetting.isAlphaSupported(),
                cloudSetting.getHighlightIntensity(),
                cloudSetting.getShadowIntensity());
            newMakeupState = io.reactivex.Completable.complete();
        } else {
            newMakeupState = loadThreeDValues(
                /*needUpdate*/false);
        }

        // Saving runs only after any 3D load completes, so the cached pair reflects the final
        // slider values.
        final SkuUnit.SliderValues finalValues = values;
        addDisposable(
            newMakeupState.subscribe(
                () -> saveValues(finalValues),
                io.reactivex.internal.functions.Functions.ERROR_CONSUMER
            )
        );
    }

    private void saveValues(final SkuUnit.SliderValues values) throws Exception {
        storeValues(
            (float) values.getIntensity(),
            (float) values.getShape());
    }

    /**
     * Picks the cache key from the current pattern. THREE_D for 3D patterns; for others the USER
     * or DESIGN side by eyebrow mode, and the PERFECT or SKU variant by SkuUnit.
     */
    private void storeValues(final float darkShade,
                             final float highShade) {

        if (((YMKPrimitiveData.PatternPrimitive) skuUnit.getPattern().getData()).getThreeDInfo().isSupported()) {
            putPatternValues(PatternMode.THREE_D, (int) darkShade, (int) highShade);
        } else if (isOriginalEyebrow()) {
            putPatternValues(!isPerfectMode()
                    ? PatternMode.SKU_USER
                    : PatternMode.PERFECT_USER,
                (int) darkShade,
                (int) highShade
            );
        } else {
            putPatternValues(!isPerfectMode()
                    ? PatternMode.SKU_DESIGN
                    : PatternMode.PERFECT_DESIGN,
                (int) darkShade,
                (int) highShade
            );
        }

        List<Integer> level2Shades = new ArrayList<>();

        level2Shades.add((int) darkShade);
    }

    /**
     * Restores the cached pair for the current mode. needToReload makes 3D and perfect modes use
     * defaults instead of the cache. SKU modes always take the cache, or defaults if it is empty,
     * through reviseValues. Non-3D patterns set both sliders and finish; 3D patterns then load
     * their fine-tune values.
     */
    private io.reactivex.Completable restoreSliderValues(final boolean needToReload) {
        final boolean needSwitchToThreeD =
            ((YMKPrimitiveData.PatternPrimitive) skuUnit.getPattern().getData()).getThreeDInfo().isSupported();
        SkuUnit.SliderValues values;

        // 3D patterns take the ORIGINAL 3D defaults on reload.
        if (needSwitchToThreeD) {
            PatternValues patternValues = getPatternValues(PatternMode.THREE_D);
            values = new SkuUnit.SliderValues.Builder()
                    .setIntensity(!needToReload && patternValues != null
                        ? patternValues.first
                        : YMKPrimitiveData.EyebrowMode.ORIGINAL.getThreeDDefaultIntensity())
                    .setShape(!needToReload && patternValues != null
                        ? patternValues.second
                        : YMKPrimitiveData.EyebrowMode.ORIGINAL.getThreeDDefaultShape())
                    .build();

            putPatternValues(PatternMode.THREE_D, values.getIntensity(), values.getShape());
        } else if (isOriginalEyebrow()) {
            if (isPerfectMode()) {
                PatternValues patternValues = getPatternValues(PatternMode.PERFECT_USER);
                values = new SkuUnit.SliderValues.Builder()
                    .setIntensity(!needToReload && patternValues != null
                        ? patternValues.first
                        : ORIGINAL_INTENSITY)
                    .setShape(!needToReload && patternValues != null
                        ? patternValues.second
                        : ORIGINAL_SHAPE)
                    .build();

                putPatternValues(PatternMode.PERFECT_USER, values.getIntensity(), values.getShape());
            } else {
                PatternValues patternValues = getPatternValues(PatternMode.SKU_USER);
                SkuUnit.SliderValues skuValues =
                    new SkuUnit.SliderValues.Builder()
                        .setIntensity(patternValues != null ? patternValues.first : ORIGINAL_INTENSITY)
                        .setShape(patternValues != null ? patternValues.second : ORIGINAL_SHAPE)
                        .build();

                // SKU modes ignore needToReload and let SkuUnit adjust the cached pair.
                values = skuUnit.reviseValues(skuValues);

                putPatternValues(PatternMode.SKU_USER, values.getIntensity(), values.getShape());
            }
        } else {
            if (isPerfectMode()) {
                PatternValues patternValues = getPatternValues(PatternMode.PERFECT_DESIGN);
                values = new SkuUnit.SliderValues.Builder()
                    .setIntensity(!needToReload && patternValues != null
                        ? patternValues.first
                        : ART_DESIGN_INTENSITY)
                    .setShape(!needToReload && patternValues != null
                        ? patternValues.second
                        : ART_DESIGN_SHAPE)
                    .build();

                putPatternValues(PatternMode.PERFECT_DESIGN, values.getIntensity(), values.getShape());
            } else {
                PatternValues patternValues = getPatternValues(PatternMode.SKU_DESIGN);
                SkuUnit.SliderValues skuValues =
                    new SkuUnit.SliderValues.Builder()
                        .setIntensity(patternValues != null ? patternValues.first : ART_DESIGN_INTENSITY)
                        .setShape(patternValues != null ? patternValues.second : ART_DESIGN_SHAPE)
                        .build();

                values = skuUnit.reviseValues(skuValues);

                putPatternValues(PatternMode.SKU_DESIGN, values.getIntensity(), values.getShape());
            }
        }

        // 3D patterns leave the shape slider to loadThreeDValues.
        if (!needSwitchToThreeD) {
            colorSlider.setProgress(values.getIntensity());

            shapeSlider.setProgress(values.getShape());

            return io.reactivex.Completable.complete();
        }

        // Only a perfect reload sets the color slider here; loadThreeDValues sets it from stored
        // intensities for other SKUs.
        if (isPerfectMode() && needToReload) {
            colorSlider.setProgress(values.getIntensity());
        }

        return loadThreeDValues(needToReload);
    }

    /**
     * Creates a new palette adapter and rebinds it, replacing any earlier one. Callers must attach
     * it to colorGrid and select an item.
     */
    private void initPaletteAdapter(final List<SkuUnit.Palette> pps) {
        paletteAdapter = new EyebrowsPaletteAdapter(getActivity(), pps);

        skuPanelAdapterHelper.bindPanel(paletteAdapter);
        paletteAdapter.setOnTriggerListener(EyebrowsPaletteAdapter.ViewType.NONE.ordinal(), this::onPaletteNoneClicked);
        paletteAdapter.setOnTriggerListener(EyebrowsPaletteAdapter.ViewType.COLOR.ordinal(), this::onPaletteClicked);
    }

    private boolean onPaletteNoneClicked(HolderTypeFactory.TriggerEvent event) {
        selectNone(event);

        return true;
    }

    private boolean onPaletteClicked(HolderTypeFactory.TriggerEvent event) {
        // Repeated taps on the selected palette are ignored. Sliders are shown because a none
        // selection hid them.
        if (paletteAdapter.getSelectedPosition() != event.getPosition()) {
            logApplyEvent();
            showSliders();
            paletteAdapter.setSelectedPosition(event.getPosition());
            SkuUnit.Palette palette = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette();
            selectPalette(palette);
        }

        return true;
    }

    /**
     * Selects the tapped position, reloads patterns for it, applies none with a full re-render and
     * updates the tabs.
     */
    private void selectNone(HolderTypeFactory.TriggerEvent event) {
        if (paletteAdapter.getSelectedPosition() != event.getPosition()) {
            logApplyEvent();
            selectPaletteAt(event.getPosition(), true);
            updateTabs();
        }
    }

    /**
     * Restores default slider values. When the SKU changed, it also rebuilds the palette adapter
     * from the new SKU before selecting position 0 without a render; the rebuild must come first
     * because selectPaletteAt reads paletteAdapter.
     */
    private void resetToDefault(final boolean restoreCloudSettings,
                                final boolean restorePalette) {
        final SkuUnit.SliderValues values = new SkuUnit.SliderValues.Builder()
                .setIntensity(
                    defaultIntensity(
                        restoreCloudSettings,
                        isOriginalEyebrow()))
                .setShape(
                    defaultShape(
                        restoreCloudSettings,
                        isOriginalEyebrow()))
                .build();
        colorSlider.setProgress(values.getIntensity());
        shapeSlider.setProgress(values.getShape());

        if (restorePalette) {
            initPaletteAdapter(skuUnit.getPalettes());
            colorGrid.setAdapter(paletteAdapter);
        }
        selectPaletteAt(/*positionOfPalette*/0, /*needUpdate*/false);
    }

    /**
     * Starts an asynchronous pattern reload and applies none right away, without waiting for the
     * patterns.
     */
    private void selectPaletteAt(int positionOfPalette, boolean needUpdate) {
        loadPatternsForPalette(positionOfPalette);
        applyNone(needUpdate);
    }

    /**
     * The palette selection is set before the pattern grid is rebuilt. Patterns are fetched and
     * loaded on the database query scheduler, and the first pattern is selected on the main
     * thread.
     */
    private void loadPatternsForPalette(final int paletteIndex) {
        paletteAdapter.setSelectedPosition(paletteIndex);
        initPatternGrid();

        Single.fromCallable((Callable<List>) () ->
            getPatternsForPalette())
            .subscribeOn(YmkDatabase.queryScheduler)
            .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, SingleSource>) pps ->
                showPatternsForPalette(pps)
            ))
            .ignoreElement()
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                RxRunnables.onComplete(
                    () -> onPatternsShown(paletteIndex)
                )
            );
    }

    private List getPatternsForPalette() throws Exception {
        return paletteAdapter.getPatterns(skuUnit);
    }

    private SingleSource showPatternsForPalette(final List patterns)
        throws Exception {

        return patternAdapter.loadItems(patterns);
    }

    /**
     * Selects the first pattern, clears needsReload, and scrolls both grids to the chosen items.
     */
    private void onPatternsShown(final int paletteIndex) {
        patternAdapter.setSelectedPosition(0);
        needsReload = false;

        RecyclerViewScrollHelper.scrollToPosition(colorGrid, paletteIndex);
        RecyclerViewScrollHelper.scrollToPosition(patternGrid, 0);
    }

    /**
     * Applies the no-eyebrow state. SkuUnit's selection is restored, the Stylist and session state
     * follow it, an optional full re-render runs, and the sliders are hidden.
     */
    private void applyNone(final boolean needReRender) {
        skuUnit.restoreSelection();

        Stylist.getInstance().setPalette(skuUnit.getPalette());
        Stylist.getInstance().setPattern(skuUnit.getPattern());

        // saveMakeupState accepts missing GUIDs in this state and writes a placeholder setting.
        saveMakeupState(skuUnit.getPattern().getGuid(), skuUnit.getPalette().getGuid());

        // The Stylist edit state is cleared before re-rendering so no earlier adjustments carry
        // over.
        if (needReRender) {
            Stylist.getInstance().resetEditState();

            updatePreview(true, /*needReRender*/true);
        }

        onNoneSelected();
    }

    private void onNoneSelected() {
        clearSelectionState();

        hideSliders();
    }

    /** With no eyebrow chosen, no picked colors stay marked as changed. */
    private void clearSelectionState() {
        // Clears the changed mark set by selectPalette.
        skuUnit.setColorChanged(false);
    }

    private void hideSliders() {
        colorSlider.setVisibilityState(View.INVISIBLE);
        shapeSlider.setVisibilityState(View.INVISIBLE);
    }

    private void showSliders() {
        colorSlider.setVisibilityState(View.VISIBLE);
        shapeSlider.setVisibilityState(View.VISIBLE);
    }

    /**
     * Hides the sliders when the brand pattern is NONE. Otherwise SkuUnit decides which sliders to
     * show.
     */
    private void updateSliders() {
        final SkuUnit.Pattern2 patternHolder = skuUnit.getBrandPattern();
        if (patternHolder == SkuUnit.Pattern2.NONE) {
            hideSliders();
            return;
        }

        skuUnit.refreshSliders();
    }

    /**
     * The busy session opens as soon as this method is called, before subscription, and closes on
     * success, error or disposal.
     */
    private io.reactivex.Completable loadPalettes(final boolean needUpdate,
                                          final boolean needReRender) {
        final BusySession session = newBusySession();

        return Single.fromCallable((Callable<List>) () ->
            getPalettes())
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .flatMapCompletable(pps ->
                onPalettesLoaded(needUpdate, needReRender, pps)
            )
            .doFinally(session::close);
    }

    private List getPalettes() throws Exception {
        return skuUnit.getPalettes();
    }

    /**
     * Replaces the palette adapter, selects SkuUnit's palette, and initialises that palette and
     * its patterns.
     */
    private CompletableSource onPalettesLoaded(final boolean needUpdate,
                                 final boolean needReRender,
                                 final List pps) throws Exception {

        initPaletteAdapter(pps);

        colorGrid.setAdapter(paletteAdapter);

        // A palette missing from the adapter falls back to position 0.
        selectPaletteItem(skuUnit.getPalette());

        final CompletableSource initEyebrows;
        // With no palettes the chain completes without building patterns.
        if (paletteAdapter.getItemCount() > 0) {
            initEyebrows = initPalette(((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette(),
                needUpdate, needReRender);
        } else {
            initEyebrows = io.reactivex.Completable.complete();
        }

        return initEyebrows;
    }

    /**
     * Loads the SKU's full pattern list and reapplies the current pattern once the adapter has the
     * items.
     */
    private void reloadPatterns() {
        patternAdapter.loadItems(
            skuUnit.getPatterns()
            )
            .ignoreElement()
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                RxRunnables.onComplete(
                    () -> onPatternsReloaded()
                )
            );
    }

    /**
     * Reselects the SKU's current pattern in the reloaded grid and applies it as a non-user
     * change, so cached slider values are restored instead of defaults.
     */
    private void onPatternsReloaded() {
        final YMKPrimitiveData.PatternPrimitive perfectData =
            (YMKPrimitiveData.PatternPrimitive) skuUnit.getPattern().getData();

        selectPatternItem(perfectData);

        applyPattern(skuUnit.getPattern(), /*isUserAction*/false);
    }

    /**
     * Compares by object identity and reads the field once, so the check uses a single consistent
     * value.
     */
    protected boolean isPendingTask(final BeautifierTaskInfo info) {
        final BeautifierTaskInfo pendingInfo = pendingTaskInfo;

        return pendingInfo != null && pendingInfo == info;
    }

    /**
     * In the no-eyebrow state the first pattern is selected. Otherwise the matching GUID is
     * selected, with position 1 as the fallback. With at most one item and no match, the selection
     * is left unchanged.
     */
    private void selectPatternItem(final YMKPrimitiveData.PatternPrimitive perfectData) {
        if (setupButtons()) {
            patternAdapter.setSelectedPosition(0);
            return;
        }

        int index = 1;

        final String perfectDataGUID = perfectData.getGuid();
        int position = patternAdapter.indexOf(perfectDataGUID);
        if (position != -1) {
            index = position;
        } else {
            if (patternAdapter.getItemCount() <= 1) {
                return;
            }
        }

        patternAdapter.setSelectedPosition(index);
        ensurePatternVisible(index);
    }

    /**
     * Scrolls only when the item is outside the visible range. Posting delays the scroll until
     * after pending layout. The grid's layout manager must be a LinearLayoutManager.
     */
    private void ensurePatternVisible(final int position) {
        LinearLayoutManager manager = (LinearLayoutManager) patternGrid.getLayoutManager();
        int firstVisiblePosition = manager.findFirstVisibleItemPosition();
        int screenSize = manager.findLastVisibleItemPosition();
        if (position < firstVisiblePosition || position > screenSize) {
            patternGrid.post(() -> scrollPatternGrid(position));
        }
    }

    private void scrollPatternGrid(int position) {
        patternGrid.scrollToPosition(position);
    }

    /**
     * A palette that is not found selects position 0, then scrolls into view if needed.
     */
    private void selectPaletteItem(final SkuUnit.Palette palette) {
        int index = 0;

        int position = paletteAdapter.indexOf(palette);
        if (position != -1) {
            index = position;
        }

        paletteAdapter.setSelectedPosition(index);
        ensurePaletteVisible(index);
    }

    private void ensurePaletteVisible(final int position) {
        LinearLayoutManager manager = (LinearLayoutManager) colorGrid.getLayoutManager();
        int firstVisiblePosition = manager.findFirstVisibleItemPosition();
        int screenSize = manager.findLastVisibleItemPosition();
        if (position < firstVisiblePosition || position > screenSize) {
            colorGrid.post(() -> scrollColorGrid(position));
        }
    }

    private void scrollColorGrid(int position) {
        colorGrid.scrollToPosition(position);
    }

    /**
     * Reads the global data editor state, not this panel's edit session. It returns an empty
     * string when that state has no setting.
     */
    private static String getCurrentPaletteGuid() {
        DataEditCenter data = StatusManager.getInstance().getDataEditorState();
        DataEditCenter.Setting cloudSetting = data.getSetting();

        return cloudSetting != null ? cloudSetting.getPaletteGuid() : "";
    }

    /**
     * Saves the session state after each user slider change, using the brand pattern and current
     * palette. It only logs when either one is missing.
     */
    private void saveStateOnSeekBarChanged() {
        final SkuUnit sku = skuUnit;
        if (sku == null) {
            Log.debug(TAG, "[saveMakeupStateOnSeekBarChanged] SkuUnit is null!");
            return;
        }

        SkuUnit.Pattern2 pattern = sku.getBrandPattern();
        SkuUnit.Palette palette = skuUnit.getPalette();

        if (pattern != null && palette != null) {
            saveMakeupState(pattern.getGuid(), palette.getGuid());
        } else {
            Log.debug(TAG, "[saveMakeupStateOnSeekBarChanged] patternHolder: " + pattern);
            Log.debug(TAG, "[saveMakeupStateOnSeekBarChanged] paletteHolder: " + palette);
        }
    }

    /**
     * Missing or empty GUIDs are rejected while an eyebrow is selected. In the no-eyebrow state
     * they are accepted, because saveMakeupSettings writes a placeholder instead of using them.
     */
    private boolean saveMakeupState(final String patternGUID,
                                    final String paletteGUID) {
        if ((patternGUID == null || paletteGUID == null)
            || (patternGUID.isEmpty() || paletteGUID.isEmpty())) {

            if (!setupButtons()) {
                Log.debug(TAG, "[saveMakeupState]",
                    new Throwable("patternGUID or paletteGUID is null. " +
                        "patternGUID: " + patternGUID + "," +
                        "paletteGUID: " + paletteGUID));
                return false;
            }
        }

        // The GUIDs go to StatusManager before the setting is rebuilt.
        setPatternGuid(patternGUID);
        setPaletteGuid(paletteGUID);
        saveMakeupSettings();

        return true;
    }

    /**
     * Rebuilds the edit session's setting from the current controls. The color slider value
     * becomes the setting's intensity and is also written into the first palette color.
     */
    private void saveMakeupSettings() {
        final int alpha = colorSlider.getProgress();
        final int shape = shapeSlider.getProgress();
        final List<YMKPrimitiveData.ColorPrimitive> colors = PanelDataCenter.getColors(
            (YMKPrimitiveData.PalettePrimitive) skuUnit.getPalette().getData());
        if (!CollectionUtils.isEmpty(colors)) {
            colors.get(0).setIntensity(alpha);
        }

        final DataEditCenter editingData = getEditSession();

        final DataEditCenter.Setting editingSetting;
        // 3D patterns store the four fine-tune sliders converted back from slider scale, along
        // with the saved surface, intensities and support flags. Other patterns store only colors,
        // intensity and shape.
        if (((YMKPrimitiveData.PatternPrimitive) skuUnit.getPattern().getData()).getThreeDInfo().isSupported()) {
            editingSetting = new DataEditCenter.Setting(
                skuUnit.getPalette().getSkuMetadata(),
                skuUnit.getPattern().getGuid(),
                skuUnit.getPalette().getGuid(),
                colors,
                alpha,
                IntConverter.fromSliderValue(archSlider.getProgress()),
                IntConverter.fromSliderValue(thicknessSlider.getProgress()),
                IntConverter.fromSliderValue(leftRightSlider.getProgress()),
                IntConverter.fromSliderValue(topBottomSlider.getProgress()),
                shape,
                savedArchValue,
                savedThicknessValue,
                savedPlacementValue,
                isFineTuned,
                isPaletteEnabled);
        } else {
            editingSetting = new DataEditCenter.Setting(
                skuUnit.getPalette().getSkuMetadata(),
                skuUnit.getPattern().getGuid(),
                skuUnit.getPalette().getGuid(),
                colors,
                alpha,
                shape);
        }

        // In the no-eyebrow state the setting is a placeholder with empty colors, intensity -1.0
        // and shape -1. These are the unset values onStateChanged and setThreeDValues check for.
        editingData.setSetting(!setupButtons() ? editingSetting : new DataEditCenter.Setting(
            SkuManager2.NO_SKU_METADATA,
            SkuUnit.Pattern2.NONE.getId(),
            SkuUnit.Palette.NONE.getGuid(),
            Collections.emptyList(),
            -1.0F,
            -1));
    }

    /**
     * Both GUIDs are global StatusManager state shared with the rest of the editor.
     */
    private static void setPaletteGuid(String paletteGUID) {
        StatusManager.getInstance().setPaletteGuid(paletteGUID);
    }

    private static void setPatternGuid(String patternGUID) {
        StatusManager.getInstance().setPatternGuid(patternGUID);
    }

    /**
     * Perfect mode comes from SkuUnit. It selects the PERFECT cache keys and the mask-only path in
     * loadThreeDValues.
     */
    private boolean isPerfectMode() {
        return skuUnit.isPerfect();
    }

    /**
     * Compares mode ids of the current pattern's eyebrow mode against ORIGINAL.
     */
    private boolean isOriginalEyebrow() {
        final YMKPrimitiveData.PatternPrimitive eyebrowsData =
            (YMKPrimitiveData.PatternPrimitive) skuUnit.getPattern().getData();

        return eyebrowsData.getEyebrowMode().getModeId() == YMKPrimitiveData.EyebrowMode.ORIGINAL.getModeId();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuPanelListener;
    }

    /**
     * Deluxe patterns recognised by template pattern GUID. NONE marks anything else.
     */
    private enum KaiPattern {
        NONE("none"),
        YOUTHFUL_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_01"),
        TAKEN_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_02"),
        TOP_MODEL_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_03"),
        YOUTHFUL_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_01"),
        TAKEN_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_02"),
        TOP_MODEL_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_03");

        private final String mId;

        KaiPattern(final String id) {
            mId = id;
        }

        /**
         * Matching ignores case and skips NONE, so the NONE id never matches itself. Unknown or
         * null ids return NONE.
         */
        public static KaiPattern fromId(final String id) {
            for (KaiPattern kaiPattern : KaiPattern.values()) {
                if (kaiPattern != KaiPattern.NONE && kaiPattern.mId.equalsIgnoreCase(id)) {
                    return kaiPattern;
                }
            }

            return KaiPattern.NONE;
        }
    }

    /**
     * Seeds all five cache keys from the saved session setting, or from defaults when there is
     * none. PERFECT and SKU modes share the same starting pairs.
     */
    private void initPatternValues() {
        boolean hasEdited = getEditSession().getSetting() != null;
        if (hasEdited) {
            // Art mode here means the saved pattern GUID equals the general SKU GUID registered in
            // initSkuUnit.
            boolean artMode = "Eyebrow_general".equals(getEditSession().getSetting().getPatternGuid());
            int alpha;
            int shade;
            // A saved 3D setting stores shape; a non-3D setting stores level.
            boolean useShade = getEditSession().getSetting().isThreeD();
            alpha = (int) getEditSession().getSetting().getIntensity();
            if (useShade) {
                shade = getEditSession().getSetting().getShape();
            } else {
                shade = getEditSession().getSetting().getLevel();
            }
            // Saved values go to the USER pair in art mode and to the DESIGN pair otherwise; the
            // other pair gets defaults. For example, a non-3D setting with intensity 40 and level
            // 2 outside art mode gives USER (ORIGINAL_INTENSITY, ORIGINAL_SHAPE), DESIGN (40, 2)
            // and THREE_D defaults.
            PatternValues userValues = new PatternValues(artMode ? alpha : ORIGINAL_INTENSITY,
                    artMode ? shade : ORIGINAL_SHAPE);
            PatternValues artValues = new PatternValues(artMode ? ART_DESIGN_INTENSITY : alpha,
                    artMode ? ART_DESIGN_SHAPE : shade);
            patternValuesByMode.put(PatternMode.PERFECT_USER, userValues);
            patternValuesByMode.put(PatternMode.PERFECT_DESIGN, artValues);
            patternValuesByMode.put(PatternMode.SKU_USER, userValues);
            patternValuesByMode.put(PatternMode.SKU_DESIGN, artValues);
            // The 3D pair keeps the saved values only when the setting was 3D.
            PatternValues threeDValues = new PatternValues(
                    useShade ? alpha : YMKPrimitiveData.EyebrowMode.ORIGINAL.getThreeDDefaultIntensity(),
                    useShade ? shade : YMKPrimitiveData.EyebrowMode.ORIGINAL.getThreeDDefaultShape());
            patternValuesByMode.put(PatternMode.THREE_D, threeDValues);
        } else {
            // With no saved edit, every mode starts from its defaults.
            PatternValues userValues = new PatternValues(ORIGINAL_INTENSITY, ORIGINAL_SHAPE);
            PatternValues artValues = new PatternValues(ART_DESIGN_INTENSITY, ART_DESIGN_SHAPE);
            patternValuesByMode.put(PatternMode.PERFECT_USER, userValues);
            patternValuesByMode.put(PatternMode.PERFECT_DESIGN, artValues);
            patternValuesByMode.put(PatternMode.SKU_USER, userValues);
            patternValuesByMode.put(PatternMode.SKU_DESIGN, artValues);
            PatternValues threeDValues = new PatternValues(
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getThreeDDefaultIntensity(),
                    YMKPrimitiveData.EyebrowMode.ORIGINAL.getThreeDDefaultShape());
            patternValuesByMode.put(PatternMode.THREE_D, threeDValues);
        }

    }

    /**
     * Only replaces existing keys, so it has no effect before initPatternValues.
     */
    private void putPatternValues(final PatternMode mode, final int alpha, final int shade) {
        if (patternValuesByMode.containsKey(mode)) {
            patternValuesByMode.put(mode, new PatternValues(alpha, shade));
        }
    }

    /**
     * A missing key falls back to PERFECT_DESIGN. The result is null if the map is empty, and
     * callers then use defaults.
     */
    private PatternValues getPatternValues(final PatternMode mode) {
        if (patternValuesByMode.containsKey(mode)) {
            return patternValuesByMode.get(mode);
        }

        return patternValuesByMode.get(PatternMode.PERFECT_DESIGN);
    }

    /**
     * Marks the current editing step as finished for the apply event. It is called before every
     * user-driven change.
     */
    private static void logApplyEvent() {
        YMKApplyBaseEvent.finishEditing();
    }

    /**
     * If the pattern no longer allows fine-tuning, the panel returns to the color tab. The tab
     * layout is refreshed either way.
     */
    @Override
    protected void onFineTuneClosed() {
        super.onFineTuneClosed();
        Log.debug(TAG, "onFineTunePageClosed");

        if (!isFineTuneAvailable()) {
            EyebrowsPanel.this.selectCategory(TabCategory.COLOR);
        }

        updateTabs();
    }

    /**
     * COLOR and PATTERN go through the feature tab unit, whose tab callbacks call selectTab. The
     * fine-tune categories call selectTab directly.
     */
    private void selectCategory(TabCategory tabCategory) {
        switch (tabCategory) {
            case COLOR:
                this.featureTabUnit.selectTab(featureTabs.get(TabCategory.COLOR.ordinal()));
                break;
            case PATTERN:
                this.featureTabUnit.selectTab(featureTabs.get(TabCategory.PATTERN.ordinal()));
                break;
            default:
                selectTab(tabCategory);
                break;
        }
    }

    /**
     * Ordinal order sets the category recycler positions, the flipper children and the featureTabs
     * indices, so reordering constants breaks all three.
     */
    enum TabCategory {
        COLOR(R.string.general_category_color),
        PATTERN(R.string.general_category_style),
        ARCH(R.string.eyebrow_category_arch),
        THICKNESS(R.string.eyebrow_category_thickness),
        PLACEMENT(R.string.eyebrow_category_placement);

        public final int textRes;

        TabCategory(int textRes) {
            this.textRes = textRes;
        }
    }

    /**
     * first is the intensity and second is the shape or level. Pair is immutable, so
     * putPatternValues replaces whole entries.
     */
    public static class PatternValues extends Pair<Integer, Integer> {
        public PatternValues(final Integer foo, final Integer bar) {
            super(foo, bar);
        }
    }

    /**
     * Cache keys. PERFECT or SKU follows SkuUnit's perfect flag, USER or DESIGN follows the
     * eyebrow mode, and THREE_D covers every 3D pattern.
     */
    public enum PatternMode {
        PERFECT_USER,
        PERFECT_DESIGN,
        SKU_USER,
        SKU_DESIGN,
        THREE_D,
    }


}
