/*
 * Runs the face art editing panel: a list whose row 0 means no pattern, followed by patterns of
 * which up to three can be picked at once. Every change goes through saveMakeupState. It writes
 * the selected row ids plus the adapter's hidden ids into the edit session's face art item and
 * reports whether they changed. Only then does applyStylist re-render. Taps, templates, image
 * state changes and onStart all reach it through restoreSelection, selectPattern or
 * toggleSelection. A long press on a deletable row enters an edit mode in which taps delete
 * patterns; afterwards the selected positions are re-indexed and the list is reloaded.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.facepaint;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKFacePaintStoreEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.ClickEventLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.MoreButtonController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadUseUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.ExtraDownloadActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.CustomToast;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import w.BarrierView;
import w.dialogs.AlertDialog;
import w.dialogs.BusyIndicatorDialog;

public class FacePaintPanel extends EditingSessionPanel {

    private RecyclerView recyclerView;
    private FacePaintPatternAdapter patternAdapter;
    private MoreButtonController moreButtonController;
    /**
     * Built once and shown each time a fourth pattern is attempted, whether from a tap or from a
     * template.
     */
    private final CustomToast.Builder warningBuilder = new CustomToast.Builder(R.string.face_tattoo_maximum_pattern_warning_message);
    /**
     * Sends a FaceArt click event whenever the SKU panel reports that it was opened.
     */
    private final SkuPanel.SkuEventListener skuEventListener = new SkuPanel.LogHolder() {
        @Override
        public void onPanelOpened() {
            new ClickEventLogger(YMKFeatures.EventFeature.FaceArt).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_ART;
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        return layoutInflater.inflate(R.layout.panel_face_paint, viewGroup, false);
    }

    @Override
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        // The recycler view is looked up first because the adapter is constructed around it, and
        // the adapter must exist before initSelection reads its rows.
        this.recyclerView = (RecyclerView)this.findChildView(R.id.patternRecyclerView);
        this.setupPatternAdapter();
        this.bindAdapter();
        this.initSelection();
    }

    @Override
    protected io.reactivex.Completable applyTemplate(final TemplateItem templateItem) {
        // The work is deferred until the Completable is subscribed and runs on the subscribing
        // thread, since no scheduler is set here.
        return io.reactivex.Completable.fromRunnable((Runnable) () -> this.handlePatternTemplate(templateItem));
    }

    private void handlePatternTemplate(final TemplateItem templateItem) {
        // A template with a pattern id adds that pattern to the current selection; a template
        // without one leaves existing face art alone and otherwise falls back to the no-pattern
        // row.
        if (!TextUtils.isEmpty(templateItem.getPatternId())) {
            final List<String> patternNames = this.patternAdapter.getPatternNames();
            // The id is already among the selected rows, so nothing changes and the stylist is not
            // run.
            if (patternNames.contains(templateItem.getPatternId())) {
                return;
            }
            // getPatternNames returns a fresh list, so adding the hidden ids here does not touch
            // the adapter.
            patternNames.addAll(this.patternAdapter.findTypeIndex());
            // At most three patterns can be applied at once.
            if (patternNames.size() - this.patternAdapter.findTypeIndex().size() >= 3) {
                this.showMaxPatternWarning();
                return;
            }
            // The list now holds visible ids, hidden ids and the template id; restoreSelection
            // maps each one back to a row or to a hidden id, and then the adapter's names are
            // saved.
            patternNames.add(templateItem.getPatternId());
            this.restoreSelection(patternNames);
            if (this.saveMakeupState(this.patternAdapter.getPatternNames())) {
                this.applyStylist();
            }
        } else {
            // Existing face art wins over a template that carries no pattern.
            if (!CollectionUtils.isEmpty(getFaceArtItem().getPatternIds())) {
                return;
            }
            // Resets to the no-pattern row without saving or applying anything.
            this.selectPattern(0, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the rows on every start, for instance after returning from the download screen,
        // and moves selections by any change in row count.
        this.shiftSelectionOnStart();
    }

    /**
     * The activity's edit mode is always closed; the adapter's delete mode is turned off only when
     * the activity reports that its edit mode is not locked.
     */
    public void leaveEditMode() {
        final EditViewActivity activity = this.getEditActivity();
        if (activity == null) {
            return;
        }
        activity.closeEditMode();
        if (!activity.isEditModeLocked()) {
            this.patternAdapter.exitEditMode();
        }
    }

    private void setupMoreButton() {
        (this.moreButtonController = new MoreButtonController(findChildView(R.id.moreButtonView), this.getBeautyMode())).setOnMoreClickListener(this.getClickGuard().wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The adapter leaves delete mode directly here, even when the activity's edit mode
                // stays locked.
                FacePaintPanel.this.patternAdapter.exitEditMode();
                leaveEditMode();
                YMKFacePaintStoreEvent.report(YMKFacePaintStoreEvent.Source.FEATURE_ROOM);
                openExtraDownload();
            }
        }));
    }

    /**
     * Opens the extra download screen for the face paint category, with the category name taken
     * from resources; the intent is passed through DownloadUseUtils.setupIntent before launch.
     */
    private void openExtraDownload() {
        final Intent intent = new Intent(getActivity(), ExtraDownloadActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", 7420137L);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", this.getString(R.string.beautifier_face_art));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.FACE_PAINT);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", false);
        DownloadUseUtils.setupIntent(intent, true);
        this.startActivity(intent);
    }

    private void setupPatternAdapter() {
        this.patternAdapter = new FacePaintPatternAdapter(this, recyclerView);
        // Tapping the no-pattern row replaces the whole selection with that row and applies it,
        // unless it is already the selected position.
        this.patternAdapter.setOnTriggerListener(FacePaintPatternAdapter.ViewType.NONE.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(final HolderTypeFactory.TriggerEvent triggerEvent) {
                if (FacePaintPanel.this.patternAdapter.getSelectedPosition() != triggerEvent.getPosition()) {
                    finishEditingEvent();
                    FacePaintPanel.this.selectPattern(triggerEvent.getPosition(), true);
                }
                return true;
            }
        });
        // Tapping a pattern row toggles it in the multi-selection and applies the result only if
        // the saved ids changed; in edit mode the tap only leaves edit mode.
        final HolderTypeFactory.OnTriggerListener onTriggerListener = new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(final HolderTypeFactory.TriggerEvent triggerEvent) {
                final FacePaintPatternAdapter adapter = FacePaintPanel.this.patternAdapter;
                if (adapter.isEditMode()) {
                    leaveEditMode();
                    return true;
                }
                FacePaintPanel.this.toggleSelection(adapter, triggerEvent.getPosition());
                if (FacePaintPanel.this.saveMakeupState(FacePaintPanel.this.patternAdapter.getPatternNames())) {
                    FacePaintPanel.this.applyStylist();
                }
                return true;
            }
        };
        this.patternAdapter.setOnTriggerListener(FacePaintPatternAdapter.ViewType.PATTERN.ordinal(), onTriggerListener);
        // A long press on a deletable row enters delete mode and covers the list with a barrier.
        // Returning false leaves the press unconsumed when edit mode is already on or the row
        // cannot be deleted.
        final HolderTypeFactory.OnTriggerListener onTriggerListener2 = new HolderTypeFactory.OnTriggerListener() {
            private final BarrierView.OnBarrierTouchListener touchListener = new BarrierView.OnBarrierTouchListener() {
                @Override
                public boolean onBarrierTouch(final View view, final MotionEvent motionEvent, final boolean b) {
                    // When the flag is set the touch is not consumed; otherwise any touch on the
                    // barrier leaves edit mode.
                    if (b) {
                        return false;
                    }
                    leaveEditMode();
                    return true;
                }
            };

            @Override
            public boolean onTrigger(final HolderTypeFactory.TriggerEvent triggerEvent) {
                final FacePaintPatternAdapter adapter = FacePaintPanel.this.patternAdapter;
                if (adapter.isEditMode() || !adapter.getItem3(triggerEvent.getPosition()).isDeletable()) {
                    return false;
                }
                adapter.enterEditMode();
                FacePaintPanel.this.showBarrier(FacePaintPanel.this.recyclerView, this.touchListener);
                return true;
            }
        };
        this.patternAdapter.setOnItemLongClickListener(FacePaintPatternAdapter.ViewType.PATTERN.ordinal(), onTriggerListener2);
        // Taps in edit mode delete the row's pattern. A pattern that is in use first asks for
        // confirmation; then the pattern is removed and the selection is re-indexed.
        final HolderTypeFactory.OnTriggerListener onTriggerListener3 = new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(final HolderTypeFactory.TriggerEvent triggerEvent) {
                final String patternId = FacePaintPanel.this.patternAdapter.getItem3(triggerEvent.getPosition()).getKey();
                // The in-use check is asynchronous, and its result is handled on the main thread,
                // where a dialog can be shown; errors go to the shared error consumer.
                PanelDataCenter.isPatternInUse(patternId).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((Consumer<Boolean>) bool -> this.confirmDelete(patternId, bool), RxSchedulers.ERROR_CONSUMER);
                return true;
            }

            private void confirmDelete(final String patternId, final Boolean inUse) throws Exception {
                // The dialog is shown only while the activity is alive; its No button just closes
                // it.
                if (inUse && ActivityUtils.isAlive(FacePaintPanel.this.getActivity())) {
                    new AlertDialog.Builder(FacePaintPanel.this.getActivity()).withDefaultStyle().setMessage(R.string.beautifier_download_delete_warning).setPositiveButton(R.string.btn_yes, (dialogInterface, i) -> this.onDeleteConfirmed(patternId, dialogInterface, i)).setNegativeButton(R.string.btn_no, null).show();
                    return;
                }
                this.removePattern(patternId);
            }

            private void onDeleteConfirmed(final String patternId, final DialogInterface dialogInterface, final int which) {
                this.removePattern(patternId);
            }

            private void removePattern(final String patternId) {
                this.deletePattern(patternId);
                // Once no row is deletable there is nothing left to edit, so edit mode ends.
                if (!FacePaintPanel.this.patternAdapter.hasEditableItems()) {
                    FacePaintPanel.this.leaveEditMode();
                }
            }

            private void deletePattern(final String patternId) {
                // The completion is observed on the main thread because it changes adapter state.
                PanelDataCenter.deletePattern(patternId, true).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((Consumer<? super Boolean>)(deleted -> this.onDeleteFinished(patternId, deleted)), RxSchedulers.ERROR_CONSUMER);
            }

            private void onDeleteFinished(final String patternId, final Boolean deleted) throws Exception {
                final Set<Integer> selectedPositions = FacePaintPanel.this.patternAdapter.getSelectedPositions();
                final Set<Integer> set = new LinkedHashSet<>(selectedPositions);
                // The index is read before loadPatterns, while the deleted row is still in the
                // list; it is -1 if the row is not found.
                final int removedIndex = FacePaintPanel.this.patternAdapter.indexOf(patternId);
                final Set<Integer> shifted = new LinkedHashSet<>();
                // Records whether the deleted row was selected, which decides below whether the
                // stylist runs.
                final boolean remove = set.remove(removedIndex);
                // Rows after the removed one move up by one.
                for (final int n : set) {
                    // Example: with {2, 5} selected and row 3 deleted, the result is {2, 4}; with
                    // removedIndex -1, every position is kept as it is.
                    if (removedIndex >= 0 && n > removedIndex) {
                        shifted.add(n - 1);
                    }
                    else {
                        shifted.add(n);
                    }
                }
                // Positions are set before reloading so that they already match the shortened
                // list.
                FacePaintPanel.this.patternAdapter.setSelectedPositions(shifted);
                FacePaintPanel.this.patternAdapter.loadPatterns();
                // Only a deleted pattern that was selected changes the look, so only then is the
                // state saved and the stylist run.
                if (remove && FacePaintPanel.this.saveMakeupState(FacePaintPanel.this.patternAdapter.getPatternNames())) {
                    FacePaintPanel.this.applyStylist();
                }
            }
        };
        this.patternAdapter.setOnItemDeleteListener(onTriggerListener3);
    }

    /**
     * Replaces every selection, including hidden ids, with the single row at position. The stylist
     * runs only when apply is set and the saved ids changed.
     */
    private void selectPattern(final int position, final boolean apply) {
        // Hidden ids are cleared as well, so none of them carry into the saved list.
        this.patternAdapter.clearSelection();
        this.patternAdapter.clearSelected();
        this.patternAdapter.setSingleSelection(position);
        RecyclerViewScrollHelper.scrollToPosition(this.recyclerView,position);
        if (apply && this.saveMakeupState(this.patternAdapter.getPatternNames())) {
            this.applyStylist();
        }
    }

    private void bindAdapter() {
        this.recyclerView.setAdapter(this.patternAdapter);
    }

    private void initSelection() {
        final ArrayList list = new ArrayList();
        // Keeps only stored ids for which PanelDataCenter still returns pattern data.
        for (final String s : this.getFaceArtItem().getPatternIds()) {
            if (PanelDataCenter.getPatternPrimitive(s) != null) {
                list.add(s);
            }
        }
        this.restoreSelection(list);
        // Marks face art as not applied in the shared Stylist and writes the filtered ids back
        // without running the stylist.
        Stylist.getInstance().setModeApplied(BeautyMode.FACE_ART, false);
        this.saveMakeupState(list);
        // The more button is wired only after the initial selection is in place.
        this.setupMoreButton();
    }

    /**
     * Row 0 is dropped first, so picking a pattern replaces the no-pattern choice. Example: with
     * {0} selected, tapping 4 gives {4}; with {2, 3, 4} selected, tapping 5 shows the warning and
     * keeps the selection.
     */
    private void toggleSelection(final FacePaintPatternAdapter facePaintPatternAdapter, final int n) {
        final boolean wasSelected = facePaintPatternAdapter.isItemSelected(n);
        if (facePaintPatternAdapter.isItemSelected(0)) {
            facePaintPatternAdapter.removeSelection(0);
        }
        if (wasSelected) {
            // The editing event is finished only when the selection actually changes, not when the
            // limit blocks the tap.
            finishEditingEvent();
            facePaintPatternAdapter.removeSelection(n);
        }
        else if (facePaintPatternAdapter.getSelectionCount() >= 3) {
            this.showMaxPatternWarning();
        }
        else {
            finishEditingEvent();
            facePaintPatternAdapter.addSelection(n);
        }
        // An empty selection with no hidden ids falls back to row 0, so the list never ends up
        // with nothing selected.
        if (facePaintPatternAdapter.getSelectedPositions().isEmpty() && facePaintPatternAdapter.findTypeIndex().isEmpty()) {
            facePaintPatternAdapter.setSingleSelection(0);
        }
    }

    /**
     * Rebuilds the selection from ids. Each id's row position is added. An id with no row is kept
     * as a hidden id only when its pattern data marks it as hidden in the room; ids with no row
     * and no pattern data are skipped.
     */
    private void restoreSelection(final Iterable<String> iterable) {
        this.patternAdapter.clearSelection();
        this.patternAdapter.clearSelected();
        int index = -1;
        for (final String s : iterable) {
            index = this.patternAdapter.indexOf(s);
            this.patternAdapter.addSelection(index);
            if (index < 0) {
                final YMKPrimitiveData.PatternPrimitive primitive = PanelDataCenter.getPatternPrimitive(s);
                if (primitive == null) {
                    continue;
                }
                switch (primitive.getHiddenInRoom()) {
                    case YES:
                        this.patternAdapter.addSelected(s);
                        break;
                }
            }
        }
        // index holds the position of the last id only; if that id had no row, or the iterable was
        // empty, no scroll is posted.
        if (index < 0) {
            return;
        }
        final int n = index;
        this.recyclerView.post(new Runnable() {
            @Override
            public void run() {
                FacePaintPanel.this.recyclerView.smoothScrollToPosition(n);
            }
        });
    }

    private void shiftSelectionOnStart() {
        // Positions are captured before loadPatterns replaces the rows.
        final Set<Integer> selectedPositions = this.patternAdapter.getSelectedPositions();
        final Set<Integer> b = new HashSet<>();
        final int countBefore = this.patternAdapter.getItemCount();
        this.patternAdapter.loadPatterns();
        final int countAfter = this.patternAdapter.getItemCount();
        // Example: 10 rows becoming 12 turns {3} into {5}. Positions stay as they are when the
        // count is unchanged or the session holds no pattern ids.
        if (countBefore == countAfter || this.getFaceArtItem().getPatternIds().isEmpty()) {
            b.addAll(selectedPositions);
        }
        else {
            final int n = countAfter - countBefore;
            final Iterator<Integer> iterator = selectedPositions.iterator();
            while (iterator.hasNext()) {
                b.add(iterator.next() + n);
            }
        }
        this.patternAdapter.setSelectedPositions(b);
    }

    private void showMaxPatternWarning() {
        this.warningBuilder.showResource(this.getActivity(), 2000, false);
    }

    /**
     * Creates and stores an empty face art item on first use, so callers never get null from here.
     */
    private DataEditCenter.FaceArtItem getFaceArtItem() {
        final DataEditCenter editSession = this.getEditSession();
        DataEditCenter.FaceArtItem item;
        if ((item = editSession.getFaceArtItem()) == null) {
            item = new DataEditCenter.FaceArtItem();
            editSession.setFaceArtItem(item);
        }
        return item;
    }

    /**
     * Returns true only when the stored ids changed, which lets callers skip a stylist run when
     * nothing changed. The saved order is the given row ids followed by the hidden ids, and
     * List.equals compares order too, so the same ids in another order count as a change.
     */
    private boolean saveMakeupState(final List<String> rowIds) {
        final ArrayList patternIds = new ArrayList();
        patternIds.addAll(rowIds);
        patternIds.addAll(this.patternAdapter.findTypeIndex());
        // The Throwable attaches a stack trace to the debug log, showing which path saved the
        // state.
        Log.debug("FacePaintPanel", "saveMakeupState::" + patternIds, new Throwable());
        final DataEditCenter.FaceArtItem faceArtItem = this.getFaceArtItem();
        if (faceArtItem.getPatternIds().equals(patternIds)) {
            return false;
        }
        faceArtItem.setPatternIds(patternIds);
        return true;
    }

    private void applyStylist() {
        // The task renders makeup, updates the preview and records history. It shows a processing
        // busy indicator while it runs and reports through the shared Stylist callback.
        final BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withMakeup().withPreview().withHistory().build();
        this.applyStylist(new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(this.getEditSession()), taskInfo).setShowBusy(true).setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId).setCallback(Stylist.getInstance().taskCallback).build());
    }

    @Override
    public void updateStylistBeautyMode(final ImageStateChangedEvent imageStateChangedEvent) {
        super.updateStylistBeautyMode(imageStateChangedEvent);
        // Events that leave the state unchanged don't touch the selection.
        if (!imageStateChangedEvent.isStateChanged()) {
            return;
        }
        final SessionState state;
        // A state with no edit data or no face art resets to the no-pattern row without saving;
        // otherwise the selection is rebuilt from the edit session's face art ids.
        if ((state = imageStateChangedEvent.getSessionState()).getDataEditCenter() == null || state.getDataEditCenter().getFaceArtItem() == null) {
            this.selectPattern(0, false);
        }
        else {
            this.restoreSelection(this.getFaceArtItem().getPatternIds());
        }
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return this.skuEventListener;
    }

    /**
     * Called before each selection change that comes from a tap.
     */
    private static void finishEditingEvent() {
        YMKApplyBaseEvent.finishEditing();
    }
}
