/*
 * Runs an accessory-editing panel. The user picks a pattern from a list, picks a color from a
 * second list, and drags the result on the photo. The two lists share a ViewFlipper under two
 * tabs, the SKU unit supplies the patterns, and the Stylist holds the chosen pattern, mask and
 * adjustments. Loading goes through buildLoadCompletable: it fetches the patterns off the main
 * thread, fills the pattern adapter, then runs loadPanel. Picking a pattern reloads its color
 * group through loadPanelData before a mask is set and a preview task is sent. The applying flag
 * ties touch, template and task-info requests together so that engine apply is requested again
 * only after a change. Subclasses supply the panel key, mask, edit state and engine target.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.accessory;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.cyberlink.youcammakeup.jniproxy.BeautyAdjustment;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.AppSchedulers;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer.ImageViewer;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.FeatureTabUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.MoreButtonController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.WigHatSkuUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadUseUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.accessorypreviewview.AccessoryView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.TaskInfoSource;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.Toggleable;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.TopToolBar;
import com.pf.common.checks.Checks;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxRunnables;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

/**
 * Abstract base that keeps no accessory data of its own. The mask, panel key, edit state and
 * target come from subclasses, and pattern and mask choices are pushed into the Stylist so that
 * the engine tasks built here see them.
 */
abstract class AccessoryPanel extends EditingSessionPanel implements CommonPanelItems.InplaceDownloadable, Toggleable, TaskInfoSource {
    /**
     * Taken once when the panel is constructed; pattern, mask, adjustment and task calls go
     * through it or through Stylist.getInstance().
     */
    protected final Stylist stylist = Stylist.getInstance();
    final AccessoryPanelHelper panelHelper = new AccessoryPanelHelper();
    /**
     * True until loadPanel first runs. That first run does the full reset and selection, and later
     * runs only reselect the SKU unit's pattern. isToggled reports the panel as toggled once this
     * is false.
     */
    private boolean firstLoad = true;
    /**
     * Cleared whenever the user changes pattern, color or placement, and set once a task-info
     * request has asked for apply. While it is false, the next getTaskInfoFuture or
     * getCurrentTaskInfo call requests engine apply. onApplyFlag sets it to the opposite of the
     * template's persist flag.
     */
    private boolean applying;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the child views are looked up later, in onActivityCreated.
        return inflater.inflate(R.layout.panel_accessory, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initViews runs after the base setup because initAccessoryView reads the activity's top
        // toolbar and pan-zoom viewer, which need the activity.
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    /**
     * Starts a fresh accessory edit in the Stylist and invalidates the drawings. The modified
     * flags are cleared only when there is no edit command state, so an existing edit keeps them.
     * With needLoadPanelData, the SKU unit's selected pattern is looked up in the list and given
     * to the Stylist; a guid missing from the list (index -1) leaves the Stylist pattern
     * unchanged.
     */
    private void resetPanel(boolean needLoadPanelData) {
        stylist.setEditing(false);
        initTemplate();
        stylist.startAccessoryEdit();
        stylist.resetEditState();
        resetAccessoryDrawing();
        if (getEditCommandState() == null) {
            for (AccessoryDrawingCtrl.AccessoryType accessoryType : AccessoryDrawingCtrl.getTypes(getBeautyMode())) {
                AccessoryDrawingCtrl.getInstance(accessoryType).setModified(false);
            }
        }
        setEditorEnabled(true);
        setAccessoryMode(true);

        if (needLoadPanelData) {
            String patternGuid = this.skuUnit.getSelectedPattern().getPatternGuid();
            int index = this.patternAdapter.indexOfKey(patternGuid);
            if (index != -1) {
                Stylist.getInstance().setPattern(((AccessoryPatternAdapter.AccessoryPatternItem) this.patternAdapter.getItem3(index)).getPattern());
                updateCompareButton();
            }
        }
    }

    /**
     * Sets the Stylist mask for the pattern from the item at index. An empty group, or one whose
     * first item is null, makes this do nothing. Callers pass either 0 or the color adapter's
     * selected position.
     */
    private void applyItemAt(final String patternGuid, final PanelDataCenter.ItemGroup itemGroup, final int index) {
        if (itemGroup == null || itemGroup.size() <= 0 || itemGroup.get(0) == null) {
            return;
        }
        stylist.setMask(patternGuid, itemGroup.get(index));
    }

    /**
     * With a panel key, that key becomes the single status path, and both the list and the Stylist
     * follow it (NONE when no item matched). Without a key, the SKU unit's selected pattern is
     * highlighted instead. The id of whatever ends up selected, or NONE's id, then drives the
     * color-group load.
     */
    private void selectPatternAndLoad(final boolean fromTemplate) {
        if (!TextUtils.isEmpty(getPanelKey())) {
            StatusManager.getInstance().setSinglePath(getPanelKey());
            selectPattern(getPanelKey(), false);
            SkuUnit.Pattern2 pattern = patternAdapter.hasSelection() ? ((AccessoryPatternAdapter.AccessoryPatternItem) patternAdapter.getSelectedItem()).getPattern() : SkuUnit.Pattern2.NONE;
            Stylist.getInstance().setPattern(pattern);
        } else {
            selectPattern(this.skuUnit.getSelectedPattern().getPatternGuid(), false);
        }

        final String patternGuid = (patternAdapter.hasSelection() ? ((AccessoryPatternAdapter.AccessoryPatternItem) patternAdapter.getSelectedItem()).getPattern() : SkuUnit.Pattern2.NONE).getId();

        // loadData runs only after loadPanelData has bound the color group, so colorAdapter
        // already holds that group's colors.
        addDisposable(loadPanelData(patternGuid).subscribe(() -> loadData(patternGuid, fromTemplate), RxSchedulers.ERROR_CONSUMER));
    }

    /**
     * A subclass mask, when present, is given to the Stylist as is; with no mask, the first color
     * of the freshly bound group becomes the mask. After that the color list is synced to the
     * Stylist mask and the two-stage applyTask starts.
     */
    private void loadData(final String patternGuid, final boolean fromTemplate) throws Exception {
        YMKPrimitiveData.Mask mask = getMask();
        if (mask == null && patternGuid != null) {
            applyItemAt(patternGuid, colorAdapter.getPanelData(), 0);
        } else {
            stylist.setMask(patternGuid, mask);
        }
        updateColorSelection(patternGuid);
        applyTask(fromTemplate);
    }

    /**
     * Any failure while reading the image state, including a missing state, is logged and returns
     * -1, so task builders always receive a number.
     */
    static int currentFaceIndex() {
        try {
            return KernelAccess.currentImageState().faceIndex;
        } catch (Throwable e) {
            Log.error(TAG, "faceIndex exception: " + e);
            return -1;
        }
    }

    /**
     * Runs in two stages. First comes a preview task through the subclass DataEditCenter. Once
     * that succeeds while the panel is still available, finishApply sends a second task on a new
     * DataEditCenter for the edit session, aimed at getStylistTarget. Drawings are cleared
     * entirely when the brand pattern has no panel data, and they are invalidated in every case.
     */
    private void applyTask(final boolean fromTemplate) {
        if (!hasPanelData()) {
            AccessoryDrawingCtrl.clearAll();
        }
        resetAccessoryDrawing();

        final BeautifierTaskInfo taskInfo = newTaskBuilder().withPreview().build();
        final Stylist.StylistTask stylistTask = new Stylist.StylistTask.StylistTaskBuilder(getDataEditCenter(), taskInfo).setPreview(true).build();
        applyStylistAsync(stylistTask, new FutureCallback2<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo update) {
                if (!isAvailable()) {
                    return;
                }

                finishApply(fromTemplate);
            }

            // The list and the Stylist are resynced to the panel key first. The second task is
            // skipped when there is no edit command state. From a template, the task also applies
            // and commits; otherwise it carries only the face index. Queued Stylist tasks are
            // cleared before it is sent.
            private void finishApply(boolean fromTemplate) {
                selectPattern(getPanelKey(), false);
                Stylist.getInstance().setPattern(patternAdapter.hasSelection() ? ((AccessoryPatternAdapter.AccessoryPatternItem) patternAdapter.getSelectedItem()).getPattern() : SkuUnit.Pattern2.NONE);
                if (getEditCommandState() == null) {
                    return;
                }

                BeautifierTaskInfo.Builder taskInfoBuilder = newTaskBuilder();
                if (fromTemplate) {
                    taskInfoBuilder.withApply().withCommit();
                }
                BeautifierTaskInfo taskInfo = taskInfoBuilder.build();
                stylist.clearTasks();
                setAccessoryMode(true);
                Stylist.StylistTask stylistTask = new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSession()), taskInfo).setTarget(getStylistTarget()).setPreview(true).build();
                applyStylist(stylistTask);
            }

            // A failure in the preview stage ends here: no second stage runs and nothing is reset.
            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    //region UI elements, initializers and callbacks
    //<editor-fold desc="UI elements, initializers and callbacks">
    private RecyclerView patternRecyclerView;
    private RecyclerView colorRecyclerView;
    private ViewFlipper categoryFlipper;
    private FeatureTabUnit featureTabUnit;
    private MoreButtonController moreButtonController;
    /**
     * Replaced each time bindColorList binds a new color group, so an adapter reference taken
     * earlier can point to the previous group.
     */
    private AccessoryColorAdapter colorAdapter;
    /**
     * Built in initPatternAdapter after the pattern list is fetched and null before that; onResume
     * and updateSkuSelection allow for the null.
     */
    private AccessoryPatternAdapter patternAdapter;
    /**
     * Supplies the pattern list and the selected and brand patterns. It is built with auto-select
     * in initSkuUnit.
     */
    SkuUnit skuUnit;
    /**
     * Kept as a field so that loadPanel can bring this tab forward on every load.
     */
    private FeatureTabUnit.PatternTab patternTab;

    /**
     * initSkuUnit comes last, after the More button and the flipper that its change listener and
     * the load chain use.
     */
    private void initViews() {
        findChildView(R.id.editingManualButton).setVisibility(View.GONE);
        patternRecyclerView = (RecyclerView) findChildView(R.id.patternRecyclerView);
        colorRecyclerView = (RecyclerView) findChildView(R.id.colorRecyclerView);
        initMoreButton();
        initAccessoryView();
        initTabs();
        initSkuUnit();
    }

    private void initMoreButton() {
        moreButtonController = new MoreButtonController(findChildView(R.id.moreButtonView), getBeautyMode());
        moreButtonController.setOnMoreClickListener(getClickGuard().wrap(this::onMoreClick));
    }

    /**
     * Notifies the pattern adapter, hides any barrier and logs the download action before starting
     * the download page.
     */
    private void onMoreClick(final View v) {
        patternAdapter.onMoreClicked();
        hideBarrier();
        skuListener.logDownloadOperation();

        openDownloadPage();
    }

    private void updateMoreButtonVisibility() {
        moreButtonController.setVisibility(shouldShowMoreButton() ? View.VISIBLE : View.GONE);
    }

    /**
     * Hidden when the SKU has no items, and hidden in HAT mode regardless of items.
     */
    private boolean shouldShowMoreButton() {
        return skuUnit.hasSkuItems() && getBeautyMode() != BeautyMode.HAT;
    }

    /**
     * Pads the overlay by the top toolbar's current height at the top and by the resource
     * dimensions at the bottom, so that its drawing area matches the visible photo. getHeight
     * gives 0 if the toolbar has not been laid out yet. The overlay view is then registered with
     * AccessoryDrawingCtrl, which the drawing controls use.
     */
    private void initAccessoryView() {
        final ImageViewer imageViewer = (ImageViewer) Checks.checkNotNull(getActivity()).findViewById(R.id.panZoomViewer);
        final FragmentActivity activity = getActivity();
        final View topToolBar = activity.findViewById(R.id.topToolBar);
        final View accessoryPreviewView = findChildView(R.id.accessoryPreviewView);

        int topPadding = topToolBar.getHeight();
        int bottomPadding = (int) ResourceUtils.getDimension(new int[]{R.dimen.edit_bottom_bar_height, R.dimen.edit_panel_min_height});
        accessoryPreviewView.setPadding(0, topPadding, 0, bottomPadding);

        final AccessoryView accessoryView = (AccessoryView) accessoryPreviewView.findViewById(R.id.accessoryView);
        // Deleting ends the editing event, resets the click guard and switches the flipper back to
        // the pattern page. Clearing is posted to the UI thread so that it runs after the current
        // event has been handled.
        accessoryView.setOnDeleteClickListener(new AccessoryView.OnDeleteClickListener() {
            @Override
            public void onDeleteClick() {
                finishEditingEvent();
                getClickGuard().reset();

                if (categoryFlipper.getDisplayedChild() != 0) {
                    categoryFlipper.setDisplayedChild(0);
                }
                Globals.postToUiThread(this::clearAfter);
            }

            private void clearAfter() {
                clearSelection();
            }

            @Override
            public boolean canDelete() {
                // Delete is allowed only while the click guard would accept a click.
                return getClickGuard().canClick();
            }
        });
        accessoryView.setImageViewer(imageViewer);

        AccessoryDrawingCtrl.setAccessoryView(accessoryView);

        // Consumes every touch, but only ACTION_UP does any work. It saves each present
        // accessory's adjustment, marks apply as needed again, and then checks for panel data
        // before committing.
        accessoryView.setOnTouchListener(new AccessoryView.TouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    applyAccessoryDrawings();

                    applying = false;

                    onTouchUp();
                }
                return true;
            }

            // Skips types for which VenusHelper reports no accessory. For each other type, the
            // control's adjustment is saved, its modified flag is cleared and it is redrawn; the
            // same adjustment is also passed to the Stylist.
            private void applyAccessoryDrawings() {
                for (AccessoryDrawingCtrl.AccessoryType accessoryType : AccessoryDrawingCtrl.getTypes(getBeautyMode())) {
                    if (!VenusHelper.getInstance().hasAccessory(accessoryType)) {
                        continue;
                    }

                    final AccessoryDrawingCtrl ctrl = AccessoryDrawingCtrl.getInstance(accessoryType);
                    final BeautyAdjustment adjustment = ctrl.getAdjustment();
                    AccessoryDrawingCtrl.saveAdjustment(accessoryType, adjustment);
                    ctrl.setModified(false);
                    ctrl.invalidate();

                    Stylist.getInstance().setAdjustment(accessoryType, adjustment);
                }
            }

            private void onTouchUp() {
                // The panel-data lookup runs on the background scheduler, and onDetect receives
                // the result on the main thread.
                addDisposable(Single.fromCallable((Callable<Boolean>) this::hasPanelData)
                        .subscribeOn(AppSchedulers.BACKGROUND)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onDetect));
            }

            private Boolean hasPanelData() throws Exception {
                return AccessoryPanel.this.hasPanelData();
            }

            private void onDetect(Boolean hasPanelData) throws Exception {
                // Commits only when the panel is still available and the brand pattern has panel
                // data; otherwise the touch changes the drawing alone.
                if (!isAvailable() || !hasPanelData) {
                    return;
                }
                commitEdit();
            }
        });
    }

    private boolean isAvailable() {
        // Both the activity and this fragment must pass the permission checker.
        return PermissionChecker.allOf(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(this)).pass();
    }

    private boolean hasPanelData() {
        // False for an empty brand-pattern id; otherwise true only when PanelDataCenter has a
        // pattern for that id.
        return !TextUtils.isEmpty(skuUnit.getBrandPattern().getId()) && PanelDataCenter.hasPattern(skuUnit.getBrandPattern().getId());
    }

    /**
     * Moves the list to its default item, hides the tabs, clears all drawings and sets both the
     * SKU unit and the Stylist to NONE. It then rebuilds the preview with an apply-and-commit
     * task.
     */
    private void clearSelection() {
        deselectPattern();
        updateTabVisibility(null);
        AccessoryDrawingCtrl.clearAll();
        resetSku();
        updatePreview();
    }

    private void resetSku() {
        skuUnit.setSelectedPattern(SkuUnit.Pattern2.NONE);
        Stylist.getInstance().setPattern(SkuUnit.Pattern2.NONE);
    }

    private void deselectPattern() {
        // Selects and scrolls to the first default item. If the list has no default item, nothing
        // changes.
        for (int i = 0; i < patternAdapter.getItemCount(); i++) {
            if (patternAdapter.isDefaultItemAt(i)) {
                patternAdapter.setSelectedPosition(i);
                RecyclerViewScrollHelper.scrollToPositionWhenShown(patternRecyclerView, i, true);
                return;
            }
        }
    }

    private void initSkuUnit() {
        skuUnit = new SkuUnit.SkuUnitBuilder(this)
                .setOnSkuChangedListener((unit, skuMetadata, isFirstLoading) -> onSkuChanged(unit, skuMetadata, isFirstLoading))
                .enableAutoSelect()
                .build();
    }

    /**
     * A change to a pattern other than the panel key's pattern loads with fromTemplate true, which
     * switches back to the pattern page and reapplies the selection. The completion result is
     * ignored.
     */
    private void onSkuChanged(SkuUnit unit, final SkuMetadata skuMetadata, boolean isFirstLoading) {
        updateSkuSelection(unit);
        updateMoreButtonVisibility();
        buildLoadCompletable(!isSameSkuAsSelected(unit), false).subscribe(RxRunnables.ignoreResult());
    }

    private boolean isSameSkuAsSelected(SkuUnit unit) {
        return Checks.isEqual(getPanelKey(), unit.getSelectedPattern().getPatternGuid());
    }

    /**
     * After the base handling, all drawings are dropped and the manual-edit button stays hidden.
     */
    @Override
    public void onItemChanged(final SkuUnit unit, final int ordinal) {
        super.onItemChanged(unit, ordinal);

        AccessoryDrawingCtrl.clearAll();
        findChildView(R.id.editingManualButton).setVisibility(View.GONE);
    }

    /**
     * Fetches the patterns on the io scheduler and feeds them to the pattern adapter: the existing
     * adapter is reloaded when initialTask is true, and a new adapter is built otherwise.
     * loadPanel then runs on the main thread. The flipper change and the busy session both happen
     * when the Completable is built, before anyone subscribes; doFinally closes the session on
     * completion, error or disposal.
     */
    private Completable buildLoadCompletable(boolean fromTemplate, boolean initialTask) {
        if (fromTemplate) {
            categoryFlipper.setDisplayedChild(0);
        }
        final BusySession session = newBusySession();
        return Single.fromCallable((Callable<List>) this::fetchSkuList)
                .subscribeOn(Schedulers.io())
                .flatMapCompletable(list -> buildSkuCompletable(initialTask, list))
                .observeOn(AndroidSchedulers.mainThread())
                .andThen(Completable.fromCallable((Callable<Object>) () -> this.loadPanel(fromTemplate)))
                .doFinally(session::close);
    }

    private List fetchSkuList() throws Exception {
        return this.skuUnit.getPatterns();
    }

    private CompletableSource buildSkuCompletable(final boolean initial, final List list) throws Exception {
        List newList;
        // Only the built-in ("Perfect") SKU's list gets the mode's built-in items; others are copied unchanged.
        if ("Perfect".equals(this.skuUnit.getSkuMetadata().getGuid())) {
            newList = WigHatSkuUtils.mergeModeSkus(this.getBeautyMode(), list);
        } else {
            newList = new ArrayList(list);
        }

        // With initial, the current adapter only reloads its items; otherwise initPatternAdapter
        // builds a new adapter and binds the listeners again.
        return (initial) ? patternAdapter.loadPatternItems(newList).ignoreElement() : initPatternAdapter(newList);
    }

    /**
     * Always brings the pattern tab forward. The first run resets and fully loads, loading panel
     * data only when fromTemplate is true. Later runs reselect the SKU unit's pattern, and with
     * fromTemplate true that reselection also applies it through selectPatternItem.
     */
    private Object loadPanel(boolean fromTemplate) throws Exception {
        featureTabUnit.selectTab(patternTab);
        if (firstLoad) {
            this.resetPanel(fromTemplate);
            this.selectPatternAndLoad(fromTemplate);
            firstLoad = false;
        } else {
            this.selectPattern(this.skuUnit.getSelectedPattern().getPatternGuid(), fromTemplate);
        }
        // fromCallable ignores this return value, so this Completable is never subscribed.
        return Completable.complete();
    }

    @Override
    public boolean isToggled() {
        return !firstLoad;
    }

    /**
     * Replaces the pattern adapter and loads its items, then wires the listeners on the main
     * thread. The RecyclerView shows the new adapter only after initSkuBinder attaches it.
     */
    private Completable initPatternAdapter(final List<SkuUnit.Pattern2> list) {
        patternAdapter = new AccessoryPatternAdapter(AccessoryPanel.this, patternRecyclerView);
        return patternAdapter.loadPatternItems(list).ignoreElement().observeOn(AndroidSchedulers.mainThread())
                .andThen(Completable.fromCallable((Callable<Object>) this::initSkuBinder));
    }

    private Object initSkuBinder() throws Exception {
        // A NONE item clears the selection, and a pattern item selects and applies that pattern.
        patternAdapter.setOnTriggerListener(AccessoryPatternAdapter.ViewType.NONE.ordinal(), this::onNoneItemClicked);
        patternAdapter.setOnTriggerListener(AccessoryPatternAdapter.ViewType.PATTERN.ordinal(), this::onPatternItemClicked);

        final SkuItemBinder skuItemBinder = new SkuItemBinder(skuUnit.getSkuData()) {
            @Override
            protected void onDeleteCompleted(final boolean locked, final String removedSkuGuid) {
                // For a locked SKU, the current item is reselected with thumbReloaded true.
                // selectPattern clears the selection first, so selectPatternItem's same-position
                // check does not stop the reapply.
                if (locked) {
                    selectPattern(((AccessoryPatternAdapter.AccessoryPatternItem) patternAdapter.getSelectedItem()).getKey(), true);
                }
            }
        };
        skuItemBinder.bind(patternAdapter, new SkuItemBinder.SkuItemListener() {
            @Override
            public boolean canClick() {
                // SKU item clicks are ignored while the panel is unavailable or the top toolbar is
                // busy.
                return isReady();
            }

            @Override
            public void onShowBarrier(BarrierView.OnBarrierTouchListener state) {
                AccessoryPanel.this.showBarrier(patternRecyclerView, state);
            }

            @Override
            public void onDismiss() {
                hideBarrier();
            }
        });
        skuItemBinder.attach(patternAdapter);

        patternRecyclerView.setAdapter(patternAdapter);
        return Completable.complete();
    }

    private boolean onNoneItemClicked(HolderTypeFactory.TriggerEvent t) {
        // Clicking the NONE item that is already selected does nothing; in both cases the event is
        // reported as handled.
        if (t.getPosition() != patternAdapter.getSelectedPosition()) {
            finishEditingEvent();
            clearSelection();
        }
        return true;
    }

    private boolean onPatternItemClicked(HolderTypeFactory.TriggerEvent t) {
        finishEditingEvent();
        selectPatternItem(t.getPosition());
        return true;
    }

    /**
     * Picking a color marks apply as needed again and sets the mask from that color for the
     * selected pattern's key. The subclass applyPanel runs before the preview is rebuilt.
     */
    private void selectColorItem(int index) {
        colorAdapter.setSelectedPosition(index);
        applying = false;
        final String path = ((CommonPanelItems.PatternItem) patternAdapter.getItem3(patternAdapter.getSelectedPosition())).getKey();

        applyItemAt(path, colorAdapter.getPanelData(), index);
        setEditorEnabled(true);
        resetAccessoryDrawing();

        applyPanel(path);
        updatePreview();
    }

    /**
     * The order of the tabs matters. patternTab is at position 0 and colorTab at position 1, and
     * each tab passes its position straight to categoryFlipper, so the flipper's child order must
     * match. On selection, the list under the tab scrolls to its adapter's selected position.
     */
    private void initTabs() {
        categoryFlipper = (ViewFlipper) findChildView(R.id.categoryFlipper);

        FeatureTabUnit.TabDescriptor colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View tab, int position, boolean clicked) {
                categoryFlipper.setDisplayedChild(position);

                if (colorRecyclerView != null) {
                    RecyclerViewScrollHelper.scrollToPosition(colorRecyclerView, ((HolderTypeFactory) colorRecyclerView.getAdapter()).getSelectedPosition());
                }
            }
        };

        patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View tab, int position, boolean clicked) {
                categoryFlipper.setDisplayedChild(position);

                if (patternRecyclerView != null) {
                    RecyclerViewScrollHelper.scrollToPosition(patternRecyclerView, ((HolderTypeFactory) patternRecyclerView.getAdapter()).getSelectedPosition());
                }
            }
        };

        featureTabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.TabDescriptor> getTabs() {
                return Arrays.asList(patternTab, colorTab);
            }
        };
        featureTabUnit.bindClickListeners();
    }

    private void openDownloadPage() {
        final Intent intent = new Intent();
        // The subclass adds its extras first. The back-to-main flag is then forced to false before
        // DownloadUseUtils sets up the rest of the intent.
        prepareDownloadIntent(intent);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        DownloadUseUtils.setupIntent(intent, true);
        startActivity(intent);
    }

    /**
     * Reads the item group on io and binds it as the color list on the main thread. The chain is
     * composed with RxHangUpCompletable using the same fragment and activity checks that
     * isAvailable uses.
     */
    private Completable loadPanelData(final String patternGuid) {
        return Single.fromCallable((Callable<PanelDataCenter.ItemGroup>) () -> fetchGroup(patternGuid))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(this::bindColorList)
                .compose(RxHangUpCompletable.create(PermissionChecker.allOf(PermissionChecker.forFragment(this), PermissionChecker.forActivity(getActivity()))));
    }

    private static PanelDataCenter.ItemGroup fetchGroup(String patternGuid) throws Exception {
        return PanelDataCenter.getItemGroup(patternGuid);
    }

    private CompletableSource bindColorList(final PanelDataCenter.ItemGroup itemGroup) throws Exception {
        final FragmentActivity activity = getActivity();
        // A new color adapter is built, wired, attached and used for tab visibility only when the
        // activity passes its check; otherwise the old adapter stays. The Completable completes in
        // either case.
        if (PermissionChecker.forActivity(activity).pass()) {
            colorAdapter = new AccessoryColorAdapter(activity, itemGroup);
            colorAdapter.setOnTriggerListener(AccessoryColorAdapter.ViewType.COLOR.ordinal(), this::onColorItemClicked);
            colorRecyclerView.setAdapter(colorAdapter);

            updateTabVisibility(colorAdapter.getPanelData());
        }
        return Completable.complete();
    }

    private boolean onColorItemClicked(HolderTypeFactory.TriggerEvent t) {
        // Clicking the color that is already selected returns false and triggers nothing.
        if (t.getPosition() == colorAdapter.getSelectedPosition()) {
            return false;
        }
        finishEditingEvent();
        selectColorItem(t.getPosition());
        return true;
    }

    private void selectPatternItem(int index) {
        // Does nothing when the panel is unavailable or the index is already selected. Because the
        // selection is set below, a repeated click on the same item is ignored.
        if (!isAvailable() || index == patternAdapter.getSelectedPosition()) {
            return;
        }

        applying = false;
        final TopToolBar toolBar = TopToolBar.of(this);
        // Toolbar buttons stay disabled until the color group for the new pattern has loaded and
        // applyPatternSelection re-enables them.
        toolBar.setButtonsEnabled(false);

        patternAdapter.setSelectedPosition(index);
        AccessoryPatternAdapter.AccessoryPatternItem pattern = (AccessoryPatternAdapter.AccessoryPatternItem) patternAdapter.getItem3(index);
        pattern.refresh();
        skuUnit.setSelectedPattern(pattern.getPattern());

        final String patternGuid = pattern.getKey();

        StatusManager.getInstance().setSinglePath(patternGuid);
        Stylist.getInstance().setPattern(((AccessoryPatternAdapter.AccessoryPatternItem) patternAdapter.getSelectedItem()).getPattern());

        loadPanelData(patternGuid).subscribe(RxRunnables.onComplete(() -> applyPatternSelection(toolBar, patternGuid)));
    }

    private void applyPatternSelection(TopToolBar toolBar, String patternGuid) throws Exception {
        // Buttons are re-enabled even when the panel is no longer available.
        toolBar.setButtonsEnabled(true);
        if (!isAvailable()) {
            return;
        }

        updateColorSelection(patternGuid);

        // A pattern that already has a Stylist mask keeps it and reapplies the color that
        // updateColorSelection just picked. A pattern without a mask starts from its first color.
        if (stylist.findMask(patternGuid) != null) {
            selectColorItem(colorAdapter.getSelectedPosition());
        } else {
            applyItemAt(patternGuid, colorAdapter.getPanelData(), 0);
            setEditorEnabled(true);
            resetAccessoryDrawing();
            applyPanel(patternGuid);
            updatePreview();
        }
    }

    /**
     * Invalidates, without clearing, the control of each accessory type for the current beauty
     * mode.
     */
    private void resetAccessoryDrawing() {
        for (AccessoryDrawingCtrl.AccessoryType accessoryType : AccessoryDrawingCtrl.getTypes(getBeautyMode())) {
            AccessoryDrawingCtrl.getInstance(accessoryType).invalidate();
        }
    }

    private void updateTabVisibility(PanelDataCenter.ItemGroup itemGroup) {
        // The tab row is shown only when the brand pattern has panel data and the group holds more
        // than one color. For example, a one-color group or a null group hides the tabs.
        int visibility = hasPanelData() && itemGroup != null && itemGroup.size() > 1 ? View.VISIBLE : View.GONE;
        findChildView(R.id.tabContainerView).setVisibility(visibility);
    }

    private void refreshPatternSelection() {
        int selection = patternAdapter.getSelectedPosition();
        // No selection (-1) or a default item clears the brand pattern through selectSku with an
        // empty guid; otherwise the list selection follows the SKU unit's brand pattern.
        if (selection == -1 || patternAdapter.isDefaultItemAt(selection)) {
            selectSku(this.skuUnit.getSkuMetadata().getVendor(), "");
        } else {
            updateSkuSelection(this.skuUnit);
        }
    }

    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState sessionState = event.getSessionState();

        // Events without a state change are ignored. Otherwise the SKU unit restores from the
        // session state, and the panel reloads after that restore completes.
        if (!event.isStateChanged()) {
            return;
        }

        Disposable disposable = skuUnit.restoreState(sessionState)
                .subscribe(this::reloadOnImageState, RxSchedulers.ERROR_CONSUMER);
        addDisposable(disposable);
    }

    private void reloadOnImageState() throws Exception {
        // The default task is prepared before the reload, so the reload starts from the restored
        // edit state.
        this.prepareDefaultTask();
        this.reloadPanel();
    }

    private void reloadPanel() {
        // Loads without template behavior, building a new pattern adapter, then reloads the colors
        // in onReloadComplete.
        buildLoadCompletable(false, false).subscribe(RxRunnables.onComplete(this::onReloadComplete));
    }

    private void onReloadComplete() throws Exception {
        // The color list is reloaded first; the selection below runs once it has completed.
        addDisposable(loadPanelData(this.skuUnit.getSelectedPattern().getPatternGuid()).subscribe(() -> {
            // With a subclass mask, the color list selects the color that matches the edited mask;
            // if no color matches, the selection is cleared.
            if (getMask() != null) {
                DataEditCenter.EditCommandState state = getEditCommandState();
                selectColorByMask(state.getEditedMask());
            }
            this.refreshPatternSelection();
        }, RxSchedulers.ERROR_CONSUMER));
    }

    /**
     * Disables the toolbar, syncs the selection and compare button, and shows the overlay. It then
     * sends an apply-and-commit preview task with the accessory busy text. Buttons come back when
     * the task completes, or at once if building or sending it throws.
     */
    private void updatePreview() {
        final TopToolBar toolBar = TopToolBar.of(this);
        toolBar.setButtonsEnabled(false);
        refreshPatternSelection();
        updateCompareButton();
        setAccessoryMode(true);

        try {
            BeautifierTaskInfo.Builder taskInfoBuilder = newTaskBuilder()
                    .withApply()
                    .withCommit();
            BeautifierTaskInfo taskInfo = taskInfoBuilder.build();
            stylist.clearTasks();

            FutureUtils.addCallback(applyStylist(new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSession()), taskInfo).setTarget(getStylistTarget()).setPreview(true).setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId).build()),
                    new FutureCallback2<BeautifierTaskInfo>() {
                        @Override
                        public void onComplete() {
                            toolBar.setButtonsEnabled(true);
                        }
                    });
        } catch (Throwable t) {
            Log.error(TAG, "updatePreview", t);
            toolBar.setButtonsEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pattern items are refreshed on each resume once the adapter exists.
        if (patternAdapter != null) {
            patternAdapter.notifyItemsChanged();
        }
    }

    @Override
    protected Completable applyTemplate(final TemplateItem item) {
        // applySkuPanelAction emits a persist flag. That flag sets applying and chooses
        // fromTemplate for the load. Afterwards the More button and the SKU selection are
        // refreshed.
        return applySkuPanelAction(skuUnit)
                .flatMapCompletable(this::onApplyFlag)
                .doOnComplete(() -> this.refreshAfterTemplate());
    }

    private CompletableSource onApplyFlag(Boolean persist) throws Exception {
        applying = !persist;
        return this.buildLoadCompletable(persist, false);
    }

    private void refreshAfterTemplate() throws Exception {
        updateMoreButtonVisibility();
        this.refreshPatternSelection();
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> getTaskInfoFuture() {
        // The first call after a change hides the overlay and sends an apply-and-preview task. The
        // engine's update is committed, and then the base method is called. The returned future
        // completes with this request's own task info, not with the update. Later calls restore
        // the view-engine buffer and defer to the base class.
        if (!applying) {
            applying = true;
            updateCompareButton();
            setAccessoryMode(false);

            final BeautifierTaskInfo taskInfo = newTaskBuilder().withApply().withPreview().build();
            Stylist.StylistTask task = new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSession()), taskInfo).build();
            final SettableFuture<BeautifierTaskInfo> settableFuture = SettableFuture.create();
            applyStylistAsync(task, new FutureCallback2<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(BeautifierTaskInfo update) {
                    commitBeautifierTask(update);
                }

                @Override
                public void onComplete() {
                    // The base future returned here is not used.
                    AccessoryPanel.super.getTaskInfoFuture();
                    settableFuture.set(taskInfo);
                }

                @Override
                public void onFailure(Throwable t) {
                }
            });
            return settableFuture;
        }
        restoreViewEngineBufferFromSession();
        return super.getTaskInfoFuture();
    }

    private void commitEdit() {
        // Commits an apply task that carries the current face index and no preview.
        BeautifierTaskInfo taskInfo = newTaskBuilder().withApply().build();
        commitBeautifierTask(taskInfo);
    }

    @Override
    public void onBeautifierFinished() {
        ((AccessoryView) findChildView(R.id.accessoryView)).release();
        AccessoryDrawingCtrl.setAccessoryView(null);
        setAccessoryMode(false);
        resetAccessoryDrawing();
        setEditorEnabled(true);
        stylist.stopAccessoryEdit();
        super.onBeautifierFinished();
    }

    private void selectPattern(final String patternGuid, boolean thumbReloaded) {
        // An empty or null guid is looked up as "". The selection is cleared first. An unknown
        // guid falls back to position 1, unless the list is empty or the SKU has no items; in that
        // case nothing stays selected. With thumbReloaded, the item is also applied through
        // selectPatternItem; otherwise it is only highlighted.
        int index = patternAdapter.indexOfKey(TextUtils.isEmpty(patternGuid) ? "" : patternGuid);
        patternAdapter.clearSelection();
        if (index == -1) {
            if (patternAdapter.getItemCount() <= 0 || !skuUnit.hasSkuItems()) {
                return;
            }
            index = 1;
        }
        RecyclerViewScrollHelper.scrollToPosition(patternRecyclerView, index);

        if (thumbReloaded) {
            selectPatternItem(index);
        } else {
            patternAdapter.setSelectedPosition(index);
        }
    }

    private void updateColorSelection(String patternGuid) {
        // Uses the color that matches the pattern's Stylist mask, or 0 when there is no mask or no
        // match. For example, a mask whose color sits at position 3 selects and scrolls to 3.
        YMKPrimitiveData.Mask mask = stylist.findMask(patternGuid);
        int index = 0;

        if (mask != null) {
            int colorIndex = colorAdapter.getTemplateColor(mask);
            if (colorIndex != -1) {
                index = colorIndex;
            }
        }
        colorAdapter.setSelectedPosition(index);
        colorRecyclerView.smoothScrollToPosition(index);
    }

    private void selectColorByMask(final YMKPrimitiveData.Mask mask) {
        // A mask that matches no color (-1) leaves the list with no selection, unlike
        // updateColorSelection, which falls back to 0.
        final int index = colorAdapter.getTemplateColor(mask);
        if (index == -1) {
            colorAdapter.clearSelection();
        } else {
            colorAdapter.setSelectedPosition(index);
        }
    }
    //</editor-fold>
    //endregion

    @Override
    public ListenableFuture<BeautifierTaskInfo> getCurrentTaskInfo() {
        // An unavailable panel gets a failed future. Otherwise apply is requested only when
        // applying is false, and applying then stays set. The engine update is committed, and the
        // future completes with this request's task info.
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        if (!isAvailable()) {
            future.setException(new Throwable("activity or panel is not available."));
            return future;
        }

        updateCompareButton();
        BeautifierTaskInfo.Builder taskInfoBuilder = newTaskBuilder().withPreview();
        if (!applying) {
            taskInfoBuilder.withApply();
        }
        applying = true;
        final BeautifierTaskInfo taskInfo = taskInfoBuilder.build();
        applyStylistAsync(new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSession()), taskInfo).build(), new FutureCallback2<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo update) {
                commitBeautifierTask(update);
            }

            @Override
            public void onComplete() {
                future.set(taskInfo);
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
        return future;
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }

    /**
     * Returns the skuUnit field at call time, so the listener, built with the panel, sees the unit
     * that initSkuUnit creates later. Opening the panel sets up the subclass color picker.
     */
    private final SkuPanel.SkuEventListener skuListener = new SkuPanelBinding() {
        @Override
        public SkuUnit getPrimarySkuPanel() {
            return skuUnit;
        }

        @Override
        public void onPanelOpened() {
            AccessoryPanel.this.setupNewColorPicker();
        }
    };

    @Override
    protected void onTaskCancelled() {
        // Reloads the patterns into the existing adapter without template behavior.
        buildLoadCompletable(false, true).subscribe(RxRunnables.ignoreResult());
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> getDefaultTaskInfo() {
        // Starts the two-stage applyTask and returns at once, without waiting for the engine, with
        // a bare task info that carries only the face index.
        applyTask(false);
        return Futures.immediateFuture(newTaskBuilder().build());
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> getPendingTaskInfo() {
        // Pending and current requests share the same path, including the applying check.
        return getCurrentTaskInfo();
    }

    private ListenableFuture<BeautifierTaskInfo> prepareDefaultTask() {
        // With an edit command state, the overlay is shown; without one, the subclass applies the
        // SKU metadata. The overlay is then hidden when the edit state reports no changes.
        if (getEditCommandState() != null) {
            setAccessoryMode(true);
        } else {
            applySkuMetadata(skuUnit.getSkuMetadata());
        }

        if (!getEditCommandState().hasChanges()) {
            setAccessoryMode(false);
        }
        refreshTopBar();
        refreshAccessoryDrawing();
        return getDefaultTaskInfo();
    }

    private void refreshAccessoryDrawing() {
        for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getTypes(getBeautyMode())) {
            // Restores each control, rather than invalidating it as resetAccessoryDrawing does.
            AccessoryDrawingCtrl.getInstance(type).restore();
        }
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> getSavedTaskInfo() {
        // On the thread that completes the current-task future, the overlay is hidden and the
        // drawings are invalidated before the info is passed on unchanged.
        return Futures.transform(getCurrentTaskInfo(), this::finishTask, com.google.common.util.concurrent.MoreExecutors.directExecutor());
    }

    private BeautifierTaskInfo finishTask(BeautifierTaskInfo info) {
        setAccessoryMode(false);
        resetAccessoryDrawing();
        return info;
    }

    private static void finishEditingEvent() {
        YMKApplyBaseEvent.finishEditing();
    }

    private static BeautifierTaskInfo.Builder newTaskBuilder() {
        // Every task built in this panel starts from this builder, with the current face index, or
        // -1 when the index cannot be read.
        return BeautifierTaskInfo.builder().setFaceIndex(currentFaceIndex());
    }

    @Override
    public boolean isReady() {
        // Also false while the top toolbar is busy, which blocks SKU item clicks.
        return isAvailable() && !TopToolBar.of(this).isBusy();
    }

    @Override
    public void applyPattern(int index) {
        // Scrolls first, then selects; selectPatternItem ignores an index that is already
        // selected.
        patternRecyclerView.smoothScrollToPosition(index);
        selectPatternItem(index);
    }

    abstract void initTemplate();

    /**
     * An empty key makes selectPatternAndLoad fall back to the SKU unit's selected pattern.
     */
    abstract String getPanelKey();

    /**
     * A null mask makes loadData start from the first color of the group.
     */
    abstract YMKPrimitiveData.Mask getMask();

    abstract void updateCompareButton();

    abstract void setupNewColorPicker();

    abstract Stylist.StylistTarget getStylistTarget();

    protected abstract DataEditCenter getDataEditCenter();

    /**
     * A null state makes resetPanel clear the modified flags and makes applyTask skip its second
     * stage.
     */
    abstract DataEditCenter.EditCommandState getEditCommandState();

    abstract void refreshTopBar();

    abstract void prepareDownloadIntent(Intent intent);

    abstract void applySkuMetadata(SkuMetadata skuMetadata);

    /**
     * Called with the pattern guid after each mask change, before the preview is rebuilt.
     */
    abstract void applyPanel(String guid);

    abstract void setEditorEnabled(boolean enabled);

    /** The pattern list follows the pattern the SKU unit has chosen. */
    private void updateSkuSelection(SkuUnit unit) {
        // Nothing changes when the adapter has not been built yet or the brand-pattern id is not
        // in the list.
        final int index = patternAdapter == null ? -1 : patternAdapter.indexOfKey(unit.getBrandPattern().getId());
        if (index >= 0) {
            patternAdapter.setSelectedPosition(index);
        }
    }

    /** The SKU unit's chosen pattern becomes the given one of the vendor's SKU; an empty guid clears it. */
    private void selectSku(String vendor, String patternGuid) {
        // refreshPatternSelection calls this with an empty guid, which resets the brand pattern to
        // NONE.
        skuUnit.setBrandPattern(TextUtils.isEmpty(patternGuid) ? SkuUnit.Pattern2.NONE
                : new SkuUnit.Pattern2(skuUnit.getSkuMetadata(), patternGuid));
    }

    /** In accessory mode the placement overlay over the photo is shown and takes touches. */
    private void setAccessoryMode(boolean on) {
        View overlay = getView() == null ? null : getView().findViewById(R.id.accessoryPreviewView);
        if (overlay != null) {
            // INVISIBLE rather than GONE keeps the overlay's layout size while it is hidden.
            overlay.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** The kind of session the engine draws the accessory for. */
    final com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.face.FaceDataUnit.SessionType getSessionType() {
        return VenusHelper.getSessionType();
    }

    /**
     * Uses the base class's simple name, so every subclass logs under the same tag.
     */
    private static final String TAG = AccessoryPanel.class.getSimpleName();
}
