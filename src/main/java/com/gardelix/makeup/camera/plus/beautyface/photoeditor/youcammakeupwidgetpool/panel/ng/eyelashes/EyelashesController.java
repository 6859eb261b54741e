/*
 * Drives the eyelashes panel list, which shows either pattern items or palette items in one shared
 * recyclerView, chosen by hasSkuSelection(). Loads run as futures (loadPatterns, loadPalettes).
 * Each load fills a newly built adapter and attaches it, then either restores the stored selection
 * through showPattern/showPalette or resets it, and ends by calling the FinishCallback. Taps reach
 * selectPattern, selectPaletteItem or selectPatternAt, which update the host's pattern and palette
 * and call applySkuToPanel, often deferred through requestSkuAction or queueWhenReady. loadSession
 * reads the SKU id before the asynchronous session apply, so that afterwards it can choose between
 * keeping the list and reloading it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.LipstickDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.MoreButtonController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.BaseItemAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.common.checks.Checks;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import w.BarrierView;

import java.util.Collections;
import java.util.List;

class EyelashesController extends EyelashesPanel {

    /**
     * Binds adapters to the SKU manager's panel, opens the category screen for the more button,
     * and re-selects the activated pattern after a selected item is deleted.
     */
    private final SkuItemBinder skuController;
    /**
     * Replaced with a new instance on every pattern load by setPatternFragment, so code that must
     * see the current list reads this field at call time rather than capturing an adapter.
     */
    private EyelashesPatternAdapter patternAdapter;
    /**
     * Starts with an empty palette list so isSupported and the handlers have an adapter before the
     * first palette load; replaced by setPaletteAdapter on each load.
     */
    private EyelashesPaletteAdapter paletteAdapter;
    /**
     * More button shown under the pattern list; set visible after each pattern load and hidden
     * whenever a palette adapter is installed.
     */
    private MoreButtonController loader;

    /**
     * Field setup order matters: skuController needs the SKU manager from the superclass, and
     * initLoader runs last because it needs the host's view to be non-null already.
     */
    EyelashesController(@NonNull final EyelashesPanel2 panel, @NonNull final View top) {
        super(panel, top, R.id.eyelashContainer, ItemSubType.EYELASHES, /*hasEliminationFeature*/ true);
        this.paletteAdapter = new EyelashesPaletteAdapter(panel.getActivity(), Collections.<SkuUnit.Palette>emptyList());
        this.patternAdapter = new EyelashesPatternAdapter(panel, recyclerView);
        this.skuController = new SkuItemBinder(this.getSkuManager().getPanel()) {
            @Override
            protected void onDeleteCompleted(final boolean selected, @NonNull final String skuGuid) {
                // Only a deletion of the selected item needs handling. The anonymous class reads
                // the patternAdapter field when it runs, so it re-selects in whichever adapter is
                // current at that time.
                if (selected) {
                    Log.debug("OnItemDeleted", "activatedPosition: " + patternAdapter.getSelectedPosition() + " totalSize: " + patternAdapter.getItemCount());
                    selectPattern((CommonPanelItems.PatternItem) patternAdapter.getActivatedItem(), false, EyelashesCallback.NO_OP2);
                }
            }
        };
        initLoader();
    }


    /**
     * Entry point when the panel's selection changes. The caller's ActionCallback.onApply becomes
     * the FinishCallback, so the caller hears about completion only after the reload and any apply
     * finish.
     */
    @Override
    protected void onSelectionChanged(final boolean reset, @NonNull final SkuUnit.ActionCallback callback) {
        // A reset blocks user interaction while the list reloads and reapplies.
        if (reset) {
            this.getHost().setInteractionEnabled(false);
        }
        this.getHost().beginReload();
        final EyelashesCallback finishCallback = callback::onApply;
        // When the host asks for a SKU reload in pattern mode, the palette is set before
        // reloading. A non-default host palette is replaced by this controller's current palette;
        // a default one is kept as is.
        if (this.getHost().shouldReloadSku() && this.hasSkuSelection()) {
            final SkuUnit.Palette palette = this.getHost().getSelectedPalette();
            this.setPalette(!palette.isDefault() ? this.getCurrentPalette() : palette);
            this.applySelection(reset, true, false, true, finishCallback);
        }
        else {
            // Otherwise the list is reloaded with restored selection only on a reset; a plain
            // change just rebuilds the items.
            this.applySelection(reset, reset, false, true, finishCallback);
        }
    }


    /**
     * Shows the stored choice in whichever list is active without applying anything.
     * getCachedState becomes showPattern's hasTimeLagOption, which stops an unknown pattern from
     * clearing the selection.
     */
    void refreshSelection(final boolean getCachedState) {
        if (this.hasSkuSelection()) {
            this.showPattern(this.getCurrentPattern().getPrimitive(), getCachedState);
        }
        else {
            this.showPalette(this.getCurrentPalette().getPrimitive());
        }
    }


    /**
     * The SKU id is read before the asynchronous applySession. When the session completes,
     * loadSessionIfSame compares it with the id at that moment to find out whether the session
     * switched the SKU.
     */
    final void loadSession(@NonNull final SessionState state, @NonNull final EyelashesCallback callback) {
        final String skuId = this.getSkuManager().getSkuMetadata().getSkuId();
        this.getHost().addDisposable(this.getSkuManager()
            .applySession(state)
            .subscribe(() -> loadSessionIfSame(skuId, state, callback), RxSchedulers.ERROR_CONSUMER));
    }


    /**
     * Same SKU: the list already matches, so only the selection is adjusted. Different SKU: the
     * list contents must be reloaded.
     */
    private void loadSessionIfSame(@NonNull final String skuId, @NonNull final SessionState state, @NonNull final EyelashesCallback callback) throws Exception {
        if (this.getSkuManager().getSkuMetadata().getSkuId().equals(skuId)) {
            this.applySession(state, callback);
        }
        else {
            this.switchSession(state, callback);
        }
    }


    /**
     * A session that is not ready falls back to the first item, without applying. A ready session
     * restores the selection from cached state and finishes at once.
     */
    private void applySession(@NonNull final SessionState state, @NonNull final FinishCallback callback) {
        if (!this.isSessionReady(state)) {
            this.hasSkuSelection();
            this.selectPatternAt(0, false, callback);
        }
        else {
            this.refreshSelection(true);
            callback.onFinished();
        }
    }


    /**
     * After a SKU switch, a session that is not ready loads the new items and selects position 0.
     * A ready one reloads and restores its selection, with hasTimeLagOption true so an unknown
     * pattern keeps the current selection.
     */
    private void switchSession(@NonNull final SessionState state, @NonNull final EyelashesCallback callback) {
        if (!this.isSessionReady(state)) {
            this.loadPatternsThenFinish(callback);
        }
        else {
            this.applySelection(/*useTimeLag*/false, /*reload*/true, /*hasTimeLagOption*/true, /*isActivated*/false, callback);
        }
    }


    /**
     * True when the palette list sits at position 0, the slot resetPalette selects, for example
     * when showPalette receives PalettePrimitive.NONE.
     */
    @Override
    protected boolean isSupported() {
        return this.paletteAdapter.getSelectedPosition() == 0;
    }


    /**
     * True when the pattern list sits at position 0, the slot resetPattern selects for
     * PatternPrimitive.NONE.
     */
    private boolean isPatternEmpty() {
        return this.patternAdapter.getSelectedPosition() == 0;
    }


    /**
     * Checks position 0 of whichever list is active, pattern or palette.
     */
    final boolean isCurrentListEmpty() {
        return this.hasSkuSelection() ? this.isPatternEmpty() : this.isSupported();
    }


    /**
     * Dispatches to the pattern or palette loader. Only the pattern path uses hasTimeLagOption and
     * isActivated; the palette path passes useTimeLag and reload through.
     */
    void applySelection(final boolean useTimeLag, final boolean reload, final boolean hasTimeLagOption, final boolean isActivated, @NonNull final EyelashesCallback callback) {
        if (this.hasSkuSelection()) {
            this.loadItems(useTimeLag, reload, hasTimeLagOption, isActivated, callback);
        }
        else {
            this.loadPalette(useTimeLag, reload, callback);
        }
    }


    /**
     * A fresh adapter is created first so the loaded items go into an adapter with current
     * bindings. The pattern models are then turned into adapter items on the direct executor, so
     * the conversion runs on the thread that completes the load.
     */
    private void loadItems(final boolean useTimeLag, final boolean reload, final boolean hasTimeLagOption, final boolean isActivated, @NonNull final FinishCallback callback) {
        this.setPatternFragment(this.getHost());
        FutureUtils.addCallback(Futures.transformAsync(this.loadPatterns(), this::buildPatternFuture, MoreExecutors.directExecutor()), new ResourceTask<List<EyelashesPatternAdapter.PatternItem>>(this.getHost().newBusySession()) {
            @Override
            public void onSuccess(@Nullable final List<EyelashesPatternAdapter.PatternItem> items) {
                this.applyItems(items);
            }


            public void applyItems(@Nullable final List<EyelashesPatternAdapter.PatternItem> items) {
                patternAdapter.replaceItems(items);
                recyclerView.setAdapter(patternAdapter);
                // With reload the stored pattern is shown and possibly reapplied. Without it the
                // selection goes to position 0 when the host skips patterns, and is cleared
                // otherwise; callback then finishes at once.
                if (reload) {
                    refreshAfterPattern(useTimeLag, hasTimeLagOption, isActivated, callback);
                }
                else {
                    if (getHost().shouldSkipPattern()) {
                        resetPattern();
                        callback.onFinished();
                    }
                    else {
                        resetPatternAdapter();
                        callback.onFinished();
                    }
                }
                // The more button is shown after the pattern path in every case, because only the
                // pattern list offers loading more items.
                EyelashesController.this.loader.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Wraps the synchronously built items in an already completed future so transformAsync can
     * chain it; a null model list is handed to buildItems unchanged.
     */
    private ListenableFuture<List<EyelashesPatternAdapter.PatternItem>> buildPatternFuture(@Nullable final List<SkuUnit.Pattern2> models) throws Exception {
        return Futures.<List<EyelashesPatternAdapter.PatternItem>>immediateFuture(this.patternAdapter.buildItems(models));
    }


    /**
     * Used when a SKU switch finds the session not ready. It loads whichever list is active,
     * attaches it, and selects position 0 without applying.
     */
    private void loadPatternsThenFinish(@NonNull final FinishCallback callback) {
        if (this.hasSkuSelection()) {
            this.setPatternFragment(this.getHost());
            FutureUtils.addCallback(Futures.transformAsync(this.loadPatterns(), this::buildPaletteFuture, MoreExecutors.directExecutor()), new ResourceTask<List<EyelashesPatternAdapter.PatternItem>>(this.getHost().newBusySession()) {
                @Override
                public void onSuccess(@Nullable final List<EyelashesPatternAdapter.PatternItem> items) {
                    this.applyItems(items);
                }


                public void applyItems(@Nullable final List<EyelashesPatternAdapter.PatternItem> items) {
                    patternAdapter.replaceItems(items);
                    recyclerView.setAdapter(patternAdapter);
                    EyelashesController.this.hasSkuSelection();
                    EyelashesController.this.selectPatternAt(0, false, callback);
                    EyelashesController.this.loader.setVisibility(View.VISIBLE);
                }
            });
        }
        else {
            // Palette mode leaves the more button as setPaletteAdapter set it, which is hidden.
            FutureUtils.addCallback(this.loadPalettes(), new ResourceTask<List<SkuUnit.Palette>>(this.getHost().newBusySession()) {
                @Override
                public void onSuccess(@Nullable final List<SkuUnit.Palette> palettes) {
                    this.applyPalettes(palettes);
                }


                public void applyPalettes(@Nullable final List<SkuUnit.Palette> palettes) {
                    EyelashesController.this.setPaletteAdapter(EyelashesController.this.getHost().getActivity(), palettes);
                    recyclerView.setAdapter(paletteAdapter);
                    EyelashesController.this.hasSkuSelection();
                    // With no SKU selection, selectPatternAt acts on the palette adapter, so this
                    // selects the first palette.
                    EyelashesController.this.selectPatternAt(0, false, callback);
                }
            });
        }
    }


    /**
     * Palette counterpart of loadItems. With reload the stored palette is restored; without it the
     * selection goes to position 0 when the host skips patterns, and is cleared otherwise.
     */
    private void loadPalette(final boolean useTimeLag, final boolean reload, @NonNull final FinishCallback callback) {
        FutureUtils.addCallback(this.loadPalettes(), new ResourceTask<List<SkuUnit.Palette>>(this.getHost().newBusySession()) {
            @Override
            public void onSuccess(@Nullable final List<SkuUnit.Palette> items) {
                this.applyPalettes(items);
            }


            public void applyPalettes(@Nullable final List<SkuUnit.Palette> palettes) {
                EyelashesController.this.setPaletteAdapter(EyelashesController.this.getHost().getActivity(), palettes);
                recyclerView.setAdapter(paletteAdapter);
                if (reload) {
                    EyelashesController.this.loadPaletteSelection(useTimeLag, callback);
                }
                else {
                    if (getHost().shouldSkipPattern()) {
                        EyelashesController.this.resetPalette();
                        callback.onFinished();
                    }
                    else {
                        EyelashesController.this.resetPaletteAdapter();
                        callback.onFinished();
                    }
                }
            }
        });
    }


    /**
     * Shows the stored palette first. With useTimeLag, an existing selection is reapplied, and an
     * empty one falls back to position 0, applied unless the host skips patterns. Without
     * useTimeLag the method only finishes.
     */
    private void loadPaletteSelection(final boolean useTimeLag, @NonNull final FinishCallback callback) {
        this.showPalette(this.getCurrentPalette().getPrimitive());
        if (useTimeLag && this.hasPaletteSelected()) {
            this.selectPaletteItem((BaseItemAdapter.BaseItem) this.paletteAdapter.getActivatedItem(), callback);
        }
        else if (useTimeLag && !this.hasPaletteSelected()) {
            this.selectPatternAt(0, !this.getHost().shouldSkipPattern(), callback);
        }
        else {
            callback.onFinished();
        }
    }


    /**
     * Pattern counterpart of loadPaletteSelection. isActivated is passed to selectPattern as its
     * hasTimeLagOption. In the fallback it is inverted, so position 0 is applied only when
     * isActivated is false.
     */
    private void refreshAfterPattern(final boolean useTimeLag, final boolean hasTimeLagOption, final boolean isActivated, @NonNull final FinishCallback callback) {
        this.showPattern(this.getCurrentPattern().getPrimitive(), hasTimeLagOption);
        if (useTimeLag && this.hasPatternSelected()) {
            this.selectPattern((CommonPanelItems.PatternItem) this.patternAdapter.getActivatedItem(), isActivated, callback);
        }
        else if (useTimeLag && !this.hasPatternSelected()) {
            this.selectPatternAt(0, !isActivated, callback);
        }
        else {
            callback.onFinished();
        }
    }


    /**
     * Two entry points: a trigger on any item selects and applies its pattern; a click on a NONE
     * view type clears to that position and applies.
     */
    private void bindPatternCallbacks() {
        this.patternAdapter.setOnTriggerListener(this::onPatternSelected);
        this.patternAdapter.setClickHandler(EyelashesPatternAdapter.ViewType.NONE.ordinal(), this::onPatternPicked);
    }


    /**
     * Builds the pattern adapter and registers it with skuController. The result of
     * bindPanelWithListener is stored, and callbacks are bound only after that, so they land on
     * the adapter that is actually kept.
     */
    private void setPatternFragment(@NonNull final Fragment panel) {
        this.patternAdapter = new EyelashesPatternAdapter(panel, this.recyclerView);
        this.patternAdapter = this.skuController.bindPanelWithListener(this.patternAdapter, new SkuItemBinder.SkuItemListener() {
            @Override
            public boolean isKeepSelection() {
                return getHost().isReady();
            }


            @Override
            public void setBarrierListener(final BarrierView.OnBarrierTouchListener item) {
                getHost().setBarrierTarget(recyclerView, item);
            }


            @Override
            public void onDismiss() {
                getHost().clearPreview();
            }
        });
        this.bindPatternCallbacks();
    }


    /**
     * Same binding order as setPatternFragment. The more button is hidden because the palette list
     * does not use it.
     */
    private void setPaletteAdapter(@NonNull final Activity owner, @NonNull final List<SkuUnit.Palette> palettes) {
        this.paletteAdapter = new EyelashesPaletteAdapter(owner, palettes);
        this.paletteAdapter = this.skuController.bindPanel(this.paletteAdapter, ItemSubType.EYELASHES);
        this.loader.setVisibility(View.GONE);
        this.bindPaletteCallbacks();
    }


    /**
     * Ignores a tap on the already selected row. Otherwise it ends any editing in progress, marks
     * the row, blocks interaction until the apply completes, and applies the activated pattern
     * with a no-op callback.
     */
    private boolean onPatternSelected(@NonNull final HolderTypeFactory.TriggerEvent item) {
        if (this.patternAdapter.getSelectedPosition() != item.getPosition()) {
            EyelashesPanel2.finishYmkEditing();
            this.patternAdapter.setSelectedPosition(item.getPosition());
            this.getHost().setInteractionEnabled(false);
            this.selectPattern((CommonPanelItems.PatternItem) this.patternAdapter.getActivatedItem(), false, EyelashesCallback.NO_OP2);
        }
        return true;
    }


    /**
     * Tapping the NONE entry goes through selectPatternAt with apply set to true. That clears the
     * host's pattern state and applies the result, instead of selecting a pattern.
     */
    private boolean onPatternPicked(@NonNull final HolderTypeFactory.TriggerEvent item) {
        if (this.patternAdapter.getSelectedPosition() != item.getPosition()) {
            EyelashesPanel2.finishYmkEditing();
            this.selectPatternAt(item.getPosition(), true, EyelashesCallback.NO_OP2);
        }
        return true;
    }


    /**
     * NONE rows clear the palette through selectPatternAt, which uses the palette adapter in this
     * mode. PATTERN rows apply a palette through selectPaletteItem.
     */
    private void bindPaletteCallbacks() {
        this.paletteAdapter.setClickHandler(EyelashesPaletteAdapter.ViewType.NONE.ordinal(), this::onPaletteSelected);
        this.paletteAdapter.setClickHandler(EyelashesPaletteAdapter.ViewType.PATTERN.ordinal(), this::onPaletteItemClicked);
    }


    private boolean onPaletteSelected(@NonNull final HolderTypeFactory.TriggerEvent item) {
        if (this.paletteAdapter.getSelectedPosition() != item.getPosition()) {
            EyelashesPanel2.finishYmkEditing();
            this.selectPatternAt(item.getPosition(), true, EyelashesCallback.NO_OP2);
        }
        return true;
    }


    /**
     * Same flow as onPatternSelected, but it applies the palette chosen at the tapped row.
     */
    private boolean onPaletteItemClicked(@NonNull final HolderTypeFactory.TriggerEvent item) {
        if (this.paletteAdapter.getSelectedPosition() != item.getPosition()) {
            EyelashesPanel2.finishYmkEditing();
            this.paletteAdapter.setSelectedPosition(item.getPosition());
            this.getHost().setInteractionEnabled(false);
            EyelashesController.this.selectPaletteItem((BaseItemAdapter.BaseItem) this.paletteAdapter.getActivatedItem(), EyelashesCallback.NO_OP2);
        }
        return true;
    }


    /**
     * Ends early with no selection (-1) or when the pattern id equals the host's second GUID,
     * which is treated as already applied. A non-default palette is reverted to default first.
     */
    private void selectPattern(@NonNull final CommonPanelItems.PatternItem item, final boolean hasTimeLagOption, @NonNull final FinishCallback callback) {
        if (this.patternAdapter.getSelectedPosition() == -1) {
            callback.onFinished();
            return;
        }
        if (!this.getHost().getSelectedPalette().isDefault()) {
            this.getHost().revertToDefault();
        }
        if (item.getPattern().getId().equals(this.getHost().getSecondGuid())) {
            callback.onFinished();
            return;
        }
        final SkuUnit.Pattern2 pattern = item.getPattern();
        this.setPattern(pattern);
        // With no apply pending, the SKU action is requested and the pattern is applied whether
        // the action is applied or cancelled. While one is pending and the host is animating, the
        // apply is queued until the host is ready. Otherwise it runs immediately.
        if (!this.getHost().isApplyPending()) {
            this.getHost().requestSkuAction(new SkuUnit.ActionCallback() {
                @Override
                public void onApply() {
                    applyPatternItem(pattern, hasTimeLagOption, callback);
                }


                @Override
                public void onCancel() {
                    applyPatternItem(pattern, hasTimeLagOption, callback);
                }
            });
        }
        else if (this.getHost().isAnimating()) {
            this.getHost().queueWhenReady(() -> retryPattern(pattern, hasTimeLagOption, callback));
        }
        else {
            this.applyPatternItem(pattern, hasTimeLagOption, callback);
        }
    }


    private void retryPattern(@NonNull final SkuUnit.Pattern2 pattern, final boolean hasTimeLagOption, @NonNull final FinishCallback callback) {
        this.applyPatternItem(pattern, hasTimeLagOption, callback);
    }


    /**
     * A stale selected pattern is cleared unless the host reports it loaded. The palette is the
     * host's selected palette when that is default, otherwise this controller's current palette.
     * Intensity is applied before applySkuToPanel, so the panel receives both together.
     */
    private void applyPatternItem(@NonNull final SkuUnit.Pattern2 pattern, final boolean hasTimeLagOption, @NonNull final FinishCallback callback) {
        if (!this.getHost().isPatternLoaded()) {
            this.getHost().clearSelectedPattern();
        }
        this.getHost().setCurrentPattern(pattern);
        this.setPalette(this.getHost().getSelectedPalette().isDefault() ? this.getHost().getSelectedPalette() : this.getCurrentPalette());
        this.getHost().applyIntensityFromSku(this.getSkuManager(), hasTimeLagOption);
        this.getHost().applySkuToPanel(this.getSkuManager(), true, true, callback);
    }


    /**
     * Ends early with no selection, when the palette has no patterns in the database, or when its
     * first pattern GUID equals the host's second GUID. Otherwise the palette and the pattern it
     * selects are applied without time lag.
     */
    private void selectPaletteItem(@NonNull final BaseItemAdapter.BaseItem item, @NonNull final FinishCallback callback) {
        if (this.paletteAdapter.getSelectedPosition() == -1) {
            callback.onFinished();
            return;
        }
        this.getHost().revertToDefault();
        final SkuUnit.Palette palette = item.getPalette();
        if (!EyelashesController.hasPatterns(palette.getPrimitive())) {
            callback.onFinished();
            return;
        }
        final SQLiteDatabase db = YmkDatabase.readableDatabase();
        final List<String> list = LipstickDao.queryGuids(db, palette.getPrimitive().getGuid(), (YMKPrimitiveData.SourceType) null);
        // Only the first GUID returned by the query is compared; an empty or null list yields
        // null, which never matches.
        final String guid = CollectionUtils.isEmpty(list) ? null : list.get(0);
        if (guid != null && guid.equals(this.getHost().getSecondGuid())) {
            callback.onFinished();
            return;
        }
        this.setPalette(palette);
        this.setPattern(this.getSelectedPattern());
        this.getHost().applyIntensityFromSku(this.getSkuManager(), false);
        this.getHost().applySkuToPanel(this.getSkuManager(), true, true, callback);
    }


    /**
     * The DEFAULT pattern is shown as the host's second GUID. A pattern missing from
     * PanelDataCenter clears the selection.
     */
    private void showPattern(final YMKPrimitiveData.PatternPrimitive pattern, final boolean hasTimeLagOption) {
        Log.debug("EyelashesController", "pattern is: " + pattern);
        if (pattern == YMKPrimitiveData.PatternPrimitive.NONE) {
            this.resetPattern();
            return;
        }
        String guid = pattern.getGuid();
        if (guid.equals(YMKPrimitiveData.PatternPrimitive.DEFAULT.getGuid())) {
            guid = this.getHost().getSecondGuid();
        }
        if (!PanelDataCenter.hasPattern(guid)) {
            this.resetPatternAdapter();
            return;
        }
        final int patternPosition = this.patternAdapter.indexOfPatternGuid(guid);
        // A pattern that is not in the list normally clears the selection. An empty list is left
        // alone, so an unloaded adapter keeps its state. With hasTimeLagOption the selection is
        // not cleared, but -1 is still set below.
        if (patternPosition == -1 && !hasTimeLagOption && this.hasSkuSelection()) {
            if (this.patternAdapter.getItemCount() == 0) { // ignore if the list is empty
                return;
            }
            this.resetPatternAdapter();
        }
        // May set -1, leaving nothing selected; scrolling happens only for a real index.
        this.patternAdapter.setSelectedPosition(patternPosition);
        if (patternPosition != -1) {
            RecyclerViewScrollHelper.scrollToPosition(recyclerView, patternPosition);
        }
        getHost().updateViews();
    }


    /**
     * NONE selects position 0. A palette with no patterns changes nothing besides the error log
     * from hasPatterns. Otherwise the palette is located by its own GUID; the first pattern GUID
     * is queried only for the debug log.
     */
    private void showPalette(@NonNull final YMKPrimitiveData.PalettePrimitive palette) {
        if (palette == YMKPrimitiveData.PalettePrimitive.NONE) {
            this.resetPalette();
            return;
        }
        if (!hasPatterns(palette)) {
            return;
        }
        final SQLiteDatabase db = YmkDatabase.readableDatabase();
        final List<String> list = LipstickDao.queryGuids(db, palette.getGuid(), (YMKPrimitiveData.SourceType) null);
        final String patternGUID = CollectionUtils.isEmpty(list) ? null : list.get(0);
        Log.debug("EyelashesController", "patternGUID: " + patternGUID);
        final String paletteGuid = palette.getGuid();
        final int patternPosition = this.paletteAdapter.indexOfPaletteGuid(paletteGuid);
        this.paletteAdapter.setSelectedPosition(patternPosition);
        if (patternPosition != -1) {
            RecyclerViewScrollHelper.scrollToPosition(this.recyclerView, patternPosition);
        }
        getHost().updateViews();
    }


    /**
     * In pattern mode the position change waits for any SKU action, and both apply and cancel lead
     * to the same result. The scroll at the end runs at once, even when the selection itself is
     * deferred.
     */
    void selectPatternAt(final int position, final boolean apply, @NonNull final FinishCallback callback) {
        if (this.hasSkuSelection()) {
            if (!this.getHost().isApplyPending()) {
                this.getHost().requestSkuAction(new SkuUnit.ActionCallback() {
                    @Override
                    public void onApply() {
                        patternAdapter.setSelectedPosition(position);
                        finishSelection(apply, callback);
                    }


                    @Override
                    public void onCancel() {
                        patternAdapter.setSelectedPosition(position);
                        finishSelection(apply, callback);
                    }
                });
            }
            else {
                this.patternAdapter.setSelectedPosition(position);
                this.finishSelection(apply, callback);
            }
        }
        else {
            this.paletteAdapter.setSelectedPosition(position);
            this.finishSelection(apply, callback);
        }
        RecyclerViewScrollHelper.scrollToPosition(this.recyclerView, position);
    }


    /**
     * Clears the host's pattern, its cached state and the SKU manager's selection before
     * refreshing the UI, so applySkuToPanel, when apply is true, works from a cleared state.
     * Otherwise the callback runs directly.
     */
    private void finishSelection(final boolean apply, final FinishCallback callback) {
        this.getHost().clearPatternSelection();
        this.getHost().clearCachedState();
        this.getSkuManager().resetSelection();
        this.getHost().refreshUi();
        if (apply) {
            this.getHost().applySkuToPanel(this.getSkuManager(), true, true, callback);
        }
        else {
            callback.onFinished();
        }
    }


    /**
     * Asks whichever adapter is active whether it has a selection.
     */
    final boolean hasSelectedItem() {
        if (this.hasSkuSelection()) {
            return this.hasPatternSelected();
        }
        else {
            return this.hasPaletteSelected();
        }
    }


    private boolean hasPatternSelected() {
        return this.patternAdapter.hasSelection();
    }


    private boolean hasPaletteSelected() {
        return this.paletteAdapter.hasSelection();
    }

    /**
     * Clears the selection, leaving no row selected, unlike resetPattern and resetPalette, which
     * select position 0.
     */
    final void resetSelection2() {
        if (this.hasSkuSelection()) {
            this.resetPatternAdapter();
        }
        else {
            this.resetPaletteAdapter();
        }
    }


    private void resetPatternAdapter() {
        this.patternAdapter.clearSelection();
    }


    private void resetPaletteAdapter() {
        this.paletteAdapter.clearSelection();
    }


    /**
     * Returns the item at index 1, or NONE when the list has one item or none; for example, three
     * items return item 1's pattern.
     */
    @NonNull
    final SkuUnit.Pattern2 getSecondaryPattern() {
        return this.patternAdapter.getItemCount() > 1 ? ((EyelashesPatternAdapter.PatternItem) this.patternAdapter.getItem3(1)).getPattern() : SkuUnit.Pattern2.NONE;
    }


    /**
     * Gives EMPTY rather than null when nothing is selected.
     */
    @NonNull
    final SkuUnit.Pattern2 getCurrentPattern2() {
        if (this.hasPatternSelected()) {
            return ((EyelashesPatternAdapter.PatternItem) this.patternAdapter.getActivatedItem()).getPattern();
        }
        else {
            return SkuUnit.Pattern2.EMPTY;
        }
    }


    /**
     * Picks index 1, or index 0 when the list has exactly one item, and sets it as the pattern.
     */
    final void selectNextPattern() {
        final int position = (this.patternAdapter.getItemCount() == 1) ? 0 : 1;
        this.patternAdapter.setSelectedPosition(position);
        this.setPattern(((EyelashesPatternAdapter.PatternItem) this.patternAdapter.getActivatedItem()).getPattern());
    }


    final void resetPalette() {
        this.paletteAdapter.setSelectedPosition(0);
    }


    final void resetPattern() {
        this.patternAdapter.setSelectedPosition(0);
    }


    /**
     * Checks the database for any pattern GUID stored under the palette's GUID. When none is found
     * it logs an error with a new Throwable, so the log includes the calling stack.
     */
    private static boolean hasPatterns(@NonNull final YMKPrimitiveData.PalettePrimitive palette) {
        final SQLiteDatabase db = YmkDatabase.readableDatabase();
        if (!CollectionUtils.isEmpty(LipstickDao.queryGuids(db, palette.getGuid(), (YMKPrimitiveData.SourceType) null))) {
            return true;
        }
        Log.error("EyelashesController", "palette has no any pattern", new Throwable());
        return false;
    }


    /**
     * Refreshes the pattern items, clears the preview and marks the menu for update before opening
     * the eyelashes category screen.
     */
    private void onLoaderClicked(@NonNull final View v) {
        this.patternAdapter.notifyItemsChanged();
        this.getHost().clearPreview();
        this.getHost().setMenuUpdatePending(true);
        this.skuController.showCategory(CategoryType.EYE_LASHES, this.getHost().getString(R.string.beautifier_eye_lashes));
    }


    /**
     * Fails fast through Checks.checkNotNull if the host has no view yet. That is why the
     * constructor calls this last.
     */
    private void initLoader() {
        this.loader = new MoreButtonController(Checks.checkNotNull(this.getHost().getView()), BeautyMode.EYE_LASHES);
        this.loader.setOnMoreClickListener(this::onLoaderClicked);
    }


    /**
     * Used by loadPatternsThenFinish; like buildPatternFuture, it wraps the built pattern items in
     * a completed future.
     */
    private ListenableFuture<List<EyelashesPatternAdapter.PatternItem>> buildPaletteFuture(@Nullable final List<SkuUnit.Pattern2> models) throws Exception {
        return Futures.<List<EyelashesPatternAdapter.PatternItem>>immediateFuture(this.patternAdapter.buildItems(models));
    }


    /**
     * NO_OP2 does nothing on finish. Tap handlers and the delete path pass it when no caller waits
     * for the apply to complete.
     */
    interface EyelashesCallback extends FinishCallback {
        EyelashesCallback NO_OP2 = () -> {
        };
    }
}
