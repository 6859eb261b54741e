/*
 * Runs a live-camera makeup panel for one brand: it inflates the panel layout, builds a SKU
 * controller, and uses deep-link extras on the activity intent to preset the SKU and effect
 * settings before applying the live template. Creation must happen in order: onCreateView sets
 * rootView, then onActivityCreated builds productItemInfo and runs initPanel, which creates
 * skuController, so methods using either need that sequence first. Makeup filters are built off
 * the main thread and their result drives the camera zoom state. Left and right flings cycle
 * through patterns with wraparound. Subclasses supply the adapters, the filter, pattern handling
 * and the edit data used for tryout logging.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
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
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ProductItemInfoHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AccessibilityUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraViewCallbacks;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.FlingGestureListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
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

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * Abstract base: subclasses provide the adapters, the recyclers, filter creation and the pattern
 * and apply-state reactions; as a SizeChangeListener it hides or shows the menus when the SKU list
 * size changes.
 */
public abstract class OneBrandBasePanel extends LiveMakeupPanel implements SkuUnit.SizeChangeListener {
    /**
     * Set in onCreateView; findView and every view lookup here read from it, so they fail before
     * the view is created.
     */
    protected View rootView;
    private RecyclerView mainMenuRecycler;
    /**
     * Assigned only in initSkuFromIntent, and only ever to true, so after one accepted deep link
     * later reloads still see true.
     */
    private boolean deepLinkApplied;
    /**
     * Built anew on each initSkuFromIntent call, so it is null until initPanel has run once.
     */
    protected SkuUnit skuController;
    /** Name, price and logo of the selected product, shown over the camera. */
    protected ProductItemInfoHolder productItemInfo;
    /**
     * Attached in startFilterLoad and invoked on the main thread once the background filter task
     * completes.
     */
    private final FutureCallback<CLMakeupLiveFilter> applyFutureCallback = new FutureCallback2<CLMakeupLiveFilter>() {
        @Override
        public void onSuccess(CLMakeupLiveFilter result) {
            this.onFilterLoaded(result);
        }

        public void onFilterLoaded(CLMakeupLiveFilter result) {
            // Zoom and the effect-applied event follow only when the effect manager reports this
            // beauty mode as applied; otherwise the exception is only logged, never thrown, and
            // zoom is turned off.
            if (EffectManager.getInstance().isApplied(OneBrandBasePanel.this.getBeautyMode())) {
                OneBrandBasePanel.this.notifyFilterChanged(true);
                OneBrandBasePanel.this.getSkuEventListener().onEffectApplied();
            } else {
                Log.debug("OneBrandBasePanel", "applyFutureCallback", (new IllegalArgumentException("CLMakeupLiveFilter is disabled!")));
                OneBrandBasePanel.this.notifyFilterChanged(false);
            }

        }
    };

    protected RecyclerView getMainMenuRecycler() {
        return this.mainMenuRecycler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        this.rootView = inflater.inflate(R.layout.panel_live_cam_base_onebrand, container, false);
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getSkuEventListener().onPanelResumed();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs rootView from onCreateView, and is built before initPanel so that code run during
        // panel setup can use it.
        this.productItemInfo = new ProductItemInfoHolder(this.getBeautyMode(), this.rootView);
        this.initPanel();
    }

    public View getTransitionContainer() {
        return this.findView(R.id.container_for_transition);
    }

    private void initPanel() {
        this.setupViews();
        this.findMainMenuRecycler();
        boolean displayTransition = !(this.getBeautyMode() == BeautyMode.SKIN_TONER && ConsultationModeUnit.isSkinToneTransitionDisabled()) && this.deepLinkApplied;
        // requireNonNull throws if the fragment is detached; the session is closed in doFinally,
        // so it ends on success, error or disposal alike.
        BusySession busySession = ((BaseFragmentActivity)Objects.requireNonNull(this.getActivity())).acquireDefaultSession();
        // Steps: build the SKU unit and apply the template, pass through the subclass hook, then
        // refresh the selection using the deepLinkApplied field; errors are only logged, and
        // addDisposable ties the subscription to the panel.
        this.addDisposable(this.initSkuFromIntent()
                .flatMap(this::createResultSingle)
                .doFinally(busySession::close)
                .subscribe(result -> this.refreshSelection(this.deepLinkApplied),
                        throwable -> Log.error("OneBrandBasePanel", "initValue()", throwable)));
    }

    /**
     * Subclass hook for extra async work after the template applies; by default it emits the flag
     * unchanged.
     */
    protected Single<Boolean> createResultSingle(boolean deepLinkApplied) {
        return Single.just(deepLinkApplied);
    }

    protected void refreshSelection(boolean deepLinkApplied) {
        // Acts only for a custom SKU that is not built in: its panel is hidden and the apply state
        // is reported.
        if (this.skuController.isCustomSku() && !this.skuController.isBuiltinSku()) {
            this.skuController.hidePanel();
            this.onApplyStateChanged(deepLinkApplied);
        }
    }

    protected void setupViews() {
        if (!this.hasBrandLayout()) {
            this.setVisibilityForViews(View.GONE, R.id.live_brand);
        }

        if (ConsultationModeUnit.isAccessibilityMode()) {
            View showPatternButton = this.findView(R.id.liveCamShowPatternButton);
            if (showPatternButton instanceof ImageView) {
                ((ImageView)showPatternButton).setImageResource(R.drawable.btn_show_pattern);
            }

            View showPattern = this.findView(R.id.live_makeup_main_menu);
            if (showPattern != null) {
                showPattern.setBackgroundResource(R.color.accessibility_panel_background);
            }
        }

    }

    public boolean isOneBrandPanel() {
        return true;
    }

    protected String getDeepLinkType() {
        // EYE_LASHES takes the sub-type's link type, so a panel for that mode must override
        // getSubType, which returns null here.
        return this.getBeautyMode() == BeautyMode.EYE_LASHES ? this.getSubType().getDeepLinkType() : this.getBeautyMode().getDeepLinkType();
    }

    /**
     * The third argument tells the camera whether a transition container exists and is visible;
     * the offset comes from getPanelOffset, which is 0 unless overridden.
     */
    protected void notifyFilterChanged(boolean isLoadingFilter) {
        // Zoom state is sent only when the current brand has a brand list and the camera
        // supports CameraViewCallbacks. Zoom is enabled only while a filter is loading and the
        // brand list holds this deep-link type.
        if (!CollectionUtils.isEmpty(ConsultationModeUnit.getCurrentBrand().getBrandList()) && this.makeupCamera instanceof CameraViewCallbacks) {
            ((CameraViewCallbacks)this.makeupCamera).setZoomState(isLoadingFilter && ConsultationModeUnit.isBrandInList(this.getDeepLinkType()), this.getPanelOffset(), this.getTransitionContainer() != null && this.getTransitionContainer().getVisibility() == View.VISIBLE);
        }

    }

    public String getTitleText() {
        return null;
    }

    /**
     * Order matters: the mode is cleared in the effect manager before re-applying, so the camera
     * gets an empty effect; the info, palette and pattern are then cleared, the panel redrawn, and
     * zoom turned off.
     */
    protected void resetState() {
        this.clearMakeupMode();
        this.applyEffectFuture();
        this.productItemInfo.hideItemInfo();
        this.skuController.setPalette(SkuUnit.Palette.NONE);
        this.skuController.setBrandPattern(SkuUnit.Pattern2.NONE);
        this.skuController.updatePanel();
        if (this.makeupCamera instanceof CameraViewCallbacks) {
            ((CameraViewCallbacks)this.makeupCamera).onCameraStop();
        }

        this.notifyFilterChanged(false);
    }

    protected float getPanelOffset() {
        return 0.0F;
    }

    final ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyEffectFuture() {
        // The selected guid is cleared before the effect is applied; the template reload is skipped
        // while this side is controlling.
        this.buttonHolder.setSelectedGuid("");
        return CameraBasePanel.applyBeautyModeWith(this.makeupCamera, this.getBeautyMode(), this.buttonHolder.isControlling());
    }

    void applyMetadata(SkuMetadata metadata) {
        this.skuController.notifySkuChanged(metadata);
    }

    /**
     * A series change pushes the newly selected SKU to the controller and reports the effect as
     * applied.
     */
    SkuUnit.SkuUnitBuilder createSkuController() {
        SkuUnit.SkuUnitBuilder builder = (new SkuUnit.SkuUnitBuilder(this)).setSeriesChangeListener(new SkuUnit.SeriesChangeListener() {
            @Override
            public void onSeriesChange(SkuUnit unit, SkuMetadata metadata, boolean startTryout) {
                OneBrandBasePanel.this.applyMetadata(unit.getSelectedSku());
                OneBrandBasePanel.this.onApplyStateChanged(true);
            }
        }).enableSeriesPanel();
        // Sub-types are set only when a subclass returns one; FACE_CONTOUR also adds
        // HIGHLIGHT_CONTOUR so both sub-types are offered.
        if (getSubType() != null) {
            if (this.getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                builder.setSubTypes(getSubType(), ItemSubType.HIGHLIGHT_CONTOUR);
            } else {
                builder.setSubTypes(getSubType());
            }
        }

        if (this.isSkuItemPanelEnabled()) {
            builder.enableSkuItemPanel();
        }

        return builder;
    }

    /** Whether the SKU unit gets its item panel; off unless a panel turns it on. */
    protected boolean isSkuItemPanelEnabled() {
        return false;
    }

    public ItemSubType getSubType() {
        return null;
    }

    /**
     * Builds the SKU controller, then accepts a deep link only when extras exist, their SkuType
     * maps to this panel's beauty mode, and no metadata is held yet for that mode. For example, a
     * link typed for another mode, or a second visit after metadata was stored, skips straight to
     * the template.
     */
    private Single<Boolean> initSkuFromIntent() {
        this.skuController = this.createSkuController().build();
        Bundle bundle = Objects.requireNonNull(this.getActivity()).getIntent().getExtras();
        BeautyMode mode;
        if (bundle != null) {
            mode = BeautyMode.valueOfDeepLinkType(bundle.getString("SkuType"));
        } else {
            mode = BeautyMode.UNDEFINED;
        }

        if (bundle != null && mode == this.getBeautyMode() && EditDataHolder.getMetadata(this.getBeautyMode()) == null) {
            this.deepLinkApplied = true;
            String skuType = bundle.getString("SkuType", "");
            String skuGuid = bundle.getString("SkuGuid", "");
            String skuItemGuid = bundle.getString("SkuItemGuid", "");
            String skuSubItemGuid = bundle.getString("SkuSubitemGuid", "");
            String intensitiesText = SkuTemplateUtils.getIntensitiesText(skuType, skuItemGuid, skuSubItemGuid);
            String intensitiesImage = SkuTemplateUtils.getIntensitiesImage(skuType, skuItemGuid, skuSubItemGuid);
            // The SKU is looked up by guid, and the whitelist check on that guid is passed along
            // with it.
            EditDataHolder.setMetadata(mode, SkuManager2.getInstance().getSku(skuGuid, SkuUnit.isWhiteListed(skuGuid)));
            List<String> skuSetGuids = bundle.getStringArrayList("SkuSetGuids");
            String focusSkuSetGuid = bundle.getString("focusSkuSetGuid", "");
            if (!TextUtils.isEmpty(intensitiesText)) {
                EffectManager.getInstance().setIntensitiesText(mode, intensitiesText);
            }

            if (!TextUtils.isEmpty(intensitiesImage)) {
                EffectManager.getInstance().setIntensitiesImage(mode, intensitiesImage);
            }

            // An explicit focusSkuSetGuid wins; otherwise the first entry of SkuSetGuids is used,
            // so a list [a, b] with no focus value focuses a.
            if (!TextUtils.isEmpty(focusSkuSetGuid)) {
                EffectManager.getInstance().setFocusSkuSetGuid(mode, focusSkuSetGuid);
            } else if (!CollectionUtils.isEmpty(skuSetGuids)) {
                EffectManager.getInstance().setFocusSkuSetGuid(mode, skuSetGuids.get(0));
            }

            // The effect manager applies only when some extra beyond SkuType and SkuGuid is
            // present; a link with just those two stores the metadata without calling apply.
            boolean intensityExist = !TextUtils.isEmpty(skuItemGuid) || !TextUtils.isEmpty(skuSubItemGuid) || !TextUtils.isEmpty(intensitiesText) || !TextUtils.isEmpty(intensitiesImage) || !TextUtils.isEmpty(focusSkuSetGuid) || !CollectionUtils.isEmpty(skuSetGuids);
            if (intensityExist) {
                EffectManager.getInstance().apply();
            }
        }

        // Re-registered on every initPanel run; each click steps the SKU controller back one
        // level.
        this.findView(R.id.onebrand_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OneBrandBasePanel.this.skuController.goBack();
            }
        });
        // The live template is read from the effect manager after the deep-link values were
        // written, so they shape what is applied; on success the selected SKU is pushed to the
        // controller.
        return this.skuController.applyTemplate(TemplateItem.createLive(EffectManager.getInstance(), this.getBeautyMode(), this.getSubType()))
                .doOnSuccess(result -> this.applyMetadata(this.skuController.getSelectedSku()));
    }

    private void findMainMenuRecycler() {
        this.mainMenuRecycler = (RecyclerView)this.rootView.findViewById(R.id.livePanelMainMenuRecyclerView);
    }

    /**
     * The return type is inferred from the caller, so asking for the wrong view type fails with
     * ClassCastException at the assignment.
     */
    public final <V extends View> V findView(int id) {
        return this.rootView.findViewById(id);
    }

    final void clearMakeupMode() {
        EffectManager.getInstance().reset(this.getBeautyMode());
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        // Only LEFT and RIGHT are handled, and subclasses can turn fling handling off entirely.
        if (this.shouldHandleFling()) {
            if (direction == FlingGestureListener.Direction.LEFT || direction == FlingGestureListener.Direction.RIGHT) {
                OneBrandPatternAdapter adapter = this.getPatternAdapter();
                // Skips the fling when there is no adapter, only one pattern or no selected pattern,
                // so computeNextPage is never called with nothing to move from or to.
                if (adapter == null || adapter.getItemCount() <= 1 || adapter.getSelectedPositions().isEmpty()) {
                    return;
                }

                // Ignored while the live makeup control is busy, so a fling cannot start a second
                // pattern change.
                if (LiveMakeupCtrl.isBusy()) {
                    return;
                }

                int nextPageIndex = computeNextPage(direction, adapter.getItemCount(), adapter.getSelectedPositions());
                this.onPatternSelected(nextPageIndex);
                // The hint shows a 1-based number, so index 0 reads as pattern 1.
                String message = String.format(Globals.getInstance().getString(R.string.camera_live_preview_hint_pattern), nextPageIndex + 1);
                this.makeupCamera.showHint(message);
            }
        }

    }

    protected boolean shouldHandleFling() {
        return true;
    }

    /**
     * LEFT moves forward from the highest applied position, RIGHT back from the lowest, wrapping
     * at both ends. With 5 patterns: {4} LEFT gives 0, {0} RIGHT gives 4, {1,2} RIGHT gives 0.
     * When positions are spread by more than one, the start is always the highest, so {1,3} RIGHT
     * gives 2. An empty collection throws NoSuchElementException from Collections.max.
     */
    public static int computeNextPage(FlingGestureListener.Direction direction, int patternCount, Collection<Integer> appliedEffectPositions) {
        int from = direction == FlingGestureListener.Direction.LEFT ? Collections.max(appliedEffectPositions) : Collections.min(appliedEffectPositions);
        boolean appliedMultiEffect = Collections.max(appliedEffectPositions) - Collections.min(appliedEffectPositions) > 1;
        if (appliedMultiEffect) {
            from = Collections.max(appliedEffectPositions);
        }

        int to = from + (direction == FlingGestureListener.Direction.LEFT ? 1 : -1);
        if (to < 0) {
            to = patternCount - 1;
        }

        if (to >= patternCount) {
            to = 0;
        }

        return to;
    }

    /**
     * The position to restore in a list of count items: the selected one, or the first when
     * nothing (-1) or a position past the end is selected.
     */
    static int computeTargetPattern(int count, int selected) {
        return selected >= 0 && selected < count ? selected : 0;
    }

    /**
     * Runs the whole setup again: a new SKU controller, a fresh read of the intent, a new busy
     * session and a new back-button listener.
     */
    public void onReload() {
        this.initPanel();
    }

    protected void applyPatternChange(SkuUnit.Palette selected) {
        // Requires SKU metadata on the controller; the palette id picks which product details are
        // loaded and shown.
        this.productItemInfo.loadProductInfo(this.skuController.getSkuMetadata().getGuid(), selected.getId());
        this.productItemInfo.showItemInfo();
    }

    @Override
    public void onSizeChanged(SkuUnit unit, int size) {
        // A size of 0 hides the menu container (INVISIBLE) and the camera buttons; any other size
        // shows both.
        this.findView(R.id.liveCamMenuContainer).setVisibility(size == 0 ? View.INVISIBLE : View.VISIBLE);
        this.setMenuVisible(size != 0);
    }

    /**
     * Shows the camera's media buttons and top bar with the SKU menu; they are hidden (INVISIBLE)
     * while the SKU panel covers the screen.
     */
    protected void setMenuVisible(boolean visible) {
        CameraButtonsHelper.of(this.getActivity(), R.id.cameraMediaButtonContainer, R.id.cameraTopBarContainer)
                .setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    protected abstract CLMakeupLiveFilter createMakeupFilter();

    /**
     * Series selection is set first because findSelectedItemIndex reads the main menu's selected
     * position; when no series is found the pattern index also comes back as -1.
     */
    protected final void syncSelections() {
        if (this.getMainMenuAdapter() != null) {
            int position = this.findSelectedSeriesIndex();
            if (position > -1) {
                this.getMainMenuAdapter().setSelectedPosition(position);
            } else {
                this.getMainMenuAdapter().clearSelection();
            }

            RecyclerViewScrollHelper.scrollToPosition(this.getMainMenuRecycler(), position);
            if (this.getPatternAdapter() != null) {
                int itemIndex = this.findSelectedItemIndex();
                if (itemIndex > -1) {
                    this.getPatternAdapter().setSelectedPosition(itemIndex);
                } else {
                    this.getPatternAdapter().clearSelection();
                }

                RecyclerViewScrollHelper.scrollToPosition(this.getPatternRecycler(), itemIndex);
            }
        }
    }

    protected abstract void scrollToPattern(int position);

    protected int findSelectedSeriesIndex() {
        return this.getMainMenuAdapter() == null ? -1 : this.getMainMenuAdapter().findPosition(this.skuController.getSelectedSku());
    }

    protected int findSelectedItemIndex() {
        // Gives -1 when there is no pattern adapter or no series is selected, so a pattern is
        // never matched without a series.
        return this.getPatternAdapter() != null && this.getMainMenuAdapter().getSelectedPosition() != -1 ? this.getPatternAdapter().findPosition(this.skuController.getSelectedItem()) : -1;
    }

    protected abstract RecyclerView getPatternRecycler();

    /**
     * ListenableFutureTask is itself the Runnable handed to AsyncTask's thread pool and the future
     * returned, so createMakeupFilter runs off the main thread.
     */
    private ListenableFuture<CLMakeupLiveFilter> submitFilterTask() {
        ListenableFutureTask<CLMakeupLiveFilter> task = ListenableFutureTask.create(new Callable<CLMakeupLiveFilter>() {
            @Override
            public CLMakeupLiveFilter call() throws Exception {
                return OneBrandBasePanel.this.createMakeupFilter();
            }
        });
        AsyncTask.execute(task);
        return task;
    }

    protected abstract ColorAdapter<?, ?> getMainMenuAdapter();

    protected abstract ColorAdapter<?, ?> getSecondaryAdapter();

    protected abstract OneBrandPatternAdapter getPatternAdapter();

    protected boolean isCurrentSkuSelected() {
        // False when there is no main menu adapter; otherwise the adapter decides whether its
        // current position counts as selected.
        return this.getMainMenuAdapter() != null && this.getMainMenuAdapter().isItemSelected(this.getMainMenuAdapter().getSelectedPosition());
    }

    protected abstract void onPatternSelected(int position);

    protected abstract OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView);

    protected abstract void onApplyStateChanged(boolean applied);

    protected abstract boolean hasBrandLayout();

    /**
     * Call after the effect state is set, since the callback checks whether this beauty mode is
     * applied.
     */
    protected final void startFilterLoad() {
        // CallingThread.MAIN runs the callback on the main thread, since it reads views and sets
        // the zoom state.
        FutureUtils.addCallback(this.submitFilterTask(), this.applyFutureCallback, CallingThread.MAIN);
    }

    abstract DataEditCenter.DataEditor getEditCenter();

    /**
     * Ids not found in rootView are skipped without error.
     */
    public final void setVisibilityForViews(int visibility, int... ids) {
        for (int id : ids) {
            View v = this.findView(id);
            if (v != null) {
                v.setVisibility(visibility);
            }
        }

    }

    /**
     * The event is built and sent on the analytics scheduler; the empty observer discards the
     * result and any error.
     */
    private void logTryoutEvent() {
        Single.fromCallable(() -> {
            return this.createTryoutEvent();
        }).subscribeOn(CLFlurryAgentHelper.SCHEDULER).subscribe(RxCallbacks.emptyObserver());
    }

    private YMKTryoutEvent createTryoutEvent() throws Exception {
        // The feature comes from the beauty mode and the page from getTryoutPage, which subclasses
        // may override; the applied item details are then read from the subclass's edit center.
        YMKTryoutEvent event = new YMKTryoutEvent(this.getBeautyMode().getEventFeature(), this.getTryoutPage());
        YMKApplyBaseEvent.applyItem(this.getBeautyMode().getEventFeature(), this.getEditCenter(), event);
        event.send();
        return event;
    }

    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    /**
     * Changes no visibility; when the permission check passes it only links accessibility
     * traversal: top bar, preview text, watermark, then the SKU series grid.
     */
    public static void hideCameraOverlays(Activity activity) {
        if (PermissionChecker.forActivity(activity).pass()) {
            View topContainer = activity.findViewById(R.id.cameraTopBarContainer);
            View messageBgView = activity.findViewById(R.id.brand_watermark_container);
            View messageTextView = activity.findViewById(R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(topContainer, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(messageTextView, R.id.brand_watermark_container);
            AccessibilityUtils.setTraversalBefore(messageBgView, R.id.skuSeriesGridView);
        }

    }

    /**
     * Same traversal links as hideCameraOverlays, except the watermark leads to the product info,
     * plus links from the main menu to the category bar, category bar to media buttons, and media
     * buttons to the camera mode container.
     */
    public static void hideExtraOverlays(Activity activity) {
        if (PermissionChecker.forActivity(activity).pass()) {
            View topContainer = activity.findViewById(R.id.cameraTopBarContainer);
            View messageBgView = activity.findViewById(R.id.brand_watermark_container);
            View messageTextView = activity.findViewById(R.id.consultation_mode_preview_text);
            View menuView = activity.findViewById(R.id.live_makeup_main_menu);
            View categoryView = activity.findViewById(R.id.liveCameraCategoryContainer);
            View mediaView = activity.findViewById(R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(topContainer, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(messageTextView, R.id.brand_watermark_container);
            AccessibilityUtils.setTraversalBefore(messageBgView, R.id.product_item_info);
            AccessibilityUtils.setTraversalBefore(menuView, R.id.liveCameraCategoryContainer);
            AccessibilityUtils.setTraversalBefore(categoryView, R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(mediaView, R.id.cameraModeContainer);
        }

    }

    /**
     * Turns each effect-applied callback from the SKU panel into a tryout analytics event.
     */
    public class SkuPanelCallback extends SkuPanel.LogHolder {
        @Override
        public void onEffectApplied() {
            OneBrandBasePanel.this.logTryoutEvent();
        }
    }
}
