/*
 * Drives the live-camera eyebrow panel in consultation mode, where the user picks a palette and a
 * pattern and tunes color, shape, arch, thickness and placement sliders. Slider moves and
 * selections write into eyebrowValues and patternValuesByMode, and createMakeupFilter turns those
 * values plus the selected pattern and palette into an ApplyEffectCtrl request. On a palette or
 * pattern change, shouldApply first loads any stored intensities and settings through an Rx chain,
 * then afterPatternsLoaded pushes the values back into the sliders. Four feature tabs switch
 * between the main color menu and the arch, thickness and placement slider views.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.FeatureTabUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.IntConverter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ResourceColors;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.LiveEyebrowPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.pf.common.AppContext;
import com.pf.common.rx.RxRunnables;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EyebrowSetting;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

public final class ConsultationEyebrowPanel extends OneBrandPanelBase {

    //region ---           Fields             ---
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternValuesByMode = new EnumMap<>(EyebrowsPanel.PatternMode.class);
    /**
     * Current eyebrow shape settings, seeded with the ORIGINAL mode defaults; setEyebrowValues
     * shows which field holds which setting (colorOne arch, colorTwo thickness, colorThree
     * horizontal, colorFour vertical, gloss delay, opacity repeat).
     */
    private final LiveEyebrowPanel.EyebrowValues eyebrowValues = new LiveEyebrowPanel.EyebrowValues(
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultShapeIntensity(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultArch(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultThickness(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultHorizontalPosition(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultVerticalPosition(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultAnimationDelay(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultAnimationRepeat());

    private View archView;
    private View thicknessView;
    private View placementView;
    /**
     * Read once in onCreateView from the current brand; setTabVisibility can only show the tab
     * strip while this is true.
     */
    private boolean consultationEnabled;
    private View mainMenuView;
    private SeekBarUnit archSeekBar;
    private SeekBarUnit thicknessSeekBar;
    private SeekBarUnit.TitledSeekBarUnit leftRightSeekBar;
    private SeekBarUnit.TitledSeekBarUnit topBottomSeekBar;
    /**
     * Holds the arch, thickness and placement sliders; getPanelOffset reads its Y position, and
     * toggleSubMenu hides it while the color menu is shown.
     */
    private View advanceView;
    //endregion

    //region ---     Methods Overridden     ---
    @Override
    protected int initPanel() {
        return R.layout.panel_unit_live_2gridview_onebrand_eyebrow;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    /**
     * Assigned in the instance initializer below, so it is set before any constructor body runs
     * and getSkuEventListener never returns null.
     */
    SkuPanel.SkuEventListener skuListener;

    {
        skuListener = new OneBrandBasePanel.SkuPanelCallback() {
            @Override
            public void onPanelOpened() {
                // Each panel-open callback sends one tryout analytics event for the eyebrow
                // feature.
                new FeatureTryoutEvent(YMKFeatures.EventFeature.Eyebrows).send();
            }
        };
    }

    @Override
    protected CLMakeupLiveFilter createMakeupFilter() {
        // Returns null in four cases: no live filter, no selected pattern, no color primitive for
        // the palette, or a failed or interrupted apply; the last two do not return the filter
        // even though it exists.
        final CLMakeupLiveFilter filter = makeupCamera.getLiveMakeupCtrl().getLiveFilter();

        if (filter == null) {
            return null;
        }

        // -1 means no pattern is selected; the current effect is cleared so the camera does not
        // keep showing an old eyebrow.
        if (patternAdapter.getSelectedPosition() == -1) {
            Log.error("OneBrandEyebrowPanel", "can't find valid eyebrow pattern in the list");
            CameraBasePanel.clearEffect(makeupCamera, getBeautyMode());
            return null;
        }

        final String color = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPaletteGuid();
        final String pattern = ((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem()).getPattern().getId();
        final YMKPrimitiveData.ColorPrimitive colorPrimitive = getColorPrimitive(paletteAdapter);
        if (colorPrimitive == null) {
            CameraBasePanel.clearEffect(makeupCamera, getBeautyMode());
            return null;
        }
        // Color intensity comes from the color slider rather than from stored pattern values, so a
        // slider drag takes effect at once.
        colorPrimitive.setIntensity(colorSeekBar.getProgress());
        // Shape intensity is read from shapeSeekBar, not eyebrowValues.shape; the other six
        // settings come from eyebrowValues.
        final EyebrowSetting effectParams = new EyebrowSetting.Builder()
                .setArch(eyebrowValues.colorOne)
                .setThickness(eyebrowValues.colorTwo)
                .setHorizontalPosition(eyebrowValues.colorThree)
                .setVerticalPosition(eyebrowValues.colorFour)
                .setShapeIntensity(shapeSeekBar.getProgress())
                .setAnimationDelay(eyebrowValues.gloss)
                .setAnimationRepeat(eyebrowValues.opacity)
                .build();
        final ApplyEffectCtrl.Builder builder =
                makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(pattern).setPaletteGuid(color).setColors(Collections.singletonList(colorPrimitive)).setSettings(effectParams);
        // The first effect parameter is saved before the apply, so the stored parameters match
        // this request even if the apply below fails.
        PanelDataCenter.saveEffectParams(getBeautyMode(), builder.getEffectParam(0));
        final ApplyEffectCtrl.ApplyEffectInput input = builder.build();
        try {
            // get() blocks the calling thread until the effect is applied; the slider callbacks
            // call this method directly, so each drag waits on it.
            makeupCamera.getApplyEffectCtrl().applyEffect(input).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.error("OneBrandEyebrowPanel", "", e);
            return null;
        }

        return filter;

    }

    @Override
    protected boolean shouldHandleFling() {
        // Flings are handled only when a palette is selected and it is not the default item; the
        // cast assumes the palette adapter is a LivePaletteAdapter.
        return paletteAdapter != null && !((OneBrandPaletteAdapter.LivePaletteAdapter) paletteAdapter).isDefaultItemAt(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_BROW);
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(final RecyclerView recyclerView) {
        return new OneBrandPatternAdapter.LiveEyebrowPatternAdapter(this, recyclerView);
    }
    @Override
    protected DataEditCenter.DataEditor getEditCenter() {
        return EditDataHolder.getEyeBrowData();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuEventListener() {
        return skuListener;
    }

    @Override
    protected void onApplyStateChanged(boolean apply) {
        // The seek bars are rebuilt on every apply-state change, so afterPatternsLoaded below
        // always writes into the new instances.
        initSeekBars();
        LiveEyebrowPanel.fillEyebrowValues(patternValuesByMode, eyebrowValues);
        // shouldApply(false) is an already-completed Completable, so applyPatternEffectSync runs
        // synchronously inside this subscribe, before this method returns.
        addDisposable(shouldApply(false)
                .subscribe(() -> applyPatternEffectSync(apply))
        );
    }

    private void applyPatternEffectSync(boolean apply) throws Exception {
        // false keeps any stored THREE_D intensities instead of resetting them to defaults before
        // the base class applies the state change.
        afterPatternsLoaded(false);
        super.onApplyStateChanged(apply);
    }

    @Override
    protected void onPatternSelected(int position) {
        patternAdapter.setSelectedPosition(position);

        // A pattern can be picked with no palette selected; the first palette is then selected so
        // createMakeupFilter finds a color item.
        if (paletteAdapter.getSelectedPosition() == -1) {
            paletteAdapter.setSelectedPosition(0);
        }
        RecyclerViewScrollHelper.scrollToPosition(subMenuRecyclerView, position);
        final SkuUnit.Pattern2 pattern = ((CommonPanelItems.PatternItem) patternAdapter.getSelectedItem()).getPattern();
        skuController.setBrandPattern(pattern);
        // shouldApply(true) may load stored settings asynchronously; the slider refresh and filter
        // reload wait for it to complete.
        addDisposable(shouldApply(true)
                .subscribe(() -> applyPaletteEffectSync(true))
        );
    }

    private void applyPaletteEffectSync(boolean apply) {
        // apply true means not an undo, so stored intensities are restored; false resets the color
        // and shape sliders to the ORIGINAL defaults.
        afterPatternsLoaded(!apply);
        startFilterLoad();
    }

    @Override
    protected void scrollToPattern(int position) {
        // Despite its name this selects a palette: it updates the palette list, the SKU
        // controller's palette, and then refreshes the pattern for it.
        paletteAdapter.setSelectedPosition(position);
        RecyclerViewScrollHelper.scrollToPosition(mainRecyclerView, position);
        final SkuUnit.Palette palette = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette();
        skuController.setBrandPalette(palette);
        final String previousPattern = skuController.getBrandPattern().getId();
        skuController.refreshPattern(true);
        // Compares the pattern ids before and after the refresh; e.g. if the palette keeps the
        // same pattern, samePattern is true and stored settings are loaded, otherwise
        // shouldApply(false) completes at once and applyPaletteEffectSync(false) resets the
        // sliders to defaults.
        final boolean samePattern = Objects.equals(skuController.getBrandPattern().getId(), previousPattern);
        applyPatternChange(palette);
        applyColors(palette.getColors());
        // The pattern list reloads for the new palette before the stored values load, so the two
        // updates do not overlap.
        loadPatternListWithSelection().andThen(shouldApply(samePattern)).subscribe(RxRunnables.onComplete(() -> applyPaletteEffectSync(samePattern)));
    }

    @Override
    protected float getPanelOffset() {
        // advanceView is only assigned in onCreateView, so this offset is only valid after the
        // view exists.
        return advanceView.getY();
    }

    //endregion

    //region ---     Methods Overridden     ---
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class runs first, and the views found below are looked up in the tree it
        // creates; rootView is returned at the end.
        super.onCreateView(inflater, container, savedInstanceState);

        // Must be read before bindViews, because bindViews calls setTabVisibility, which uses this
        // flag.
        consultationEnabled = ConsultationModeUnit.getCurrentBrand().isEyebrowTabEnabled();

        // liveMakeupTab must also be found before bindViews, which wraps it in a FeatureTabUnit
        // and changes its visibility.
        liveMakeupTab = findView(R.id.liveMakeupTab);

        mainMenuView = findView(R.id.live_makeup_main_menu);
        archView = findView(R.id.archSliderView);
        thicknessView = findView(R.id.thicknessSliderView);
        placementView = findView(R.id.placementView);
        advanceView = findView(R.id.advanceView);
        bindViews();
        return rootView;
    }

    @Override
    protected void findMainMenuRecycler() {
        // The same handler is registered for the ORIGINAL item and for regular pattern items, so
        // both select by adapter position through onPatternSelected.
        patternAdapter.setOnTriggerListener(OneBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                LiveMakeupPanel.onItemTriggered();
                onPatternSelected(event.getPosition());
                return true;
            }
        });
        patternAdapter.setOnTriggerListener(OneBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                LiveMakeupPanel.onItemTriggered();
                onPatternSelected(event.getPosition());
                return true;
            }
        });
    }

    @Override
    void initSkuFromIntent() {
        // A color item selects that palette through scrollToPattern and asks to show the tab
        // strip, which only shows if consultation is enabled.
        paletteAdapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                LiveMakeupPanel.onItemTriggered();
                scrollToPattern(event.getPosition());
                setTabVisibility(View.VISIBLE);
                return true;
            }
        });

        // The NONE item selects its position, resets the panel state and hides the tab strip,
        // since no palette means nothing to tune.
        paletteAdapter.setOnTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                LiveMakeupPanel.onItemTriggered();
                paletteAdapter.setSelectedPosition(event.getPosition());
                resetState();
                setTabVisibility(View.GONE);
                return true;
            }
        });
    }

    //endregion

    //region ---            Private            ---
    private YMKPrimitiveData.ColorPrimitive getColorPrimitive(final ColorAdapter<?, ?> colorAdapter) {
        return findColorPrimitive(skuController, getBeautyMode(), colorAdapter);
    }

    private CompletableSource applyPatternSetting(final YMKPrimitiveData.Mask mask, final YmkDatabaseQuery.LipstickResult.LipstickData lipstickData) throws Exception {
        // -1 and -1000 mark values the stored setting lacks; the mask's own value is used then
        final int shapeId = lipstickData.getShapeIntensity() != -1 ? lipstickData.getShapeIntensity() : mask.getShapeIntensity();
        final int colorPosition = lipstickData.getArch() != -1000 ? lipstickData.getArch() : mask.getArch();
        final int onAnimationType = lipstickData.getThickness() != -1000 ? lipstickData.getThickness() : mask.getThickness();
        final int offAnimationType = lipstickData.getHorizontalPosition() != -1000 ? lipstickData.getHorizontalPosition() : mask.getHorizontalPosition();
        final int onAnimationSpeed = lipstickData.getVerticalPosition() != -1000 ? lipstickData.getVerticalPosition() : mask.getVerticalPosition();
        final int delay = lipstickData.getAnimationDelay() != -1000 ? lipstickData.getAnimationDelay() : mask.getAnimationDelay();
        final int repeatTime = lipstickData.getAnimationRepeat() != -1000 ? lipstickData.getAnimationRepeat() : mask.getAnimationRepeat();
        // setEyebrowValues again swaps any remaining -1 or -1000 for the ORIGINAL defaults, so a
        // value missing from both the stored setting and the mask still ends up defined.
        setEyebrowValues(shapeId, colorPosition, onAnimationType, offAnimationType, onAnimationSpeed, delay, repeatTime);
        return io.reactivex.Completable.complete();
    }

    private io.reactivex.SingleSource storeColorIntensity(List masks) throws Exception {
        // The first loaded value is stored as the THREE_D first intensity, paired with the current
        // eyebrowValues.shape as the second; the cast fails if that element is not an Integer.
        final int shapeId = (int) masks.get(0/* index hardcode */);
        LiveEyebrowPanel.putPatternValues(patternValuesByMode, EyebrowsPanel.PatternMode.THREE_D, shapeId, eyebrowValues.shape);
        // The true result only lets the chain move on to queryPatternSetting.
        return io.reactivex.Single.just(true);
    }

    private static io.reactivex.SingleSource queryPatternSetting(final String stylePattern, final String type, final Boolean shouldApply) throws Exception {
        // Reads the stored settings for the pattern id and palette id; shouldApply has no effect
        // on the query.
        return io.reactivex.Single.just(PanelDataCenter.getLipstickData(stylePattern, type));
    }

    private void afterPatternsLoaded(final boolean isUndo) {
        // May be null when no THREE_D values have been stored; both intensities then fall back to
        // the ORIGINAL defaults.
        final EyebrowsPanel.PatternValues patternValues = LiveEyebrowPanel.getPatternValues(patternValuesByMode, EyebrowsPanel.PatternMode.THREE_D);

        final SkuUnit.Selection selection = new SkuUnit.Selection.Builder()
                .setColorIntensity(!isUndo && patternValues != null ? patternValues.first : YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultColorIntensity())
                .setShapeIntensity(!isUndo  && patternValues != null ? patternValues.second : YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultShapeIntensity())
                .build();

        // Writes the chosen pair back, so after an undo the stored entry also holds the defaults
        // and later reads agree with the sliders.
        LiveEyebrowPanel.putPatternValues(patternValuesByMode, EyebrowsPanel.PatternMode.THREE_D, selection.getColorIntensity(), selection.getShapeIntensity());

        colorSeekBar.setProgress(selection.getColorIntensity());
        shapeSeekBar.setProgress(selection.getShapeIntensity());
        // The four placement sliders take their positions from eyebrowValues, which shouldApply
        // may have just updated; IntConverter maps stored values to slider positions.
        archSeekBar.setProgress(IntConverter.toSliderValue(eyebrowValues.colorOne));
        thicknessSeekBar.setProgress(IntConverter.toSliderValue(eyebrowValues.colorTwo));
        leftRightSeekBar.setProgress(IntConverter.toSliderValue(eyebrowValues.colorThree));
        topBottomSeekBar.setProgress(IntConverter.toSliderValue(eyebrowValues.colorFour));
    }

    private io.reactivex.Completable shouldApply(final boolean paletteChanged) {
        // false means nothing needs loading, and the returned Completable completes at once.
        if (paletteChanged) {
            // The pattern id is used as the type and the palette id as the style in both lookups
            // below.
            final String selectedType = skuController.getBrandPattern().getId();
            final String selectedStyle = skuController.getBrandPalette().getId();
            final List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(selectedType);
            // With no masks there is nothing to load, and eyebrowValues keep their current values.
            if (CollectionUtils.isEmpty(masks)) {
                return io.reactivex.Completable.complete();
            }
            final YMKPrimitiveData.Mask mask = masks.get(0/* index hardcode */);
            // With the default setting the first mask's values are used as they are, and no stored
            // data is read.
            if (skuController.isDefaultSetting()) {
                setEyebrowValues(mask.getShapeIntensity(), mask.getArch(), mask.getThickness(), mask.getHorizontalPosition(), mask.getVerticalPosition(), mask.getAnimationDelay(), mask.getAnimationRepeat());
                return io.reactivex.Completable.complete();
            }
            // Loaded intensities are stored on the main thread, the settings query runs on the
            // database query scheduler, and applyPatternSetting writes eyebrowValues back on the
            // main thread; an error in any step reaches the subscriber instead of completing.
            return PanelDataCenter
                    .loadIntensities(selectedType, selectedStyle)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .flatMap((io.reactivex.functions.Function<List, io.reactivex.SingleSource<Boolean>>) this::storeColorIntensity)
                    .observeOn(YmkDatabase.queryScheduler)
                    .flatMap((io.reactivex.functions.Function<Boolean, io.reactivex.SingleSource<YmkDatabaseQuery.LipstickResult.LipstickData>>) shouldApply -> queryPatternSetting(selectedType, selectedStyle, shouldApply))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .flatMapCompletable(lipstickData -> applyPatternSetting(mask, lipstickData));
        }
        return io.reactivex.Completable.complete();
    }

    private void setEyebrowValues(final int shapeId, final int colorPosition, final int onAnimationType, final int offAnimationType, final int animationSpeed,
            final int animationDelay,
            final int animationRepeat) {
        // Shape uses -1 as its missing marker and the other six use -1000; each missing value
        // becomes the matching ORIGINAL default, e.g. shapeId -1 gives the default shape
        // intensity.
        eyebrowValues.shape = shapeId == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultShapeIntensity() : shapeId;
        eyebrowValues.colorOne = colorPosition == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultArch() : colorPosition;
        eyebrowValues.colorTwo = onAnimationType == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultThickness() : onAnimationType;
        eyebrowValues.colorThree = offAnimationType == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultHorizontalPosition() : offAnimationType;
        eyebrowValues.colorFour = animationSpeed == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultVerticalPosition() : animationSpeed;
        eyebrowValues.gloss = animationDelay == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultAnimationDelay() : animationDelay;
        eyebrowValues.opacity = animationRepeat == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultAnimationRepeat() : animationRepeat;
    }

    @Override
    public void onSizeChanged(final SkuUnit skuUnit, int index) {
        super.onSizeChanged(skuUnit, index);
        // Runs after the base class handles the size change, so the SKU controller updates with
        // the new size already applied.
        this.skuController.updateSkuState();
    }

    private void setTabVisibility(final int visibility) {
        // Only a VISIBLE request with consultation enabled shows the strip; VISIBLE with
        // consultation disabled, or INVISIBLE, both give GONE.
        liveMakeupTab.setVisibility(visibility == View.VISIBLE && consultationEnabled ? View.VISIBLE : View.GONE);
    }

    private TextView colorTabText, archTabText, thickTabText, placementTabText;
    private FeatureTabUnit.Tab colorTab, archTab, thickTab, placementTab;
    private View liveMakeupTab;

    private void bindViews() {
        setTabVisibility(View.VISIBLE);
        colorTabText = (TextView) findView(R.id.room_tab_color_text);
        // Each of the four tabs shows its own view through toggleSubMenu and bolds its own label
        // through updateTabTypeface; getTabKey returns null for all of them.
        colorTab = new FeatureTabUnit.Tab(R.id.room_tab_color) {
            @Override
            public void onTabSelected(final View view, final int position, final boolean isTapped) {
                toggleSubMenu(mainMenuView);
                updateTabTypeface(colorTabText);
            }

            @Override
            protected String getTabKey() {
                return null;
            }
        };

        archTabText = (TextView) findView(R.id.room_tab_arch_text);
        archTab = new FeatureTabUnit.Tab(R.id.room_tab_arch) {
            @Override
            public void onTabSelected(final View view, final int position, final boolean isTapped) {
                toggleSubMenu(archView);
                updateTabTypeface(archTabText);
            }

            @Override
            protected String getTabKey() {
                return null;
            }
        };

        thickTabText = (TextView) findView(R.id.room_tab_thick_text);
        thickTab = new FeatureTabUnit.Tab(R.id.room_tab_thick) {
            @Override
            public void onTabSelected(final View view, final int position, final boolean isTapped) {
                toggleSubMenu(thicknessView);
                updateTabTypeface(thickTabText);
            }

            @Override
            protected String getTabKey() {
                return null;
            }
        };
        placementTabText = (TextView) findView(R.id.room_tab_placement_text);
        placementTab = new FeatureTabUnit.Tab(R.id.room_tab_placement) {
            @Override
            public void onTabSelected(final View view, final int position, final boolean isTapped) {
                toggleSubMenu(placementView);
                updateTabTypeface(placementTabText);
            }

            @Override
            protected String getTabKey() {
                return null;
            }
        };

        // Tab order in the strip is color, arch, thickness, placement, the order the accessibility
        // backgrounds below assume.
        final FeatureTabUnit liveMakeupTabUnit = new FeatureTabUnit(liveMakeupTab) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return Arrays.asList(
                        colorTab,
                        archTab,
                        thickTab,
                        placementTab
                );
            }
        };
        liveMakeupTabUnit.init();
        // The color tab starts selected, so the main menu is visible and advanceView is invisible
        // when the panel opens.
        liveMakeupTabUnit.selectTab(colorTab);

        if (ConsultationModeUnit.isAccessibilityMode()) {
            advanceView.setBackgroundResource(R.color.accessibility_panel_background);
            // In accessibility mode the outer tabs get left and right edge backgrounds and the
            // middle tabs a plain one; null views are skipped.
            for (final View view : CameraButtonsHelper.of(rootView, R.id.room_tab_color, R.id.room_tab_arch,
                    R.id.room_tab_thick, R.id.room_tab_placement)) {
                if (view != null) {
                    if (view.getId() == R.id.room_tab_color) {
                        view.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_left);
                    } else if (view.getId() == R.id.room_tab_placement) {
                        view.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_right);
                    } else {
                        view.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg);
                    }
                }
            }

            // The instanceof check also skips null labels, since the text views are looked up in
            // findView and may be missing.
            for (final View view : CameraButtonsHelper.of(new View[] { colorTabText, archTabText, thickTabText, placementTabText })) {
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(getResources().getColorStateList(R.color.eyebrow_tab_accessibility_text_color));
                }
            }
        }
    }

    private void toggleSubMenu(View subView) {
        // All four sub views are hidden first, so exactly one of them is visible afterwards.
        CameraButtonsHelper.of(new View[] { mainMenuView, archView, thicknessView, placementView })
                .hide();
        subView.setVisibility(View.VISIBLE);
        // The slider container is shown only for the arch, thickness and placement views;
        // INVISIBLE is used for the main menu.
        if (subView.equals(mainMenuView)) {
            advanceView.setVisibility(View.INVISIBLE);
        } else {
            advanceView.setVisibility(View.VISIBLE);
        }
    }

    private void updateTabTypeface(View tabView) {
        // Outside accessibility mode label typefaces never change.
        if (ConsultationModeUnit.isAccessibilityMode()) {
            for (final View view : CameraButtonsHelper.of(new View[] { colorTabText, archTabText, thickTabText, placementTabText })) {
                if (view instanceof TextView) {
                    ((TextView) view).setTypeface(null, tabView == view ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shapeSeekBar;

    private void initSeekBars() {

        final View seekBarIncludeView = findView(R.id.seekBarContainer);

        // The color and shape sliders write into the THREE_D pattern values and reapply the filter
        // only for user changes, so the setProgress calls in afterPatternsLoaded do not trigger an
        // apply.
        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(seekBarIncludeView) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean manually) {
                if (fromUser) {
                    LiveEyebrowPanel.putPatternValues(patternValuesByMode, EyebrowsPanel.PatternMode.THREE_D, progress, shapeSeekBar.getProgress());
                    createMakeupFilter();
                }
            }
        };
        colorSeekBar.setTitle(R.string.beautifier_color);

        shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(seekBarIncludeView) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean manually) {
                if (fromUser) {
                    LiveEyebrowPanel.putPatternValues(patternValuesByMode, EyebrowsPanel.PatternMode.THREE_D, colorSeekBar.getProgress(), progress);
                    createMakeupFilter();
                }
            }
        };
        shapeSeekBar.setTitle(R.string.beautifier_shape);

        // In accessibility mode these two sliders are hidden and not handed to the SKU controller,
        // but they still exist for afterPatternsLoaded to set.
        if (ConsultationModeUnit.isAccessibilityMode()) {
            seekBarIncludeView.setVisibility(View.INVISIBLE);
        } else {
            skuController.setSeekBars(colorSeekBar, shapeSeekBar);
        }

        final boolean accessibility = ConsultationModeUnit.isAccessibilityMode();
        // White slider backgrounds are used in accessibility mode, the feature room color
        // otherwise.
        final int barColor = accessibility ? R.color.white : R.color.seek_bar_progress_bg_feature_room;
        archSeekBar = new SeekBarUnit(rootView, R.id.archSliderView) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean manually) {
                if (fromUser) {
                    // User moves are converted back from slider positions with fromSliderValue
                    // before being stored, the inverse of the toSliderValue used when setting
                    // progress.
                    eyebrowValues.colorOne = IntConverter.fromSliderValue(progress);
                    createMakeupFilter();
                }
            }

            @Override
            protected void onProgressSet(int progress) {
                // The value passed on is the converted one, not the raw slider position.
                super.onProgressSet(IntConverter.fromSliderValue(progress));
            }
        };
        archSeekBar.setProgressBackgroundColor(ResourceColors.getColor(barColor));
        // Range 0 to 200, with the starting position from IntConverter.toSliderValue(0).
        archSeekBar.setMax(200);
        archSeekBar.setProgress(IntConverter.toSliderValue(0));
        setSeekBarDescription(findView(R.id.archSliderView),
                AppContext.getContext().getString(R.string.accessibility_arch));

        thicknessSeekBar = new SeekBarUnit(rootView, R.id.thicknessSliderView) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean manually) {
                if (fromUser) {
                    eyebrowValues.colorTwo = IntConverter.fromSliderValue(progress);
                    createMakeupFilter();
                }
            }

            @Override
            protected void onProgressSet(int progress) {
                super.onProgressSet(IntConverter.fromSliderValue(progress));
            }
        };
        // Same 0 to 200 range and start position as the arch slider.
        thicknessSeekBar.setProgressBackgroundColor(ResourceColors.getColor(barColor));
        thicknessSeekBar.setMax(200);
        thicknessSeekBar.setProgress(IntConverter.toSliderValue(0));
        setSeekBarDescription(findView(R.id.thicknessSliderView),
                AppContext.getContext().getString(R.string.accessibility_thickness));

        // User moves set colorThree, which createMakeupFilter sends as the horizontal position.
        leftRightSeekBar = new SeekBarUnit.TitledSeekBarUnit(rootView, R.id.seek_bar_unit_left_right, -1) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean manually) {
                if (fromUser) {
                    eyebrowValues.colorThree = IntConverter.fromSliderValue(progress);
                    createMakeupFilter();
                }
            }

            @Override
            protected void onProgressSet(int progress) {
                super.onProgressSet(IntConverter.fromSliderValue(progress));
            }
        };
        leftRightSeekBar.setProgressBackgroundColor(ResourceColors.getColor(barColor));
        leftRightSeekBar.setLabels(
                ResourceUtils.getString(R.string.seek_bar_left),
                ResourceUtils.getString(R.string.seek_bar_right)
        );
        leftRightSeekBar.setMax(200);
        leftRightSeekBar.setProgress(IntConverter.toSliderValue(0));
        setSeekBarDescription(findView(R.id.seek_bar_unit_left_right),
                AppContext.getContext().getString(R.string.accessibility_position_together_apart));

        // User moves set colorFour, which createMakeupFilter sends as the vertical position.
        topBottomSeekBar = new SeekBarUnit.TitledSeekBarUnit(rootView, R.id.seek_bar_unit_top_bottom, -1) {
            @Override
            protected void onProgressChanged(int progress, boolean fromUser, boolean manually) {
                if (fromUser) {
                    eyebrowValues.colorFour = IntConverter.fromSliderValue(progress);
                    createMakeupFilter();
                }
            }

            @Override
            protected void onProgressSet(int progress) {
                super.onProgressSet(IntConverter.fromSliderValue(progress));
            }
        };
        final String textLow = ResourceUtils.getString(R.string.seek_bar_bottom);
        final String textHigh = ResourceUtils.getString(R.string.seek_bar_top);
        topBottomSeekBar.setLabels(textLow, textHigh);
        // The descriptions are the lower-case label texts.
        topBottomSeekBar.setLabelDescriptions(textLow.toLowerCase(), textHigh.toLowerCase());
        topBottomSeekBar.setProgressBackgroundColor(ResourceColors.getColor(barColor));
        topBottomSeekBar.setMax(200);
        topBottomSeekBar.setProgress(IntConverter.toSliderValue(0));
        setSeekBarDescription(findView(R.id.seek_bar_unit_top_bottom),
                AppContext.getContext().getString(R.string.accessibility_position_down_up));

        if (accessibility) {
            // White text matches the white slider backgrounds chosen for accessibility mode.
            archSeekBar.setTextColor(Color.WHITE);
            thicknessSeekBar.setTextColor(Color.WHITE);
            leftRightSeekBar.setTextColor(Color.WHITE);
            topBottomSeekBar.setTextColor(Color.WHITE);
        }
    }

    @Override
    SkuUnit.SkuUnitBuilder createSkuController() {
        // Puts the base SKU controller into consultation mode with advanced settings enabled.
        return super.createSkuController().setSupportedMode(SupportedMode.CONSULTATION).enableAdvanced();
    }

    private void setSeekBarDescription(final View view, final String text) {
        // Both the container and its inner seek bar may be missing; either case leaves the
        // description unset.
        if (view != null) {
            final View seekBar = view.findViewById(R.id.unitSeekBar);
            if (seekBar != null) {
                seekBar.setContentDescription(text);
            }
        }
    }
    //endregion
}
