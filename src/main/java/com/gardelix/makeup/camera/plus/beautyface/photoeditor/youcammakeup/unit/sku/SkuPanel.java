/*
 * Drives the brand and series picker that opens from a makeup feature's brand button, with a
 * vendor list, a series grid, a mask and a close button. The abstract base looks up the views,
 * runs show and hide (onShow runs as the show animation starts, onHide after the hide animation
 * ends), applies picks through its SkuUnit, and keeps count maps that later become analytics
 * events. PanelSkuPanel serves photo editing, LiveMakeupSkuPanel the live camera, and
 * ConsultationSkuPanel and MultiBrandSkuPanel consultation layouts; each supplies its own menus,
 * series lists and logging. Required order: construct, call initSeekBar, then setSkuUnit, which
 * assigns the unit and then runs initPanel. Vendor taps and vendor rows scrolling into view fill
 * the maps, and onRefreshOptions sends and clears them.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKFeatureRoomOperationEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.BrandDownloadEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureRoomBrandShowEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureRoomBrandDetailEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.HairCamShowEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.LiveCamShowEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.HairCamBrandPanelEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.LiveCamBrandPanelEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.BannerClickEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureRoomBrandProductEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.HairCamBrandIconEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.HairCamBrandListEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.LiveCamBrandIconEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.LiveCamBrandListEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.LiveCamBrandProductEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureRoomBrandIconEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FeatureRoomBrandSummaryEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.adunit.AdUnitBanners;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photozoompage.imageloader.ImageLoaderBase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ExclusiveModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerVisibilityTracker;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.pf.common.utility.CameraButtonsHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.CustomerLogoFetcher;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.banner.BannerPreferences;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.BaseCameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.OneBrandBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.MultiBrandBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.WatermarkToolbar;
import com.pf.common.AppContext;
import com.pf.common.checks.Checks;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import w.IndicatorView;

public abstract class SkuPanel {
    /**
     * Values of sessionCount at which PanelSkuPanel.updateSeriesVisibility may show the try-more
     * hint. At a count of 5 the hint can appear; at 4 or 6 it stays hidden.
     */
    private static final Set<Integer> AUTO_SHOW_COUNTS = ImmutableSet.of(1, 5, 10);

    /**
     * Sku id seen by the last brand refresh or hide. Subclasses compare it with the unit's current
     * id, so a usage event is logged once per change of sku rather than on every refresh.
     */
    protected String lastSkuId = "";
    /**
     * Static, so every SkuPanel instance in the process shares it. It goes up each time a panel
     * receives its SkuUnit; PanelSkuPanel skips the increment in one case.
     */
    protected static int sessionCount;
    protected final Map<Long, Integer> skuIdCounts = new HashMap<>();
    /**
     * Filled by recordFeatureSelection when the user taps a vendor row. Together with
     * skuNameValues it is sent and cleared by logBrandListEvents.
     */
    protected final Map<String, Integer> skuNameCounts = new HashMap<>();
    protected final Map<String, String> skuNameValues = new HashMap<>();
    protected final Map<Long, Integer> skuIdSelections = new HashMap<>();
    /**
     * Filled by recordFeatureValue for each vendor row that becomes visible in the menu. Together
     * with skuNameValueSelections it is sent and cleared by logBrandIconEvents or
     * logBrandPanelEvents.
     */
    protected final Map<String, Integer> skuNameSelections = new HashMap<>();
    protected final Map<String, String> skuNameValueSelections = new HashMap<>();

    /**
     * Subclass refreshBrandViews resets it to false. While it is true, MultiBrandSkuPanel.onShow
     * disables the close button and mask, and PanelSkuPanel keeps the try-more hint hidden.
     */
    protected boolean brandLocked;
    protected SkuUnit skuManager;
    protected final RecyclerView vendorMenu;
    protected final IndicatorView vendorIndicator;
    protected final View seriesContainer;
    protected final RecyclerView seriesGridView;
    protected RecyclerVisibilityTracker vendorMenuHelper;

    private boolean compactLayout;
    /**
     * Set when the user picks a series cell or when markSeriesChanged is called. Readers clear it
     * with getAndSet(false), so each change triggers at most one grid refresh or one focus move.
     */
    protected AtomicBoolean seriesChanged = new AtomicBoolean(false);
    private SkuSeekBarGroup seekBarController;
    protected final BrandViewHolder brandViews;
    protected final View menuContainer;
    protected final View vendorMenuContainer;
    private final View maskView;
    private final View closeButtonContainer;
    private final Fragment fragment;
    private final View panelView;

    /**
     * Looks up every panel view by id; any of them may be missing, and later methods null-check
     * most of them. The fragment field is assigned before BrandViewHolder is built, because that
     * inner class reads it through getActivity and startShimmer. BrandViewHolder reads toolText
     * and brandBackground without null checks, so those ids must exist in panelView.
     */
    SkuPanel(Fragment fragment, View panelView) {
        this.fragment = fragment;
        this.panelView = panelView;
        brandViews = new BrandViewHolder(getActivity(), this.panelView);
        maskView = panelView.findViewById(R.id.skuMaskView);
        menuContainer = panelView.findViewById(R.id.sku_menu_container);
        vendorMenuContainer = panelView.findViewById(R.id.skuVendorMenuContainer);
        vendorMenu = (RecyclerView)panelView.findViewById(R.id.skuVendorMenu);
        vendorIndicator = (IndicatorView)panelView.findViewById(R.id.skuVendorMenuIndicatorView);
        seriesContainer = panelView.findViewById(R.id.skuSeriesContainer);
        seriesGridView = (RecyclerView)panelView.findViewById(R.id.skuSeriesGridView);
        closeButtonContainer = panelView.findViewById(R.id.skuCloseBtnContainer);

        if (maskView != null) {
            // Keeps accessibility services from treating the full-screen mask as content.
            maskView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        if (closeButtonContainer != null) {
            closeButtonContainer.setContentDescription(AppContext.getContext().getString(R.string.content_desc_app_camera_hide_brand_selector));
        }
    }

    /**
     * Each initPanel calls this first. The brand button routes to the subclass onPanelClick. The
     * mask and the close button share one path: commit any pending series highlight, then hide.
     */
    protected void setupClickListeners() {
        brandViews.setClickListener(this::onPanelClick);

        if (maskView != null) {
            maskView.setOnClickListener(this::onMaskClick);
        }

        if (closeButtonContainer != null) {
            closeButtonContainer.setOnClickListener(this::onCloseClick);
        }
    }

    /**
     * refreshSeriesAdapter runs before animateOut, so a highlighted series that differs from the
     * applied sku is applied before the panel closes.
     */
    private void onMaskClick(View v) {
        refreshSeriesAdapter();
        animateOut();
    }

    private void onCloseClick(View v) {
        refreshSeriesAdapter();
        animateOut();
    }

    void setBrandTouchListener(View.OnTouchListener listener) {
        brandViews.setTouchListener(listener);
    }

    final Activity getActivity() {
        return fragment.getActivity();
    }

    final void startActivity(Intent intent) {
        fragment.startActivity(intent);
    }

    /**
     * The unit must be assigned before incrementSessionCount runs, because PanelSkuPanel's
     * override queries skuManager.
     */
    void setSkuManager(SkuUnit skuManager) {
        this.skuManager = skuManager;
        incrementSessionCount();
    }

    abstract void onPanelClick(View v);

    abstract void onFeatureChanged(String featureKey);

    abstract ItemSubType getItemSubType();

    /**
     * onShow runs as soon as the animator starts, not when it ends, so the menus are visible for
     * the whole slide-in. notifyShown follows onShow.
     */
    public void animateIn() {
        AnimatorSet animatorSet = createShowAnimator();
        if (animatorSet != null) {
            animatorSet.start();
        }

        onShow();
        skuManager.notifyShown();
    }

    /**
     * Unlike animateIn, onHide waits for the animation to end, so the menus stay visible while
     * they slide out. notifyHidden is called at once, before onHide runs.
     */
    public void animateOut() {
        final AnimatorSet animatorSet = createHideAnimator();
        if (animatorSet != null) {
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onHide();
                }
            });

            animatorSet.start();
        } else {
            onHide();
        }

        skuManager.notifyHidden();
    }

    /**
     * Returning null means no animation; in that case animateIn and animateOut call onShow and
     * onHide directly. Only MultiBrandSkuPanel overrides the two animator factories.
     */
    protected AnimatorSet createShowAnimator() {
        return null;
    }

    protected AnimatorSet createHideAnimator() {
        return null;
    }

    abstract void onShow();

    /**
     * Shows or hides vendor menu, series grid, close button and mask together, except that the
     * mask is forced GONE in consultation mode. ConsultationSkuPanel replaces this so that only
     * the series grid changes.
     */
    protected void applyVisibility(int visibility) {
        setVendorVisibility(visibility);
        setSeriesVisibility(visibility);
        setCloseButtonVisibility(visibility);
        setMaskVisibility(ConsultationModeUnit.isConsultationMode() ? View.GONE : visibility);
    }

    abstract void onHide();

    abstract void initPanel();

    protected final BrandViewHolder getBrandViews() {
        return brandViews;
    }

    void refreshBrandViews() {
        // Passes the unit's brand UI kind, icon URL, name and whether the current sku is
        // selectable; bindBrand chooses the flipper child and image view from these.
        brandViews.bindBrand(skuManager.getBrandUI(), skuManager.getBrandIconUrl(),
                skuManager.getBrandName(), SkuUnit.isSelectable(skuManager.getSkuMetadata()));

        brandViews.startShimmer();
    }

    /**
     * Acts only in exclusive mode, and it only hides or disables views. For the sku-set id the
     * whole brand button disappears. With zero or one vendor, the indicators hide and the button
     * stops taking clicks. Showing or re-enabling them is left to the subclass refresh code.
     */
    void updateBrandVisibility() {
        if (!ExclusiveModeUnit.isActive()) {
            return;
        }

        if ("SKU_SET_SKU_ID".equals(skuManager.getSkuMetadata().getSkuId())) {
            brandViews.setFlipperVisibility(View.GONE);
        } else {
            if (getVendorCount() <= 1) {
                brandViews.setBrandIndicatorVisibility(View.INVISIBLE);
                brandViews.setTryMoreVisibility(View.INVISIBLE);
                brandViews.setBrandNumberVisibility(View.INVISIBLE);
                brandViews.setFlipperClickable(false);
            }
        }

    }

    void updateLastSkuId() {
        lastSkuId = skuManager.getSkuMetadata().getSkuId();
    }

    /**
     * Commits the grid's highlighted series if it differs from the applied sku. selectSeries
     * applies the series and rebuilds the grid. A missing adapter is logged with a stack trace and
     * ignored.
     */
    private void refreshSeriesAdapter() {
        if (this.seriesGridView == null) {
            return;
        }
        if (this.seriesGridView.getAdapter() == null) {
            Log.error("SkuPanel", "Series Adapter shouldn't be null", new Throwable());
            return;
        }
        SkuSeriesAdapter seriesAdapter = (SkuSeriesAdapter)this.seriesGridView.getAdapter();
        if (seriesAdapter.hasSelection()) {
            final SkuMetadata selectedSeries = ((SeriesItem) seriesAdapter.getCurrentItem()).metadata;
            if (!skuManager.getSkuMetadata().getSkuId().equals(selectedSeries.getSkuId())) {
                selectSeries(((SeriesItem) seriesAdapter.getCurrentItem()).metadata);
            }
        }
    }

    /**
     * Does nothing when the container is absent or the fragment's PermissionChecker does not pass.
     * Opening records the vendor rows already on screen and hides the seek bars. Closing resets
     * visibility tracking, so the next opening counts rows afresh, and recomputes the seek bars.
     * seekBarController must already be set by initSeekBar, because both branches use it.
     */
    final void setVendorVisibility(int visibility) {
        if (vendorMenuContainer == null || !PermissionChecker.forFragment(fragment).pass()) {
            return;
        }
        vendorMenuContainer.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            rebuildVendorMenu();
            seekBarController.setAllVisible(false);
        } else {
            stopVendorMenu();
            updateVendorMenuState();
        }
        skuManager.notifyVendorVisibility(visibility);
    }

    /**
     * Uses the same container and permission guard as setVendorVisibility, and reports the change
     * to the unit only when it was applied.
     */
    final void setSeriesVisibility(int visibility) {
        if (seriesContainer == null || !PermissionChecker.forFragment(fragment).pass()) {
            return;
        }
        seriesContainer.setVisibility(visibility);
        skuManager.notifySeriesVisibility(visibility);
    }

    public final void setCloseButtonVisibility(int visibility) {
        if (closeButtonContainer != null) {
            closeButtonContainer.setVisibility(visibility);
        }
    }

    public final void setCloseAndMaskEnabled(boolean enabled) {
        if (closeButtonContainer != null) {
            closeButtonContainer.setEnabled(enabled);
        }

        if (maskView != null) {
            maskView.setEnabled(enabled);
        }
    }

    public final void setMaskVisibility(int visibility) {
        if (maskView != null) {
            maskView.setVisibility(visibility);
        }
    }

    /**
     * Casts the adapter without a null check, so showSeries must already have installed one. The
     * full rebind happens only when seriesChanged was set, and the flag is cleared in the same
     * call.
     */
    protected final void refreshSeriesItems() {
        if (seriesGridView == null) {
            return;
        }
        final SkuSeriesAdapter seriesAdapter = (SkuSeriesAdapter)seriesGridView.getAdapter();
        if (seriesChanged.getAndSet(false)) {
            seriesAdapter.notifyDataSetChanged();
        }
    }

    final void refreshSeriesSelection(SkuMetadata metadata) {
        if (this.seriesGridView == null || this.seriesGridView.getAdapter() == null) {
            return;
        }
        final SkuSeriesAdapter seriesAdapter = (SkuSeriesAdapter)this.seriesGridView.getAdapter();
        // setSelectedPosition returns whether the highlight moved; the rebind is skipped when it
        // did not.
        if (seriesAdapter.setSelectedPosition(seriesAdapter.indexOfSeries(metadata))) {
            seriesAdapter.notifyDataSetChanged();
        }
    }

    void refreshVendorMenu() {
        if (vendorMenu == null) {
            return;
        }
        final SkuVendorAdapter vendorAdapter = (SkuVendorAdapter)vendorMenu.getAdapter();
        // Highlights the vendor row whose key matches the applied sku's vendor key. The adapter
        // must already be installed by rebuildVendorMenuState.
        vendorAdapter.setSelectedPosition(vendorAdapter.indexOfVendor(skuManager.getSkuMetadata().getVendorKey()));
    }

    void initSeekBar(SeekBarUnit... seekBarItems) {
        // Uses only the first two seek bars: fewer than two throws ArrayIndexOutOfBoundsException,
        // and any extra ones are ignored.
        seekBarController = new SkuSeekBarGroup(seekBarItems[0], seekBarItems[1]);
    }

    void setBrandLocked(boolean state) {
        brandLocked = state;
    }

    protected void incrementSessionCount() {
        sessionCount += 1;
    }

    /**
     * Records a tapped vendor into the tap maps; recordFeatureValue below does the same for vendor
     * rows that merely became visible.
     */
    protected void recordFeatureSelection(SkuStyle style) {
        incrementCount(skuNameCounts, style);
        putValue(skuNameValues, style);
    }

    private void recordFeatureValue(SkuStyle style) {
        incrementCount(skuNameSelections, style);
        putValue(skuNameValueSelections, style);
    }

    /**
     * Counts per style code, skipping styles with an empty code. Example: two calls with code "A"
     * on an empty map leave {"A": 2}.
     */
    private static void incrementCount(final Map<String, Integer> counts, SkuStyle skuStyle) {
        if (skuStyle.getCode().isEmpty()) {
            return;
        }
        final Integer count = counts.get(skuStyle.getCode());
        if (count != null) {
            counts.put(skuStyle.getCode(), count + 1);
        } else {
            counts.put(skuStyle.getCode(), 1);
        }
    }

    /**
     * Keeps one value per code, and the latest call overwrites it. The default style and any style
     * whose id differs from the default id are stored as their own id.
     */
    private static void putValue(final Map<String, String> values, SkuStyle skuStyle) {
        if (skuStyle.getCode().isEmpty()) {
            return;
        }

        // A style other than the default that carries the default id is recorded as -2.
        if (SkuStyle.DEFAULT.getCode().equals(skuStyle.getCode()) || skuStyle.getId() != SkuStyle.DEFAULT.getId()) {
            values.put(skuStyle.getCode(), String.valueOf(skuStyle.getId()));
        } else {
            values.put(skuStyle.getCode(), String.valueOf(-2L));
        }
    }

    /**
     * Adds each vendor row the tracker reports as newly visible to the visibility maps. It runs
     * when the vendor menu opens and on every scroll step.
     */
    private void rebuildVendorMenu() {
        if (vendorMenuHelper == null) {
            return;
        }

        for (Integer position : vendorMenuHelper.getNewlyVisiblePositions()) {
            recordFeatureValue(((SkuVendorAdapter)vendorMenu.getAdapter()).getItem(position).getStyle());
        }
    }

    private void stopVendorMenu() {
        if (vendorMenuHelper != null) {
            vendorMenuHelper.resetTracking();
        }
    }

    abstract BeautyMode getBeautyMode();

    abstract SkuEventListener getEventListener();

    abstract void onRefreshOptions();

    abstract void logUsage();

    abstract boolean hasShownBrandIcon();

    /**
     * Eyelash and face-contour modes report a subtype-specific feature when the unit offers that
     * subtype; every other case uses the beauty mode's own event feature.
     */
    protected YMKFeatures.EventFeature getEventFeature() {
        if (getBeautyMode() == BeautyMode.EYE_LASHES) {
            if (skuManager.isSubTypeAvailable(ItemSubType.EYELASHES)) {
                return YMKFeatures.EventFeature.FakeEyelashes;
            }
        } else if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
            if (skuManager.isSubTypeAvailable(ItemSubType.HIGHLIGHT)) {
                return YMKFeatures.EventFeature.FaceHighlight;
            }
        }

        return getBeautyMode().getEventFeature();
    }

    /**
     * Eye-lash features are keyed by subtype name, all others by feature type. showSeries and
     * bindBrand look this key up in the consultation brand names.
     */
    private String getFeatureKey() {
        final SkuBeautyMode.FeatureMode featureMode = skuManager.getFeatureMode();
        if (featureMode.getFeatureType() == SkuBeautyMode.FeatureType.EYE_LASH) {
            return featureMode.getSubType().getName();
        }

        return featureMode.getFeatureType().toString();
    }

    protected void attachScrollListener() {
        // Adds a listener on each call, so every scroll step feeds newly visible vendor rows into
        // the visibility maps.
        vendorMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                rebuildVendorMenu();
            }
        });
    }

    /**
     * The seek bars appear only when selection is enabled, the vendor menu is not visible, the sku
     * is not the sku-set id and the unit reports canShow. In every other case all seek bars are
     * hidden.
     */
    void updateVendorMenuState() {
        if (!skuManager.isSelectionEnabled()) {
            seekBarController.setAllVisible(false);
            return;
        }

        final boolean menuHidden = vendorMenuContainer == null || vendorMenuContainer.getVisibility() != View.VISIBLE;
        if (menuHidden && !"SKU_SET_SKU_ID".equals(skuManager.getSkuMetadata().getSkuId()) && skuManager.canShow()) {
            seekBarController.updateVisibility(getItemSubType(), skuManager.getBrandPattern(),
                    skuManager.getBrandPalette());
        } else {
            seekBarController.setAllVisible(false);
        }
    }

    /**
     * Builds the rows from two sources. The first is the extra unit's skus for this vendor, each
     * with a fixed two-colour title and image and always selectable. The unit's skus for the same
     * vendor are appended unless the feature flag is on and the extra list is non-empty. Example:
     * flag off, two extra skus and three vendor skus give five rows; with the flag on, two. The
     * default vendor key matches only PERFECT_METADATA.
     */
    List<SeriesItem> buildSeriesItems(SkuMetadata skuMetadata) {
        List<SeriesItem> itemList = new ArrayList<>();
        List<SkuMetadata> perfectList = skuManager.getExtraUnit().getSkusForVendor(skuMetadata.getVendorKey());

        if (!CollectionUtils.isEmpty(perfectList)) {
            for (SkuMetadata metadata : perfectList) {
                itemList.add(new SeriesItem(metadata,
                        ResourceUtils.getString(R.string.hair_dye_multi_color_tab_two_colors), SkuSetUnit.HAIR_SKU_MENU_IMAGE, true));
            }
        }

        if (!FeatureFlags2.Feature.isEnabled() || CollectionUtils.isEmpty(perfectList)) {
            final Collection<SkuMetadata> vendorSkuList = SkuStyle.DEFAULT.getCode().equals(skuMetadata.getVendorKey())
                    ? Collections.singletonList(SkuManager2.PERFECT_METADATA)
                    : skuManager.getSkus();

            for (SkuMetadata metadata : vendorSkuList) {
                if (metadata.getVendorKey().equals(skuMetadata.getVendorKey())) {
                    itemList.add(new SeriesItem(metadata, skuManager.getSkuTitle(metadata), skuManager.getSkuLogoUrl(metadata), SkuUnit.isSelectable(metadata)));
                }
            }
        }
        return itemList;
    }

    /**
     * Each call builds a new adapter from buildSeriesItems, highlights the row for skuMetadata and
     * installs the adapter. featureSelected is true only when the consultation brand names contain
     * this feature's key.
     */
    void showSeries(final SkuMetadata skuMetadata) {
        final boolean featureSelected;
        final List<String> skuNames = new ArrayList<>(ConsultationModeUnit.getBrandNames());
        if (!CollectionUtils.isEmpty(skuNames)) {
            featureSelected = skuNames.contains(getFeatureKey());
        } else {
            featureSelected = false;
        }

        final SkuSeriesAdapter seriesAdapter = new SkuSeriesAdapter(getActivity(), buildSeriesItems(skuMetadata), getSkuResourceId(SkuManager2.isPerfectSeries(skuMetadata)), featureSelected);
        final int selectedIndex = seriesAdapter.indexOfSeries(skuMetadata);
        seriesAdapter.setSelectedPosition(selectedIndex);


        // A tap on a view-type-0 cell highlights it and applies its sku with commit true and
        // updateSeries false, so the grid is not rebuilt under the tap. It then marks the series
        // as changed and hides the panel, after 100 ms when a hide animation exists.
        seriesAdapter.setOnTriggerListener(0, new HolderTypeFactory.OnTriggerListener() {
            @Override
            public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                seriesAdapter.setSelectedPosition(event.getPosition());
                selectSku(((SeriesItem) seriesAdapter.getCurrentItem()).metadata, true, false, SkuUnit.ActionCallback.NO_OP);
                seriesChanged.set(true);

                if (createHideAnimator() != null) {
                    Globals.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animateOut();
                        }
                    }, 100L);
                } else {
                    // If there's no animator, no need to delay.
                    animateOut();
                }

                return true;
            }
        });

        // The adapter is built even without a grid; it is installed and scrolled to the highlight
        // only when the grid exists.
        if (seriesGridView != null) {
            Log.debug("SkuPanel", "seriesAdapter.getItemCount(): " + seriesAdapter.getItemCount());
            seriesGridView.setAdapter(seriesAdapter);
            RecyclerViewScrollHelper.scrollToPosition(seriesGridView, selectedIndex);
        }
    }

    /**
     * Perfect series get the full-width cell layout and all others the compact one; compactLayout
     * is applied to the sizes before either is resolved.
     */
    protected int getSkuResourceId(final boolean perfectSeries) {
        final SkuResources.Sizes sizes = SkuResources.forMode(getBeautyMode()).sizes();
        sizes.setCompact(compactLayout);
        return perfectSeries ? sizes.resolveFullWidth() : sizes.resolveCompact();
    }

    protected void selectSeries(SkuMetadata metadata) {
        selectSku(metadata, true, true, SkuUnit.ActionCallback.NO_OP);
    }

    /**
     * Sets the sku id on the unit first. If the unit's metadata is then the very same object as
     * activatedSku, the method only runs the callback and skips the UI refresh. Otherwise it
     * applies the selection, optionally rebuilds the series grid, and refreshes the vendor
     * highlight, brand button, exclusive-mode visibility and watermark, in that order.
     */
    protected void selectSku(SkuMetadata activatedSku, boolean commit, boolean updateSeries, SkuUnit.ActionCallback callback) {
        skuManager.setSkuId(activatedSku.getSkuId());
        if (skuManager.getSkuMetadata() == activatedSku) {
            callback.onApply();
            return;
        }

        skuManager.applySelection(activatedSku, commit, callback);
        if (updateSeries) {
            showSeries(skuManager.getSkuMetadata());
        }

        refreshVendorMenu();
        refreshBrandViews();
        updateBrandVisibility();
        updateWatermark(activatedSku);
    }

    /**
     * Without a series id the watermark is hidden. Otherwise it is shown only when a logo path
     * exists for the series. In consultation mode the lookup uses the consultation series type and
     * brand id; otherwise it uses the general type and the stored region.
     */
    private static void updateWatermark(SkuMetadata activatedSku) {
        if (TextUtils.isEmpty(activatedSku.getSeriesId())) {
            WatermarkToolbar.State.setVisible(false);
            return;
        }

        CustomerLogoFetcher.SkuSeriesType seriesType =
                QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ? CustomerLogoFetcher.SkuSeriesType.CONSULTATION : CustomerLogoFetcher.SkuSeriesType.GENERAL;
        String region = QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ? QuickLaunchPreferenceHelper.QuickLaunchSettings2.getBrandId() : PreferenceHelper.getRegion();

        String logoPath = CustomerLogoFetcher.getSkuSeriesImagePath(seriesType, activatedSku.getSeriesId(), region);
        WatermarkToolbar.State.setVisible(!TextUtils.isEmpty(logoPath));
    }

    /**
     * Returns 0 when the menu or its adapter is missing, so callers comparing against 1 treat that
     * case as a single vendor.
     */
    int getVendorCount() {
        if (vendorMenu == null || vendorMenu.getAdapter() == null) {
            return 0;
        }
        return vendorMenu.getAdapter().getItemCount();
    }

    int getSeriesCount() {
        // Assumes both the grid and its adapter exist.
        return seriesGridView.getAdapter().getItemCount();
    }

    /**
     * Needs all of: feature available, selectable skus, consultation mode off, plus one of two
     * cases. Either there is more than one vendor and this mode's brand icon was never clicked, or
     * a video consultation offers more than one sku. Example: three vendors and the icon not yet
     * clicked gives true; after the first click, false outside video consultation.
     */
    final boolean shouldShowSeriesMenu(boolean featureAvailable) {
        return featureAvailable && skuManager.hasSelectableSkus(skuManager.getSkus()) && !QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() &&
                ((getVendorCount() > 1 && !hasShownBrandIcon()) ||
                        VideoConsultationUtility.isVideoConsultation() && skuManager.getSkus().size() > 1);
    }

    final void setSeriesMenuVisibility(boolean featureAvailable) {
        final boolean visible = shouldShowSeriesMenu(featureAvailable);
        getBrandViews().setBrandNumberVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    void setCompactLayout(boolean compactLayout) {
        this.compactLayout = compactLayout;
    }

    /**
     * Detaching and reattaching the same adapter makes the RecyclerView rebind every cell with the
     * new orientation. Grids holding any other adapter type are left alone.
     */
    public void setSeriesLayoutType(int orientation) {
        if (this.seriesGridView == null || this.seriesGridView.getAdapter() == null ||
                !(this.seriesGridView.getAdapter() instanceof SkuSeriesAdapter)) {
            return;
        }
        final SkuSeriesAdapter adapter = (SkuSeriesAdapter)this.seriesGridView.getAdapter();
        seriesGridView.setAdapter(null);

        adapter.setOrientation(orientation);
        seriesGridView.setAdapter(adapter);
    }

    public void setOrientation(int orientation) {
        setSeriesLayoutType(orientation);
    }

    public void markSeriesChanged() {
        seriesChanged.set(true);
    }

    private boolean fromTryItUrl;
    private int subTypeIndex;

    void setFromTryItUrl(boolean fromTryItUrl) {
        this.fromTryItUrl = fromTryItUrl;
    }

    boolean isFromTryItUrl() {
        return fromTryItUrl;
    }

    final View getBrandContainer() {
        return brandViews.flipper;
    }

    /** Whether the vendor menu is on screen; with includeSeries the series grid counts too. */
    boolean isShowing(boolean includeSeries) {
        // && binds tighter than ||, so a visible vendor menu alone is enough.
        return isVisible(vendorMenuContainer) || includeSeries && isVisible(seriesContainer);
    }

    private static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** 0 for a photo-edit panel, 1 for a live camera panel, 2 for a consultation panel. */
    int getPanelMode() {
        // ConsultationSkuPanel and MultiBrandSkuPanel extend LiveMakeupSkuPanel, so they are
        // tested by name before the fallback to 1.
        if (this instanceof PanelSkuPanel) {
            return 0;
        }
        return this instanceof ConsultationSkuPanel || this instanceof MultiBrandSkuPanel ? 2 : 1;
    }

    /**
     * Discards everything collected so far without sending any event.
     */
    void clear() {
        lastSkuId = "";
        skuIdCounts.clear();
        skuNameCounts.clear();
        skuNameValues.clear();
        skuIdSelections.clear();
        skuNameSelections.clear();
        skuNameValueSelections.clear();
    }

    /**
     * Only stores the id as lastSkuId; nothing is applied, so the next refresh compares the
     * current sku against this id.
     */
    void selectSkuById(String skuId) {
        lastSkuId = skuId;
    }

    /**
     * Applies and commits the sku and rebuilds the series grid, like selectSeries.
     */
    void applySkuMetadata(SkuMetadata metadata) {
        selectSku(metadata, true, true, SkuUnit.ActionCallback.NO_OP);
    }

    /**
     * Refreshes the vendor highlight, brand button and exclusive-mode visibility, the same tail as
     * selectSku but without applying anything.
     */
    void onItemPicked() {
        refreshVendorMenu();
        refreshBrandViews();
        updateBrandVisibility();
    }

    void updateItems() {
        refreshSeriesItems();
    }

    void selectSubType(int index) {
        subTypeIndex = index;
    }

    int getSubTypeIndex() {
        return subTypeIndex;
    }

    // Names SkuUnit uses for the members above.

    void setSeekBars(SeekBarUnit... seekBarItems) {
        initSeekBar(seekBarItems);
    }

    void hideItems() {
        animateOut();
    }

    void showItems() {
        animateIn();
    }

    void showSkuView() {
        animateIn();
    }

    final Activity getHost() {
        return getActivity();
    }

    void setTouchInterceptor(View.OnTouchListener listener) {
        setBrandTouchListener(listener);
    }

    /** The panel gets its unit last (SkuUnitBuilder.build): its brand button and lists are set up for it. */
    void setSkuUnit(SkuUnit unit) {
        // setSkuManager must run before initPanel, because initPanel reads the unit's skus and
        // metadata.
        setSkuManager(unit);
        initPanel();
    }

    void setSelectedSku(SkuMetadata metadata) {
        refreshSeriesSelection(metadata);
    }

    void reloadOptions() {
        refreshSeriesItems();
    }

    void refreshBrandUI() {
        refreshBrandViews();
    }

    void refreshBrandList() {
        refreshVendorMenu();
    }

    void refreshSelection() {
        refreshSeriesSelection(skuManager.getSkuMetadata());
    }

    /**
     * DEFAULT is a LogHolder, so callers without their own listener still send the analytics
     * events while the lifecycle callbacks do nothing.
     */
    public interface SkuEventListener {
        SkuEventListener DEFAULT = new LogHolder();

        void onPanelOpened();
        void onPanelClosed();
        void onPanelReset();
        void onPanelResumed();
        void onPanelPaused();
        void onEffectApplied();
        void onItemsChanged();
        void onTaskFinished();

        void logDownloadOperation();
        void logPurchase(SkuUnit.SkuItem<?> item, YMKFeatures.EventFeature feature);
        void logFreeSample(SkuUnit.SkuItem<?> item, YMKFeatures.EventFeature feature);
        void logMoreInfo(SkuUnit.SkuItem<?> item, YMKFeatures.EventFeature feature);
        void logProductReview(SkuUnit.SkuItem<?> item, YMKFeatures.EventFeature feature);
    }

    /**
     * All lifecycle callbacks are empty; only the log methods build and send feature-room
     * promotion events.
     */
    public static class LogHolder implements SkuEventListener {
        @Override
        public void onPanelOpened() {
        }

        @Override
        public void onPanelClosed() {
        }

        @Override
        public void onPanelReset() {
        }

        @Override
        public void onPanelResumed() {
        }

        @Override
        public void onPanelPaused() {
        }

        @Override
        public void onEffectApplied() {
        }

        @Override
        public void onItemsChanged() {
        }

        @Override
        public void onTaskFinished() {
        }

        @Override
        public void logDownloadOperation() {
            new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.DOWNLOAD).send();
        }

        @Override
        public void logPurchase(SkuUnit.SkuItem<?> item, YMKFeatures.EventFeature feature) {
            // When the item is purchasable and its purchase button is shown, the event carries the
            // item's sku id. Otherwise it carries the brand id from the item's purchase info. Both
            // branches attach the purchase status as parameters.
            if (item.isPurchasable() && item.isPurchaseShown()) {
                final YMKClickFeatureRoomPromotionButtonEvent.BrowserStateListener purchaseEvent = new YMKClickFeatureRoomPromotionButtonEvent.BrowserStateListener(
                        item.getBrand(), item.getSkuId(), "purchase");
                purchaseEvent.setParams(SkuEventHelper.toSkuEventParams(item.getPurchaseStatus())).build().setFeature(feature).send();
            } else {
                final SkuMetadata.BrandInfo brandInfo = item.getPurchaseInfo();
                final YMKClickFeatureRoomPromotionButtonEvent.BrowserStateListener defaultPurchaseEvent = new YMKClickFeatureRoomPromotionButtonEvent.BrowserStateListener(
                        item.getBrand(), brandInfo.getBrandId(), "purchase");

                defaultPurchaseEvent.setParams(SkuEventHelper.toSkuEventParams(item.getPurchaseStatus())).build().setFeature(feature).send();
            }
        }

        @Override
        public void logFreeSample(SkuUnit.SkuItem<?> item, YMKFeatures.EventFeature feature) {
            // The item's purchase info must not be null here, because its brand id is read without
            // a check; logMoreInfo and logProductReview depend on the same thing.
            final SkuMetadata.BrandInfo brandInfo = item.getPurchaseInfo();
            final YMKClickFeatureRoomPromotionButtonEvent.BrowserStateListener freeSampleEvent = new YMKClickFeatureRoomPromotionButtonEvent.BrowserStateListener(
                    item.getBrand(), brandInfo.getBrandId(), "free_sample");

            freeSampleEvent.setParams(SkuEventHelper.toSkuEventParams(item.getFreeSampleStatus())).build().setFeature(feature).send();
        }

        @Override
        public void logMoreInfo(SkuUnit.SkuItem<?> item, YMKFeatures.EventFeature feature) {
            final SkuMetadata.BrandInfo brandInfo = item.getPurchaseInfo();
            final YMKClickFeatureRoomPromotionButtonEvent.BrowserStateListener moreInfoEvent = new YMKClickFeatureRoomPromotionButtonEvent.BrowserStateListener(
                    item.getBrand(), brandInfo.getBrandId(), "more_info");

            moreInfoEvent.setParams(SkuEventHelper.toSkuEventParams(item.getMoreInfoStatus())).build().setFeature(feature).send();
        }

        @Override
        public void logProductReview(SkuUnit.SkuItem<?> item, YMKFeatures.EventFeature feature) {
            final SkuMetadata.BrandInfo brandInfo = item.getPurchaseInfo();
            final YMKClickFeatureRoomPromotionButtonEvent.BrowserStateListener defaultReviewEvent = new YMKClickFeatureRoomPromotionButtonEvent.BrowserStateListener(
                    item.getBrand(),brandInfo.getBrandId(), "product_review");

            // Unlike the other log methods, this one sends no status parameters and only sets the
            // review flag.
            defaultReviewEvent.setReviewFlag(true).build().setFeature(feature).send();
        }
    }

    /**
     * Holds the view through a WeakReference, so a queued pulse does not keep a detached view
     * reachable. Each pulse is posted 100 ms after it is scheduled.
     */
    public static final class PulseAnimator {
        private final WeakReference<View> viewRef;
        private final ActivityUtils.PermissionResult visibilityCheck;

        public PulseAnimator(View animatedView, ActivityUtils.PermissionResult visibilityCheck) {
            this.viewRef = new WeakReference<>(animatedView);
            this.visibilityCheck = visibilityCheck;
        }

        public void startPulse() {
            startPulses(1);
        }

        /**
         * Example: startPulses(2) plays one pulse, which on finishing reschedules a second; after
         * that no more are scheduled.
         */
        public void startPulses(int times) {
            scheduleAnimation(times);
        }

        /**
         * Overwrites the remaining count. Nothing is posted when the visibility check fails or the
         * view has been collected, and the chain then ends.
         */
        private void scheduleAnimation(int times) {
            this.pendingPulses = times;
            View view = this.viewRef.get();
            if (this.visibilityCheck.pass() && view != null) {
                view.postDelayed(this.pulseRunnable, 100L);
            }
        }

        private int pendingPulses;
        /**
         * Builds and starts one pulse. When it ends, the remaining count drops by one and the next
         * pulse is scheduled while any remain. A null animator, meaning the view is gone, stops
         * the chain.
         */
        private final Runnable pulseRunnable = new Runnable() {
            @Override
            public void run() {
                Animator animator = PulseAnimator.this.createPulseAnimator();
                if (animator == null) {
                    return;
                }

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        PulseAnimator.this.pendingPulses--;
                        if (PulseAnimator.this.pendingPulses > 0) {
                            PulseAnimator.this.scheduleAnimation(PulseAnimator.this.pendingPulses);
                        }
                    }
                });
            }
        };

        /**
         * Pivots at the view's centre. The first animator runs 720 ms: alpha eases from 0.8 to
         * 0.7, the view sweeps from minus half to plus half its size on both axes, and the scale
         * rises from 0 to 3 and back to 0. The second has no property values, so it only adds 600
         * ms before the set ends. The set is started here, before the caller adds its end
         * listener.
         */
        private Animator createPulseAnimator() {
            View view = this.viewRef.get();
            if (view == null) {
                return null;
            }
            float ptX = (float)view.getWidth() / 2.0F;
            float ptY = (float)view.getHeight() / 2.0F;
            view.setPivotX(ptX);
            view.setPivotY(ptY);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playSequentially(new Animator[]{
                    ObjectAnimator.ofPropertyValuesHolder(view,
                            PropertyValuesHolder.ofFloat("Alpha", 0.8F, 0.75F, 0.7F),
                            PropertyValuesHolder.ofFloat("TranslationX", -ptX, ptX),
                            PropertyValuesHolder.ofFloat("TranslationY", -ptY, ptY),
                            PropertyValuesHolder.ofFloat("ScaleX", 0.0F, 3.0F, 0.0F),
                            PropertyValuesHolder.ofFloat("ScaleY", 0.0F, 3.0F, 0.0F)).setDuration(720L),
                    ObjectAnimator.ofPropertyValuesHolder(view).setDuration(600L)});
            animatorSet.start();
            return animatorSet;
        }
    }

    /**
     * Each constant picks a ViewFlipper child by index, so indices 0, 1 and 2 must follow the
     * child order in the layout. Only NORMAL binds text and an image; MORE and CUSTOM leave both
     * untouched.
     */
    enum BrandUI {
        NORMAL {
            private final ImageLoaderBase.ImageLoadListener CROP_BRAND_IMAGE = new ImageLoaderBase.CropImageListener(9);

            @Override
            void showFlipperChild(ViewFlipper flipper) {
                flipper.setDisplayedChild(0);
            }

            @Override
            void applyText(TextView textView, String text, boolean consultationMode) {
                // Size and line count change only when the consultation-mode setting is on,
                // depending on whether the current feature is among the consultation brands. An
                // empty text still hides the view.
                if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                    if (consultationMode) {
                        // Pixels, because getDimension already returns pixels.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimension(R.dimen.t6dp));
                        textView.setLines(2);
                    } else {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimension(R.dimen.t9dp));
                        textView.setLines(1);
                    }
                }
                textView.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
                textView.setText(text);
            }

            @Override
            void loadImage(ActivityImageLoader imageLoader, ImageView imageView, String url) {
                // Shows the target view after starting the load, so the view is visible while the
                // image is still loading.
                imageLoader.displayWithListener(url, imageView, CROP_BRAND_IMAGE);
                imageView.setVisibility(View.VISIBLE);
            }
        },
        MORE {
            @Override
            void showFlipperChild(ViewFlipper flipper) {
                flipper.setDisplayedChild(1);
            }

            @Override
            void applyText(TextView textView, String text, boolean consultationMode) {}

            @Override
            void loadImage(ActivityImageLoader imageLoader, ImageView imageView, String url) {}
        },
        CUSTOM {
            @Override
            void showFlipperChild(ViewFlipper flipper) {
                flipper.setDisplayedChild(2);
            }

            @Override
            void applyText(TextView textView, String text, boolean consultationMode) {}

            @Override
            void loadImage(ActivityImageLoader imageLoader, ImageView imageView, String url) {}
        };

        abstract void applyText(TextView textView, String text, boolean consultationMode);

        abstract void showFlipperChild(ViewFlipper flipper);

        abstract void loadImage(ActivityImageLoader imageLoader, ImageView imageView, String url);
    }

    /**
     * Consultation variant with no vendor menu: a single series grid of all of the unit's skus.
     * The brand button is drawn as activated and disabled, and initPanel opens the panel straight
     * away.
     */
    static class ConsultationSkuPanel extends LiveMakeupSkuPanel {
        ConsultationSkuPanel(OneBrandBasePanel livePanel) {
            super(livePanel);

            brandViews.flipper.setActivated(true);
            brandViews.flipper.setEnabled(false);
        }

        @Override
        ItemSubType getItemSubType() {
            return (livePanel instanceof OneBrandBasePanel) ? ((OneBrandBasePanel) livePanel).getSubType() : null;
        }

        @Override
        void onPanelClick(View panelView) {
            animateIn();
        }

        @Override
        void onShow() {
            // Moves accessibility focus to the first series cell when the panel opens.
            applyVisibility(View.VISIBLE);
            CameraButtonsHelper.requestAccessibilityFocus(seriesGridView.getChildAt(0));
        }

        @Override
        void onHide() {
            // Focus goes to the back button only when a series was picked during this opening, and
            // that consumes the flag.
            applyVisibility(View.INVISIBLE);

            if (seriesChanged.getAndSet(false)) {
                CameraButtonsHelper.focusOnBackButton(getActivity(), R.id.onebrand_back_button);
            }
        }

        @Override
        protected void initPanel() {
            setupClickListeners();
            showSeries(skuManager.getSkuMetadata());
            refreshBrandViews();
            updateBrandVisibility();
            animateIn();
        }

        @Override
        public void animateIn() {
            super.animateIn();

            OneBrandBasePanel.hideCameraOverlays(getActivity());
        }

        @Override
        public void animateOut() {
            super.animateOut();

            OneBrandBasePanel.hideExtraOverlays(getActivity());
        }

        @Override
        protected int getSkuResourceId(final boolean perfectSeries) {
            // The cell layout depends only on whether consultation mode is active; the
            // perfect-series argument is ignored.
            return SkuResources.forMode(getBeautyMode()).sizes().resolveCompactFor(ConsultationModeUnit.isConsultationMode());
        }

        @Override
        protected void applyVisibility(int visibility) {
            setSeriesVisibility(visibility);
        }

        @Override
        List<SkuPanel.SeriesItem> buildSeriesItems(final SkuMetadata skuMetadata) {
            List<SeriesItem> itemList = new ArrayList<>();

            for (SkuMetadata metadata : skuManager.getSkus()) {
                itemList.add(new SkuPanel.SeriesItem(metadata, SkuManager2.getInstance().getBrandTitle(metadata.getSkuId(), SkuUnit.getSkuIdOrNull(metadata.getSkuId())),
                        skuManager.getSkuLogoUrl(metadata), SkuManager2.getInstance().isBrandSelectable(metadata.getSkuId(), SkuUnit.getSkuIdOrNull(metadata.getSkuId()))));
            }

            return itemList;
        }

        @Override
        void refreshBrandViews() {
            // The button shows the series icon and sku title and never uses the thumbnail view. It
            // is hidden entirely for the eye-shadow and eye-lash feature modes.
            getBrandViews().bindBrand(skuManager.getBrandUI(), skuManager.getSeriesIconUrl(), skuManager.getSkuTitle(skuManager.getSkuMetadata()), false);
            getBrandViews().setBrandIndicatorVisibility(View.GONE);
            getBrandViews().setFlipperVisibility(skuManager.getFeatureMode() != SkuBeautyMode.FeatureMode.EYE_SHADOW &&
                    skuManager.getFeatureMode() != SkuBeautyMode.FeatureMode.EYE_LASHES ? View.VISIBLE : View.GONE);
            getBrandViews().startShimmer();

            // Consultation mode takes the accessibility style, luxury skus with the consultation
            // setting take white text and the luxury style, and all others return to the colours
            // captured when the views were built.
            if (ConsultationModeUnit.isConsultationMode()) {
                getBrandViews().applyAccessibilityStyle();
            } else if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && SkuUnit.isLuxurySku(skuManager.getSkuMetadata())) {
                getBrandViews().highlightText();
                getBrandViews().applyLuxuryStyle();
            } else {
                getBrandViews().resetTextColor();
                getBrandViews().restoreBackground();
            }
        }

        @Override
        void onRefreshOptions() {}

        @Override
        void logUsage() {}
    }

    /**
     * Consultation variant with a horizontal, paged vendor grid, a dot page indicator and a 200 ms
     * slide of the menu container. While it is open, the camera button containers are hidden from
     * accessibility, and they are restored when it closes.
     */
    static class MultiBrandSkuPanel extends LiveMakeupSkuPanel {
        private final MultiBrandBasePanel multiBrandPanel;
        private final CameraButtonsHelper cameraButtons;

        MultiBrandSkuPanel(MultiBrandBasePanel multiBrandPanel) {
            super(multiBrandPanel);
            this.multiBrandPanel = multiBrandPanel;

            brandViews.flipper.setActivated(true);
            brandViews.flipper.setEnabled(false);
            // The four camera containers whose accessibility importance animateIn and animateOut
            // switch.
            cameraButtons = CameraButtonsHelper.of(getActivity(), Integer.valueOf(R.id.liveCameraCategoryContainer),
                    Integer.valueOf(R.id.cameraMediaButtonContainer), Integer.valueOf(R.id.cameraBottomBarContainer),
                    Integer.valueOf(R.id.consultationCameraButtonContainer));
        }

        @Override
        void onPanelClick(View panelView) {
            logBrandIconClick();
            animateIn();
        }

        @Override
        ItemSubType getItemSubType() {
            return (livePanel instanceof MultiBrandBasePanel) ? ((MultiBrandBasePanel) livePanel).getCurrentSubType() : null;
        }

        @Override
        void onShow() {
            applyVisibility(View.VISIBLE);
            // Overrides the vendor visibility just set by applyVisibility. The menu is GONE with
            // at most one vendor style unless multi-brand vendors are flagged as shown. It then
            // scrolls to the page holding the selected vendor.
            setVendorVisibility(skuManager.getVendorStyles().size() <= 1 && !ConsultationModeUnit.isMultiBrandVendorsShown() ? View.GONE : View.VISIBLE);
            setCloseAndMaskEnabled(!brandLocked);
            showVendorPage(SkuVendorAdapter.Live.pageOf(((HolderTypeFactory) vendorMenu.getAdapter()).getSelectedPosition()));
        }

        @Override
        void onHide() {
            applyVisibility(View.INVISIBLE);
            // Usage is logged only when the sku changed since the last hide; lastSkuId is updated
            // right after.
            if (!lastSkuId.equalsIgnoreCase(skuManager.getSkuMetadata().getSkuId())) {
                logUsage();
            }
            updateLastSkuId();
            // After a series pick, focus moves to the back button; otherwise the camera
            // controller, if any, is told the brand panel closed.
            if (seriesChanged.getAndSet(false)) {
                CameraButtonsHelper.focusOnBackButton(getActivity(), R.id.onebrand_back_button);
            } else {
                BaseCameraCtrl cameraCtrl = livePanel.getCameraCtrl();
                if (cameraCtrl != null) {
                    cameraCtrl.onBrandPanelClosed();
                }
            }
        }

        @Override
        protected void initPanel() {
            setupClickListeners();
            // The vendor adapter must exist before showSeries, because buildSeriesItems reads its
            // first row when the sku has the default vendor key.
            rebuildVendorMenuState();
            showSeries(skuManager.getSkuMetadata());
            refreshBrandViews();
            updateBrandVisibility();
            animateIn();
        }

        @Override
        public void animateIn() {
            super.animateIn();
            // Hides the camera containers and their descendants from accessibility, so screen
            // readers stay inside the open panel; animateOut sets them back to
            // IMPORTANT_FOR_ACCESSIBILITY_YES.
            cameraButtons.apply(new CameraButtonsHelper.ViewAction[]{view -> hideFromAccessibility(view)});
            MultiBrandBasePanel.onSkuPanelShown(getActivity());
        }

        private static void hideFromAccessibility(View view) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }

        @Override
        public void animateOut() {
            super.animateOut();
            cameraButtons.apply(new CameraButtonsHelper.ViewAction[]{view -> restoreAccessibility(view)});
            multiBrandPanel.onSkuPanelHidden(getActivity());
        }

        private static void restoreAccessibility(View view) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        List<SkuPanel.SeriesItem> buildSeriesItems(final SkuMetadata skuMetadata) {
            List<SeriesItem> itemList = new ArrayList<>();
            final String seriesId;
            if (!SkuStyle.DEFAULT.getCode().equals(skuMetadata.getVendorKey())) {
                seriesId = skuMetadata.getSeriesId();
            } else {
                seriesId = ((SkuVendorAdapter) vendorMenu.getAdapter()).getVendorItem(0).getStyle().getSeriesId();
            }
            final String vendorId;
            if (!SkuStyle.DEFAULT.getCode().equals(skuMetadata.getVendorKey())) {
                vendorId = skuMetadata.getVendorId();
            } else {
                vendorId = String.valueOf(((SkuVendorAdapter) vendorMenu.getAdapter()).getItem(0).getVendor().getId());
            }

            for (SkuMetadata metadata : skuManager.getSkus()) {
                if (!TextUtils.isEmpty(seriesId) && metadata.getSeriesId().equals(seriesId)) {
                    itemList.add(new SeriesItem(metadata, skuManager.getSkuTitle(metadata), skuManager.getSkuLogoUrl(metadata), SkuUnit.isSelectable(metadata)));
                }
            }
            if (!CollectionUtils.isEmpty(itemList)) {
                return itemList;
            }

            // Without a series id, match the skus by vendor id instead.
            for (SkuMetadata metadata : skuManager.getSkus()) {
                // Matches only when the series id is empty and the vendor id is neither empty nor
                // "0". Example: series id "" and vendor id "12" collect every sku whose vendor id
                // is "12".
                if (TextUtils.isEmpty(seriesId) && !TextUtils.isEmpty(vendorId) && !"0".equals(vendorId) && vendorId.equals(metadata.getVendorId())) {
                    itemList.add(new SeriesItem(metadata, skuManager.getSkuTitle(metadata), skuManager.getSkuLogoUrl(metadata), SkuUnit.isSelectable(metadata)));
                }
            }
            return itemList;
        }

        @Override
        protected AnimatorSet createShowAnimator() {
            // Slides the menu container up from its own height to 0 in 200 ms, then gives
            // accessibility focus to the first vendor cell. The height is read when the animator
            // is created, so an unmeasured container does not move.
            AnimatorSet animatorSet = new AnimatorSet().setDuration(200L);
            animatorSet.playTogether(ObjectAnimator.ofPropertyValuesHolder(menuContainer,
                    PropertyValuesHolder.ofFloat("TranslationY", menuContainer.getHeight(), 0.0F)));
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    CameraButtonsHelper.requestAccessibilityFocus(vendorMenu.getChildAt(0));
                }
            });
            return animatorSet;
        }

        @Override
        protected AnimatorSet createHideAnimator() {
            // The reverse slide, from 0 down to the container's height; animateOut runs onHide
            // when it ends.
            AnimatorSet animatorSet = new AnimatorSet().setDuration(200L);
            animatorSet.playTogether(ObjectAnimator.ofPropertyValuesHolder(menuContainer,
                    PropertyValuesHolder.ofFloat("TranslationY", 0.0F, menuContainer.getHeight())));
            return animatorSet;
        }

        @Override
        protected int getSkuResourceId(final boolean perfectSeries) {
            // Full-width cells chosen only by consultation mode; the perfect-series argument is
            // ignored.
            return SkuResources.forMode(getBeautyMode()).sizes().resolveFullWidthFor(ConsultationModeUnit.isConsultationMode());
        }

        @Override
        void refreshBrandViews() {
            // An empty series name falls back to the sku title, except in eye-shadow mode, where
            // the empty name is kept.
            String seriesName = TextUtils.isEmpty(skuManager.getSeriesName()) && skuManager.beautyMode != BeautyMode.EYE_SHADOW
                    ? skuManager.getSkuTitle(skuManager.getSkuMetadata()) : skuManager.getSeriesName();
            getBrandViews().bindBrand(skuManager.getBrandUI(), skuManager.getSeriesIconUrl(), seriesName, false);
            getBrandViews().setBrandNumberVisibility(View.GONE);
            getBrandViews().setBrandIndicatorVisibility(View.GONE);
            getBrandViews().startShimmer();

            if (ConsultationModeUnit.isConsultationMode()) {
                getBrandViews().applyAccessibilityStyle();
            } else if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && SkuUnit.isLuxurySku(skuManager.getSkuMetadata())) {
                getBrandViews().highlightText();
                getBrandViews().applyLuxuryStyle();
            } else {
                getBrandViews().resetTextColor();
                getBrandViews().restoreBackground();
            }
        }

        @Override
        protected void attachScrollListener() {
            super.attachScrollListener();
            vendorMenu.setOnTouchListener(new View.OnTouchListener() {
                final GestureDetector gestureDetector = new GestureDetector(getActivity(),
                        new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        // Example with menu width 1000 and the page start at left -300. A left
                        // fling gives 700, which puts the next page start at 0. A right fling
                        // gives -1300, which is below -1000 and becomes -300, so the current page
                        // start returns to 0.
                        View pageStart = findPageStartView();
                        int offset;
                        if (velocityX < 0.0F) {
                            offset = pageStart.getLeft() + vendorMenu.getWidth();
                        } else {
                            offset = pageStart.getLeft() - vendorMenu.getWidth();
                        }
                        if (offset > vendorMenu.getWidth()) {
                            offset -= vendorMenu.getWidth();
                        }
                        int scrollX = offset < -vendorMenu.getWidth() ? offset + vendorMenu.getWidth() : offset;
                        vendorMenu.smoothScrollBy(scrollX, 0);
                        return true;
                    }
                });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // SimpleOnGestureListener returns false for gestures other than fling, so
                    // ordinary drags still reach the RecyclerView; only a recognised fling is
                    // consumed.
                    return gestureDetector.onTouchEvent(event);
                }
            });
            vendorMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        View pageStart = findPageStartView();
                        // Snap to the page start when the scroll stops between pages.
                        if (pageStart.getLeft() != 0 && pageStart.getLeft() != 2) {
                            vendorMenu.smoothScrollBy(pageStart.getLeft(), 0);
                        } else {
                            // The indicator is updated only once the menu rests on a page start;
                            // after a snap scroll, the next idle state updates it.
                            vendorIndicator.setIndex(getCurrentPage());
                        }
                    }
                }
            });
        }

        @Override
        void rebuildVendorMenuState() {
            vendorMenuHelper = new RecyclerVisibilityTracker(vendorMenu);
            final SkuVendorAdapter.Live vendorAdapter = new SkuVendorAdapter.Live(getActivity(), getSortedVendorStyles());
            vendorMenu.setLayoutManager(new GridLayoutManager(getActivity(), vendorAdapter.getSpanCount(), GridLayoutManager.HORIZONTAL, false));
            vendorMenu.setAdapter(vendorAdapter);
            attachScrollListener();
            refreshVendorMenu();
            Resources resources = vendorIndicator.getResources();
            float dotSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0F, resources.getDisplayMetrics());
            vendorIndicator.setNormalDot(resources.getDrawable(R.drawable.shape_indicator_dot_n_vendor_menu), dotSize, dotSize, 0);
            vendorIndicator.setSelectedDot(resources.getDrawable(R.drawable.shape_indicator_dot_p_vendor_menu), dotSize, dotSize, 0);
            vendorIndicator.setSpacing(dotSize * 2.0F, 0);
            vendorIndicator.setCount(Math.max(vendorAdapter.getPageCount(), 1));
            vendorIndicator.setVisibility(vendorAdapter.getPageCount() <= 1 ? View.GONE : View.VISIBLE);
            // A vendor tap highlights the row, counts it, re-enables close and mask, and picks the
            // first unit sku whose vendor key equals the style code. If none matches, it logs and
            // consumes the tap without changing anything. Otherwise it rebuilds the series grid,
            // applies the sku and commits it.
            vendorAdapter.setOnTriggerListener(SkuVendorAdapter.Live.ViewType.VENDOR.ordinal(), new HolderTypeFactory.OnTriggerListener() {
                @Override
                public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                    vendorAdapter.setSelectedPosition(event.getPosition());
                    final SkuStyle style = vendorAdapter.getItem(vendorAdapter.getSelectedPosition()).getVendor();
                    recordFeatureSelection(style);
                    setCloseAndMaskEnabled(true);

                    SkuMetadata activatedSku = null;
                    for (SkuMetadata metadata : skuManager.getSkus()) {
                        if (metadata.getVendorKey().equals(style.getCode())) {
                            activatedSku = metadata;
                            break;
                        }
                    }

                    if (activatedSku == null) {
                        Log.error("SkuPanel", "activatedSku == null, vendor is " + style.getCode(), new Throwable());
                        return true;
                    }

                    if (seriesGridView != null) {
                        showSeries(activatedSku);
                    }
                    selectSeries(activatedSku);
                    skuManager.commitSku(activatedSku);
                    return true;
                }
            });
        }

        /**
         * The order comes from the current brand's vendor ids, or else from the ids of its vendor
         * infos, or else an empty list. Styles are sorted by position in it, and unknown styles
         * get -1 and come first. Example: ids [7, 3] and styles 3, 9, 7 sort to 9, 7, 3. The list
         * from the unit is sorted in place.
         */
        List<SkuStyle> getSortedVendorStyles() {
            final List<Long> brandVendorIds = ConsultationModeUnit.getCurrentBrand().getVendorIds();
            final List<VendorInfo> vendors = ConsultationModeUnit.getCurrentBrand().getVendors();
            final List<Long> vendorIds = !CollectionUtils.isEmpty(brandVendorIds) ? brandVendorIds
                    : !CollectionUtils.isEmpty(vendors) ? Lists.transform(vendors, vendor -> toId(vendor)) : Collections.<Long>emptyList();
            List<SkuStyle> styles = skuManager.getVendorStyles();
            Collections.sort(styles, new Comparator<SkuStyle>() {
                @Override
                public int compare(SkuStyle first, SkuStyle second) {
                    return indexOf(first) - indexOf(second);
                }

                int indexOf(SkuStyle style) {
                    for (int i = 0; i < vendorIds.size(); i++) {
                        if (style.getId() == vendorIds.get(i).longValue()) {
                            return i;
                        }
                    }
                    return -1;
                }
            });
            return styles;
        }

        private static Long toId(VendorInfo vendor) {
            return Checks.checkNotNull(vendor).id;
        }

        /**
         * Returns the first attached child whose adapter position starts a page, or null when none
         * is attached; findPageStartIndex returns that child's index, or -1.
         */
        View findPageStartView() {
            LinearLayoutManager layoutManager = (LinearLayoutManager) vendorMenu.getLayoutManager();
            for (int i = 0; i < layoutManager.getChildCount(); i++) {
                View child = layoutManager.getChildAt(i);
                if (SkuVendorAdapter.Live.isPageStart(layoutManager.getPosition(child))) {
                    return child;
                }
            }
            return null;
        }

        int findPageStartIndex() {
            LinearLayoutManager layoutManager = (LinearLayoutManager) vendorMenu.getLayoutManager();
            for (int i = 0; i < layoutManager.getChildCount(); i++) {
                if (SkuVendorAdapter.Live.isPageStart(layoutManager.getPosition(layoutManager.getChildAt(i)))) {
                    return i;
                }
            }
            return -1;
        }

        int getCurrentPage() {
            // Converts the first attached page-start child to its page; with no attached children
            // it passes -1 to pageOf.
            return SkuVendorAdapter.Live.pageOf(vendorMenu.getChildCount() > 0 ? vendorMenu.getChildAdapterPosition(vendorMenu.getChildAt(findPageStartIndex())) : -1);
        }

        /**
         * Reads the current page before posting, then scrolls by the page difference times the
         * menu width. Example: page 2 from page 0 with width 1000 scrolls 2000 px.
         */
        void showVendorPage(final int page) {
            final int currentPage = getCurrentPage();
            vendorIndicator.setIndex(page);
            vendorMenu.post(new Runnable() {
                @Override
                public void run() {
                    vendorMenu.smoothScrollBy((page - currentPage) * vendorMenu.getWidth(), 0);
                }
            });
        }
    }

    /**
     * Photo-editing variant with a vertical vendor list. It starts hidden and opens from the brand
     * button, which carries a vendor-count badge and a try-more hint.
     */
    static class PanelSkuPanel extends SkuPanel {
        final EditingSessionPanel editingPanel;

        PanelSkuPanel(EditingSessionPanel editingPanel, View panelView) {
            super(editingPanel, panelView);
            this.editingPanel = editingPanel;
        }

        @Override
        BeautyMode getBeautyMode() {
            return editingPanel.getBeautyMode();
        }

        @Override
        ItemSubType getItemSubType() {
            return editingPanel.getItemSubType();
        }

        @Override
        public void onPanelClick(View v) {
            logFeatureRoomShow();
            markBrandIconShown();
            setSeriesMenuVisibility(false);
            updateSeriesVisibility(false);
            animateIn();
        }

        @Override
        public void onShow() {
            applyVisibility(View.VISIBLE);
            // Rebinds every vendor row before scrolling to the highlighted one; -1 means no row is
            // highlighted.
            HolderTypeFactory adapter = (HolderTypeFactory) vendorMenu.getAdapter();
            adapter.notifyDataSetChanged();
            if (adapter.getSelectedPosition() != -1) {
                vendorMenu.smoothScrollToPosition(adapter.getSelectedPosition());
            }
        }

        @Override
        public void onHide() {
            applyVisibility(View.INVISIBLE);
            // Recomputes the count badge, treating the feature as available only outside exclusive
            // mode.
            setSeriesMenuVisibility(!ExclusiveModeUnit.isActive());
        }

        @Override
        protected void initPanel() {
            setupClickListeners();
            rebuildVendorMenuState();
            showSeries(skuManager.getSkuMetadata());
            refreshBrandViews();
            updateBrandVisibility();
            // Ends with animateOut, so the panel starts hidden and onHide sets the initial badge
            // state.
            animateOut();
        }

        @Override
        public SkuEventListener getEventListener() {
            return editingPanel.getSkuEventListener();
        }

        @Override
        void onRefreshOptions() {
            logBrandIconEvents();
            logBrandListEvents();
        }

        @Override
        void refreshBrandViews() {
            super.refreshBrandViews();
            // Sets the badge text to the vendor count. On a change of sku it re-evaluates the hint
            // and logs usage. It then records the id and clears brandLocked.
            getBrandViews().setBrandNumber(String.valueOf(getVendorCount()));
            setSeriesMenuVisibility(true);
            updateVendorBrandVisibility();
            if (!lastSkuId.equalsIgnoreCase(skuManager.getSkuMetadata().getSkuId())) {
                updateSeriesVisibility(skuManager.isTryMoreEnabled());
                logUsage();
            }
            updateLastSkuId();
            setBrandLocked(false);
        }

        @Override
        protected void incrementSessionCount() {
            if (skuManager.isSubTypeAvailable(ItemSubType.EYELASHES)) {
                return;
            }

            super.incrementSessionCount();
        }

        /**
         * Each call installs a new tracker, layout manager and adapter, and adds one more scroll
         * listener; the three row types share a single tap handler.
         */
        void rebuildVendorMenuState() {
            if (vendorMenu == null) {
                return;
            }

            vendorMenuHelper = new RecyclerVisibilityTracker(vendorMenu);
            SkuVendorAdapter.Edit vendorAdapter = new SkuVendorAdapter.Edit(getActivity(), skuManager.getVendors());

            vendorMenu.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            vendorMenu.setAdapter(vendorAdapter);
            refreshVendorMenu();
            registerVendorTriggers(vendorAdapter);
            attachScrollListener();
        }

        private void registerVendorTriggers(final SkuVendorAdapter vendorAdapter) {
            vendorAdapter.setOnTriggerListener(SkuVendorAdapter.Edit.ViewType.PERFECT.ordinal(), new HolderTypeFactory.OnTriggerListener() {
                @Override
                public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                    onVendorTrigger(vendorAdapter, event);
                    return true;
                }
            });
            vendorAdapter.setOnTriggerListener(SkuVendorAdapter.Edit.ViewType.LUXURY.ordinal(), new HolderTypeFactory.OnTriggerListener() {
                @Override
                public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                    onVendorTrigger(vendorAdapter, event);
                    return true;
                }
            });
            vendorAdapter.setOnTriggerListener(SkuVendorAdapter.Edit.ViewType.VENDOR.ordinal(), new HolderTypeFactory.OnTriggerListener() {
                @Override
                public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                    onVendorTrigger(vendorAdapter, event);
                    return true;
                }
            });
        }

        /**
         * The default style looks only at PERFECT_METADATA, and any other style looks at the
         * unit's skus. If nothing matches, it logs and falls back to PERFECT_METADATA. The default
         * style clears the selection. Another style is applied and closes the panel only when
         * there is no series grid; otherwise the user picks within the rebuilt grid. The sku is
         * committed in every case.
         */
        private void onVendorTrigger(SkuVendorAdapter vendorAdapter, HolderTypeFactory.TriggerEvent event) {
            vendorAdapter.setSelectedPosition(event.getPosition());

            final SkuStyle style = vendorAdapter.getCurrentItem().getStyle();
            recordFeatureSelection(style);

            SkuMetadata activatedSku = null;
            final Collection<SkuMetadata> vendorSkuList = (style == SkuStyle.DEFAULT)
                    ? Collections.singletonList(SkuManager2.PERFECT_METADATA)
                    : skuManager.getSkus();

            for (SkuMetadata metadata : vendorSkuList) {
                if (metadata.getVendorKey().equals(style.getCode())) {
                    activatedSku = metadata;
                    break;
                }
            }

            if (activatedSku == null) {
                Log.error("SkuPanel", "activatedSku == null, vendor is " + style.getCode() + ", skus.size(): " + vendorSkuList.size(), new Throwable());
                activatedSku = SkuManager2.PERFECT_METADATA;
            }

            if (seriesGridView != null) {
                showSeries(activatedSku);
            }

            if (style == SkuStyle.DEFAULT) {
                skuManager.clearSelection();
            } else if (seriesGridView == null) {
                selectSeries(activatedSku);
                animateOut();
            }

            skuManager.commitSku(activatedSku);
        }

        protected void markBrandIconShown() {
            // The global key gates the try-more hint, and the per-mode key gates the series-menu
            // badge through hasShownBrandIcon.
            PreferenceHelper.putBoolean("IS_BRAND_ICON_CLICK", true);
            PreferenceHelper.putBoolean(brandIconKey(getBeautyMode()), true);
        }

        private static String brandIconKey(final BeautyMode mode) {
            return "IS_BRAND_ICON_CLICK_" + mode;
        }

        private static boolean shouldShowBrandIconHint() {
            return !PreferenceHelper.getBoolean("IS_BRAND_ICON_CLICK", false);
        }

        @Override
        boolean hasShownBrandIcon() {
            return PreferenceHelper.getBoolean(brandIconKey(getBeautyMode()), false);
        }

        @Override
        void onFeatureChanged(String featureKey) {
            if (!CollectionUtils.isEmpty(skuNameSelections) && !CollectionUtils.isEmpty(skuNameValueSelections)) {
                FeatureRoomBrandProductEvent.FeatureRoomBrandProductBuilder builder = new FeatureRoomBrandProductEvent.FeatureRoomBrandProductBuilder(getEventFeature())
                        .withCounts(skuNameSelections, skuNameValueSelections);
                switch (featureKey) {
                    case "SKU_SET_SKU_ID":
                        builder.forSkuSet().send();
                        break;
                    case "Perfect":
                        break;
                    default:
                        builder.forVendor(featureKey).send();
                        break;
                }
            }
        }

        void updateSeriesVisibility(boolean featureAvailable) {
            // The hint shows only when the feature is available, there are selectable skus, the
            // global icon key is unset, sessionCount is 1, 5 or 10, the brand is not locked and
            // the consultation setting is off. Otherwise it is hidden and its animation is
            // cleared.
            final boolean showHint = featureAvailable && skuManager.hasSelectableSkus(skuManager.getSkus()) && shouldShowBrandIconHint() &&
                    AUTO_SHOW_COUNTS.contains(sessionCount) && !brandLocked && !QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled();
            getBrandViews().setTryMoreVisibility(showHint ? View.VISIBLE : View.INVISIBLE);
        }

        void updateVendorBrandVisibility() {
            getBrandViews().setBrandIndicatorVisibility((getVendorCount() > 1) ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        void logUsage() {
            // The show event needs the brand button on screen and at least one sku.
            if (getBrandViews().isFlipperShown() && !skuManager.getSkus().isEmpty()) {
                new FeatureRoomBrandShowEvent(skuManager.getSkuMetadata().getSkuId(), getEventFeature()).send();
            }

            // Of the banners the unit picks from the landing map, only the first non-null one
            // whose sku GUID equals the current sku id sends a click event.
            final Map<String, List<AdUnitBanners.Banner>> banners = BannerPreferences.getDefaultLandingBrandMap();
            if (banners != null) {
                final List<AdUnitBanners.Banner> skuBanners = skuManager.getBannersFor(banners);
                if (CollectionUtils.isEmpty(skuBanners)) {
                    return;
                }

                for (final AdUnitBanners.Banner banner : skuBanners) {
                    if (banner != null && banner.getSkuGuid().equals(skuManager.getSkuMetadata().getSkuId())) {
                        new BannerClickEvent(banner.getAdUnitItemId(), "featureroom").send();
                        break;
                    }
                }
            }
        }

        private void logBrandListEvents() {
            // Sends only when some map holds entries, but clears all three either way.
            if (!skuIdCounts.isEmpty() || !skuNameCounts.isEmpty() || !skuNameValues.isEmpty()) {
                new FeatureRoomBrandSummaryEvent(skuIdCounts, skuNameCounts, skuNameValues, getEventFeature()).send();
            }

            skuIdCounts.clear();
            skuNameCounts.clear();
            skuNameValues.clear();
        }

        private void logBrandIconEvents() {
            if (!skuIdSelections.isEmpty() || !skuNameSelections.isEmpty() || !skuNameValueSelections.isEmpty()) {
                new FeatureRoomBrandDetailEvent(skuIdSelections, skuNameSelections, skuNameValueSelections, getEventFeature()).send();
            }

            skuIdSelections.clear();
            skuNameSelections.clear();
            skuNameValueSelections.clear();
        }

        private void logFeatureRoomShow() {
            new FeatureRoomBrandIconEvent(skuManager.getSkuMetadata().getSkuId(), getEventFeature()).send();
            // On the first brand-icon click ever, which the preference defaults to, it also sends
            // a download event with one less than the vendor row count, then stores false so it is
            // not sent again.
            if (PreferenceStore.getInstance().getBoolean("FIRST_CLICK_BRAND_ICON", true) &&
                    vendorMenu != null && vendorMenu.getAdapter() != null) {
                new BrandDownloadEvent.BrandDownloadBuilder(getEventFeature(), vendorMenu.getAdapter().getItemCount() - 1).send();
                PreferenceStore.getInstance().putBoolean("FIRST_CLICK_BRAND_ICON", false);
            }
        }
    }

    /**
     * Live-camera variant. The brand-lock, tool-view, series-lock and meeting flags are read once
     * from the activity intent at construction and then gate button clickability, indicators and
     * visibility.
     */
    static class LiveMakeupSkuPanel extends SkuPanel {
        final LiveMakeupPanel livePanel;
        private boolean intentBrandLocked;
        private boolean intentToolViewHidden;
        private boolean intentSeriesLocked;
        private boolean meetingBrandSwitchable;

        LiveMakeupSkuPanel(LiveMakeupPanel livePanel) {
            super(livePanel, livePanel.getView());

            this.livePanel = livePanel;
            // The activity must already be attached; Checks.checkNotNull fails otherwise.
            Activity activity = Checks.checkNotNull(this.livePanel.getActivity());
            intentBrandLocked = CameraCtrl.isBrandLocked(activity.getIntent());
            intentToolViewHidden = CameraCtrl.isToolViewHidden(activity.getIntent());
            intentSeriesLocked = CameraCtrl.isSeriesLocked(activity.getIntent());
            MeetingInfo meetingInfo = (MeetingInfo) activity.getIntent().getParcelableExtra("MEETING_INFO");
            meetingBrandSwitchable = meetingInfo != null && meetingInfo.canSwitchBrand;
        }

        @Override
        BeautyMode getBeautyMode() {
            return livePanel.getBeautyMode();
        }

        @Override
        ItemSubType getItemSubType() {
            return (livePanel instanceof CameraBasePanel) ? ((CameraBasePanel) livePanel).getItemSubType() : null;
        }

        @Override
        void onPanelClick(View panelView) {
            // Ignores taps while the live panel's apply state is running and not done.
            if (!livePanel.applyState.isDone() && livePanel.applyState.isRunning()) {
                return;
            }
            logBrandIconClick();
            markBrandIconShown();
            setSeriesMenuVisibility(false);
            animateIn();
        }

        @Override
        void onShow() {
            applyVisibility(View.VISIBLE);
            HolderTypeFactory adapter = (HolderTypeFactory) vendorMenu.getAdapter();
            adapter.notifyDataSetChanged();
            if (adapter.getSelectedPosition() != -1) {
                vendorMenu.smoothScrollToPosition(adapter.getSelectedPosition());
            }
        }

        @Override
        void onHide() {
            // Logs usage on every hide. In a video consultation the badge follows the meeting's
            // brand-switch flag; otherwise it needs exclusive mode off and neither lock flag set.
            applyVisibility(View.INVISIBLE);
            logUsage();
            if (VideoConsultationUtility.isVideoConsultation()) {
                setSeriesMenuVisibility(meetingBrandSwitchable);
            } else {
                setSeriesMenuVisibility(!ExclusiveModeUnit.isActive() && !intentBrandLocked && !intentSeriesLocked);
            }
        }

        @Override
        protected void initPanel() {
            setupClickListeners();
            rebuildVendorMenuState();
            showSeries(skuManager.getSkuMetadata());
            refreshBrandViews();
            updateBrandVisibility();
            // Like the photo-edit panel, it starts hidden.
            animateOut();
        }

        @Override
        List<SkuPanel.SeriesItem> buildSeriesItems(SkuMetadata skuMetadata) {
            List<SeriesItem> itemList = new ArrayList<>();
            List<SkuMetadata> perfectList = skuManager.getExtraUnit().getSkusForVendor(skuMetadata.getVendorKey());

            if (!CollectionUtils.isEmpty(perfectList)) {
                for (SkuMetadata metadata : perfectList) {
                    itemList.add(new SeriesItem(metadata,
                            ResourceUtils.getString(R.string.hair_dye_multi_color_tab_two_colors), SkuSetUnit.HAIR_SKU_MENU_IMAGE, true));
                }
            }

            if (!FeatureFlags2.Feature.isEnabled() || CollectionUtils.isEmpty(perfectList)) {
                final Collection<SkuMetadata> vendorSkuList = SkuStyle.DEFAULT.getCode().equals(skuMetadata.getVendorKey())
                        ? Collections.singletonList(SkuManager2.PERFECT_METADATA)
                        : skuManager.getSkus();

                for (SkuMetadata metadata : vendorSkuList) {
                    if (metadata.getVendorKey().equals(skuMetadata.getVendorKey())) {
                        itemList.add(new SeriesItem(metadata, skuManager.getSkuTitle(metadata), skuManager.getSkuLogoUrl(metadata), SkuUnit.isSelectable(metadata)));
                    }
                }
            }
            return itemList;
        }

        @Override
        SkuEventListener getEventListener() {
            return livePanel.getSkuEventListener();
        }

        @Override
        void onRefreshOptions() {
            // Sends and clears the tap maps, then the visibility maps, which is the opposite order
            // to the photo-edit panel.
            logBrandListEvents();
            logBrandPanelEvents();
        }

        @Override
        void logUsage() {
            // Both events are sent only while the brand button is on screen.
            if (getBrandViews().isFlipperShown()) {
                logSkuListEvent();
                logBannerEvent();
            }
        }

        private void logSkuListEvent() {
            if (CameraCtrl.isHairCam(getActivity().getIntent())) {
                new HairCamShowEvent(skuManager.getSkuMetadata().getSkuId()).send();
            } else {
                new LiveCamShowEvent(skuManager.getSkuMetadata().getSkuId(), getEventFeature()).send();
            }
        }

        private void logBannerEvent() {
            // Only the first matching banner is logged; it is tagged "haircam" in hair-dye mode
            // and "livecam" otherwise.
            final Map<String, List<AdUnitBanners.Banner>> banners = BannerPreferences.getDefaultLandingBrandMap();
            if (CollectionUtils.isEmpty(banners)) {
                return;
            }
            final List<AdUnitBanners.Banner> skuBanners = skuManager.getBannersFor(banners);
            if (CollectionUtils.isEmpty(skuBanners)) {
                return;
            }

            for (final AdUnitBanners.Banner banner : skuBanners) {
                if (banner == null || !banner.getSkuGuid().equals(skuManager.getSkuMetadata().getSkuId())) {
                    continue;
                }
                switch (getBeautyMode()) {
                    case HAIR_DYE:
                        new BannerClickEvent(banner.getAdUnitItemId(), "haircam").send();
                        break;
                    default:
                        new BannerClickEvent(banner.getAdUnitItemId(), "livecam").send();
                        break;
                }
                break;
            }
        }

        @Override
        void refreshBrandViews() {
            super.refreshBrandViews();
            // Hides the try-more hint and sets the badge to the vendor count. The indicator needs
            // more than one vendor plus either no video consultation and no brand lock, or a video
            // consultation whose meeting allows switching. Example: three vendors with an intent
            // brand lock outside consultation gives INVISIBLE.
            getBrandViews().setTryMoreVisibility(View.INVISIBLE);
            getBrandViews().setBrandNumber(String.valueOf(getVendorCount()));
            setSeriesMenuVisibility(!VideoConsultationUtility.isVideoConsultation() || meetingBrandSwitchable);
            getBrandViews().setBrandIndicatorVisibility(getVendorCount() > 1
                    && (!VideoConsultationUtility.isVideoConsultation() && !intentBrandLocked
                    || VideoConsultationUtility.isVideoConsultation() && meetingBrandSwitchable) ? View.VISIBLE : View.INVISIBLE);
            updateFlipperClickable();
            if (!lastSkuId.equalsIgnoreCase(skuManager.getSkuMetadata().getSkuId())) {
                logUsage();
            }
            updateLastSkuId();
            setBrandLocked(false);
            // Runs last, so a hidden-tool-view intent overrides any visibility set above.
            updateToolViewVisibility();
        }

        void updateFlipperClickable() {
            // Either lock flag from the intent makes the brand button ignore taps.
            getBrandViews().setFlipperClickable(!intentBrandLocked && !intentSeriesLocked);
        }

        void rebuildVendorMenuState() {
            if (vendorMenu == null) {
                return;
            }

            vendorMenuHelper = new RecyclerVisibilityTracker(vendorMenu);
            final SkuVendorAdapter.Edit vendorAdapter = new SkuVendorAdapter.Edit(getActivity(), skuManager.getVendors());

            vendorMenu.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            vendorMenu.setAdapter(vendorAdapter);
            refreshVendorMenu();
            registerVendorTriggers(vendorAdapter);
            attachScrollListener();
        }

        private void registerVendorTriggers(final SkuVendorAdapter vendorAdapter) {
            vendorAdapter.setOnTriggerListener(SkuVendorAdapter.Edit.ViewType.PERFECT.ordinal(), new HolderTypeFactory.OnTriggerListener() {
                @Override
                public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                    onVendorTrigger(vendorAdapter, event);
                    return true;
                }
            });
            vendorAdapter.setOnTriggerListener(SkuVendorAdapter.Edit.ViewType.LUXURY.ordinal(), new HolderTypeFactory.OnTriggerListener() {
                @Override
                public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                    onVendorTrigger(vendorAdapter, event);
                    return true;
                }
            });
            vendorAdapter.setOnTriggerListener(SkuVendorAdapter.Edit.ViewType.VENDOR.ordinal(), new HolderTypeFactory.OnTriggerListener() {
                @Override
                public boolean onTrigger(HolderTypeFactory.TriggerEvent event) {
                    onVendorTrigger(vendorAdapter, event);
                    return true;
                }
            });
        }

        /**
         * Same matching and fallback as the photo-edit handler. The default style applies
         * PERFECT_METADATA and closes the panel, while any other style is applied directly only
         * when there is no series grid. The match is committed afterwards in every case.
         */
        private void onVendorTrigger(SkuVendorAdapter vendorAdapter, HolderTypeFactory.TriggerEvent event) {
            vendorAdapter.setSelectedPosition(event.getPosition());

            final SkuStyle style = vendorAdapter.getCurrentItem().getStyle();
            recordFeatureSelection(style);

            SkuMetadata activatedSku = null;
            final Collection<SkuMetadata> vendorSkuList = (style == SkuStyle.DEFAULT)
                    ? Collections.singletonList(SkuManager2.PERFECT_METADATA)
                    : skuManager.getSkus();

            for (SkuMetadata metadata : vendorSkuList) {
                if (metadata.getVendorKey().equals(style.getCode())) {
                    activatedSku = metadata;
                    break;
                }
            }

            if (activatedSku == null) {
                Log.error("SkuPanel", "activatedSku == null, vendor is " + style.getCode() + ", skus.size(): " + vendorSkuList.size(), new Throwable());
                activatedSku = SkuManager2.PERFECT_METADATA;
            }

            if (seriesGridView != null) {
                showSeries(activatedSku);
            }

            if (style == SkuStyle.DEFAULT) {
                selectSeries(SkuManager2.PERFECT_METADATA);
                animateOut();
            } else if (seriesGridView == null) {
                selectSeries(activatedSku);
            }

            skuManager.commitSku(activatedSku);
        }

        void logBrandIconClick() {
            // Hair-camera intents send an event without a feature; all others send the live-camera
            // event with the current feature.
            if (CameraCtrl.isHairCam(getActivity().getIntent())) {
                new HairCamBrandIconEvent(skuManager.getSkuMetadata().getSkuId()).send();
            } else {
                new LiveCamBrandIconEvent(skuManager.getSkuMetadata().getSkuId(), getEventFeature()).send();
            }
        }

        private void logBrandListEvents() {
            // Picks the hair-camera or live-camera event by intent, sends only when some map holds
            // entries, and always clears all three.
            if (!skuIdCounts.isEmpty() || !skuNameCounts.isEmpty() || !skuNameValues.isEmpty()) {
                if (CameraCtrl.isHairCam(getActivity().getIntent())) {
                    new HairCamBrandListEvent(skuNameCounts, skuNameValues).send();
                } else {
                    new LiveCamBrandListEvent(skuNameCounts, skuNameValues, getEventFeature()).send();
                }
            }

            skuIdCounts.clear();
            skuNameCounts.clear();
            skuNameValues.clear();
        }

        private void logBrandPanelEvents() {
            if (!skuIdSelections.isEmpty() || !skuNameSelections.isEmpty() || !skuNameValueSelections.isEmpty()) {
                if (CameraCtrl.isHairCam(getActivity().getIntent())) {
                    new HairCamBrandPanelEvent(skuNameSelections, skuNameValueSelections).send();
                } else {
                    new LiveCamBrandPanelEvent(skuNameSelections, skuNameValueSelections, getEventFeature()).send();
                }
            }

            skuIdSelections.clear();
            skuNameSelections.clear();
            skuNameValueSelections.clear();
        }

        private void markBrandIconShown() {
            // Stores the same global and per-mode flags as the photo-edit panel, through
            // PreferenceHelper's typed setters.
            PreferenceHelper.setBrandIconClicked(true);
            PreferenceHelper.setBrandIconClickedFor(getBeautyMode(), true);
        }

        @Override
        boolean hasShownBrandIcon() {
            return PreferenceHelper.isBrandIconClickedFor(getBeautyMode());
        }

        @Override
        void onFeatureChanged(String featureKey) {
            // Sends only when both visibility maps hold entries. The sku-set key sends a sku-set
            // event, "Perfect" sends nothing, and any other key sends a vendor event.
            if (!CollectionUtils.isEmpty(skuNameSelections) && !CollectionUtils.isEmpty(skuNameValueSelections)) {
                LiveCamBrandProductEvent.LiveCamBrandProductBuilder builder = new LiveCamBrandProductEvent.LiveCamBrandProductBuilder(getEventFeature())
                        .withCounts(skuNameSelections, skuNameValueSelections);
                switch (featureKey) {
                    case "SKU_SET_SKU_ID":
                        builder.forSkuSet().send();
                        break;
                    case "Perfect":
                        break;
                    default:
                        builder.forVendor(featureKey).send();
                        break;
                }
            }
        }

        void updateToolViewVisibility() {
            // Only hides; nothing here shows the button again.
            if (intentToolViewHidden) {
                getBrandViews().setFlipperVisibility(View.GONE);
            }
        }
    }

    /**
     * Inner, not static, because it reads the outer fragment for the shimmer check and
     * getFeatureKey for bindBrand. bindBrand therefore needs skuManager to be set first.
     */
    class BrandViewHolder {
        private final ViewFlipper flipper;
        private final ImageView toolImage;
        private final ImageView toolThumbnail;
        private final TextView toolText;
        private final View brandIndicator;
        private final View brandNumberIndicator;
        private final TextView brandNumberText;
        private final View tryMoreView;
        private final Animation tryMoreAnimation;
        private final View shimmerView;
        private final View brandBackground;
        private final ActivityImageLoader imageLoader;
        private final int normalTextColor;
        private final Drawable normalTextBackground;
        private final Drawable normalBackground;
        private final List<String> consultationSkuIds;

        /**
         * Captures the original text colour and backgrounds, so resetTextColor and
         * restoreBackground can undo the luxury and accessibility styles. The consultation brand
         * names are copied once, here.
         */
        private BrandViewHolder(Activity activity, View panelView) {
            flipper = (ViewFlipper)panelView.findViewById(R.id.toolView);
            toolImage = (ImageView)panelView.findViewById(R.id.toolViewImage);
            toolThumbnail = (ImageView)panelView.findViewById(R.id.toolViewThumbnailImage);
            toolText = (TextView)panelView.findViewById(R.id.toolViewText);
            brandIndicator = panelView.findViewById(R.id.brandIndicator);
            brandNumberIndicator = panelView.findViewById(R.id.brandNumberIndicator);
            brandNumberText = (TextView)panelView.findViewById(R.id.brandNumberIndicatorText);
            tryMoreView = panelView.findViewById(R.id.skuBrandTryMore);
            tryMoreAnimation = AnimationUtils.loadAnimation(Globals.getAppContext(), R.anim.brand_try_more);
            shimmerView = panelView.findViewById(R.id.shimmer_animation);
            brandBackground = panelView.findViewById(R.id.brandBackground);

            imageLoader = ActivityImageLoader.forActivity(activity);
            normalTextColor = toolText.getCurrentTextColor();
            normalTextBackground = toolText.getBackground();
            normalBackground = brandBackground.getBackground();
            consultationSkuIds = new ArrayList<>(ConsultationModeUnit.getBrandNames());

            // When the try-more animation finishes, the hint hides itself.
            tryMoreAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    setTryMoreVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }

        public final void setClickListener(View.OnClickListener listener) {
            flipper.setOnClickListener(listener);
        }

        public final void setTouchListener(View.OnTouchListener listener) {
            flipper.setOnTouchListener(listener);
        }

        public final void setFlipperClickable(boolean clickable) {
            flipper.setClickable(clickable);
        }

        public final void setFlipperVisibility(int visibility) {
            flipper.setVisibility(visibility);
        }

        public final void setBrandIndicatorVisibility(int visibility) {
            brandIndicator.setVisibility(visibility);
        }

        public final void setBrandNumber(CharSequence number) {
            brandNumberText.setText(number);
        }

        public final void setBrandNumberVisibility(int visibility) {
            // The badge text and its container always share one visibility.
            brandNumberText.setVisibility(visibility);
            brandNumberIndicator.setVisibility(visibility);
        }

        public final void setTryMoreVisibility(int visibility) {
            // Showing the hint restarts its animation, whose end listener hides the hint again;
            // hiding clears any running animation.
            if (visibility == View.VISIBLE) {
                tryMoreView.startAnimation(tryMoreAnimation);
            } else {
                tryMoreView.clearAnimation();
            }

            tryMoreView.setVisibility(visibility);
        }

        public final void bindBrand(BrandUI brand, String imageUrl, String name, boolean selectable) {
            // A selectable sku uses the thumbnail view and a non-selectable one the large image.
            // The other view is hidden, and the image is loaded into the visible one.
            toolThumbnail.setVisibility(selectable ? View.VISIBLE : View.INVISIBLE);
            toolImage.setVisibility(selectable ? View.INVISIBLE : View.VISIBLE);

            boolean featureSelected;
            if (!CollectionUtils.isEmpty(consultationSkuIds)) {
                featureSelected = consultationSkuIds.contains(getFeatureKey());
            } else {
                featureSelected = false;
            }

            brand.showFlipperChild(flipper);
            brand.loadImage(imageLoader, (selectable) ? toolThumbnail : toolImage, imageUrl);
            brand.applyText(toolText, name, featureSelected);
        }

        public final void highlightText() {
            toolText.setTextColor(Color.WHITE);
        }

        public final void resetTextColor() {
            toolText.setTextColor(normalTextColor);
        }

        final void applyLuxuryStyle() {
            toolText.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
            brandBackground.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
        }

        final void applyAccessibilityStyle() {
            toolText.setBackgroundResource(R.drawable.bg_item_accessibility_template_text);
            brandBackground.setBackgroundResource(R.drawable.image_selector_item_sku_live_brand_accessibility);
        }

        final void restoreBackground() {
            toolText.setBackground(normalTextBackground);
            brandBackground.setBackground(normalBackground);
        }

        public final boolean isFlipperShown() {
            return flipper.isShown();
        }

        void startShimmer() {
            // When the shimmer view is already laid out, the shimmer starts at once; otherwise a
            // one-shot layout listener starts it after the first layout. Either way it pulses
            // twice while the fragment's permission check passes, and with the consultation
            // setting on it is hidden instead.
            if (shimmerView.isLaidOut()) {
                if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                    new PulseAnimator(shimmerView, PermissionChecker.forFragment(fragment)).startPulses(2);
                } else {
                    shimmerView.setVisibility(View.GONE);
                }
            } else {
                shimmerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Removes itself first, so later layout passes do not start more pulses.
                        v.removeOnLayoutChangeListener(this);

                        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                            new PulseAnimator(shimmerView, PermissionChecker.forFragment(fragment)).startPulses(2);
                        } else {
                            shimmerView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * One series-grid row. The tap handlers read metadata back from the adapter's current item to
     * apply the sku.
     */
    static class SeriesItem implements ItemListAdapter.ListItem {
        SkuMetadata metadata;
        String title;
        String logoUrl;
        boolean selectable;

        public SeriesItem(SkuMetadata metadata, String title, String logoUrl, boolean selectable) {
            this.metadata = metadata;
            this.title = title;
            this.logoUrl = logoUrl;
            this.selectable = selectable;
        }
    }
}
