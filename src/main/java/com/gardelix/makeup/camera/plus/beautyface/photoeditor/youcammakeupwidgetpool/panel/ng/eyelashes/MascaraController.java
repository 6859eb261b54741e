/*
 * Drives the mascara palette row inside the eyelash panel. It loads palettes asynchronously,
 * builds a new MascaraPaletteAdapter for each load, wires tap listeners onto it and turns
 * selections into host calls that reset or apply makeup. Entry points such as onSelectionChanged,
 * applySessionState and row taps lead into refreshPalette, selectPaletteIndex or
 * applyPaletteSelection. These report completion through a FinishCallback, often only after an
 * asynchronous load or after waiting for the host to become ready. Position 0 is the row
 * selectNonePalette picks and -1 means nothing is selected; isSupported and hasColorSelection read
 * that state.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.BaseItemAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

class MascaraController extends EyelashesPanel {
    /**
     * Replaced by a new adapter on every palette load; it starts as an adapter over an empty list
     * so the field is non-null before the first load.
     */
    private MascaraPaletteAdapter paletteAdapter;

    interface MascaraCallback extends EyelashesPanel.FinishCallback {
        /**
         * A callback that ignores completion; the tap handlers pass it because nothing waits for a
         * tap-started change to finish.
         */
        MascaraCallback NO_OP3 = new MascaraCallback() {
            @Override
            public void onFinished() {
            }
        };
    }

    @Override
    protected boolean isSupported() {
        // True only while position 0 is selected, the row selectNonePalette picks; -1 or any later
        // position gives false.
        return paletteAdapter.getSelectedPosition() == 0;
    }

    @Override
    protected void onSelectionChanged(boolean fromUser, final SkuUnit.ActionCallback callback) {
        // A user-driven change turns off the host's auto apply before the SKU state is touched.
        if (fromUser) {
            getHost().setAutoApply(false);
        }
        // The host's SKU state takes the current SKU's guid and the SKU panel is redrawn before
        // any palette work starts.
        getHost().getSkuState().setGuid(getSkuManager().getCurrentSku().getSkuGuid());
        getHost().refreshSkuPanel();
        // Bridges the SKU action callback into the FinishCallback the palette methods expect:
        // finishing any path calls callback.onApply, never onCancel.
        MascaraCallback finishCallback = new MascaraCallback() {
            @Override
            public void onFinished() {
                callback.onApply();
            }
        };
        // With a saved pattern and an SKU selection, the saved pattern is restored and the palette
        // is force-selected even for non-user changes; an invalid saved pattern falls back to the
        // current one. Otherwise forceUpdate simply follows fromUser.
        if (getHost().hasSavedPattern() && hasSkuSelection()) {
            SkuUnit.Pattern2 pattern = getHost().getSavedPattern();
            if (!pattern.isValid()) {
                pattern = getCurrentPattern();
            }
            setPattern(pattern);
            refreshPalette(fromUser, true, true, finishCallback);
            return;
        }
        refreshPalette(fromUser, fromUser, true, finishCallback);
    }

    /**
     * Captures the SKU guid before the session is applied so handleSessionResult can tell whether
     * applying it switched SKUs. The subscription is handed to the host to dispose, and errors go
     * to an empty consumer, so the callback runs only when the apply completes.
     */
    final void applySessionState(final SessionState state, final FinishCallback callback) {
        final String guid = getSkuManager().getCurrentSku().getSkuGuid();
        getHost().addDisposable(getSkuManager().applySession(state).subscribe(
                () -> handleSessionResult(guid, state, callback), io.reactivex.internal.functions.Functions.emptyConsumer()));
    }

    // Keeps the palette list when the SKU did not change while restoring, otherwise reloads it.
    private void handleSessionResult(String lastGuid, SessionState state, FinishCallback callback) throws Exception {
        if (getSkuManager().getCurrentSku().getSkuGuid().equals(lastGuid)) {
            selectCurrentPalette(state, callback);
        } else {
            loadPaletteAsync(state, callback);
        }
    }

    /**
     * Without a ready session it falls back to position 0 with no makeup refresh; with one it
     * selects the current palette and finishes at once without reapplying anything.
     */
    private void selectCurrentPalette(SessionState state, FinishCallback callback) {
        if (!isSessionReady(state)) {
            selectPaletteIndex(0, false, callback);
            return;
        }
        selectPalette(getCurrentPalette());
        callback.onFinished();
    }

    /**
     * Runs after the session switched SKUs. When the session is not ready, palettes are loaded and
     * bound, then position 0 is selected without refreshing makeup. When it is ready,
     * refreshPalette(false, true, false) rebinds and force-selects the current palette, and
     * because resetAll is false it finishes without applying.
     */
    private void loadPaletteAsync(SessionState state, final FinishCallback callback) {
        if (!isSessionReady(state)) {
            FutureUtils.addCallback(loadPalettes(), new EyelashesPanel.ResourceTask(getHost().newBusySession()) {
                @Override
                public void onSuccess(Object payload) {
                    onPalettesLoaded((List) payload);
                }

                public void onPalettesLoaded(List<SkuUnit.Palette> palettes) {
                    MascaraController.this.bindPaletteAdapter(MascaraController.this.getHost().getActivity(), palettes);
                    MascaraController.this.selectPaletteIndex(0, false, callback);
                }
            });
        } else {
            refreshPalette(false, true, false, callback);
        }
    }

    public MascaraPaletteAdapter getPaletteAdapter() {
        return this.paletteAdapter;
    }

    MascaraController(EyelashesPanel2 host, View rootView) {
        super(host, rootView, R.id.mascaraContainer, ItemSubType.MASCARA, true);
        this.paletteAdapter = new MascaraPaletteAdapter(host.getActivity(), Collections.emptyList());
    }

    /**
     * Loads palettes, rebinds the adapter, picks a row, then decides how to finish. With
     * forceUpdate the current palette is selected. Otherwise a host that is not selecting gets
     * position 0, and a selecting host only gets a redraw.
     */
    public final void refreshPalette(final boolean resetAll, final boolean forceUpdate, final boolean refreshMakeup, final FinishCallback callback) {
        FutureUtils.addCallback(loadPalettes(), new EyelashesPanel.ResourceTask(getHost().newBusySession()) {
            @Override
            public void onSuccess(Object pr) {
                onPalettesLoaded((List) pr);
            }

            public void onPalettesLoaded(List<SkuUnit.Palette> palettes) {
                bindPaletteAdapter(getHost().getActivity(), palettes);
                SkuUnit.Palette currPalette = getCurrentPalette();
                if (forceUpdate) {
                    selectPalette(currPalette);
                } else if (getHost().isNotSelecting()) {
                    selectNonePalette();
                } else {
                    notifyPaletteChanged();
                }
                // Example traces: resetAll with a row other than 0 selected applies that row's
                // palette. resetAll with row 0 selected resets through selectPaletteIndex(0),
                // refreshing makeup only if the host is selecting. Every other case just finishes,
                // including resetAll with position -1, because isSupported is false there.
                if (resetAll && hasColorSelection()) {
                    applyPaletteSelection((BaseItemAdapter.BaseItem) paletteAdapter.getSelectedItem(), refreshMakeup, callback);
                } else if (!resetAll || !isSupported()) {
                    callback.onFinished();
                } else {
                    selectPaletteIndex(0, !getHost().isNotSelecting(), callback);
                }
            }
        });
    }

    /**
     * A fresh adapter is built per load, so listeners and the SKU helper binding are attached
     * before it replaces the RecyclerView's adapter. The previous adapter's selection is dropped,
     * which is why callers select a row afterwards.
     */
    private void bindPaletteAdapter(Activity activity, List<SkuUnit.Palette> palettes) {
        this.paletteAdapter = new MascaraPaletteAdapter(activity, palettes);
        setupPaletteListeners();
        getSkuHelper().bindPanel(this.paletteAdapter, ItemSubType.MASCARA);
        recyclerView.setAdapter(this.paletteAdapter);
    }

    private void setupPaletteListeners() {
        // Tapping a different none-type row resets to it and refreshes makeup, while tapping the
        // row already selected does nothing. finishYmkEditing runs before the selection moves, and
        // both listeners return true whichever branch ran.
        this.paletteAdapter.setOnTriggerListener(MascaraPaletteAdapter.ViewType.NONE.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                if (paletteAdapter.getSelectedPosition() != event.getPosition()) {
                    EyelashesPanel2.finishYmkEditing();
                    selectPaletteIndex(event.getPosition(), true, MascaraCallback.NO_OP3);
                }
                return true;
            }
        });
        // Tapping a different colour row selects it, disables auto apply and applies its palette
        // with refreshMakeup false.
        this.paletteAdapter.setOnTriggerListener(MascaraPaletteAdapter.ViewType.COLOR.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                if (paletteAdapter.getSelectedPosition() != event.getPosition()) {
                    EyelashesPanel2.finishYmkEditing();
                    paletteAdapter.setSelectedPosition(event.getPosition());
                    getHost().setAutoApply(false);
                    applyPaletteSelection((BaseItemAdapter.BaseItem) paletteAdapter.getSelectedItem(), false, MascaraCallback.NO_OP3);
                }
                return true;
            }
        });
    }

    /**
     * Applies the selected row's palette, and position -1 finishes immediately. The host's saved
     * pattern is cleared unless there is an SKU selection with a valid saved pattern.
     */
    private void applyPaletteSelection(BaseItemAdapter.BaseItem item, final boolean refreshMakeup, final FinishCallback callback) {
        if (paletteAdapter.getSelectedPosition() == -1) {
            callback.onFinished();
            return;
        }
        if (!hasSkuSelection() || !getHost().getSavedPattern().isValid()) {
            getHost().clearPattern();
        }
        final SkuUnit.Palette palette = item.getPalette();
        final YMKPrimitiveData.PalettePrimitive data = (YMKPrimitiveData.PalettePrimitive) palette.getData();
        // The palette's colour primitives load asynchronously, and the outcome is chosen only
        // after they arrive.
        FutureUtils.addCallback(EyelashesPanel.loadPrimitives(data), new EyelashesPanel.ResourceTask(getHost().newBusySession()) {
            @Override
            public void onSuccess(Object payload) {
                onColorsLoaded((List) payload);
            }

            public void onColorsLoaded(List<YMKPrimitiveData.ColorPrimitive> colors) {
                // With no colours nothing is applied, and a palette whose guid equals the host's
                // first guid only reapplies the current makeup. Otherwise the palette is stored.
                // With an SKU selection, changePalette then runs once the host is ready, and a
                // cancelled wait proceeds the same way; without one, switchPalette runs directly
                // with the selected pattern.
                if (CollectionUtils.isEmpty((Collection<?>) colors)) {
                    callback.onFinished();
                } else if (data.getGuid().equals(getHost().getFirstGuid())) {
                    getHost().reapplyCurrent();
                    callback.onFinished();
                } else {
                    setPalette(palette);
                    if (hasSkuSelection()) {
                        if (!getHost().isReady()) {
                            getHost().waitUntilReady(new SkuUnit.ActionCallback() {
                                @Override
                                public void onApply() {
                                    changePalette(palette, refreshMakeup, callback);
                                }

                                @Override
                                public void onCancel() {
                                    changePalette(palette, refreshMakeup, callback);
                                }
                            });
                        } else {
                            changePalette(palette, refreshMakeup, callback);
                        }
                    } else {
                        switchPalette(getSelectedPattern(), palette, refreshMakeup, callback);
                    }
                }
            }
        });
    }

    /**
     * Initialises the host pattern lazily so getEyelashPattern returns an initialised pattern, and
     * tells the host which palette item is chosen before switching.
     */
    private void changePalette(SkuUnit.Palette palette, boolean refreshMakeup, FinishCallback callback) {
        if (!getHost().isPatternInitialized()) {
            getHost().initPattern();
        }
        SkuUnit.Pattern2 pattern = getHost().getEyelashPattern();
        getHost().selectEyelashPaletteItem(palette);
        switchPalette(pattern, palette, refreshMakeup, callback);
    }

    /**
     * Sets the pattern, applies intensity from the SKU manager, then applies the SKU to the panel,
     * and that call receives the callback; the debug log does not affect the result.
     */
    private void switchPalette(SkuUnit.Pattern2 pattern, SkuUnit.Palette palette, boolean refreshMakeup, FinishCallback callback) {
        setPattern(pattern);
        Object beautyMode = getBeautyMode();
        Log.debug("MascaraController", new StringBuilder("MultiColorToolPanelMenu changePalette, BeautyMode = ").append(beautyMode == null ? "null" : beautyMode).append(" , palette = ").append(palette.getPaletteGuid() != null ? palette.getPaletteGuid() : "null").toString());
        getHost().applyIntensityFromSku(getSkuManager(), refreshMakeup);
        getHost().applySkuToPanel(getSkuManager(), true, true, callback);
    }

    /**
     * Moves the selection to index and clears selection state. With an SKU selection the host's
     * SKU selection is reset once the host is ready, and apply and cancel behave alike; without
     * one the plain selection is reset. Both paths end in resetPalette.
     */
    void selectPaletteIndex(final int index, final boolean refreshMakeup, final FinishCallback callback) {
        paletteAdapter.setSelectedPosition(index);
        if (hasSkuSelection()) {
            if (!getHost().isReady()) {
                getHost().waitUntilReady(new SkuUnit.ActionCallback() {
                    @Override
                    public void onApply() {
                        getHost().resetSkuSelection();
                        resetPalette(refreshMakeup, callback);
                    }

                    @Override
                    public void onCancel() {
                        getHost().resetSkuSelection();
                        resetPalette(refreshMakeup, callback);
                    }
                });
            } else {
                getHost().resetSkuSelection();
                resetPalette(refreshMakeup, callback);
            }
        } else {
            getHost().resetSelection();
            resetPalette(refreshMakeup, callback);
        }
    }

    /**
     * Clears makeup and SKU features and redraws the feature views. With refreshMakeup the SKU is
     * applied to the panel and that call receives the callback; otherwise the callback finishes
     * right away.
     */
    void resetPalette(boolean refreshMakeup, FinishCallback callback) {
        getHost().clearMakeup();
        resetFeatures();
        getHost().refreshFeatureViews();
        if (refreshMakeup) {
            getHost().applySkuToPanel(getSkuManager(), true, true, callback);
        } else {
            callback.onFinished();
        }
    }

    /**
     * NONE goes to position 0, and an unknown palette also falls back to 0 when the adapter has
     * rows: a palette missing from 5 rows selects row 0. With no rows nothing changes. Selecting
     * and scrolling happen only when recyclerView is set, and the host is then told the palette
     * row scrolled.
     */
    void selectPalette(SkuUnit.Palette palette) {
        if (palette == SkuUnit.Palette.NONE) {
            selectNonePalette();
            return;
        }
        int targetIndex = paletteAdapter.indexOf(palette);
        if (targetIndex != -1 || paletteAdapter.getItemCount() != 0) {
            if (targetIndex == -1) {
                targetIndex = 0;
            }
            if (recyclerView != null) {
                paletteAdapter.setSelectedPosition(targetIndex);
                RecyclerViewScrollHelper.scrollToPosition(recyclerView, targetIndex);
                getHost().onPaletteScrolled();
            }
        }
    }

    // Selects the first palette, or the none item when the adapter holds nothing else.
    final void toggleDefaultPalette() {
        // Index 1 is the row after position 0; with a single row only index 0 exists. The selected
        // row is cast to ColorItem to read its palette.
        int nextIndex = 1;
        if (paletteAdapter.getItemCount() == 1) {
            nextIndex = 0;
        }
        paletteAdapter.setSelectedPosition(nextIndex);
        setPalette(((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
    }

    final void selectNonePalette() {
        // Unlike selectPalette, the host is not told about this scroll.
        paletteAdapter.setSelectedPosition(0);
        RecyclerViewScrollHelper.scrollToPosition(recyclerView, 0);
    }

    final void resetFeatures() {
        getSkuManager().clearFeatures();
    }

    final boolean hasColorSelection() {
        // True for a selected row other than position 0; -1 (nothing selected) and 0 both give
        // false.
        return paletteAdapter.getSelectedPosition() != -1 && !isSupported();
    }

    final boolean hasSelectedItem() {
        return paletteAdapter.hasSelection();
    }

    final void clearSelection() {
        paletteAdapter.clearSelection();
    }

    final boolean isSinglePalette() {
        // True when the adapter holds exactly one row, for example only the row at position 0.
        return paletteAdapter.getItemCount() == 1;
    }

    public final void notifyPaletteChanged() {
        paletteAdapter.notifyItemsChanged();
    }
}
