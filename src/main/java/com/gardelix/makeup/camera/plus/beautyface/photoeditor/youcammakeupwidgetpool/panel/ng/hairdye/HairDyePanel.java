/*
 * Runs the hair-dye panel of the photo editor: the user picks a single-colour palette, a
 * two-colour palette or an entry of a SKU set, and the panel turns that choice plus the colour and
 * shine seek bars into a colour item in the edit session and submits a stylist task to render it.
 * SKU-set mode is active when the SKU guid is "SKU_SET_SKU_ID" (see isHairCamMode); otherwise
 * palette mode uses either the palette grid or the two-colour picker, depending on the category
 * toggle. A palette choice flows through applyPalette, applyCurrentPalette,
 * applyPaletteWithStylist, updateColorModel and startApplyTask. When Stylist reports that
 * hair-mask detection is needed, applyEffect detects the mask first and re-enters the apply path
 * from its callbacks. State shared across these paths includes skuUnit, the category cycle,
 * savedSession, the preset-colour set and the session colour item; onImageStateChanged re-syncs
 * all of it after restored states.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.AppSchedulers;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKFeatureRoomOperationEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSavingPageEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.config.AppConfig;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSet;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetEntry;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.HairDyeState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist.StylistTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SkuSetProductItemInfoUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.UnitFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ViewOptions;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel.SkuEventListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuSetUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.SkuSetPatternStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye2.HairDyeSkuSetAdapter;
import com.pf.common.checks.Checks;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.rx.RxRunnables;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.AsyncListLoader;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;
import com.pf.ymk.model.YMKPrimitiveData.PatternPrimitive;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import w.dialogs.BusyIndicatorDialog;

/**
 * Palette mode and SKU-set mode share this class. Most handlers test isHairCamMode when they run
 * rather than when they are registered, so after a SKU change the same listener takes the other
 * branch. Palette mode shows single-colour palettes in colorGridView or two-colour palettes in
 * perfectStyleUnit. SKU-set mode shows set entries in multiColorGridView.
 */
public class HairDyePanel extends EditingSessionPanel {
    private static final String TAG = "HairDyePanel";
    /**
     * Built in onResumeCleanup, and given its SKU-set unit in saveToLookIfNeeded. Almost every
     * method dereferences it, so it must exist before the grids are initialised or anything is
     * applied.
     */
    SkuUnit skuUnit;
    // for SkuSetUnit
    SkuSetProductItemInfoUnit productItemInfoUnit;
    private View paletteCategoryView;
    private TextView paletteCategoryText;
    /**
     * Colour-intensity bar. Its progress feeds buildSessionItem and the Stylist. It starts at the
     * session intensity, or 50 when the session has none.
     */
    private SeekBarUnit colorIntensityBar;
    /**
     * Shine bar. It pairs with colorIntensityBar and is read the same way; it starts from the
     * first shine intensity in the session, or 50.
     */
    private SeekBarUnit shineSeekBar;
    private View editButton;
    private Animation tryFineTuneAnimation;
    private RecyclerView colorGridView;
    private HairDyePaletteAdapter paletteAdapter;
    private RecyclerView multiColorGridView;
    private HairDyeSkuSetAdapter multiColorAdapter;
    /**
     * Initialised from whether the session had a palette guid, and forced to true after every
     * palette load. While true, choosing a real palette first loads its stored intensities into
     * the seek bars before rendering.
     */
    private boolean titleEmpty;
    /**
     * Set by selectSkuSetItem and onReset. The next applyColorItem in SKU-set mode then re-stores
     * the pattern and rebinds the picker's data edit center exactly once, and clears the flag.
     */
    private boolean colorsChanged;
    private ColorPickerUnit colorPickerUnit;
    /**
     * Endless iterator over the two categories. currentCategory takes its first value, ONE_COLOR,
     * so the iterator's next value is the other category; cycleCategory keeps that true after a
     * direct assignment.
     */
    private final Iterator<PaletteCategory> categoryCycle = Iterables.cycle(PaletteCategory.ONE_COLOR, PaletteCategory.TWO_COLORS).iterator();
    private PaletteCategory currentCategory = categoryCycle.next();
    /**
     * Opens the manual fine-tune dialog. It logs the operation, prepares the hair mask, hides the
     * edit button and disables the editor bars, all of which fineTuneDismissListener later
     * restores.
     */
    private final View.OnClickListener fineTuneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKSavingPageEvent(YMKSavingPageEvent.Operation.FINE_TUNE).send();
            new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.FINETUNE).send();
            // Mask preparation is fire-and-forget: success is ignored and only errors go to the
            // shared error consumer, so the dialog opens without waiting for it.
            VenusHelper.getInstance().prepareHairMask().subscribe(Functions.emptyConsumer(), RxSchedulers.ERROR_CONSUMER);
            hideEditButton();
            getPanelHost().setToolbarVisibility(View.INVISIBLE);
            getPanelHost().setToolbarEnabled(false);
            fineTuneView = new HairDyeFineTuneDialog(
                getActivity(),
                R.layout.unit_hair_dye_fine_tune_view,
                getDataEditCenter().getColorItem(),
                new HairDyeFineTuneDialog.ApplyCallback() {
                    @Override
                    public void onComplete() {
                        // Confirming the dialog renders a manual hair-dye apply with a busy
                        // indicator. The task receives a new DataEditCenter constructed from the
                        // current one rather than the live object.
                        BeautifierTaskInfo beautifierTaskInfo = BeautifierTaskInfo.builder().applyMakeup().applyHairDye().manualApply().build();
                        StylistTask task = new StylistTask.StylistTaskBuilder(new DataEditCenter(getDataEditCenter()), beautifierTaskInfo)
                            .setRenderCallback(Stylist.getInstance().renderCallback)
                            .setShowBusy(true)
                            .setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                            .build();

                        applyStylist(task);
                    }
                }
            );

            // The listener is attached before show so that dismissing the dialog clears
            // fineTuneView and puts the button and bars back.
            fineTuneView.setOnDismissListener(fineTuneDismissListener);
            fineTuneView.show();
        }
    };
    private HairDyeFineTuneDialog fineTuneView;
    private final DialogInterface.OnDismissListener fineTuneDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // The restore runs only while the activity passes the permission check. Otherwise
            // fineTuneView stays non-null, and onCloseRequested keeps treating the dialog as open.
            if (PermissionChecker.forActivity(getActivity()).pass()) {
                fineTuneView = null;

                showEditButton();
                getPanelHost().restoreToolbar();
                getPanelHost().setToolbarEnabled(true);
            }
        }
    };
    /**
     * Two-colour palette picker, built in initPerfectStyleUnit. It is populated through
     * setPalettes only in two-colour mode and hidden whenever palettes or SKU sets are reloaded.
     */
    private HairDyePanel2 perfectStyleUnit;
    /**
     * Holds the busy session opened by applyEffect, so that the detection callbacks
     * (onApplyNormalDone, onApplySkuSetDone or either error consumer) can close it later.
     */
    private final BusySession.BusySessionHolder loadingDialog = new BusySession.BusySessionHolder();
    private final SkuEventListener skuPanelListener = new HairDyeSkuPanelBinding(this);
    /** The editor's bars seen from this panel, plus the per-palette preset-colour choices. */
    private final class PanelHost {
        void setToolbarVisibility(int visibility) {
            getEditActivity().setBarsVisibility(visibility);
        }

        void setToolbarEnabled(boolean enabled) {
            getEditActivity().setEditingEnabled(enabled);
        }

        void restoreToolbar() {
            getEditActivity().restoreBars();
        }

        boolean isUsePresetColors(String paletteGuid) {
            return HairDyePanel.this.isUsePresetColors(paletteGuid);
        }

        void setUsePresetColors(String paletteGuid, boolean usePresetColors) {
            HairDyePanel.this.setUsePresetColors(paletteGuid, usePresetColors);
        }
    }

    private final PanelHost panelHost = new PanelHost();

    private PanelHost getPanelHost() {
        return panelHost;
    }

    /**
     * Delegates to the base panel's SKU action. The emitted boolean reaches applyTemplate as
     * isSameSession.
     */
    private Single<Boolean> loadSkuUnit(SkuUnit sku) {
        return applySkuPanelAction(sku);
    }

    private void showProductInfo() {
        applySkuAfterState(skuUnit);
    }

    private void onApplyCancelled() {
        onTaskCancelled();
    }

    private void onStylistApplied(BeautifierTaskInfo info) {
        commitBeautifierTask(info);
    }

    /** Shows the product info of the SKU's selected item. */
    private void applyIfNeededForSku(SkuUnit sku) {
        applySkuAfterState(sku);
    }

    /**
     * Snapshot of the session colour item, taken by setupNewColorPicker when a look with a guid is
     * applied to a multi-colour SKU. updateColorModel reuses it instead of building a new item
     * while palette and colours still match.
     */
    DataEditCenter.ColorItem savedSession;
    /** Palette guids of two-colour palettes switched to their preset colours. */
    private final java.util.Set<String> presetColorPalettes = new java.util.HashSet<>();

    private boolean isUsePresetColors(String paletteGuid) {
        return presetColorPalettes.contains(paletteGuid);
    }

    /**
     * Membership in presetColorPalettes is the flag itself. Adding a present guid or removing an
     * absent one changes nothing, so repeated calls are harmless.
     */
    private void setUsePresetColors(String paletteGuid, boolean usePresetColors) {
        if (usePresetColors) {
            presetColorPalettes.add(paletteGuid);
        } else {
            presetColorPalettes.remove(paletteGuid);
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    /**
     * True only for the sentinel SKU guid. A null unit or null metadata counts as palette mode,
     * which lets this be called before skuUnit is built.
     */
    protected boolean isHairCamMode() {
        return this.skuUnit != null && this.skuUnit.getSkuMetadata() != null && "SKU_SET_SKU_ID".equals(this.skuUnit.getSkuMetadata().getSkuGuid());
    }

    private void setupNewColorPicker() {
        this.savedSession = this.getDataEditCenter().getColorItem();
    }

    /**
     * A forced apply, or the lack of a snapshot, always counts as different. Otherwise both the
     * selected palette guid and the two-colour picker's current colours must equal the snapshot
     * for the saved item to be reused.
     */
    private boolean isSameAsSaved(boolean forceApply) {
        if (forceApply || this.savedSession == null) {
            return false;
        }

        return this.skuUnit.getSelectedPalette().getGuid().equals(this.savedSession.getPaletteGuid()) &&
            this.perfectStyleUnit.getSelection().getColors().equals(this.savedSession.getColors());
    }

    /**
     * In SKU-set mode, copies the selected entry's current pattern into SkuSetPatternStore, where
     * buildEditCenter later looks it up by set guid. Nothing is stored when the entry has no
     * current pattern.
     */
    private void setupColorPickerButton() {
        if (this.isHairCamMode()) {
            SkuSetSupportedPattern currentFlow = this.skuUnit.getSkuSetUnit().getSelectedItem().getCurrentPattern();
            if (currentFlow != null) {
                SkuSetSupportedPattern evenNewerFlow = new SkuSetSupportedPattern.Builder(currentFlow).build();
                SkuSetPatternStore.getInstance().put(evenNewerFlow);
            }
        }
    }

    /**
     * Pushes a session colour item into the colour picker. In SKU-set mode the picker is enabled
     * only when the item names palette guids. In palette mode the colours are loaded with the
     * item's float intensity cast to int on the first colour, so 62.7 becomes 62; with no colours
     * the controls are disabled.
     */
    private void applyColorItem(DataEditCenter.ColorItem colorItem) {
        if (this.isHairCamMode()) {
            if (this.colorsChanged) {
                this.setupColorPickerButton();
                this.colorPickerUnit.setDataEditCenter(this.getDataEditCenter());
                this.colorsChanged = false;
            }

            this.colorPickerUnit.setEnabled(!CollectionUtils.isEmpty(colorItem.getPaletteGuids()));
        } else {
            if (CollectionUtils.isEmpty(colorItem.getColors())) {
                this.colorPickerUnit.setControlsEnabled(false);
            } else {
                List<ColorPrimitive> colorPrimitives = colorItem.getColors();
                colorPrimitives.get(0).setIntensity((int) colorItem.getIntensity());
                this.colorPickerUnit.setColors(colorPrimitives);
                this.colorPickerUnit.setControlsEnabled(true);
            }
        }
    }

    /**
     * Builds the SKU-set colour item from the selected entry's current pattern and both seek bars.
     * For SkuSetItem.NONE it keeps NO_SKU_METADATA, an empty pattern id, no colours and zero ombre
     * values. The shine and colour intensity lists hold one value per pattern colour, copied from
     * the colours themselves.
     */
    private DataEditCenter.ColorItem buildSessionItem() {
        int colorIntensity = this.colorIntensityBar.getProgress();
        int shineIntensity = this.shineSeekBar.getProgress();
        SkuSetUnit.SkuSetItem skuSetPackageItem = this.skuUnit.getSkuSetUnit().getSelectedItem();
        List<ColorPrimitive> origColors = Collections.emptyList();
        SkuMetadata metadata = SkuManager2.NO_SKU_METADATA;
        String patternId = "";
        float ombreRange = 0;
        float ombreLineOffset = 0;
        List<String> paletteGuids = new ArrayList<>();
        if (skuSetPackageItem != SkuSetUnit.SkuSetItem.NONE) {
            SkuSetSupportedPattern pattern = skuSetPackageItem.getCurrentPattern();
            origColors = SkuSetUnit.getColors(pattern);
            metadata = SkuSetUnit.getMetadata(skuSetPackageItem);
            paletteGuids = SkuSetUnit.SkuSetItem.getPaletteGuids(pattern);

            if (pattern != null) {
                patternId = pattern.getPatternGuid();
                String ombreRangeText = (String) pattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                // Absent ombre metadata is read as "0". Present text must be numeric, or
                // Float.valueOf throws NumberFormatException and the build fails.
                ombreRange = Float.valueOf(ombreRangeText == null ? "0" : ombreRangeText);
                String ombreLineOffsetText = (String) pattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                ombreLineOffset = Float.valueOf(ombreLineOffsetText == null ? "0" : ombreLineOffsetText);
            }
        }
        DataEditCenter.DataEditor editor = new DataEditCenter.DataEditor(
            metadata,
            patternId,
            "",
            null,
            origColors,
            colorIntensity
        );
        // This runs even when the entry is NONE, so the NONE entry must still return a SkuSet from
        // getSkuSet.
        editor.setSkuSetGuid(skuSetPackageItem.getSkuSet().getGuid());

        DataEditCenter.ColorItem newSession = new DataEditCenter.ColorItem(editor, shineIntensity);
        newSession.setOmbreRange(ombreRange);
        newSession.setOmbreLineOffset(ombreLineOffset);
        newSession.setPaletteGuids(paletteGuids);
        List<Integer> shineIntensities = FluentIterable.from(origColors)
            .transform(c -> Checks.checkNotNull(c).getShineIntensity())
            .toList();
        newSession.setShineIntensities(shineIntensities);
        List<Integer> colorIntensities = FluentIterable.from(origColors)
            .transform(c -> Checks.checkNotNull(c).getIntensity())
            .toList();
        newSession.setColorIntensities(colorIntensities);
        return newSession;
    }
    /**
     * Builds the palette-mode item. For a real palette in two-colour mode, the colours come from
     * perfectStyleUnit and fillColorItem fills the lists from the database. Otherwise the
     * palette's stored colours are used and each list holds the single seek-bar value, e.g. colour
     * 70 and shine 40 give [70] and [40]. An empty palette guid maps to NO_SKU_METADATA.
     */
    private DataEditCenter.ColorItem buildSessionItem(boolean currentColorItem) {
        int colorIntensity = this.colorIntensityBar.getProgress();
        int shineIntensity = this.shineSeekBar.getProgress();
        YMKPrimitiveData.PalettePrimitive palettePrimitive = (YMKPrimitiveData.PalettePrimitive) skuUnit.getSelectedPalette().getPrimitive();
        boolean isMultiSkuGuid = isTwoColorMode() && !isEmptyText(palettePrimitive.getGuid());
        List<ColorPrimitive> origColors;
        if (isMultiSkuGuid) {
            origColors = perfectStyleUnit.getSelection().getColors();
        } else {
            origColors = PanelDataCenter.getColors(palettePrimitive);
        }

        SkuMetadata metadata;
        if (isEmptyText(palettePrimitive.getGuid())) {
            metadata = SkuManager2.NO_SKU_METADATA;
        } else {
            // The SKU guid is derived from the palette guid and looked up together with that same
            // SKU's white-list flag.
            metadata = SkuManager2.getInstance().getMetadata(SkuTemplateUtils.skuGuidOf(palettePrimitive.getGuid()), SkuUnit.isSkuInWhiteList(SkuTemplateUtils.skuGuidOf(palettePrimitive.getGuid())));
        }
        DataEditCenter.DataEditor newEditor = new DataEditCenter.DataEditor(
            metadata,
            ((PatternPrimitive) skuUnit.getSelectedPattern().getPrimitive()).getGuid(),
            palettePrimitive.getGuid(),
            null,
            origColors,
            colorIntensity
        );

        DataEditCenter.ColorItem newSession = new DataEditCenter.ColorItem(newEditor, shineIntensity);

        if (!isMultiSkuGuid) {
            List<Integer> shineIntensities = Collections.singletonList(shineIntensity);
            newSession.setShineIntensities(shineIntensities);
            List<Integer> colorIntensites = Collections.singletonList(colorIntensity);
            newSession.setColorIntensities(colorIntensites);
        } else {
            // currentColorItem becomes the item's usePresetColors flag inside fillColorItem.
            fillColorItem(newSession, currentColorItem);
        }

        return newSession;
    }

    /**
     * Runs the SKU panel action first; its boolean then decides whether the shown palettes or SKU
     * sets must be applied again.
     */
    @Override
    protected Completable applyTemplate(TemplateItem item) {
        return loadSkuUnit(skuUnit)
            .flatMapCompletable(result -> applyTemplate(item, result));
    }

    /**
     * Rebuilds the palette grid, the multi-colour grid and the category toggle on every template.
     * Multi-colour SKUs and templates without a look guid get palettes; all others get SKU sets.
     * The picker is keyed by the set guid in SKU-set mode and by the SKU guid otherwise.
     */
    private CompletableSource applyTemplate(TemplateItem item, Boolean isSameSession) throws Exception {
        colorPickerUnit.setSkuId(isHairCamMode() ?
            skuUnit.getSkuSetUnit().getSelectedItem().getSkuSet().getGuid() :
            skuUnit.getSkuMetadata().getSkuGuid());
        initPaletteGrid();
        initMultiColorGrid();
        initPaletteCategory();

        // With a saved palette, the toggle follows that palette's colour count; without one,
        // multi-colour SKUs open on the two-colour category.
        if (skuUnit.supportsMultiColor()) {
            if (!TextUtils.isEmpty(getSavedPaletteGuid())) {
                selectCurrentCategory();
            } else {
                showPaletteCategory(PaletteCategory.TWO_COLORS);
            }
        }

        // The snapshot is taken only for looks on multi-colour SKUs, the only case isSameAsSaved
        // compares against.
        if (skuUnit.supportsMultiColor() && !TextUtils.isEmpty(item.getLookGuid())) {
            setupNewColorPicker();
        }

        updateCategoryVisibility(skuUnit.supportsMultiColor());
        if (skuUnit.supportsMultiColor() || TextUtils.isEmpty(item.getLookGuid())) {
            setupPalettes(isSameSession);
            applyIfNeededForSku(skuUnit);
        } else {
            showSkuSets(isSameSession);
        }

        // Completes at once. The palette or SKU-set loads started above finish later under their
        // own busy sessions.
        return Completable.complete();
    }

    @Override
    public void onPanelExit() {
        // Hair dye stays active in the renderer only if the session still holds a colour item.
        // Otherwise VenusHelper is told to skip it and the state is marked inactive before the
        // base exit runs.
        if (getEditSession().getColorItem() != null) {
            VenusHelper.getInstance().setSkipHairDye(false);
            HairDyeState.setActive(true);
        } else {
            VenusHelper.getInstance().setSkipHairDye(true);
            HairDyeState.setActive(false);
        }
        super.onPanelExit();
    }

    @Override
    public void onItemChanged(SkuUnit skuUnit, int position) {
        super.onItemChanged(skuUnit, position);

        // Position 0 is handled as the no-colour entry: the edit button and product info are
        // hidden and the task is cancelled. Any other position refreshes the button, then chooses
        // between set product info and SKU info by mode.
        if (position != 0) {
            updateEditButtonVisibility();
            shouldShowTopBar();
        } else {
            editButton.setVisibility(View.INVISIBLE);

            if (productItemInfoUnit != null) {
                productItemInfoUnit.hide();
            }

            onTaskCancelled();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_hair_dye, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The base class must create the views first. setupButtons needs the seek bars that
        // initViews creates, so these calls cannot be swapped.
        super.onActivityCreated(savedInstanceState);
        initViews();
        setupButtons();
    }

    private void setupButtons() {
        // The compare handler is created once and shared by the presenter's onCompareStart and
        // onCompareEnd.
        ColorPickerUnit.CompareHandler editCompareHandler = new ColorPickerUnit.CompareHandler(this);

        // The presenter's callbacks branch on isHairCamMode. In palette mode they edit the
        // selected grid palette and save its colours through PanelDataCenter. In SKU-set mode they
        // edit the set's stored pattern, re-save its palettes and can upload the set.
        colorPickerUnit = ColorPickerUnit.create(this, new ColorPickerPresenter<ColorPrimitive>() {
            @Override
            public void onColorsChanged(List<ColorPrimitive> newColors) {
                if (!isHairCamMode()) {
                    // Each palette-mode colour edit re-renders at once with a busy indicator, but
                    // the task is not marked manual.
                    applyCurrentPalette(true, false);
                }
            }

            @Override
            public Completable onApply() {
                if (isHairCamMode()) {
                    return Completable.complete();
                }

                // The selected grid item must be a ColorAdapter.ColorItem. Its palette is marked
                // applied under its SKU guid and id before the colours are saved.
                SkuUnit.Palette palette = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette();
                ColorPickerHelper.getInstance().markApplied(palette.getSkuGuid(), palette.getId());

                return applyColorChange();
            }

            @Override
            public void onOpen() {
                // In SKU-set mode, opening the picker marks the set modified, renders with busy
                // and manual flags, writes the session colours into every palette of the set,
                // refreshes the grid and rewrites the stored pattern. In palette mode it only
                // seeds the colour store when the palette has no entry yet.
                if (isHairCamMode()) {
                    ColorPickerHelper.getInstance().markModified(skuUnit.getExtraUnit().getSelectedItem().getSkuSet().getGuid());
                    applyIfNeeded(true, false, false);
                    loadColorItems()
                        .subscribeOn(AppSchedulers.DATABASE)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(RxRunnables.onComplete(() -> refreshSkuSetAdapter()));
                    updateSkuSetPattern();
                } else {
                    updateSkuSetColors();
                }
            }

            private void refreshSkuSetAdapter() {
                if (multiColorAdapter != null) {
                    multiColorAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onEdited() {
                if (isHairCamMode()) {
                    if (multiColorAdapter != null) {
                        multiColorAdapter.notifyDataSetChanged();
                    }
                } else {
                    paletteAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onReset() {
                if (isHairCamMode()) {
                    // Raising colorsChanged makes the applyColorItem call below re-store the
                    // pattern and rebind the picker before enabling it.
                    colorsChanged = true;
                    BusySession session = newBusySession();
                    // In this mode buildEditCenter works on the live data edit center and already
                    // sets the item when a stored pattern exists; setting it again covers the case
                    // where the store has none.
                    DataEditCenter.ColorItem newSession = buildEditCenter().getColorItem();
                    getDataEditCenter().setColorItem(newSession);
                    applyColorItem(newSession);
                    updateSkuSetPattern();

                    ColorPickerHelper
                        .getInstance()
                        .clearModified(skuUnit.getExtraUnit().getSelectedItem().getSkuSet().getGuid());

                    // Clears the modified mark, then re-saves every palette of the set. The busy
                    // session closes after success or failure, and the grid refreshes only on
                    // success.
                    addDisposable(loadColorItems()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(this::onResetComplete, this::logResetError));
                } else {
                    DataEditCenter dataEditCenter = buildEditCenter();
                    DataEditCenter.ColorItem newSession = dataEditCenter.getColorItem();

                    List<ColorPrimitive> colorPrimitive = newSession.getColors();
                    // Returns before any busy session opens when the rebuilt item has no colours,
                    // so nothing is marked reset or saved.
                    if (CollectionUtils.isEmpty(colorPrimitive)) {
                        return;
                    }

                    applyColorItem(newSession);

                    BusySession session = newBusySession();
                    ColorPickerHelper.getInstance().markReset(newSession.getSkuMetadata().getSkuGuid(), newSession.getPaletteGuid());

                    // After the save succeeds, the reset colours are replayed through
                    // onColorsChanged, which re-renders in palette mode.
                    addDisposable(applyColorChange().observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(() -> saveColors(colorPrimitive), this::logResetFailure));
                }
            }

            private void onResetComplete() throws Exception {
                applyIfNeeded(true, false, false);
                if (multiColorAdapter != null) {
                    multiColorAdapter.notifyDataSetChanged();
                }
            }

            private void saveColors(List<ColorPrimitive> colorPrimitive) throws Exception {
                onColorsChanged(colorPrimitive);
            }

            private void logResetFailure(Throwable throwable) throws Exception {
                Log.error(TAG, "[onReset] failed.", throwable);
            }

            private void logResetError(Throwable throwable) throws Exception {
                Log.error(TAG, "[onReset] failed.", throwable);
            }

            // Opens the camera on its hair tab with the session and buffer kept. SKU-set mode
            // passes the hair-cam set guids from the feature flags. Palette mode passes the SKU
            // guid, and the selected palette guid as both item and palette guid.
            @Override
            public void onOpenCamera() {
                if (isHairCamMode()) {
                    ArrayList<String> skuGuids = new ArrayList<String>();
                    skuGuids.addAll(FeatureFlags2.Feature.getHairCamSkuSetGuids());
                    startActivity(new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putStringArrayListExtra("SkuSetGuids", skuGuids)
                        .putExtra("HairCamTab", true)
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
                } else {
                    YMKPrimitiveData.PalettePrimitive data = (YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem())
                        .getPalette().getPrimitive();
                    startActivity(new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuUnit.getSkuMetadata().getSkuGuid())
                        .putExtra("SkuItemGuid", data.getGuid())
                        .putExtra("PaletteGuid", data.getGuid())
                        .putExtra("HairCamTab", true)
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
                }
            }

            @Override
            public void onCompareStart() {
                // Shows whatever buildEditCenter returns: the live data edit center in SKU-set
                // mode, a modified copy otherwise.
                editCompareHandler.show(colorPickerUnit, buildEditCenter());
            }

            @Override
            public void onCompareEnd() {
                editCompareHandler.hide(colorPickerUnit);
            }

            @Override
            public Completable uploadSkuSet() {
                // Uploading applies only to SKU sets; palette mode completes without any request.
                if (!isHairCamMode()) {
                    return Completable.complete();
                }

                final SkuSet skuSet = skuUnit.getSkuSetUnit().getSelectedItem().getSkuSet();
                final SkuSet.SkuSetInfo skuSetValueObject = skuSet.getInfo();

                // Loads the set entries, switches to the main thread to build and send the JSON
                // request, and clears the set's modified mark once a response arrives. A failed
                // request leaves the mark in place.
                return skuUnit
                    .getSkuSetUnit()
                    .getSelectedItem()
                    .loadEntries()
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(collection -> buildUploadSingle(skuSet, skuSetValueObject, collection))
                    .flatMapCompletable(response -> {
                        Log.debug(TAG, "Upload sku set: " + ((BaseResponse) response).getMessage());
                        ColorPickerHelper
                            .getInstance()
                            .clearModified(skuSet.getGuid());
                        return Completable.complete();
                    });
            }

            // Each entry becomes one SKU item of SKU guid and palette guid. Each supported pattern
            // becomes its guid, thumbnail, ombre range and line offset parsed with Float.valueOf,
            // and colour references, so both ombre fields must hold numeric text.
            private SingleSource buildUploadSingle(SkuSet skuSet, SkuSet.SkuSetInfo skuSetValueObject, Collection skuItems) throws Exception {
                List<SkuSetListResponse.SkuItem> skuSetSupportedPatterns = new ArrayList<>();
                for (SkuSetEntry supportedPattern : (Collection<SkuSetEntry>) skuItems) {
                    skuSetSupportedPatterns.add(new SkuSetListResponse.SkuItem(supportedPattern.getSkuGuid(), supportedPattern.getPaletteGuid()));
                }

                List<SkuSetListResponse.SupportedPattern> supportedPatterns = new ArrayList<>();
                for (SkuSetSupportedPattern supportedPattern : skuUnit.getSkuSetUnit().getSelectedItem().getSupportedPatterns()) {
                    SkuSetSupportedPattern.Metadata metaData = supportedPattern.getMetadata();
                    supportedPatterns.add(new SkuSetListResponse.SupportedPattern(supportedPattern.getPatternGuid(),
                        metaData.THUMBNAIL,
                        Float.valueOf(metaData.OMBRE_RANGE),
                        Float.valueOf(metaData.OMBRE_LINE_OFFSET),
                        supportedPattern.getColorReferences()));
                }

                SkuSetListResponse.SkuSet2 skuSet2Json = new SkuSetListResponse.SkuSet2(
                    skuSet.getGuid(), skuSet.getType(), skuSetValueObject.NAME, skuSetValueObject.THUMBNAIL,
                    skuSetValueObject.SHOPPING_URL, skuSet.getStartDate(), skuSet.getEndDate(), skuSet.getLastModified(), skuSet.getExtraInfo(),
                    skuSetSupportedPatterns, supportedPatterns);
                Log.debug(TAG, "Upload sku set: " + GsonBaseResponse.gson.toJson(skuSet2Json));
                // The serialised set is sent together with the name of the configured server type.
                NetworkRequests.ColorRequest request = new NetworkRequests.ColorRequest(
                    GsonBaseResponse.gson.toJson(skuSet2Json),
                    FeatureFlags2.Feature.getServerType().name());

                return request.fetch();
            }

            Completable applyColorChange() {
                // Moves the colour bar to the intensity of the picker's selected colour before
                // anything is saved.
                colorIntensityBar.setProgress(((ColorPrimitive) colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex())).getIntensity());

                // Copies the picker colours into the selected grid item only when the selection is
                // a valid position, and redraws just that item.
                if (paletteAdapter.isValidPosition(paletteAdapter.getSelectedPosition())) {
                    ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).setColors(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                // VenusHelper receives the palette data, and the same data is saved for the
                // current SKU guid and beauty mode; the save is what this method returns.
                VenusHelper.getInstance().setPalette((YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getData());
                return PanelDataCenter.savePaletteColors((YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getData(),
                    getDataEditCenter().getSkuGuid(), getBeautyMode());
            }

            Completable loadColorItems() {
                // Only SKU sets have entries to re-save; palette mode completes at once.
                if (isHairCamMode()) {
                    return skuUnit.getSkuSetUnit()
                        .getSelectedItem()
                        .loadEntries()
                        .flatMapCompletable(this::buildColorSaveCompletable);
                }

                return Completable.complete();
            }

            // For each entry, looks up its palette, replaces its colours with the session item's
            // colours when there are any, and saves it. Completable.merge runs all saves at once
            // and completes when every one has completed; an empty entry list completes
            // immediately.
            private CompletableSource buildColorSaveCompletable(Collection items) throws Exception {
                List<Completable> skuSetUpdates = new ArrayList<>();

                for (SkuSetEntry item : (Collection<SkuSetEntry>) items) {
                    YMKPrimitiveData.PalettePrimitive colorPalette = PanelDataCenter.getPalette(item.getPaletteGuid());

                    DataEditCenter.ColorItem newColorItem = getDataEditCenter().getColorItem();
                    if (newColorItem != null && !CollectionUtils.isEmpty(newColorItem.getColors())) {
                        colorPalette.setColors(newColorItem.getColors());
                    }

                    Completable result = PanelDataCenter.savePaletteColors(colorPalette, getDataEditCenter().getSkuGuid(), getBeautyMode());
                    skuSetUpdates.add(result);
                }
                return Completable.merge(skuSetUpdates);
            }

            // In SKU-set mode the live data edit center is returned, and its colour item is
            // replaced only when SkuSetPatternStore holds a pattern for the selected set's guid.
            // In palette mode a copy is made, and stored custom colours for the palette with no
            // pattern replace its colours, with the first colour's intensity as the item
            // intensity.
            DataEditCenter buildEditCenter() {
                if (isHairCamMode()) {
                    DataEditCenter centerCopy = getDataEditCenter();
                    int colorIntensity = colorIntensityBar.getProgress();
                    int shineIntensity = shineSeekBar.getProgress();
                    SkuSetUnit.SkuSetItem skuSetItem = skuUnit.getSkuSetUnit().getSelectedItem();

                    SkuSetSupportedPattern pattern = SkuSetPatternStore.getInstance().get(skuSetItem.getSkuSet().getGuid());

                    if (pattern != null) {
                        List<ColorPrimitive> colorPrimitives = SkuSetUnit.getColors(pattern);
                        SkuMetadata metadata = SkuSetUnit.getMetadata(skuSetItem);
                        List<String> paletteGuids = SkuSetUnit.SkuSetItem.getPaletteGuids(pattern);
                        final String patternId = pattern.getPatternGuid();
                        String ombreRangeText = (String) pattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                        float ombreRange = Float.valueOf(ombreRangeText == null ? "0" : ombreRangeText);
                        String ombreLineOffsetText = (String) pattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                        float ombreLineOffset = Float.valueOf(ombreLineOffsetText == null ? "0" : ombreLineOffsetText);

                        DataEditCenter.DataEditor editor = new DataEditCenter.DataEditor(metadata, patternId, "", null, colorPrimitives, colorIntensity);
                        editor.setSkuSetGuid(skuSetItem.getSkuSet().getGuid());

                        DataEditCenter.ColorItem newColorItem = new DataEditCenter.ColorItem(editor, shineIntensity);
                        newColorItem.setOmbreRange(ombreRange);
                        newColorItem.setOmbreLineOffset(ombreLineOffset);
                        newColorItem.setPaletteGuids(paletteGuids);
                        // Shine and colour intensities are read per colour, so both lists line up
                        // with colorPrimitives index by index.
                        List<Integer> shineIntensities = FluentIterable.from(colorPrimitives)
                            .transform(c -> secondaryValueOf(c))
                            .toList();
                        newColorItem.setShineIntensities(shineIntensities);
                        List<Integer> colorIntensities = FluentIterable.from(colorPrimitives)
                            .transform(c -> primaryValueOf(c))
                            .toList();
                        newColorItem.setColorIntensities(colorIntensities);
                        centerCopy.setColorItem(newColorItem);
                    }
                    return centerCopy;
                } else {
                    YMKPrimitiveData.PalettePrimitive cPalette = (YMKPrimitiveData.PalettePrimitive) ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem())
                        .getPalette().getPrimitive();
                    DataEditCenter centerCopy = new DataEditCenter(getDataEditCenter());
                    List<ColorPrimitive> colors = ColorPickerStore.getInstance().getColors(cPalette.getGuid(), PatternPrimitive.NONE.getGuid());
                    if (!CollectionUtils.isEmpty(colors)) {
                        DataEditCenter.ColorItem newColorItem = centerCopy.getColorItem();
                        newColorItem.setColors(colors);
                        newColorItem.setIntensity(colors.get(0).getIntensity());
                        centerCopy.setColorItem(newColorItem);
                    }
                    return centerCopy;
                }
            }

            private Integer primaryValueOf(ColorPrimitive c) {
                return Checks.checkNotNull(c).getIntensity();
            }

            private Integer secondaryValueOf(ColorPrimitive c) {
                return Checks.checkNotNull(c).getShineIntensity();
            }

            // Seeds ColorPickerStore for the session palette with no pattern, but only when no
            // entry exists. Every colour first gets the item's intensity cast to int, so 55.9 is
            // stored as 55.
            void updateSkuSetColors() {
                DataEditCenter.ColorItem item = getDataEditCenter().getColorItem();
                if (item == null) {
                    return;
                }

                DataEditCenter.ColorItem colorItem = getDataEditCenter().getColorItem();
                if (ColorPickerStore.getInstance().contains(item.getPaletteGuid(), PatternPrimitive.NONE.getGuid())) {
                    return;
                }

                List<ColorPrimitive> colorPrimitives = colorItem.getColors();
                for (ColorPrimitive colorPrimitive : colorPrimitives) {
                    colorPrimitive.setIntensity((int) colorItem.getIntensity());
                }

                ColorPickerStore.Entry query = new ColorPickerStore.Entry.Builder()
                    .setBeautyMode(getBeautyMode())
                    .setPaletteGuid(colorItem.getPaletteGuid())
                    .setPatternGuid(PatternPrimitive.NONE.getGuid())
                    .setColors(colorPrimitives)
                    .build();
                ColorPickerStore.getInstance().save(query);
            }

            // Rewrites the selected entry's current pattern from the session colour item and saves
            // it in the background. It stops early outside SKU-set mode, or when there is no
            // colour item, no entry, no current pattern or no colour references.
            private void updateSkuSetPattern() {
                if (!isHairCamMode()) {
                    return;
                }
                SkuSetUnit.SkuSetItem item = skuUnit.getSkuSetUnit().getSelectedItem();

                DataEditCenter.ColorItem colorItem = getDataEditCenter().getColorItem();
                if (colorItem == null) {
                    return;
                }

                if (item == SkuSetUnit.SkuSetItem.NONE) {
                    return;
                }

                List<Map<SkuSetSupportedPattern.ColorReferenceKeys, String>> colorReferences = new ArrayList<>();
                {
                    SkuSetSupportedPattern supportedPattern = item.getCurrentPattern();

                    if (supportedPattern == null) {
                        return;
                    }

                    List<SkuSetSupportedPattern.ColorReference> colorPaletteItems = supportedPattern.getColorReferences();
                    if (CollectionUtils.isEmpty(colorPaletteItems)) {
                        return;
                    }

                    // One reference per palette guid. It takes the palette colour index of the
                    // pattern reference at the same position, plus the colour and shine
                    // intensities at that position, so each of those lists needs at least as many
                    // entries as paletteGuids. Example: guids g1, g2 with colours [60, 40] and
                    // shine [30, 30] give {g1, 60, 30} and {g2, 40, 30}.
                    for (int i = 0; i < colorItem.getPaletteGuids().size(); i++) {
                        String colorGuid = (String) colorItem.getPaletteGuids().get(i);
                        Map<SkuSetSupportedPattern.ColorReferenceKeys, String> ref = new EnumMap<SkuSetSupportedPattern.ColorReferenceKeys, String>(SkuSetSupportedPattern.ColorReferenceKeys.class);
                        ref.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_guid, colorGuid);
                        ref.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_color_index, String.valueOf(colorPaletteItems.get(i).paletteColorIndex));
                        ref.put(SkuSetSupportedPattern.ColorReferenceKeys.color_intensity, String.valueOf(colorItem.getColorIntensities().get(i)));
                        ref.put(SkuSetSupportedPattern.ColorReferenceKeys.shine_intensity, String.valueOf(colorItem.getShineIntensities().get(i)));
                        colorReferences.add(ref);
                    }

                    // The ombre values and the references, serialised as a JSON array, are stored
                    // as metadata strings built from the old pattern's metadata.
                    SkuSetSupportedPattern newSupportedPattern = new SkuSetSupportedPattern.Builder(item.getSkuSet().getGuid()).setPatternGuid(supportedPattern.getPatternGuid()).setMetadata(PanelDataCenter.SkuSetPatterns.buildMetadata(supportedPattern,
                        String.valueOf(colorItem.getOmbreRange()),
                        String.valueOf(colorItem.getOmbreLineOffset()),
                        GsonBaseResponse.gson.toJson(colorReferences, ArrayList.class))).build();

                    // The rebuilt pattern becomes the entry's only supported pattern, so later
                    // reads of its current pattern see these values.
                    item.setSupportedPatterns(Collections.singletonList(newSupportedPattern));

                    PanelDataCenter.SkuSetPatterns
                        .save(newSupportedPattern)
                        .subscribe(RxRunnables.onComplete(this::logPatternUpdated));
                }
            }

            private void logPatternUpdated() {
                Log.debug(TAG, "updateSkuSetSupportedPattern success.");
            }
        });
        // Registers the shine and colour bars with the picker, the two bars the presenter's
        // callbacks read back.
        colorPickerUnit.setSeekBars(shineSeekBar, colorIntensityBar);
    }

    /*
     *  Initialization and reset.
     */
    private void initViews() {
        // Order matters: the seek bars from initTryFineTuneAnimation must exist before
        // onResumeCleanup builds skuUnit with them. skuUnit must exist before saveToLookIfNeeded
        // attaches its SKU-set unit. The edit button lookup and titleEmpty are set before any of
        // these.
        resetToolbarState();
        resetEditingState();
        initTryFineTuneAnimation();
        onResumeCleanup();
        initTryFineTuneAnimationDone();
        setupHelpButton();
        saveToLookIfNeeded();
        initPerfectStyleUnit();
    }

    private void shouldShowTopBar() {
        // SKU-set mode shows the set's product info and cancels the pending task. Palette mode
        // hides that info and shows the SKU's own info instead.
        if (isHairCamMode()) {
            if (this.productItemInfoUnit != null) {
                this.productItemInfoUnit.show();
            }

            onTaskCancelled();
        } else {
            if (this.productItemInfoUnit != null) {
                this.productItemInfoUnit.hide();
            }

            applyIfNeededForSku(skuUnit);
        }
    }

    /**
     * Does nothing before the fragment view exists. The info unit is reused for the same SKU set
     * and rebuilt for a different one.
     */
    protected void showSkuSetProductInfo(SkuSetUnit item) {
        if (getView() == null) {
            return;
        }
        if (this.productItemInfoUnit == null ||
            this.productItemInfoUnit.isDifferentSkuSet(item)) {
            this.productItemInfoUnit = new SkuSetProductItemInfoUnit(getActivity(), getBeautyMode(),
                getView(), item, true);
        }

        this.productItemInfoUnit.show();
    }

    private void saveToLookIfNeeded() {
        Log.debug(TAG, "initSkuSetUnit");
        // Builds the hair-dye SKU-set unit and starts its load under a busy session. The unit is
        // attached to skuUnit at once, before the load completes. Selecting a set in it reloads
        // the SKU-set grid.
        final BusySession session = newBusySession();
        SkuSetUnit unit = new SkuSetUnit.Builder(getActivity(), BeautyMode.HAIR_DYE)
            .setOnSkuSetSelectedListener(this::onSkuSetSelected)
            .build();

        unit
            .load()
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(session::close)
            .subscribe(RxRunnables.ignoreResult());

        skuUnit.setSkuSetUnit(unit);
    }

    private void onSkuSetSelected(SkuSetUnit skuSetUnit, SkuMetadata metadata, boolean zoomed) {
        showSkuSets(shouldShowSkuSet(skuSetUnit));
    }

    /**
     * False only when no palette is selected and the set's selected entry is NONE or absent from
     * the grid. The result becomes showSkuSets' forceApply.
     */
    private boolean shouldShowSkuSet(SkuSetUnit unit) {
        return !(skuUnit.getSelectedPalette() == SkuUnit.Palette.NONE &&
            (multiColorAdapter.indexOf(unit.getSelectedItem()) == -1 || unit.getSelectedItem() == SkuSetUnit.SkuSetItem.NONE));
    }

    private void resetToolbarState() {
        // Captures whether the session had a palette guid before anything else changes it, and
        // clears the stylist's pattern.
        this.titleEmpty = TextUtils.isEmpty(getTitleText());
        Stylist.getInstance().setPattern(SkuUnit.Pattern2.NONE);
    }

    private void resetEditingState() {
        this.editButton = this.findChildView(R.id.editingManualButton);
        this.editButton.setOnClickListener(fineTuneClickListener);
    }

    private void initTryFineTuneAnimation() {
        // Only user moves re-render. Each one logs the edit and applies the current palette
        // without a busy indicator, marking the task manual only when isTracking is false.
        colorIntensityBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean isTracking) {
                if (fromUser) {
                    applyEventLog();
                    HairDyePanel.this.applyCurrentPalette(false, !isTracking);
                }
            }
        };
        // Starts from the session's rounded intensity, or 50 when the session has none or it is
        // negative.
        colorIntensityBar.setProgress(getColorIntensity());
        colorIntensityBar.setTitle(R.string.beautifier_color);
        colorIntensityBar.setRevertTask(UnitFactory.createEditActivityUnit(this)
            .setIntValue(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
            .setLongValue(1500L)
            .apply());

        shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean isTracking) {
                if (fromUser) {
                    applyEventLog();
                    HairDyePanel.this.applyCurrentPalette(false, !isTracking);
                }
            }
        };
        // Starts from the first shine intensity in the session, with the same fallback to 50.
        shineSeekBar.setProgress(getShineIntensity());
        shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
        shineSeekBar.setRevertTask(UnitFactory.createEditActivityUnit(this)
            .setIntValue(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
            .setLongValue(1500L)
            .apply());
    }

    private void onResumeCleanup() {
        // On a series change the SKU info is shown, multi-colour SKUs reset both bars to 50,
        // palettes reload, and the picker is re-keyed to the set guid or the new SKU guid before
        // the unit refreshes its items. The bars are slots 0 and 1 and show only outside
        // two-colour mode.
        skuUnit = new SkuUnit.SkuUnitBuilder(this)
            .setSeriesChangeListener(new SkuUnit.SeriesChangeListener() {
                @Override
                public void onSeriesChange(SkuUnit skuUnit, SkuMetadata metadata, boolean fromUI) {
                    HairDyePanel.this.applyIfNeededForSku(skuUnit);
                    resetIntensities(skuUnit);
                    flushEvents();
                    colorPickerUnit.setSkuId(isHairCamMode() ? HairDyePanel.this.skuUnit.getExtraUnit().getSelectedItem().getSkuSet().getGuid() : metadata.getSkuGuid());

                    skuUnit.refreshItems();
                }

                private void resetIntensities(SkuUnit skuUnit) {
                    if (skuUnit.supportsMultiColor()) {
                        colorIntensityBar.setProgress(50);
                        shineSeekBar.setProgress(50);
                    }
                }
            })
            .setSeekBarCondition(() -> canShowPanel())
            .setSeekBar(0, colorIntensityBar)
            .setSeekBar(1, shineSeekBar)
            .useDefaultSettings()
            .build();
    }

    private boolean canShowPanel() {
        return !isTwoColorMode();
    }

    private void flushEvents() {
        // Multi-colour SKUs always reopen on the two-colour category after a series change.
        if (skuUnit.supportsMultiColor()) {
            showPaletteCategory(PaletteCategory.TWO_COLORS);
        }

        // Forces an apply when a set entry is selected, or when the saved palette guid differs
        // from the selected one; e.g. saved "" and selected "p1" forces it.
        boolean refreshPalette = (skuUnit.getSkuSetUnit() != null &&
            skuUnit.getSkuSetUnit().getSelectedItem() != SkuSetUnit.SkuSetItem.NONE) ||
            !TextUtils.equals(getSavedPaletteGuid(), skuUnit.getSelectedPalette().getGuid());

        setupPalettes(refreshPalette);
    }

    /**
     * Returns "" when the session has no colour item, which callers treat the same as no saved
     * palette.
     */
    private String getSavedPaletteGuid() {
        DataEditCenter.ColorItem colorItem = this.getDataEditCenter().getColorItem();
        if (colorItem != null) {
            return colorItem.getPaletteGuid();
        }

        return "";
    }

    private void initPaletteGrid() {
        this.colorGridView = (RecyclerView) findChildView(R.id.colorGridView);
        // Without an item animator, the notifyItemChanged calls made on each colour edit redraw
        // the item without a change animation.
        this.colorGridView.setItemAnimator(null);

        this.paletteAdapter = new HairDyePaletteAdapter(getActivity());
        this.initPaletteAdapter();
        this.colorGridView.setAdapter(this.paletteAdapter);

        new SkuItemBinder(this.skuUnit.getPanel()).bindPanel(this.paletteAdapter);
    }

    private void initPaletteCategory() {
        paletteCategoryView = findChildView(R.id.paletteCategory);
        paletteCategoryText = (TextView) findChildView(R.id.paletteCategoryText);

        // Taps pass the permission check and the click throttle before toggling, so rapid taps do
        // not skip categories.
        paletteCategoryView.setOnClickListener(PermissionChecker.wrap(
            PermissionChecker.forActivity(getActivity()),
            getClickThrottle().wrap(this::onPaletteCategoryClick)));
    }

    /**
     * The cycle's next value is always the other category, so each tap toggles it, e.g. ONE_COLOR
     * to TWO_COLORS. Palettes then reload with a forced apply as a manual operation.
     */
    private void onPaletteCategoryClick(View v) {
        setCategory(categoryCycle.next());
        setPaletteCategoryText(currentCategory.stringId);
        loadPalettes(true, true);
    }

    /**
     * Matches the toggle to the selected palette's colour count.
     */
    private void selectCurrentCategory() {
        PaletteCategory selectedCategory = categoryOf(skuUnit.getSelectedPalette());
        showPaletteCategory(selectedCategory);
    }

    /**
     * A direct assignment must be followed by cycleCategory, or the next tap could return the
     * category already shown.
     */
    private void showPaletteCategory(PaletteCategory category) {
        setCategory(category);
        cycleCategory();
        setPaletteCategoryText(currentCategory.stringId);
    }

    /**
     * A colour count of 0 or 1 is ONE_COLOR; 2 or more is TWO_COLORS.
     */
    private static PaletteCategory categoryOf(SkuUnit.Palette palette) {
        return ((YMKPrimitiveData.PalettePrimitive) palette.getPrimitive()).getColorCount() <= 1 ? PaletteCategory.ONE_COLOR : PaletteCategory.TWO_COLORS;
    }

    private void cycleCategory() {
        // Advances the cycle until it returns currentCategory, so the following next() gives the
        // other value. Example: with ONE_COLOR set while the iterator would give TWO_COLORS, the
        // loop reads TWO_COLORS, then ONE_COLOR, and stops. It ends within two steps because the
        // cycle holds both values.
        while (currentCategory != categoryCycle.next()) {}
    }

    private void setCategory(PaletteCategory category) {
        currentCategory = category;
    }

    private void setPaletteCategoryText(int text) {
        paletteCategoryText.setText(text);
    }

    private void setCategoryVisible(boolean visible) {
        paletteCategoryView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateCategoryVisibility(boolean visible) {
        setCategoryVisible(visible);
    }

    private enum PaletteCategory {
        ONE_COLOR(R.string.hair_dye_multi_color_category_one_color, 1),
        TWO_COLORS(R.string.hair_dye_multi_color_category_two_colors, 2);

        /**
         * String resource shown on the category toggle.
         */
        private final int stringId;
        private final int colorCount;

        PaletteCategory(int stringId, int colorCount) {
            this.stringId = stringId;
            this.colorCount = colorCount;
        }
    }

    private void initMultiColorGrid() {
        this.multiColorGridView = (RecyclerView) findChildView(R.id.multiColorGridView);
        // Uses one holder factory for the placeholder entry and one for two-colour set entries.
        this.multiColorAdapter =
            new HairDyeSkuSetAdapter(getActivity(),
                new HairDyeSkuSetAdapter.ViewHolderFactories.HairDyePlaceholderViewHolderFactory(R.layout.item_color_hairdye_sku_set_none_edit),
                new HairDyeSkuSetAdapter.ViewHolderFactories.HairDyeTwoColorViewHolderFactory(R.layout.item_color_hairdye_sku_set_color_edit));

        this.multiColorGridView.setAdapter(this.multiColorAdapter);
        setMultiColorListener();
    }

    private void setMultiColorListener() {
        this.multiColorAdapter.setOnTriggerListener(this::onMultiColorTrigger);
    }

    /**
     * Selects the tapped entry, shows its product info (productItemInfoUnit must already exist)
     * and renders with busy, manual and colour-model rebuild. Returning true marks the event as
     * handled.
     */
    private boolean onMultiColorTrigger(HolderTypeFactory.TriggerEvent event) {
        this.multiColorAdapter.setSelectedPosition(event.getPosition());

        this.selectSkuSetItem(this.multiColorAdapter.getCurrentItem().getSkuSetItem());
        this.productItemInfoUnit.show();
        this.applyIfNeeded(true, true, true);

        return true;
    }

    private void selectSkuSetItem(SkuSetUnit.SkuSetItem item) {
        // Palette selection is cleared first, so a set entry and a palette are never selected
        // together. NONE only refreshes the selection; any other entry is selected and its pattern
        // applied, with an empty pattern id when it has none.
        this.skuUnit.clearPaletteSelection();

        if (item == SkuSetUnit.SkuSetItem.NONE) {
            this.skuUnit.refreshSelection();
        } else {
            this.skuUnit.getSkuSetUnit().setSelectedItem(item);

            String patternId = item.getCurrentPattern() == null ? "" : item.getCurrentPattern().getPatternGuid();
            this.skuUnit.getSkuSetUnit().applyPattern(new SkuUnit.Pattern2(SkuSetUnit.getMetadata(item), patternId, getBeautyMode()));
        }

        updateEditButtonVisibility();
        // The changed entry makes the next applyColorItem re-store the pattern, and the picker is
        // re-targeted at the selected set's guid.
        colorsChanged = true;
        colorPickerUnit.setTargetGuid(skuUnit.getSkuSetUnit().getSelectedItem().getSkuSet().getGuid());
    }

    /*
     *  Apply palettes.
     */
    private void showSkuSets(boolean forceApply) {
        // Hides every other picker before loading. The load, grid fill and entry selection run on
        // the subscribing thread; only the entry's prepare is moved to an io thread. Results are
        // shown on the main thread, and the busy session closes on success or error.
        this.skuUnit.prepareSkuSetMode();
        this.perfectStyleUnit.hide();
        this.multiColorGridView.setVisibility(View.GONE);
        this.colorGridView.setVisibility(View.GONE);
        this.setCategoryVisible(false);

        final BusySession session = this.newBusySession();

        Single.fromCallable(this::loadSkuSetPatterns)
            .flatMapCompletable(this::loadMultiColorSets)
            .andThen(Completable.fromCallable(this::prepareAdapter))
            .observeOn(Schedulers.io())
            .andThen(Completable.defer(this::loadSkuSetPatternsCompletable))
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(session::close)
            .subscribe(RxRunnables.onComplete(() -> onSkuSetsLoaded(forceApply)));
    }

    private Boolean prepareAdapter() throws Exception {
        selectFirstColor();
        return true;
    }

    private CompletableSource loadSkuSetPatternsCompletable() throws Exception {
        return this.skuUnit.getSkuSetUnit().getSelectedItem().prepare();
    }

    private CompletableSource loadMultiColorSets(List skuSets) throws Exception {
        return this.multiColorAdapter.loadSkuSets(skuSets);
    }

    /**
     * Loads the sets belonging to the SKU's series guid.
     */
    private List loadSkuSetPatterns() throws Exception {
        return this.skuUnit.getSkuSetUnit().loadSkuSets(this.skuUnit.getSkuMetadata().getSeriesGuid());
    }

    /**
     * Fades the grid in, applies the selected entry's pattern and shows its product info. Without
     * forceApply the session's existing colour item is only pushed to the picker; with it the
     * effect is rendered with busy and manual flags.
     */
    private void onSkuSetsLoaded(boolean forceApply) {
        this.multiColorGridView.setAlpha(0);
        this.multiColorGridView.setVisibility(View.VISIBLE);
        this.multiColorGridView.animate().alpha(1);

        this.applyColorPattern();
        this.showSkuSetProductInfo(this.skuUnit.getSkuSetUnit());
        if (!forceApply) {
            this.applyColorItem(getEditSession().getColorItem());
        } else {
            this.applyIfNeeded(true, true, true);
        }
        this.scrollMultiColorTo(true);
    }

    /**
     * Returns 1 whenever a palette is selected. Otherwise it returns the selected entry's grid
     * position, or 0 when the entry is absent; e.g. no palette and the entry at position 3 gives
     * 3.
     */
    private int getSelectedColorIndex() {
        int index = 0;

        if (skuUnit.getSelectedPalette() != SkuUnit.Palette.NONE) {
            return 1;
        }

        SkuSetUnit.SkuSetItem item = this.skuUnit.getSkuSetUnit().getSelectedItem();
        int previousIndex = this.multiColorAdapter.indexOf(item);
        if (previousIndex != -1) {
            index = previousIndex;
        }

        return index;
    }

    private void selectFirstColor() {
        int index = getSelectedColorIndex();

        // An empty grid selects NONE rather than reading a position that does not exist.
        this.selectSkuSetItem(this.multiColorAdapter.getItemCount() > 0 ?
            this.multiColorAdapter.getItem3(index).getSkuSetItem() :
            SkuSetUnit.SkuSetItem.NONE);
    }

    private void applyColorPattern() {
        SkuSetUnit.SkuSetItem skuSetPackageItem = this.skuUnit.getSkuSetUnit().getSelectedItem();
        String patternId = skuSetPackageItem.getCurrentPattern() == null ? "" : skuSetPackageItem.getCurrentPattern().getPatternGuid();
        this.skuUnit.getSkuSetUnit().applyPattern(new SkuUnit.Pattern2(SkuSetUnit.getMetadata(skuSetPackageItem), patternId, getBeautyMode()));
    }

    /**
     * Falls back to position 0 when the selected entry is not in the grid, and does nothing for an
     * empty grid.
     */
    private void scrollMultiColorTo(boolean forceScroll) {
        SkuSetUnit.SkuSetItem currentSkuSetPackageItem = this.skuUnit.getSkuSetUnit().getSelectedItem();
        int index = this.multiColorAdapter.indexOf(currentSkuSetPackageItem);
        if (index == -1) {
            if (this.multiColorAdapter.getItemCount() == 0) {
                return;
            }
            index = 0;
        }

        if (this.multiColorGridView != null) {
            this.multiColorAdapter.setSelectedPosition(index);

            if (forceScroll) {
                scrollMultiColorToPosition(index);
            }
        }
    }
    private void scrollMultiColorToPosition(final int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.multiColorGridView.getLayoutManager();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        // Scrolls only when the target lies outside the visible range. Posting runs the scroll
        // from the view's message queue, after the current work on the UI thread.
        if (position < firstVisibleItemPosition || position > lastVisibleItemPosition) {
            this.multiColorGridView.post(new Runnable() {
                @Override
                public void run() {
                    HairDyePanel.this.multiColorGridView.scrollToPosition(position);
                }
            });
        }
    }

    private void initTryFineTuneAnimationDone() {
        // When the hint animation finishes, the hint is hidden again.
        tryFineTuneAnimation = AnimationUtils.loadAnimation(Globals.getInstance().getApplicationContext(), R.anim.try_fine_tune);
        tryFineTuneAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                HairDyePanel.this.setTryFineTuneVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void setupPalettes(final boolean forceApply) {
        this.loadPalettes(forceApply, false);
    }

    private void loadPalettes(final boolean forceApply, final boolean isManualOperation) {
        // Hides every picker and loads palettes with the colour count of the current category: 2
        // in two-colour mode, otherwise 1. The busy session is closed in onFinished.
        this.perfectStyleUnit.hide();
        this.colorGridView.setVisibility(View.GONE);
        this.multiColorGridView.setVisibility(View.GONE);

        final BusySession session = this.newBusySession();

        new AsyncListLoader<SkuUnit.Palette>(new Callable<List<SkuUnit.Palette>>() {
            @Override
            public List<SkuUnit.Palette> call() throws Exception {
                // The selected palette stays in the loaded list, including when it is the saved one.
                if (savedSession != null && savedSession.getPaletteGuid().equals(skuUnit.getSelectedPalette().getGuid())) {
                    List<SkuUnit.Palette> palettes = skuUnit.getPalettes(isTwoColorMode() ? 2 : 1);
                    return palettes;
                } else {
                    return skuUnit.getPalettes(isTwoColorMode() ? 2 : 1);
                }
            }
        }) {
            @Override
            protected void onLoaded() {
                super.onLoaded();

                HairDyePanel.this.updateCategoryVisibility(skuUnit.supportsMultiColor());

                // In two-colour mode the bars are hidden, and selection waits until
                // perfectStyleUnit has loaded, then follows the database path.
                if (HairDyePanel.this.isTwoColorMode()) {
                    this.hideSeekBars();

                    perfectStyleUnit.setPalettes(getItems(), () -> onPerfectStyleLoaded());
                } else {
                    paletteAdapter.setItems(getItems());
                    colorGridView.setAlpha(0.0f);
                    colorGridView.setVisibility(View.VISIBLE);
                    colorGridView.animate().alpha(1.0f);

                    this.finishLoading(false);
                }
            }

            @Override
            protected void onFinished() {
                session.close();
            }

            private void onPerfectStyleLoaded() throws Exception {
                // A SKU with an applied template leaves the two-colour picker read-only.
                perfectStyleUnit.setEditable(!skuUnit.isTemplateApplied());

                this.finishLoading(true);
            }

            private void finishLoading(boolean isDatabaseOperation) {
                // Selects the palette, renders when forceApply is set, syncs grid selection for
                // single-colour lists, then sets titleEmpty so later palette taps load stored
                // intensities first.
                updatePaletteSelection(isDatabaseOperation, isManualOperation, forceApply);

                if (forceApply) {
                    HairDyePanel.this.applyCurrentPalette(true, true);
                }
                if (!isDatabaseOperation) {
                    HairDyePanel.this.selectCurrentPalette(true);
                }

                HairDyePanel.this.titleEmpty = true;
                HairDyePanel.this.updateEditButtonVisibility();
            }

            private void hideSeekBars() {
                colorIntensityBar.setVisibilityState(View.INVISIBLE);
                shineSeekBar.setVisibilityState(View.INVISIBLE);
            }
        };
    }

    /**
     * True only for a multi-colour SKU on the two-colour category.
     */
    private boolean isTwoColorMode() {
        if (skuUnit != null && skuUnit.supportsMultiColor()) {
            return currentCategory == PaletteCategory.TWO_COLORS;
        }

        return false;
    }

    /**
     * True only for a multi-colour SKU whose selected palette's colour count matches the shown
     * category.
     */
    private boolean isCurrentCategory() {
        if (skuUnit != null && skuUnit.supportsMultiColor()) {
            return currentCategory == categoryOf(skuUnit.getSelectedPalette());
        }

        return false;
    }

    /**
     * Returns 1 while a set entry is selected. Otherwise it uses the selected palette's grid
     * position; for multi-colour SKUs that position is dropped on database loads or when the
     * palette belongs to the other category. A missing position becomes 1 for database loads and 0
     * otherwise. updatePaletteSelection passes isManualOperation in, so a manual category switch
     * lands on position 1.
     */
    private int computeSelectedIndex(boolean isDatabaseOperation) {
        if (skuUnit.getSkuSetUnit() != null && skuUnit.getSkuSetUnit().getSelectedItem() != SkuSetUnit.SkuSetItem.NONE) {
            return 1;
        }

        SkuUnit.Palette palette = skuUnit.getSelectedPalette();
        int paletteIndex = paletteAdapter.indexOf(palette);

        if (skuUnit.supportsMultiColor() && (isDatabaseOperation ||
            (paletteIndex != -1 && currentCategory != categoryOf(palette)))) {
            paletteIndex = -1;
        }

        if (paletteIndex != -1) {
            return paletteIndex;
        } else {
            return isDatabaseOperation ? 1 : 0;
        }
    }

    private void updatePaletteSelection(boolean isDatabaseOperation, boolean isManualOperation, boolean fromNetwork) {
        SkuUnit.Palette unitPalette;

        // Database path: the two-colour picker clears when there is no saved palette, otherwise
        // selects the palette. Session colours are restored when there are at least two, and the
        // picker's palette is used.
        if (isDatabaseOperation) {
            if (TextUtils.isEmpty(getSavedPaletteGuid())) {
                perfectStyleUnit.clearSelection();
            } else {
                perfectStyleUnit.selectByName(skuUnit.getSelectedPalette(), fromNetwork);
            }
            List<ColorPrimitive> currentColors = getCurrentColors();
            if (!CollectionUtils.isEmpty(currentColors) && currentColors.size() > 1) {
                perfectStyleUnit.setColors(currentColors);
            }
            unitPalette = perfectStyleUnit.getSelection().getPalette();
        } else {
            // Grid path: the grid item at the computed index is used, or NONE when the grid is
            // empty.
            int selectedIndex = this.computeSelectedIndex(isManualOperation);

            if (this.paletteAdapter.getItemCount() > 0) {
                unitPalette = ((ColorAdapter.ColorItem) paletteAdapter.getItem3(selectedIndex)).getPalette();
            } else {
                unitPalette = SkuUnit.Palette.NONE;
            }
        }

        this.applyPalette(unitPalette);

        // Only a real palette, with titleEmpty set, outside the database path loads its stored
        // intensities into the bars.
        if (!HairDyePaletteAdapter.isNone(unitPalette) &&
            this.titleEmpty) {

            boolean shouldSyncSeekbar = !isDatabaseOperation;
            if (shouldSyncSeekbar) {
                syncSeekBars(skuUnit, colorIntensityBar, shineSeekBar).subscribe(Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER);
            }
        }

        Stylist.getInstance().setPalette(unitPalette);
    }

    /**
     * Returns a new list: empty unless the session item has both a palette guid and colours.
     */
    private List<ColorPrimitive> getCurrentColors() {
        List<ColorPrimitive> origColors = new ArrayList<>();
        DataEditCenter.ColorItem colorItem = this.getDataEditCenter().getColorItem();
        if (colorItem != null &&
            !TextUtils.isEmpty(colorItem.getPaletteGuid()) &&
            !CollectionUtils.isEmpty(colorItem.getColors())) {
            origColors.addAll(colorItem.getColors());
        }

        return origColors;
    }

    /**
     * True only when the session item names a palette and uses its preset colours.
     */
    private boolean hasSavedStyle() {
        DataEditCenter.ColorItem colorItem = this.getDataEditCenter().getColorItem();
        return colorItem != null &&
            !TextUtils.isEmpty(colorItem.getPaletteGuid()) &&
                colorItem.isUsePresetColors();
    }

    //
    // Colors
    //

    private void initPaletteAdapter() {
        this.paletteAdapter.setOnTriggerListener(new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                // Selects the tapped item and its palette, logs the edit, then renders through
                // syncSeekBarsAndApply.
                paletteAdapter.setSelectedPosition(event.getPosition());
                final ColorAdapter.ColorItem model =
                    (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
                applyPalette(model.getPalette());

                HairDyePanel.applyEventLog();

                // Set candidate seekbars to color change.
                syncSeekBarsAndApply(model.getPalette());
                return true;
            }
        });
    }

    //
    // Selection
    //

    private void selectCurrentPalette(boolean shouldScroll) {
        // Falls back to position 0 when the selected palette is not in the grid, and does nothing
        // for an empty grid.
        SkuUnit.Palette currentPalette = this.skuUnit.getSelectedPalette();
        int index = this.paletteAdapter.indexOf(currentPalette);
        if (index == -1) {
            if (this.paletteAdapter.getItemCount() == 0) {
                return;
            }
            index = 0;
        }

        if (this.colorGridView != null) {
            this.paletteAdapter.setSelectedPosition(index);

            if (shouldScroll) {
                scrollColorGridTo(index);
            }
        }
    }
    private void scrollColorGridTo(final int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.colorGridView.getLayoutManager();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        if (position < firstVisibleItemPosition || position > lastVisibleItemPosition) {
            this.colorGridView.post(new Runnable() {
                @Override
                public void run() {
                    HairDyePanel.this.colorGridView.scrollToPosition(position);
                }
            });
        }
    }

    //
    // Specified item.
    //

    private void applyPalette(SkuUnit.Palette unitPalette) {
        // NONE clears the selection. Any other palette is selected, handed to Stylist and marked
        // user-selected. The last line hands Stylist whatever the unit then reports as selected,
        // in both cases.
        if (HairDyePaletteAdapter.isNone(unitPalette)) {
            this.skuUnit.clearPaletteSelection();
        } else {
            this.skuUnit.selectPalette(unitPalette);
            Stylist.getInstance().setPalette(unitPalette);
            this.skuUnit.setUserSelected(true);
        }
        this.skuUnit.refreshSelection();
        this.updateEditButtonVisibility();
        Stylist.getInstance().setPalette(this.skuUnit.getSelectedPalette());
    }
    /**
     * NONE renders at once. A real palette first loads its stored intensities into the bars and
     * renders afterwards, but only while titleEmpty is set; otherwise nothing is rendered here.
     */
    private void syncSeekBarsAndApply(SkuUnit.Palette palette) {
        if (HairDyePaletteAdapter.isNone(palette)) {
            this.applyCurrentPalette(true, true);
        } else {
            if (this.titleEmpty) {
                syncSeekBars(skuUnit, colorIntensityBar, shineSeekBar)
                    .subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                            applyCurrentPalette(true, true);
                        }
                    }, RxSchedulers.ERROR_CONSUMER);
            }
        }
    }
    private void applyCurrentPalette(boolean isDatabaseOperation, boolean isManualOperation) {
        // True only in two-colour mode for a palette switched to preset colours. It reaches
        // updateColorModel as colorPickerOnly, which forces a rebuild and sets usePresetColors.
        boolean fromClick = isTwoColorMode() &&
            !isEmptyText(skuUnit.getSelectedPalette().getGuid()) &&
            isUsePresetColors(skuUnit.getSelectedPalette().getGuid());

        applyPaletteWithStylist(isDatabaseOperation, isManualOperation, fromClick);
    }

    /*
     * Perform Apply.
     */
    private void applyPaletteWithStylist(boolean isDatabaseOperation, boolean isManualOperation, boolean forceScroll) {
        // The stylist is reset before each apply. A real palette that still needs hair-mask
        // detection goes through applyEffect, whose callbacks re-enter the apply path later.
        applyIfNeededForSku(skuUnit);

        SkuUnit.Palette palette = skuUnit.getSelectedPalette();
        YMKPrimitiveData.PalettePrimitive primitive = (YMKPrimitiveData.PalettePrimitive) palette.getPrimitive();
        final Stylist stylist = Stylist.getInstance();

        stylist.reset();

        if (!TextUtils.isEmpty(primitive.getGuid()) && Stylist.getInstance().needsHairMaskDetection()) {
            applyEffect();
        } else {

            StatusManager.getInstance().setCurrentPalette(primitive.getGuid());

            // The palette's stored colours and both bar values are given to Stylist before the
            // colour model is checked for customisation.
            List<ColorPrimitive> origColors = PanelDataCenter.getColors((YMKPrimitiveData.PalettePrimitive) palette.getPrimitive());

            setStatusPath(primitive.getGuid());

            // update color model.
            updateColorModel(forceScroll);

            // Let Stylist knows the current status.
            int colorIntensity = colorIntensityBar.getProgress();
            int shineIntensity = shineSeekBar.getProgress();
            List<Integer> colorIntensities = new ArrayList<>();
            colorIntensities.add(colorIntensity);
            stylist.setColors(origColors);
            stylist.setShineIntensity((float) shineIntensity);
            stylist.setColorIntensities(colorIntensities);

            // Customised picker colours replace the palette colours, and the first one's intensity
            // replaces the colour-bar value.
            if (colorPickerUnit.isCustomized()) {
                stylist.setColors(colorPickerUnit.getColors());

                colorIntensities.clear();
                colorIntensities.add(((ColorPrimitive) colorPickerUnit.getColors().get(0)).getIntensity());
                stylist.setColorIntensities(colorIntensities);
            } else {
                applyColorItem(getEditSession().getColorItem());
            }

            startApplyTask(isDatabaseOperation, isManualOperation);
        }
    }

    /**
     * Used by the SKU-set paths. Detection runs first when needed; otherwise the colour model is
     * rebuilt only with forceScroll, then the task starts.
     */
    private void applyIfNeeded(boolean isDatabaseOperation, boolean isManualOperation, boolean forceScroll) {
        if (Stylist.getInstance().needsHairMaskDetection()) {
            applyEffect();
        } else {
            if (forceScroll) {
                updateColorModel(false);
            }

            startApplyTask(isDatabaseOperation, isManualOperation);
        }
    }
    private void startApplyTask(boolean isDatabaseOperation, boolean isManualOperation) {
        try {
            // Renders a copy of the edit session. isDatabaseOperation shows the busy indicator and
            // isManualOperation marks the task manual.
            BeautifierTaskInfo.Builder beautifierTaskInfoBuilder = BeautifierTaskInfo.builder().applyMakeup().applyHairDye();

            if (isManualOperation) {
                beautifierTaskInfoBuilder.manualApply();
            }

            final BeautifierTaskInfo beautifierTaskInfo = beautifierTaskInfoBuilder.build();

            StylistTask stylistTask = new StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSession()), beautifierTaskInfo)
                .setRenderCallback(Stylist.getInstance().renderCallback)
                .setShowBusy(isDatabaseOperation)
                .setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                .build();

            // Success commits the task and may show the fine-tune hint; cancellation cancels the
            // task; failures are only logged.
            applyStylistWithCallback(stylistTask, new FutureCallback2() {
                @Override
                public void onCancelled() {
                    onApplyCancelled();
                }

                @Override
                public void onSuccess(Object result) {
                    onApplied((BeautifierTaskInfo) result);
                }

                public void onApplied(BeautifierTaskInfo beautifierTaskInfo) {
                    HairDyePanel.this.onStylistApplied(beautifierTaskInfo);

                    showTryFineTuneIfNeeded();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.error(TAG, "applyStyle failure", throwable);
                }
            });
        } catch (Throwable tr) {
            // Exceptions thrown while building or submitting the task are caught here and logged
            // as warnings instead of reaching the caller.
            Log.warn(TAG, "applySkuEffect", tr);
        }
    }

    private void applyEffect() {
        final FragmentActivity activity = getActivity();
        // Both activity and fragment must pass the permission check, otherwise nothing is
        // detected.
        ActivityUtils.PermissionResult activityResult = PermissionChecker.allOf(PermissionChecker.forActivity(activity), PermissionChecker.forFragment(this));
        if (!activityResult.pass()) {
            return;
        }

        // The busy session must implement ViewOptions. It is anchored to a fresh, unattached view
        // and kept in loadingDialog for the callbacks.
        ViewOptions viewOptions = (ViewOptions) newBusySession();
        View rootView = new View(activity);
        viewOptions.setAnchorView(rootView);

        loadingDialog.setSession(viewOptions);

        // With face reshaping on, reshape renders first and the hair mask is applied to its
        // result; otherwise the mask is detected directly. Either way, success re-enters the apply
        // for the current mode.
        if (hasFaceReshaper()) {
            addDisposable(applyFaceReshaperOnly()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BeautifierTaskInfo>() {
                    @Override
                    public void accept(BeautifierTaskInfo beautifierTaskInfo) throws Exception {
                        if (isHairCamMode()) {
                            onApplySkuSetDone();
                        } else {
                            onApplyNormalDone();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.error(TAG, "applyWithOnlyFaceReshaperAndDetectHairDyeMask", throwable);
                        loadingDialog.close();
                    }
                }));
        } else {
            VenusHelper venusHelper = VenusHelper.getInstance();
            addDisposable(venusHelper
                .detectHairMask(activityResult, AppConfig.INSTANCE.getHairDetectOptions())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (isHairCamMode()) {
                            onApplySkuSetDone();
                        } else {
                            onApplyNormalDone();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.error(TAG, "applyWithOnlyFaceReshaperAndDetectHairDyeMask", throwable);
                        loadingDialog.close();
                    }
                }));
        }
    }

    private AppConfig.HairDetectOptions getDetectOptions() {
        return AppConfig.INSTANCE.getHairDetectOptions();
    }

    private boolean hasFaceReshaper() {
        return getEditSession().getReshapeState().isEnabled();
    }

    /**
     * Reselects the palette and loads its intensities before rendering, then closes the detection
     * busy session.
     */
    private void onApplyNormalDone() {
        applyPalette(skuUnit.getSelectedPalette());
        syncSeekBarsAndApply(skuUnit.getSelectedPalette());

        loadingDialog.close();
    }

    private void onApplySkuSetDone() {
        applyIfNeeded(true, true, true);

        loadingDialog.close();
    }

    /**
     * Disables hair dye in Stylist when called, not when subscribed. It renders a task carrying
     * only reshape id and strength, then applies the hair mask to that result; subscription
     * happens on an io thread.
     */
    protected Single<BeautifierTaskInfo> applyFaceReshaperOnly() {
        Stylist.getInstance().setApplyHairDye(false);
        BeautifierTaskInfo info = BeautifierTaskInfo.builder().reshapeOnly().build();
        DataEditCenter center = new DataEditCenter();
        center.setFaceReshapeId(getEditSession().getFaceReshapeId());
        center.setFaceReshaperStrength(getEditSession().getFaceReshaperStrength());

        return applyStylistTask(new StylistTask.StylistTaskBuilder(center, info)
            .setShowBusy(true)
            .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
            .setRenderCallback(Stylist.getInstance().renderCallback)
            .build())
            .flatMap(new Function<BeautifierTaskInfo, SingleSource<BeautifierTaskInfo>>() {
                @Override
                public SingleSource<BeautifierTaskInfo> apply(BeautifierTaskInfo beautifierTaskInfo) throws Exception {
                    return VenusHelper.getInstance().applyHairMask(beautifierTaskInfo, getDetectOptions());
                }
            })
            .subscribeOn(Schedulers.io());
    }

    private static void setStatusPath(String filePath) {
        StatusManager.getInstance().setCurrentPalette(filePath);
    }

    /**
     * Reuses savedSession while it still matches and the rebuild is not forced; otherwise the
     * current mode's builder creates the item. The picker is refreshed only while it is active.
     */
    private void updateColorModel(boolean colorPickerOnly) {
        if (skuUnit == null) {
            return;
        }

        DataEditCenter center = getEditSession();
        if (isSameAsSaved(colorPickerOnly)) {
            center.setColorItem(savedSession);
        } else {
            center.setColorItem(isHairCamMode() ?
                buildSessionItem() :
                buildSessionItem(colorPickerOnly));
        }

        if (ColorPickerUnit.isActive()) {
            applyColorItem(getEditSession().getColorItem());
        }
    }

    private void fillColorItem(DataEditCenter.ColorItem newColorItem, boolean buttonPressed) {
        SkuUnit.Palette palette = this.skuUnit.getSelectedPalette();
        // blockingGet waits on the calling thread for the palette's pattern.
        PatternPrimitive p = PanelDataCenter.getPatternByPalette(palette.getId()).blockingGet();
        String patternId = p.getGuid();
        List<Integer> colorIntensities = (List) PanelDataCenter.getColorIntensities(patternId, palette.getGuid(), palette.getSkuItemGuid()).getValue();
        YmkDatabaseQuery.LipstickResult.LipstickData results = PanelDataCenter.getPatternPalette(patternId, palette.getGuid());
        List<Integer> shineIntensities = new ArrayList<>();
        // The shine text is a comma list, e.g. "30, 70" gives [30, 70]; non-numeric parts make
        // Integer.parseInt throw.
        String[] orderBuilder = results
            .getShineIntensityText()
            .split(",");
        for (String order : orderBuilder) {
            shineIntensities.add(Integer.parseInt(order.trim()));
        }

        // The pattern guid is applied only when non-empty, ombre values only when not -1, and
        // intensity lists only with exactly two entries.
        if (!TextUtils.isEmpty(patternId)) {
            newColorItem.setPatternGuid(patternId);
        }

        final float ombreRange = p.getOmbreRange();
        final float ombreLineOffset = p.getOmbreLineOffset();
        if (-1 != ombreRange) {
            newColorItem.setOmbreRange(ombreRange);
        }
        if (-1 != ombreLineOffset) {
            newColorItem.setOmbreLineOffset(ombreLineOffset);
        }
        if (!CollectionUtils.isEmpty(shineIntensities) && shineIntensities.size() == 2) {
            newColorItem.setShineIntensities(shineIntensities);
        }
        if (!CollectionUtils.isEmpty(colorIntensities) && colorIntensities.size() == 2) {
            newColorItem.setColorIntensities(colorIntensities);
        }

        newColorItem.setUsePresetColors(buttonPressed);
    }

    /*  Title text.
     */
    private static boolean isEmptyText(CharSequence title) {
        return TextUtils.isEmpty(title);
    }
    private CharSequence getTitleText() {
        // The palette guid serves as the title; it is "" when the session has no colour item.
        DataEditCenter.DataEditor editor = getEditSession().getColorItem();
        return editor != null ? editor.getPaletteGuid() : "";
    }

    //
    // Visibility
    //

    private void updateEditButtonVisibility() {
        // Visible when a real palette or a set entry is selected. INVISIBLE keeps the button's
        // layout space.
        final String patternId = ((YMKPrimitiveData.PalettePrimitive) skuUnit.getSelectedPalette().getPrimitive()).getGuid();

        boolean hasHairDyeStyle = !TextUtils.isEmpty(patternId);
        boolean hasSkuItem = skuUnit.getSkuSetUnit() != null &&
            skuUnit.getSkuSetUnit().getSelectedItem() != SkuSetUnit.SkuSetItem.NONE;
        boolean shouldHide = !hasHairDyeStyle && !hasSkuItem;

        editButton.setVisibility(shouldHide ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void setupHelpButton() {
        // Shown only when the layout has the button and the help tag has a post; a tap opens that
        // post's URI.
        View helpButton = findChildView(R.id.helpToBc);
        if (helpButton != null &&
            TutorialHelper.hasPostId(getHelpTag())) {
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(getClickThrottle().wrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditViewActivity.openedFromLobby = true;
                    new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HELP).send();
                    Uri uri = TutorialHelper.getPostUri(getHelpTag());
                    Intents.openUri(getActivity(), uri, null, null);
                }
            }));
        }
    }

    private void initPerfectStyleUnit() {
        View root = getView();

        // The fragment view must already exist, or checkNotNull fails.
        perfectStyleUnit = new HairDyePanel2(this, Checks.checkNotNull(root));
        perfectStyleUnit.hide();
        perfectStyleUnit.setOnColorChangeListener(new HairDyePanel2.OnColorChangeListener() {
            @Override
            public void onChange(HairDyePanel2.ColorSelection selection) {
                // A colour change selects the palette, logs the edit and renders with busy and
                // manual flags.
                Log.debug(TAG, "[initPerfectStyleUnit] setOnColorChangeListener, paletteID:" + selection.getPalette().getId());

                applyPalette(selection.getPalette());
                applyEventLog();
                applyCurrentPalette(true, true);
            }
        });
        perfectStyleUnit.setOnColorIndexChangeListener(new HairDyePanel2.OnIndexChangeListener() {
            @Override
            public void onChange(int index) {
                Log.debug(TAG, "[initPerfectStyleUnit] setOnColorIndexChangeListener");

                // The picker is updated only when the index actually differs.
                if (colorPickerUnit.getSelectedIndex() == index) {
                    return;
                }

                colorPickerUnit.setSelectedIndex(index);
            }
        });
        perfectStyleUnit.setOnSwitchListener(new HairDyePanel2.OnSwitchListener() {
            @Override
            public void onSwitch(HairDyePanel2.ColorSelection selection) {
                applyEventLog();

                // The preset flag is set only when the session has no saved preset style, and is
                // also passed as the forced rebuild.
                final boolean forceApply = !hasSavedStyle();
                getPanelHost()
                    .setUsePresetColors(selection.getPalette().getGuid(), forceApply);
                applyPaletteWithStylist(true, true, forceApply);
            }
        });
    }

    private static void applyEventLog() {
        YMKApplyBaseEvent.finishEditing();
    }

    /*
     *  Intensity.
     */
    private int getColorIntensity() {
        return colorIntensityOf(this.getDataEditCenter());
    }
    private static int colorIntensityOf(SessionState sessionState) {
        return colorIntensityOf(sessionState.getDataEditCenter());
    }
    /**
     * Returns 50 with no center, no item or a negative intensity; otherwise it rounds, e.g. 62.5
     * becomes 63.
     */
    private static int colorIntensityOf(DataEditCenter dataEditCenter) {
        if (dataEditCenter == null || dataEditCenter.getColorItem() == null) {
            return 50;
        }

        float val = dataEditCenter.getColorItem().getIntensity();

        if (val < 0) {
            val = 50;
        } else {
            val = Math.round(val);
        }

        return (int) val;
    }

    private int getShineIntensity() {
        return shineIntensityOf(this.getDataEditCenter());
    }
    private static int shineIntensityOf(SessionState sessionState) {
        return shineIntensityOf(sessionState.getDataEditCenter());
    }
    /**
     * Uses the first shine intensity, with 50 for no center, no item, an empty list or a negative
     * value.
     */
    private static int shineIntensityOf(DataEditCenter dataEditCenter) {
        if (dataEditCenter == null ||
            dataEditCenter.getColorItem() == null ||
            CollectionUtils.isEmpty(dataEditCenter.getColorItem().getShineIntensities())) {
            return 50;
        }

        float val = ((Integer) dataEditCenter.getColorItem().getShineIntensities().get(0)).intValue();
        if (val < 0) {
            val = 50;
        } else {
            val = Math.round(val);
        }

        return (int) val;
    }

    /*
     *  Button hide and show
     */
    private void hideEditButton() {
        // Hides the edit button together with three layout ids; showEditButton passes the same set
        // to show them.
        CameraButtonsHelper.of(
            getActivity(),
            editButton,
            R.id.hairDyePanel,
            R.id.topToolBar,
            R.id.saveCustomLookButton).hide();
    }
    private void showEditButton() {
        // Nothing is shown while the activity fails its permission check.
        ActivityUtils.PermissionResult activityResult = PermissionChecker.forActivity(getActivity());
        if (!activityResult.pass()) {
            return;
        }
        CameraButtonsHelper.of(
            getActivity(),
            editButton,
            R.id.hairDyePanel,
            R.id.topToolBar,
            R.id.saveCustomLookButton).show();
    }

    private void showTryFineTuneIfNeeded() {
        // The hint is shown at most once: only for a real palette and when the flag allows it. The
        // preference is written before showing, so later applies skip it.
        final boolean isManualLook = !TextUtils.isEmpty(
            ((YMKPrimitiveData.PalettePrimitive) skuUnit.getSelectedPalette().getPrimitive()).getGuid());
        if (!isManualLook ||
            FeatureFlags2.Feature.isTryFineTuneDisabled()) {
            return;
        }

        final boolean showedBefore = PreferenceHelper.getBoolean("HAS_SHOW_TRY_FINE_TUNE", false);
        if (!showedBefore) {
            PreferenceHelper.putBoolean("HAS_SHOW_TRY_FINE_TUNE", true);
            setTryFineTuneVisibility(View.VISIBLE);
        }
    }

    public final void setTryFineTuneVisibility(final int visibility) {
        // Does nothing unless both activity and fragment pass the permission check.
        if (!PermissionChecker.allOf(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(this)).pass()) {
            return;
        }

        final View toaster = findChildView(R.id.tryFineTune);

        // VISIBLE starts the hint animation; its end listener calls this again with INVISIBLE.
        if (visibility == View.VISIBLE) {
            toaster.startAnimation(tryFineTuneAnimation);
        } else {
            toaster.clearAnimation();
        }
        toaster.setVisibility(visibility);
    }
    @Override
    protected String getHelpTag() {
        return TutorialHelper.HAIR_DYE.getButtonId();
    }

    @Override
    public SkuEventListener getSkuEventListener() {
        return skuPanelListener;
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        SessionState sessionState = event.getSessionState();

        // Reacts only to restored states or to applies after a face change.
        if (!event.isStateRestored() &&
            event.getActionDirection() != ImageStateChangedEvent.ActionDirection.APPLY_AFTER_FACE_CHANGED) {
            return;
        }

        // Captured before the sync, so refreshFromState can tell whether the sync changed the SKU.
        // The set guid is the series guid only for the sentinel SKU.
        final String panelSkuGuid = skuUnit.getSkuMetadata().getSkuGuid();
        String skuSetGuid = skuUnit
            .getSkuMetadata()
            .getSkuGuid().equals("SKU_SET_SKU_ID") ?
            skuUnit.getSkuMetadata().getSeriesGuid() : "";

        // Errors from the sync are swallowed by the empty consumer.
        addDisposable(skuUnit.syncWithState(sessionState)
            .subscribe(() -> refreshFromState(panelSkuGuid, sessionState, skuSetGuid), Functions.emptyConsumer()));
    }

    private static boolean hasColorItem(SessionState sessionState) {
        return sessionState.getDataEditCenter() != null && sessionState.getDataEditCenter().getColorItem() != null;
    }

    private boolean isCurrentSkuSet(String guid) {
        return skuUnit != null &&
            skuUnit.getSkuMetadata() != null &&
            skuUnit.getSkuMetadata().getSeriesGuid().equals(guid);
    }

    /**
     * With no colour item, the sentinel SKU re-scrolls to its set and shows its info, while other
     * SKUs reset palette state. A matching set is re-scrolled and a different one reloaded.
     */
    private void refreshFromState(String necessarySkuGuid, SessionState sessionState, String skuSetGuid) throws Exception {
        boolean isCurrentSkuGuid = skuUnit.getSkuMetadata().getSkuGuid().equals(necessarySkuGuid);
        boolean isTwoColorMode = isTwoColorMode();
        boolean isCurrentSkuSetSkuGuid = skuUnit.getSkuMetadata().getSkuGuid().equals("SKU_SET_SKU_ID");

        if (!hasColorItem(sessionState)) {
            if (isCurrentSkuSetSkuGuid) {
                scrollMultiColorTo(true);
                showSkuSetProductInfo(skuUnit.getSkuSetUnit());
            } else {
                refreshPaletteState(isTwoColorMode);
                refreshSkuPanel();
            }
            return;
        }

        boolean isMatchingSkuSet = isCurrentSkuSet(skuSetGuid);

        if (isCurrentSkuSetSkuGuid) {
            if (isMatchingSkuSet) {
                scrollMultiColorTo(true);
                showSkuSetProductInfo(skuUnit.getSkuSetUnit());
            } else {
                showSkuSets(false);
            }
            return;
        }

        // Single-colour mode restores both bars from the restored session.
        if (!isTwoColorMode) {
            this.colorIntensityBar.setProgress(colorIntensityOf(sessionState));
            this.shineSeekBar.setProgress(shineIntensityOf(sessionState));
        }

        boolean isPaletteSameSetAndPalette = isCurrentCategory();
        // An equivalent palette means same SKU and, for multi-colour SKUs, the same category; only
        // then is the selection reused instead of reloading palettes.
        boolean isEquivalentPaletteComparison = isCurrentSkuGuid &&
            (!skuUnit.supportsMultiColor() || isPaletteSameSetAndPalette);
        if (isEquivalentPaletteComparison) {
            if (isTwoColorMode) {
                perfectStyleUnit.selectByName(skuUnit.getSelectedPalette(), false);
                List<ColorPrimitive> colors = colorsFromSession(sessionState);
                // Restored colours replace the picker colours only when there are at least two.
                if (!CollectionUtils.isEmpty(colors) && colors.size() > 1) {
                    perfectStyleUnit.setColors(colors);
                }
            } else {
                this.selectCurrentPalette(true);
            }
        } else {
            if (skuUnit.supportsMultiColor()) {
                selectCurrentCategory();
            }
            setupPalettes(false);
        }

        refreshSkuPanel();
    }

    private void refreshSkuPanel() {
        applyIfNeededForSku(skuUnit);
    }

    /**
     * Same rule as getCurrentColors, applied to the event's session state.
     */
    private static List<ColorPrimitive> colorsFromSession(SessionState sessionState) {
        List<ColorPrimitive> origColors = new ArrayList<>();
        DataEditCenter.ColorItem colorItem = sessionState.getDataEditCenter().getColorItem();
        if (colorItem != null &&
            !TextUtils.isEmpty(colorItem.getPaletteGuid()) &&
            !CollectionUtils.isEmpty(colorItem.getColors())) {
            origColors.addAll(colorItem.getColors());
        }

        return origColors;
    }

    /**
     * Two-colour mode clears the picker; single-colour mode reselects the grid palette.
     */
    private void refreshPaletteState(boolean performTwoColorAction) {
        if (performTwoColorAction) {
            perfectStyleUnit.clearSelection();
        } else {
            selectCurrentPalette(true);
        }
    }

    @Override
    protected void onCloseRequested() {
        // While the fine-tune dialog is open, a close request only hides the bars.
        if (fineTuneView != null) {
            getPanelHost().setToolbarVisibility(View.INVISIBLE);
        } else {
            super.onCloseRequested();
        }
    }

    /**
     * Delegates to syncSeekBars.
     */
    public static Completable createInitCompletable(SkuUnit skuUnit, SeekBarUnit colorIntensity, SeekBarUnit shineIntensity) {
        return syncSeekBars(skuUnit, colorIntensity, shineIntensity);
    }

    /**
     * Delegates to syncSeekBars.
     */
    public static Completable updateSeekBars(SkuUnit skuUnit, SeekBarUnit colorIntensity, SeekBarUnit shineIntensity) {
        return syncSeekBars(skuUnit, colorIntensity, shineIntensity);
    }

    /**
     * Delegates to syncSeekBars.
     */
    public static Completable initIntensity(SkuUnit skuUnit, SeekBarUnit colorIntensity, SeekBarUnit shineIntensity) {
        return syncSeekBars(skuUnit, colorIntensity, shineIntensity);
    }

    public static Completable syncSeekBars(SkuUnit skuUnit, SeekBarUnit colorIntensity, SeekBarUnit shineIntensity) {
        // The palette is captured at call time. Its first stored colour is read on an io thread,
        // and negative values become 50, e.g. (-1, 35) gives 50 and 35.
        final SkuUnit.Palette palette = skuUnit.getSelectedPalette();
        return Single
            .fromCallable(new Callable<SkuUnit.Selection>() {
                @Override
                public SkuUnit.Selection call() throws Exception {
                    YMKPrimitiveData.PalettePrimitive pd = (YMKPrimitiveData.PalettePrimitive) palette.getPrimitive();
                    // NONE, or a palette with no colours, gives a default Selection.
                    if (pd == YMKPrimitiveData.PalettePrimitive.NONE) {
                        return new SkuUnit.Selection.Builder().build();
                    } else {
                        List<ColorPrimitive> origColors = PanelDataCenter.getColors(pd);
                        if (origColors.isEmpty()) {
                            return new SkuUnit.Selection.Builder().build();
                        }
                        int primaryIntensity = origColors.get(0).getIntensity();
                        int secondaryIntensity = origColors.get(0).getShineIntensity();
                        return new SkuUnit.Selection.Builder()
                            .colorIntensity(primaryIntensity < 0 ? 50 : primaryIntensity)
                            .shineIntensity(secondaryIntensity < 0 ? 50 : secondaryIntensity)
                            .build();
                    }
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess(new Consumer<SkuUnit.Selection>() {
                @Override
                public void accept(SkuUnit.Selection selection) throws Exception {
                    // Both bars are set on the main thread.
                    colorIntensity.setProgress(selection.getColorIntensity());
                    shineIntensity.setProgress(selection.getShineIntensity());
                }
            }).toCompletable();
    }
}
