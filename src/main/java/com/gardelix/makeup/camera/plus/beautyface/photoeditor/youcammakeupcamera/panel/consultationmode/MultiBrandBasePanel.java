/*
 * An abstract consultation-mode live-camera panel that builds a SKU unit, applies any SKU, pattern
 * and palette named in the launching intent, and keeps brand and pattern selections, product info
 * and camera zoom state in step with it. onCreateView inflates rootView; onActivityCreated then
 * creates the product info holder, sets the reading order and calls loadPanel, which holds a busy
 * session while loadFromIntent builds skuUnit and applies the live template. Rendering goes
 * through applyFilterAsync: the subclass's createLiveFilter runs on a background executor, then
 * the main thread turns zoom on and reports the effect, or turns it off. skuUnit is null until
 * loadPanel has run, so the methods that read it depend on that order.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.CLFlurryAgentHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ProductItemInfoHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AccessibilityUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraViewCallbacks;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.FlingGestureListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Registered with the SKU unit as its size listener, so onSizeChanged swaps the camera menus for
 * the palette and back.
 */
public abstract class MultiBrandBasePanel extends LiveMakeupPanel implements SkuUnit.SizeChangeListener {
    private static final String TAG = "MultiBrandBasePanel";
    protected View rootView;
    private RecyclerView mainMenuRecycler;
    /**
     * Rebuilt on every loadPanel, including reload, so a stored reference goes stale after a
     * reload.
     */
    protected SkuUnit skuUnit;
    /** Name, price and logo of the selected product, shown over the camera. */
    protected ProductItemInfoHolder productItemInfo;

    /**
     * reset calls this and discards the returned future, so the re-apply finishes after reset
     * returns.
     */
    final ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyEffectAsync() {
        // The selected guid is cleared first; the template reload is skipped while this side is
        // controlling.
        buttonHolder.setSelectedGuid("");
        return CameraBasePanel.applyBeautyModeWith(makeupCamera, getBeautyMode(), buttonHolder.isControlling());
    }

    /**
     * A series change re-evaluates the zoom state and asks the subclass to redraw. With no
     * subtype, no subtype filter is set, and defaults are enabled only when shouldEnableDefaults
     * says so.
     */
    SkuUnit.SkuUnitBuilder createSkuBuilder() {

        SkuUnit.SkuUnitBuilder builder = new SkuUnit.SkuUnitBuilder(this)
                .setSeriesListener(new SkuUnit.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit skuUnit, SkuMetadata sku, boolean hasItem) {
                        notifyFilterEnabled(skuUnit.isEnabled());
                        refreshPanel();
                    }
                });
        if (getSubType() != null) {
            // Face contour panels list both their own subtype and HIGHLIGHT_CONTOUR items.
            if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                builder.setSubTypes(getSubType(), ItemSubType.HIGHLIGHT_CONTOUR);
            } else {
                builder.setSubTypes(getSubType());
            }
        }
        if (shouldEnableDefaults()) {
            builder.enableDefaults();
        }
        return builder;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Depends on rootView, so onCreateView must already have run.
        this.productItemInfo = new ProductItemInfoHolder(this.getBeautyMode(), this.rootView);
        setAccessibilityOrder(getActivity());
        loadPanel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause go to the subclass's SkuEventListener; the base PanelListener refreshes
        // the SKU view on pause.
        getSkuEventListener().onPanelResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        getSkuEventListener().onPanelPaused();
    }

    public void setAccessibilityOrder(Activity activity) {
        // The default only logs an error. It is called from onActivityCreated, reset and
        // onSkuPanelHidden, so every subclass is expected to override it.
        Log.error(TAG, "Please override this function or accessibility reading order will be wrong!");
    }

    /**
     * While the vendor menu is shown, the whole root view is the target; otherwise it is the
     * transition container, which is null if the layout lacks it.
     */
    public View getTransitionTarget() {
        View menuContainer=findView(R.id.skuVendorMenu);
        if(menuContainer!=null && menuContainer.isShown()){
            return rootView;
        }
        return findView(R.id.container_for_transition);
    }

    protected RecyclerView getMainMenuRecycler() {
        return mainMenuRecycler;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.panel_live_cam_base, container, false);
        return this.rootView;
    }

    private void loadPanel() {
        applyConsultationStyling();
        initMainMenu();
        // The cast needs a BaseFragmentActivity host, and requireNonNull throws if the fragment
        // has no activity.
        BusySession session = ((BaseFragmentActivity) Objects.requireNonNull(getActivity())).acquireDefaultSession();
        // The session closes in doFinally on success or error alike. Errors are only logged, and a
        // successful load goes to onInitDone.
        addDisposable(loadFromIntent().doFinally(session::close).subscribe(this::onInitDone, MultiBrandBasePanel::logError));
    }

    private static void logError(Throwable e) throws Exception {
        Log.error(TAG, "initValue()", e);
    }

    private void onInitDone(Boolean aBoolean) throws Exception {
        refreshIfReady();
    }

    protected abstract void refreshPanel();

    protected abstract void onBrandChanged(int i);

    private void refreshIfReady() {
        // Only a custom SKU triggers the refresh after the first load.
        if (!skuUnit.isCustomSku()) {
            return;
        }
        refreshPanel();
    }

    protected void applyConsultationStyling() {
        // Panels not enabled for the brand hide the brand list; accessibility mode swaps the
        // pattern button image and the menu background.
        if (!isEnabledForBrand()) {
            setVisibilityForIds(View.GONE, new int[]{R.id.live_brand});
        }
        if (ConsultationModeUnit.isAccessibilityMode()) {
            View btnShowPattern = findView(R.id.liveCamShowPatternButton);
            if (btnShowPattern instanceof ImageView) {
                ((ImageView) btnShowPattern).setImageResource(R.drawable.btn_show_pattern);
            }
            View mainMenu = findView(R.id.live_makeup_main_menu);
            if (mainMenu != null) {
                mainMenu.setBackgroundResource(R.color.accessibility_panel_background);
            }
        }
    }

    protected String getDeepLinkKey() {
        BeautyMode beautyMode = getBeautyMode();
        // Eyelash panels are keyed by their subtype's deep-link type, and every other panel by its
        // beauty mode's.
        return beautyMode == BeautyMode.EYE_LASHES ? getSubType().getDeepLinkType() : beautyMode.getDeepLinkType();
    }

    protected void notifyFilterEnabled(boolean isEnabled) {
        // When the current brand has no brand list, the zoom state is left unchanged.
        if (CollectionUtils.isEmpty(ConsultationModeUnit.getCurrentBrand().getBrandList())) {
            return;
        }
        // Zoom is on only when the filter is enabled and this panel's deep-link key is in the
        // brand list; the last argument reports whether the transition target is visible.
        if (this.makeupCamera instanceof CameraViewCallbacks) {
            ((CameraViewCallbacks) this.makeupCamera).setZoomState(isEnabled && ConsultationModeUnit.isBrandInList(this.getDeepLinkKey()), this.getOverlayAlpha(), this.getTransitionTarget() != null && this.getTransitionTarget().getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Clears effect state before re-applying, so the camera shows no makeup. It then resets
     * palette and pattern modes, hides the product info, stops the camera, turns zoom off and
     * restores the reading order.
     */
    protected void reset() {
        clearEffect();
        applyEffectAsync();
        this.skuUnit.setPaletteMode(SkuUnit.Palette.DEFAULT);
        this.skuUnit.setPatternMode(SkuUnit.Pattern2.DEFAULT);
        productItemInfo.hideItemInfo();
        if (makeupCamera instanceof CameraViewCallbacks) {
            ((CameraViewCallbacks) makeupCamera).onCameraStop();
        }
        notifyFilterEnabled(false);
        setAccessibilityOrder(getActivity());
    }

    private io.reactivex.Single<Boolean> loadFromIntent() {
        // A new SKU unit is built here each time, replacing any earlier one.
        this.skuUnit = this.createSkuBuilder().build();
        Intent intent = Objects.requireNonNull(this.getActivity()).getIntent();
        final Bundle bundle = intent.getExtras();
        // Without extras the mode is UNDEFINED. The intent is handled only when its SkuType names
        // this panel's mode and no metadata is stored yet, so once metadata is set, later reloads
        // leave the intent alone.
        final BeautyMode beautyMode = bundle != null ? BeautyMode.valueOfDeepLinkType(bundle.getString("SkuType")) : BeautyMode.UNDEFINED;
        // Apply the SKU, pattern and palette passed in the intent extras
        if (bundle != null && beautyMode == getBeautyMode() && null == EditDataHolder.getMetadata(getBeautyMode())) {
            String deepLinkType = bundle.getString("SkuType", "");
            String guid = bundle.getString("SkuGuid", "");
            String skuItemGuid = bundle.getString("SkuItemGuid", "");
            String skuSubitemGuid = bundle.getString("SkuSubitemGuid", "");
            String patternGuid = SkuTemplateUtils.getPatternId(deepLinkType, skuItemGuid, skuSubitemGuid);
            String paletteGuid = SkuTemplateUtils.getPaletteId(deepLinkType, skuItemGuid, skuSubitemGuid);
            // The SKU's metadata is stored before any effect changes, loaded with the guid's
            // whitelist status.
            EditDataHolder.setMetadata(beautyMode, SkuManager2.getInstance().loadSku(guid, SkuUnit.isWhiteListed(guid)));
            // True when any of item, subitem, pattern or palette guid is non-empty. For example,
            // if the intent carries only SkuGuid, all four are empty, so the effect is not reset
            // and only the metadata changes.
            boolean isFromDeepLink = !(TextUtils.isEmpty(skuItemGuid) && TextUtils.isEmpty(skuSubitemGuid) && TextUtils.isEmpty(patternGuid) &&
                    TextUtils.isEmpty(paletteGuid));
            if (isFromDeepLink) {
                // Resetting first means only the guids set next survive from the intent.
                EffectManager.getInstance().reset(beautyMode);
            }
            if (!TextUtils.isEmpty(patternGuid)) {
                EffectManager.getInstance().setPatternGuid(beautyMode, patternGuid);
            }
            if (!TextUtils.isEmpty(paletteGuid)) {
                EffectManager.getInstance().setPaletteGuid(beautyMode, paletteGuid);
            }
        }
        findView(R.id.onebrand_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button asks the SKU unit to update its panel.
                skuUnit.updatePanel();
            }
        });
        // The template is taken from EffectManager's current state, which already holds any guids
        // set above; on success the zoom state follows the SKU unit's enabled flag.
        return this.skuUnit.applyTemplate(TemplateItem.createLive(EffectManager.getInstance(), this.getBeautyMode(), this.getSubType())).doOnSuccess(this::onLoadDone);
    }

    private void onLoadDone(Boolean aBoolean) throws Exception {
        this.notifyFilterEnabled(this.skuUnit.isEnabled());
    }


    private void initMainMenu() {
        mainMenuRecycler = (RecyclerView) this.rootView.findViewById(R.id.livePanelMainMenuRecyclerView);
    }

    /**
     * Reads from rootView, so it needs onCreateView to have run; it returns null for ids not in
     * the layout.
     */
    public final <V extends View> V findView(int id) {
        return this.rootView.findViewById(id);
    }

    /** Whether the SKU unit starts from its default selection; off unless a panel turns it on. */
    protected boolean shouldEnableDefaults() {
        return false;
    }

    public ItemSubType getSubType() {
        return null;
    }

    /** The subtype the SKU panel lists for this panel. */
    public ItemSubType getCurrentSubType() {
        return getSubType();
    }

    /** The SKU panel opened over the camera: sets the reading order of the consultation views. */
    public static void onSkuPanelShown(Activity activity) {
        adjustConsultationViews(activity);
    }

    /** The SKU panel closed: this panel's own reading order applies again. */
    public void onSkuPanelHidden(Activity activity) {
        setAccessibilityOrder(activity);
    }

    final void clearEffect() {
        EffectManager.getInstance().reset(this.getBeautyMode());
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        // Flinging is ignored when the subclass disables scrolling, when there is one pattern or
        // none, when no pattern is selected, or while live makeup is busy.
        if (!canScroll()) return;
        MultiBrandPatternAdapter adapter = this.getPatternAdapter();
        if (adapter == null || adapter.getItemCount() <= 1 || adapter.getSelectedPositions().isEmpty() || LiveMakeupCtrl.isBusy()) {
            return;
        }
        // The next page is worked out from the fling direction, the pattern count and the current
        // selection.
        int patternPosition = OneBrandBasePanel.computeNextPage(direction, adapter.getItemCount(), adapter.getSelectedPositions());
        this.onPatternChanged(patternPosition);
        // The hint is one-based: moving to position 2 shows 3.
        final String hint = String.format(Globals.getInstance().getString(R.string.camera_live_preview_hint_pattern), ++patternPosition);
        makeupCamera.showHint(hint);
    }

    protected boolean canScroll() {
        return true;
    }

    protected abstract MultiBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView);

    protected abstract void onPatternChanged(int newVal);

    /**
     * After an effect applies it sends a tryout event off the main thread; on pause it refreshes
     * the SKU view.
     */
    public class PanelListener extends SkuPanel.LogHolder {
        @Override
        public void onEffectApplied() {
            sendTryoutEvent();
        }

        @Override
        public void onPanelPaused() {
            MultiBrandBasePanel.this.skuUnit.updateSkuView();
        }

    }

    public boolean isAccessibilityEnabled() {
        return true;
    }

    public String getDescription() {
        return null;
    }

    @Override
    public void reload() {
        // Runs the whole load again, which rebuilds skuUnit and takes a new busy session.
        loadPanel();
    }

    protected void applySkuSelection(SkuUnit.Palette palette) {
        // Needs SKU metadata in the unit; the product is looked up by the SKU id and the given
        // palette's id.
        this.productItemInfo.loadProductInfo(this.skuUnit.getSkuMetadata().getId(), palette.getId());
        this.productItemInfo.showItemInfo();
    }

    @Override
    public void onSizeChanged(SkuUnit skuUnit, int paletteVisibility) {
        // While the palette is visible, the menu container and camera buttons are set INVISIBLE,
        // keeping their layout space; otherwise both are shown.
        findView(R.id.liveCamMenuContainer).setVisibility(paletteVisibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        this.setMenuVisible(paletteVisibility != View.VISIBLE);
    }

    /**
     * Shows the camera's media buttons and top bar with the SKU menu; they are hidden (INVISIBLE)
     * while the SKU panel covers the screen.
     */
    protected void setMenuVisible(boolean visible) {
        CameraButtonsHelper.of(this.getActivity(), R.id.cameraMediaButtonContainer, R.id.cameraTopBarContainer)
                .setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    protected abstract boolean isEnabledForBrand();

    protected abstract CLMakeupLiveFilter createLiveFilter();

    /**
     * Passed to setZoomState; the base value is 0.
     */
    protected float getOverlayAlpha() {
        return 0;
    }


    /***** List refresh *****/
    protected void refreshSelection() {
        if (getBrandAdapter() == null) return;
        int brandIdx = getBrandIndex();
        if (brandIdx > -1) {
            getBrandAdapter().setSelectedPosition(brandIdx);
        } else {
            getBrandAdapter().clearSelection();
        }
        RecyclerViewScrollHelper.scrollToPosition(getMainMenuRecycler(), brandIdx);

        if (getPatternAdapter() == null) return;
        int patternIdx = getPatternIndex();
        if (patternIdx > -1) {
            getPatternAdapter().setSelectedPosition(patternIdx);
        } else getPatternAdapter().clearSelection();
        RecyclerViewScrollHelper.scrollToPosition(getPaletteRecycler(), patternIdx);
    }

    protected abstract RecyclerView getPaletteRecycler();

    protected abstract ColorAdapter<?, ?> getBrandAdapter();

    protected int getBrandIndex() {
        if (getBrandAdapter() == null) return -1;
        // -1 when there is no brand adapter or the palette is not in it.
        return getBrandAdapter().indexOf(skuUnit.getPalette());
    }

    protected abstract ColorAdapter<?, ?> getPaletteAdapter();

    protected abstract MultiBrandPatternAdapter getPatternAdapter();

    protected int getPatternIndex() {
        if (getPatternAdapter() == null) return -1;
        // No brand selected means no pattern index. The selected item is cast to SkuItem before
        // the lookup.
        if (getBrandAdapter().getSelectedPosition() == -1) return -1;
        return getPatternAdapter().indexOf((SkuUnit.SkuItem) skuUnit.getSelectedItem());
    }

    /**
     * Wraps createLiveFilter in a ListenableFutureTask and runs it with AsyncTask.execute, which
     * uses the serial default executor, so filter builds run one at a time off the main thread.
     */
    private ListenableFuture<CLMakeupLiveFilter> loadFilterAsync() {
        final ListenableFutureTask<CLMakeupLiveFilter> task = ListenableFutureTask.create(new Callable<CLMakeupLiveFilter>() {
            public CLMakeupLiveFilter createFilter() throws Exception {
                return createLiveFilter();
            }

            @Override
            public CLMakeupLiveFilter call() throws Exception {
                return this.createFilter();
            }
        });
        AsyncTask.execute(task);
        return task;
    }

    protected boolean hasSelectableItems() {
        // True only when a brand adapter exists and it reports its selected position as selected.
        return getBrandAdapter() != null && getBrandAdapter().isItemSelected(getBrandAdapter().getSelectedPosition());
    }

    /**
     * The filter argument is not used. The outcome depends only on whether EffectManager reports
     * the mode as applied, so a null filter still reaches onSuccess.
     */
    private final FutureCallback<CLMakeupLiveFilter> applyFilterCallback = new FutureCallback2<CLMakeupLiveFilter>() {
        public void applyFilter(CLMakeupLiveFilter filter) {
            if (EffectManager.getInstance().isApplied(MultiBrandBasePanel.this.getBeautyMode())) {
                MultiBrandBasePanel.this.notifyFilterEnabled(true);
                MultiBrandBasePanel.this.getSkuEventListener().onEffectApplied();
            } else {
                Exception e = new IllegalArgumentException("CLMakeupLiveFilter is disabled!");
                Log.debug(TAG, "applyFutureCallback", e);
                MultiBrandBasePanel.this.notifyFilterEnabled(false);
            }
        }

        @Override
        public void onSuccess(CLMakeupLiveFilter filter) {
            this.applyFilter(filter);
        }
    };


    protected final void applyFilterAsync() {
        // CallingThread.MAIN runs the callback on the main thread, since it touches views and
        // zoom state.
        FutureUtils.addCallback(loadFilterAsync(), applyFilterCallback, CallingThread.MAIN);
    }

    /***** UI visibility helper *****/

    public final void setVisibilityForIds(int visibility, int... ids) {
        // Ids missing from the layout are skipped.
        for (int id : ids) {
            final View possibleHidden = findView(id);
            if (possibleHidden != null) {
                possibleHidden.setVisibility(visibility);
            }
        }
    }

    private void sendTryoutEvent() {
        // Building and sending the event runs on the analytics scheduler, and the result goes to
        // an empty observer.
        io.reactivex.Single.fromCallable(this::createTryoutEvent)
                .subscribeOn(CLFlurryAgentHelper.SCHEDULER)
                .subscribe(RxCallbacks.emptyObserver());

    }

    private YMKTryoutEvent createTryoutEvent() throws Exception {
        final YMKTryoutEvent event = new YMKTryoutEvent(getBeautyMode().getEventFeature(), getPage());
        YMKApplyBaseEvent.applyItem(getBeautyMode().getEventFeature(), getDataEditor(), event);
        event.send();
        return event;
    }

    protected abstract DataEditCenter.DataEditor getDataEditor();

    YMKTryoutEvent.Page getPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }


    /**
     * Runs only when the permission check passes. It sets the reading order top bar, preview text,
     * brand watermark, then vendor menu, and is static so it works without a panel instance.
     */
    public static void adjustConsultationViews(Activity activity) {
        if (PermissionChecker.forActivity(activity).pass()) {
            View TopBar = activity.findViewById(R.id.cameraTopBarContainer);
            View brandContainer = activity.findViewById(R.id.brand_watermark_container);
            View previewText = activity.findViewById(R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(TopBar, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(previewText, R.id.brand_watermark_container);
            AccessibilityUtils.setTraversalBefore(brandContainer, R.id.skuVendorMenu);
        }
    }
}
