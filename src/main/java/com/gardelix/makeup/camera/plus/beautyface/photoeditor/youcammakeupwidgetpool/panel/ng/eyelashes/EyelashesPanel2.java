/*
 * Hosts a makeup panel that edits two categories, eyelashes and mascara, each driven by its own
 * controller with its own SKU unit. Both categories share one category tab, one intensity seek bar
 * and one color picker. applyTemplate loads both SKU panels in parallel, and combineResults then
 * picks a single category, runs the eyelash selection and after it the mascara refresh, and
 * finally syncs the picker, seek bar and SKU panel. Seek bar drags, color edits and tab switches
 * go through applySkuToPanel. That call pushes the pattern, palette and colors into the Stylist
 * singleton, writes a DataEditor into the edit session and runs the Stylist task. The shared field
 * currentSubType decides which controller's SKU unit counts as active. initViews has to run before
 * setupColorPicker, because the picker is handed the seek bar.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyelashes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.DataEditor;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.FeatureTabUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.UnitFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import w.dialogs.BusyIndicatorDialog;

public class EyelashesPanel2 extends EditingSessionPanel.LegacyEditingSessionPanel {

    /**
     * Shows the eyelash or the mascara page; both tab handlers set its displayed child to the
     * selected tab index.
     */
    private ViewFlipper categoryFlipper;
    /**
     * The one intensity slider for both categories. It is null until initSeekBar runs from
     * onActivityCreated, and every progress getter and setter below reads it directly.
     */
    private SeekBarUnit intensitySeekBar;
    /**
     * Created in initEyelashes with this panel and the panel view; it supplies the primary SKU
     * unit.
     */
    EyelashesController eyelashesController;
    /**
     * Created in initMascara; it supplies the secondary SKU unit.
     */
    MascaraController mascaraController;
    CategoryTabUnit categoryTab;
    /**
     * The category being edited. It starts as NONE and is set by resolveSubType, showEyelashes,
     * showMascara and onImageStateChanged. combineResults, getActiveSkuUnit and the color picker's
     * onEdited all branch on it.
     */
    ItemSubType currentSubType = ItemSubType.NONE;
    /**
     * Set through setMenuUpdatePending and consumed at most once by the next onResume;
     * applyTemplate clears it, so a template applied in between drops the pending refresh.
     */
    private boolean menuUpdatePending;
    /**
     * True when a template is applied while the session has no DataEditor. shouldSkipPattern
     * reports it, and clearCachedState resets it to false.
     */
    private boolean isFromOriginal;
    /**
     * Makes sure the panel-opened click event is sent at most once per resume. onResume resets it,
     * and onTabInteraction sets it on the first user tab click.
     */
    private boolean tabLogged;
    /**
     * Assigned in setupColorPicker, which runs right after initViews in onActivityCreated.
     */
    ColorPickerUnit colorPickerUnit;

    /**
     * Returned by getSkuEventListener. The eyelash unit is the primary SKU panel and the mascara
     * unit is the secondary one.
     */
    private final SkuPanel.SkuEventListener skuListener = new EditingSessionPanel.SkuPanelBinding() {

        @Override
        public void onPanelOpened() {
            // Sends the click event of the category whose tab is selected. It is called from
            // onTabInteraction on the first user tab switch after a resume.
            switch (categoryTab.getSelectedSubType()) {
                case EYELASHES:
                    new ClickEventLogger(YMKFeatures.EventFeature.FakeEyelashes).send();
                    break;
                case MASCARA:
                    new ClickEventLogger(YMKFeatures.EventFeature.Eyelashes).send();
                    break;
                default:
                    break;
            }
        }

        @Override
        public SkuUnit getPrimarySkuPanel() {
            return eyelashesController.getSkuManager();
        }

        @Override
        protected SkuUnit getSecondarySkuPanel() {
            return mascaraController.getSkuManager();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    /**
     * Clears the deferred menu update and records whether the session was empty before any SKU
     * action runs. It then fixes currentSubType and zips the two SKU panel loads, so
     * combineResults sees both results at once. If either load fails, zip fails and combineResults
     * never runs; ignoreElement discards the Boolean it returns.
     */
    @Override
    protected Completable applyTemplate(
            final TemplateItem templateItem) {
        menuUpdatePending = false;
        // Recorded before the loads, so shouldSkipPattern and shouldReloadSku reflect the session
        // as it was when the template arrived.
        isFromOriginal = isSessionEmpty();
        resolveSubType(templateItem);
        return Single
                .zip(applySkuPanelAction(eyelashesController.getSkuManager()),
                        applySkuPanelAction(mascaraController.getSkuManager()),
                        (eyelashesLoaded, mascaraLoaded) -> combineResults(eyelashesLoaded, mascaraLoaded))
                .ignoreElement();
    }

    /**
     * Decides which category to apply after both SKU loads finish. eyelashesLoaded and
     * mascaraLoaded are the eyelash and mascara load results. Only one category is applied, chosen
     * by currentSubType; anything other than MASCARA counts as eyelashes.
     */
    private Boolean combineResults(Boolean eyelashesLoaded, Boolean mascaraLoaded) throws Exception {
        // Only the category in currentSubType is applied. For example, with both loads true and
        // currentSubType MASCARA, eyelashes is false and mascara is true. With EYELASHES, the
        // result is the reverse.
        boolean isNeedApplyEyelashes = eyelashesLoaded && (currentSubType != ItemSubType.MASCARA);
        boolean isNeedApplyMascara = mascaraLoaded && (currentSubType == ItemSubType.MASCARA);
        boolean mightSelect = isNeedApplyEyelashes || isNeedApplyMascara;

        // In consultation mode, with a built-in eyelash SKU and a non-built-in mascara SKU, the
        // mascara tab is forced and mascara is applied instead of eyelashes. Otherwise the tab
        // follows currentSubType. Quick launch is only considered when some category would be
        // applied at all.
        if (mightSelect && shouldApplyQuickLaunch()) {// apply quick launch
            categoryTab.selectTab(categoryTab.mascaraTab);
            isNeedApplyMascara = true;
            isNeedApplyEyelashes = false;
        } else {// restore selection
            // syncCategoryTab selects the tab programmatically; the tab handlers only flip the
            // page for non-user selections, so no SKU action starts here.
            syncCategoryTab(currentSubType);
        }
        // The tabs stay disabled from initCategoryTabs until this point, so the user cannot switch
        // category before the first load completes.
        categoryTab.setTabsEnabled(true);

        Log.info("EyelashesPanel", "skuUnit first subType: " + currentSubType);
        Log.info("EyelashesPanel", "isFromOriginal: " + isFromOriginal);
        Log.info("EyelashesPanel", "isNeedApplyEyelashes: " + isNeedApplyEyelashes);
        Log.info("EyelashesPanel", "isNeedApplyMascara: " + isNeedApplyMascara);

        // Final copies let the nested callbacks capture the decision after the locals above were
        // reassigned.
        final boolean applyMascaraNow = isNeedApplyMascara;
        final boolean applyAnyNow = mightSelect;
        // The eyelash controller runs first and the mascara refresh starts only in its onFinished
        // callback, so the two controllers never update at the same time. The second argument is
        // true when eyelashes is the current category or an eyelash SKU is already selected.
        eyelashesController.applySelection(
                isNeedApplyEyelashes,
                (currentSubType == ItemSubType.EYELASHES) || hasEyelashSelection(),
                false,
                false,
                new EyelashesController.EyelashesCallback() {
                    @Override
                    public void onFinished() {
                        // Receives the mascara decision computed above. The second argument is
                        // true when mascara is the current category or a mascara SKU is selected.
                        mascaraController.refreshPalette(
                                applyMascaraNow,
                                (currentSubType == ItemSubType.MASCARA) || hasMascaraSkuSelection(),
                                false,
                                new MascaraController.FinishCallback() {
                                    @Override
                                    public void onFinished() {

                                        EyelashesPanel controller;
                                        // Any currentSubType other than EYELASHES picks the
                                        // mascara controller. That controller's SKU panel is
                                        // hidden and its SKU guid is handed to the color picker.
                                        if (currentSubType == ItemSubType.EYELASHES) {
                                            controller = eyelashesController;
                                        } else {
                                            controller = mascaraController;
                                        }
                                        controller.getSkuManager().hidePanel();
                                        colorPickerUnit.setSkuGuid(controller.getSkuManager().getSkuMetadata().getSkuGuid());
                                        // When nothing was applied, no SKU set the intensity, so
                                        // the slider is restored from the session DataEditor, or
                                        // to 75 when there is none.
                                        if (!applyAnyNow) {
                                            syncIntensityFromSession();
                                        }
                                        refreshSkuPanel();

                                        // When both categories are supported or neither controller
                                        // has a selected item, the first entry of the visible
                                        // tab's list is selected. It is applied only if this
                                        // template applied something.
                                        if (isEyelashAndMascaraReady() || isNotSelecting()) {
                                            if (categoryTab.getSelectedSubType() == ItemSubType.EYELASHES) {
                                                eyelashesController.selectPatternAt(0, applyAnyNow, EyelashesController.EyelashesCallback.NO_OP);
                                            } else { // ItemSubType.MASCARA:
                                                mascaraController.selectPaletteIndex(0, applyAnyNow, MascaraController.FinishCallback.NO_OP);
                                            }
                                        }
                                    }
                                });
                    }
                });
        // The value is never inspected; applyTemplate drops it through ignoreElement.
        return true;
    }

    /**
     * True only when consultation mode is on, the eyelash SKU is built in and the mascara SKU is
     * not. combineResults uses this to jump straight to mascara.
     */
    private boolean shouldApplyQuickLaunch() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && eyelashesController.getSkuManager().isBuiltinSku()
                && !mascaraController.getSkuManager().isBuiltinSku();
    }

    /**
     * The session counts as empty when it has no DataEditor; this is the inverse of hasSession.
     */
    private boolean isSessionEmpty() {
        return getEditSession().getDataEditor() == null;
    }

    void setFromOriginal(boolean fromOriginal) {
        isFromOriginal = fromOriginal;
    }

    /**
     * Sets the slider from the session DataEditor intensity, falling back to 75 when the session
     * has none.
     */
    void syncIntensityFromSession() {
        setIntensityProgress(getSessionIntensity(getEditSession()));
    }

    void releaseController() {
        releasePanel();
    }

    void restartController() {
        restartPanelIfNeeded();
    }

    /**
     * The false first argument matches every other applySku call in this panel; the callback hears
     * the outcome.
     */
    void applyEyelashSku(SkuUnit.ActionCallback actionCallback) {
        eyelashesController.getSkuManager().applySku(false, actionCallback);
    }

    void applyMascaraSku(SkuUnit.ActionCallback actionCallback) {
        mascaraController.getSkuManager().applySku(false, actionCallback);
    }

    void refreshMascaraPalette(final MascaraController.FinishCallback finishCallback) {
        // Refreshes the mascara palette with the second flag set to true, unlike the initial
        // refresh in combineResults, which depends on the selection.
        mascaraController.refreshPalette(false, true, false, finishCallback);
    }

    /**
     * Runs on a user tab switch to eyelashes. A perfect-SKU session with no eyelash SKU selected
     * first applies the eyelash SKU. A perfect session, or one whose SKU key already names
     * eyelashes, shows the page directly. Any other session first applies the eyelash brand. Both
     * the apply and the cancel callbacks call showEyelashes, so the switch completes either way.
     */
    private void onEyelashCategorySelected() {
        if (hasPerfectSku() && !eyelashesController.hasSkuSelection()) {
            eyelashesController.getSkuManager().applySku(false, new SkuUnit.ActionCallback() {
                @Override
                public void onApply() {
                    showEyelashes();
                }

                @Override
                public void onCancel() {
                    showEyelashes();
                }
            });
        } else {
            // getCurrentSkuKey falls back to NONE's name when the session has no DataEditor. An
            // empty session therefore takes the applyBrand path unless NONE's name equals the
            // eyelash name.
            if ((!hasNoSku() && hasPerfectSku()) || getCurrentSkuKey().equals(ItemSubType.EYELASHES.getName())) {
                showEyelashes();

            } else {
                eyelashesController.getSkuManager().applyBrand(true, new SkuUnit.ActionCallback() {
                    @Override
                    public void onApply() {
                        showEyelashes();
                    }

                    @Override
                    public void onCancel() {
                        showEyelashes();
                    }
                });
            }
        }
    }

    /**
     * Brings the eyelash page in line with its SKU state. A selected SKU refreshes the selection.
     * Without one, a leftover selected item is reset, or the slider is hidden when nothing is
     * selected. The second check runs after the refresh, so it sees the state that
     * refreshSelection left behind.
     */
    private void showEyelashes() {
        if (eyelashesController.hasSkuSelection()) {
            eyelashesController.refreshSelection(false);
        }
        if (!eyelashesController.hasSkuSelection()) {
            if (eyelashesController.hasSelectedItem()) {
                eyelashesController.resetSelection2();
            } else {
                setSeekBarVisibility(false);
            }
        }
        // From here getActiveSkuUnit, the color picker callbacks and later template loads treat
        // eyelashes as the current category.
        currentSubType = ItemSubType.EYELASHES;
        eyelashesController.getSkuManager().showSkuView();
        colorPickerUnit.setSkuGuid(eyelashesController.getSkuManager().getSkuMetadata().getSkuGuid());
        if (eyelashesController.recyclerView != null && eyelashesController.recyclerView.getAdapter() != null) {
            // The adapter is cast to HolderTypeFactory to read its selected position, which keeps
            // the selected item in view after the switch.
            RecyclerViewScrollHelper.scrollToPosition(eyelashesController.recyclerView, ((HolderTypeFactory) eyelashesController.recyclerView.getAdapter()).getSelectedPosition());
        }
    }

    /**
     * The mascara counterpart of onEyelashCategorySelected, with the same three paths. It checks
     * mascara's SKU selection and compares the session key against the mascara name.
     */
    private void onMascaraCategorySelected() {
        if (hasPerfectSku() && !mascaraController.hasSkuSelection()) {
            mascaraController.getSkuManager().applySku(false, new SkuUnit.ActionCallback() {
                @Override
                public void onApply() {
                    showMascara();
                }

                @Override
                public void onCancel() {
                    showMascara();
                }
            });

        } else {
            if ((!hasNoSku() && hasPerfectSku()) || getCurrentSkuKey().equals(ItemSubType.MASCARA.getName())) {
                showMascara();

            } else {
                mascaraController.getSkuManager().applyBrand(true, new SkuUnit.ActionCallback() {
                    @Override
                    public void onApply() {
                        showMascara();
                    }

                    @Override
                    public void onCancel() {
                        showMascara();
                    }
                });
            }
        }
    }

    /**
     * With a mascara SKU selected, the brand palette of the mascara SKU is reselected. Without
     * one, a selected item is cleared, or the slider is hidden when nothing is selected. The page
     * then becomes the current category.
     */
    private void showMascara() {
        if (mascaraController.hasSkuSelection()) {
            mascaraController.selectPalette(mascaraController.getSkuManager().getBrandPalette());
        }
        if (!mascaraController.hasSkuSelection()) {
            if (mascaraController.hasSelectedItem()) {
                mascaraController.clearSelection();
            } else {
                setSeekBarVisibility(false);
            }
        }
        currentSubType = ItemSubType.MASCARA;
        mascaraController.getSkuManager().showSkuView();
        colorPickerUnit.setSkuGuid(mascaraController.getSkuManager().getSkuMetadata().getSkuGuid());
        if (mascaraController.recyclerView != null && mascaraController.recyclerView.getAdapter() != null) {
            RecyclerViewScrollHelper.scrollToPosition(mascaraController.recyclerView, ((HolderTypeFactory) mascaraController.recyclerView.getAdapter()).getSelectedPosition());
        }
    }

    private boolean hasNoSku() {
        // False when the session has no DataEditor. The check compares against the NO_SKU_METADATA
        // constant by identity.
        return getEditSession().getDataEditor() != null && getEditSession().getDataEditor().getSkuType() == SkuManager2.NO_SKU_METADATA;
    }

    private boolean hasPerfectSku() {
        // False when the session has no DataEditor; otherwise true only for the PERFECT_METADATA
        // constant.
        return getEditSession().getDataEditor() != null && getEditSession().getDataEditor().getSkuType() == SkuManager2.PERFECT_METADATA;
    }

    /**
     * Returns the SKU type's key, or NONE's name when the session has no DataEditor.
     */
    private String getCurrentSkuKey() {
        return getEditSession().getDataEditor() != null ? getEditSession().getDataEditor().getSkuType().getKey() : ItemSubType.NONE.getName();
    }

    /**
     * Copies the mascara's current pattern into the eyelash SKU unit. This happens only when the
     * eyelash controller has an SKU selection, the mascara controller has a selected item, and
     * PanelDataCenter reports the pattern name as ready for mascara; otherwise nothing changes.
     */
    void syncMascaraToEyelash() {
        if (eyelashesController.hasSkuSelection() && mascaraController.hasSelectedItem()) {
            String maskName = mascaraController.getCurrentPattern().getPatternName();
            if (!PanelDataCenter.isReadyForMascara(maskName)) {
                return;
            }
            eyelashesController.getSkuManager().setBrandPattern(mascaraController.getCurrentPattern());
        }
    }

    /**
     * Mirror of syncMascaraToEyelash: the eyelash palette goes into the mascara SKU unit, gated by
     * PanelDataCenter.isReadyForEyelash on the palette name.
     */
    void syncEyelashToMascara() {
        if (mascaraController.hasSkuSelection() && eyelashesController.hasSelectedItem()) {
            String palette = eyelashesController.getCurrentPalette().getPaletteName();
            if (!PanelDataCenter.isReadyForEyelash(palette)) {
                return;
            }
            mascaraController.getSkuManager().setBrandPalette(eyelashesController.getCurrentPalette());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting this lets the first user tab click after a resume send the panel-opened event
        // again.
        tabLogged = false;
        if (menuUpdatePending) {
            menuUpdatePending = false;
            Log.info("EyelashesPanel", "onResume update eyelashMenu");
            // The deferred eyelash menu update is replayed once. The second flag follows
            // isPerfectSession, which is also true when the session has no DataEditor.
            if (isPerfectSession()) {
                eyelashesController.applySelection(false, true, true, false, EyelashesController.EyelashesCallback.NO_OP2);
            } else {
                eyelashesController.applySelection(false, false, true, false, EyelashesController.EyelashesCallback.NO_OP2);
            }
        }
    }

    final void setMenuUpdatePending(boolean menuUpdatePending) {
        this.menuUpdatePending = menuUpdatePending;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_eyelash, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // initViews creates the slider before setupColorPicker hands it to the picker, so the two
        // calls cannot swap.
        super.onActivityCreated(savedInstanceState);
        initViews();
        setupColorPicker();
    }

    /**
     * Builds the color picker and wires it to the panel. Color edits are written into the session
     * DataEditor and re-applied through applySkuToPanel. Apply and reset build a Stylist preview
     * for the active SKU unit. Open snapshots the session colors into ColorPickerStore. A compare
     * handler shows the stored colors against the current ones.
     */
    private void setupColorPicker() {
        final ColorPickerUnit.CompareHandler compareHandler = new ColorPickerUnit.CompareHandler(this);
        colorPickerUnit = ColorPickerUnit.create(
                this,
                new ColorPickerPresenter<YMKPrimitiveData.ColorPrimitive>() {
                    @Override
                    public void onColorsChanged(List<YMKPrimitiveData.ColorPrimitive> colors) {
                        // Writes the colors into the session DataEditor first, so applySkuState
                        // later reads them. The active unit is then re-applied with both the
                        // intensity-changed and the skip-preview flags set.
                        storeColors(colors);
                        applySkuToPanel(getActiveSkuUnit(), true, true, EyelashesController.EyelashesCallback.NO_OP);
                    }

                    @Override
                    public Completable onApply() {
                        // Marks the active palette as applied in ColorPickerHelper, then returns
                        // the preview built from the picker's current selection.
                        SkuUnit.Palette palette = getActiveSkuUnit().getPalette();
                        ColorPickerHelper.getInstance().markApplied(palette.getId(), palette.getPaletteName());
                        return buildPreview();
                    }

                    Completable createPreview(SkuUnit skuUnit) {
                        // The preview uses the active unit's brand palette data and pattern
                        // primitive together with the current session state and the EYE_LASHES
                        // mode.
                        return PanelDataCenter.createPreview(
                                (YMKPrimitiveData.PalettePrimitive) skuUnit.getBrandPalette().getData(),
                                (YMKPrimitiveData.PatternPrimitive) skuUnit.getPattern().getPrimitive(),
                                getSessionState(), getBeautyMode());
                    }

                    @Override
                    public void onOpen() {
                        // Runs when the picker opens, before any edit, so the store holds the
                        // colors as they were at that point.
                        persistColors();
                    }

                    @Override
                    public void onEdited() {
                        // Only the mascara page shows palette swatches for the edited colors, so
                        // only its adapter is told to redraw.
                        if (currentSubType == ItemSubType.MASCARA) {
                            mascaraController.getPaletteAdapter().notifyItemsChanged();
                        }
                    }

                    @Override
                    public void onReset() {
                        // Restores the colors saved for the active palette and pattern pair. It
                        // returns quietly when none are stored. Otherwise it refreshes the picker,
                        // opens a busy session and marks the reset. It then builds the preview on
                        // the main thread, closes the busy session whether the preview succeeds or
                        // fails, and feeds the stored colors back through onColorsChanged.
                        // Failures are only logged.
                        DataEditor dataEditor = buildEditCenter().getDataEditor();
                        final List<YMKPrimitiveData.ColorPrimitive> colors = dataEditor.getColors();
                        if (CollectionUtils.isEmpty(colors)) {
                            return;
                        }
                        updateColorPicker(dataEditor);

                        final BusySession progressUnit = newBusySession();
                        ColorPickerHelper.getInstance().markReset(dataEditor.getSkuType().getGuid(), dataEditor.getFirstGuid());

                        addDisposable(buildPreview().observeOn(AndroidSchedulers.mainThread())
                                .doFinally(progressUnit::close)
                                .subscribe(
                                        () -> applyColors(colors),
                                        e -> logError(e)
                                ));
                    }

                    private void logError(Throwable t) throws Exception {
                        Log.error("EyelashesPanel", "[onReset] failed.", t);
                    }

                    private void applyColors(List<YMKPrimitiveData.ColorPrimitive> colors) throws Exception {
                        onColorsChanged(colors);
                    }

                    @Override
                    public void onOpenCamera() {
                        final SkuUnit skuUnit = getActiveSkuUnit();
                        YMKPrimitiveData.PalettePrimitive paletteObj = (YMKPrimitiveData.PalettePrimitive) skuUnit.getBrandPalette().getData();
                        YMKPrimitiveData.PatternPrimitive patternObj = (YMKPrimitiveData.PatternPrimitive) skuUnit.getPattern().getPrimitive();
                        // Launches the camera for the active SKU. The palette guid is sent as both
                        // SkuItemGuid and PaletteGuid, and the extras ask the camera to finish
                        // back here without clearing the session and buffer.
                        startActivity(new Intent(getContext(), CameraActivity.class).putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                                .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                                .putExtra("SkuGuid", skuUnit.getSkuInfo().getSkuGuid())
                                .putExtra("SkuItemGuid", paletteObj.getGuid())
                                .putExtra("PatternGuid", patternObj.getGuid())
                                .putExtra("PaletteGuid", paletteObj.getGuid())
                                .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
                    }

                    @Override
                    public void onCompareStart() {
                        // Shows buildEditCenter's stored-color version of the session while the
                        // compare button is held.
                        compareHandler.show(colorPickerUnit, buildEditCenter());
                    }

                    @Override
                    public void onCompareEnd() {
                        compareHandler.hide(colorPickerUnit);
                    }

                    // Moves the slider to the intensity of the picker's selected color. On the
                    // mascara page, the selected palette swatch takes the picker's colors and is
                    // redrawn. The Stylist preview is built last. The selected index must be a
                    // valid position in the picker's color list.
                    Completable buildPreview() {
                        int selectedIndex = colorPickerUnit.getSelectedIndex();
                        int intensity = ((YMKPrimitiveData.ColorPrimitive) colorPickerUnit.getColors().get(selectedIndex)).getIntensity();
                        setIntensityProgress(intensity);
                        if (currentSubType == ItemSubType.MASCARA && mascaraController.getPaletteAdapter().hasSelection()) {
                            ((ColorAdapter.ColorItem) mascaraController.getPaletteAdapter().getSelectedItem()).setColors(colorPickerUnit.getColors());

                            mascaraController.getPaletteAdapter().notifyItemChanged(mascaraController.getPaletteAdapter().getSelectedPosition());
                        }
                        return createPreview(getActiveSkuUnit());
                    }

                    // Wraps the current edit session in a new DataEditCenter. When
                    // ColorPickerStore has colors for the palette and pattern guid pair, they
                    // replace the editor's colors. The intensity comes from the first stored
                    // color: stored intensities of 60 and 40 give an editor intensity of 60.
                    DataEditCenter buildEditCenter() {
                        final SkuUnit skuUnit = getActiveSkuUnit();
                        YMKPrimitiveData.PalettePrimitive paletteObj = (YMKPrimitiveData.PalettePrimitive) skuUnit.getBrandPalette().getData();
                        YMKPrimitiveData.PatternPrimitive patternObj = (YMKPrimitiveData.PatternPrimitive) skuUnit.getPattern().getPrimitive();
                        DataEditCenter dataEditCenter = new DataEditCenter(getEditSession());
                        List<YMKPrimitiveData.ColorPrimitive> lastColors = ColorPickerStore.getInstance().getColors(paletteObj.getGuid(), patternObj.getGuid());
                        if (!CollectionUtils.isEmpty(lastColors)) {
                            DataEditor dataEditor = dataEditCenter.getDataEditor();
                            dataEditor.setColors(lastColors);
                            dataEditor.setIntensity(lastColors.get(0).getIntensity());
                            dataEditCenter.setDataEditor(dataEditor);
                        }
                        return dataEditCenter;
                    }

                    // Saves the session colors once per first and second guid pair; an existing
                    // entry is never overwritten. Before saving, every color returned by getColors
                    // takes the editor's intensity, cast to int. With no DataEditor, nothing is
                    // saved.
                    void persistColors() {
                        DataEditor dataEditor = getEditSession().getDataEditor();
                        if (dataEditor == null) {
                            return;
                        }
                        if (!ColorPickerStore.getInstance().contains(dataEditor.getFirstGuid(), dataEditor.getSecondGuid())) {
                            List<YMKPrimitiveData.ColorPrimitive> cloneColors = dataEditor.getColors();
                            for (YMKPrimitiveData.ColorPrimitive color : cloneColors) {
                                color.setIntensity((int) dataEditor.getIntensity());
                            }
                            ColorPickerStore.Entry request = new ColorPickerStore.Entry.Builder()
                                    .setBeautyMode(getBeautyMode())
                                    .setPaletteGuid(dataEditor.getFirstGuid())
                                    .setPatternGuid(dataEditor.getSecondGuid())
                                    .setColors(cloneColors)
                                    .build();
                            ColorPickerStore.getInstance().save(request);
                        }
                    }

                    private void storeColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
                        // Expects a DataEditor in the session; onColorsChanged is the only caller
                        // here.
                        DataEditor dataEditor = getEditSession().getDataEditor();
                        dataEditor.setColors(colors);
                    }
                });

        // The picker drives the shared slider. Initial colors load only when the session already
        // has a DataEditor.
        colorPickerUnit.setSeekBars(new SeekBarUnit[]{intensitySeekBar});
        if (getEditSession().getDataEditor() != null) {
            updateColorPicker(getEditSession().getDataEditor());
        }
    }

    /**
     * A session marked NO_SKU_METADATA disables the picker's controls and leaves its colors
     * unchanged. Any other SKU type loads the editor's colors and enables the controls.
     */
    public void updateColorPicker(DataEditor dataEditor) {
        if (dataEditor.getSkuType() != SkuManager2.NO_SKU_METADATA) {
            colorPickerUnit.setColors(dataEditor.getColors());
            colorPickerUnit.setControlsEnabled(true);
        } else {
            colorPickerUnit.setControlsEnabled(false);
        }
    }

    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event) {
        // The base class handles the event first. Events whose state did not change stop here,
        // before any controller reloads.
        super.onImageStateChanged(event);

        final SessionState sessionState = event.getSessionState();

        if (!event.isStateChanged()) {
            return;
        }

        // The template is built from the session state. currentSubType ends up as the template's
        // own subtype, which may be neither category and then sends control to the default branch.
        TemplateItem templateItem = TemplateItem.create(sessionState, BeautyMode.EYE_LASHES);

        resolveSubType(templateItem);
        currentSubType = templateItem.getItemSubType();

        switch (currentSubType) {
            case EYELASHES:
                eyelashesController.loadSession(sessionState, new EyelashesController.EyelashesCallback() {
                    @Override
                    public void onFinished() {
                        // When exactly one category has an SKU selection, the eyelash palette is
                        // carried over to the mascara controller and selected there. Otherwise the
                        // mascara palette list is only told to redraw.
                        if (hasExclusiveSelection()) {
                            mascaraController.setPalette(eyelashesController.getCurrentPalette());
                            mascaraController.selectPalette(mascaraController.getCurrentPalette());
                        } else {
                            mascaraController.notifyPaletteChanged();
                        }
                        applySession(sessionState, eyelashesController.getSkuManager());
                    }
                });
                break;

            case MASCARA:
                mascaraController.applySessionState(sessionState, new MascaraController.FinishCallback() {
                    @Override
                    public void onFinished() {
                        if (hasExclusiveSelection()) {
                            // When exactly one category has an SKU selection, the mascara pattern
                            // becomes the eyelash pattern. Otherwise the eyelash selection is
                            // reset.
                            eyelashesController.setPattern(mascaraController.getCurrentPattern());
                            eyelashesController.refreshSelection(true);
                        } else {
                            eyelashesController.resetSelection2();
                        }
                        applySession(sessionState, mascaraController.getSkuManager());
                    }
                });
                break;

            default:
                // Neither category is current, so both controllers reload in sequence. The panel
                // is applied with empty names before the eyelash unit's session state is pushed to
                // the Stylist.
                eyelashesController.loadSession(sessionState, new EyelashesController.EyelashesCallback() {
                    @Override
                    public void onFinished() {
                        mascaraController.applySessionState(sessionState, new MascaraController.FinishCallback() {
                            @Override
                            public void onFinished() {
                                applyPanel("", "");
                                applySession(sessionState, eyelashesController.getSkuManager());
                            }
                        });
                    }
                });
                break;
        }
    }

    /**
     * Does nothing when the session state has no DataEditor. Otherwise it sets the slider from the
     * session intensity and pushes the unit's pattern, palette and that intensity into the
     * Stylist. The SKU panel state is updated without waiting for the asynchronous color load.
     */
    private void applySession(SessionState sessionState, SkuUnit skuUnit) {
        if (sessionState.getDataEditCenter() == null
                || sessionState.getDataEditCenter().getDataEditor() == null) {
            return;
        }

        setIntensityProgress(getSessionIntensity(sessionState.getDataEditCenter()));
        applyPatternAndPalette(
                skuUnit.getPattern(),
                skuUnit.getPalette(),
                getIntensityProgress(),
                EyelashesPanel.FinishListener.NO_OP);
        setSkuPanelVisible(skuUnit);
    }

    /**
     * Sets the pattern and palette on the Stylist singleton immediately, then loads the palette's
     * color primitives under a new busy session. On success, the colors and a one-element
     * intensity list are set before finish runs; an intensity of 75 becomes the list [75].
     */
    private void applyPatternAndPalette(
            final SkuUnit.Pattern2 pattern,
            final SkuUnit.Palette palette,
            final int intensity,
            final EyelashesPanel.FinishListener finish) {

        final Stylist stylist = Stylist.getInstance();
        stylist.setPattern(pattern);
        stylist.setPalette(palette);
        FutureUtils.addCallback(
                EyelashesPanel.loadPrimitives((YMKPrimitiveData.PalettePrimitive) palette.getData()),
                new EyelashesPanel.ResourceTask(newBusySession()) {
                    @Override
                    public void onSuccess(Object result) {
                        onColorsLoaded((List) result);
                    }

                    public void onColorsLoaded(List<YMKPrimitiveData.ColorPrimitive> colors) {
                        stylist.setColors(colors);
                        List<Integer> intensityList = new ArrayList<>();
                        intensityList.add(intensity);
                        stylist.setIntensities(intensityList);
                        finish.onFinished();
                    }
                });
    }

    /**
     * Selects the tab matching subType only if no tab is selected or a different one is. Any other
     * subType, such as NONE, leaves the tab unchanged.
     */
    private void syncCategoryTab(ItemSubType subType) {
        Log.info("EyelashesPanel", "subtype: " + subType);
        Log.info("EyelashesPanel", "mTab.getSelectedMode(): " + categoryTab.getSelectedSubType());
        if (subType == ItemSubType.EYELASHES
                && (!categoryTab.hasSelection() || (categoryTab.getSelectedSubType() != ItemSubType.EYELASHES))) {
            categoryTab.selectTab(categoryTab.eyelashesTab);

        } else if (subType == ItemSubType.MASCARA
                && (!categoryTab.hasSelection() || (categoryTab.getSelectedSubType() != ItemSubType.MASCARA))) {
            categoryTab.selectTab(categoryTab.mascaraTab);
        }
    }

    /**
     * Falls back to 75 when there is no DataEditor; otherwise the editor's intensity is truncated
     * to an int.
     */
    private static int getSessionIntensity(DataEditCenter dataEditCenter) {
        DataEditor dataEditor = dataEditCenter.getDataEditor();
        return dataEditor == null ? 75 : (int) dataEditor.getIntensity();
    }

    /**
     * The slider is created first. The tabs are created last and start disabled until
     * combineResults enables them.
     */
    private void initViews() {
        initSeekBar();
        initEyelashes();
        initMascara();
        initCategoryTabs();
    }

    private void initSeekBar() {
        // Only user changes are applied. While the finger is still down, skipPreview is true. The
        // unit is chosen the same way refreshSkuPanel chooses it, and the intensity-changed flag
        // is false.
        intensitySeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean isTouchUp) {
                Log.debug("EyelashesPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTouchUp);
                if (fromUser) {
                    finishYmkEditing();
                    SkuUnit skuUnit = hasExclusiveSelection() ? getFallbackSkuUnit() : getActiveSkuUnit();
                    applySkuToPanel(skuUnit, false, !isTouchUp, EyelashesPanel.FinishCallback.NO_OP);
                }
            }
        };
        // Gives the slider a revert task built from an edit activity unit with the processing
        // text.
        intensitySeekBar.setRevertTask(
                UnitFactory.createEditActivityUnit(this)
                        .setIntValue(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                        .apply());

        // The starting position comes from the session, or 75 when the session has no DataEditor.
        setIntensityProgress(getSessionIntensity(getEditSession()));
    }

    /**
     * True when exactly one of the two controllers has an SKU selection: an eyelash SKU without a
     * mascara SKU gives true, and both or neither give false.
     */
    private boolean hasExclusiveSelection() {
        return hasEyelashSelection() && !hasMascaraSkuSelection() || !hasEyelashSelection() && hasMascaraSkuSelection();
    }

    private <V extends View> V findViewById(int id) {
        return findChildView(id);
    }

    private void setSkuPanelVisible(SkuUnit sku) {
        applySkuAfterState(sku);
    }

    /** Category tabs are disabled while a controller reloads, so the category cannot change mid-load. */
    void setInteractionEnabled(boolean enabled) {
        categoryTab.setTabsEnabled(enabled);
    }

    void setBarrierTarget(View target, w.BarrierView.OnBarrierTouchListener listener) {
        // Shows the panel's barrier over the given view; clearPreview hides it, and isReady
        // reports whether it is enabled.
        showBarrier(target, listener);
    }

    /** A panel opened on the original photo selects the "none" entries without applying them. */
    boolean shouldSkipPattern() {
        return isFromOriginal;
    }

    void clearPreview() {
        hideBarrier();
    }

    boolean isReady() {
        return isBarrierEnabled();
    }

    SkuUnit.Palette getSelectedPalette() {
        return getActiveSkuUnit().getBrandPalette();
    }

    void resetSkuSelection() {
        getActiveSkuUnit().resetBrandSelection();
    }

    /**
     * Returns the eyelash unit when no eyelash SKU is selected, otherwise the mascara unit. Used
     * under hasExclusiveSelection, this is the unit without a selection: with only a mascara SKU
     * selected, it returns the eyelash unit.
     */
    private SkuUnit getFallbackSkuUnit() {
        return !hasEyelashSelection() ?
                eyelashesController.getSkuManager() : mascaraController.getSkuManager();
    }

    /**
     * Returns the current category's unit when that controller has a selected item. Otherwise it
     * returns whichever controller has an item, preferring eyelashes. For example, currentSubType
     * MASCARA with no mascara item but an eyelash item returns the eyelash unit.
     */
    private SkuUnit getActiveSkuUnit() {
        Log.info("EyelashesPanel", "current item subtype: " + currentSubType);
        if (eyelashesController.hasSelectedItem() && currentSubType == ItemSubType.EYELASHES) {
            return eyelashesController.getSkuManager();

        } else if (mascaraController.hasSelectedItem() && currentSubType == ItemSubType.MASCARA) {
            return mascaraController.getSkuManager();

        } else {
            return eyelashesController.hasSelectedItem() ?
                    eyelashesController.getSkuManager() : mascaraController.getSkuManager();
        }
    }

    /**
     * Both handlers flip the page first. Programmatic selections stop there, so only a user tap
     * logs the event and runs the category switch. The tabs are disabled until combineResults
     * enables them after the first template load.
     */
    private void initCategoryTabs() {
        categoryFlipper = (ViewFlipper) findViewById(R.id.categoryFlipper);
        categoryTab = new CategoryTabUnit(getView()) {

            @Override
            void onEyelashesTabSelected(View view, int selectedIndex, boolean isUserSelect) {
                categoryFlipper.setDisplayedChild(selectedIndex);
                if (!isUserSelect) return;
                onTabInteraction();
                onEyelashCategorySelected();
            }

            @Override
            void onMascaraTabSelected(View view, int selectedIndex, boolean isUserSelect) {
                categoryFlipper.setDisplayedChild(selectedIndex);
                if (!isUserSelect) return;
                onTabInteraction();
                onMascaraCategorySelected();
            }

            private void onTabInteraction() {
                // Sends the panel-opened event only on the first user tab switch since the last
                // resume.
                if (!tabLogged) {
                    tabLogged = true;
                    skuListener.onPanelOpened();
                }
            }
        };
        categoryTab.bindClickListeners();
        // Disabled here and enabled only at the end of combineResults.
        categoryTab.setTabsEnabled(false);
    }

    private void initEyelashes() {
        eyelashesController = new EyelashesController(this, getView());
    }

    private void initMascara() {
        mascaraController = new MascaraController(this, getView());
    }

    /**
     * With a session DataEditor, MASCARA is kept and every other template subtype becomes
     * EYELASHES. Without one, the category is inferred from the SKU units.
     */
    private void resolveSubType(TemplateItem templateItem) {
        if (hasSession()) {
            currentSubType = (templateItem.getItemSubType() == ItemSubType.MASCARA) ?
                    ItemSubType.MASCARA : ItemSubType.EYELASHES;
        } else {
            currentSubType = inferSubType();
        }
    }

    /**
     * Unsaved changes decide first, with eyelashes winning when both have changes. With no
     * changes, mascara is chosen only if its SKU is not built in while the eyelash SKU is; every
     * other combination gives eyelashes.
     */
    private ItemSubType inferSubType() {
        boolean hasNotLoadedEyelashes =
                !eyelashesController.getSkuManager().isBuiltinSku();
        boolean hasNotLoadedMascara =
                !mascaraController.getSkuManager().isBuiltinSku();

        boolean isEyelashModified = eyelashesController.hasPendingChanges();
        boolean isMascaraModified = mascaraController.hasPendingChanges();

        if (!isEyelashModified && !isMascaraModified) {
            return hasNotLoadedMascara && !hasNotLoadedEyelashes ?
                    ItemSubType.MASCARA : ItemSubType.EYELASHES;
        } else {
            return isEyelashModified ? ItemSubType.EYELASHES : ItemSubType.MASCARA;
        }
    }

    private boolean hasSession() {
        return getEditSession().getDataEditor() != null;
    }

    private void setIntensityProgress(int intensity) {
        intensitySeekBar.setProgress(intensity);
    }

    private int getIntensityProgress() {
        return intensitySeekBar.getProgress();
    }

    /**
     * Writes a fresh DataEditor into the edit session, then calls finish. When neither controller
     * is supported, the editor comes from the Stylist and takes the slider intensity. Otherwise
     * the brand palette's colors load asynchronously, and the editor is built with
     * NO_SKU_METADATA, the unit's pattern and palette names, the loaded colors and the slider
     * intensity. requireNonNull throws if the load produced a null list.
     */
    private void applySkuState(final SkuUnit sku,
                               final EyelashesPanel.FinishListener finish) {
        final DataEditCenter center = getEditSession();
        if (!isSkuPanelEnabled()) {
            DataEditor dataEditor = Stylist.getInstance().newDataEditor();
            dataEditor.setIntensity(getIntensityProgress());
            center.setDataEditor(dataEditor);
            finish.onFinished();
        } else {
            FutureUtils.addCallback(
                    EyelashesPanel.loadPrimitives((YMKPrimitiveData.PalettePrimitive) sku.getBrandPalette().getData()),
                    new EyelashesPanel.ResourceTask(newBusySession()) {
                        @Override
                        public void onSuccess(Object result) {
                            onColorsLoaded((List) result);
                        }

                        public void onColorsLoaded(List<YMKPrimitiveData.ColorPrimitive> colorPrimitiveList) {
                            DataEditor dataEditor = new DataEditor(
                                    SkuManager2.NO_SKU_METADATA,
                                    sku.getPattern().getPatternName(),
                                    sku.getPalette().getPaletteName(),
                                    null,
                                    Objects.requireNonNull(colorPrimitiveList),
                                    getIntensityProgress());
                            dataEditor.setIntensity(getIntensityProgress());
                            center.setDataEditor(dataEditor);
                            finish.onFinished();
                        }
                    });
        }
    }

    private void setSeekBarVisibility(boolean isVisible) {
        // Hidden means GONE, so the slider takes no layout space.
        intensitySeekBar.setVisibilityState(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true when the session has no DataEditor. This is why onResume treats an empty
     * session like a perfect one.
     */
    final boolean isPerfectSession() {
        DataEditor dataEditor = getEditSession().getDataEditor();
        return dataEditor != null ? SkuManager2.isPerfectMetadata(dataEditor.getSkuType()) : true;
    }

    final SeekBarUnit getIntensitySeekBar() {
        return intensitySeekBar;
    }

    final String getFirstGuid() {
        DataEditor dataEditor = getEditSession().getDataEditor();
        // Returns an empty string when the session has no DataEditor.
        return dataEditor != null ? dataEditor.getFirstGuid() : "";
    }

    final String getSecondGuid() {
        DataEditor dataEditor = getEditSession().getDataEditor();
        return dataEditor != null ? dataEditor.getSecondGuid() : "";
    }

    /**
     * Uses the session intensity only when onIntensityChange is true and the SKU is a default one;
     * otherwise the slider value is used. For example, a default SKU with session 60 and slider 40
     * sends 60. The selection is applied on the database scheduler, and its resulting intensity is
     * set on the slider on the main thread. The subscription is disposed with the panel.
     */
    final void applyIntensityFromSku(final SkuUnit sku, final boolean onIntensityChange) {
        int lastIntensity = getSessionIntensity(getEditSession());
        if (!onIntensityChange || !sku.isDefaultSku()) {
            lastIntensity = intensitySeekBar.getProgress();
        }
        Log.info("EyelashesPanel", "lastIntensity: " + lastIntensity);
        final SkuUnit.Selection selection =
                new SkuUnit.Selection.Builder().intensity(lastIntensity).build();

        addDisposable(Single
                .fromCallable(() -> sku.applySelection(selection).getIntensity())
                .subscribeOn(YmkDatabase.queryScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(intensity -> {
                    Log.info("EyelashesPanel", "intensity from sku: " + intensity);
                    setIntensityProgress(intensity);
                }, RxSchedulers.ERROR_CONSUMER)
        );

    }

    /**
     * A unit from the category without a selection is used when exactly one category has an SKU;
     * otherwise the active unit is used.
     */
    final void refreshSkuPanel() {
        SkuUnit skuUnit = hasExclusiveSelection() ? getFallbackSkuUnit() : getActiveSkuUnit();
        setSkuPanelVisible(skuUnit);
    }

    /**
     * The SKU panel is refreshed first. A default SKU, with no eyelash item and neither controller
     * supported, takes the eyelash controller's secondary pattern for both controllers; the
     * eyelash SKU is applied first when it has no selection, and a cancel continues too. Every
     * other case applies the unit's own pattern and palette.
     */
    final void applySkuToPanel(final SkuUnit daoItem,
                               final boolean onIntensityChanged,
                               final boolean skipPreview,
                               final EyelashesPanel.FinishCallback finishCallback) {

        refreshSkuPanel();

        Log.info("EyelashesPanel", "skuUnit subType: " + currentSubType);

        SkuUnit.Pattern2 patternHolder = daoItem.getPattern();
        final SkuUnit.Palette paletteHolder = daoItem.getPalette();

        if (daoItem.isDefaultSku() && !eyelashesController.hasSelectedItem() && !isSkuPanelEnabled()) {

            if (!eyelashesController.hasSkuSelection()) {

                eyelashesController.getSkuManager().applySku(false, new SkuUnit.ActionCallback() {

                    @Override
                    public void onApply() {
                        chooseDefaultPattern();
                    }

                    @Override
                    public void onCancel() {
                        chooseDefaultPattern();
                    }

                    private void chooseDefaultPattern() {
                        final SkuUnit.Pattern2 patternHolder = eyelashesController.getSecondaryPattern();
                        Log.info("EyelashesPanel", "skuUnit patternHolder - choose default mascara pattern: " + patternHolder.getPatternName());
                        mascaraController.setPattern(patternHolder);
                        setEyelashPattern(patternHolder);
                        applyPatternSku(daoItem, onIntensityChanged, skipPreview, patternHolder, paletteHolder, finishCallback);
                    }
                });

            } else {
                final SkuUnit.Pattern2 defaultPattern = eyelashesController.getSecondaryPattern();
                Log.info("EyelashesPanel", "skuUnit patternHolder - choose default mascara pattern: " + defaultPattern.getPatternName());
                mascaraController.setPattern(defaultPattern);
                setEyelashPattern(defaultPattern);
                applyPatternSku(daoItem, onIntensityChanged, skipPreview, defaultPattern, paletteHolder, finishCallback);
            }

        } else {
            applyPatternSku(daoItem, onIntensityChanged, skipPreview, patternHolder, paletteHolder, finishCallback);
        }
    }

    /**
     * Chains the whole apply: the Stylist gets the pattern, palette and colors, then the status
     * keys are set. The picker's colors override the loaded ones when it has a selection. The
     * session DataEditor is written, the picker is refreshed, and the Stylist task runs. Any
     * exception in the last step is logged, and finishCallback still runs.
     */
    private void applyPatternSku(final SkuUnit daoItem,
                                 final boolean onIntensityChanged,
                                 final boolean skipPreview,
                                 final SkuUnit.Pattern2 patternHolder,
                                 final SkuUnit.Palette paletteHolder,
                                 final EyelashesPanel.FinishCallback finishCallback) {

        Log.info("EyelashesPanel", "skuUnit patternHolder: " + patternHolder.getPatternName());
        applyPatternAndPalette(patternHolder, paletteHolder, getIntensityProgress(),
                new EyelashesPanel.FinishListener() {
                    @Override
                    public void onFinished() {
                        updateStatusKeys(paletteHolder.getPaletteName(), patternHolder.getPatternName());
                        if (colorPickerUnit.hasSelection()) {
                            Stylist stylist = Stylist.getInstance();
                            stylist.setColors(colorPickerUnit.getColors());
                            List<Integer> intensities = new ArrayList<>();
                            // The Stylist gets one intensity, taken from the picker's first color.
                            intensities.add(((YMKPrimitiveData.ColorPrimitive) colorPickerUnit.getColors().get(0)).getIntensity());
                            stylist.setIntensities(intensities);
                        }
                        applySkuState(daoItem, new EyelashesPanel.FinishListener() {
                            @Override
                            public void onFinished() {
                                updateColorPicker(getEditSession().getDataEditor());
                                try {
                                    if (onIntensityChanged) {
                                        // Only intensity changes open a loading session. It stays
                                        // open until updatePreview closes it or the next frame
                                        // posts.
                                        startLoading(showLoadingDialog(BusyIndicatorDialog.Text.PROCESSING.stringResId));
                                    }
                                    Stylist.getInstance().applyChanges();

                                    BeautifierTaskInfo.Builder builder = BeautifierTaskInfo.builder();

                                    // With skipPreview true, the builder's task is started before
                                    // the task info is built.
                                    if (skipPreview) {
                                        builder.getTask().start();
                                    }
                                    BeautifierTaskInfo info = builder.build();
                                    // When the Stylist does not take the task and the intensity
                                    // changed, the preview is refreshed directly, which also ends
                                    // the loading session.
                                    if (!Stylist.getInstance().applyTask(info) && onIntensityChanged) {
                                        updatePreview();
                                    }
                                } catch (Throwable t) {
                                    Log.warn("EyelashesPanel", "updatePreviewWithSku", t);
                                }
                                finishCallback.onFinished();
                            }
                        });
                    }
                });
    }

    private static void updateStatusKeys(final String palette, final String pattern) {
        // Records the palette name as the default name and the pattern name as the single path in
        // StatusManager.
        StatusManager.getInstance().setDefaultName(palette);
        StatusManager.getInstance().setSinglePath(pattern);
    }

    final boolean isEyelashAndMascaraReady() {
        // Both controllers must be supported, unlike isSkuPanelEnabled, which needs only one.
        return eyelashesController.isSupported() && mascaraController.isSupported();
    }

    private boolean isSkuPanelEnabled() {
        // When this is false, applySkuState builds a plain Stylist DataEditor instead of loading
        // palette colors.
        return eyelashesController.isSupported() || mascaraController.isSupported();
    }

    final boolean isNotSelecting() {
        return !eyelashesController.hasSelectedItem() && !mascaraController.hasSelectedItem();
    }

    final boolean hasPaletteSelection() {
        return mascaraController.isSinglePalette();
    }

    final boolean isEyelashSkuSelected() {
        // Requires both an SKU selection and a selected item on the eyelash controller; the
        // mascara counterpart checks only the selected item.
        return eyelashesController.hasSkuSelection() && eyelashesController.hasSelectedItem();
    }

    final boolean isMascaraSkuSelected() {
        return mascaraController.hasSelectedItem();
    }

    final boolean isEyelashSupported() {
        return eyelashesController.isSupported();
    }

    final boolean isMascaraSupported() {
        return mascaraController.isSupported();
    }

    final boolean hasEyelashSelection() {
        return eyelashesController.hasSkuSelection();
    }

    final boolean hasMascaraSkuSelection() {
        return mascaraController.hasSkuSelection();
    }

    final SkuUnit.Pattern2 getEyelashPattern() {
        return eyelashesController.getCurrentPattern();
    }

    final SkuUnit.Palette getMascaraPalette() {
        return mascaraController.getCurrentPalette();
    }

    final SkuUnit.Pattern2 getLastEyelashPattern() {
        return eyelashesController.getCurrentPattern2();
    }

    final void selectEyelashNonePalette() {
        eyelashesController.resetPalette();
    }

    final void clearMascaraSelection() {
        mascaraController.resetFeatures();
    }

    final void resetEyelashSelection() {
        eyelashesController.resetSelection2();
    }

    final void updateMascaraPalette() {
        mascaraController.notifyPaletteChanged();
    }

    final void resetEyelashPalette() {
        eyelashesController.resetPalette();
    }

    final void resetEyelashPattern() {
        eyelashesController.resetPattern();
    }

    final void resetMascaraPalette() {
        mascaraController.resetPalette(false, EyelashesPanel.FinishCallback.NO_OP);
    }

    final void selectEyelashPattern() {
        eyelashesController.selectNextPattern();
    }

    final void toggleMascaraPalette() {
        mascaraController.toggleDefaultPalette();
    }

    /**
     * Sets the pattern on the eyelash controller and refreshes its selection with true, as the
     * mascara branch of onImageStateChanged does.
     */
    final void setEyelashPattern(SkuUnit.Pattern2 pattern) {
        Log.info("EyelashesPanel", "selectAndGoToEyelash");
        eyelashesController.setPattern(pattern);
        eyelashesController.refreshSelection(true);
    }

    final void selectEyelashPaletteItem(SkuUnit.Palette palette) {
        // Ignored unless the eyelash controller has an SKU selection.
        if (eyelashesController.hasSkuSelection()) {
            eyelashesController.setPalette(palette);
        }
    }

    final void selectMascaraPattern(SkuUnit.Pattern2 pattern) {
        // Ignored unless the mascara controller has an SKU selection.
        if (mascaraController.hasSkuSelection()) {
            mascaraController.setPattern(pattern);
        }
    }

    ColorPickerUnit getColorPickerUnit() {
        return colorPickerUnit;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }

    static void finishYmkEditing() {
        // Ends the current YMK editing event; the slider and beginReload call this before they
        // change the look.
        YMKApplyBaseEvent.finishEditing();
    }

    // Host calls of the eyelash and mascara controllers.

    /** The mascara SKU last picked, kept while the panel is open. */
    static final class SkuState {
        /**
         * Never null, because setGuid maps null to an empty string.
         */
        private String guid = "";

        String getGuid() {
            return guid;
        }

        void setGuid(String guid) {
            this.guid = guid != null ? guid : "";
        }
    }

    private final SkuState skuState = new SkuState();
    /** The eyelash pattern the mascara reuses; NONE until a pattern is applied. */
    private SkuUnit.Pattern2 savedPattern = SkuUnit.Pattern2.NONE;
    /**
     * True from the start of requestSkuAction until its action finishes, fails or is disposed.
     */
    private boolean applyPending;
    /**
     * Starts true; when false, shouldReloadSku returns false whatever the original-photo state.
     */
    private boolean autoApply = true;

    SkuState getSkuState() {
        return skuState;
    }

    /** Columns of the eyelash and mascara SKU grids. */
    int getGridColumnCount() {
        return 4;
    }

    void setAutoApply(boolean autoApply) {
        this.autoApply = autoApply;
    }

    void beginReload() {
        // The editing event is finished and the barrier hidden before a controller reloads.
        finishYmkEditing();
        clearPreview();
    }

    /** A panel opened on the original photo keeps its "none" entries instead of reloading the SKU palette. */
    boolean shouldReloadSku() {
        return autoApply && !shouldSkipPattern();
    }

    void revertToDefault() {
        resetSkuSelection();
    }

    boolean isApplyPending() {
        return applyPending;
    }

    /** Applies the SKU panel action of the active SKU; the callback hears whether it went through. */
    void requestSkuAction(final SkuUnit.ActionCallback callback) {
        // The flag is set before subscribing and cleared in doFinally on success, error or
        // disposal. Any emitted value calls onApply without looking at the Boolean, and an error
        // calls onCancel.
        applyPending = true;
        addDisposable(applySkuPanelAction(getActiveSkuUnit())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> applyPending = false)
                .subscribe(applied -> callback.onApply(), throwable -> callback.onCancel()));
    }

    boolean isAnimating() {
        // Inverse of isReady: the panel counts as animating while its barrier is not enabled.
        return !isReady();
    }

    /** Runs the action once the panel view is laid out again; at once without a view. */
    void queueWhenReady(Runnable action) {
        // Posting defers the action until after the current frame's layout. Without a view it runs
        // synchronously on the caller's thread.
        if (getView() != null) {
            getView().post(action);
        } else {
            action.run();
        }
    }

    void waitUntilReady(final SkuUnit.ActionCallback callback) {
        // Only onApply is ever called; the callback never hears onCancel.
        queueWhenReady(callback::onApply);
    }

    boolean isPatternLoaded() {
        // The saved pattern counts as loaded when it differs from NONE by identity;
        // hasSavedPattern and isPatternInitialized make the same check.
        return savedPattern != SkuUnit.Pattern2.NONE;
    }

    void clearSelectedPattern() {
        resetEyelashPattern();
    }

    void setCurrentPattern(SkuUnit.Pattern2 pattern) {
        // Null is stored as NONE, so the NONE checks stay the only way to test for an empty
        // pattern.
        savedPattern = pattern != null ? pattern : SkuUnit.Pattern2.NONE;
    }

    boolean hasSavedPattern() {
        return savedPattern != SkuUnit.Pattern2.NONE;
    }

    SkuUnit.Pattern2 getSavedPattern() {
        return savedPattern;
    }

    void clearPattern() {
        savedPattern = SkuUnit.Pattern2.NONE;
    }

    void clearPatternSelection() {
        clearPattern();
    }

    /** A user pick leaves the "opened on the original photo" state. */
    void clearCachedState() {
        isFromOriginal = false;
    }

    boolean isPatternInitialized() {
        return savedPattern != SkuUnit.Pattern2.NONE;
    }

    void initPattern() {
        // Saves the eyelash controller's current pattern, or NONE if that pattern is null.
        setCurrentPattern(getEyelashPattern());
    }

    void reapplyCurrent() {
        // Re-applies the active unit with the same flags the color picker uses after an edit.
        applySkuToPanel(getActiveSkuUnit(), true, true, EyelashesPanel.FinishCallback.NO_OP);
    }

    void resetSelection() {
        // Resets the selection on whichever unit getActiveSkuUnit picks at that moment.
        getActiveSkuUnit().resetSelection();
    }

    void clearMakeup() {
        clearMascaraSelection();
    }

    void updateViews() {
        refreshSkuPanel();
    }

    void refreshUi() {
        refreshSkuPanel();
    }

    void refreshFeatureViews() {
        refreshSkuPanel();
    }

    void onPaletteScrolled() {
        // Redraws the mascara palette list after a scroll.
        updateMascaraPalette();
    }

    /**
     * At most one loading session is held at a time; startLoading closes the earlier one before
     * storing the new one.
     */
    private BusySession loadingSession;

    BusySession showLoadingDialog(int textResId) {
        return newBusySession();
    }

    /** Keeps the busy session open until the preview is updated, at most until the next frame. */
    void startLoading(BusySession session) {
        // A previous loading session is closed before it is replaced, so none is left open without
        // a reference.
        if (loadingSession != null) {
            loadingSession.close();
        }
        loadingSession = session;
        queueWhenReady(() -> {
            // The identity check keeps a stale posted action from closing a newer session. It also
            // prevents closing again after updatePreview has already cleared the field.
            if (loadingSession == session) {
                session.close();
                loadingSession = null;
            }
        });
    }

    void updatePreview() {
        // Refreshes the Stylist and ends any open loading session early, before the posted close
        // in startLoading runs.
        Stylist.getInstance().refresh();
        if (loadingSession != null) {
            loadingSession.close();
            loadingSession = null;
        }
    }

    /**
     * A two-tab bar for the eyelash and mascara categories, listed in that order. Each tab
     * forwards its selection to an abstract hook that the panel implements in initCategoryTabs.
     */
    abstract static class CategoryTabUnit extends FeatureTabUnit {

        private final TabDescriptor eyelashesTab = new TabDescriptor(R.id.room_tab_eyelashes) {

            @Override
            protected String getTabKey() {
                // The key FeatureTabUnit uses for this tab.
                return "eyelashes";
            }

            @Override
            public void onTabSelected(View view, int selectedIndex, boolean isUserSelect) {
                onEyelashesTabSelected(view, selectedIndex, isUserSelect);
            }
        };

        private final TabDescriptor mascaraTab = new TabDescriptor(R.id.room_tab_mascara) {

            @Override
            protected String getTabKey() {
                return "mascara";
            }

            @Override
            public void onTabSelected(View view, int selectedIndex, boolean isUserSelect) {
                onMascaraTabSelected(view, selectedIndex, isUserSelect);
            }
        };

        private final List<TabDescriptor> tabs = Arrays.asList(eyelashesTab, mascaraTab);

        @Override
        protected List<TabDescriptor> getTabs() {
            return tabs;
        }

        CategoryTabUnit(final View view) {
            super(view);
        }

        final boolean hasSelection() {
            // An index of -1 means no tab is selected.
            return getSelectedIndex() != -1;
        }

        final ItemSubType getSelectedSubType() {
            // Any index other than the eyelash tab's reads as MASCARA.
            return getSelectedIndex() == indexOfTab(eyelashesTab)
                    ? ItemSubType.EYELASHES : ItemSubType.MASCARA;
        }

        abstract void onEyelashesTabSelected(View view, int selectedIndex, boolean isUserSelect);

        abstract void onMascaraTabSelected(View view, int selectedIndex, boolean isUserSelect);
    }
}
