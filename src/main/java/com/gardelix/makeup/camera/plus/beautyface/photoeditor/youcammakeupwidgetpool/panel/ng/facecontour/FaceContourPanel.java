/*
 * An Android panel for editing face contour and highlight makeup. It keeps the two edit-session
 * items (highlight and contour) in step with a palette row, a pattern row, a built-in "perfect
 * style" unit, two intensity seek bars and a color picker. Loading runs as a chain: updateFromMode
 * loads palettes in the background, then PaletteFetchCallback, postFetchPalettes,
 * applyFetchedPalettes, fetchPatterns and PatternFetchCallback, which restores or applies the
 * selection. User picks pass through savePalette, savePattern, saveColors and saveMakeupState into
 * the session, and updatePreview then renders a copy of it. The chain and the listeners share
 * intentSkuPending, panelFlags, intensityState and the initializing flag, and onActivityCreated
 * must build the units in its set order before any of them is used.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facecontour;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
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
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadUseUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ViewAnimationUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.checks.Checks;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.BackgroundTask;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;
import com.pf.ymk.model.YMKPrimitiveData.PalettePrimitive;
import com.pf.ymk.model.YMKPrimitiveData.PatternPrimitive;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.CompletableSource;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import w.dialogs.BusyIndicatorDialog;

/**
 * getEditSession, applyStylist, newBusySession, addDisposable, getPanelCache, applySkuPanelAction,
 * applySkuBeforeState and findChildView are called here but not declared, so they come from
 * EditingSessionPanel or its ancestors.
 */
public class FaceContourPanel
        extends EditingSessionPanel {

    /**
     * Called at the start of each user-driven change (seek bar drag, pattern or palette tap,
     * perfect-style palette change) so the apply event is closed before the session is changed.
     */
    static void onUserEdit() {
        finishEditingEvent();
    }

    /**
     * Result of the save helpers; only MODIFIED reports success, and savePalette and
     * savePatternFor use that to decide whether to re-read the session items that saveMakeupState
     * has just replaced.
     */
    private enum SavingResult {
        UNCHANGED(false),
        MODIFIED(true),
        ;
        private final boolean isSuccess;

        private SavingResult(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }

        public boolean isSuccess() {
            return isSuccess;
        }
    }

    private static final String TAG = "FaceContourPanel";
    /**
     * The SKU unit built in initSkuUnit that holds the current palette, pattern and brand; nearly
     * every method dereferences it, so it must exist before the adapters and listeners that use it
     * are created.
     */
    protected SkuUnit intentSkuPending;
    private PerfectStyleUnit perfectStyleUnit;
    /**
     * Metadata of the SKU whose palettes were last loaded; updateFromMode compares against it to
     * skip a reload when the SKU has not changed.
     */
    private SkuMetadata lastSkuMetadata;
    /**
     * Its displayed child index is a Category ordinal, 0 for PATTERN and 1 for COLOR, as
     * selectCategory sets it.
     */
    private ViewFlipper categoryFlipper;
    private ColorPickerUnit colorPickerUnit;
    /* seek bar group */
    private SeekBarUnit primarySeekBar;
    /**
     * Edits the contour item's intensity; its listener writes into getContourItem.
     */
    private SeekBarUnit secondarySeekBar;
    /* end of seek bar group */

    private boolean initializing;

    /**
     * Hidden while the perfect-style unit is visible and shown again when it hides, through its
     * visibility listener.
     */
    private View tabContainerView;

    /**
     * Checked before a pattern fetch starts and again when its result arrives, so neither step
     * runs when the check does not pass.
     */
    private final ActivityUtils.PermissionResult permissionResult = PermissionChecker.forFragment(this);

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.CONTOUR;
    }

    /* panel flags */
    private FaceContourPanel.PanelFlags panelFlags = new FaceContourPanel.PanelFlags();

    /**
     * Flags kept in the panel cache for this beauty mode so that they outlive one panel instance;
     * loadFlags reads them back and onBeautifierFinished stores them. applyFlag is armed by
     * updateFromMode or prepareBuild and consumed by finishBuild, which in turn arms previewFlag
     * and recommendFlag for the hint sequence.
     */
    private static final class PanelFlags implements EditViewActivity.PanelState {

        /**
         * Has no clear method, so once initFlag is set it stays set for the life of that
         * PanelFlags object, and the first-build branches that test it do not run again.
         */
        static final class ToggleFlag {
            private boolean set;

            boolean isSet() {
                return set;
            }

            void set() {
                set = true;
            }
        }

        static final class BoolFlag {
            private boolean set;

            void set() {
                set = true;
            }

            boolean isSet() {
                return set;
            }

            void clear() {
                set = false;
            }
        }

        final ToggleFlag initFlag = new FaceContourPanel.PanelFlags.ToggleFlag();
        final BoolFlag applyFlag = new FaceContourPanel.PanelFlags.BoolFlag();
        final BoolFlag previewFlag = new FaceContourPanel.PanelFlags.BoolFlag();
        final BoolFlag recommendFlag = new FaceContourPanel.PanelFlags.BoolFlag();
    }
    /* end panel flags */

    private boolean restoreAllowed = true;

    /* palette */
    private RecyclerView paletteRecyclerView;
    /**
     * Recreated by initPaletteAdapter each time palettes are reloaded; position 0 is what
     * resetSelection and the none trigger select, so a position above 0 means a real palette is
     * chosen.
     */
    private FaceContourPaletteAdapter paletteAdapter;
    /* end palette group */

    /* pattern */
    private RecyclerView patternRecyclerView;
    /**
     * Recreated by initPatternAdapter on each pattern fetch result; as with the palette row,
     * position 0 is the entry resetSelection selects.
     */
    private FaceContourPatternAdapter patternAdapter;
    /* end pattern group */

    /* feature tab group */
    private final FeatureTabUnit.TabDescriptor patternTab = new FeatureTabUnit.PatternTab() {
        // The tab's selected flag becomes selectCategory's clearSelection argument.
        @Override
        public void onTabSelected(View v, int position, boolean selected) {
            selectCategory(Category.PATTERN, selected);
        }
    };

    /**
     * Its tab view's text is rewritten by updateCategoryLabel to read contour, highlight or color.
     */
    private final FeatureTabUnit.TabDescriptor colorTab = new FeatureTabUnit.ColorTab() {
        @Override
        public void onTabSelected(View v, int position, boolean selected) {
            selectCategory(Category.COLOR, selected);
        }
    };

    /**
     * The order must match Category: getSelectedIndex from the tab unit is turned back into a
     * category with Category.values()[index], so index 0 has to be the pattern tab and 1 the color
     * tab.
     */
    private final List<FeatureTabUnit.TabDescriptor> tabList = Arrays.asList(
            patternTab,
            colorTab
    );
    /**
     * Built in initFeatureTabs, which must run before initColorTab and updateFromMode because both
     * select tabs through it.
     */
    private FeatureTabUnit featureTabUnit;
    /* end of feature tab group */

    private final SkuPanel.SkuEventListener skuEventListener = new SkuPanel.LogHolder() {
    };

    /**
     * Created in initColorTab; onItemChanged and updateFromMode call it, so those must not run
     * before onActivityCreated has finished.
     */
    private FaceContourViews contourHelper;

    /**
     * For a built-in SKU a selection counts when the perfect-style unit has its second entry
     * chosen; otherwise the palette row must have a position above 0, and a missing adapter counts
     * as no selection.
     */
    private boolean hasActiveSelection() {
        if (intentSkuPending.isBuiltinSku()) {
            return perfectStyleUnit.hasSecondSelected();
        } else {
            return paletteAdapter != null && (paletteAdapter.getSelectedPosition() > 0);
        }
    }

    /**
     * Does nothing without an active selection. The sub type comes from the unit's palette and
     * pattern, but a built-in SKU's perfect-style active sub type takes precedence; a bar is
     * updated only when its item carries a palette GUID.
     */
    private void refreshSeekBars() {

        if (hasActiveSelection()) {
            final DataEditCenter.PatternItem highlightItem = getHighlightItem();
            final DataEditCenter.PatternItem contourItem = getContourItem();
            // Example: a two-color brand palette with at least two color indexes gives
            // HIGHLIGHT_CONTOUR, so both bars are set when both items have a palette.
            ItemSubType subType = getCurrentSubType(intentSkuPending);
            if (intentSkuPending.isBuiltinSku() && perfectStyleUnit.getActiveSubType() != null) {
                subType = perfectStyleUnit.getActiveSubType();
            }
            if (subType == ItemSubType.HIGHLIGHT_CONTOUR && !TextUtils.isEmpty(highlightItem.getPaletteGuid()) &&
                    !TextUtils.isEmpty(contourItem.getPaletteGuid())) {
                /* selected two items, show 2 seek bars */

                primarySeekBar.setProgress(getColorIntensity(highlightItem, highlightItem.getColors()));
                // The contour intensity goes to the second bar, matching the secondary bar's
                // listener, which writes into the contour item.
                secondarySeekBar.setProgress(getColorIntensity(contourItem, contourItem.getColors()));
            } else if (subType == ItemSubType.HIGHLIGHT && !TextUtils.isEmpty(highlightItem.getPaletteGuid())) {

                // Only the primary bar moves; the secondary bar keeps whatever it showed before.
                primarySeekBar.setProgress(getColorIntensity(highlightItem, highlightItem.getColors()));
            } else if (subType == ItemSubType.CONTOUR && !TextUtils.isEmpty(contourItem.getPaletteGuid())) {

                // Only the secondary bar moves for a contour-only selection.
                secondarySeekBar.setProgress(getColorIntensity(contourItem, contourItem.getColors()));
            }
        }
    }

    /**
     * Intensity of the color at the item's color index, with 50 used for an empty list, an index
     * of -1 or an index past the end. Example: three colors and index 1 give colors[1]'s
     * intensity; index 3 or -1 gives 50.
     */
    public static int getColorIntensity(final DataEditCenter.PatternItem patternItem,
                                        final List<YMKPrimitiveData.ColorPrimitive> colors) {
        int intensity = 50;
        if (!CollectionUtils.isEmpty(colors)) {
            final int colorIndex = patternItem.getColorIndex();
            intensity = (colorIndex == -1 || colorIndex >= colors.size() ?
                    intensity
                    : colors.get(colorIndex)
                    .getIntensity());
        }
        return intensity;
    }

    private void initSeekBars() {
        // The first bar drives the highlight item; only user changes are written, so setProgress
        // calls from refreshSeekBars do not loop back into the session.
        primarySeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(final int progress, final boolean fromUser, final boolean isTracking) {
                Log.debug(TAG, "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    onUserEdit();
                    final DataEditCenter.PatternItem patternItem = getHighlightItem();
                    // A new list is made for setColors, but it holds the same ColorPrimitive
                    // objects, so setIntensity below changes the color object the item already
                    // refers to.
                    List<ColorPrimitive> colors = new ArrayList<>(patternItem.getColors());
                    if (!CollectionUtils.isEmpty(colors)) {
                        // Only a non-negative color index is written; with -1 the list is stored
                        // unchanged.
                        if (patternItem.getColorIndex() > -1) {
                            colors.get(patternItem.getColorIndex()).setIntensity(progress);
                        }
                        patternItem.setColors(colors);
                    }
                    // A built-in SKU's perfect-style unit is handed the updated selected colors so
                    // that its own state follows the drag.
                    if (intentSkuPending.isBuiltinSku()) {
                        perfectStyleUnit.setColors(getSelectedColors());
                    }
                    // While dragging, the preview runs without forced refresh and without the
                    // session and preview task options; when the drag ends (isTracking false) the
                    // full recommendation task runs.
                    updatePreview(false, !isTracking);
                }
            }
        };
        primarySeekBar.setTitle(R.string.beautifier_face_highlight);
        // The revert task shows the processing text from the busy dialog while it runs.
        primarySeekBar.setRevertTask(UnitFactory.createEditViewUnit(this)
                .setIntValue(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .apply());

        // Mirror of the primary bar for the contour item.
        secondarySeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(final int progress, final boolean fromUser, final boolean isTracking) {
                Log.debug(TAG, "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    onUserEdit();
                    final DataEditCenter.PatternItem patternItem = getContourItem();
                    List<ColorPrimitive> colors = new ArrayList<>(patternItem.getColors());
                    if (!CollectionUtils.isEmpty(colors)) {
                        if (patternItem.getColorIndex() > -1) {
                            colors.get(patternItem.getColorIndex()).setIntensity(progress);
                        }
                        patternItem.setColors(colors);
                    }
                    if (intentSkuPending.isBuiltinSku()) {
                        perfectStyleUnit.setColors(getSelectedColors());
                    }

                    // Same preview rule as the primary bar: light while tracking, full once
                    // released.
                    updatePreview(false, !isTracking);

                }
            }
        };
        secondarySeekBar.setTitle(R.string.beautifier_contour_face);
        // Same processing-text revert task as the primary bar.
        secondarySeekBar.setRevertTask(UnitFactory.createEditViewUnit(this)
                .setIntValue(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .apply());
    }

    /**
     * The manual editing button is hidden (made invisible, keeping its space) when the unit
     * reports no items, and the contour views are rebound to the unit.
     */
    @Override
    public void onItemChanged(SkuUnit skuUnit, int itemCount) {
        super.onItemChanged(skuUnit, itemCount);
        final int visibility = itemCount == 0 ? View.INVISIBLE : View.VISIBLE;
        CameraButtonsHelper.of(getView(), Integer.valueOf(R.id.editingManualButton)).setVisibility(visibility);
        contourHelper.bindSku(skuUnit);
    }

    /**
     * Refreshes the image state and the cached flags, then rebuilds the image buffer with a forced
     * refresh; the callback only logs, so nothing else waits on it.
     */
    public void initRecommendation() {
        Log.info(TAG, "initRecommendationAndFlags");
        resetStatusSession();
        loadFlags();

        final FutureCallback<BeautifierTaskInfo> callback = new FutureCallback2<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo info) {
                Log.info(TAG, "initImageBuffer succeed");
            }

            @Override
            public void onFailure(Throwable t) {
                Log.error(TAG, "initImageBuffer error", t);
            }

            @Override
            public void onComplete() {
                Log.info(TAG, "initImageBuffer finish");
            }
        };
        // The forced refresh makes the stylist rebuild even if a buffer exists, unlike
        // postFetchPalettes, which passes false.
        initImageBuffer(true, callback);
    }

    /**
     * Static so that the static onUserEdit can forward to it.
     */
    private static void finishEditingEvent() {
        YMKApplyBaseEvent.finishEditing();
    }

    /**
     * intensityState is the object held by the current image state, so marking it loaded here
     * persists for that image, not just for this panel.
     */
    private void resetStatusSession() {
        StatusManager.getInstance().getCurrentImageState().refresh();
        intensityState = StatusManager.getInstance().getCurrentImageState().getIntensityState();
    }

    /**
     * Reuses the flags stored for FACE_CONTOUR if present, otherwise starts with all flags clear;
     * the stored value must be a PanelFlags because the cast is unchecked at compile time.
     */
    private void loadFlags() {
        panelFlags = getPanelCache().get(getBeautyMode()) != null
                ? (PanelFlags) getPanelCache().get(getBeautyMode())
                : new PanelFlags();
    }

    /**
     * The presenter below links picker events to the session items, the brand palette data and
     * ColorPickerStore. This must run after the seek bars, adapters, perfect-style unit and SKU
     * unit exist, because it ends by reading the selected colors from both rows.
     */
    private void initColorPicker() {
        final ColorPickerUnit.CompareHandler editCompareHandler = new ColorPickerUnit.CompareHandler(this);
        colorPickerUnit = ColorPickerUnit.create(this,
                new ColorPickerPresenter<YMKPrimitiveData.ColorPrimitive>() {
                    // Writes the picked colors into the full palette color list only when the
                    // unit's palette has a color index list of the same length as the picked
                    // colors; otherwise it just refreshes the bars, the sub-palette row and the
                    // preview.
                    @Override public void onColorsChanged(List<YMKPrimitiveData.ColorPrimitive> colors) {
                        final SkuUnit.Palette palette = intentSkuPending.getPalette();
                        if (!CollectionUtils.isEmpty(palette.getColorIndexList())
                                && palette.getColorIndexList().size() == colors.size()) {
                            List<YMKPrimitiveData.ColorPrimitive> allColors =
                                    ((YMKPrimitiveData.PalettePrimitive) palette.getData()).getColors();
                            // Palette data may carry no colors of its own, in which case a
                            // modifiable copy is loaded from PanelDataCenter so set() below can
                            // write into it.
                            if (CollectionUtils.isEmpty(allColors)) {
                                allColors = new ArrayList<>(
                                        PanelDataCenter.getPaletteColors((YMKPrimitiveData.PalettePrimitive) palette.getData()));
                            }
                            // Both color indexes point at one palette color, so one edited color
                            // must become two differently weighted color lists rather than two
                            // separate colors.
                            if (palette.getColorIndexList().size() == 2
                                    && palette.getColorIndexList().get(0).equals(palette.getColorIndexList().get(1))) {
                                final int selectedIndex = colorPickerUnit.getSelectedIndex();
                                int paletteIndex = 0;
                                List<List<ColorPrimitive>> subPalettes = new ArrayList<>();
                                // Only the selected picker color is written; the other picked
                                // entry targets the same slot.
                                allColors.set(palette.getColorIndexList().get(selectedIndex), colors.get(selectedIndex));
                                // One copy of the full color list is built per entry of the
                                // palette's getIndexes(), with that entry's value set as the
                                // intensity of its shared color. Example: color indexes [3, 3] and
                                // getIndexes() [60, 40] give two lists in which color 3 has
                                // intensity 60 and 40.
                                while (paletteIndex < ((PalettePrimitive) palette.getData()).getIndexes().size()) {
                                    List<ColorPrimitive> childColorList = new ArrayList<>();
                                    for (ColorPrimitive colorPrimitive : allColors) {
                                        childColorList.add(new ColorPrimitive(colorPrimitive));
                                    }
                                    childColorList.get(palette.getColorIndexList().get(paletteIndex))
                                            .setIntensity(((PalettePrimitive) palette.getData()).getIndexes().get(paletteIndex));
                                    subPalettes.add(childColorList);
                                    paletteIndex++;
                                }
                                // With HIGHLIGHT_CONTOUR, applyColorLists gives list 0 to the
                                // highlight item and list 1 to the contour item.
                                applyColorLists(subPalettes);
                            } else {
                                // Picked color i replaces palette color
                                // getColorIndexList().get(i). Example: indexes [0, 2] put picked
                                // colors A and B at positions 0 and 2.
                                for (int i = 0; i < colors.size(); i++) {
                                    allColors.set(palette.getColorIndexList().get(i), colors.get(i));
                                }
                                saveColors(allColors);
                            }
                        }
                        // Runs whether or not the colors were written, so the bars always reflect
                        // the session after a picker change.
                        refreshSeekBars();

                        // The sub-palette swatches are redrawn from the palette data's own color
                        // list.
                        if (paletteAdapter.isShowingSubPalette()) {
                            paletteAdapter.updateSubPalette(((PalettePrimitive) palette.getData()).getColors(),
                                    ((PalettePrimitive) palette.getData()).getGuid());
                        }
                        updatePreview(true, true);

                    }

                    // onApply records the selected picked color under the SKU, palette and real
                    // palette color index in ColorPickerHelper, then returns the save chain built
                    // by buildSaveCompletable.
                    @Override
                    public io.reactivex.Completable onApply() {
                        SkuUnit.Palette palette = intentSkuPending.getPalette();
                        int index = palette.getColorIndexList().get(colorPickerUnit.getSelectedIndex());
                        ColorPickerHelper.getInstance()
                                .setColor(palette.getSkuGuid(), palette.getGuid(), index, getCurrentColors().get(colorPickerUnit.getSelectedIndex()));
                        return buildSaveCompletable();
                    }

                    // Saves the colors as they were when the picker opened, so onReset has
                    // something to return to.
                    @Override public void onOpen() {
                        saveRecordIfAbsent();
                    }

                    // A manual color edit no longer matches any listed palette, so the palette row
                    // selection is cleared.
                    @Override public void onEdited() {
                        paletteAdapter.clearSelection();
                    }

                    @Override
                    public void onReset() {
                        // Colors come from a session copy filled with the colors stored in
                        // ColorPickerStore. Each is written back to ColorPickerHelper under the
                        // palette id and its real color index, then the colors are applied and
                        // saved, pending store entries are persisted, and the store is cleared for
                        // the palette.
                        final SkuUnit.Palette palette = intentSkuPending.getPalette();
                        final SkuUnit.Pattern2 pattern = intentSkuPending.getPattern();
                        final List<ColorPrimitive> colors = collectColors(
                                buildEditCenterCopy().getHighlightItem(), buildEditCenterCopy().getContourItem());
                        // The busy session is closed in doFinally, so it closes on success,
                        // failure and disposal alike.
                        final BusySession busy = newBusySession();
                        for (int i = 0; i < colors.size(); i++) {
                            int index = palette.getColorIndexList().get(i);
                            ColorPickerHelper.getInstance()
                                    .setColor(palette.getSkuGuid(), palette.getId(), index, colors.get(i));
                        }
                        // defer makes both steps build their work at subscription time rather than
                        // when this chain is assembled; clearRecord runs only after both complete,
                        // and errors go to the shared error consumer.
                        addDisposable(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> applyColorsAsync(colors, palette, pattern))
                                .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> loadRecordAsync(palette)))
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .doFinally(busy::close)
                                .subscribe(() -> clearRecord(palette), RxSchedulers.ERROR_CONSUMER)
                        );
                    }

                    // An empty color list completes at once; otherwise the picker is loaded with
                    // the colors, the brand palette is saved, and persistColors runs on the main
                    // thread once saving completes.
                    private CompletableSource applyColorsAsync(List<ColorPrimitive> colors, SkuUnit.Palette palette,
                                                 SkuUnit.Pattern2 pattern) throws Exception {
                        if (!CollectionUtils.isEmpty(colors)) {
                            setColorsOnItems(colors);
                            return buildSaveCompletable()
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> persistColors(colors, palette, pattern)));
                        }
                        return io.reactivex.Completable.complete();
                    }

                    // Reuses onColorsChanged so the reset colors go through the same session and
                    // preview path as a picker edit, then marks the store entry for this palette,
                    // pattern and sub palette as pending.
                    private void persistColors(List<ColorPrimitive> colors, SkuUnit.Palette palette, SkuUnit.Pattern2 pattern) {
                        onColorsChanged(colors);
                        ColorPickerStore.getInstance().markPending(
                                palette.getGuid(),
                                pattern.getGuid(),
                                palette.getSubPalette()
                        );
                    }

                    // Every pending entry for the palette and its color indexes is saved as custom
                    // colors; flatMapCompletable completes once all have, or at once if none are
                    // pending.
                    private CompletableSource loadRecordAsync(final SkuUnit.Palette palette) throws Exception {
                        return Observable.fromIterable(ColorPickerStore
                                .getInstance()
                                .getPending(palette.getId(), palette.getColorIndexes()))
                                .flatMapCompletable(record -> toPanelDataCompletable(record));
                    }

                    // Converts one store entry into a PanelDataCenter custom-color save for its
                    // palette and pattern GUIDs.
                    private CompletableSource
                            toPanelDataCompletable(ColorPickerStore.Entry colorPickerRecord) throws Exception {

                        return PanelDataCenter.saveCustomColors(colorPickerRecord.getPaletteGuid(), colorPickerRecord.getPatternGuid(),
                                PanelDataCenter.toColorPrimitives((Iterable) colorPickerRecord.getColors()));
                    }

                    // Removes every store entry for this palette and sub palette; it runs only
                    // after a successful reset chain.
                    private void clearRecord(final SkuUnit.Palette palette) throws Exception {
                        ColorPickerStore.getInstance().removeAll(
                                palette.getGuid(),
                                palette.getSubPalette()
                        );
                    }

                    // Shows the stored colors in the compare view; the colors are collected from a
                    // second session copy built the same way.
                    @Override public void onCompareStart() {
                        editCompareHandler.show(colorPickerUnit, buildEditCenterCopy(),
                                collectColors(buildEditCenterCopy().getHighlightItem(), buildEditCenterCopy().getContourItem()));
                    }

                    // Hides what onCompareStart showed.
                    @Override public void onCompareEnd() {
                        editCompareHandler.hide(colorPickerUnit);
                    }

                    // onOpenCamera opens the camera activity with the current SKU, palette,
                    // pattern, sub palette and sub type. Both rows must have palette and pattern
                    // items selected, as the casts require.
                    @Override
                    public void onOpenCamera() {
                        final PalettePrimitive paletteData = (PalettePrimitive) ((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette().getData();
                        final PatternPrimitive patternData = (PatternPrimitive) ((FaceContourPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern().getData();
                        // SkuItemGuid and PaletteGuid both carry the palette GUID; the last extra
                        // asks the camera to keep the current session and buffer.
                        Intent intent = new Intent(getContext(), CameraActivity.class)
                                .putExtra(
                                        getResources().getString(R.string.BACK_TARGET_FINISH), true)
                                .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                                .putExtra("SkuGuid", intentSkuPending.getSkuMetadata().getGuid())
                                .putExtra("SkuItemGuid", paletteData.getGuid())
                                .putExtra("PatternGuid", patternData.getGuid())
                                .putExtra("PaletteGuid", paletteData.getGuid())
                                .putExtra("subPalette", intentSkuPending.getPalette().getSubPalette())
                                .putExtra("subType", getItemSubType().getValue())
                                .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true);
                        startActivity(intent);
                    }

                    // Merges the picker colors into the brand palette data and saves it with the
                    // pattern, style config and beauty mode. When the perfect-style unit is
                    // showing, its intensity index and recommended intensities are updated from
                    // the picker first.
                    io.reactivex.Completable buildSaveCompletable() {
                        if (perfectStyleUnit.isShowing()) {
                            final List<ColorPrimitive> colors = colorPickerUnit.getColors();
                            perfectStyleUnit.setIntensity(colorPickerUnit.getSelectedIndex());
                            perfectStyleUnit.applyRecommendedIntensity(colors);
                        }
                        // When the selected palette position holds a default item, the same
                        // position is set again on the adapter.
                        if (paletteAdapter.isDefaultItemAt(paletteAdapter.getSelectedPosition())) {
                            paletteAdapter.setSelectedPosition(paletteAdapter.getSelectedPosition());
                        }
                        List<ColorPrimitive> colors = colorPickerUnit.getColors();
                        List<Integer> colorIndexes = intentSkuPending.getBrandPalette().getColorIndexList();
                        final PalettePrimitive paletteData = (PalettePrimitive) intentSkuPending.getBrandPalette().getData();
                        PatternPrimitive patternData = PanelDataCenter.getPattern(
                                getCurrentItem().getPatternGuid());
                        // Without color indexes the picked colors replace the palette's color list
                        // as a whole.
                        if (CollectionUtils.isEmpty(colorIndexes)) {
                            paletteData.setColors(colors);
                        } else {
                            /* set colors to all subPalettes */
                            List<ColorPrimitive> allColors = new ArrayList<>(
                                    PanelDataCenter.getColors(paletteData));
                            // Example: color indexes [0, 2] and picked colors [A, B] put A at 0
                            // and B at 2; with the selected index 1, B is written at 2 a second
                            // time, and the intensities list becomes [A's intensity, B's
                            // intensity].
                            for (int i = 0; i < colors.size(); i++) {
                                allColors.set(colorIndexes.get(i), colors.get(i));
                            }
                            /* and set colors to the selected subPalette */
                            final int selectedIndex = colorPickerUnit.getSelectedIndex();
                            allColors.set(colorIndexes.get(selectedIndex), colors.get(selectedIndex));

                            paletteData.setColors(allColors);
                            paletteData.setColorIndexes(colorIndexes);

                            List<Integer> intensityList = new ArrayList<>();
                            for (YMKPrimitiveData.ColorPrimitive colorPrimitive : colors) {
                                intensityList.add(colorPrimitive.getIntensity());
                            }
                            paletteData.setIntensities(intensityList);
                        }
                        // The saved palette is read from the brand palette again; it is the same
                        // data object changed above.
                        return PanelDataCenter.savePaletteColors(
                                (PalettePrimitive) intentSkuPending.getBrandPalette().getData(),
                                patternData,
                                getEditSession().getStyleConfig(),
                                getBeautyMode()
                        );
                    }

                    // Replaces the color at the item's color index with the given color and stores
                    // a new list; an empty list or a negative index leaves the colors unchanged.
                    private void setItemColor(DataEditCenter.PatternItem item, ColorPrimitive color) {
                        List<ColorPrimitive> colors = new ArrayList<>(item.getColors());
                        for (int i = 0; i < colors.size() && item.getColorIndex() >= 0; i++) {
                            colors.set(item.getColorIndex(), color);
                        }
                        item.setColors(colors);
                    }

                    // Starts from a new DataEditCenter built from the session. When
                    // ColorPickerStore has colors for the brand palette, pattern and sub palette,
                    // it places the session's own items, updated with those colors, into the copy:
                    // one stored color goes to one item, two or more go to highlight (first) and
                    // contour (second).
                    DataEditCenter buildEditCenterCopy() {
                        final PalettePrimitive paletteData = (PalettePrimitive) intentSkuPending.getBrandPalette()
                                .getData();
                        final PatternPrimitive patternData = (PatternPrimitive) intentSkuPending.getPattern()
                                .getData();
                        final DataEditCenter copiedCenter = new DataEditCenter(getEditSession());

                        List<ColorPrimitive> tempColors = ColorPickerStore.getInstance().getColors(
                                paletteData.getGuid(),
                                patternData.getGuid(),
                                intentSkuPending.getPalette().getSubPalette()
                        );

                        if (!CollectionUtils.isEmpty(tempColors)) {
                            if (tempColors.size() < 2) {
                                final DataEditCenter.PatternItem patternItem = getCurrentItem();
                                setItemColor(patternItem, tempColors.get(0));
                                // getItemSubType returns CONTOUR as declared here, so with one
                                // stored color the contour slot of the copy is filled.
                                if (getItemSubType() == ItemSubType.HIGHLIGHT) {
                                    copiedCenter.setHighlightItem(patternItem);
                                } else {
                                    copiedCenter.setContourItem(patternItem);
                                }
                            } else {
                                final DataEditCenter.PatternItem highlightItem = getHighlightItem();
                                final DataEditCenter.PatternItem contourItem = getContourItem();
                                setItemColor(highlightItem, tempColors.get(0));
                                setItemColor(contourItem, tempColors.get(1));
                                copiedCenter.setHighlightItem(highlightItem);
                                copiedCenter.setContourItem(contourItem);
                            }
                        }
                        return copiedCenter;
                    }

                    // Runs when the picker opens. If the store has no entry for the current item's
                    // palette, pattern and sub palette, one is created from the palette's latest
                    // entry when its color count matches the current colors, keeping the current
                    // intensities, or else from the current colors unchanged.
                    void saveRecordIfAbsent() {
                        final DataEditCenter.PatternItem patternItem = getCurrentItem();
                        // getCurrentItem creates missing items, so this early return is reached
                        // only if a subclass returns null.
                        if (patternItem == null) {
                            return;
                        }

                        if (!ColorPickerStore.getInstance()
                                .contains(patternItem.getPaletteGuid(),
                                        patternItem.getPatternGuid(),
                                        intentSkuPending.getPalette().getSubPalette())) {
                            ColorPickerStore.Entry colorPickerRecord = ColorPickerStore.getInstance()
                                    .getLatest(
                                            patternItem.getPaletteGuid(),
                                            intentSkuPending.getPalette().getSubPalette());
                            ImmutableList.Builder<ColorPrimitive> colorsBuilder = ImmutableList.builder();

                            if (colorPickerRecord != null
                                    && colorPickerRecord.getColors().size() ==
                                    getCurrentColors().size()) {
                                // Example: a latest entry with two colors and two current colors
                                // gives the entry's hues with the current intensities 70 and 40.
                                for (int i = 0; i < colorPickerRecord.getColors().size(); i++) {
                                    /* copy saved colors, but with the same intensities */
                                    ColorPrimitive color = new ColorPrimitive((ColorPrimitive) colorPickerRecord.getColors().get(i));
                                    color.setIntensity(
                                            getCurrentColors().get(i).getIntensity()
                                    );
                                    colorsBuilder.add(color);
                                }
                            } else {
                                colorsBuilder.addAll(getCurrentColors());
                            }
                            final ColorPickerStore.Entry record = new ColorPickerStore
                                    .Entry
                                    .Builder()
                                    .setBeautyMode(getBeautyMode())
                                    .setPaletteGuid(patternItem.getPaletteGuid())
                                    .setPatternGuid(patternItem.getPatternGuid())
                                    .setSubPalette(intentSkuPending.getPalette().getSubPalette())
                                    .setColors(colorsBuilder.build())
                                    .build();

                            ColorPickerStore.getInstance().save(record);
                        }
                    }
                });

        // The picker is linked to both bars so it can drive them together with its own controls.
        colorPickerUnit.setSeekBars(primarySeekBar, secondarySeekBar);
        colorPickerUnit.setControlsEnabled(true);
        // Loads the picker with the colors currently selected in the session, or disables it when
        // there are none.
        setColorsOnItems(getCurrentColors());
    }

    /**
     * Shorthand for collectColors over the live highlight and contour items.
     */
    private List<ColorPrimitive> getCurrentColors() {
        return collectColors(getHighlightItem(), getContourItem());
    }

    /**
     * With both rows on a real entry (position above 0), returns the color at each item's color
     * index, highlight first, but only for items whose palette and pattern GUIDs match the
     * selected ones, so the result holds zero, one or two colors. Otherwise it returns the current
     * item's whole color list. Example: only the highlight matches, so [highlight color].
     */
    private List<ColorPrimitive> collectColors(
            final DataEditCenter.PatternItem highlightItem,
            final DataEditCenter.PatternItem contourItem) {
        List<ColorPrimitive> colors = new ArrayList<>();

        if (paletteAdapter.getSelectedPosition() > 0 && patternAdapter.getSelectedPosition() > 0) {
            final SkuUnit.Palette palette = ((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette();
            final SkuUnit.Pattern2 pattern = ((FaceContourPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern();

            if (!TextUtils.isEmpty(highlightItem.getPaletteGuid())
                    && !TextUtils.isEmpty(highlightItem.getPatternGuid())
                    && highlightItem.getPaletteGuid().equals(palette.getGuid())
                    && highlightItem.getPatternGuid().equals(pattern.getGuid())) {
                // The item's color index is used as is here; no range check is made.
                colors.add(highlightItem.getColors().get(highlightItem.getColorIndex()));
            }
            if (!TextUtils.isEmpty(contourItem.getPaletteGuid())
                    && !TextUtils.isEmpty(contourItem.getPatternGuid())
                    && contourItem.getPaletteGuid().equals(palette.getGuid())
                    && contourItem.getPatternGuid().equals(pattern.getGuid())) {
                colors.add(contourItem.getColors().get(contourItem.getColorIndex()));
            }
        } else {
            // This returns the item's own list rather than a copy.
            colors = getCurrentItem().getColors();
        }
        return colors;
    }

    /**
     * The picker is disabled when there are no colors or the current item has the no-SKU marker
     * metadata. Otherwise it is loaded, and its selected index is pulled back to 0 when it falls
     * outside the list. Example: index 1 with one color becomes 0.
     */
    private void setColorsOnItems(List<ColorPrimitive> colors) {
        if (CollectionUtils.isEmpty(colors) || getCurrentItem().getSkuMetadata() == SkuManager2.NO_SKU_METADATA) {
            colorPickerUnit.setControlsEnabled(false);
        } else {
            colorPickerUnit.setColors(colors);
            colorPickerUnit.setControlsEnabled(true);
            if (colorPickerUnit.getSelectedIndex() >= colors.size()) {
                colorPickerUnit.setSelectedIndex(0);
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_face_contour, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The pattern recycler view must be found before initPatternAdapter, which passes it to
        // the adapter.
        patternRecyclerView = (RecyclerView) findChildView(R.id.patternRecyclerView);
        // The flags and intensity state are loaded before any unit that reads them is created.
        resetStatusSession();
        loadFlags();
        // The flipper and tabs come first because later steps select tabs and flip categories.
        initFeatureTabs();
        // The seek bars must exist before initSkuUnit, whose builder registers them at slots 0 and
        // 1.
        initSeekBars();
        // The SKU unit must exist before initPaletteAdapter, which binds the adapter to the unit's
        // panel.
        initSkuUnit();
        initPaletteAdapter();
        bindPaletteList();
        initPatternAdapter();
        bindPatternList();
        // The perfect-style unit needs the adapters for its selection listener.
        initPerfectStyle();
        initColorTab();
        // Makes sure the session has a contour item before the picker reads colors from it.
        ensureFirstPattern();
        // Last, because it reads both adapters, the perfect-style unit and the session items.
        initColorPicker();
    }

    @Override
    protected void onBeautifierFinished() {
        // The flags are stored before the superclass finishes, so a panel created later for the
        // same mode sees the armed or consumed flags.
        getPanelCache().put(getBeautyMode(), panelFlags);
        super.onBeautifierFinished();
    }

    /**
     * Decides whether applyTemplate may restore the saved selection. It returns true when neither
     * item has a palette, when both items share a palette and pattern while the unit has a
     * palette, or when the brand palette has one color. With a single color index it returns true
     * only if the first stored pattern for that position matches the item's pattern; any other
     * case returns false.
     */
    private boolean hasNoSavedChoice() {
        boolean appFlag = true;
        if (TextUtils.isEmpty(getContourItem().getPaletteGuid())
                && TextUtils.isEmpty(getHighlightItem().getPaletteGuid())) {
            return true;
        } else if (isSameContourAndHighlight() && intentSkuPending.getPalette() != SkuUnit.Palette.EMPTY) {
            appFlag = true;
        } else if (((PalettePrimitive) intentSkuPending.getBrandPalette().getData()).getColorCount() == 1) {
            appFlag = true;
        } else if (intentSkuPending.getBrandPalette().getColorIndexList().size() == 1) {
            // Pattern GUIDs are looked up for the unit's palette and sub palette, limited to the
            // position (highlight or contour) matching the panel's sub type.
            final List<String> patternGuids =
                    (List) PanelDataCenter.getPatternGuids(
                            intentSkuPending.getPalette().getGuid(),
                            intentSkuPending.getPalette().getSubPalette(),
                            Collections.singletonList(
                                    (
                                            getItemSubType() == ItemSubType.HIGHLIGHT ?
                                                    TemplateConsts.PatternPosition.HIGHLIGHT
                                                    : TemplateConsts.PatternPosition.CONTOUR
                                    ).getValue()),
                            null
                    );
            final DataEditCenter.PatternItem patternItem
                    = getItemSubType() == ItemSubType.HIGHLIGHT ? getHighlightItem() : getContourItem();
            // An empty lookup or a different first pattern means the stored choice is not the
            // default one, so restoring is refused.
            if (CollectionUtils.isEmpty(patternGuids) || !patternGuids.get(0)
                    .equals(patternItem.getPatternGuid())) {
                return false;
            }
        } else {
            return false;
        }
        return appFlag;
    }

    /**
     * Taken from the current image state in resetStatusSession; its loaded flag decides whether
     * intensities are read from masks or from the stored map.
     */
    private IntensityState intensityState;
    /**
     * True when the last template came from a use-template download; setupItems and
     * applyPatternList read it.
     */
    private boolean fromUseTemplate;

    @Override
    protected io.reactivex.Completable
    applyTemplate(TemplateItem templateItem) {
        // applySkuPanelAction reports whether a cache was used, and that flag chooses BUILD_IMAGE
        // in the private overload.
        return applySkuPanelAction(intentSkuPending)
                .flatMapCompletable(isCacheUsed -> applyTemplate(templateItem, isCacheUsed));
    }

    private CompletableSource
    applyTemplate(TemplateItem templateItem, Boolean isCacheUsed) throws Exception {
        // Remembered for the rest of the load chain, which follows the template's pattern and mask
        // intensities when it is set.
        fromUseTemplate = (templateItem.getSource() instanceof DownloadUseUtils.UseTemplate);
        colorPickerUnit.setSkuId(intentSkuPending.getSkuMetadata().getGuid());
        // A color-picker template first reloads the brand palette colors and redraws the
        // sub-palette row when they arrive.
        if (templateItem.getSource() instanceof ColorPickerUnit.ColorPickerArgs) {
            final PalettePrimitive palette = (PalettePrimitive) intentSkuPending.getBrandPalette().getData();
            addDisposable(PanelDataCenter.loadColors(
                    palette)
                    .subscribe(colors -> updatePaletteColors(palette, colors)));
        }
        // Kept in the field too, since the next series change reads it and resets it to true.
        this.restoreAllowed = hasNoSavedChoice();
        if (!restoreAllowed) {
            // A non-default saved choice is dropped: the brand is reapplied, the palettes load
            // without selecting items, and the unit's selection is reset.
            this.intentSkuPending.applyBrand(false, SkuUnit.ActionCallback.NO_OP_CALLBACK);
            resetSkuState();
            updateFromMode(InitMode.DONT_SELECT_ITEMS);
            intentSkuPending.resetSelection();
        } else {
            saveMakeupState(intentSkuPending.getSkuMetadata());
            resetSkuState();
            // Cache used gives BUILD_IMAGE; otherwise RESTORE, or RESTORE_SKU_EXPIRED when the
            // current item's palette is not in the unit's list.
            updateFromMode((isCacheUsed ? InitMode.BUILD_IMAGE :
                    isSkuExpired() ? InitMode.RESTORE_SKU_EXPIRED : InitMode.RESTORE));
        }
        applySkuBeforeState(intentSkuPending);
        // The seek bar area is shown once a template has been applied.
        findChildView(R.id.seekBarContainer).setVisibility(View.VISIBLE);
        return io.reactivex.Completable.complete();
    }

    /**
     * Replaces the palette row's sub-palette swatches with the loaded colors.
     */
    private void updatePaletteColors(PalettePrimitive palette, List<ColorPrimitive> colorPrimitives) throws Exception {
        paletteAdapter.updateSubPalette(colorPrimitives, palette.getGuid());
    }

    /**
     * True only when the current item names a palette that is absent from the unit's palette list;
     * an item without a palette counts as not expired.
     */
    private boolean isSkuExpired() {
        final DataEditCenter.PatternItem patternItem = getCurrentItem();
        if (patternItem == null || TextUtils.isEmpty(patternItem.getPaletteGuid())) {
            return false;
        }

        final String paletteGuid = patternItem.getPaletteGuid();

        for (SkuUnit.Palette palette : intentSkuPending.getPaletteList()) {
            if (paletteGuid.equals(palette.getGuid())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        final SessionState sessionState = event.getSessionState();
        // Only an actual state change that carries a session state is pushed into the SKU unit;
        // errors from that step are dropped by the empty consumer.
        if (event.isStateChanged() && sessionState != null) {
            addDisposable(intentSkuPending.applyState(sessionState, getItemSubType())
                    .subscribe(() -> FaceContourPanel.this.onHistoryChanged(),
                            io.reactivex.internal.functions.Functions.emptyConsumer()));
        }
    }

    private void onHistoryChanged() throws Exception {

        // HISTORY_CHANGE fetches patterns and restores from the session without recommending or
        // resetting the tab.
        updateFromMode(InitMode.HISTORY_CHANGE);
        final int index = featureTabUnit.getSelectedIndex();
        // The current tab is reselected with clearSelection false, so a built-in SKU's
        // perfect-style unit updates its category rather than reopening it.
        selectCategory(Category.values()[index], false);
        applySkuBeforeState(intentSkuPending);
    }

    /**
     * Holds a highlight list and a contour list of intensities per image state. Lists are copied
     * on the way in and out, so callers cannot change the stored ones, and the loaded flag can
     * only be set, not cleared.
     */
    public static final class IntensityState {

        private boolean loaded;
        private final Map<PerfectStyleUnit.ContourColorType, List<Integer>> intensityMap =
                new EnumMap<>(PerfectStyleUnit.ContourColorType.class);

        /**
         * Both keys start with empty lists, so getIntensityMap never returns a missing key.
         */
        public IntensityState() {
            intensityMap.put(PerfectStyleUnit.ContourColorType.HIGHLIGHT, Collections.<Integer>emptyList());
            intensityMap.put(PerfectStyleUnit.ContourColorType.CONTOUR, Collections.<Integer>emptyList());
        }

        /**
         * Clears first, so keys absent from the source do not survive; copyIntensityMap puts both
         * keys back as empty lists.
         */
        void replaceIntensityMap(Map<PerfectStyleUnit.ContourColorType, List<Integer>> source) {
            intensityMap.clear();
            intensityMap.putAll(copyIntensityMap(source));
        }

        public void setContourIntensityMap(Map<PerfectStyleUnit.ContourColorType, List<Integer>> source) {
            replaceIntensityMap(source);
        }

        /**
         * Copies only the HIGHLIGHT and CONTOUR entries, turning a missing or null entry into an
         * empty list. Example: a source with only CONTOUR [40, 60] gives HIGHLIGHT [] and CONTOUR
         * [40, 60].
         */
        static Map<PerfectStyleUnit.ContourColorType, List<Integer>> copyIntensityMap(
                Map<PerfectStyleUnit.ContourColorType, List<Integer>> source) {
            final Map<PerfectStyleUnit.ContourColorType, List<Integer>> copy =
                    new EnumMap<>(PerfectStyleUnit.ContourColorType.class);
            final List<Integer> highlights = source.get(PerfectStyleUnit.ContourColorType.HIGHLIGHT);
            final List<Integer> contours = source.get(PerfectStyleUnit.ContourColorType.CONTOUR);
            copy.put(PerfectStyleUnit.ContourColorType.HIGHLIGHT,
                    highlights == null ? Collections.emptyList() : new ArrayList<>(highlights));
            copy.put(PerfectStyleUnit.ContourColorType.CONTOUR,
                    contours == null ? Collections.emptyList() : new ArrayList<>(contours));
            return copy;
        }

        Map<PerfectStyleUnit.ContourColorType, List<Integer>> getIntensityMap() {
            return copyIntensityMap(intensityMap);
        }

        private boolean isLoaded() {
            return loaded;
        }

        private void markLoaded() {
            this.loaded = true;
        }
    }

    /**
     * Initialization modes; each mode is a set of flags that selects the update steps to run.
     */
    private enum InitMode {
        /**
         * BUILD_IMAGE is the mode used by palette taps, pattern refetches after a palette change
         * and cache-backed templates; it is the only mode that saves and previews once patterns
         * arrive.
         */
        BUILD_IMAGE(Flag.FETCH_PATTERN, Flag.DO_APPLY, Flag.QUERY_RECOMMEND_PALETTES,
                Flag.RESET_CATEGORY),
        /**
         * Like BUILD_IMAGE but without DO_APPLY, so the patterns are selected and labeled without
         * saving them to the session.
         */
        BUILD_IMAGE_NO_APPLY(Flag.FETCH_PATTERN, Flag.QUERY_RECOMMEND_PALETTES,
                Flag.RESET_CATEGORY),
        /**
         * The only mode with FETCH_PALETTE, which makes updateFromMode reload palettes even for
         * the same SKU; it has no FETCH_PATTERN, so the chain ends after the palettes.
         */
        SAVE_CUSTOM_PALETTE(Flag.FETCH_PALETTE),
        /**
         * Restores from the session after undo or redo without querying recommendations or moving
         * the tab.
         */
        HISTORY_CHANGE(Flag.FETCH_PATTERN, Flag.SETUP_BY_SETTING),
        RESTORE(Flag.FETCH_PATTERN, Flag.SETUP_BY_SETTING, Flag.QUERY_RECOMMEND_PALETTES,
                Flag.RESET_CATEGORY),
        /**
         * Restores from settings but clears the perfect-style selection and loads intensities from
         * the first pattern's mask.
         */
        RESTORE_SKU_EXPIRED(Flag.FETCH_PATTERN, Flag.SETUP_BY_SETTING, Flag.RESET_CATEGORY,
                Flag.SKU_EXPIRED),
        /**
         * Loads palettes and patterns without selecting any entry in either row.
         */
        DONT_SELECT_ITEMS(Flag.FETCH_PATTERN, Flag.QUERY_RECOMMEND_PALETTES, Flag.RESET_CATEGORY,
                Flag.DONT_SELECT_PATTERN_PALETTE),
        /**
         * No flags: applyFetchedPalettes selects the unit's palette and then stops before fetching
         * patterns.
         */
        UPDATE_ITEMS(),
        ;

        private final Set<Flag> flags;

        public final boolean fetchPalette() {
            return flags.contains(Flag.FETCH_PALETTE);
        }

        public final boolean fetchPattern() {
            return flags.contains(Flag.FETCH_PATTERN);
        }

        public final boolean doApply() {
            return flags.contains(Flag.DO_APPLY);
        }

        public final boolean setupBySetting() {
            return flags.contains(Flag.SETUP_BY_SETTING);
        }

        public final boolean queryRecommend() {
            return flags.contains(Flag.QUERY_RECOMMEND_PALETTES);
        }

        public final boolean resetCategory() {
            return flags.contains(Flag.RESET_CATEGORY);
        }

        public final boolean skuExpired() {
            return flags.contains(Flag.SKU_EXPIRED);
        }

        public final boolean dontSelectPattern() {
            return flags.contains(Flag.DONT_SELECT_PATTERN_PALETTE);
        }

        /**
         * EnumSet.of needs at least one element, so the no-flag mode uses noneOf.
         */
        InitMode() {
            this.flags = EnumSet.noneOf(Flag.class);
        }

        InitMode(Flag first, Flag... rest) {
            this.flags = EnumSet.of(first, rest);
        }

        private enum Flag {
            FETCH_PALETTE,
            FETCH_PATTERN,
            DO_APPLY,
            SETUP_BY_SETTING,
            QUERY_RECOMMEND_PALETTES,
            RESET_CATEGORY,
            SKU_EXPIRED,
            DONT_SELECT_PATTERN_PALETTE,
        }
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuEventListener;
    }

    /**
     * onComplete is final so the busy session is closed after every fetch, whatever its result.
     */
    private static abstract class FetchCallback<Result> extends BackgroundTask.Callback<Result> {
        final InitMode mode;
        private final BusySession busy;

        FetchCallback(InitMode mode,
                      BusySession busy) {
            this.mode = mode;
            this.busy = busy;
        }

        @Override
        public final void onComplete(final BackgroundTask<?, ?, Result> task,
                                     final Result result) {
            busy.close();
        }
    }

    private class PaletteFetchCallback extends FetchCallback<List<SkuUnit.Palette>> {

        PaletteFetchCallback(InitMode mode,
                             BusySession busy) {
            super(mode, busy);
        }

        @Override
        public void onResult(final BackgroundTask<?, ?, List<SkuUnit.Palette>> task,
                             final List<SkuUnit.Palette> result) {
            // An empty or null result ends the load chain here, so initializing is cleared.
            if (result == null || result.isEmpty()) {
                initializing = false;
                return;
            }
            // Rows are filled before postFetchPalettes, which looks up the unit's palette position
            // in them.
            paletteAdapter.setItems(result);
            postFetchPalettes(mode);
        }

        @Override
        public void onError(final BackgroundTask<?, ?, List<SkuUnit.Palette>> task,
                            final Throwable error) throws Throwable {
            Log.error(TAG, "PaletteFetchCallback", error);
        }
    }

    private void updateFromMode(final InitMode mode) {
        // Pattern-fetching modes also refresh the perfect-brand view, hide the perfect-style unit
        // for non-built-in SKUs and, when asked, move to the pattern tab.
        if (mode.fetchPattern()) {
            contourHelper.setPerfectBrandVisible(intentSkuPending.isBuiltinSku());
            if (!intentSkuPending.isBuiltinSku()) {
                perfectStyleUnit.hideAll();
            }
            if (mode.resetCategory()) {
                featureTabUnit.selectTab(patternTab);
            }
        }
        final SkuMetadata metadata = intentSkuPending.getSkuMetadata();
        // For the same SKU, unless a palette reload is forced, the loaded rows are reused and the
        // chain continues at once.
        if (SkuMetadata.isSameSku(lastSkuMetadata, metadata) && !mode.fetchPalette()) {
            postFetchPalettes(mode);
        } else {
            lastSkuMetadata = metadata;
            // A new SKU gets a new palette adapter and binding before loading, so rows from the
            // previous SKU are not kept.
            initPaletteAdapter();
            bindPaletteList();
            final boolean rebuild = shouldRebuildImage(mode);
            // The first build of a built-in SKU arms applyFlag so finishBuild can show the detect
            // view later.
            if (rebuild) {
                panelFlags.applyFlag.set();
            }
            new BackgroundTask<Void, Void, List<SkuUnit.Palette>>() {
                @Override
                protected List<SkuUnit.Palette> doInBackground(Void... params) throws Throwable {
                    List<SkuUnit.Palette> palettes = new ArrayList<>();
                    // Palettes are loaded off the main thread through the unit, passing 2 to
                    // loadPalettes.
                    palettes.addAll(intentSkuPending.loadPalettes(2));
                    return palettes;
                }
            }.execute(new PaletteFetchCallback(mode, newBusySession(rebuild ? 0L : 1500L)), new Void[0]);
        }
        markInitializing();
    }

    private void markInitializing() {
        initializing = true;
    }

    private void finishInitializing() {
        initializing = false;
    }

    private void postFetchPalettes(final InitMode mode) {
        // A missing image buffer is built first, and the fetched palettes are applied from the
        // build callback's onComplete; otherwise they are applied at once.
        final long imageId = StatusManager.getInstance().getImageId();
        if (!StatusManager.getInstance().getImageSession(imageId).hasImageBuffer()) {
            Log.info(TAG, "postFetchPalettes initImageBuffer");
            initImageBuffer(false, new FutureCallback2<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(BeautifierTaskInfo info) {
                    Log.info(TAG, "initImageBuffer succeed");
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.error(TAG, "initImageBuffer error", t);
                }

                @Override
                public void onComplete() {
                    Log.info(TAG, "initImageBuffer finish");
                    applyFetchedPalettes(mode);
                }
            });
        } else {
            applyFetchedPalettes(mode);
        }
    }

    /**
     * Runs the stylist over an empty DataEditCenter with default task info, attaching the caller's
     * callback to the returned future.
     */
    private ListenableFuture<BeautifierTaskInfo> initImageBuffer(boolean forceRefresh,
                                                                 FutureCallback<BeautifierTaskInfo> callback) {
        final BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder()
                .withDefaults()
                .build();
        return FutureUtils.addCallback(applyStylist(
                new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(), taskInfo)
                        .setForceRefresh(forceRefresh)
                        .build()), callback);
    }

    private void applyFetchedPalettes(final InitMode mode) {
        final List<SkuUnit.Palette> paletteList = intentSkuPending.getPaletteList();
        final SkuUnit.Palette palette = intentSkuPending.getPalette();
        // The unit's palette is located in the row by id.
        final int position = paletteAdapter.indexOfPalette(palette.getId());
        // Unless the mode says not to select, the row follows the unit: found palettes are
        // selected and scrolled to with their sibling, a missing palette with no saved palette in
        // either item selects position 0 and sets EMPTY, and otherwise the selection is cleared
        // with -1.
        if (!mode.dontSelectPattern()) {
            if (position >= 0) {
                paletteAdapter.setSelectedPosition(position);
                RecyclerViewScrollHelper.scrollToPosition(paletteRecyclerView, position);
                syncPaletteSelection();
                setPalette(((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette());
            } else if (TextUtils.isEmpty(getHighlightItem().getPaletteGuid())
                    && TextUtils.isEmpty(getContourItem().getPaletteGuid())) {
                paletteAdapter.setSelectedPosition(0);
                intentSkuPending.setPalette(SkuUnit.Palette.EMPTY);
            } else {
                paletteAdapter.setSelectedPosition(-1);
            }
        }
        if (intentSkuPending.isBuiltinSku()) {
            // Built-in SKUs also configure the perfect-style unit from the same palette list and
            // mode.
            setupItems(paletteList, mode);
        }
        if (mode.setupBySetting()) {
            refreshSeekBars();
        }
        if (mode.fetchPattern()) {
            // Pattern-fetching modes continue the chain; the others end it here.
            fetchPatterns(mode, true);
        } else {
            finishInitializing();
        }
    }

    private void fetchPatterns(final InitMode mode, final boolean applyNow) {
        // Without permission nothing is fetched.
        if (!permissionResult.pass()) {
            return;
        }
        new BackgroundTask<Void, Void, List<SkuUnit.Pattern2>>() {
            @Override
            protected List<SkuUnit.Pattern2> doInBackground(Void... params) throws Throwable {
                // The unit's own patterns are used unless the panel is in fallback or first-only
                // mode, in which case the palette adapter queries the textures for the unit.
                return !isFallbackMode() && !isFirstOnlySelected() ? intentSkuPending.getPatterns()
                        : paletteAdapter.queryTextures(intentSkuPending);
            }
        }.execute(new PatternFetchCallback(mode, applyNow, newBusySession(1500L)), new Void[0]);
    }

    /**
     * True for a non-built-in SKU whose palette row is on the none entry or has no selection.
     */
    private boolean isFallbackMode() {
        return !intentSkuPending.isBuiltinSku()
                && paletteAdapter.getSelectedPosition() <= 0;
    }

    /**
     * True for a built-in SKU whose perfect-style unit has its first entry selected.
     */
    private boolean isFirstSelectedMode() {
        return intentSkuPending.isBuiltinSku()
                && perfectStyleUnit.isFirstSelected();
    }

    /**
     * True for a built-in SKU whose perfect-style unit has a second selection.
     */
    private boolean isSecondSelectedMode() {
        return intentSkuPending.isBuiltinSku()
                && perfectStyleUnit.hasSecondSelected();
    }

    /**
     * True for a built-in SKU without a second selection, whether or not the first is chosen.
     */
    private boolean isFirstOnlySelected() {
        return intentSkuPending.isBuiltinSku()
                && !perfectStyleUnit.hasSecondSelected();
    }

    /**
     * Position 0 or -1 in the pattern row means no real pattern is chosen.
     */
    private boolean isPatternAdapterEmpty() {
        return patternAdapter.getSelectedPosition() <= 0;
    }

    /**
     * Clears the unit's selection and writes the empty palette and pattern GUIDs into both items,
     * moves both rows to position 0, hides both bars and runs a full preview. With firePush,
     * patterns are refetched in UPDATE_ITEMS mode without applying them.
     */
    private void resetSelection(boolean firePush) {
        final SkuUnit.Palette paletteEmpty = SkuUnit.Palette.EMPTY;
        final SkuUnit.Pattern2 patternEmpty = SkuUnit.Pattern2.EMPTY;
        intentSkuPending.resetSelection();
        savePalette(paletteEmpty, ItemSubType.HIGHLIGHT_CONTOUR);
        savePatternFor(patternEmpty, ItemSubType.HIGHLIGHT_CONTOUR);
        if (intentSkuPending.isBuiltinSku()) {
            // Built-in SKUs also move the perfect-style unit back to its zero palette.
            perfectStyleUnit.selectPaletteZero();
        }
        patternAdapter.setSelectedPosition(0);
        paletteAdapter.setSelectedPosition(0);
        if (firePush) {
            fetchPatterns(InitMode.UPDATE_ITEMS, true);
        }
        primarySeekBar.setVisibilityState(View.GONE);
        secondarySeekBar.setVisibilityState(View.GONE);
        updatePreview(true, true);
    }

    /**
     * True when both items name the same non-empty palette and the same pattern.
     */
    private boolean isSameContourAndHighlight() {
        final DataEditCenter.PatternItem contourItem = getContourItem();
        final DataEditCenter.PatternItem highlightItem = getHighlightItem();
        return !TextUtils.isEmpty(contourItem.getPaletteGuid())
                && !TextUtils.isEmpty(highlightItem.getPaletteGuid())
                && contourItem.getPaletteGuid().equals(highlightItem.getPaletteGuid())
                && contourItem.getPatternGuid().equals(highlightItem.getPatternGuid());
    }

    /**
     * Receives the fetched patterns on the main thread, loads them into a fresh pattern adapter
     * and then selects and applies one.
     */
    private class PatternFetchCallback extends FetchCallback<List<SkuUnit.Pattern2>> {
        private final boolean applyNow;

        public PatternFetchCallback(InitMode mode,
                                    boolean applyNow,
                                    BusySession busy) {
            super(mode, busy);
            this.applyNow = applyNow;
        }

        @Override
        public void onResult(final BackgroundTask<?, ?, List<SkuUnit.Pattern2>> task, final List<SkuUnit.Pattern2> result) {
            // Permission is checked again because it may have changed during the fetch.
            if (!permissionResult.pass()) {
                return;
            }
            // A new adapter is created before the empty check, so an empty result still leaves an
            // empty pattern row.
            prepareViews();

            if (result == null || result.isEmpty()) {
                initializing = false;
                return;
            }

            final PatternFetchCallback callback = this;
            // The pattern list is applied on the main thread only after the adapter has loaded it.
            patternAdapter.loadPatterns(result)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(RxCallbacks.onSuccess((subscribedResult) ->
                        callback.applyPatternList(result)));
        }

        private void applyPatternList(List<SkuUnit.Pattern2> result) throws Exception {
            // Applying modes look for the unit's pattern; other modes look for the pattern saved
            // in the current item.
            final String patternGuid = mode.doApply()
                    ? fromUseTemplate ? intentSkuPending.getPattern().getGuid() : intentSkuPending.getPattern().getGuid()
                    : getCurrentItem().getPatternGuid();
            final int patternIndex = patternAdapter.indexOfKey(patternGuid);

            // No pattern is selected when the mode forbids it, or when the palette row has no
            // selection and there is no second perfect-style selection.
            if (!mode.dontSelectPattern() &&
                    (paletteAdapter.getSelectedPosition() >= 0 || isSecondSelectedMode())) {
                SkuUnit.Pattern2 pattern;
                // Fallback or first-selected modes, or a pattern not in the row, fall back to
                // position 0 and make that the unit's pattern.
                if (isFallbackMode() || isFirstSelectedMode()
                        || patternIndex < 0) {
                    patternAdapter.setSelectedPosition(0);
                    intentSkuPending.setPattern(((FaceContourPatternAdapter.PatternItem) patternAdapter.getSelectedItem())
                            .getPattern());
                    pattern = intentSkuPending.getPattern();
                } else {
                    patternAdapter.setSelectedPosition(patternIndex);
                    pattern = ((FaceContourPatternAdapter.PatternItem)
                            patternAdapter.getSelectedItem()).getPattern();
                    RecyclerViewScrollHelper.scrollToPosition(patternRecyclerView,
                            patternIndex);
                }

                if (intentSkuPending.isBuiltinSku() && applyNow) {
                    // Intensities from the perfect-style state are used only for setup-by-setting
                    // modes; otherwise null is passed.
                    List<Integer> intensityList = mode.setupBySetting()
                            ? perfectStyleUnit
                            .getIntensityState()
                            .getIntensities()
                            : null;
                    perfectStyleUnit.applyIntensities(pattern, intensityList);
                    perfectStyleUnit.loadIntensityFromMask(intentSkuPending.getBrandPattern());
                    perfectStyleUnit.applyPaletteColors();
                }
            }

            // Applying modes save and preview; the other cases relabel the color tab from the
            // unit, or show the defaults and redraw both rows.
            if (mode.doApply()) {
                applyWhenPaletteOrPatternChanged();
            } else if (!isFallbackMode() && !isFirstSelectedMode()) {
                updateCategoryLabel((PatternPrimitive) intentSkuPending.getPattern().getData(),
                        (PalettePrimitive) intentSkuPending.getBrandPalette().getData());
            } else {
                updateDefaultSelections();
                refreshAll();
            }

            // Reached on every path that gets past the empty check, which ends the load chain.
            finishInitializing();
        }

        private void prepareViews() {
            initPatternAdapter();
            bindPatternList();
        }

        @Override
        public void onError(final BackgroundTask<?, ?, List<SkuUnit.Pattern2>> task, final Throwable error) throws Throwable {
            Log.error(TAG, "PatternFetchCallback", error);
        }
    }

    private void updateDefaultSelections() {
        // Uses the first real palette row entry (position 1) when the row has more than one item,
        // otherwise the unit's first default palette or an empty palette.
        final PalettePrimitive packagedPalette = paletteAdapter.getItemCount() > 1 ?
                (PalettePrimitive) ((FaceContourPaletteAdapter.PaletteItem)
                        paletteAdapter.getItem3(1)).getPalette().getData()
                : firstOrDefault(intentSkuPending.getDefaultPalettes(), PalettePrimitive.EMPTY);
        // Likewise for the pattern, falling back to the unit's first pattern for built-in SKUs, or
        // to the first pattern found for the chosen palette.
        final PatternPrimitive patternPrimitive = patternAdapter.getItemCount() > 1 ?
                (PatternPrimitive) ((FaceContourPatternAdapter.PatternItem)
                        patternAdapter.getItem3(1)).getPattern().getData()
                : intentSkuPending.isBuiltinSku() ? firstOrDefault(intentSkuPending.getPatterns(),
                        PatternPrimitive.EMPTY)
                : firstOrDefault(loadPatterns(packagedPalette), PatternPrimitive.EMPTY);
        updateCategoryLabel(patternPrimitive, packagedPalette);
    }

    private static <V, IH extends SkuUnit.SkuItem<V>> V firstOrDefault(List<IH> paletteList, V
            defaultValue) {
        // Example: an empty list gives the default value; otherwise the first item's data.
        return (paletteList.isEmpty() ? defaultValue : paletteList.get(0).getData());
    }

    private List<SkuUnit.Pattern2> loadPatterns(PalettePrimitive paletteData) {
        final List<SkuUnit.Pattern2> patterns = new ArrayList<>();
        // Pattern GUIDs linked to the palette are read from the database; each becomes a pattern
        // of the current SKU.
        final List<String> patternGuids = YmkDatabaseQuery.LipstickDao.queryGuids(
                YmkDatabase.readableDatabase(), paletteData.getGuid(), (YMKPrimitiveData.SourceType) null);
        if (!CollectionUtils.isEmpty(patternGuids)) {
            for (String patternGuid : patternGuids) {
                patterns.add(new SkuUnit.Pattern2(intentSkuPending.getSkuMetadata(), patternGuid));
            }
        }
        // With no linked patterns, the unit's own patterns are returned.
        return patterns.isEmpty() ? intentSkuPending.getPatterns() : patterns;
    }

    /**
     * With no palette and no pattern in the unit, the color tab label comes from the row defaults;
     * otherwise from the unit's pattern and brand palette.
     */
    private void resetSkuState() {
        if (isSkuEmpty()) {
            updateDefaultSelections();
        } else {
            updateCategoryLabel((PatternPrimitive) intentSkuPending.getPattern().getData(),
                    (PalettePrimitive) intentSkuPending.getBrandPalette().getData());
        }
    }

    private void updateCategoryLabel(PatternPrimitive pattern, PalettePrimitive palette) {
        final int categoryLabelResId;
        final int colorCount = palette.getColorCount();
        // A one-color palette is labeled contour or highlight by the first mask of the pattern; a
        // pattern without masks or with any other position gets the highlight label. Palettes with
        // two or more colors get the color label.
        if (colorCount == 1) {
            final List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(pattern.getGuid());
            final YMKPrimitiveData.Mask.Position position = !masks.isEmpty() ? masks.get(0).getPosition() : YMKPrimitiveData.Mask.Position.NONE;
            categoryLabelResId = (
                    position == YMKPrimitiveData.Mask.Position.CONTOUR ?
                            R.string.face_contour_category_contour
                            : R.string.face_contour_category_highlight);
        } else {
            categoryLabelResId = R.string.face_contour_category_color;
        }
        final View tabView = featureTabUnit.getTabView(colorTab);
        // Every TextView directly inside the color tab view receives the label; nested views are
        // not searched.
        if (tabView instanceof ViewGroup) {
            final ViewGroup tabViewGroup = (ViewGroup) tabView;
            for (int index = 0; index < tabViewGroup.getChildCount(); index++) {
                final View view = tabViewGroup.getChildAt(index);
                if (view instanceof TextView) {
                    ((TextView) view).setText(categoryLabelResId);
                }
            }
        }
    }

    private void selectCategory(Category category, boolean clearSelection) {
        // Built-in SKUs route both categories through the perfect-style unit: a fresh tab
        // selection reopens it, a history change only updates its category. With no SKUs the
        // "more" brand is chosen; otherwise pattern picks the custom brand and color the normal
        // brand.
        if (intentSkuPending.isBuiltinSku()) {
            perfectStyleUnit.hide();
            if (clearSelection) {
                perfectStyleUnit.showCategory(category);
            } else {
                perfectStyleUnit.updateCategory(category);
            }
            if (category == Category.PATTERN) {
                if (intentSkuPending.isSkusEmpty()) {
                    intentSkuPending.selectMoreBrand();
                } else {
                    intentSkuPending.selectCustomBrand();
                }
            } else {
                if (intentSkuPending.isSkusEmpty()) {
                    intentSkuPending.selectMoreBrand();
                } else {
                    intentSkuPending.selectNormalBrand();
                }
            }
        } else {
            // Non-built-in SKUs pick the custom brand for patterns, rebinding the indicator, and
            // the normal brand for colors.
            if (category == Category.PATTERN) {
                intentSkuPending.selectCustomBrand();
                contourHelper.bindIndicator(intentSkuPending);
            } else {
                intentSkuPending.selectNormalBrand();
            }
        }
        // Built-in SKUs keep the flipper on the pattern page, since their colors are shown by the
        // perfect-style unit.
        final int nextIndex = (intentSkuPending.isBuiltinSku()
                ? Category.PATTERN.ordinal()
                : category.ordinal());
        // The flipper is changed only when its child differs.
        if (categoryFlipper.getDisplayedChild() != nextIndex) {
            categoryFlipper.setDisplayedChild(nextIndex);
        }
        // Scrolls the shown row to its selection.
        refreshCategory(category);
    }

    private void refreshCategory(Category category) {
        final RecyclerView recyclerView = (category == Category.PATTERN
                ? patternRecyclerView
                : paletteRecyclerView);
        // The palette row can be unset when the pattern tab is picked early; then nothing is
        // scrolled.
        if (recyclerView != null) {
            // For built-in SKUs the color page scroll is handled by the perfect-style unit;
            // otherwise the row scrolls to its adapter's selected position.
            if (intentSkuPending.isBuiltinSku() && category != Category.PATTERN) {
                perfectStyleUnit.refreshScroll();
            } else {
                RecyclerViewScrollHelper.scrollToPosition(
                        recyclerView,
                        ((HolderTypeFactory) recyclerView.getAdapter()).getSelectedPosition());
            }
        }
    }

    private void initFeatureTabs() {
        categoryFlipper = (ViewFlipper) findChildView(R.id.categoryFlipper);
        // Page changes animate with the shared in and out animations.
        categoryFlipper.setInAnimation(ViewAnimationUtils.createInAnimation());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.createOutAnimation());
        tabContainerView = findChildView(R.id.tabContainerView);
        featureTabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.TabDescriptor> getTabs() {
                return tabList;
            }
        };
        featureTabUnit.bindClickListeners();
    }

    private void initPerfectStyle() {
        // getView must be non-null here, which holds once onActivityCreated runs.
        perfectStyleUnit = new PerfectStyleUnit(this, Checks.checkNotNull(getView()), getItemSubType());
        // Starts hidden; updateFromMode and the tab selection decide when it is shown.
        perfectStyleUnit.hideAll();
        perfectStyleUnit.setPanelListener(new PerfectStyleUnit.PanelListener() {
        });

        perfectStyleUnit.setPaletteChangeListener(new PerfectStyleUnit.PaletteChangeListener() {
            @Override
            public void onPaletteChanged(
                    final PerfectStyleUnit.PaletteState state,
                    final boolean same) {
                Log.info(TAG, "[initPerfectStyleUnit] setOnColorChangeListener, paletteID:" +
                        state.getPalette().getGuid());
                // A perfect-style palette change sets the unit's palette and refetches patterns in
                // BUILD_IMAGE mode, applying them at once only when the unit reports the same
                // palette; colors are pushed to the contour views unless the SKU has expired.
                onUserEdit();
                if (isSkuExpired()) {
                    setPalette(state.getPalette());
                    fetchPatterns(InitMode.BUILD_IMAGE, same);
                } else {
                    setPalette(state.getPalette());
                    fetchPatterns(InitMode.BUILD_IMAGE, same);
                    syncColorsToHelper();
                }
            }
        });

        perfectStyleUnit.setIntensityListener(new PerfectStyleUnit.IntensityListener() {
            @Override
            public void onIntensityChanged(int index) {
                refreshSeekBars();
                // The picker follows the perfect-style intensity index, and a matching index is
                // left alone.
                if (colorPickerUnit.getSelectedIndex() == index) {
                    return;
                }
                colorPickerUnit.setSelectedIndex(index);
            }
        });

        perfectStyleUnit.setVisibilityListener(new PerfectStyleUnit.VisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                refreshSeekBars();
                // The feature tabs hide while the perfect-style unit is visible and return when it
                // is not.
                setTabContainerVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        perfectStyleUnit.setSelectionListener(new PerfectStyleUnit.SelectionListener() {
            // A selection exists only when the pattern row has a selection above position 0.
            @Override
            public boolean isSelected() {
                return patternAdapter.hasSelection()
                        && !isPatternAdapterEmpty();
            }

            @Override
            public void select() {
                // Selecting from the perfect-style unit takes its palette, picks the first real
                // pattern at position 1, saves it for the current sub type and loads intensities.
                setPalette(perfectStyleUnit.getIntensityState().getPalette());
                patternAdapter.setSelectedPosition(1);
                final SkuUnit.Pattern2 pattern = ((FaceContourPatternAdapter.PatternItem)
                        patternAdapter.getSelectedItem()).getPattern();
                intentSkuPending.setPattern(pattern);
                Log.info(TAG, "onNoPattern patternSavingResult: " + savePattern(pattern).name());
                applyPatternSafely(intentSkuPending.getPattern());
            }

            // Deselecting only reloads intensities for the unit's current pattern.
            @Override
            public void deselect() {
                applyPatternSafely(intentSkuPending.getPattern());
            }
        });

        perfectStyleUnit.setResetListener(new PerfectStyleUnit.ResetListener() {
            @Override
            public void reset() {
                // Reset moves the pattern row back to position 0, saves that pattern and refreshes
                // the bars.
                patternAdapter.setSelectedPosition(0);
                final SkuUnit.Pattern2 pattern = ((FaceContourPatternAdapter.PatternItem)
                        patternAdapter.getSelectedItem()).getPattern();
                intentSkuPending.setPattern(pattern);
                Log.info(TAG, "on Perfect palette none selected patternSavingResult: " + savePattern(pattern).name());
                refreshSeekBars();
            }
        });
    }

    protected SkuUnit.SkuUnitBuilder resetPanZoomView() {
        // Builds the SKU unit with its listeners, the two seek bars at slots 0 and 1, defaults and
        // the CONTOUR and HIGHLIGHT_CONTOUR sub types.
        return new SkuUnit.SkuUnitBuilder(FaceContourPanel.this)
                .withSeriesListener(new SkuUnit.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit panel,
                                               SkuMetadata metadata,
                                               boolean clearSelection) {
                        // On a series change the before state is applied and the perfect-brand
                        // view is updated before the palettes reload.
                        applySkuBeforeState(panel);
                        contourHelper.setPerfectBrandVisible(panel.isBuiltinSku());

                        // Compared before saveMakeupState, which rewrites the items with the new
                        // metadata.
                        final boolean paletteChanged = hasPaletteChanged(panel);
                        // Normally the state is saved and palettes reload with BUILD_IMAGE when
                        // the palette or pattern differs from the current item, else
                        // BUILD_IMAGE_NO_APPLY.
                        if (restoreAllowed) {
                            saveMakeupState(metadata);
                            updateFromMode(paletteChanged ? InitMode.BUILD_IMAGE
                                    : InitMode.BUILD_IMAGE_NO_APPLY);
                        } else {
                            // A refused restore is honored once, loading without selecting items,
                            // and then restoring is allowed again.
                            restoreAllowed = true;
                            updateFromMode(InitMode.DONT_SELECT_ITEMS);
                        }
                        // The picker is keyed to the new SKU.
                        colorPickerUnit.setSkuId(metadata.getGuid());
                    }
                })
                .withBrandListener(new SkuUnit.BrandChangeListener() {
                    @Override
                    public void onBrandChanged(SkuUnit panel, SkuMetadata metadata) {
                    }
                })
                .withSeekBar(0, primarySeekBar)
                .withSeekBar(1, secondarySeekBar)
                .withDefaults()
                .withSubTypes(ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    private void initSkuUnit() {
        // Called from onActivityCreated after initSeekBars, so the builder gets real seek bars.
        intentSkuPending = resetPanZoomView().build();
    }

    /**
     * True only for an applying mode that queries recommendations, before the first build, for a
     * built-in SKU with a palette or pattern.
     */
    private boolean shouldRebuildImage(final InitMode mode) {
        return mode.queryRecommend()
                && !panelFlags.initFlag.isSet()
                && mode.doApply()
                && (intentSkuPending.isBuiltinSku() && !isSkuEmpty());
    }

    private boolean hasPaletteChanged(SkuUnit panZoom) {
        final DataEditCenter.PatternItem patternItem = getCurrentItem();
        // A missing or empty GUID is compared as "" so the equals calls below have a non-null
        // receiver.
        final String paletteGuid = (TextUtils.isEmpty(patternItem.getPaletteGuid()) ?
                "" : patternItem.getPaletteGuid());
        final String patternGuid = (TextUtils.isEmpty(patternItem.getPatternGuid()) ?
                "" : patternItem.getPatternGuid());
        // True when either the palette or the pattern differs from the unit's.
        return (!paletteGuid.equals(panZoom.getPalette().getGuid())
                || !patternGuid.equals(panZoom.getPattern().getGuid()));
    }

    /**
     * True only when both the unit's palette and pattern GUIDs are empty.
     */
    private boolean isSkuEmpty() {
        return (TextUtils.isEmpty(
                intentSkuPending.getPalette().getGuid()
        ) && TextUtils.isEmpty(
                intentSkuPending.getPattern().getGuid()
        ));
    }

    private void syncState() {
        prepareBuild();
        finishBuild();
    }

    /**
     * The first build of a built-in SKU with a selection arms applyFlag; finishBuild then consumes
     * it.
     */
    private void prepareBuild() {
        if (!panelFlags.initFlag.isSet() && intentSkuPending.isBuiltinSku()
                && !isSkuEmpty()) {
            panelFlags.applyFlag.set();
        }
    }

    /* Runs a pending first apply once: marks the panel initialized and queues the hints. */
    private void finishBuild() {
        if (panelFlags.applyFlag.isSet()) {
            panelFlags.applyFlag.clear();
            panelFlags.initFlag.set();
            showDetectView();
            panelFlags.previewFlag.set();
            // The recommend hint and shimmer are queued only when the unit has no SKUs.
            if (intentSkuPending.isSkusEmpty()) {
                panelFlags.recommendFlag.set();
            }
        }
    }

    /**
     * Sets up the perfect style unit for the given palettes according to the mode flags.
     */
    private void setupItems(final List<SkuUnit.Palette> paletteList,
                            final FaceContourPanel.InitMode modeFlags) {
        // The perfect-style unit always receives the palette list, whatever the mode.
        perfectStyleUnit.setPalettes(paletteList);

        // An expired SKU takes its intensities from the first pattern's mask.
        if (modeFlags.skuExpired() && !CollectionUtils.isEmpty(intentSkuPending.getPatterns())) {
            perfectStyleUnit.loadIntensityFromMask((SkuUnit.Pattern2) intentSkuPending.getPatterns().get(0));
        }

        // Intensities come from the template pattern's mask, from the mask on the first load of
        // this image (only when the unit has a pattern), or from the stored map afterwards.
        if (modeFlags.queryRecommend()) {
            if (fromUseTemplate) {
                perfectStyleUnit.loadIntensityFromMask(intentSkuPending.getBrandPattern());
            } else if (!intensityState.isLoaded()) {
                if (!TextUtils.isEmpty(intentSkuPending.getPattern().getGuid())) {
                    perfectStyleUnit.loadIntensityFromMask(intentSkuPending.getBrandPattern());
                    intensityState.markLoaded();
                }
                // Runs finishBuild on the first-load path even when no pattern was available.
                finishBuild();
            } else {
                perfectStyleUnit.setIntensityMap(intensityState.getIntensityMap());
            }

            // When applying, a template selects its palette in the unit when found (1-based index
            // above 0) and the pattern exists; otherwise the active entry is selected again if the
            // unit has a pattern.
            if (modeFlags.doApply()) {
                if (fromUseTemplate) {
                    int index = indexOfPaletteGuid(intentSkuPending.getPalette().getGuid());
                    if (index > 0 && PanelDataCenter.hasPattern(intentSkuPending.getPattern().getGuid())) {
                        perfectStyleUnit.selectPaletteAt(index);
                    }
                } else {
                    if (!TextUtils.isEmpty(intentSkuPending.getPattern().getGuid())) {
                        perfectStyleUnit.reselectActive();
                    }
                }

                // The perfect-style palette and colors are then written to the unit, the session
                // items and the contour views.
                setPalette(perfectStyleUnit.getIntensityState().getPalette());
                saveContourPalette(perfectStyleUnit.getIntensityState().getPalette());

                saveColors(perfectStyleUnit.getIntensityState().getColors());

                syncColorsToHelper();
            }
        }

        // When the unit is hidden or the brand palette has no id, it is reset to the zero palette
        // if neither item has a palette, or just cleared otherwise.
        if (!perfectStyleUnit.isShowing() || TextUtils.isEmpty(intentSkuPending.getBrandPalette().getId())) {
            if (TextUtils.isEmpty(getHighlightItem().getPaletteGuid())
                    && TextUtils.isEmpty(getContourItem().getPaletteGuid())) {
                perfectStyleUnit.selectPaletteZero();
            } else {
                perfectStyleUnit.clearSelection();
            }
            syncColorsToHelper();
        }

        // Restore modes with a palette either clear the selection for expired SKUs or select the
        // brand palette and reapply its colors and saved intensities.
        if (modeFlags.setupBySetting() && !TextUtils.isEmpty(intentSkuPending.getPalette().getGuid())) {
            if (modeFlags.skuExpired()) {
                perfectStyleUnit.clearSelection();
            } else {
                perfectStyleUnit.selectPaletteFor(intentSkuPending.getBrandPalette(), false);
                perfectStyleUnit.setColors(getSelectedColors());

                perfectStyleUnit.applyIntensities(intentSkuPending.getBrandPattern(), perfectStyleUnit.getIntensityState().getIntensities());

                syncColorsToHelper();
            }
        }
    }

    /**
     * When both items share a palette, up to two colors are returned (highlight then contour),
     * each only when its index is within its list; otherwise the current item's indexed color.
     * Example: shared palette, highlight index 0 of 2 colors and contour index 2 of 2 give only
     * the highlight color.
     */
    private List<ColorPrimitive> getSelectedColors() {
        List<ColorPrimitive> colors = new ArrayList<>();
        if (!TextUtils.isEmpty(
                getHighlightItem().getPaletteGuid()) &&
                !TextUtils.isEmpty(getContourItem().getPaletteGuid()) &&
                getHighlightItem().getPaletteGuid().equals(getContourItem().getPaletteGuid())
                ) {
            if (!CollectionUtils.isEmpty(getHighlightItem().getColors())
                    && getHighlightItem().getColorIndex() >= 0
                    && getHighlightItem().getColorIndex() < getHighlightItem().getColors().size()) {
                colors.add(getHighlightItem().getColors().get(getHighlightItem().getColorIndex()));
            }

            if (!CollectionUtils.isEmpty(getContourItem().getColors())
                    && getContourItem().getColorIndex() >= 0
                    && getContourItem().getColorIndex() < getContourItem().getColors().size()) {
                colors.add(getContourItem().getColors().get(getContourItem().getColorIndex()));
            }
        } else {
            if (!CollectionUtils.isEmpty(getCurrentItem().getColors())
                    && getCurrentItem().getColorIndex() >= 0
                    && getCurrentItem().getColorIndex() < getCurrentItem().getColors().size()) {
                colors.add(getCurrentItem().getColors().get(getCurrentItem().getColorIndex()));
            }
        }
        return colors;
    }

    private int indexOfPaletteGuid(String paletteGuid) {
        // Positions start at 1 and 0 means not found. Example: the second palette in the list
        // gives 2.
        int i = 1;
        for (SkuUnit.Palette palette : intentSkuPending.getPaletteList()) {
            if (paletteGuid.equals(palette.getGuid())) {
                return i;
            }
            i++;
        }
        return 0;
    }

    private void initPaletteAdapter() {
        paletteAdapter = new FaceContourPaletteAdapter(getActivity());
        // The binder ties the new adapter to the unit's panel for the panel's sub type.
        SkuItemBinder composer = new SkuItemBinder(intentSkuPending.getPanel());
        composer.bind(paletteAdapter, getItemSubType());

        // Separate listeners handle the none entry, palettes and sub-palettes.
        paletteAdapter.setOnTriggerListener(FaceContourPaletteAdapter.ViewType.NONE.ordinal(),
                FaceContourPanel.this::onNoneTrigger);
        paletteAdapter.setOnTriggerListener(FaceContourPaletteAdapter.ViewType.PALETTE.ordinal(),
                FaceContourPanel.this::onPaletteTrigger);
        paletteAdapter.setOnTriggerListener(FaceContourPaletteAdapter.ViewType.SUB_PALETTE.ordinal(),
                FaceContourPanel.this::onSubPaletteTrigger);
    }

    private boolean onNoneTrigger(final HolderTypeFactory.TriggerEvent ev) {
        // Tapping the selected none entry again does nothing; otherwise the selection is reset and
        // patterns are refetched.
        if (paletteAdapter.getSelectedPosition() != ev.getPosition()) {
            finishEditingEvent();
            resetSelection(true);
        }
        // Each of these listeners returns true, so the tap is consumed.
        return true;
    }

    /**
     * A new palette is selected and patterns are refetched; the sibling selection is synced even
     * for a repeated tap.
     */
    private boolean onPaletteTrigger(final HolderTypeFactory.TriggerEvent ev) {
        if (paletteAdapter.getSelectedPosition() != ev.getPosition()) {
            finishEditingEvent();
            selectPalette(ev.getPosition());
        }
        syncPaletteSelection();
        return true;
    }

    /**
     * Sub-palettes use the same selection path as palettes.
     */
    private boolean onSubPaletteTrigger(final HolderTypeFactory.TriggerEvent ev) {
        if (paletteAdapter.getSelectedPosition() != ev.getPosition()) {
            finishEditingEvent();
            selectPalette(ev.getPosition());
        }
        syncPaletteSelection();
        return true;
    }

    /* Selects the palette and its sibling sub palette together and scrolls to the later one. */
    private void syncPaletteSelection() {
        final int position = paletteAdapter.getSelectedPosition();
        // Position 0 (none), -1 and positions past the end leave the selection as it is.
        if (position <= 0 || paletteAdapter.getItemCount() <= position) {
            return;
        } else {
            final List<Integer> selectionIndexList = new ArrayList<>();
            selectionIndexList.add(position);
            final ColorAdapter.ColorItem colorItem =
                    (ColorAdapter.ColorItem) paletteAdapter.getItem3(position);
            final int firstSubPaletteIndex = paletteAdapter.indexOfPalette(
                    colorItem.getPaletteGuid());
            // Each palette takes two rows; the first row for a GUID pairs with the next row, any
            // other row pairs with the first. Example: rows 4 and 5 share a GUID, so picking 5
            // selects [5, 4] and picking 4 selects [4, 5], both scrolling to 5.
            if (firstSubPaletteIndex == position) {
                selectionIndexList.add(position + 1);
            } else {
                selectionIndexList.add(firstSubPaletteIndex);
            }
            paletteAdapter.setSelectedPositions(selectionIndexList);
            final int selectCount = selectionIndexList.get(0) > selectionIndexList.get(1) ?
                    selectionIndexList.get(0) : selectionIndexList.get(1);
            RecyclerViewScrollHelper.scrollToPosition(paletteRecyclerView, selectCount);
        }
    }

    /* selection group */
    private void selectPalette(int position) {
        // The tapped palette becomes the unit's palette, and patterns are refetched in BUILD_IMAGE
        // mode and applied at once.
        paletteAdapter.setSelectedPosition(position);
        setPalette(((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette());
        fetchPatterns(InitMode.BUILD_IMAGE, true);
    }

    private void setPalette(SkuUnit.Palette palette) {
        intentSkuPending.setPalette(palette);
        // The changed flag tells the unit its palette is new rather than restored.
        intentSkuPending.setPaletteChanged(true);
    }

    private void bindPatternList() {
        patternRecyclerView.setAdapter(patternAdapter);
    }

    /**
     * Looked up here because initPaletteAdapter may run again on each reload.
     */
    private void bindPaletteList() {
        paletteRecyclerView = (RecyclerView) findChildView(R.id.paletteRecyclerView);
        paletteRecyclerView.setAdapter(paletteAdapter);
    }

    private void initPatternAdapter() {
        patternAdapter = new FaceContourPatternAdapter(this, patternRecyclerView);
        patternAdapter.setOnTriggerListener(FaceContourPatternAdapter.ViewType.NONE.ordinal(),
                new HolderTypeFactory.OnTriggerListener() {
                    @Override
                    public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                        // Tapping the selected none entry does nothing; otherwise the selection is
                        // reset without a pattern refetch.
                        if (event.getPosition() == patternAdapter.getSelectedPosition()) {
                            return true;
                        }
                        onUserEdit();
                        resetSelection(false);
                        return true;
                    }
                });

        patternAdapter.setOnTriggerListener(FaceContourPatternAdapter.ViewType.PATTERN.ordinal(),
                new HolderTypeFactory.OnTriggerListener() {
                    @Override
                    public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                        if (event.getPosition() == patternAdapter.getSelectedPosition()) {
                            return true;
                        }
                        // Pattern taps are ignored while the palette row is empty.
                        if (paletteAdapter.getItemCount() > 0) {
                            onUserEdit();
                            selectPattern(event.getPosition());
                        }
                        return true;
                    }
                });

        // Long presses and unmatched view types return false, leaving the touch unconsumed.
        patternAdapter.setLongTriggerListener(FaceContourPatternAdapter.ViewType.PATTERN.ordinal(),
                new HolderTypeFactory.OnTriggerListener() {
                    @Override
                    public boolean onTrigger(final HolderTypeFactory.TriggerEvent ev) {
                        return false;
                    }
                });

        patternAdapter.setOnTriggerListener(new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                return false;
            }
        });
    }

    private void selectPattern(int patternIndex) {
        patternAdapter.setSelectedPosition(patternIndex);
        final FaceContourPatternAdapter.PatternItem selectedItem = (FaceContourPatternAdapter.PatternItem)
                patternAdapter.getSelectedItem();
        // The tapped pattern becomes the unit's, and built-in SKUs reload intensities for it.
        intentSkuPending.setPattern(selectedItem.getPattern());
        if (intentSkuPending.isBuiltinSku() && !TextUtils.isEmpty(intentSkuPending.getPattern().getGuid())) {
            applyPatternSafely(intentSkuPending.getPattern());
        }

        // A built-in SKU without a palette takes the perfect-style active palette and runs the
        // first-build flag steps.
        if (intentSkuPending.isBuiltinSku() && TextUtils.isEmpty(intentSkuPending.getPalette().getGuid())) {
            perfectStyleUnit.reselectActive();
            setPalette(perfectStyleUnit.getIntensityState().getPalette());
            syncState();
        }
        // In fallback mode the first real palette is selected with its sibling; for a first-only
        // built-in selection, the perfect-style unit moves to its first palette.
        if (isFallbackMode()) {
            paletteAdapter.setSelectedPosition(1);
            syncPaletteSelection();
            setPalette(((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette());
        } else {
            if (isFirstOnlySelected()) {
                perfectStyleUnit.selectPaletteOne();
            }
        }
        // Built-in SKUs with a pattern then save the perfect-style palette and colors into the
        // items before the common apply step.
        if (intentSkuPending.isBuiltinSku() && !TextUtils.isEmpty(intentSkuPending.getPattern().getGuid())) {
            setPalette(perfectStyleUnit.getIntensityState().getPalette());
            perfectStyleUnit.applyPaletteColors();
            saveContourPalette(perfectStyleUnit.getIntensityState().getPalette());
            saveColors(perfectStyleUnit.getIntensityState().getColors());
        }
        applyWhenPaletteOrPatternChanged();
    }

    private void applyPatternSafely(SkuUnit.Pattern2 pattern) {
        // Intensities are read from the pattern mask once per image state and from the stored map
        // afterwards.
        if (!intensityState.isLoaded()) {
            perfectStyleUnit.loadIntensityFromMask(pattern);
            intensityState.markLoaded();
        } else {
            perfectStyleUnit.setIntensityMap(intensityState.getIntensityMap());
        }
    }

    /* color tab */
    private void initColorTab() {
        contourHelper = new FaceContourViews(this) {
            @Override
            void onBrandClick() {
                final int index = featureTabUnit.getSelectedIndex();
                // Ignored when no tab is selected; otherwise a brand click switches to the color
                // tab unless it is already shown.
                if (index == -1) {
                    return;
                }
                Category category = Category.values()[index];
                if (category != Category.COLOR) {
                    featureTabUnit.selectTab(colorTab);
                }
            }
        };
    }
    /* end color tab group */

    private void ensureFirstPattern() {
        final DataEditCenter editCenter = getEditSession();
        // Only a missing contour item is replaced; the highlight item is created lazily by
        // getHighlightItem.
        if (editCenter.getContourItem() == null) {
            editCenter.setContourItem(new DataEditCenter.PatternItem());
        }
    }

    /* feature tab group */
    private void setTabContainerVisibility(int visibility) {
        // Set by the perfect-style visibility listener.
        tabContainerView.setVisibility(visibility);
    }
    /* end of feature tab group */

    private void syncColorsToHelper() {
        // The contour views get colors only while the perfect-style unit is showing.
        if (!perfectStyleUnit.isShowing()) {
            return;
        }

        // With no perfect-style colors, the unit's first default palette is used, or an empty list
        // when the unit has no palettes.
        if (perfectStyleUnit.getIntensityState().getColors().isEmpty()) {
            if (intentSkuPending.getPaletteList().isEmpty()) {
                contourHelper.bindPalettes(Collections.<ColorPrimitive>emptyList());
            } else {
                contourHelper.bindPalettes(new ArrayList<ColorPrimitive>(((SkuUnit.Palette) intentSkuPending.getDefaultPalettes().get(0)).getColors()));
            }
        } else {
            contourHelper.bindPalettes(perfectStyleUnit.getIntensityState().getColors());
        }
    }

    private void applyWhenPaletteOrPatternChanged() {
        // The palette comes from the unit for built-in SKUs, which also save the perfect-style
        // colors, otherwise from the palette row; EMPTY means none.
        SkuUnit.Palette palette = SkuUnit.Palette.EMPTY;
        if (intentSkuPending.isBuiltinSku()) {
            palette = intentSkuPending.getPalette();
            final SavingResult result = saveContourPalette(palette);
            saveColors(perfectStyleUnit.getIntensityState().getColors());
            Log.info(TAG, "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)=" + result.name());
        } else if (paletteAdapter.hasSelection()) {
            palette = ((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette();
            Log.info(TAG, "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)=" + saveContourPalette(palette).name());
        }
        SkuUnit.Pattern2 pattern = SkuUnit.Pattern2.EMPTY;
        // The selected pattern is saved for the current sub type; EMPTY means none.
        if (patternAdapter.hasSelection()) {
            pattern = ((FaceContourPatternAdapter.PatternItem) patternAdapter.getSelectedItem()).getPattern();
            Log.info(TAG, "applyWhenPaletteOrPatternChanged::ConfigErrorCode(pattern)=" + savePattern(pattern).name());
        }
        // With both chosen, a non-customized palette gets intensities from PanelDataCenter, per
        // color index when it has them. Then the contour views, the label, the preview and the
        // bars are refreshed.
        if (palette != SkuUnit.Palette.EMPTY && pattern != SkuUnit.Pattern2.EMPTY) {
            final String patternGuid = pattern.getGuid();
            final String paletteGuid = palette.getGuid();
            if (!palette.isCustomized()) {
                final List<ColorPrimitive> colors = new ArrayList<ColorPrimitive>(palette.getColors());
                if (!CollectionUtils.isEmpty(palette.getColorIndexList())) {
                    applyColorLists(buildColorListsWithIndexes(colors,
                            PanelDataCenter.getSubPaletteIntensities(patternGuid, paletteGuid, palette.getColorIndexes()),
                            palette.getColorIndexes()));
                } else {
                    // Without color indexes the copied colors take the stored intensities in
                    // place, with 50 for missing ones, and are saved to the items. Example: three
                    // colors and intensities [80] give 80, 50, 50.
                    buildColorLists(colors, PanelDataCenter.getIntensities(patternGuid, paletteGuid));
                    saveColors(colors);
                }
            }
            if (perfectStyleUnit.isShowing()) {
                syncColorsToHelper();
            }
            updateCategoryLabel((PatternPrimitive) pattern.getData(), (PalettePrimitive) palette.getData());
            updatePreview(true, true);
            refreshSeekBars();
        } else if (isFallbackMode() || isFirstSelectedMode()) {
            updateDefaultSelections();
            updatePreview(true, true);
            refreshAll();
        }
    }

    private void refreshAll() {
        refreshInternal();
        refreshSeekBars();
    }

    /** The pattern and palette rows are drawn again from their items. */
    private void refreshInternal() {
        // Either adapter may not be created yet, so each is checked before redrawing.
        if (patternAdapter != null) {
            patternAdapter.notifyDataSetChanged();
        }
        if (paletteAdapter != null) {
            paletteAdapter.notifyDataSetChanged();
        }
    }

    /* preview */
    private void updatePreview(boolean includePreset, boolean includeRecommendation) {
        // The unit's before state is applied and the picker is synced before the task is built.
        applySkuBeforeState(intentSkuPending);
        setColorsOnItems(getCurrentColors());
        final BeautifierTaskInfo taskInfo;
        // includeRecommendation adds the session and preview options; includePreset becomes the
        // task's forced refresh.
        if (includeRecommendation) {
            taskInfo = BeautifierTaskInfo.builder()
                    .withSession()
                    .withDefaults()
                    .withPreview()
                    .build();
        } else {
            taskInfo = BeautifierTaskInfo.builder()
                    .withDefaults()
                    .build();
        }
        // The stylist works on a copy of the session, with the contour effect for CONTOUR and the
        // highlight effect otherwise.
        final DataEditCenter editCenterCopy = new DataEditCenter(getEditSession());
        final Stylist.StylistTask stylistTask = new Stylist.StylistTask.StylistTaskBuilder(editCenterCopy, taskInfo)
                .setEffect(getItemSubType() == ItemSubType.CONTOUR
                        ? Stylist.getInstance().contourEffect
                        : Stylist.getInstance().highlightEffect)
                .setForceRefresh(includePreset)
                .build();
        final FutureCallback<BeautifierTaskInfo> callback = new FutureCallback2<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(final BeautifierTaskInfo info) {
                showDetectHint();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.error(TAG, "updatePreview", t);
            }
        };
        // A successful render may start the detect and recommend hints.
        FutureUtils.addCallback(applyStylist(stylistTask), callback);
    }

    private void showDetectHint() {
        // Runs once per armed previewFlag, which finishBuild sets.
        if (panelFlags.previewFlag.isSet()) {
            panelFlags.previewFlag.clear();
            // The runnable checks again every 100 ms while the detect view is visible and then
            // shows the recommend hint; without permission it stops.
            final Runnable tryShow = new Runnable() {
                final View view = findChildView(R.id.faceContourDetectView);

                @Override
                public void run() {
                    if (!PermissionChecker.forFragment(FaceContourPanel.this).pass()) {
                        return;
                    }
                    if (view.getVisibility() == View.VISIBLE) {
                        Globals.postDelayed(this, 100L);
                    } else {
                        showRecommendHint();
                    }
                }
            };
            tryShow.run();
        }
    }

    /**
     * Fades in for 150 ms, stays for 3000 ms, then fades out, hides and may start the shimmer.
     */
    private void showRecommendHint() {
        final View view = findChildView(R.id.faceContourRecommendView);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(ViewAnimationUtils.fadeIn(150L));
        Globals.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.startAnimation(ViewAnimationUtils.fadeOut(150L));
                view.setVisibility(View.INVISIBLE);
                hideRecommendHint();
            }
        }, 3000L);
    }

    private void hideRecommendHint() {
        // The shimmer runs once per armed recommendFlag.
        if (panelFlags.recommendFlag.isSet()) {
            panelFlags.recommendFlag.clear();
            contourHelper.showShimmer();
        }
    }

    /** The sub type (highlight, contour or both) the unit's palette edits; see getCurrentSubType. */
    public static ItemSubType getSubType(final SkuUnit skuUnit) {
        // getCurrentSubType decides; see there.
        return getCurrentSubType(skuUnit);
    }

    /**
     * Same result as getCurrentSubType.
     */
    public static ItemSubType getPanelDataFor(final SkuUnit skuUnit) {
        return getCurrentSubType(skuUnit);
    }

    /**
     * Same result as getCurrentSubType.
     */
    public static ItemSubType getIntensityMode(final SkuUnit skuUnit) {
        return getCurrentSubType(skuUnit);
    }

    /** As buildColorLists: the colors take the intensities in place, one list per color. */
    public static List<List<YMKPrimitiveData.ColorPrimitive>> buildPrimitiveLists(
            List<YMKPrimitiveData.ColorPrimitive> colors, List<Integer> intensities) {
        // Forwards to buildColorLists, which changes the given colors.
        return buildColorLists(colors, intensities);
    }

    /**
     * Forwards through groupColorsByIndexes to buildColorListsWithIndexes, which copies the
     * colors.
     */
    public static List<List<YMKPrimitiveData.ColorPrimitive>> buildPrimitiveLists(
            List<YMKPrimitiveData.ColorPrimitive> colors, List<Integer> intensities, List<Integer> indexes) {
        return groupColorsByIndexes(colors, intensities, indexes);
    }

    /** As buildColorLists: the colors take the intensities in place, one list per color. */
    public static List<List<YMKPrimitiveData.ColorPrimitive>> groupColors(
            List<YMKPrimitiveData.ColorPrimitive> colors, List<Integer> intensities) {
        // Forwards to buildColorLists.
        return buildColorLists(colors, intensities);
    }

    /** As buildColorListsWithIndexes: one copied list per intensity, raised at its sub-palette index. */
    public static List<List<YMKPrimitiveData.ColorPrimitive>> groupColorsByIndexes(
            List<YMKPrimitiveData.ColorPrimitive> colors, List<Integer> intensities, List<Integer> indexes) {
        // Forwards to the list version of buildColorListsWithIndexes.
        return buildColorListsWithIndexes(colors, intensities, indexes);
    }

    /**
     * Copies of the palette colors, each with the intensity of the pattern color at its index, as
     * one list per color: list i goes with color index i (highlight 0, contour 1), as in
     * buildColorLists.
     */
    public static List<List<YMKPrimitiveData.ColorPrimitive>> mergeColors(List<YMKPrimitiveData.ColorPrimitive> colors,
            List<YMKPrimitiveData.ColorPrimitive> patternColors) {
        // The input colors are copied, so only the copies take the pattern intensities.
        final List<YMKPrimitiveData.ColorPrimitive> merged = new ArrayList<>();
        for (YMKPrimitiveData.ColorPrimitive color : colors) {
            merged.add(new YMKPrimitiveData.ColorPrimitive(color));
        }
        copyColorSettings(merged, patternColors);
        // Every returned entry is the same merged list object, one entry per color.
        return repeatColors(merged, merged.size());
    }

    /**
     * The palette's full color list with the picked colors put at their indexes (picked color i
     * replaces original color indexes.get(i)), as one list per index: list i goes with color index
     * indexes.get(i).
     */
    public static List<List<YMKPrimitiveData.ColorPrimitive>> mergeColorsAt(List<YMKPrimitiveData.ColorPrimitive> picked,
            List<YMKPrimitiveData.ColorPrimitive> original, List<Integer> indexes) {
        // Indexes outside the original list are skipped, and extra picked colors or indexes are
        // ignored. Example: original [A, B, C], picked [X], indexes [2] give [A, B, X] once.
        final List<YMKPrimitiveData.ColorPrimitive> merged = new ArrayList<>(original);
        for (int i = 0; i < picked.size() && i < indexes.size(); i++) {
            final int index = indexes.get(i);
            if (index >= 0 && index < merged.size()) {
                merged.set(index, picked.get(i));
            }
        }
        return repeatColors(merged, indexes.size());
    }

    /**
     * Returns count references to one list, so a change through one entry shows in all.
     */
    private static List<List<YMKPrimitiveData.ColorPrimitive>> repeatColors(List<YMKPrimitiveData.ColorPrimitive> colors, int count) {
        final List<List<YMKPrimitiveData.ColorPrimitive>> lists = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            lists.add(colors);
        }
        return lists;
    }

    /** Each target color takes the intensity of the source color at its index; extra colors keep theirs. */
    public static void copyColorSettings(List<YMKPrimitiveData.ColorPrimitive> target, List<YMKPrimitiveData.ColorPrimitive> source) {
        // Example: target of three colors and source of two give intensities from the source for
        // the first two and leave the third unchanged.
        for (int i = 0; i < target.size() && i < source.size(); i++) {
            target.get(i).setIntensity(source.get(i).getIntensity());
        }
    }

    /**
     * Sets intensities on the given color objects in place, using 50 past the end of
     * intensityList, and returns the input list once per color. Example: colors [A, B, C] and [80]
     * give 80, 50, 50 and three references to that list.
     */
    public static List<List<YMKPrimitiveData.ColorPrimitive>> buildColorLists(
            List<YMKPrimitiveData.ColorPrimitive> colorPrimitiveList,
            List<Integer> intensityList
    ) {
        final List<List<YMKPrimitiveData.ColorPrimitive>> colorLists = new ArrayList<>();
        for (int i = 0; i < colorPrimitiveList.size(); i++) {
            final int intensity = i < intensityList.size() ? intensityList.get(i) : 50;
            colorPrimitiveList.get(i).setIntensity(intensity);
            colorLists.add(colorPrimitiveList);
        }
        return colorLists;
    }

    /**
     * Produces one list per intensity entry: list i is a full copy of the palette colors, each
     * intensity set to 50 except the color at subPaletteList.get(i), which gets
     * intensityList.get(i). Example: three colors, intensities [70, 30] and indexes [0, 2] give
     * [70,50,50] and [50,50,30].
     * The same, with the indexes given as a comma-separated string such as "0,2".
     */
    public static List<List<YMKPrimitiveData.ColorPrimitive>> buildColorListsWithIndexes(
            List<YMKPrimitiveData.ColorPrimitive> colorPrimitiveList,
            List<Integer> intensityList, String subPaletteIndexes
    ) {
        final List<Integer> indexes = new ArrayList<>();
        // Blank pieces are skipped and each piece is trimmed. Example: "0, ,2" gives [0, 2]; a
        // non-numeric piece makes Integer.parseInt throw.
        for (String s : TextUtils.isEmpty(subPaletteIndexes) ? new String[0] : subPaletteIndexes.split(",")) {
            if (!TextUtils.isEmpty(s.trim())) {
                indexes.add(Integer.parseInt(s.trim()));
            }
        }
        return buildColorListsWithIndexes(colorPrimitiveList, intensityList, indexes);
    }

    public static List<List<YMKPrimitiveData.ColorPrimitive>> buildColorListsWithIndexes(
            List<YMKPrimitiveData.ColorPrimitive> colorPrimitiveList,
            List<Integer> intensityList, List<Integer> subPaletteList
    ) {
        final List<List<YMKPrimitiveData.ColorPrimitive>> colorLists = new ArrayList<>();
        // One list per intensity; subPaletteList needs at least as many entries, and the input
        // colors are copied, not changed.
        for (int i = 0; i < intensityList.size(); i++) {
            final int selectedIndex = subPaletteList.get(i);
            List<YMKPrimitiveData.ColorPrimitive> colorPrimitiveListTmp = new ArrayList<>();
            for (int j = 0; j < colorPrimitiveList.size(); j++) {
                YMKPrimitiveData.ColorPrimitive color = new ColorPrimitive(colorPrimitiveList.get(
                        j)
                );
                // Colors other than the selected index get 50.
                int intensity = 50;
                if (selectedIndex == j) {
                    intensity = intensityList.get(i);
                }
                color.setIntensity(intensity);
                colorPrimitiveListTmp.add(color);
            }
            colorLists.add(colorPrimitiveListTmp);
        }
        return colorLists;
    }

    /**
     * Writes the palette for the sub type derived from the unit.
     */
    private SavingResult saveContourPalette(SkuUnit.Palette palette) {
        return savePalette(palette, getCurrentSubType(intentSkuPending));
    }

    /**
     * Returns UNCHANGED when both items already carry this palette. Otherwise it saves the makeup
     * state, re-reads the items if that replaced them, and writes the GUID to contour, highlight,
     * or both for HIGHLIGHT_CONTOUR.
     */
    private SavingResult savePalette(SkuUnit.Palette palette, ItemSubType subType) {
        DataEditCenter.PatternItem contourItem = getContourItem();
        DataEditCenter.PatternItem highlightItem = getHighlightItem();
        if (palette.getGuid().equals(contourItem.getPaletteGuid())
                && palette.getGuid().equals(highlightItem.getPaletteGuid())) {
            return SavingResult.UNCHANGED;
        }
        boolean stateSaved = saveMakeupState(intentSkuPending.getSkuMetadata()).isSuccess();
        if (stateSaved) {
            contourItem = getContourItem();
            highlightItem = getHighlightItem();
        }
        switch (subType) {
            case CONTOUR:
                contourItem.setPaletteGuid(palette.getGuid());
                break;
            case HIGHLIGHT:
                highlightItem.setPaletteGuid(palette.getGuid());
                break;
            default:
                highlightItem.setPaletteGuid(palette.getGuid());
                contourItem.setPaletteGuid(palette.getGuid());
                break;
        }
        return SavingResult.MODIFIED;
    }

    private SavingResult savePattern(final SkuUnit.Pattern2 pattern) {
        return savePatternFor(pattern, getCurrentSubType(intentSkuPending));
    }

    /**
     * Same as savePalette but for the pattern GUID.
     */
    private SavingResult savePatternFor(SkuUnit.Pattern2 pattern, ItemSubType subType) {
        DataEditCenter.PatternItem contourItem = getContourItem();
        DataEditCenter.PatternItem highlightItem = getHighlightItem();
        if (pattern.getGuid().equals(contourItem.getPatternGuid())
                && pattern.getGuid().equals(highlightItem.getPatternGuid())) {
            return SavingResult.UNCHANGED;
        }
        boolean stateSaved = saveMakeupState(intentSkuPending.getSkuMetadata()).isSuccess();
        if (stateSaved) {
            contourItem = getContourItem();
            highlightItem = getHighlightItem();
        }
        switch (subType) {
            case CONTOUR:
                contourItem.setPatternGuid(pattern.getGuid());
                break;
            case HIGHLIGHT:
                highlightItem.setPatternGuid(pattern.getGuid());
                break;
            default:
                highlightItem.setPatternGuid(pattern.getGuid());
                contourItem.setPatternGuid(pattern.getGuid());
                break;
        }
        return SavingResult.MODIFIED;
    }

    /**
     * Saves the state first, then gives list 0 to a single-type item; HIGHLIGHT_CONTOUR needs
     * exactly two lists, highlight first.
     */
    private void applyColorLists(final List<List<YMKPrimitiveData.ColorPrimitive>> colorLists) {
        saveMakeupState(intentSkuPending.getSkuMetadata());
        final ItemSubType subType = getCurrentSubType(intentSkuPending);
        switch (subType) {
            case CONTOUR:
                getContourItem().setColors(colorLists.get(0));
                break;
            case HIGHLIGHT:
                getHighlightItem().setColors(colorLists.get(0));
                break;
            case HIGHLIGHT_CONTOUR:
                if (colorLists.size() == 2) {
                    getHighlightItem().setColors(colorLists.get(0));
                    getContourItem().setColors(colorLists.get(1));
                }
                break;
            default:
                break;
        }
    }

    private void saveColors(final List<YMKPrimitiveData.ColorPrimitive> colorPrimitiveList) {
        // A copy is stored, and in the both case highlight and contour receive that same list
        // object.
        final List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>(colorPrimitiveList);
        saveMakeupState(intentSkuPending.getSkuMetadata());
        final DataEditCenter.PatternItem contourItem = getContourItem();
        final DataEditCenter.PatternItem highlightItem = getHighlightItem();
        final ItemSubType subType = getCurrentSubType(intentSkuPending);
        switch (subType) {
            case CONTOUR:
                contourItem.setColors(colors);
                break;
            case HIGHLIGHT:
                highlightItem.setColors(colors);
                break;
            default:
                highlightItem.setColors(colors);
                contourItem.setColors(colors);
                break;
        }
    }

    /**
     * Replaces the item(s) for the sub type with new PatternItems carrying the given metadata and
     * the old pattern, palette, colors, position and style. The last two constructor arguments are
     * 0 and the first brand color index for single types; for the pair they are 0 and the first
     * index for highlight and 1 and the second for contour.
     */
    private SavingResult saveMakeupState(SkuMetadata skuMetadata) {
        final DataEditCenter.PatternItem contourItem = getContourItem();
        final DataEditCenter.PatternItem highlightItem = getHighlightItem();
        // With no unit palette, the panel's own sub type is used.
        final ItemSubType subType = (intentSkuPending.getPalette() == SkuUnit.Palette.EMPTY ?
                getItemSubType() : getCurrentSubType(intentSkuPending));
        final List<Integer> paletteColorIndexes = intentSkuPending.getBrandPalette().getColorIndexList();
        switch (subType) {
            case CONTOUR:
                DataEditCenter.PatternItem newPatternItem = new DataEditCenter.PatternItem(skuMetadata, contourItem.getPatternGuid(),
                        contourItem.getPaletteGuid(),
                        contourItem.getColors(),
                        contourItem.getX(),
                        contourItem.getStyle(),
                        0,
                        CollectionUtils.isEmpty(paletteColorIndexes) ? 0 : paletteColorIndexes.get(0)
                );
                getEditSession().setContourItem(newPatternItem);
                break;
            case HIGHLIGHT:
                DataEditCenter.PatternItem newPatternItem1 = new DataEditCenter.PatternItem(skuMetadata, highlightItem.getPatternGuid(),
                        highlightItem.getPaletteGuid(),
                        highlightItem.getColors(),
                        highlightItem.getX(),
                        highlightItem.getStyle(),
                        0,
                        CollectionUtils.isEmpty(paletteColorIndexes) ? 0 : paletteColorIndexes.get(0)
                );
                getEditSession().setHighlightItem(newPatternItem1);
                break;
            case HIGHLIGHT_CONTOUR:
                // A pair needs two color indexes, so exactly one index leaves the items unchanged.
                // Example: indexes [2, 5] give highlight 2 and contour 5; no indexes give 0 and 1.
                if (!CollectionUtils.isEmpty(paletteColorIndexes) && paletteColorIndexes.size() < 2) {
                    Log.error(TAG, "saveMakeupState paletteColorIndexes size is wrong");
                    return SavingResult.UNCHANGED;
                }
                final DataEditCenter.PatternItem newHighlightItem = new DataEditCenter.PatternItem(skuMetadata, highlightItem.getPatternGuid(),
                        highlightItem.getPaletteGuid(),
                        highlightItem.getColors(),
                        highlightItem.getX(),
                        highlightItem.getStyle(),
                        0,
                        CollectionUtils.isEmpty(paletteColorIndexes) ? 0 : paletteColorIndexes.get(0)
                );
                final DataEditCenter.PatternItem newContourItem = new DataEditCenter.PatternItem(skuMetadata, contourItem.getPatternGuid(), contourItem
                        .getPaletteGuid(),
                        contourItem.getColors(),
                        contourItem.getX(),
                        contourItem.getStyle(), 1, CollectionUtils.isEmpty(paletteColorIndexes) ? 1 : paletteColorIndexes.get(1)
                );


                // Both items are replaced, so earlier references to them are stale after this.
                getEditSession().setContourItem(newContourItem);
                getEditSession().setHighlightItem(newHighlightItem);
                break;
            default:
                break;
        }
        return SavingResult.MODIFIED;
    }

    public static ItemSubType getSubTypeForPattern(final String patternGuid) {
        ItemSubType itemSubType = ItemSubType.HIGHLIGHT_CONTOUR;
        final List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(
                patternGuid);
        // The first mask of the pattern decides: HIGHLIGHT or CONTOUR as shown, and anything else,
        // including no masks, gives HIGHLIGHT_CONTOUR.
        final YMKPrimitiveData.Mask.Position pos = !masks.isEmpty() ? masks.get(0).getPosition() : YMKPrimitiveData.Mask.Position.NONE;
        switch (pos) {
            case HIGHLIGHT:
                itemSubType = ItemSubType.HIGHLIGHT;
                break;
            case CONTOUR:
                itemSubType = ItemSubType.CONTOUR;
                break;
            default:
                break;
        }
        return itemSubType;
    }

    /**
     * A brand palette with at least two colors and either no color index list or at least two
     * indexes edits both; otherwise the pattern's mask decides. Example: two colors with indexes
     * [4] use the pattern.
     */
    public static ItemSubType getCurrentSubType(final SkuUnit panZoom) {
        ItemSubType subType = ItemSubType.HIGHLIGHT_CONTOUR;
        final List<Integer> paletteColorIndexes = panZoom.getBrandPalette().getColorIndexList();
        final int colorCount = ((PalettePrimitive) panZoom.getBrandPalette().getData()).getColorCount();
        if ((!CollectionUtils.isEmpty(paletteColorIndexes) && paletteColorIndexes.size() < 2)
                || colorCount < 2) {
            subType = getSubTypeForPattern(panZoom.getPattern().getGuid());
        }
        return subType;
    }

    private DataEditCenter.PatternItem getCurrentItem() {
        // Contour unless getItemSubType returns CONTOUR is overridden; as declared here it returns
        // the contour item.
        return getItemSubType() == ItemSubType.CONTOUR ? getContourItem() : getHighlightItem();
    }

    /**
     * A missing item is created and stored in the session, so callers get a non-null item and
     * later calls return the same object.
     */
    private DataEditCenter.PatternItem getContourItem() {
        final DataEditCenter editCenter = getEditSession();
        DataEditCenter.PatternItem item = editCenter.getContourItem();
        if (item == null) {
            item = new DataEditCenter.PatternItem();
            editCenter.setContourItem(item);
        }
        return item;
    }

    /**
     * Same lazy creation for the highlight item.
     */
    private DataEditCenter.PatternItem getHighlightItem() {
        final DataEditCenter editCenter = getEditSession();
        DataEditCenter.PatternItem item = editCenter.getHighlightItem();
        if (item == null) {
            item = new DataEditCenter.PatternItem();
            editCenter.setHighlightItem(item);
        }
        return item;
    }

    /**
     * Ordinals serve as flipper child indexes and tab positions.
     */
    enum Category {
        PATTERN,
        COLOR,
    }

    private void showDetectView() {
        // Shown only when both the fragment and activity permission checks pass.
        if (!PermissionChecker.allOf(PermissionChecker.forFragment(this), PermissionChecker.forActivity(getActivity())).pass()) {
            return;
        }
        final View view = findChildView(R.id.faceContourDetectView);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(ViewAnimationUtils.fadeIn(150L));
        // Fades out after 1500 ms; showDetectHint waits for that before the recommend hint.
        Globals.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.startAnimation(ViewAnimationUtils.fadeOut(150L));
                view.setVisibility(View.INVISIBLE);
            }
        }, 1500L);
    }
}
