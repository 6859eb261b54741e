/*
 * Runs the live eyebrow try-on panel in consultation mode: a brand palette list, a pattern list,
 * color and shape intensity sliders bound to the SKU unit, and four tabs that switch between the
 * main menu and the arch, thickness and placement slider sub-panels. Choosing a pattern pushes its
 * SKU to the SKU unit. An Rx chain then loads masks, intensities and stored pattern data and
 * copies them into the shared eyebrowValues and patternValuesByMode state on the main thread.
 * After that, every slider is reset from that state and the filter is applied again.
 * createLiveFilter reads the current selections, sliders and eyebrowValues, saves the effect
 * parameters and blocks until the camera has applied them. Sliders are built inside refreshPanel
 * before its completion callback, because applyDefaultValues writes to them.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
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
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SupportedMode;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.FeatureTabUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AccessibilityUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.IntConverter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ResourceColors;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.LiveEyebrowPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.AccessibilitySeekBar;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.CommonPanelItems;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.pf.common.AppContext;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EyebrowSetting;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.CompletableSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public final class MultiBrandEyebrowPanel
        extends LivePatternPanel {
    /**
     * Holds the shape, the four values colorOne to colorFour, gloss and opacity, all seeded from
     * the original eyebrow mode. The arch, thickness, left-right and top-bottom sliders write
     * colorOne, colorTwo, colorThree and colorFour in that order. createLiveFilter copies
     * everything except shape into the EyebrowSetting; shape is taken from the shape slider
     * instead.
     */
    private final LiveEyebrowPanel.EyebrowValues eyebrowValues = new LiveEyebrowPanel.EyebrowValues(YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorOne(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorTwo(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorThree(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorFour(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getGloss(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getOpacity());
    /**
     * Maps a pattern mode to its color/shape intensity pair. Every entry this class names directly
     * is THREE_D: the two intensity sliders, loaded intensities and applyDefaultValues all use it.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternValuesByMode = new EnumMap<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues>(EyebrowsPanel.PatternMode.class);
    /**
     * Brand setting captured when the view is created; when it is false, setTabsVisible hides the
     * tab bar whatever value it is passed.
     */
    private boolean consultationTabsEnabled;
    /**
     * Returned by getSkuEventListener; opening the panel sends an eyebrow try-out event through
     * it.
     */
    SkuPanel.SkuEventListener skuListener = new EyebrowPanelListener(this);
    private View liveMakeupTab;
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shapeSeekBar;
    private View mainMenuView;
    private View archSliderView;
    private View thicknessSliderView;
    private View placementView;
    private View advancedView;
    private FeatureTabUnit.TabDescriptor colorTab;
    private FeatureTabUnit.TabDescriptor archTab;
    private FeatureTabUnit.TabDescriptor thickTab;
    private FeatureTabUnit.TabDescriptor placementTab;
    private TextView colorTabText;
    private TextView archTabText;
    private TextView thickTabText;
    private TextView placementTabText;
    private SeekBarUnit archSeekBar;
    private SeekBarUnit thicknessSeekBar;
    private SeekBarUnit.TitledSeekBarUnit leftRightSeekBar;
    private SeekBarUnit.TitledSeekBarUnit topBottomSeekBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The sub-panel views are looked up here before setupTabs runs, because its tab handlers
        // and accessibility styling use them.
        super.onCreateView(inflater, container, savedInstanceState);
        this.consultationTabsEnabled = ConsultationModeUnit.getCurrentBrand().isFeatureTabEnabled();
        this.liveMakeupTab = this.findView(R.id.liveMakeupTab);
        this.mainMenuView = this.findView(R.id.live_makeup_main_menu);
        this.archSliderView = this.findView(R.id.archSliderView);
        this.thicknessSliderView = this.findView(R.id.thicknessSliderView);
        this.placementView = this.findView(R.id.placementView);
        this.advancedView = this.findView(R.id.advanceView);
        this.setupTabs();
        return this.rootView;
    }

	@Override
	public BeautyMode getBeautyMode() {
		return BeautyMode.EYE_BROW;
	}

	@Override
	protected void refreshIfReady() {
        // The original item and the regular pattern items share one handler, so choosing the
        // original eyebrow also goes through SKU notification, value loading and filter
        // application in onPatternChanged.
        this.patternAdapter.setOnTriggerListener(MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(), new HolderTypeFactory.OnTriggerListener(){

            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                LiveMakeupPanel.onItemTriggered();
                MultiBrandEyebrowPanel.this.onPatternChanged(event.getPosition());
                return true;
            }
        });
        this.patternAdapter.setOnTriggerListener(MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(), new HolderTypeFactory.OnTriggerListener(){

            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                LiveMakeupPanel.onItemTriggered();
                MultiBrandEyebrowPanel.this.onPatternChanged(event.getPosition());
                return true;
            }
        });
    }

	@Override
	void bindPaletteTriggers() {
		// A color item shows the tab bar (subject to the brand flag) and switches brand. The none
		// item instead hides the tabs and the pattern button, resets the panel, sends a try-out
		// event and clears the pattern selection.
		paletteAdapter.setOnTriggerListener(
    		MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(),
    		new HolderTypeFactory.OnTriggerListener() {

					@Override
					public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
						LiveMakeupPanel.onItemTriggered();
                        MultiBrandEyebrowPanel.this.setTabsVisible(View.VISIBLE);
                        MultiBrandEyebrowPanel.this.onBrandChanged(event.getPosition());
						return true;
					}
				}
		);
		paletteAdapter.setOnTriggerListener(
	    		MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(),
	    		new HolderTypeFactory.OnTriggerListener() {

						@Override
						public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
							LiveMakeupPanel.onItemTriggered();
                            MultiBrandEyebrowPanel.this.setTabsVisible(View.GONE);
							paletteAdapter.setSelectedPosition(event.getPosition());
							reset();
                            MultiBrandEyebrowPanel.this.patternButton.setVisibility(View.GONE);
							createTryoutEvent();
							patternAdapter.clearSelection();
							return true;
						}
					}
			);
	}

	@Override
	protected CLMakeupLiveFilter createLiveFilter() {
		// Returns null without applying anything when the live controller has no filter yet.
		CLMakeupLiveFilter result = this.makeupCamera.getLiveMakeupCtrl().getLiveFilter();
		if (result == null) {
			return null;
		}
		// With no selected pattern, the eyebrow effect is cleared instead of applied.
		if (this.patternAdapter.getSelectedPosition() == -1) {
            Log.error("MultiBrandEyebrowPanel", "can't find valid eyebrow pattern in the list");
            CameraBasePanel.clearEffect(this.makeupCamera, this.getBeautyMode());
            return null;
        }
        String paletteGuid = ((ColorAdapter.ColorItem)this.paletteAdapter.getSelectedItem()).getPaletteGuid();
        String patternGuid = ((CommonPanelItems.PatternItem)this.patternAdapter.getSelectedItem()).getPattern().getId();
        // A missing color primitive, or a NONE palette or pattern in the SKU unit, also clears the
        // effect rather than applying partial data.
        YMKPrimitiveData.ColorPrimitive colorPrimitive = findColorPrimitive(this.skuUnit, this.getBeautyMode(), this.paletteAdapter);
        if (colorPrimitive == null || this.skuUnit.getBrandPalette() == SkuUnit.Palette.NONE || this.skuUnit.getBrandPattern() == SkuUnit.Pattern2.NONE) {
            CameraBasePanel.clearEffect(this.makeupCamera, this.getBeautyMode());
            return null;
        }
        // The color slider's progress becomes the primitive's intensity. Moves on the arch,
        // thickness and placement sliders reach the camera through colorOne to colorFour in the
        // setting built next.
        colorPrimitive.setIntensity(this.colorSeekBar.getProgress());
        EyebrowSetting applyParams = new EyebrowSetting.Builder().setColorOne(this.eyebrowValues.colorOne).setColorTwo(this.eyebrowValues.colorTwo).setColorThree(this.eyebrowValues.colorThree).setColorFour(this.eyebrowValues.colorFour).setShape(this.shapeSeekBar.getProgress()).setGloss(this.eyebrowValues.gloss).setOpacity(this.eyebrowValues.opacity).build();
        ApplyEffectCtrl.Builder effectBuilder = this.makeupCamera.getApplyEffectCtrl().newBuilder().setBeautyMode(this.getBeautyMode()).setPatternGuid(patternGuid).setPaletteGuid(paletteGuid).setColors(Collections.singletonList(colorPrimitive)).setSettings(applyParams);
        // The first effect parameter is saved before build, so the panel data center already holds
        // what is about to be applied.
        PanelDataCenter.saveEffectParams(this.getBeautyMode(), effectBuilder.getEffectParam(0));
        ApplyEffectCtrl.ApplyEffectInput applyInput = effectBuilder.build();
        // get() blocks the calling thread until the camera finishes applying; interruption or
        // failure is logged and reported as null.
        try {
            this.makeupCamera.applyEffect(applyInput).get();
            return result;
        }
        catch (InterruptedException | ExecutionException e) {
            Log.error("MultiBrandEyebrowPanel", "", e);
            return null;
        }
    }

	@Override
	protected boolean canScroll() {
		// Allows scrolling only when a palette adapter exists and its selected position is not the
		// default item.
		return this.paletteAdapter != null && !((MultiBrandPaletteAdapter.LivePaletteAdapter)this.paletteAdapter).isDefaultItemAt(this.paletteAdapter.getSelectedPosition());
	}

	@Override
	protected ColorAdapter<?, ?> getPaletteAdapter() {
		// Builds a new eyebrow-mode palette adapter on each call.
		return new MultiBrandPaletteAdapter.LivePaletteAdapter(this.getActivity(), SkuBeautyMode.FeatureMode.EYE_BROW);
	}

	@Override
	protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
		return new MultiBrandPatternAdapter.LiveEyebrowPatternAdapter(this, recyclerView);
	}

	@Override
	protected DataEditCenter.DataEditor getDataEditor() {
		return EditDataHolder.getEyeBrowData();
	}

	@Override
	public SkuPanel.SkuEventListener getSkuEventListener() {
		return this.skuListener;
	}

	@Override
	protected void refreshPanel() {
        // Sliders are created first so that the later callback can set them, and fillEyebrowValues
        // then seeds the state. buildEyebrowCompletable(false) is already complete, so
        // refreshPanelAfterReset runs as soon as it is subscribed, and the base refresh runs only
        // after the sliders have been reset.
        this.setupSeekBars();
        LiveEyebrowPanel.fillEyebrowValues(this.patternValuesByMode, this.eyebrowValues);
        this.addDisposable(this.buildEyebrowCompletable(false).subscribe(this::refreshPanelAfterReset));
    }

    private void refreshPanelAfterReset() throws Exception {
        // Resets the sliders from the stored values before the base class refreshes the lists.
        this.applyDefaultValues(false);
        super.refreshPanel();
    }

    @Override
    protected void onPatternChanged(int newPos) {
        // Position 0 is selected when no palette is, because createLiveFilter casts the selected
        // palette item. The new pattern's SKU must reach the SKU unit before
        // buildEyebrowCompletable(true), which reads the SKU unit's palette and selected item.
        this.patternAdapter.setSelectedPosition(newPos);
        this.patternAdapter.notifyItemChanged(newPos);
        if (this.paletteAdapter.getSelectedPosition() == -1) {
            this.paletteAdapter.setSelectedPosition(0);
        }
        this.skuUnit.notifySkuChanged(((CommonPanelItems.PatternItem)this.patternAdapter.getSelectedItem()).getPattern().getSku());
        RecyclerViewScrollHelper.scrollAndCenterPosition(this.subMenuRecyclerView, newPos);
        this.addDisposable(this.buildEyebrowCompletable(true).subscribe(this::refreshAfterPatternChange));
    }

    private void refreshAfterPatternChange() throws Exception {
        // Passing true makes applyDefaultValues reset both intensity sliders to the original-mode
        // values instead of the stored pair.
        this.applyDefaultValues(true);
        this.applyFilterAsync();
    }

	@Override
	protected void onBrandChanged(int newPos) {
		// Selects and centers the palette, pushes its palette into the SKU unit and rebuilds the
		// traversal order. After loadAndSelect completes, the chain goes on to a completable that
		// is already complete, then resets the sliders from the stored THREE_D pair and applies
		// the filter again.
		this.paletteAdapter.setSelectedPosition(newPos);
		this.paletteAdapter.notifyItemChanged(newPos);
		RecyclerViewScrollHelper.scrollAndCenterPosition(this.mainMenuRecyclerView, newPos);
		this.applySkuSelection(((ColorAdapter.ColorItem)this.paletteAdapter.getSelectedItem()).getPalette());
		this.setAccessibilityOrder(this.getActivity());
        this.addDisposable(this.loadAndSelect().andThen(this.buildEyebrowCompletable(false)).subscribe(this::refreshAfterBrandChange));
    }

    private void refreshAfterBrandChange() throws Exception {
        this.applyDefaultValues(false);
        this.applyFilterAsync();
	}

	@Override
	protected float getOverlayAlpha() {
		// Returns the advanced view's current Y position.
		return this.advancedView.getY();
	}

	/**
	 * Uses the stored THREE_D pair unless this is a pattern change or nothing is stored; in those
	 * cases it uses the original-mode intensity and shape. The chosen pair is written back so
	 * later slider callbacks see it. The four position sliders are then set from colorOne to
	 * colorFour through toSliderValue.
	 */
	private void applyDefaultValues(boolean isPatternChange) {
        EyebrowsPanel.PatternValues patternValues = LiveEyebrowPanel.getPatternValues(this.patternValuesByMode, EyebrowsPanel.PatternMode.THREE_D);
        SkuUnit.Selection s = new SkuUnit.Selection.Builder().setColorIntensity(isPatternChange || patternValues == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getIntensity() : patternValues.first).setShapeIntensity(isPatternChange || patternValues == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape() : patternValues.second).build();
        LiveEyebrowPanel.putPatternValues(this.patternValuesByMode, EyebrowsPanel.PatternMode.THREE_D, s.getColorIntensity(), s.getShapeIntensity());
        this.colorSeekBar.setProgress(s.getColorIntensity());
        this.shapeSeekBar.setProgress(s.getShapeIntensity());
        this.archSeekBar.setProgress(IntConverter.toSliderValue(this.eyebrowValues.colorOne));
        this.thicknessSeekBar.setProgress(IntConverter.toSliderValue(this.eyebrowValues.colorTwo));
        this.leftRightSeekBar.setProgress(IntConverter.toSliderValue(this.eyebrowValues.colorThree));
        this.topBottomSeekBar.setProgress(IntConverter.toSliderValue(this.eyebrowValues.colorFour));
    }

    private io.reactivex.Completable buildEyebrowCompletable(boolean isPatternChange) {
        // Only pattern changes load data; refreshes and brand changes get a completable that is
        // already complete. With no masks for the palette nothing changes, and for the default SKU
        // the first mask's values are applied at once.
        if (isPatternChange) {
            String paletteGuid = this.skuUnit.getBrandPalette().getId();
            String patternGuid = this.skuUnit.getSelectedItem().getGuid();
            List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(paletteGuid);
            if (CollectionUtils.isEmpty(masks)) {
                return io.reactivex.Completable.complete();
            }
            YMKPrimitiveData.Mask mask = masks.get(0);
            if (this.skuUnit.isDefaultSku()) {
                this.applyEyebrowValues(mask.getShape(), mask.getColorOne(), mask.getColorTwo(), mask.getColorThree(), mask.getColorFour(), mask.getGloss(), mask.getOpacity());
                return io.reactivex.Completable.complete();
            }
            // Intensities are loaded and the first one is stored on the main thread. Pattern data
            // is then queried on the database scheduler, and back on the main thread the mask
            // fills any field the data leaves unset.
            return PanelDataCenter.loadIntensities(patternGuid, paletteGuid).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).flatMap(this::applyPatternIndex).observeOn(YmkDatabase.queryScheduler).flatMap(b -> MultiBrandEyebrowPanel.loadPatternData(paletteGuid, patternGuid, b)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).flatMapCompletable(data -> this.applyMaskResult(mask, data));
        }
        return io.reactivex.Completable.complete();
    }

    private io.reactivex.SingleSource<Boolean> applyPatternIndex(List<Integer> result) throws Exception {
        // Stores the first loaded intensity together with the current shape as the THREE_D pair;
        // an empty result makes get(0) throw and errors the chain. The true value only lets the
        // chain continue.
        LiveEyebrowPanel.putPatternValues(this.patternValuesByMode, EyebrowsPanel.PatternMode.THREE_D, result.get(0), this.eyebrowValues.shape);
        return io.reactivex.Single.just(Boolean.valueOf(true));
    }

    private static io.reactivex.SingleSource<YmkDatabaseQuery.LipstickResult.LipstickData> loadPatternData(String paletteGuid, String patternGuid, Boolean b) throws Exception {
        // The Boolean is ignored; the query runs synchronously when flatMap calls this, which
        // happens on the database scheduler.
        return io.reactivex.Single.just(PanelDataCenter.getLipstickData(patternGuid, paletteGuid));
    }

    private CompletableSource applyMaskResult(YMKPrimitiveData.Mask mask, YmkDatabaseQuery.LipstickResult.LipstickData data) throws Exception {
        // Each field prefers the loaded data and falls back to the mask when the data holds the
        // unset marker. For example, data colorOne -1000 with mask colorOne 20 yields 20; if the
        // mask also holds -1000, applyEyebrowValues then substitutes the original default.
        this.applyEyebrowValues(data.getShape() != -1 ? data.getShape() : mask.getShape(), data.getColorOne() != -1000 ? data.getColorOne() : mask.getColorOne(), data.getColorTwo() != -1000 ? data.getColorTwo() : mask.getColorTwo(), data.getColorThree() != -1000 ? data.getColorThree() : mask.getColorThree(), data.getColorFour() != -1000 ? data.getColorFour() : mask.getColorFour(), data.getGloss() != -1000 ? data.getGloss() : mask.getGloss(), data.getOpacity() != -1000 ? data.getOpacity() : mask.getOpacity());
        return io.reactivex.Completable.complete();
    }

    // -1 (shape) and -1000 (others) mark unset values that fall back to the original eyebrow defaults
    private void applyEyebrowValues(int shape, int colorOne, int colorTwo, int colorThree, int colorFour, int gloss, int opacity) {
        this.eyebrowValues.shape = shape == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShape() : shape;
        this.eyebrowValues.colorOne = colorOne == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorOne() : colorOne;
        this.eyebrowValues.colorTwo = colorTwo == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorTwo() : colorTwo;
        this.eyebrowValues.colorThree = colorThree == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorThree() : colorThree;
        this.eyebrowValues.colorFour = colorFour == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorFour() : colorFour;
        this.eyebrowValues.gloss = gloss == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getGloss() : gloss;
        this.eyebrowValues.opacity = opacity == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getOpacity() : opacity;
    }

	private void setTabsVisible(int tabVisibility) {
        // The tab bar is shown only for VISIBLE with the brand flag on; any other value, INVISIBLE
        // included, sets it to GONE.
        this.liveMakeupTab.setVisibility(tabVisibility == View.VISIBLE && this.consultationTabsEnabled ? View.VISIBLE : View.GONE);
	}

    private void setupTabs() {
        // Each tab shows its own sub-panel and bolds its own label; the four descriptors are built
        // before the FeatureTabUnit, whose getTabs lists them.
        this.setTabsVisible(View.VISIBLE);
        this.colorTabText = (TextView) this.findView(R.id.room_tab_color_text);
        this.colorTab = new FeatureTabUnit.TabDescriptor(R.id.room_tab_color){

            @Override
            public void onTabSelected(View v, int pos, boolean buttonTriggered) {
                MultiBrandEyebrowPanel.this.showSubPanel(MultiBrandEyebrowPanel.this.mainMenuView);
                MultiBrandEyebrowPanel.this.updateTabTypeface(MultiBrandEyebrowPanel.this.colorTabText);
            }

            @Override
            protected String getTabKey() {
                return null;
            }
        };
        this.archTabText = (TextView) this.findView(R.id.room_tab_arch_text);
        this.archTab = new FeatureTabUnit.TabDescriptor(R.id.room_tab_arch){

            @Override
            public void onTabSelected(View v, int pos, boolean buttonTriggered) {
                MultiBrandEyebrowPanel.this.showSubPanel(MultiBrandEyebrowPanel.this.archSliderView);
                MultiBrandEyebrowPanel.this.updateTabTypeface(MultiBrandEyebrowPanel.this.archTabText);
            }

            @Override
            protected String getTabKey() {
                return null;
            }
        };
        this.thickTabText = (TextView) this.findView(R.id.room_tab_thick_text);
        this.thickTab = new FeatureTabUnit.TabDescriptor(R.id.room_tab_thick){

            @Override
            public void onTabSelected(View v, int pos, boolean buttonTriggered) {
                MultiBrandEyebrowPanel.this.showSubPanel(MultiBrandEyebrowPanel.this.thicknessSliderView);
                MultiBrandEyebrowPanel.this.updateTabTypeface(MultiBrandEyebrowPanel.this.thickTabText);
            }

            @Override
            protected String getTabKey() {
                return null;
            }
        };
        this.placementTabText = (TextView) this.findView(R.id.room_tab_placement_text);
        this.placementTab = new FeatureTabUnit.TabDescriptor(R.id.room_tab_placement){

            @Override
            public void onTabSelected(View v, int pos, boolean buttonTriggered) {
                MultiBrandEyebrowPanel.this.showSubPanel(MultiBrandEyebrowPanel.this.placementView);
                MultiBrandEyebrowPanel.this.updateTabTypeface(MultiBrandEyebrowPanel.this.placementTabText);
            }

            @Override
            protected String getTabKey() {
                return null;
            }
        };
        FeatureTabUnit tabs = new FeatureTabUnit(this.liveMakeupTab){

            @Override
            protected List<FeatureTabUnit.TabDescriptor> getTabs() {
                return Arrays.asList(MultiBrandEyebrowPanel.this.colorTab, MultiBrandEyebrowPanel.this.archTab, MultiBrandEyebrowPanel.this.thickTab, MultiBrandEyebrowPanel.this.placementTab);
            }
        };
        tabs.bindClickListeners();
        // The color tab is selected once the click listeners are bound.
        tabs.selectTab(this.colorTab);
        // In accessibility mode the tab row is restyled: the color tab gets a left-end background,
        // placement a right-end one and the middle two a plain one. Null views are skipped.
        if (ConsultationModeUnit.isAccessibilityMode()) {
            this.advancedView.setBackgroundResource(R.color.accessibility_panel_background);
            for (View v : CameraButtonsHelper.of(this.rootView, R.id.room_tab_color, R.id.room_tab_arch, R.id.room_tab_thick, R.id.room_tab_placement)) {
                if (v == null) continue;
                if (v.getId() == R.id.room_tab_color) {
                    v.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_left);
                    continue;
                }
                if (v.getId() == R.id.room_tab_placement) {
                    v.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_right);
                    continue;
                }
                v.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg);
            }
            for (View v : CameraButtonsHelper.of(this.colorTabText, this.archTabText, this.thickTabText, this.placementTabText)) {
                // Only TextViews get the accessibility text color list.
                if (!(v instanceof TextView)) continue;
                ((TextView)v).setTextColor(this.getResources().getColorStateList(R.color.eyebrow_tab_accessibility_text_color));
            }
        }
    }

    private void showSubPanel(View subPanel) {
        // Hides all four sub-panels and then shows the requested one. advancedView becomes
        // INVISIBLE, keeping its space, for the main menu, and VISIBLE for the slider panels.
        CameraButtonsHelper.of(this.mainMenuView, this.archSliderView, this.thicknessSliderView, this.placementView).hide();
        subPanel.setVisibility(View.VISIBLE);
        if (subPanel.equals(this.mainMenuView)) {
            this.advancedView.setVisibility(View.INVISIBLE);
        } else {
            this.advancedView.setVisibility(View.VISIBLE);
        }
    }

    private void updateTabTypeface(View tabTextView) {
        // Labels are bolded only in accessibility mode: the label matched by reference is bold and
        // the other three are normal.
        if (ConsultationModeUnit.isAccessibilityMode()) {
            for (View v : CameraButtonsHelper.of(this.colorTabText, this.archTabText, this.thickTabText, this.placementTabText)) {
                if (!(v instanceof TextView)) continue;
                ((TextView)v).setTypeface(null, tabTextView == v ? Typeface.BOLD : Typeface.NORMAL);
            }
        }
    }

    /**
     * The color and shape sliders store the new THREE_D pair and render again only when skuChanged
     * is set. In accessibility mode their container is hidden and they are not bound to the SKU
     * unit.
     */
    private void setupSeekBars() {
        View eyebrowSeekBarContainer = this.findView(R.id.seekBarContainer);
        this.colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(eyebrowSeekBarContainer){

            @Override
            protected void onProgressChanged(int progress, boolean skuChanged, boolean fromUser) {
                if (skuChanged) {
                    LiveEyebrowPanel.putPatternValues(MultiBrandEyebrowPanel.this.patternValuesByMode, EyebrowsPanel.PatternMode.THREE_D, progress, MultiBrandEyebrowPanel.this.shapeSeekBar.getProgress());
                    MultiBrandEyebrowPanel.this.createLiveFilter();
                }
            }
        };
        this.colorSeekBar.setTitle(R.string.beautifier_color);
        this.shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(eyebrowSeekBarContainer){

            @Override
            protected void onProgressChanged(int progress, boolean skuChanged, boolean fromUser) {
                if (skuChanged) {
                    LiveEyebrowPanel.putPatternValues(MultiBrandEyebrowPanel.this.patternValuesByMode, EyebrowsPanel.PatternMode.THREE_D, MultiBrandEyebrowPanel.this.colorSeekBar.getProgress(), progress);
                    MultiBrandEyebrowPanel.this.createLiveFilter();
                }
            }
        };
        this.shapeSeekBar.setTitle(R.string.beautifier_shape);
        if (ConsultationModeUnit.isAccessibilityMode()) {
            eyebrowSeekBarContainer.setVisibility(View.INVISIBLE);
        } else {
            this.skuUnit.bindSeekBars(this.colorSeekBar, this.shapeSeekBar);
        }
        // isConsultationMode holds the accessibility-mode flag and picks a white slider track and
        // white value text.
        boolean isConsultationMode = ConsultationModeUnit.isAccessibilityMode();
        int seekBarBackgroundColor = isConsultationMode ? R.color.white : R.color.seek_bar_progress_bg_feature_room;
        // The arch slider writes colorOne and renders again only when skuChanged is set. It runs
        // from 0 to 200 and starts at toSliderValue(0). The thickness, left-right and top-bottom
        // sliders below follow the same pattern for colorTwo, colorThree and colorFour.
        this.archSeekBar = new SeekBarUnit(this.rootView, R.id.archSliderView){

            @Override
            protected void onProgressChanged(int progress, boolean skuChanged, boolean fromUser) {
                if (skuChanged) {
                    MultiBrandEyebrowPanel.this.eyebrowValues.colorOne = IntConverter.fromSliderValue(progress);
                    MultiBrandEyebrowPanel.this.createLiveFilter();
                }
            }

            @Override
            protected void updateValueText(int progress) {
                // The value text shows the converted stored value rather than the raw progress.
                super.updateValueText(IntConverter.fromSliderValue(progress));
            }
        };
        this.archSeekBar.setProgressBackgroundColor(ResourceColors.getColor(seekBarBackgroundColor));
        this.archSeekBar.setMax(200);
        this.archSeekBar.setProgress(IntConverter.toSliderValue(0));
        String archLabel = AppContext.getContext().getString(R.string.accessibility_arch);
        this.setSeekBarDescription(this.findView(R.id.archSliderView), archLabel);
        this.thicknessSeekBar = new SeekBarUnit(this.rootView, R.id.thicknessSliderView){

            @Override
            protected void onProgressChanged(int progress, boolean skuChanged, boolean fromUser) {
                if (skuChanged) {
                    MultiBrandEyebrowPanel.this.eyebrowValues.colorTwo = IntConverter.fromSliderValue(progress);
                    MultiBrandEyebrowPanel.this.createLiveFilter();
                }
            }

            @Override
            protected void updateValueText(int progress) {
                super.updateValueText(IntConverter.fromSliderValue(progress));
            }
        };
        this.thicknessSeekBar.setProgressBackgroundColor(ResourceColors.getColor(seekBarBackgroundColor));
        this.thicknessSeekBar.setMax(200);
        this.thicknessSeekBar.setProgress(IntConverter.toSliderValue(0));
        String thicknessLabel = AppContext.getContext().getString(R.string.accessibility_thickness);
        this.setSeekBarDescription(this.findView(R.id.thicknessSliderView), thicknessLabel);
        this.leftRightSeekBar = new SeekBarUnit.TitledSeekBarUnit(this.rootView, R.id.seek_bar_unit_left_right, -1){

            @Override
            protected void onProgressChanged(int progress, boolean skuChanged, boolean fromUser) {
                if (skuChanged) {
                    MultiBrandEyebrowPanel.this.eyebrowValues.colorThree = IntConverter.fromSliderValue(progress);
                    MultiBrandEyebrowPanel.this.createLiveFilter();
                }
            }

            @Override
            protected void updateValueText(int progress) {
                super.updateValueText(IntConverter.fromSliderValue(progress));
            }
        };
        this.leftRightSeekBar.setProgressBackgroundColor(ResourceColors.getColor(seekBarBackgroundColor));
        this.leftRightSeekBar.setEndLabels(ResourceUtils.getString(R.string.seek_bar_left), ResourceUtils.getString(R.string.seek_bar_right));
        this.leftRightSeekBar.setMax(200);
        this.leftRightSeekBar.setProgress(IntConverter.toSliderValue(0));
        String leftRightLabel = AppContext.getContext().getString(R.string.accessibility_position_together_apart);
        this.setSeekBarDescription(this.findView(R.id.seek_bar_unit_left_right), leftRightLabel);
        this.topBottomSeekBar = new SeekBarUnit.TitledSeekBarUnit(this.rootView, R.id.seek_bar_unit_top_bottom, -1){

            @Override
            protected void onProgressChanged(int progress, boolean skuChanged, boolean fromUser) {
                if (skuChanged) {
                    MultiBrandEyebrowPanel.this.eyebrowValues.colorFour = IntConverter.fromSliderValue(progress);
                    MultiBrandEyebrowPanel.this.createLiveFilter();
                }
            }

            @Override
            protected void updateValueText(int progress) {
                super.updateValueText(IntConverter.fromSliderValue(progress));
            }
        };
        String bottomString = ResourceUtils.getString(R.string.seek_bar_bottom);
        String topString = ResourceUtils.getString(R.string.seek_bar_top);
        this.topBottomSeekBar.setEndLabels(bottomString, topString);
        // The lower-cased end labels become the end descriptions of the vertical slider.
        this.topBottomSeekBar.setEndDescriptions(bottomString.toLowerCase(), topString.toLowerCase());
        this.topBottomSeekBar.setProgressBackgroundColor(ResourceColors.getColor(seekBarBackgroundColor));
        this.topBottomSeekBar.setMax(200);
        this.topBottomSeekBar.setProgress(IntConverter.toSliderValue(0));
        String verticalLabel = AppContext.getContext().getString(R.string.accessibility_position_down_up);
        this.setSeekBarDescription(this.findView(R.id.seek_bar_unit_top_bottom), verticalLabel);
        if (isConsultationMode) {
            this.archSeekBar.setTextColor(Color.WHITE);
            this.thicknessSeekBar.setTextColor(Color.WHITE);
            this.leftRightSeekBar.setTextColor(Color.WHITE);
            this.topBottomSeekBar.setTextColor(Color.WHITE);
        }
    }

    @Override
    SkuUnit.SkuUnitBuilder createSkuBuilder() {
        // Limits the SKU unit to eyebrow SKUs and enables multi-brand selection.
        return super.createSkuBuilder().setSupportedMode(SupportedMode.EYEBROW).enableMultiBrand();
    }

    private void setSeekBarDescription(View target, String accessibilityString) {
        View seekBar;
        // Acts only when the target holds an AccessibilitySeekBar under unitSeekBar; that bar gets
        // the label and the same fromSliderValue conversion used for the value text.
        if (target != null && (seekBar = target.findViewById(R.id.unitSeekBar)) instanceof AccessibilitySeekBar) {
            seekBar.setContentDescription(accessibilityString);
            ((AccessibilitySeekBar)seekBar).setConverter(IntConverter::fromSliderValue);
        }
    }

    @Override
    public void setAccessibilityOrder(Activity activity) {
        // Makes no changes unless the permission check passes. Each call makes a view follow the
        // given id in traversal.
        if (!PermissionChecker.forActivity(activity).pass()) return;
        View root = this.findView(R.id.cameraTopBarContainer);
        View top = activity.findViewById(R.id.brand_watermark_container);
        View bottom = activity.findViewById(R.id.consultation_mode_preview_text);
        View consultationTabBar = activity.findViewById(R.id.liveMakeupTab);
        View category = activity.findViewById(R.id.live_makeup_main_menu);
        View categoryContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
        View shotBar = activity.findViewById(R.id.cameraMediaButtonContainer);
        View gutterBack = activity.findViewById(R.id.liveCamShowPatternButton);
        View pagerSubSelector = activity.findViewById(R.id.livePanelSubMenuRecyclerView);
        AccessibilityUtils.setTraversalAfter(root, R.id.consultation_mode_preview_text);
        AccessibilityUtils.setTraversalAfter(bottom, R.id.brand_watermark_container);
        // With the tab bar visible, the watermark follows the product name when it is valid, or
        // the tab bar otherwise, and the sub-menu follows the tab bar. Without the tab bar, both
        // follow the back button.
        if (consultationTabBar.getVisibility() == View.VISIBLE) {
            int anchorId = this.hasValidProductName() ? R.id.product_brand_name : R.id.liveMakeupTab;
            AccessibilityUtils.setTraversalAfter(top, anchorId);
            AccessibilityUtils.setTraversalAfter(consultationTabBar, R.id.onebrand_back_button);
            AccessibilityUtils.setTraversalAfter(gutterBack, R.id.livePanelSubMenuRecyclerView);
            AccessibilityUtils.setTraversalAfter(pagerSubSelector, R.id.liveMakeupTab);
        } else {
            AccessibilityUtils.setTraversalAfter(top, R.id.onebrand_back_button);
            AccessibilityUtils.setTraversalAfter(gutterBack, R.id.livePanelSubMenuRecyclerView);
            AccessibilityUtils.setTraversalAfter(pagerSubSelector, R.id.onebrand_back_button);
        }
        AccessibilityUtils.setTraversalAfter(category, R.id.liveCameraCategoryContainer);
        AccessibilityUtils.setTraversalAfter(categoryContainer, R.id.cameraMediaButtonContainer);
        AccessibilityUtils.setTraversalAfter(shotBar, R.id.cameraModeContainer);
    }

	@Override
	protected int getLayoutResId() {
		// This layout must provide every id looked up in onCreateView, setupTabs and
		// setupSeekBars.
		return R.layout.panel_unit_live_2gridview_multibrand_eyebrow;
	}
}
