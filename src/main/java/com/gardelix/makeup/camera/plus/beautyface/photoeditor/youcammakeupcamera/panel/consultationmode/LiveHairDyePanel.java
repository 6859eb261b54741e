/*
 * Runs the live camera hair dye panel in two modes: a single color palette list, and a two-color
 * sku set grid reached through category tabs that switch a ViewFlipper. On load,
 * createResultSingle chains createSkuObservable, which loads the sku set styles, shows the tabs,
 * builds the grid and loads the first style's colors. Palette clicks (scrollToPattern), grid
 * clicks (onCategorySelected) and user seek bar changes update the shared skuController and call
 * createMakeupFilter. createMakeupFilter builds the ApplyEffectCtrl input, saves the first color
 * through PanelDataCenter and blocks until the live effect is applied. Hair dye mode on the live
 * makeup controller is turned on in onActivityCreated and off in onDestroy, both skipped when
 * FeatureFlags.isPerfectFlagSet() is true.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKHairCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.skuset.SkuSetSupportedPattern;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.FeatureTabUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SkuSetProductItemInfoUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuSetUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuStyle;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye.HairDyePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye2.HairDyeSkuSetAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.pf.common.AppContext;
import com.pf.common.rx.RxRunnables;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.FaceContourEffect;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public final class LiveHairDyePanel extends OneBrandBasePanel {
    private ViewFlipper categoryFlipper;
    private CategoryTabUnit categoryTabs;
    /**
     * Replaced with a new LiveHairPaletteAdapter on every findMainMenuRecycler call, which happens
     * in setupViews and again in each submitFilterTask.
     */
    protected ColorAdapter<?, ?> paletteAdapter;
    private RecyclerView paletteView;
    /**
     * Both seek bars stay null until initSeekBars runs from onApplyStateChanged;
     * setSeekBarProgress checks for this.
     */
    private SeekBarUnit colorIntensitySeekBar;
    private SeekBarUnit shineSeekBar;
    /**
     * Stays null until onStylesLoaded builds the grid, which needs at least one style with items;
     * resetPattern and resetState check for null before using it.
     */
    private HairDyeSkuSetAdapter multiColorAdapter;
    private RecyclerView multiColorView;
    private View mainMenu;
    /**
     * Created lazily by updateProductInfo; initPanel and initSkuFromIntent only show or hide it
     * once it exists.
     */
    SkuSetProductItemInfoUnit productItemInfoUnit;

    /**
     * Opening the SKU panel triggers nothing here; getSkuEventListener hands out this single
     * instance.
     */
    SkuPanel.SkuEventListener skuPanelListener = new SkuPanelCallback() {
        @Override
        public void onPanelOpened() {
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false and kept in the inherited rootView; the fragment
        // attaches the returned view itself.
        this.rootView = inflater.inflate(R.layout.panel_live_cam_base_onebrand_hair_dye, container, false);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the same flag test as onDestroy, so the on and off calls to setHairDyeMode stay
        // paired.
        if (FeatureFlags.isPerfectFlagSet()) {
            return;
        }
        this.makeupCamera.getLiveMakeupCtrl().setHairDyeMode(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (FeatureFlags.isPerfectFlagSet()) {
            return;
        }
        this.makeupCamera.getLiveMakeupCtrl().setHairDyeMode(false);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        // With no live filter there is nothing to apply, so nothing is built or saved and null is
        // returned.
        CLMakeupLiveFilter clFilter = this.makeupCamera.getLiveMakeupCtrl().getLiveFilter();
        if (clFilter == null) {
            return null;
        }
        // All guids start empty, and only those of the active mode are filled: pattern and sku set
        // guids in sku set mode, the palette guid in single color mode.
        String paletteGuid = "";
        String patternGuid = "";
        String skuSetGuid = "";
        // Collects the color primitives that go both into FaceContourEffect.of and into the
        // ApplyEffectCtrl builder's setColors.
        List<YMKPrimitiveData.ColorPrimitive> empty = new ArrayList<>();
        FaceContourEffect.Builder paramsBuilder = new FaceContourEffect.Builder();
        SkuSetUnit.SkuSetItem skuSetItem;
        if ("SKU_SET_SKU_ID".equals(this.skuController.getCurrentSku().getGuid())) {
            // Sku set mode: colors and ombre values come from the selected pattern
            AppContext.runOnUiThread(() -> LiveHairDyePanel.this.resetPalette());
            skuSetItem = this.skuController.getExtraUnit().getSelectedItem();
            skuSetGuid = skuSetItem.getSkuSetInfo().getGuid();
            List noPaletteGuids = new ArrayList<>();
            float pattern_offset = 0.0f;
            List paletteGuids;
            float ombre_range;
            // The EMPTY item gives no palette guids and no colors, with ombre range and offset
            // both 0.
            if (skuSetItem != SkuSetUnit.SkuSetItem.EMPTY) {
                SkuSetSupportedPattern pattern = skuSetItem.getPattern();
                empty.addAll(SkuSetUnit.getColorsForPattern(pattern));
                paletteGuids = SkuSetUnit.SkuSetItem.getPaletteGuids(pattern);
                // Colors and palette guids are already taken from the pattern before this check; a
                // null pattern only leaves the guid empty and the range and offset at 0.
                if (pattern != null) {
                    patternGuid = pattern.getPatternGuid();
                    String ombreRange = (String) pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                    // Metadata values are strings, and a missing key counts as "0"; for example an
                    // OMBRE_RANGE of "0.35" becomes 0.35f. A non-numeric value makes Float.valueOf
                    // throw NumberFormatException out of this method.
                    ombre_range = Float.valueOf(ombreRange == null ? "0" : ombreRange).floatValue();
                    String ombreLineOffset = (String) pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                    pattern_offset = Float.valueOf(ombreLineOffset == null ? "0" : ombreLineOffset).floatValue();
                } else {
                    patternGuid = "";
                    ombre_range = 0.0f;
                }
            } else {
                paletteGuids = noPaletteGuids;
                patternGuid = "";
                ombre_range = 0.0f;
            }
            paramsBuilder.setPalettes(FaceContourEffect.of(paletteGuids, empty)).setOmbreLineOffset(pattern_offset).setOmbreRange(ombre_range);
        } else if (!isCurrentSkuSelected()) {
            return null;
        } else {
            // Clears the sku set selection on the UI thread so the grid no longer shows a
            // two-color choice while a single palette is in use.
            AppContext.runOnUiThread(() -> LiveHairDyePanel.this.resetPattern());
            // With no palette selected the guid stays empty; findColorPrimitive then decides
            // whether any color can be applied.
            if (this.paletteAdapter.getSelectedItem() != null) {
                paletteGuid = ((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPaletteGuid();
            } else {
                paletteGuid = "";
            }
            YMKPrimitiveData.ColorPrimitive colorPrimitive = findColorPrimitive(this.skuController, getBeautyMode(), this.paletteAdapter);
            // Without a color the hair dye effect is removed from the camera and no filter is
            // returned.
            if (colorPrimitive == null) {
                CameraBasePanel.clearEffect(this.makeupCamera, getBeautyMode());
                return null;
            }
            // Seek bar progress becomes the color and shine intensity; for example, both are 50
            // right after initSeekBars.
            colorPrimitive.setIntensity(this.colorIntensitySeekBar.getProgress());
            colorPrimitive.setShineIntensity(this.shineSeekBar.getProgress());
            empty.add(colorPrimitive);
            paramsBuilder.setPalettes(FaceContourEffect.of(Collections.singletonList(paletteGuid), empty));
            // A null item marks single color mode for the save step below.
            skuSetItem = null;
        }
        ApplyEffectCtrl.Builder applyEffectCtrlBuilder = this.makeupCamera.getLiveMakeupCtrl().getApplyEffectCtrl().newBuilder(getBeautyMode()).setPatternGuid(patternGuid).setPaletteGuid(paletteGuid).setSkuSetGuid(skuSetGuid).setColors(empty).setSettings(paramsBuilder.build());
        // Sku set mode saves the color at index 0 under the sku set id, while single color mode
        // saves it as plain effect params.
        if (skuSetItem != null) {
            PanelDataCenter.saveLiveColor(getBeautyMode(), applyEffectCtrlBuilder.getColor(0), SkuSetUnit.getSkuSetId(skuSetItem));
        } else {
            PanelDataCenter.saveEffectParams(getBeautyMode(), applyEffectCtrlBuilder.getColor(0));
        }
        ApplyEffectCtrl.ApplyEffectInput applyInputData = applyEffectCtrlBuilder.build();
        // get() blocks the calling thread until the live effect is applied; on interruption or
        // failure the error is logged and null is returned.
        try {
            this.makeupCamera.getLiveMakeupCtrl().applyEffect(applyInputData).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.error("OneBrandFoundationPanel", "", e);
            return null;
        }
        return clFilter;
    }

    /**
     * Used when switching to sku set mode: it drops the palette from skuController and clears the
     * list selection.
     */
    private void resetPalette() {
        this.skuController.clearPalette();
        this.paletteAdapter.clearSelection();
    }

    /**
     * Used when switching to single color mode; the grid may not exist yet if no styles were
     * loaded, which is why the null check is there.
     */
    private void resetPattern() {
        this.skuController.clearSkuSet();
        if (this.multiColorAdapter != null) {
            this.multiColorAdapter.clearSelection();
        }
    }

    @Override
    protected void setupViews() {
        // The tabs are set up before the palette adapter is created; onSizeChanged later shows or
        // hides mainMenu.
        super.setupViews();
        this.mainMenu = this.findView(R.id.live_makeup_main_menu);
        initCategoryTabs();
        findMainMenuRecycler();
    }

    @Override
    protected io.reactivex.Single<Boolean> createResultSingle(boolean hasBrandLayout) {
        // Emits hasBrandLayout once the sku set styles and colors have loaded, delivered on the
        // scheduler passed to the final observeOn(...) call.
        return createSkuObservable(this.skuController.getExtraUnit()).toSingleDefault(Boolean.valueOf(hasBrandLayout)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    @Override
    protected void refreshSelection(boolean hasBrandLayout) {
        // A non-empty guid is looked up as a sku set item, so a saved two-color effect reopens the
        // two colors tab with that item selected. Otherwise, if skus exist and one is selected,
        // single color state is rebuilt and the earlier selection restored. If neither holds,
        // nothing changes.
        String effectGuid = EffectManager.getInstance().getSkuGuid(getBeautyMode());
        if ((this.skuController.hasSkus() && !this.skuController.isNoneSelected()) || !TextUtils.isEmpty(effectGuid)) {
            if (TextUtils.isEmpty(effectGuid)) {
                onApplyStateChanged(hasBrandLayout);
                this.skuController.restoreSelection();
                return;
            }
            this.categoryTabs.selectTab(this.categoryTabs.twoColorsTab);
            SkuSetUnit.SkuSetItem skuSetItem = this.skuController.getExtraUnit().getItemByGuid(effectGuid);
            // indexOf turns the item into its grid position, which is handled as if the user had
            // clicked it.
            onCategorySelected(this.multiColorAdapter.indexOf(skuSetItem));
        }
    }

    /**
     * Shared by grid clicks and refreshSelection. The HEADER item resets state and hides the
     * product info. Any other item becomes the current sku set, its product info is shown and the
     * effect is rebuilt right away.
     */
    private void onCategorySelected(int index) {
        this.multiColorAdapter.setSelectedPosition(index);
        HairDyeSkuSetAdapter.SkuSetItem skuSetItem = this.multiColorAdapter.getCurrentItem();
        // skuController is notified before the branch, so it hears about the change even when the
        // HEADER is picked.
        this.skuController.onSkuSetChanged();
        if (skuSetItem == HairDyeSkuSetAdapter.SkuSetItem.HEADER) {
            resetState();
            initSkuFromIntent();
            return;
        }
        applySkuSet(skuSetItem.getSkuSetItem());
        updateProductInfo(this.skuController.getExtraUnit());
        createMakeupFilter();
    }

    @Override
    protected void onApplyStateChanged(boolean hasPanelResource) {
        // The order matters. First the seek bars are created and handed to skuController, then a
        // fresh palette adapter is filled and attached, then selections are synced. Only if a
        // palette is selected (position not -1) is its pattern applied, and the filter is loaded
        // only when hasPanelResource is true.
        initSeekBars();
        submitFilterTask();
        syncSelections();
        if (this.paletteAdapter.getSelectedPosition() != -1) {
            applyPatternChange(((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette());
            if (hasPanelResource) {
                startFilterLoad();
            }
        }
    }

    @Override
    protected ColorAdapter<?, ?> getMainMenuAdapter() {
        return this.paletteAdapter;
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        return new OneBrandPaletteAdapter.LiveHairPaletteAdapter(getActivity());
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView patternView) {
        return null;
    }

    @Override
    protected void onPatternSelected(int index) {
    }

    @Override
    protected RecyclerView getPatternRecycler() {
        return null;
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected DataEditCenter.DataEditor getEditCenter() {
        return EditDataHolder.getHairDyeData();
    }

    private void findMainMenuRecycler() {
        // Each call builds a new adapter through getSecondaryAdapter, dropping earlier click
        // listeners and selection; submitFilterTask binds them again.
        this.paletteView = getMainMenuRecycler();
        this.paletteAdapter = getSecondaryAdapter();
    }

    private void submitFilterTask() {
        findMainMenuRecycler();
        (new SkuItemBinder(this.skuController.getPanel())).bindPanel(this.paletteAdapter);
        this.paletteAdapter.setData(this.skuController.getPalettes());
        this.paletteView.setAdapter(this.paletteAdapter);
        this.logTryoutEvent();
    }

    private void logTryoutEvent() {
        // Registers click handlers by view type: color items select that palette and the none item
        // resets the state. The ordinals come from LivePaletteAdapter.ViewType.
        this.paletteAdapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), (e) -> LiveHairDyePanel.this.onColorItemClick(e));
        this.paletteAdapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), (e) -> LiveHairDyePanel.this.onNoneItemClick(e));
    }

    /**
     * Returns true so the trigger counts as handled; onNoneItemClick does the same.
     */
    private boolean onColorItemClick(HolderTypeFactory.TriggerEvent event) {
        onItemTriggered();
        this.scrollToPattern(event.getPosition());
        return true;
    }

    private boolean onNoneItemClick(HolderTypeFactory.TriggerEvent event) {
        onItemTriggered();
        this.resetState();
        return true;
    }

    @Override
    protected void scrollToPattern(int index) {
        // Selects and scrolls to the palette at index, applies its pattern and its sku set item,
        // then stores both in skuController. The filter loads only after initIntensity completes,
        // so the seek bars are set first.
        this.paletteAdapter.setSelectedPosition(index);
        RecyclerViewScrollHelper.scrollToPosition(this.paletteView, index);
        SkuUnit.Palette palette = ((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette();
        applyPatternChange(palette);
        applySkuSet(palette.getSkuSetItem());
        this.skuController.setSkuSetItem(palette.getSkuSetItem());
        this.skuController.setPalette(((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette());
        HairDyePanel.initIntensity(this.skuController, this.colorIntensitySeekBar, this.shineSeekBar).subscribe(RxRunnables.onComplete(this::startFilterLoad));
    }

    @Override
    protected void resetState() {
        // After the base reset, the seek bars get visibility state 4 (skipped if they do not exist
        // yet), the palette and grid both go back to position 0 and the sku set is cleared.
        super.resetState();
        this.setSeekBarProgress(4);
        this.paletteAdapter.setSelectedPosition(0);
        this.skuController.clearSkuSet();
        if (this.multiColorAdapter != null) {
            this.multiColorAdapter.setSelectedPosition(0);
        }
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return this.skuPanelListener;
    }

    @Override
    public void onSizeChanged(SkuUnit sku, int state) {
        // State 0 hides the main menu with INVISIBLE, which keeps its layout space, and also hides
        // the product info; any other state shows both.
        setMenuVisible(state != 0);
        this.skuController.updateSkuPanel();
        if (state != 0) {
            this.mainMenu.setVisibility(View.VISIBLE);
            this.productItemInfo.showItemInfo();
        } else {
            this.mainMenu.setVisibility(View.INVISIBLE);
            this.productItemInfo.hideItemInfo();
        }

    }

    private void initSeekBars() {
        // New seek bar units are built on every call, replacing the earlier ones; both start at 50
        // and are passed to skuController.
        this.colorIntensitySeekBar = new SeekBarUnit.SecondSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean isDragging) {
                // Only user changes rebuild the effect, so setProgress calls from code do not.
                // Each drag step rebuilds it, but the analytics event is sent just once, when
                // dragging stops.
                if (fromUser) {
                    LiveHairDyePanel.this.createMakeupFilter();
                    if (!isDragging) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        };
        this.colorIntensitySeekBar.setProgress(50);
        this.colorIntensitySeekBar.setTitle(R.string.beautifier_color);
        this.shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean isDragging) {
                if (fromUser) {
                    LiveHairDyePanel.this.createMakeupFilter();
                    if (!isDragging) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }

            }
        };
        this.shineSeekBar.setProgress(50);
        this.shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
        this.skuController.setSeekBars(this.colorIntensitySeekBar, this.shineSeekBar);
    }

    private void setSeekBarProgress(int value) {
        // The value goes unchanged to setVisibilityState; nothing happens before initSeekBars has
        // run.
        if (this.colorIntensitySeekBar != null && this.shineSeekBar != null) {
            this.colorIntensitySeekBar.setVisibilityState(value);
            this.shineSeekBar.setVisibilityState(value);
        }

    }

    @Override
    SkuUnit.SkuUnitBuilder createSkuController() {
        // Adds sku set support to the base builder and sets the unit from buildSkuSetting as its
        // extra unit.
        return super.createSkuController().setSupportedMode(SupportedMode.SKU_SET).setExtraUnit(this.buildSkuSetting());
    }

    @Override
    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    private SkuSetUnit buildSkuSetting() {
        return (new SkuSetUnit.Builder(this.getActivity(), BeautyMode.HAIR_DYE)).build();
    }

    private io.reactivex.Completable createSkuObservable(final SkuSetUnit skuSetUnit) {
        // Flow: load the sku set, get the styles, continue only if the first style has items, then
        // set up the grid on the scheduler passed to observeOn(...) and load that style's colors. If the
        // check fails, no tabs are shown.
        return skuSetUnit.load().toSingle(() -> LiveHairDyePanel.this.loadStyles()).filter((io.reactivex.functions.Predicate<List>) (skus) -> hasSkuColors(skuSetUnit, skus)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).map((s) -> LiveHairDyePanel.this.onStylesLoaded(s)).flatMapCompletable((s) -> LiveHairDyePanel.this.loadSkuColors(skuSetUnit, s));
    }

    /**
     * Runs inside toSingle after the sku set load has completed.
     */
    private List loadStyles() throws Exception {
        return this.skuController.getStyles();
    }

    private static boolean hasSkuColors(SkuSetUnit skuSetUnit, List<SkuStyle> skus) throws Exception {
        // Only the first style is checked. Null or empty styles, or a first style with no items,
        // empty the Maybe, so the chain completes without tabs or grid and createResultSingle
        // still emits its value.
        return !CollectionUtils.isEmpty(skus) && !CollectionUtils.isEmpty(skuSetUnit.getItems((skus.get(0)).getGuid()));
    }

    /**
     * The grid is built here, so multiColorAdapter exists only when a style with items was found;
     * the first style's guid is passed on to load its colors.
     */
    private String onStylesLoaded(List<SkuStyle> skus) throws Exception {
        // Styles are available, so the tab indicator is shown
        this.categoryTabs.setTabVisibility(View.VISIBLE);
        this.initMultiColorView();
        return skus.get(0).getGuid();
    }

    private CompletableSource loadSkuColors(SkuSetUnit skuSetUnit, String styleGuid) throws Exception {
        return this.createSkuColorPipeline(skuSetUnit, styleGuid);
    }

    private io.reactivex.Completable createSkuColorPipeline(final SkuSetUnit skuSetUnit, final String styleGuid) {
        // Items are fetched and loaded into the grid on the scheduler passed to observeOn(...). Afterwards
        // the selected item's prepare() completable runs, created lazily so it reads the selection
        // current at that moment.
        return io.reactivex.Single.fromCallable((Callable<List>) () -> getSkuSetItems(skuSetUnit, styleGuid)).observeOn(io.reactivex.schedulers.Schedulers.io()).flatMapCompletable((colors) -> LiveHairDyePanel.this.setSkuColors(colors)).observeOn(io.reactivex.schedulers.Schedulers.io()).andThen(io.reactivex.Completable.defer((Callable<CompletableSource>) () -> LiveHairDyePanel.this.buildSkuSetCompletable()));
    }

    private static List getSkuSetItems(SkuSetUnit skuSetUnit, String styleGuid) throws Exception {
        return skuSetUnit.getItems(styleGuid);
    }

    private CompletableSource setSkuColors(List<SkuSetUnit.SkuSetItem> colors) throws Exception {
        // The chain waits for the completable returned by loadItems before preparing the selected
        // item.
        return this.multiColorAdapter.loadItems(colors);
    }

    private CompletableSource buildSkuSetCompletable() throws Exception {
        return this.skuController.getExtraUnit().getSelectedItem().prepare();
    }

    /**
     * Uses separate layouts for the none item and for color items; the click listener is attached
     * as soon as the adapter is set.
     */
    private void initMultiColorView() {
        this.multiColorView = (RecyclerView) this.findView(R.id.multiColorGridView);
        HairDyeSkuSetAdapter.ViewHolderFactories.NoneViewHolderFactory noneViewHolderFactory = new HairDyeSkuSetAdapter.ViewHolderFactories.NoneViewHolderFactory(R.layout.item_color_hairdye_sku_set_none_live_y4b);
        HairDyeSkuSetAdapter.ViewHolderFactories.ColorViewHolderFactory colorViewHolderFactory = new HairDyeSkuSetAdapter.ViewHolderFactories.ColorViewHolderFactory(R.layout.item_color_hairdye_sku_set_color_live_y4b);
        this.multiColorAdapter = new HairDyeSkuSetAdapter(this.getActivity(), noneViewHolderFactory, colorViewHolderFactory);
        this.multiColorView.setAdapter(this.multiColorAdapter);
        this.bindMultiColorClick();
    }

    private void bindMultiColorClick() {
        this.multiColorAdapter.setClickListener((e) -> LiveHairDyePanel.this.onMultiColorItemClick(e));
    }

    private boolean onMultiColorItemClick(HolderTypeFactory.TriggerEvent event) {
        this.onCategorySelected(event.getPosition());
        return true;
    }

    /**
     * An EMPTY item, or a sku guid with no metadata, clears the sku set. Otherwise the first
     * metadata entry becomes the sku, the item is selected, and a Pattern2 is built from the sku
     * set id and the pattern guid, which is empty when the item has no pattern.
     */
    private void applySkuSet(SkuSetUnit.SkuSetItem skuSetItem) {
        if (skuSetItem == SkuSetUnit.SkuSetItem.EMPTY) {
            this.skuController.clearSkuSet();
        } else {
            List<SkuMetadata> skuMetadataList = this.skuController.getExtraUnit().getSkuMetadata(skuSetItem.getSkuSetInfo().getSkuGuid());
            if (CollectionUtils.isEmpty(skuMetadataList)) {
                this.skuController.clearSkuSet();
            } else {
                SkuMetadata sku = skuMetadataList.get(0);
                this.skuController.setSku(sku);
                this.skuController.getExtraUnit().setSelectedItem(skuSetItem);
                String patternGuid = skuSetItem.getPattern() == null ? "" : skuSetItem.getPattern().getPatternGuid();
                this.skuController.getExtraUnit().setPattern(new SkuUnit.Pattern2(SkuSetUnit.getSkuSetId(skuSetItem), patternGuid, this.getBeautyMode()));
            }
        }
    }

    protected void updateProductInfo(SkuSetUnit skuSetUnit) {
        // Keeps the existing info unit unless there is none or needsUpdate reports it outdated for
        // this unit; it is shown either way.
        if (this.productItemInfoUnit == null || this.productItemInfoUnit.needsUpdate(skuSetUnit)) {
            this.productItemInfoUnit = new SkuSetProductItemInfoUnit(this.getActivity(), this.getBeautyMode(), this.getView(), skuSetUnit, false);
        }

        this.productItemInfoUnit.show();
    }

    /**
     * Runs when the two colors tab is chosen, through onTabDeselected; it shows the product info
     * only if it was already created.
     */
    protected void initPanel() {
        if (this.productItemInfoUnit != null) {
            this.productItemInfoUnit.show();
        }

    }

    /**
     * Hides the sku set product info; runs when the single color tab is chosen and when the grid's
     * HEADER item is picked.
     */
    protected void initSkuFromIntent() {
        if (this.productItemInfoUnit != null) {
            this.productItemInfoUnit.hide();
        }

    }

    @Override
    protected boolean hasBrandLayout() {
        return true;
    }

    private void initCategoryTabs() {
        // The tabs start hidden until onStylesLoaded shows them, with the single color tab
        // selected up front.
        this.categoryFlipper = (ViewFlipper) this.findView(R.id.categoryFlipper);
        this.categoryTabs = new LiveHairDyePanel.CategoryTabUnit(this.getView()) {
            @Override
            void onTabSelected(View tab, int displayedChild, boolean displayChild) {
                // The flipper child index comes from the int argument of the tab callback.
                LiveHairDyePanel.this.categoryFlipper.setDisplayedChild(displayedChild);
                LiveHairDyePanel.this.initSkuFromIntent();
                LiveHairDyePanel.this.productItemInfo.showItemInfo();
            }

            @Override
            void onTabDeselected(View tab, int position, boolean deselect) {
                LiveHairDyePanel.this.categoryFlipper.setDisplayedChild(position);
                LiveHairDyePanel.this.initPanel();
                LiveHairDyePanel.this.productItemInfo.hideItemInfo();
            }
        };
        this.categoryTabs.initTabs();
        this.categoryTabs.setTabVisibility(View.GONE);
        this.categoryTabs.selectTab(this.categoryTabs.singleColorTab);
    }


    /**
     * Routes two tab descriptors to the two abstract hooks: the single color tab calls
     * onTabSelected and the two colors tab calls onTabDeselected.
     */
    private abstract static class CategoryTabUnit extends FeatureTabUnit {
        private final SingleColorTab singleColorTab;
        private final LiveHairDyePanel.CategoryTabUnit.TwoColorsTab twoColorsTab;
        private final View selectedTab;
        private final List<FeatureTabUnit.TabDescriptor> tabs;

        CategoryTabUnit(View rootView) {
            super(rootView);
            // setTabVisibility shows or hides this view; the tab buttons themselves come from the
            // descriptors.
            this.selectedTab = rootView.findViewById(R.id.selectedTab);
            this.singleColorTab = new LiveHairDyePanel.CategoryTabUnit.SingleColorTab() {
                @Override
                public void onTabSelected(View view, int offsetTab, boolean b) {
                    CategoryTabUnit.this.onTabSelected(view, offsetTab, b);
                }
            };
            this.twoColorsTab = new LiveHairDyePanel.CategoryTabUnit.TwoColorsTab() {
                @Override
                public void onTabSelected(View view, int offsetTab, boolean b) {
                    CategoryTabUnit.this.onTabDeselected(view, offsetTab, b);
                }
            };
            // getTabs reports the tabs in this order: single color first, then two colors.
            this.tabs = Arrays.asList(new FeatureTabUnit.TabDescriptor[]{this.singleColorTab, this.twoColorsTab});
        }

        @Override
        protected List<FeatureTabUnit.TabDescriptor> getTabs() {
            return this.tabs;
        }

        final void setTabVisibility(int visibility) {
            this.selectedTab.setVisibility(visibility);
        }

        abstract void onTabSelected(View tab, int displayedChild, boolean displayChild);

        abstract void onTabDeselected(View tab, int position, boolean deselect);

        /**
         * Fixes the two colors tab's view id, label and key.
         */
        private abstract static class TwoColorsTab extends FeatureTabUnit.TabDescriptor {
            TwoColorsTab() {
                super(R.id.room_tab_two_colors);
            }

            @Override
            protected String getLabel() {
                return ResourceUtils.getString(R.string.hair_dye_multi_color_tab_two_colors);
            }

            @Override
            protected String getTabKey() {
                return "two_colors";
            }
        }

        /**
         * Fixes the single color tab's view id, label and key.
         */
        private abstract static class SingleColorTab extends FeatureTabUnit.TabDescriptor {
            SingleColorTab() {
                super(R.id.room_tab_single_color);
            }

            @Override
            protected String getLabel() {
                return ResourceUtils.getString(R.string.hair_dye_multi_color_tab_single_color);
            }

            @Override
            protected String getTabKey() {
                return "single_color";
            }
        }
    }
}
