/*
 * Drives the live-camera hair-dye panel. It lists one- or two-colour dye palettes, or a second
 * list of SKU sets when the current SKU's guid is the sku-set marker, and turns the chosen item
 * into an ApplyEffectInput for the camera's effect controller. Selections arrive from palette
 * taps, horizontal flings, the category button, the switch-colour button and the two seek bars,
 * and each path ends in onPaletteSelected, selectPaletteItemFromTrigger or
 * createApplyConfiguration. The one/two-colour category is shared state that is kept in step with
 * an endlessly cycling iterator, and it decides which SKU sets fill the palette list. Reloads run
 * as Rx chains: thumbnails load, the palette list is filled, the seek bars are initialised on an
 * io thread, and the caller's follow-up runs on the main thread. The sku-set adapter is rebuilt on
 * every reload, so code reads it through the field each time.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ActivityStateUtils;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ExclusiveModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SkuSetProductItemInfoUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.TwoProductsShoppingCartBottomBar;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuSetUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.FlingGestureListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye.HairDyePaletteAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye.HairDyePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye2.HairDyeSkuSetAdapter;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.rx.RxRunnables;
import com.pf.common.rx.RxSchedulers;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.LookUpTables;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * onActivityCreated sets the panel flags before the base class runs, and it sets up the seek bars
 * and buttons only afterwards, when the fragment's view exists.
 */
public class CameraHairPanel extends CameraPatternPalettePanel {
    /**
     * A single listener instance is registered for both the COLOR and TWO_COLORS view types, so
     * taps on either kind of palette item go through onOneOrTwoColorsTrigger.
     */
    private final HolderTypeFactory.OnTriggerListener oneOrTwoColorsListener = this::onOneOrTwoColorsTrigger;
    protected SeekBarUnit colorSeekBar;
    protected SeekBarUnit shineSeekBar;
    protected HairDyeSkuSetAdapter skuSetAdapter;
    /**
     * Set to true by onPaletteSelectedPalette each time a sku-set item is picked.
     */
    protected boolean skuSetChanged;
    /**
     * Iterables.cycle never runs out and returns ONE_COLOR, TWO_COLORS, ONE_COLOR and so on, so
     * each next() call flips the category.
     */
    final Iterator<Category> categoryIterator = Iterables.cycle(Category.ONE_COLOR, Category.TWO_COLORS).iterator();
    /**
     * This must follow the iterator field because it consumes the first element. category starts
     * as ONE_COLOR, and the iterator's next value is then TWO_COLORS.
     */
    Category category = categoryIterator.next();
    SkuSetProductItemInfoUnit skuSetProductInfoUnit;
    /**
     * getSkuEventListener hands out this listener. Its onPanelClosed does nothing, and the other
     * callbacks keep SkuPanelListener's behaviour.
     */
    SkuPanel.SkuEventListener skuPanelListener = new SkuPanelListener() {
        @Override
        public void onPanelClosed() {

        }
    };
    /**
     * Assigned only in initMultiColorRecyclerView, which runs at the end of each palette reload.
     * Until then the field is null.
     */
    private RecyclerView multiColorRecyclerView;
    private View switchColorButton;
    /**
     * Built lazily by initExclusiveModeUnit, and only while ExclusiveModeUnit is active. The show
     * and hide paths check it for null.
     */
    private TwoProductsShoppingCartBottomBar exclusiveModeUnit;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    /**
     * Builds the effect request from whichever list is active and hands it to the camera's
     * ApplyEffectCtrl. The result is that controller's future. When nothing usable is selected it
     * calls createApplyFuture and returns an already-failed future with an
     * IllegalArgumentException. The seek-bar listeners call this directly and ignore the returned
     * future.
     */
    @Override
    protected ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> createApplyConfiguration() {
        List<YMKPrimitiveData.ColorPrimitive> colors = new ArrayList<>();
        String skuGuid = "";
        String patternGuid = "";
        String skuSetId = "";
        LookUpTables.Builder request = new LookUpTables.Builder();
        float ombreRange = 0;
        float ombreLineOffset = 0;
        // The sku-set marker guid switches the request to the selected set's first pattern. Any
        // other guid takes colours from the palette adapter's current item.
        if ("SKU_SET_SKU_ID".equals(skuUnit.getSkuMetadata().getGuid())) {
            SkuSetUnit.SkuSetItem skuSet = skuUnit.getExtraUnit().getSelectedSkuSet();
            skuSetId = skuSet.getSkuSet().getId();
            List<String> patternGuids = new ArrayList<>();
            // For the EMPTY item, colours and pattern guids stay empty and both ombre values stay
            // 0, so the lookup tables are built from empty lists.
            if (skuSet != SkuSetUnit.SkuSetItem.EMPTY) {
                SkuSetSupportedPattern pattern = skuSet.getFirstPattern();
                colors.addAll(SkuSetUnit.getColorsForPattern(pattern));
                patternGuids = SkuSetUnit.SkuSetItem.getPaletteGuids(pattern);
                if (pattern != null) {
                    patternGuid = pattern.getGuid();
                    // Pattern metadata holds the ombre values as strings. A missing key becomes
                    // "0", so a pattern without OMBRE_RANGE gets range 0f, and "0.35" gives 0.35f.
                    // Float.valueOf throws NumberFormatException for a non-numeric string.
                    ombreRange = Float.valueOf(pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE) == null ? "0" : (String) pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE));
                    ombreLineOffset = Float.valueOf(pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET) == null ? "0" : (String) pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET));

                }
            }
            // In this branch both ombre values are always set on the builder, even when they are
            // 0. The palette branch sets them only when they differ from -1.
            request.setTables(LookUpTables.create(patternGuids, colors)).setOmbreLineOffset(ombreLineOffset).setOmbreRange(ombreRange);
        } else {
            // A selected position of -1 means the adapter has no selection, so there is nothing to
            // take a palette or colour from.
            if (paletteAdapter == null || paletteAdapter.getSelectedPosition() == -1) {
                Log.error("CameraHairPanel", "[applyEffect] - " + (paletteAdapter == null ? "palette adapter is null" : "palette adapter position is invalid (-1)"));
                // createApplyFuture is still called before the failed future is returned, as in
                // the makeupColor-null path below.
                createApplyFuture();
                return Futures.immediateFailedFuture(new IllegalArgumentException("invalid activated position"));
            }
            // For palette items the value sent to the builder as the SKU guid is the item's
            // palette guid. The same value keys the pattern lookup and EffectManager.isEnabled
            // below.
            skuGuid = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPaletteGuid();
            SkuUnit.Palette palette = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette();
            // Two-colour palettes take their colours, colour indices and ordering from the pattern
            // and lipstick data. All other palettes fall through to the single-colour path with
            // seek-bar values.
            if (((YMKPrimitiveData.PalettePrimitive) palette.getPrimitive()).getColorCount() == 2) {
                colors.addAll(palette.getColors());
                YMKPrimitiveData.PatternPrimitive pattern = (YMKPrimitiveData.PatternPrimitive) PanelDataCenter.getPatternPrimitive(skuGuid);
                List<Integer> lipstickColors = (List) PanelDataCenter.getColorIndices(pattern.getGuid(), palette.getGuid(), palette.getLayerId()).get();
                YmkDatabaseQuery.LipstickResult.LipstickData lipstickData = PanelDataCenter.getLipstickData(pattern.getGuid(), palette.getGuid());
                List<Integer> orders = new ArrayList<>();
                // getColorIds is a comma-separated list. Each entry is trimmed and parsed, so "2,
                // 0" gives orders [2, 0]. Integer.parseInt throws NumberFormatException on an
                // empty or non-numeric entry.
                String[] ss = lipstickData.getColorIds().split(",");
                for (String s: ss) {
                    orders.add(Integer.parseInt(s.trim()));
                }
                ombreRange = pattern.getOmbreRange();
                ombreLineOffset = pattern.getOmbreLineOffset();
                // -1 marks an ombre value the pattern leaves unset. In that case the builder's
                // setter is skipped and the builder keeps its own value.
                if (-1.0f != ombreRange) {
                    request.setOmbreRange(ombreRange);
                }
                if (-1.0f != ombreLineOffset) {
                    request.setOmbreLineOffset(ombreLineOffset);
                }

                request.setTables(LookUpTables.create(Collections.singletonList(skuGuid), lipstickColors, orders));
                // The enabled flag comes from EffectManager for this guid. onSwitchColorClicked
                // flips EffectManager flags and then re-runs the selection.
                request.setEnabled(EffectManager.getInstance().isEnabled(skuGuid));
                patternGuid = pattern.getGuid();

            } else {
                // A single colour is copied from the palette, and then its intensity and shine are
                // overwritten with the two seek bars' current progress, which starts at 50.
                YMKPrimitiveData.ColorPrimitive makeupColor = findColorPrimitive(skuUnit, getBeautyMode(), paletteAdapter);
                if (makeupColor != null) {
                    makeupColor.setIntensity(colorSeekBar.getProgress());
                    makeupColor.setShine(shineSeekBar.getProgress());
                    colors.add(makeupColor);
                    request.setTables(LookUpTables.create(Collections.singletonList(skuGuid), colors));
                } else {
                    createApplyFuture();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
            }
        }
        // setSkipReloadTemplate is true while buttonHolder is controlling, so no template reload
        // is requested in that case.
        final ApplyEffectCtrl.Builder builder = makeupCamera.getApplyEffectCtrl().
                newBuilder()
                .setBeautyMode(getBeautyMode())
                .setSkuGuid(skuGuid)
                .setPatternGuid(patternGuid)
                .setSkuSetGuid(skuSetId)
                .setColors(colors)
                .setSettings(request.build())
                .setSkipReloadTemplate(buttonHolder.isControlling());
        // The first effect parameter is saved for this beauty mode before the input is built and
        // applied, so it is stored even if the apply later fails.
        PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));
        ApplyEffectCtrl.ApplyEffectInput input = builder.build();
        return makeupCamera.getApplyEffectCtrl().applyEffect(input);
    }

    @Override
    boolean areItemsReady() {
        // Items count as ready only once the palette adapter reports a selected palette.
        return paletteAdapter.isPaletteSelected();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean enableColorActivation) {
        // Passes enableColorActivation through to the live hair palette adapter.
        return new CameraPaletteAdapter.LiveHairPaletteAdapter(getActivity(), enableColorActivation);
    }

    @Override
    DataEditCenter.DataEditor getEditCenterData() {
        return EditDataHolder.getHairDyeData();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuPanelListener;
    }

    @Override
    protected void onPanelHidden() {
        super.onPanelHidden();
        // Hiding the panel also hides the switch-colour button. Only updateSwitchColorVisibility
        // shows it again.
        setSwitchColorVisibility(View.GONE);
    }

    @Override
    void initPaletteRecyclerView() {
        // The thumbnail load runs with no follow-up work.
        initHairDyeThumbnails(Runnables.doNothing());
    }

    /**
     * Resets the palette list and then runs the load chain. It loads thumbnails for the category's
     * SKU sets, fills the adapter, initialises the seek bars from the SKU unit on an io thread,
     * and finally runs the given runnable on the main thread. If the thumbnail step fails, the
     * error is logged and turned into completion, so setPaletteItems and the later steps still
     * run.
     */
    private void initHairDyeThumbnails(final Runnable runnable) {
        updatePaletteItems();
        paletteAdapter.clearItems();
        // Only a builtin SKU in the TWO_COLORS category asks for two-colour sets. A non-builtin
        // SKU, or ONE_COLOR, passes 1 to getSkuSets.
        final boolean isTwoColors = isTwoColorsCategory();
        final List skuSets = skuUnit.getSkuSets(isTwoColors ? 2 : 1);
        HairDyePaletteAdapter.fromSkuSets(skuSets).onErrorResumeNext((io.reactivex.functions.Function<Throwable, CompletableSource>) CameraHairPanel::logEffectSettingError).andThen(io.reactivex.Completable.fromRunnable((Runnable) () -> {
            setPaletteItems(skuSets);
        })).observeOn(io.reactivex.schedulers.Schedulers.io()).andThen(HairDyePanel.createInitCompletable(skuUnit, colorSeekBar, shineSeekBar)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).andThen(io.reactivex.Completable.fromRunnable(runnable)).subscribe(RxRunnables.onComplete(CameraHairPanel::logPaletteInitComplete));
    }

    /**
     * Error handler for the thumbnail chain. It logs the throwable and returns a completed source rather
     * than rethrowing.
     */
    private static CompletableSource logEffectSettingError(Throwable throwable) throws Exception {
        Log.error("CameraHairPanel", "Something wrong when initHairDyeColorThumbnails", throwable);
        return io.reactivex.Completable.complete();
    }

    /**
     * Order matters here. The adapter is filled and reattached before the category palette is
     * refreshed, and the triggers are registered before the activated position is set.
     */
    private void setPaletteItems(List skuSets) {
        Log.debug("CameraHairPanel", "CameraHairPanel - initHairDyeColorThumbnails complete.");
        paletteAdapter.setItems(skuSets);
        // The category button is shown only for builtin SKUs. For other SKUs isTwoColorsCategory
        // is always false.
        setCategoryVisible(skuUnit.isBuiltinSku());
        getPaletteRecycler().setAdapter(paletteAdapter);
        if (skuUnit.isBuiltinSku()) {
            refreshCategoryPalette();
        }
        registerPaletteTriggers();
        initPaletteActivatedPosition();
    }

    private static void logPaletteInitComplete() {
        Log.debug("CameraHairPanel", "CameraHairPanel - initPaletteRecyclerView complete.");
    }

    @Override
    void registerPaletteTriggers() {
        // The NONE view type gets its own handler, while both colour view types share
        // oneOrTwoColorsListener.
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.COLOR.ordinal(), oneOrTwoColorsListener);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.TWO_COLORS.ordinal(), oneOrTwoColorsListener);
        paletteAdapter.setOnTriggerListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.NONE.ordinal(), this::onSingleColorTrigger);
    }

    /**
     * Every path returns true, so the event counts as handled. A tap on the current position, or
     * any tap while messageSender is still sending, is ignored.
     */
    private boolean onSingleColorTrigger(HolderTypeFactory.TriggerEvent event) {
        if (event.getPosition() == paletteAdapter.getSelectedPosition()) {
            return true;
        }
        if (messageSender.isSending()) {
            return true;
        }
        onItemTriggered();
        // Selecting this item hides the switch-colour button, starts a new apply future and sends
        // a control message with three empty strings.
        selectPaletteItem(event.getPosition());
        setSwitchColorVisibility(View.GONE);
        createApplyFuture();
        sendControlMessage("", "", "");
        return true;
    }

    /**
     * Here viewType holds the event's adapter position. Each outcome returns true, and only a
     * valid, new position that arrives while nothing is sending reaches onPaletteSelected.
     */
    private boolean onOneOrTwoColorsTrigger(HolderTypeFactory.TriggerEvent event) {
        int viewType = event.getPosition();
        // The position is checked against the item count before it is compared with the selection.
        // An out-of-range position is logged and the event is dropped.
        if (paletteAdapter == null || viewType >= paletteAdapter.getItemCount()) {
            Log.error("CameraHairPanel", "[oneOrTwoColorsEventListener onTrigger] - " + (paletteAdapter == null ? "palette adapter is null" : "palette adapter position is: " + viewType + ", bigger or equal than palette adapter size: " + paletteAdapter.getItemCount()));
            return true;
        }
        if (viewType == paletteAdapter.getSelectedPosition()) {
            return true;
        }
        if (messageSender.isSending()) {
            return true;
        }
        if (paletteAdapter.isValidPosition(viewType)) {
            onItemTriggered();
            onPaletteSelected(viewType);
        }
        return true;
    }

    boolean isTwoColorsCategory() {
        // This is true only when skuUnit exists, is builtin and the category is TWO_COLORS, so for
        // a non-builtin SKU it is false whatever the category field holds.
        return skuUnit != null && skuUnit.isBuiltinSku() && category == Category.TWO_COLORS;
    }

    /**
     * Applies only when the current palette is not selectable in the reloaded list. Position 0 is
     * used when no palette guid is applied for this mode and the perfect flag is set; otherwise the
     * adapter's default position is used. The sku unit is then synced to the chosen item.
     */
    void refreshCategoryPalette() {
        // indexOf gives a position that fails isValidPosition when the brand palette is not in the
        // reloaded list, and only that case changes the selection.
        final int paletteIndex = paletteAdapter.indexOf(skuUnit.getBrandPalette());
        if (!paletteAdapter.isValidPosition(paletteIndex)) {
            final int position = TextUtils.isEmpty(EffectManager.getInstance().getPaletteGuid(getBeautyMode())) && FeatureFlags.isPerfectFlagSet() ? 0 : paletteAdapter.indexOfFirstNonDefault();
            paletteAdapter.setSelectedPosition(position);
            skuUnit.setBrandPalette(((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
        }
    }

    /**
     * The button is visible only for a builtin SKU whose palette has exactly two colours. A
     * one-colour palette, or any non-builtin SKU, hides it.
     */
    private void updateSwitchColorVisibility() {
        final SkuUnit.Palette palette = skuUnit.getPalette();
        setSwitchColorVisibility(skuUnit.isBuiltinSku() && ((YMKPrimitiveData.PalettePrimitive) palette.getPrimitive()).getColorCount() == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Selection and action buttons update at once. Applying waits for the seek bar init
     * completable, and errors go to RxSchedulers.ERROR_CONSUMER. The purchase bar is updated only when
     * applying from an intent or during a video call.
     */
    @Override
    public void onPaletteSelected(int position) {
        // selectPaletteItem clears the SKU unit's state before selecting. The action buttons and
        // the switch-colour button are then updated right away, before the deferred apply.
        selectPaletteItem(position);
        initActionButtons();
        updateSwitchColorVisibility();
        HairDyePanel.createInitCompletable(skuUnit, colorSeekBar, shineSeekBar).subscribe(new io.reactivex.functions.Action() {
            @Override
            public void run() throws Exception {
                // applyAndNotify runs before applyCurrentSelection inside the callback.
                CameraHairPanel.this.applyAndNotify();
                CameraHairPanel.this.applyCurrentSelection();
                if (CameraHairPanel.this.applyFromIntent || CameraHairPanel.this.isVideoCall) {
                    CameraHairPanel.this.updatePurchaseBottomBar();
                }
            }
        }, RxSchedulers.ERROR_CONSUMER);

    }

    @Override
    void selectPaletteItem(int index) {
        // The SKU unit's state is cleared first, so the base selection starts from a clean state.
        skuUnit.clearState();
        super.selectPaletteItem(index);
    }

    @Override
    public void refreshOnResume() {
        // On resume the SKU unit's state is cleared and the sku-set list is put back at position
        // 0, the placeholder entry at the head of that list.
        super.refreshOnResume();
        if (skuUnit != null) {
            skuUnit.clearState();
        }
        if (skuSetAdapter != null) {
            skuSetAdapter.setSelectedPosition(0);
        }
    }

    /**
     * Only left and right flings move the selection. The sku-set marker guid picks which adapter
     * and list are stepped. Nothing happens while LiveMakeupCtrl is busy or the chosen adapter is
     * empty.
     */
    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        if (direction != FlingGestureListener.Direction.LEFT && direction != FlingGestureListener.Direction.RIGHT) {
            return;
        }
        boolean isSkuSet = skuUnit != null && skuUnit.getSkuMetadata() != null && "SKU_SET_SKU_ID".equals(skuUnit.getSkuMetadata().getGuid());
        HolderTypeFactory activeAdapter = isSkuSet ? skuSetAdapter : getPaletteAdapter();
        RecyclerView activeView = isSkuSet ? multiColorRecyclerView : getPaletteRecycler();
        if (activeAdapter == null || activeAdapter.getItemCount() == 0 || LiveMakeupCtrl.isBusy()) {
            return;
        }
        // findNextIndex returns -1 when there is no next item, and then nothing is scrolled or
        // selected.
        int nextIndex = findNextIndex(direction, 1, activeAdapter.getItemCount(), activeAdapter.getSelectedPositions());
        if (nextIndex != -1) {
            RecyclerViewScrollHelper.scrollToPosition(activeView, nextIndex);
            // Sku-set items go through the same path as a tap on that list. Palette items go
            // through onPaletteSelected.
            if (isSkuSet) {
                selectPaletteItemFromTrigger(nextIndex);
            } else {
                onPaletteSelected(nextIndex);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The panel flags are set before super.onActivityCreated runs.
        setSkuPanelFlag(true);
        setPanelVisible(true);
        super.onActivityCreated(savedInstanceState);
        // The camera is mirrored here only when the perfect flag is not set, and onDestroy undoes
        // it under the same condition.
        if (!FeatureFlags.isPerfectFlagSet()) {
            makeupCamera.getApplyEffectCtrl().getCamera().setMirrored(true);
        }
        // These need the fragment's view. In a fragment the view exists by the time
        // onActivityCreated runs.
        bindCategoryButton();
        initSeekBars();
        initSwitchColorButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!FeatureFlags.isPerfectFlagSet()) {
            makeupCamera.getApplyEffectCtrl().getCamera().setMirrored(false);
        }
    }

    @Override
    protected void onResumeUnits() {
        super.onResumeUnits();
        // The seek bars are rebound to the SKU unit on every resume. The category is then
        // realigned with the current palette before the switch-colour button's visibility is
        // worked out from it.
        skuUnit.bindSeekBars(colorSeekBar, shineSeekBar);
        refreshCategory();
        updateSwitchColorVisibility();
    }

    @Override
    public void onPanelResumed() {
        // On resume this panel only makes itself transparent.
        setupPanelTransparent();
    }

    private void bindCategoryButton() {
        // The click runs only when the activity permission check passes, and it is wrapped by
        // deprecatedLock.
        findViewOf(R.id.makeupCamHairDyeCategory).setOnClickListener(PermissionChecker.wrap(PermissionChecker.forActivity(getActivity()), deprecatedLock.wrap(this::onCategoryClicked)));
    }

    /**
     * Each click flips the category through the cycling iterator, for example ONE_COLOR to
     * TWO_COLORS. It then updates the label and reloads the thumbnails, and when the reload ends
     * it selects the palette found by findPaletteIndex.
     */
    private void onCategoryClicked(View view) {
        setCategory(categoryIterator.next());
        setCategoryText(category.stringId);
        initHairDyeThumbnails(this::refreshCategoryPaletteFromCurrent);
    }

    private void refreshCategoryPaletteFromCurrent() {
        final int paletteIndex = findPaletteIndex();
        onPaletteSelected(paletteIndex);
    }

    /**
     * Both seek bars start at 50. A change by the user re-runs createApplyConfiguration and sends
     * a live-cam analytics event, except when the change comes from an undo. Changes made in code,
     * where fromUser is false, apply nothing.
     */
    private void initSeekBars() {
        colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int value, boolean fromUser, final boolean undo) {
                if (fromUser) {
                    CameraHairPanel.this.createApplyConfiguration();
                    if (!undo) {
                        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.COLOR_INTENSITY, CameraHairPanel.this.makeupCamera.getMode(), CameraHairPanel.this.makeupCamera.getTabCategory()).send();
                    }
                }
            }
        };
        colorSeekBar.setProgress(50);
        colorSeekBar.setTitle(R.string.beautifier_color);

        shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressChanged(int value, boolean fromUser, final boolean undo) {
                if (fromUser) {
                    CameraHairPanel.this.createApplyConfiguration();
                    if (!undo) {
                        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.SHINE_INTENSITY, CameraHairPanel.this.makeupCamera.getMode(), CameraHairPanel.this.makeupCamera.getTabCategory()).send();
                    }
                }
            }
        };

        shineSeekBar.setProgress(50);
        shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
    }

    /**
     * The button's click runs only when both the activity and the fragment permission checks pass.
     */
    private void initSwitchColorButton() {
        switchColorButton = findViewOf(R.id.switchColorButton);
        switchColorButton.setOnClickListener(PermissionChecker.wrap(
                PermissionChecker.allOf(
                        PermissionChecker.forActivity(getActivity()),
                        PermissionChecker.forFragment(this)),
                (View.OnClickListener) this::onSwitchColorClicked));
    }

    /**
     * Flips EffectManager's enabled flag for the selected palette's id. It then selects the same
     * position again, so onPaletteSelected re-applies the effect with the new flag. An empty id,
     * or no selection, leaves everything unchanged.
     */
    private void onSwitchColorClicked(View view) {
        if (paletteAdapter == null || paletteAdapter.getSelectedPosition() == -1) {
            Log.error("CameraHairPanel", "[switchColorButton onClick] - " + (paletteAdapter == null ? "palette adapter is null" : "palette adapter position is invalid (-1)"));
            return;
        }
        String guid = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getId();
        if (!TextUtils.isEmpty(guid)) {
            final boolean newEnabled = !EffectManager.getInstance().isEnabled(guid);
            EffectManager.getInstance().setEnabled(guid, newEnabled);
            onPaletteSelected(paletteAdapter.getSelectedPosition());
        }
    }

    /**
     * switchColorButton is null until initSwitchColorButton runs, so calls made earlier, such as
     * from onPanelHidden, are skipped.
     */
    private void setSwitchColorVisibility(int visibility) {
        if (switchColorButton != null) {
            switchColorButton.setVisibility(visibility);
        }
    }

    /**
     * Builds the SKU unit with this panel's listeners. A series change refreshes the panel units,
     * resets a builtin SKU's seek bars to 50 and rebuilds the menu with fromStackButton set, which
     * moves a builtin SKU to TWO_COLORS. The sku-set list is offered only outside the TWO_COLORS
     * category.
     */
    @Override
    SkuUnit.SkuUnitBuilder createSkuUnitBuilder(TemplateItem templateItem) {
        SkuUnit.SkuUnitBuilder builder = new SkuUnit.SkuUnitBuilder(this)
                .setCameraReady(makeupCamera.isCameraReady())
                .setSeriesListener(new SkuUnit.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit unit, SkuMetadata skuMetadata, boolean fromUser) {
                        CameraHairPanel.this.updatePanelUnit(unit);
                        resetSeekBarsIfBuiltin(unit);
                        // The panel is shown only when buttonHolder is not controlling, and
                        // onResumeUnits runs once the menu reload finishes.
                        updateMenu(!CameraHairPanel.this.buttonHolder.isControlling(), true, CameraHairPanel.this::onResumeUnits);

                    }

                    private void resetSeekBarsIfBuiltin(SkuUnit unit) {
                        if (unit.isBuiltinSku()) {
                            CameraHairPanel.this.colorSeekBar.setProgress(50);
                            CameraHairPanel.this.shineSeekBar.setProgress(50);
                        }
                    }
                })
                .setSkuSetUnit(createSkuSetUnit())
                .setShowSkuSetCondition(() -> isNotTwoColorsCategory());
        if (this.getFeatureSubType() != null) {
            builder.setSubTypes(new ItemSubType[]{this.getFeatureSubType()});
        }
        // When video consultation is enabled, available-SKU mode is added only for an available
        // template, while consultation mode is added every time.
        boolean isAvailable = SkuManager2.isAvailable(templateItem.getGuid());
        if (VideoConsultationUtility.isEnabled()) {
            if (isAvailable)
                builder.enableAvailableSkuMode();
            builder.enableVideoConsultationMode();
        }
        SkuTemplateUtils.prepareTemplate(getActivity(), templateItem);
        // The supported mode is EXCLUSIVE while ExclusiveModeUnit is active, otherwise NORMAL.
        return builder.setSupportedMode(ExclusiveModeUnit.isActive() ? SupportedMode.EXCLUSIVE : SupportedMode.NORMAL);
    }

    private boolean isNotTwoColorsCategory()
    {
        return !isTwoColorsCategory();
    }

    @Override
    YMKTryoutEvent.Page getEventPage() {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    @Override
    protected void updateMenu(boolean showPanel) {
        // A plain menu update never forces TWO_COLORS, and it refreshes the switch-colour button
        // when the reload ends.
        updateMenu(showPanel, false, this::updateSwitchColorVisibility);
    }

    /**
     * When fromStackButton is true, a builtin SKU is forced into TWO_COLORS. Otherwise the
     * category follows the current palette only if the effect is enabled and a palette guid
     * exists for this mode.
     */
    private void updateMenu(boolean showPanel, boolean fromStackButton, final Runnable listener) {

        // Categories only matter for builtin SKUs, so other SKUs keep whatever category is set.
        if (skuUnit.isBuiltinSku()) {
            if (!fromStackButton && EffectManager.getInstance().isApplied(getBeautyMode()) && !TextUtils.isEmpty(EffectManager.getInstance().getPaletteGuid(getBeautyMode()))) {
                refreshCategory();
            } else {
                selectCategory(Category.TWO_COLORS);
            }
        }

        // onSkuIdChanged is called as soon as reloadPalette returns, and that need not wait for
        // the show runnable at the end of the reload.
        if (skuUnit.getSkuMetadata() != null && "SKU_SET_SKU_ID".equals(skuUnit.getSkuMetadata().getGuid())) {
            reloadPalette(() -> showSkuSetPanel(showPanel, listener));
            onSkuIdChanged(skuUnit.getExtraUnit().getSelectedSkuSet().getSkuSet().getId());
        } else {
            reloadPalette(() -> showPalettePanel(showPanel, listener));
            if (skuUnit.getSkuMetadata() != null) {
                onSkuIdChanged(skuUnit.getSkuMetadata().getGuid());
            }
        }
    }

    /**
     * Both lists and the switch-colour button are hidden here. The sku-set list fades in later,
     * when loadPaletteAsync finishes. The runnable runs straight away, without waiting for that
     * load.
     */
    private void showSkuSetPanel(boolean showPanel, Runnable runnable) {
        skuUnit.selectCustomBrand();
        multiColorRecyclerView.setVisibility(View.GONE);
        paletteRecycler.setVisibility(View.GONE);
        setSwitchColorVisibility(View.GONE);
        loadPaletteAsync(showPanel);
        runnable.run();
    }

    /** reloadPalette fills the list once its thumbnails are loaded; showPalettePanel refreshes the colour picker. */
    @Override
    boolean fillsPaletteLater() {
        return true;
    }

    /**
     * The palette list is shown and the sku-set list hidden, and then the caller's runnable runs.
     */
    private void showPalettePanel(boolean showPanel, Runnable runnable) {
        setPanelVisible(showPanel);
        skuUnit.selectNormalBrand();
        multiColorRecyclerView.setVisibility(View.GONE);
        paletteRecycler.setVisibility(View.VISIBLE);
        // The list is filled now: an effect that is on takes the selected colours.
        refreshColorPicker();
        runnable.run();
    }

    /**
     * Loads the sku-set items into the adapter and selects the default set. On an io thread it
     * loads the chosen set's patterns, and then on the main thread it shows the list. The busy
     * session is closed in doFinally, whether the chain completes or fails.
     */
    private void loadPaletteAsync(final boolean showPanel) {
        final BusySession busySession = createBusySession();
        io.reactivex.Single
                .fromCallable((Callable<List>) CameraHairPanel.this::fetchSkuSetList)
                .flatMapCompletable(CameraHairPanel.this::buildPaletteObservable)
                .andThen(io.reactivex.Completable.fromCallable((Callable<Boolean>) CameraHairPanel.this::applyHairDyeSelection))
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) CameraHairPanel.this::fetchSkuSetCompletable))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe(RxRunnables.onComplete(() -> showPaletteView(showPanel)));
    }

    private List fetchSkuSetList() throws Exception {
        // The items come from the SKU metadata's sku-set id.
        return skuUnit.getExtraUnit().getSkuSetItems(skuUnit.getSkuMetadata().getSkuSetId());
    }

    private CompletableSource buildPaletteObservable(List list) throws Exception {
        // This uses whichever skuSetAdapter the field holds when the step runs.
        return skuSetAdapter.loadItems(list);
    }

    private Boolean applyHairDyeSelection() throws Exception {
        selectDefaultPalette();
        return true;
    }

    /**
     * This is deferred so that the selected sku set is read only after selectDefaultPalette has
     * changed it.
     */
    private CompletableSource fetchSkuSetCompletable() throws Exception {
        return skuUnit.getExtraUnit().getSelectedSkuSet().loadPatterns();
    }

    /**
     * The sku-set list fades in from alpha 0. The pattern is recorded and the info and exclusive
     * units are refreshed. The selection is applied when showPanel is true, and otherwise the
     * panel prepares to leave. Finally the selection is synced and scrolled into view.
     */
    private void showPaletteView(boolean showPanel) {
        multiColorRecyclerView.setAlpha(0f);
        multiColorRecyclerView.setVisibility(View.VISIBLE);
        multiColorRecyclerView.animate().alpha(1f);

        recordSelectedSkuSetPattern();

        updateProductItemInfo(skuUnit.getExtraUnit());
        initExclusiveModeUnit();
        if (showPanel) {
            applyAndNotify();
        } else {
            onPrepareLeave();
        }
        updatePaletteSelection(true);
    }

    // Falls back to the first entry after the "none" item when the selection is not found
    private int getSelectedPaletteIndex() {
        SkuSetUnit.SkuSetItem selectedItem = skuUnit.getExtraUnit().getSelectedSkuSet();
        int idx = skuSetAdapter.indexOfSkuSet(selectedItem);
        // Index 0, the placeholder, also falls back to 1, so a set found at 0 still gives 1.
        if (idx != -1 && idx != 0) {
            return idx;
        }

        return 1;
    }

    private void selectDefaultPalette() {
        final int index = getSelectedPaletteIndex();
        // An empty adapter gives the EMPTY item, which clears the SKU unit's state.
        onPaletteSelectedPalette(skuSetAdapter.getItemCount() > 0 ? skuSetAdapter.getItem3(index).getSkuSetItem() : SkuSetUnit.SkuSetItem.EMPTY);
    }

    private void updatePaletteSelection(boolean scrollToTop) {
        SkuSetUnit.SkuSetItem selectedItem = skuUnit.getExtraUnit().getSelectedSkuSet();
        int idx = skuSetAdapter.indexOfSkuSet(selectedItem);
        // When the selected set is not in the list, position 0 is highlighted instead. An empty
        // list leaves the adapter untouched.
        if (idx == -1) {
            if (skuSetAdapter.getItemCount() == 0) {
                return;
            }
            idx = 0;
        }

        if (multiColorRecyclerView != null) {
            skuSetAdapter.setSelectedPosition(idx);
            if (scrollToTop) {
                scrollPaletteTo(idx);
            }
        }
    }

    /**
     * Scrolls only when the index is off screen. With items 3 to 7 visible, index 9 scrolls and
     * index 5 does nothing. The scroll is posted so that it runs on a later pass of the view's
     * message queue. The cast assumes a LinearLayoutManager.
     */
    private void scrollPaletteTo(final int index) {
        LinearLayoutManager lm = (LinearLayoutManager) multiColorRecyclerView.getLayoutManager();
        int first = lm.findFirstVisibleItemPosition();
        int last = lm.findLastVisibleItemPosition();
        if (index < first || index > last) {
            multiColorRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    CameraHairPanel.this.multiColorRecyclerView.scrollToPosition(index);
                }
            });
        }
    }

    @Override
    io.reactivex.Completable reloadPatternsIfNeeded() {
        // The reload starts when this Completable is subscribed, and the Completable completes
        // once reloadPalette returns, without waiting for the thumbnail chain.
        return io.reactivex.Completable.fromCallable((Callable<Object>) this::resetPaletteResult);
    }

    private Object resetPaletteResult() throws Exception {
        reloadPalette(Runnables.doNothing());
        return true;
    }

    /**
     * Reload order: prepareForPaletteLoad, then the thumbnails, then subscribePaletteAndRun. The
     * caller's runnable runs only at the end of that sequence.
     */
    private void reloadPalette(Runnable runnable) {
        prepareForPaletteLoad();
        initHairDyeThumbnails(() -> subscribePaletteAndRun(runnable));
    }

    /**
     * initMultiColorRecyclerView builds a new skuSetAdapter on every reload. Anything that holds
     * the previous adapter no longer matches the list on screen.
     */
    private void subscribePaletteAndRun(Runnable runnable) {
        createApplyCompletable().subscribe(RxRunnables.ignoreResult());
        // The list is looked up again and gets a new adapter before the caller's runnable runs, so
        // the runnable sees the new skuSetAdapter.
        initMultiColorRecyclerView();
        runnable.run();
    }

    /**
     * Loading starts at once, and a busy session is held until the load ends on the main thread.
     * Each sku-set change reaches updateMenu with the panel shown.
     */
    private SkuSetUnit createSkuSetUnit() {
        Log.debug("CameraHairPanel", "initSkuSetUnit");
        final BusySession busySession = createBusySession();
        SkuSetUnit skuSetUnit = new SkuSetUnit.Builder(getActivity(), BeautyMode.HAIR_DYE)
                .setOnSkuSetChangedListener(this::onSkuSetChanged)
                .build();
        skuSetUnit.load()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe(RxRunnables.ignoreResult());
        return skuSetUnit;
    }

    private void onSkuSetChanged(SkuSetUnit skuSetUnit, SkuMetadata skuMetadata, boolean fromUser) {
        updateMenu(true);
    }

    private void initMultiColorRecyclerView() {
        multiColorRecyclerView = (RecyclerView) findViewOf(R.id.multiColorGridView);
        // The placeholder entry's layout depends on whether exclusive mode is active. Set items
        // always use the generic two-colour layout.
        final HairDyeSkuSetAdapter.HairDyeViewHolderFactory viewHolderFactory = new HairDyeSkuSetAdapter.HairDyeViewHolderFactory.PlaceholderViewHolderFactory(
                ExclusiveModeUnit.isActive() ?
                        R.layout.item_color_none_hair_dye_camera :
                        R.layout.item_color_hairdye_sku_set_none_live_generic
        );
        skuSetAdapter = new HairDyeSkuSetAdapter(
                getActivity(),
                viewHolderFactory,
                new HairDyeSkuSetAdapter.HairDyeViewHolderFactory.TwoColorViewHolderFactory(R.layout.item_color_hairdye_sku_set_color_live_generic)
        );
        multiColorRecyclerView.setAdapter(skuSetAdapter);
        // The tap listener has to be bound again because the adapter is new.
        bindMultiColorTriggerListener();
    }

    private void bindMultiColorTriggerListener() {
        skuSetAdapter.setOnTriggerListener(this::onPaletteTrigger);
    }

    private boolean onPaletteTrigger(HolderTypeFactory.TriggerEvent event) {
        selectPaletteItemFromTrigger(event.getPosition());
        return true;
    }

    /**
     * The selected position is set first because getCurrentItem reads it. Then the info unit is
     * shown, the exclusive bar too when exclusive mode is active, and the new set is applied last.
     */
    private void selectPaletteItemFromTrigger(int position) {
        skuSetAdapter.setSelectedPosition(position);
        onPaletteSelectedPalette(skuSetAdapter.getCurrentItem().getSkuSetItem());
        skuSetProductInfoUnit.show();
        if (ExclusiveModeUnit.isActive()) {
            exclusiveModeUnit.show();
        }
        applyAndNotify();
    }

    /**
     * The SKU selection is reset before the new item is recorded. For EMPTY the SKU unit's state
     * is cleared, and the extra unit's selected set is left as it was, so the id passed to
     * onSkuIdChanged is read from that earlier set.
     */
    private void onPaletteSelectedPalette(SkuSetUnit.SkuSetItem item) {
        skuUnit.resetSelection();

        if (item == SkuSetUnit.SkuSetItem.EMPTY) {
            skuUnit.clearState();
        } else {
            skuUnit.getExtraUnit().setSelectedSkuSet(item);
            // A set with no first pattern is recorded with an empty pattern guid.
            final String patternGuid = item.getFirstPattern() == null ? "" : item.getFirstPattern().getGuid();
            skuUnit.getExtraUnit().recordPattern(new SkuUnit.Pattern2(SkuSetUnit.metadataOf(item), patternGuid, getBeautyMode()));
        }
        skuSetChanged = true;
        onSkuIdChanged(skuUnit.getExtraUnit().getSelectedSkuSet().getSkuSet().getId());
    }

    /**
     * Records the same Pattern2 that onPaletteSelectedPalette does, here for the extra unit's
     * current selection.
     */
    private void recordSelectedSkuSetPattern() {
        final SkuSetUnit.SkuSetItem selectedSkuSet = skuUnit.getExtraUnit().getSelectedSkuSet();
        final String patternGuid = selectedSkuSet.getFirstPattern() == null ? "" : selectedSkuSet.getFirstPattern().getGuid();
        skuUnit.getExtraUnit().recordPattern(new SkuUnit.Pattern2(SkuSetUnit.metadataOf(selectedSkuSet), patternGuid, getBeautyMode()));
    }

    /**
     * Without a view nothing happens. The info unit is rebuilt only when it is missing or reports
     * that the given sku-set unit needs a refresh, and then it is shown.
     */
    protected void updateProductItemInfo(SkuSetUnit skuSetUnit) {
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        if (skuSetProductInfoUnit == null || skuSetProductInfoUnit.needsRefresh(skuSetUnit)) {
            skuSetProductInfoUnit = new SkuSetProductItemInfoUnit(getActivity(), getBeautyMode(), rootView, skuSetUnit, true);
        }
        skuSetProductInfoUnit.show();
    }

    /**
     * Needs a view, a live activity and an active exclusive mode. The bar is built once and shown
     * each time this runs.
     */
    private void initExclusiveModeUnit() {
        View rootView = getView();
        FragmentActivity activity = getActivity();
        if (rootView == null || !ActivityStateUtils.isAlive(activity)) {
            return;
        }

        if (!ExclusiveModeUnit.isActive()) {
            return;
        }

        if (exclusiveModeUnit == null) {
            exclusiveModeUnit = new TwoProductsShoppingCartBottomBar.Builder(activity, rootView, skuUnit.getExtraUnit(), getBeautyMode())
                    .setBitmapPairsSupplier(this::getPaletteItemsObservable)
                    .build();
        }
        exclusiveModeUnit.show();
    }

    private io.reactivex.Observable getPaletteItemsObservable() {
        final SkuSetUnit.SkuSetItem selectedItem = skuUnit.getExtraUnit().getSelectedSkuSet();
        // When the selected set is not in the adapter, -1 is passed on unchanged.
        final int paletteIndex = skuSetAdapter.indexOfSkuSet(selectedItem);
        return skuSetAdapter.getBitmapPairs(paletteIndex);
    }

    /**
     * All extra units are hidden first. In sku-set mode only the info unit, and the exclusive bar
     * when active, are shown again. The mode check reads the skuUnit field, while the parameter is
     * passed only to super.
     */
    @Override
    protected void updatePanelUnit(SkuUnit skuUnit) {
        hidePanelUnit();
        if (this.skuUnit.getSkuMetadata() != null && "SKU_SET_SKU_ID".equals(this.skuUnit.getSkuMetadata().getGuid())) {
            if (skuSetProductInfoUnit != null) {
                this.skuSetProductInfoUnit.show();
            }
            if (exclusiveModeUnit != null && ExclusiveModeUnit.isActive()) {
                exclusiveModeUnit.show();
            }
        } else {
            super.updatePanelUnit(skuUnit);
        }
    }

    @Override
    protected void hidePanelUnit() {
        // Both units are created lazily, so each may still be null here.
        super.hidePanelUnit();
        if (skuSetProductInfoUnit != null) {
            skuSetProductInfoUnit.hide();
        }
        if (exclusiveModeUnit != null) {
            exclusiveModeUnit.hide();
        }
    }

    private void setCategoryVisible(boolean visible) {
        findViewOf(R.id.makeupCamHairDyeCategory).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setCategory(Category category) {
        this.category = category;
    }

    private void setCategoryText(int stringId) {
        final TextView categoryView = (TextView) findViewOf(R.id.makeupCamHairDyeCategoryText);
        // The label is resolved through the application context.
        categoryView.setText(Globals.getAppContext().getString(stringId));
    }

    // Advances the cycling iterator until it is aligned with the current category
    private void cycleCategoryToCurrent() {
        while (category != categoryIterator.next()) {
        }
    }

    private void refreshCategory() {
        // Keeps the category for the DEFAULT palette and otherwise derives it from the palette's
        // colour count, then realigns the iterator and the label.
        selectCategory(resolveCategory(skuUnit.getPalette(), category));
    }

    private void selectCategory(Category category) {
        setCategory(category);
        // Aligning the iterator keeps the next click a flip. With category TWO_COLORS and the
        // iterator's next value TWO_COLORS, one call matches and stops, so the next click yields
        // ONE_COLOR. The loop stops within two calls because the cycle alternates the two values.
        cycleCategoryToCurrent();
        setCategoryText(category.stringId);
    }

    private static Category resolveCategory(SkuUnit.Palette palette, Category category) {
        if (SkuUnit.Palette.DEFAULT == palette) {
            return category;
        }
        // One colour or fewer gives ONE_COLOR, and more gives TWO_COLORS. For example, 2 colours
        // gives TWO_COLORS and 0 gives ONE_COLOR.
        return ((YMKPrimitiveData.PalettePrimitive) palette.getPrimitive()).getColorCount() <= 1 ? Category.ONE_COLOR : Category.TWO_COLORS;
    }

    /**
     * Empty in this class. It is called with the sku-set id or the SKU guid each time the
     * selection or menu changes.
     */
    protected void onSkuIdChanged(String skuId) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_unit_live_2gridview_camera_hair;
    }

    /**
     * stringId is the label shown on the category button.
     */
    private enum Category {
        ONE_COLOR(R.string.hair_dye_multi_color_category_one_color, 1),
        TWO_COLORS(R.string.hair_dye_multi_color_category_two_colors, 2);

        private final int stringId;
        private final int colorCount;

        Category(int stringId, int colorCount) {
            this.stringId = stringId;
            this.colorCount = colorCount;
        }
    }

    /** Sets up the lists' adapters and hides the sku-set units before the palettes are loaded again. */
    private void prepareForPaletteLoad() {
        setupRecyclerViews();
        hidePanelUnit();
    }

    /** Records the selected sku set's first pattern as the applied one. */
    private io.reactivex.Completable createApplyCompletable() {
        return io.reactivex.Completable.fromAction(this::recordSelectedSkuSetPattern);
    }

    /** The hair camera opens with its product panel shown, so the enter animation runs. */
    private void setSkuPanelFlag(boolean showSkuPanel) {
        setSkipEnter(!showSkuPanel);
    }
}
