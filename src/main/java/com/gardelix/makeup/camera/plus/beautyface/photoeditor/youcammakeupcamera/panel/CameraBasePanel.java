/*
 * Fragment base for a live-camera makeup panel. It inflates the panel, builds a SKU unit with the
 * product, palette and pattern lists, reads any try-on deep link from the activity's intent, and
 * slides the panel in once the lists are loaded. The normal start runs onActivityCreated, then
 * initPanel (views, colour grid, busy indicator), then initSkuUnit (purchase check and loadItems),
 * then finishInitAfterSku, and finally initPanelAnimationUnit, which waits for the next layout
 * before doEnter plays the enter animation. A link that needs a download takes its own path
 * through DeepLinkHandler.handleIntent, startDownloadSku and afterSkuReady or afterSkuFailed; each
 * of these rebuilds the panel and then sets up the animation. Subclasses supply the adapters, the
 * panel height and the apply configuration, and selections reach the camera through
 * ApplyEffectCtrl, with per-mode palette and pattern guids shared in the EffectManager singleton.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.CLFlurryAgentHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.EventHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMK1To1TryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKHairCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.Result;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuDownloadConfig;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusyDialogSession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ExclusiveModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ProductItemInfoHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.MessageSender;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerViewScrollHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuItemBinder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuSetUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.CheckPurchaseTask;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model.BaseMessage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model.TrySkuMessage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCameraView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.unit.PanelAnimationUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.BaseItemAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ColorAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.AppContext;
import com.pf.common.checks.Checks;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.FluentFuture2;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.rx.RxRunnables;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ConsultationModeHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.EmptyChecker;
import com.pf.common.utility.ThrowableUtils;
import com.pf.common.utility.Toaster;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSession;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateData;

import io.reactivex.CompletableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ViewOptions;

/**
 * Abstract base for the camera's per-mode panels. It listens to its SKU unit's size changes
 * (onSizeChanged) so the camera's other controls can be hidden while the unit's expanded list is
 * open.
 */
public abstract class CameraBasePanel extends LiveMakeupPanel implements SkuUnit.SizeChangeListener {

    /**
     * Built from an empty intent, whose extras are null, so parseIntentStatus gives an invalid
     * status. It is the placeholder intentState until onActivityCreated parses the activity's real
     * intent.
     */
    final DeepLinkHandler defaultIntentState = new DeepLinkHandler(new Intent(), BeautyMode.UNDEFINED);
    @Deprecated
    final ClickDebouncer deprecatedLock = new ClickDebouncer();
    /**
     * Owns the busy dialog opened by showBusySession for a deep-link download. Back presses,
     * afterSkuReady and afterSkuFailed all close it through this one holder.
     */
    private final ResourceHolder sessionHolder = new ResourceHolder();
    /** Whether a capture (photo or video) is running on the camera; the SKU panel takes no touches then. */
    public final CaptureState captureState = new CaptureState();

    /** A capture in progress, which may be paused. */
    public static final class CaptureState {
        private boolean active;
        private boolean paused;

        public boolean isActive() {
            return active;
        }

        public boolean isPaused() {
            return paused;
        }

        /**
         * Ending a capture also clears the pause flag, so the next capture never starts out
         * paused.
         */
        public void setActive(boolean active) {
            this.active = active;
            if (!active) {
                paused = false;
            }
        }

        public void setPaused(boolean paused) {
            this.paused = paused;
        }
    }
    /**
     * Consumes every touch by returning true. initViews puts it on the colour container so touches
     * on the panel stop there and do not reach the views behind it.
     */
    protected final View.OnTouchListener blockTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
    /**
     * Set in onActivityCreated from CameraCtrl.isLaunchedFromIntent. initUIAfterSkuUnitReady hides
     * the media buttons when this is true and neither exclusive mode, a camera launch nor a video
     * call applies.
     */
    protected boolean applyFromIntent;
    protected boolean launchedFromBarcode;
    protected SkuUnit skuUnit;
    protected CameraPaletteAdapter paletteAdapter;
    protected CameraPatternAdapter patternAdapter;
    /**
     * Starts as the no-op sender so nothing is sent before initModeFlags runs. initModeFlags swaps
     * in the camera when the camera implements MessageSender.
     */
    protected MessageSender messageSender = MessageSender.NOP;
    /** In a video consultation meeting with a peer. */
    protected boolean hasMeetingInfo;
    /**
     * Set once by initModeFlags. With isVideoCall it selects the exclusive-mode UI, and it makes
     * onSizeChanged hide only the media button container.
     */
    protected boolean isFromCamera;
    protected boolean isVideoCall;
    protected boolean isPhotoMode;
    protected boolean isShoppingMode;
    /** The hair camera's panels have no close button. */
    protected boolean hideCloseButton;
    protected boolean showMediaButtonsOnly;
    /** Products can be put in the shopping cart from the palette. */
    protected boolean isLiveSkuEnabled;
    /**
     * Product information strip for the selected item. It is created in initViews and refreshed by
     * updatePanelUnit.
     */
    private ProductItemInfoHolder panelUnit;
    View closeButtonContainer;
    ImageView watermarkView;
    CameraButtonsHelper exclusiveModeIcons;
    CameraButtonsHelper cameraBackIcons;
    /**
     * Replaced in onActivityCreated and in reload. In this class it is read only in
     * onActivityCreated, to decide whether local SKUs are loaded there.
     */
    DeepLinkHandler intentState = defaultIntentState;
    /**
     * Runs when the panel leaves, either at the end of the close button's leave animation or
     * directly from dismissPanel. setOnEnterRunnable replaces null with a no-op, so it is never
     * null.
     */
    private Runnable onEnterCallback = Runnables.doNothing();
    /**
     * False while SkuManager2's local SKU list is loading. initSkuUnit treats false as a reason to
     * emit the skip flag, so the picked state is not set up and the enter animation waits for the
     * load.
     */
    private boolean localSkuReady;
    /**
     * Snapshot of ExclusiveModeUnit.isActive() taken in initUIAfterSkuUnitReady. onResume compares
     * it with the live value and rebuilds the panel once exclusive mode has ended.
     */
    private boolean inExclusiveMode;
    /**
     * Last visibility reported through onSizeChanged. VISIBLE means the SKU unit's expanded list
     * is open, and handleBack collapses it before doing anything else.
     */
    private int exclusiveVisibility = View.GONE;
    /**
     * Root view from onCreateView. Every findViewOf lookup goes through it.
     */
    private View panelView;
    private PanelAnimationUnit panelAnimationUnit;
    /**
     * Passed by onActivityCreated to initPanel as its skipInit flag, which ends up as updateMenu's
     * argument.
     */
    private boolean skipEnter;
    private RecyclerView colorGridView;
    /**
     * Passed to initPanel as skipInit when onResume rebuilds the panel after exclusive mode ends.
     */
    private boolean panelVisible;
    /**
     * Tail of the chain of SKU-unit loads. Each initSkuUnit call appends its load to this single
     * and caches the result, so a new load starts only after the previous one has emitted. It
     * starts as an already emitted false.
     */
    private io.reactivex.Single<Boolean> skuUnitSingle = io.reactivex.Single.just(Boolean.valueOf(false));
    // Passes only while the panel animation has not been set up yet.
    private final ActivityUtils.PermissionResult hangUpFilter = new ActivityUtils.PermissionResult() {
        @Override
        public boolean pass() {
            // Used on the delayed paths (local SKU load, download failure, cached deep link).
            // There a panel that already has its animation unit does not build a second one, and
            // does not wire the close button again.
            return CameraBasePanel.this.panelAnimationUnit == null;
        }
    };

    /**
     * Layout inflated by onCreateView. A subclass that returns another layout must keep the ids
     * that initViews and initRecyclerView look up.
     */
    protected int getLayoutId() {
        return R.layout.panel_live_cam_base_multi_brand;
    }

    protected abstract ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> createApplyConfiguration();

    protected void onPrepareEnter() {}

    protected void onPrepareLeave() {}

    protected abstract CameraPatternAdapter createPatternAdapter(RecyclerView patterGrid, boolean isCreateInitLocalSkuTask);

    protected abstract RecyclerView getPatternRecycler();

    protected abstract void updateMenu(boolean skipInit);

    protected abstract CameraPaletteAdapter createPaletteAdapter(boolean isCreateInitLocalSkuTask);

    protected abstract CameraPaletteAdapter getPaletteAdapter();

    protected abstract CameraPatternAdapter getPatternAdapter();

    void onSkuChanged(SkuMetadata metadata) {}

    @Override
    public View getPanelView() {
        // Returns null here. The inflated root is kept in the private panelView field and reached
        // through findViewOf.
        return null;
    }

    protected abstract float getPanelHeight();

    protected final RecyclerView getColorGridView() {
        return colorGridView;
    }

    /** The first-level list: the palettes of the selected product. */
    protected RecyclerView getPaletteRecycler() {
        return colorGridView;
    }

    /** The panel's fragment was resumed. */
    public void onPanelResumed() {
    }

    /**
     * Returns the lists to no selection when the live camera's preview shows again (LiveCameraCtrl, outside exclusive
     * mode); not on the panel's own resume, which keeps the selection of the applied effect.
     */
    public void refreshOnResume() {
    }

    /**
     * Requires skuUnit to be built. getLookId checks that before calling it.
     */
    public final String getSkuGuid() {
        return skuUnit.getSku().getGuid();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final DebugLog.TraceSection trace = DebugLog.trace("CameraBasePanel", "inflate");

        Log.info("CameraBasePanel", "onCreateView");
        final View view = inflater.inflate(getLayoutId(), container, false);
        panelView = view;
        trace.close();

        // Stays invisible until the layout listener set in initPanelAnimationUnit makes it visible
        // just before the enter animation starts.
        view.setVisibility(View.INVISIBLE);

        return view;
    }

    public void setPanelVisible(final boolean visible) {
        this.panelVisible = visible;
    }

    /**
     * Notifies the SKU event listener and the subclass first. The exclusive-mode check below then
     * decides whether the panel must be rebuilt.
     */
    @Override
    public void onResume() {
        final DebugLog.TraceSection trace = DebugLog.trace("CameraBasePanel", "onResume");
        Log.info("CameraBasePanel", "onResume");
        super.onResume();

        getSkuEventListener().onPanelResumed();
        onPanelResumed();

        // The panel was built in exclusive mode and that mode has ended since. The mode's effect
        // is enabled again and the panel is rebuilt with a live template, so
        // initUIAfterSkuUnitReady swaps the exclusive UI for the normal one.
        if (inExclusiveMode && !ExclusiveModeUnit.isActive()) {
            EffectManager.getInstance().enableMode(getBeautyMode());
            initPanel(panelVisible, TemplateItem.createLive(EffectManager.getInstance(), getBeautyMode(), getFeatureSubType()))
                    .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(),
                            (io.reactivex.functions.Consumer<Throwable>) error -> Log.error("CameraBasePanel", "onResume() to leave Exclusive mode", error));
        }

        trace.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        getSkuEventListener().onPanelPaused();
    }

    /**
     * Sets up the slide animation. The checker lets a caller refuse a second setup (hangUpFilter
     * fails once panelAnimationUnit exists), and a dead activity stops it too. It wires the close
     * button, positions the panel by its height, and defers the enter animation to the next layout
     * pass.
     */
    private void initPanelAnimationUnit(final View view, final ActivityUtils.PermissionResult checker) {
        final DebugLog.TraceSection trace = DebugLog.trace("CameraBasePanel", "initPanelAnimationUnit");

        Log.info("CameraBasePanel", "initPanelAnimationUnit");
        if (!checker.pass() || !ActivityUtils.isAlive(getActivity())) {
            return;
        }

        panelUnit.hideItemInfo();
        panelAnimationUnit = new PanelAnimationUnit(getActivity(), view);

        closeButtonContainer.setOnClickListener(PermissionChecker.wrap(PermissionChecker.allOf(PermissionChecker.forActivity(getActivity()),
                PermissionChecker.forFragment(CameraBasePanel.this)), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener removes itself first, so repeated taps during the leave animation
                // start nothing. After that, dismissPanel finds no listener and runs
                // onEnterCallback directly.
                v.setOnClickListener(null);

                if (getActivity() != null) {
                    final Bundle bundle = getActivity().getIntent().getExtras();
                    // The third argument says whether the activity was started without the bottom
                    // container. A missing extras bundle counts as false.
                    panelAnimationUnit.leave(getPanelHeight(), onEnterCallback,
                            Boolean.valueOf(bundle != null && bundle.getBoolean("WITHOUT_BOTTOM_CONTAINER", false)));
                }

                panelUnit.hideItemInfo();
                buttonHolder.hide();
                onPanelHidden();
            }
        }));

        panelAnimationUnit.setPanelY(getPanelHeight());

        Log.info("CameraBasePanel", "initPanelAnimationUnit register OnLayoutChangeListener");

        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.info("CameraBasePanel", "initPanelAnimationUnit onLayoutChange");
                // Removed on its first call, so the enter animation runs once per setup and not on
                // every later relayout.
                view.removeOnLayoutChangeListener(this);

                // Posted to the UI thread and dropped if createHangUpFilter's activity or fragment
                // check fails by the time it runs.
                Globals.runOnUiThread(PermissionChecker.wrap(createHangUpFilter(), new Runnable() {
                    @Override
                    public void run() {
                        Log.info("CameraBasePanel", "initPanelAnimationUnit triggerAnimationDoEnter");
                        panelView.setVisibility(View.VISIBLE);
                        doEnter();
                    }
                }));
            }
        });

        trace.close();
    }

    /**
     * Combines the activity and fragment checks, and both must pass. It guards the delayed enter
     * steps.
     */
    private ActivityUtils.PermissionResult createHangUpFilter() {
        return PermissionChecker.allOf(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(CameraBasePanel.this));
    }

    private void doEnter() {
        if (panelAnimationUnit == null) {
            return;
        }

        // This local shadows the skipEnter field, which plays no part here. The flag comes from
        // the WITHOUT_BOTTOM_CONTAINER_ENTER extra and is false when the activity, its intent or
        // the extras are null.
        final boolean skipEnter = getActivity() != null
                && getActivity().getIntent() != null
                && getActivity().getIntent().getExtras() != null
                && getActivity().getIntent().getExtras().getBoolean("WITHOUT_BOTTOM_CONTAINER_ENTER", false);

        final DebugLog.TraceSection trace = DebugLog.trace("CameraBasePanel", "doEnter");
        // When the animation ends, and the checks still pass, the product info is refreshed, the
        // consultation buttons show and onEnterAnimationEnd runs.
        panelAnimationUnit.enter(getPanelHeight(), PermissionChecker.wrap(createHangUpFilter(), new Runnable() {
            @Override
            public void run() {
                final DebugLog.TraceSection trace = DebugLog.trace("CameraBasePanel", "onEnterRunnable");
                updatePanelUnit(skuUnit);
                buttonHolder.show();
                onEnterAnimationEnd();
                trace.close();
            }
        }), Boolean.valueOf(skipEnter));
        trace.close();
    }

    @Override
    protected void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();

        if (canProceed()) {
            final SkuUnit unit = skuUnit;
            if (unit != null) {
                unit.onPanelEntered();
            }
        }
    }

    /**
     * Applies getPanelHeight to the media buttons' offset again. It does nothing before the
     * animation unit exists or after onDestroy.
     */
    final void relayoutPanel() {
        final PanelAnimationUnit unit = this.panelAnimationUnit;
        if (unit != null) {
            unit.setMediaButtonOffset(getPanelHeight());
        }
    }

    public void setSkipEnter(final boolean skipEnter) {
        this.skipEnter = skipEnter;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        final DebugLog.TraceSection trace = DebugLog.trace("CameraBasePanel", "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        applyFromIntent = CameraCtrl.isLaunchedFromIntent(Checks.checkNotNull(getActivity()).getIntent());
        launchedFromBarcode = CameraCtrl.isFromBarcode(Checks.checkNotNull(getActivity()).getIntent());
        intentState = new DeepLinkHandler(getActivity().getIntent(), getBeautyMode());
        initModeFlags(getActivity().getIntent());
        // The button unit is created before hasMeetingInfo is read from the holder.
        // registerVideoConsultationListener then reads getButtonType with the updated value.
        buttonHolder.setButtonUnit(VideoConsultationPanelButtonUnit.create(getButtonType(),
                VideoConsultationUtility.isVideoConsultation(), this, messageSender));
        hasMeetingInfo = buttonHolder.isConnected();
        registerVideoConsultationListener();

        // A link to a built-in SKU still loads local SKUs here and passes true as skipInit. A link
        // that needs a download leaves the local load to startDownloadSku, which concatenates
        // createLocalSkuOnce.
        if (!intentState.needsSkuDownload()) {
            initLocalSku(intentState.hasBuiltInSku());
        }

        initPanel(skipEnter, TemplateItem.createLive(EffectManager.getInstance(), getBeautyMode(), getFeatureSubType()))
                .subscribe((io.reactivex.functions.Consumer<Boolean>) ready ->
                        {
                            if (ready) {
                                initPanelAnimationUnit(panelView, ActivityUtils.PermissionResult.ALWAYS_PASS);
                            }
                        },
                        (io.reactivex.functions.Consumer<Throwable>) error -> Log.error("CameraBasePanel", "onActivityCreated()", error));

        trace.close();
    }

    /** Binds the consultation button of the panel to its action. */
    protected void registerVideoConsultationListener() {
        buttonHolder.showButton(getButtonType(), null);
    }

    /**
     * Derives the mode flags once from the launch intent and the camera. Only isPhotoMode changes
     * later, through setPhotoMode.
     */
    private void initModeFlags(Intent intent) {
        messageSender = makeupCamera instanceof MessageSender ? (MessageSender) makeupCamera : MessageSender.NOP;
        isFromCamera = CameraCtrl.isLaunchedFromCamera(intent);
        isVideoCall = makeupCamera != null && makeupCamera.isVideoCam();
        isPhotoMode = !CameraCtrl.isLiveMode(intent);
        isShoppingMode = CameraCtrl.isShopCamera(intent);
        hideCloseButton = CameraCtrl.isHairCam(intent);
        showMediaButtonsOnly = CameraCtrl.isToolViewHidden(intent);
        isLiveSkuEnabled = CameraCtrl.isShopLiveMode(intent);
    }

    @Override
    public void onDestroy() {
        // Clearing the animation unit turns doEnter and relayoutPanel into no-ops, makes
        // isPanelHidden true and isPanelAnimating false, and lets hangUpFilter pass again.
        panelAnimationUnit = null;
        super.onDestroy();
    }

    /**
     * With the colour picker enabled, back opens the picker and is consumed. Otherwise the busy
     * dialog is closed and the result is false when leaveExclusiveMode handled the back link, true
     * when it did nothing.
     */
    @Override
    public boolean onBackPressed() {
        if (FeatureFlags2.COLOR_PICKER.isEnabled()) {
            openColorPicker();
            return true;
        }
        sessionHolder.busySession.close();
        return !leaveExclusiveMode();
    }

    /**
     * The checks run in order: colour picker enabled (consume); SKU list expanded (collapse and
     * consume); exclusive mode active (leave through its back link); otherwise slide the panel
     * out. The last two return false.
     */
    public final boolean handleBack() {
        if (FeatureFlags2.COLOR_PICKER.isEnabled()) {
            return true;
        }
        if (exclusiveVisibility == View.VISIBLE) {
            skuUnit.collapse();
            return true;
        }
        if (leaveExclusiveMode()) {
            return false;
        }
        dismissPanel();
        return false;
    }

    /**
     * Returns true whenever exclusive mode is active and the activity is alive, even when no
     * activity handles the back URI; then a toast shows and the mode stays set. Returns false when
     * the mode is off or the activity is gone.
     */
    private boolean leaveExclusiveMode() {
        if (ExclusiveModeUnit.isActive()) {
            final Activity activity = getActivity();
            if (!ActivityUtils.isAlive(activity)) {
                return false;
            }

            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, ExclusiveModeUnit.getBackUri()));
                // Reset runs only after startActivity returns, so a failed launch leaves exclusive
                // mode on.
                ExclusiveModeUnit.reset();
            } catch (ActivityNotFoundException ignore) {
                Toaster.show("Can not direct to " + ExclusiveModeUnit.getBackUri());
            }

            return true;
        }
        return false;
    }

    /** Opens the product list of the panel's SKU unit; does nothing before the unit is built. */
    public void openSkuUnit() {
        if (skuUnit != null) {
            skuUnit.showSkuView();
        }
    }

    /** The live camera switched its preview between photo and video. */
    public void setPhotoMode(boolean photoMode) {
        this.isPhotoMode = photoMode;
    }

    /** The panel is off screen (left, or its animation is not set up yet); effects apply with the panel hidden. */
    protected final boolean isPanelHidden() {
        return panelAnimationUnit == null || panelAnimationUnit.isLeft();
    }

    /** The panel is sliding in or out; taps on its lists wait until it stops. */
    protected final boolean isPanelAnimating() {
        return panelAnimationUnit != null && panelAnimationUnit.isAnimating();
    }

    /** Runs once the panel has left the screen (same as setOnEnterRunnable). */
    public final void setOnHiddenCallback(final Runnable callback) {
        setOnEnterRunnable(callback);
    }

    /** Leaves the panel the way the close button does (same as dismissPanel). */
    public final void hide() {
        dismissPanel();
    }

    /** The guid of the SKU the panel shows, sent with teaching-mode messages; empty before the SKU unit exists. */
    public final String getLookId() {
        return skuUnit != null && skuUnit.getSkuMetadata() != null ? getSkuGuid() : "";
    }

    /** The panel's subtype (same as getFeatureSubType). */
    public ItemSubType getItemSubType() {
        return getFeatureSubType();
    }

    /**
     * Null is stored as a no-op so that dismissPanel and the close button can run it without a
     * check.
     */
    public final void setOnEnterRunnable(final Runnable onEnterCallback) {
        this.onEnterCallback = (onEnterCallback == null) ? Runnables.doNothing() : onEnterCallback;
    }

    /**
     * Prefers the close button's listener, which plays the leave animation and hides the info and
     * buttons. Once that listener is gone, either removed by its first click or never set because
     * initPanelAnimationUnit has not run, only the callback runs.
     */
    public final void dismissPanel() {
        if (this.closeButtonContainer != null && this.closeButtonContainer.hasOnClickListeners()) {
            this.closeButtonContainer.callOnClick();
        } else {
            this.onEnterCallback.run();
        }
    }

    /**
     * Requires skuUnit to be built.
     */
    void applySku(final SkuMetadata metadata) {
        skuUnit.selectSku(metadata);
    }

    /**
     * The order matters. initViews assigns the views that initUIAfterSkuUnitReady and
     * showExclusiveModeUi use, and those run only after the SKU unit is built. A failure inside
     * initViews is returned as an error result instead of being thrown. The busy indicator shown here
     * is closed at the end of the chain.
     */
    io.reactivex.Single<Boolean> initPanel(final boolean skipInit, TemplateItem item) {
        // skipInit is only logged here and forwarded through finishInitAfterSku to initPicked as
        // updateMenu's argument. It is separate from the skip flag that initSkuUnit emits.
        Log.info("CameraBasePanel", "init needToApplyFromIntent: " + skipInit, new NotAnError());

        final DebugLog.TraceSection trace0 = DebugLog.trace("CameraBasePanel", "initViews");
        try {
            initViews();
        } catch (Throwable error) {
            return io.reactivex.Single.error(error);
        }
        trace0.close();

        final DebugLog.TraceSection trace1 = DebugLog.trace("CameraBasePanel", "initRecyclerView");
        initRecyclerView();
        trace1.close();

        final DebugLog.TraceSection trace3 = DebugLog.trace("CameraBasePanel", "showBusyIndicator");
        // Opened before initSkuUnit so the indicator covers the SKU load. The doFinally below
        // closes it on success, error or dispose.
        final BusySession busySession = createBusySession();
        trace3.close();

        return initSkuUnit(item)
                .map(ready -> finishInitAfterSku(skipInit, ready))
                .doFinally(() -> {
                    final DebugLog.TraceSection trace5 = DebugLog.trace("CameraBasePanel", "busySession.close");
                    busySession.close();
                    trace5.close();
                });
    }

    /**
     * The ready argument is the skip flag emitted by initSkuUnit. When it is true the UI is still
     * updated, the picked state is left alone and false is returned, so onActivityCreated does not
     * start the animation. For example, a handled deep link gives true, so the result is false and
     * the download path starts the animation later. Otherwise initPicked runs and true is
     * returned.
     */
    private Boolean finishInitAfterSku(boolean skipInit, Boolean ready) throws Exception {
        final DebugLog.TraceSection trace6 = DebugLog.trace("CameraBasePanel", "initUIAfterSkuUnitReady");
        initUIAfterSkuUnitReady();
        trace6.close();

        if (ready) {
            return false;
        }

        final DebugLog.TraceSection trace7 = DebugLog.trace("CameraBasePanel", "initPicked");

        Log.info("CameraBasePanel", "begin initPicked");
        initPicked(skipInit);
        Log.info("CameraBasePanel", "finish initPicked");
        // The colour picker reads the palette list that initPicked has filled; a panel that fills it
        // later refreshes it then.
        if (!fillsPaletteLater()) {
            refreshColorPicker();
        }

        trace7.close();
        return true;
    }

    /**
     * When SkuManager2 is already initialised, the flag is set at once and nothing else happens.
     * Otherwise a busy indicator covers createLocalSkuOnce. Errors are logged and treated as
     * completion. If the fragment check still passes, the panel is rebuilt with a live template
     * and the animation is set up under hangUpFilter.
     */
    private void initLocalSku(final boolean skipInit) {
        Log.info("CameraBasePanel", "initLocalSku()");

        // Set false to represent that local sku is not ready.
        localSkuReady = false;

        if (SkuManager2.getInstance().isInitialized()) {
            Log.info("CameraBasePanel", "initLocalSku already finish, don't wait for sku");
            localSkuReady = true;
        } else {
            final BusySession busySession = createBusySession();

            createLocalSkuOnce()
                    .doOnError(error -> Log.error("CameraBasePanel", "initLocalSku", error))
                    .onErrorComplete()
                    .doOnComplete(() -> {
                        if (!PermissionChecker.forFragment(CameraBasePanel.this).pass()) {
                            return;
                        }

                        initPanel(skipInit, TemplateItem.createLive(EffectManager.getInstance(), getBeautyMode(), getFeatureSubType()))
                                .subscribe((io.reactivex.functions.Consumer<Boolean>) ready ->
                                                CameraBasePanel.this.initPanelAnimationUnit(CameraBasePanel.this.panelView, CameraBasePanel.this.hangUpFilter),
                                        (io.reactivex.functions.Consumer<Throwable>) error ->
                                                Log.error("CameraBasePanel", "createInitLocalSkuCompletable", error));
                    })
                    .doFinally(busySession::close)
                    .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, io.reactivex.internal.functions.Functions.emptyConsumer());
        }
    }

    /**
     * When SkuManager2 is already initialised, the returned completable completes at once. The
     * flag is cleared now and set back to true on the main thread only when a subscriber sees
     * completion, so an initSkuUnit that runs in between reads false.
     */
    private io.reactivex.Completable createLocalSkuOnce() {
        Log.info("CameraBasePanel", "begin initLocalSkuOnce");

        io.reactivex.Completable completable = io.reactivex.Completable.complete();

        // Set false to represent that local sku is not ready.
        localSkuReady = false;

        if (!SkuManager2.getInstance().isInitialized()) {
            completable = SkuManager2.getInstance().updateLocalSkus(getBeautyMode().getFeatureType().toString(),
                    ConsultationModeHelper.getConsultationKey());
        }

        return completable.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnComplete(() -> {
            localSkuReady = true;
            Log.info("CameraBasePanel", "initLocalSkuOnce complete");
        });
    }

    @Override
    public void refreshInitPanel() {
        initPanel(false, TemplateItem.createLive(EffectManager.getInstance(), getBeautyMode(), getFeatureSubType()))
                .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    /** The camera's new link for the open panel (a call's try-on of another SKU) is taken as the panel's first one is. */
    @Override
    public void reload() {
        // A fresh handler replaces intentState. onNewIntent's rebuild then handles the link
        // through handleDeepLink in initSkuUnit.
        intentState = new DeepLinkHandler(getActivity().getIntent(), getBeautyMode());
        onNewIntent();
    }

    /**
     * Reloads the SKU unit, hides the product info until the next update, and rebuilds the
     * exclusive-mode action strip for the current selection.
     */
    protected void reloadPanel() {
        skuUnit.reload();
        panelUnit.hideItemInfo();
        initActionButtons();
    }

    /**
     * Every lookup goes through findViewOf, so onCreateView must have run. closeButtonContainer is
     * assigned first because the cameraBackIcons group below includes it.
     */
    protected void initViews() {
        this.closeButtonContainer = findViewOf(R.id.livePanelCloseBtnContainer);
        this.panelUnit = new ProductItemInfoHolder(getBeautyMode(), panelView);
        findViewOf(R.id.liveColorContainerView).setOnTouchListener(blockTouchListener);

        this.watermarkView = findViewOf(R.id.exclusive_mode_watermark);
        // Two button groups that are switched against each other. exclusiveModeIcons holds the
        // watermark and its back icon; cameraBackIcons holds the media buttons, the close button
        // and the normal back icon. showExclusiveModeUi and showCameraBackIcon make one group
        // visible and the other gone.
        this.exclusiveModeIcons = CameraButtonsHelper.of(getActivity(), this.watermarkView,
                R.id.exclusiveModeCameraBackIcon);
        this.cameraBackIcons = CameraButtonsHelper.of(getActivity(), R.id.cameraMediaButtons,
                closeButtonContainer, R.id.cameraBackIcon);

        this.initColorPicker();
        this.initColorPickerStub();
    }

    /**
     * Picks one of four layouts, and the first match wins: exclusive mode, a camera launch or a
     * video call shows the exclusive UI; an intent launch hides the media buttons; a meeting hides
     * the close button; otherwise the normal back icon shows. The series listener also calls it on
     * every SKU change.
     */
    protected void initUIAfterSkuUnitReady() {
        Log.info("CameraBasePanel", "begin initUIAfterSkuUnitReady");

        this.inExclusiveMode = ExclusiveModeUnit.isActive();

        if (this.inExclusiveMode || isFromCamera || isVideoCall) {
            this.showExclusiveModeUi();
        } else if (this.applyFromIntent) {
            this.hideMediaButtons();
        } else if (hasMeetingInfo) {
            this.hideCloseButton();
        } else {
            this.showCameraBackIcon();
        }

        Log.info("CameraBasePanel", "finish initUIAfterSkuUnitReady");
    }

    protected void showExclusiveModeUi() {
        this.exclusiveModeIcons.setVisibility(View.VISIBLE);
        this.cameraBackIcons.setVisibility(View.GONE);
        // The watermark is looked up by the current SKU's guid, so skuUnit and its metadata must
        // exist. Calling this again after a SKU change switches the watermark to the new SKU.
        this.watermarkView.setImageURI(ExclusiveModeUnit.getWaterMarkUri(this.skuUnit.getSkuMetadata().getGuid()));
    }

    protected void hideMediaButtons() {
        // Hides the media buttons together with the close button as one group.
        CameraButtonsHelper.of(this.getActivity(), R.id.cameraMediaButtons,
                this.closeButtonContainer).setVisibility(View.GONE);
    }

    protected void hideCloseButton() {
        this.closeButtonContainer.setVisibility(View.GONE);
    }

    protected void showCameraBackIcon() {
        this.cameraBackIcons.setVisibility(View.VISIBLE);
        this.exclusiveModeIcons.setVisibility(View.GONE);
        this.watermarkView.setImageURI(null);
    }

    /**
     * Used only for the new-style picker. It reveals the picker's button stub, wires the picker's
     * close button to the leave dialog and its back button to openColorPicker, and shrinks the
     * original close button to zero size. A second call finds no stub, because an inflated
     * ViewStub leaves the hierarchy, and does nothing.
     */
    private void initColorPicker() {
        if (!FeatureFlags2.COLOR_PICKER.isNewStyle()) {
            return;
        }
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        final ViewStub editingNewColorPickerButtonContainerStub = findViewOf(R.id.editingNewColorPickerButtonContainerStub);
        if (activity != null && editingNewColorPickerButtonContainerStub != null) {
            // Making the stub visible inflates it. Only after that do the picker's close and back
            // button ids exist for the lookups below.
            editingNewColorPickerButtonContainerStub.setVisibility(View.VISIBLE);
            findViewOf(R.id.editingNewColorPickerCloseButton)
                    .setOnClickListener(v -> closeColorPicker(activity, v));
            View view = findViewOf(R.id.color_picker_camera_back);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(v -> onCloseClick(v));
            // Hide the original close button
            for (View closeView : CameraButtonsHelper.of(getView(), R.id.livePanelCloseBtnContainer)) {
                closeView.getLayoutParams().height = 0;
                closeView.getLayoutParams().width = 0;
                closeView.setLayoutParams(closeView.getLayoutParams());
            }
        }
    }

    private static void closeColorPicker(BaseFragmentActivity activity, View v) {
        ColorPickerUnit.showLeaveDialog(activity);
    }

    private void onCloseClick(View v) {
        openColorPicker();
    }

    /**
     * Used only for the old-style picker. Inflating the stub exposes its button, and a stub that
     * is already inflated, so no longer found, is skipped.
     */
    private void initColorPickerStub() {
        if (FeatureFlags2.COLOR_PICKER.isEnabled() && !FeatureFlags2.COLOR_PICKER.isNewStyle()) {
            final ViewStub editingColorPickerButtonStub = findViewOf(R.id.editingColorPickerButtonStub);
            if (editingColorPickerButtonStub != null) {
                editingColorPickerButtonStub.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the editor's colour picker for this mode. When the picker has a SKU set, only the type
     * and the edit data's SKU set guid are passed. Otherwise the SKU guid and type from the edit
     * metadata, plus the palette and pattern guids, identify the item.
     */
    protected void openColorPicker() {
        final DataEditCenter.DataEditor editDataBuilder = getEditCenterData();
        if (ColorPickerUnit.hasSkuSet()) {
            startActivity(new Intent(getContext(), EditViewActivity.class)
                    .putExtra("COLOR_PICKER_SKU_TYPE", getBeautyMode().getFeatureType().toString())
                    .putExtra("COLOR_PICKER_SKU_SET_ID", editDataBuilder.getSkuSetGuid()));
        } else {
            startActivity(new Intent(getContext(), EditViewActivity.class)
                    .putExtra("COLOR_PICKER_SKU_ID", editDataBuilder.getMetadata().getGuid())
                    .putExtra("COLOR_PICKER_SKU_TYPE", editDataBuilder.getMetadata().getType())
                    .putExtra("COLOR_PICKER_PALETTE_ID", editDataBuilder.getPaletteGuid())
                    .putExtra("COLOR_PICKER_PATTERN_ID", editDataBuilder.getPatternGuid()));
        }
    }

    /**
     * Builds the one-item action strip shown in exclusive mode. The source list is the pattern
     * adapter for pattern-based modes and the palette adapter otherwise. Nothing happens without
     * an adapter, without a selection (position -1) or without a live activity. Outside exclusive
     * mode the strip is hidden and nothing is bound.
     */
    protected void initActionButtons() {
        final BaseItemAdapter<?, ?> exclusiveModeAdapter;

        if (SkuTemplateUtils.isPatternBased(getBeautyMode())) {
            exclusiveModeAdapter = getPatternAdapter();
        } else {
            exclusiveModeAdapter = getPaletteAdapter();
        }

        if (exclusiveModeAdapter == null
                || exclusiveModeAdapter.getSelectedPosition() == -1
                || !ActivityUtils.isAlive(getActivity())) {
            return;
        }

        final RecyclerView actionButtonsView = findViewOf(R.id.exclusive_mode_action_button_container);

        if (ExclusiveModeUnit.isActive()) {
            actionButtonsView.setVisibility(View.VISIBLE);
        } else {
            actionButtonsView.setVisibility(View.GONE);
            return;
        }

        // A single view type whose layout is chosen by barcode mode at the time each holder is
        // inflated.
        final HolderTypeFactory.PaletteViewType<BaseItemAdapter.BaseViewHolder> actionButtonViewType = new HolderTypeFactory.PaletteViewType<BaseItemAdapter.BaseViewHolder>() {
            @Override
            public BaseItemAdapter.BaseViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public BaseItemAdapter.BaseViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                final View actionButtonView;
                if (ExclusiveModeUnit.isBarcodeMode()) {
                    actionButtonView = inflater.inflate(R.layout.unit_barcode_exclusive_mode_action_button, parent, false);
                } else {
                    actionButtonView = inflater.inflate(R.layout.unit_exclusive_mode_action_button, parent, false);
                }
                return new BaseItemAdapter.BaseViewHolder(actionButtonView);
            }
        };

        final BaseItemAdapter.BaseItem itemDataProvider =
                exclusiveModeAdapter.getItem3(exclusiveModeAdapter.getSelectedPosition());
        final BaseItemAdapter<BaseItemAdapter.BaseItem, BaseItemAdapter.BaseViewHolder> actionButtonAdapter = new BaseItemAdapter<BaseItemAdapter.BaseItem, BaseItemAdapter.BaseViewHolder>(getActivity(),
                Collections.singletonList(actionButtonViewType)) {
            @Override
            public void onBindViewHolder(BaseItemAdapter.BaseViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // In barcode mode the strip and its button container are forced visible and the
                // scan button opens the barcode page. Otherwise the strip takes the visibility
                // that the item's button container has after binding.
                if (ExclusiveModeUnit.isBarcodeMode()) {
                    actionButtonsView.setVisibility(View.VISIBLE);
                    holder.itemView.findViewById(R.id.item_button_container).setVisibility(View.VISIBLE);
                    holder.itemView.findViewById(R.id.item_scan_new_product_button).setOnClickListener(view -> onScanClick(view));
                } else {
                    actionButtonsView.setVisibility(holder.itemView.findViewById(R.id.item_button_container).getVisibility());
                }
            }

            private void onScanClick(View view) {
                new YMKLiveCamEvent(YMKLiveCamEvent.Operation.SCAN_PRODUCT,
                        CameraBasePanel.this.makeupCamera.getMode(), CameraBasePanel.this.makeupCamera.getTabCategory()).send();
                startBarcodeActivity();
            }

            // Copies each non-empty extra among SourceType, SourceId, format, CampaignID, StoreID
            // and CustomerID from the activity intent onto the barcode URI as a query parameter of
            // the same name, then opens it with ACTION_VIEW. For example, an intent with only
            // StoreID set adds just StoreID. A missing handler shows a toast.
            private void startBarcodeActivity() {
                final Activity activity = getHostActivity();
                if (!PermissionChecker.forActivity(activity).pass()) {
                    return;
                }

                try {
                    Intent intent = activity.getIntent();
                    Uri.Builder builder = ExclusiveModeUnit.getBarcodeUri().buildUpon();

                    if (!TextUtils.isEmpty(intent.getStringExtra("SourceType"))) {
                        builder.appendQueryParameter("SourceType", intent.getStringExtra("SourceType"));
                    }

                    if (!TextUtils.isEmpty(intent.getStringExtra("SourceId"))) {
                        builder.appendQueryParameter("SourceId", intent.getStringExtra("SourceId"));
                    }

                    if (!TextUtils.isEmpty(intent.getStringExtra("format"))) {
                        builder.appendQueryParameter("format", intent.getStringExtra("format"));
                    }

                    if (!TextUtils.isEmpty(intent.getStringExtra("CampaignID"))) {
                        builder.appendQueryParameter("CampaignID", intent.getStringExtra("CampaignID"));
                    }

                    if (!TextUtils.isEmpty(intent.getStringExtra("StoreID"))) {
                        builder.appendQueryParameter("StoreID", intent.getStringExtra("StoreID"));
                    }

                    if (!TextUtils.isEmpty(intent.getStringExtra("CustomerID"))) {
                        builder.appendQueryParameter("CustomerID", intent.getStringExtra("CustomerID"));
                    }

                    final Uri barcodeUri = builder
                            .build();
                    Log.info("CameraBasePanel", "startBarcodeActivity(): barcode uri = " + barcodeUri);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, barcodeUri));

                } catch (ActivityNotFoundException ignore) {
                    Toaster.show("Can not direct to " + ExclusiveModeUnit.getBarcodeUri());
                }
            }
        };

        // A single copy of the selected item with fresh template data. Its SKU item is taken from
        // the selected item.
        actionButtonAdapter.replaceItems(Collections.singletonList(new BaseItemAdapter.BaseItem(itemDataProvider.getKey(),
                new TemplateData(), itemDataProvider.getName(),
                itemDataProvider.getThumbnail(), false,
                itemDataProvider.getType()) {
            @Override
            public SkuUnit.SkuItem<?> getSkuItem() {
                return itemDataProvider.getSkuItem();
            }
        }));
        // Only logs the buy-now event. A hair-camera launch logs the hair-camera event; any other
        // launch logs the live-camera event with the camera's mode and tab. Nothing is logged once
        // the activity is gone.
        final Runnable buyNowAction = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (CameraCtrl.isHairCam(getActivity().getIntent())) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.BUY_NOW).send();
                    } else {
                        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.BUY_NOW,
                                makeupCamera.getMode(), makeupCamera.getTabCategory()).send();
                    }
                }
            }
        };

        new SkuItemBinder(skuUnit.getPanel()).bind(actionButtonAdapter, buyNowAction, null, getFeatureSubType());
        actionButtonsView.setAdapter(actionButtonAdapter);
        // Position 0 is the only item, the copy of the adapter's selected item, so the strip shows
        // that item as selected.
        actionButtonAdapter.setSelectedPosition(0);
    }

    /**
     * Configures the SKU unit for the template item: camera readiness, the video-call flag, brand
     * shown unless in a consultation, and a series listener that refreshes product info, menu and
     * mode UI on each series change. In a consultation the brand list is hidden, and also locked
     * when the item's guid is a built-in SKU. It prepares the template as a side effect.
     */
    SkuUnit.SkuUnitBuilder createSkuUnitBuilder(TemplateItem item) {
        final SkuUnit.SkuUnitBuilder skuUnitBuilder = new SkuUnit.SkuUnitBuilder(this).setCameraReady(makeupCamera.isCameraReady()).withDefaultStyle()
                .setVideoCall(isVideoCall).setBrandVisible(!VideoConsultationUtility.isVideoConsultation())
                .setSeriesListener(new SkuUnit.SeriesChangeListener() {
                    @Override
                    public void onSeriesChange(final SkuUnit unit, final SkuMetadata sku, final boolean isFromEyeCandy) {
                        CameraBasePanel.this.onSkuChanged(sku);
                        CameraBasePanel.this.updatePanelUnit(unit);

                        // updateMenu's skip flag is true unless this side controls the
                        // consultation.
                        CameraBasePanel.this.updateMenu(!CameraBasePanel.this.buttonHolder.isControlling());

                        CameraBasePanel.this.initUIAfterSkuUnitReady();
                    }
                });

        if (getFeatureSubType() != null) {
            skuUnitBuilder.setSubTypes(new ItemSubType[]{getFeatureSubType()});
        }

        final boolean hasGuid = SkuManager2.isBuiltInSku(item.getSkuGuid());

        if (VideoConsultationUtility.isVideoConsultation()) {
            if (hasGuid) {
                skuUnitBuilder.brandOptions().lockBrand();
            }
            skuUnitBuilder.hideBrand();
        }

        SkuTemplateUtils.prepareTemplate(getActivity(), item);

        return skuUnitBuilder;
    }

    /**
     * Builds a new SKU unit and computes the skip flag at once; handleDeepLink runs here and may
     * consume the link or start a download. It then queues a load behind skuUnitSingle: purchase
     * check, loadItems, RxHangUpSingle keyed on the fragment check, then the product info. The
     * cached single runs this work once however many subscribe, and it emits the skip flag.
     */
    private io.reactivex.Single<Boolean> initSkuUnit(final TemplateItem item) {
        final DebugLog.TraceSection trace4 = DebugLog.trace("CameraBasePanel", "initSkuUnit");
        Log.info("CameraBasePanel", "begin initSkuUnit");

        skuUnit = createSkuUnitBuilder(item).build();

        // Skip applying from the intent when a deep link was handled or local SKUs are not ready.
        final boolean finalSkipInit = handleDeepLink() || !localSkuReady;

        // Each call flatMaps on the previous cached single, so loads run one after another. The
        // purchase check's completion becomes TRUE, and loadItems ignores that value.
        final io.reactivex.Single<Boolean> single = skuUnitSingle = skuUnitSingle
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Boolean, io.reactivex.SingleSource>) ready ->
                        CheckPurchaseTask.INSTANCE.checkPurchase().toSingleDefault(Boolean.TRUE)))
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Boolean, io.reactivex.SingleSource>) ready -> skuUnit.loadItems(item)))
                .compose(RxHangUpSingle.create(PermissionChecker.forFragment(this)))
                .map(ready -> {
                    onSkuChanged(skuUnit.getSku());

                    updatePanelUnit(skuUnit);

                    Log.info("CameraBasePanel", "finish initSkuUnit skipInit=" + finalSkipInit);

                    return finalSkipInit;
                }).cache();

        trace4.close();

        return single;
    }

    /**
     * True when the link has no SKU item, asks to apply nothing, or names SKU sets. For example, a
     * link with two SKU set ids gives true even if it also has a SKU item. handleIntent then
     * resets the effect, and afterSkuReady passes true on to updateMenu.
     */
    private static boolean shouldSkipInit(SkuTemplateUtils.SkuTryItUrl item) {
        return !item.hasSkuItem()
                || item.isApplyNone()
                || !CollectionUtils.isEmpty(item.getSkuSetIds());
    }

    /**
     * Parses the current activity intent afresh rather than using intentState. A link already
     * consumed, with SkuType removed, reads as invalid and gives false. True means a download was
     * started or a cached SKU is being applied.
     */
    private boolean handleDeepLink() {
        return getActivity() == null ? false : new DeepLinkHandler(getActivity().getIntent(), getBeautyMode()).handleIntent();
    }

    /**
     * Handles a built-in SKU link. With neither palette nor pattern guid, nothing changes.
     * Otherwise the missing guid for the mode's kind is filled from the item guid before saving.
     * For example, a palette-based mode with pattern P and an empty palette saves palette as the
     * item guid and pattern as P.
     */
    private void applyIntentGuids(String paletteGuid, String patternGuid, String itemGuid) {
        if (TextUtils.isEmpty(paletteGuid) && TextUtils.isEmpty(patternGuid)) {
            return;
        }

        if (SkuTemplateUtils.isPatternBased(getBeautyMode())) {
            if (TextUtils.isEmpty(patternGuid)) {
                patternGuid = itemGuid;
            }
        } else if (TextUtils.isEmpty(paletteGuid)) {
            paletteGuid = itemGuid;
        }

        saveSkuState(paletteGuid, patternGuid);
    }

    /**
     * True when the activity was given a back-target intent whose extras hold a non-empty c_id.
     * startDownloadSku then asks for portrait downloads.
     */
    private boolean hasBackTargetCId() {
        if (!ActivityUtils.isAlive(getActivity())) {
            return false;
        }

        final Intent backIntent = getActivity().getIntent().getParcelableExtra(AppContext.getContext().getString(R.string.BACK_TARGET_INTENT));
        return backIntent != null && backIntent.getExtras() != null && !TextUtils.isEmpty(backIntent.getExtras().getString("c_id"));
    }

    /**
     * Resolves a link to SKU guids. With SKU set ids, the ids are first passed to
     * SkuSetUnit.addExcludedSkuSetIds outside exclusive mode, then requested in batches of 30 (65
     * ids make requests of 30, 30 and 5). The returned sets are saved, and their SKU guids are
     * read back and checked one by one. Without set ids the single SKU guid is returned.
     */
    private static io.reactivex.Single<List<String>> fetchSkuSetList(SkuTemplateUtils.SkuTryItUrl item) {
        if (!CollectionUtils.isEmpty(item.getSkuSetIds())) {
            if (!ExclusiveModeUnit.isActive()) {
                SkuSetUnit.addExcludedSkuSetIds(item.getSkuSetIds());
            }
            return io.reactivex.Observable.fromIterable(Lists.partition(item.getSkuSetIds(), 30))
                    .flatMapSingle(skuSetIds -> buildSkuSetRequest((List) skuSetIds))
                    .flatMapIterable(response -> ((SkuSetListResponse) response).getSkuSets())
                    .toList()
                    .flatMapCompletable(skuSets -> saveSkuSets((List) skuSets))
                    .andThen(PanelDataCenter.SkuSets.getSkuGuids(item.getSkuSetIds()))
                    .flattenAsObservable(skuGuids -> skuGuids)
                    .map(skuGuid -> validateSku((String) skuGuid))
                    .toList();
        } else {
            return io.reactivex.Single.just(Collections.singletonList(item.skuGuid));
        }
    }

    /**
     * Exclusive mode switches the request to the EXCLUSIVE listing mode.
     */
    private static io.reactivex.SingleSource buildSkuSetRequest(List skuSetIds) throws Exception {
        final NetworkRequests.SkuSetRequest skuSetRequest = new NetworkRequests.SkuSetRequest(skuSetIds).setDefault();
        if (ExclusiveModeUnit.isActive()) {
            skuSetRequest.setMode(GetSkuSetList.Mode.EXCLUSIVE);
        }
        return skuSetRequest.build();
    }

    private static CompletableSource saveSkuSets(List skuSets) throws Exception {
        for (Object skuSet : skuSets) {
            Log.info("CameraBasePanel", "getSkuSetList, skuSetId: " + ((SkuSetListResponse.SkuSet2) skuSet).skuSetId);
        }
        // Logs each set id, then saves all sets in one call.
        return PanelDataCenter.SkuSets.save(skuSets, true);
    }

    /**
     * Passes the guid through after SkuUnit.checkGuid. Any exception that check throws fails the
     * whole list.
     */
    private static String validateSku(String skuGuid) throws Exception {
        SkuUnit.checkGuid(skuGuid);
        return skuGuid;
    }

    /**
     * Bridges the Rx download into a Guava future. Two singles run one after the other: the
     * download of the resolved SKUs, then the local SKU load. Only then is the metadata of
     * localVersionGuid read and delivered on the main thread. Dispose and error both go to
     * afterSkuFailed; the future is cancelled or failed, and a connected consultation peer gets a
     * DOWNLOAD_SKU_FAIL ack on error.
     */
    private ListenableFuture<SkuMetadata> startDownloadSku(final SkuTemplateUtils.SkuTryItUrl item) {
        final SettableFuture<SkuMetadata> future = SettableFuture.create();

        Log.info("CameraBasePanel", "startDownloadSku");
        final boolean usePortrait = hasBackTargetCId();
        // For a set link the focus set id is used as the guid in the final metadata lookup;
        // otherwise the SKU guid is used.
        final String localVersionGuid = CollectionUtils.isEmpty(item.getSkuSetIds()) ? item.skuGuid : item.getFocusSkuSetId();

        addDisposable(io.reactivex.Single.concat(fetchSkuSetList(item)
                                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, io.reactivex.SingleSource>) skuSetIds -> loadSkuList(usePortrait, skuSetIds))),
                        createLocalSkuOnce().toSingle(() -> localVersionGuid))
                .toList()
                .map(list -> localVersionGuid)
                .map(skuGuid -> getSkuMetadata((String) skuGuid))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnDispose(() -> {
                    Log.info("CameraBasePanel", "Download sku disposed");
                    afterSkuFailed(new Throwable("Download sku is disposed"));
                    future.cancel(false);
                })
                .subscribe((io.reactivex.functions.Consumer<SkuMetadata>) metadata -> {
                    Log.info("CameraBasePanel", "sku " + metadata.getGuid() + " is downloaded");
                    Log.info("CameraBasePanel", "skuUrlContent isReady: "
                            + SkuManager2.getSkuCache().isDownloaded(item.skuGuid, SkuUnit.getDefaultItemGuid(item.skuGuid)));

                    future.set(metadata);
                }, (io.reactivex.functions.Consumer<Throwable>) error -> {
                    afterSkuFailed(error);
                    if (buttonHolder.isConnected()) {
                        messageSender.onSendAck(MessageHelper.Error.DOWNLOAD_SKU_FAIL);
                    }
                    future.setException(error);
                }));

        return future;
    }

    /**
     * Downloads at high priority and forces a fresh download in exclusive mode or in a
     * consultation. Each result must succeed, or its error is rethrown and fails the list.
     */
    private static io.reactivex.SingleSource loadSkuList(boolean usePortrait, List skuSetIds) throws Exception {
        return SkuManager2.getInstance().downloadSkuSets(skuSetIds, new SkuDownloadConfig.Builder()
                .setPriority(NetworkTaskManager.TaskPriority.HIGH).setUsePortrait(usePortrait)
                .setForceDownload(ExclusiveModeUnit.isActive() || VideoConsultationUtility.isVideoConsultation())
                .build()).map(result -> extractSkuString((Result) result)).toList();
    }

    private static String extractSkuString(Result result) throws Exception {
        if (!result.isSuccess()) {
            throw ThrowableUtils.propagate(result.getError());
        }
        return (String) result.getValue();
    }

    /**
     * Reads the cached metadata for the SKU's default item.
     */
    private static SkuMetadata getSkuMetadata(String skuGuid) throws Exception {
        return SkuManager2.getSkuCache().getSkuMetadata(skuGuid, SkuUnit.getDefaultItemGuid(skuGuid));
    }

    /**
     * Clears the mode's effect, stores the two guids, and resets the edit data's SKU to the empty
     * SKU, so no earlier SKU stays in the edit data.
     */
    private void saveSkuState(final String paletteGuid, final String patternGuid) {
        EffectManager.getInstance().reset(getBeautyMode());
        EffectManager.getInstance().setPaletteGuid(getBeautyMode(), paletteGuid);
        EffectManager.getInstance().setPatternGuid(getBeautyMode(), patternGuid);

        EditDataHolder.setSku(getBeautyMode(), SkuManager2.EMPTY_SKU);
    }

    /**
     * Opens a cancelable busy dialog that leaves the camera back button usable. Back in the dialog
     * closes it and replays a back key-up on the activity, so the usual back handling runs. Any
     * dialog already in the holder is closed before the new one is stored.
     */
    private void showBusySession() {
        final BusyDialogSession session = (BusyDialogSession) createBusySession();
        session.setExcludedViews(CameraButtonsHelper.of(getActivity(), R.id.cameraBackButton));
        session.setCancelable(true);
        session.setOnBackPressedListener(new w.dialogs.OnBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                sessionHolder.busySession.close();

                final KeyEvent keyEvent = new KeyEvent(
                        SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, -1, 0,
                        KeyEvent.FLAG_VIRTUAL_HARD_KEY);

                if (ActivityUtils.isAlive(getActivity())) {
                    getActivity().onKeyUp(KeyEvent.KEYCODE_BACK, keyEvent);
                }

                return false;
            }
        });

        if (sessionHolder.busySession.isActive()) {
            sessionHolder.busySession.close();
        }
        sessionHolder.busySession.setSession(session);
    }

    private void initRecyclerView() {
        colorGridView = findViewOf(R.id.liveColorGridView);
    }

    /**
     * Acts only when the SKU list is expanded: it collapses the list and refreshes the menu. A
     * panel that starts collapsed keeps its menu as it is.
     */
    private void initPicked(final boolean skipInit) {
        if (!skuUnit.isExpanded()) {
            return;
        }

        skuUnit.collapse();
        updateMenu(skipInit);
    }

    @Override
    public void onNewIntent() {
        if (!EffectManager.getInstance().isApplied(getBeautyMode())) {
            EffectManager.getInstance().reset(getBeautyMode());
        }

        initPanel(false, TemplateItem.createLive(EffectManager.getInstance(), getBeautyMode(), getFeatureSubType()))
                .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(),
                        (io.reactivex.functions.Consumer<Throwable>) error -> Log.error("CameraBasePanel", "onNewIntent", error));
    }

    @Override
    public void onSizeChanged(SkuUnit unit, int visibility) {
        if (!ActivityUtils.isAlive(getActivity()) || !ActivityUtils.isAlive(this)) {
            return;
        }

        exclusiveVisibility = visibility;

        final int hidden = View.INVISIBLE;
        if (this.isFromCamera || this.isVideoCall) {
            CameraButtonsHelper.of(this.getActivity(), R.id.cameraMediaButtonContainer).setVisibility(hidden);

        } else {
            CameraButtonsHelper buttonsHelper;
            if (CameraCtrl.hasCategoryBar(getActivity().getIntent())) {
                buttonsHelper = CameraButtonsHelper.of(this.getActivity(),
                        R.id.liveCamMenuContainer,
                        R.id.cameraMediaButtonContainer,
                        R.id.cameraTopBarContainer,
                        R.id.cameraBottomBarContainer,
                        R.id.liveCameraCategoryContainer
                );
            } else {
                buttonsHelper = CameraButtonsHelper.of(this.getActivity(),
                        R.id.liveCamMenuContainer,
                        R.id.cameraMediaButtonContainer,
                        R.id.cameraTopBarContainer
                );
            }

            // The camera's issue buttons join the group outside exclusive mode. The hint is hidden
            // in exclusive mode, when the camera UI is hidden, or while the list is open.
            if (makeupCamera instanceof CameraCtrl) {
                CameraCtrl cameraCtrl = ((CameraCtrl) makeupCamera);
                if (!ExclusiveModeUnit.isActive()) {
                    buttonsHelper = CameraButtonsHelper.of(CollectionUtils.concat(buttonsHelper, cameraCtrl.getIssueButtons()));
                }

                cameraCtrl.getHintView()
                        .setVisibility(
                                ExclusiveModeUnit.isActive()
                                        || makeupCamera.isUiHidden()
                                        || visibility == View.VISIBLE
                                        ? hidden : View.VISIBLE);
            }

            buttonsHelper.setVisibility(visibility != View.VISIBLE ? View.VISIBLE : hidden);
        }

        makeupCamera.onSkuPanelSizeChanged(unit, visibility);
    }

    /**
     * Product info and the consultation button use the selected pattern guid in pattern-based
     * modes and the selected palette guid otherwise. The selection comes from the skuUnit field
     * and the SKU guid from the unit argument.
     */
    protected void updatePanelUnit(SkuUnit unit) {
        final String paletteGuid;
        if (SkuTemplateUtils.isPatternBased(getBeautyMode())) {
            paletteGuid = skuUnit.getSelectedPattern().getGuid();
        } else {
            paletteGuid = skuUnit.getSelectedPalette().getGuid();
        }

        panelUnit.loadProductInfo(unit.getSkuMetadata().getGuid(), paletteGuid);
        panelUnit.showItemInfo();

        buttonHolder.setSelectedGuid(paletteGuid);
    }

    /** The close button was tapped and the panel is leaving. */
    protected void onPanelHidden() {
    }

    /** Binds the panel's units (seek bars, product info) to the current SKU again. */
    protected void onResumeUnits() {
    }

    protected void hidePanelUnit() {
        panelUnit.hideItemInfo();
    }

    /**
     * The color picker shows the colors of the applied effect, and is disabled while this mode
     * has no effect. applyColors reads the selected palette, so a list with none marked (a SKU
     * just switched to, the effect not yet redone) disables it too.
     */
    final void refreshColorPicker() {
        if (EffectManager.getInstance().isApplied(getBeautyMode()) && getPaletteAdapter().isPaletteSelected()) {
            applyColors();
        } else {
            hideColorPicker();
        }
    }

    /** initPicked leaves the palette list to a later fill of the panel's own, which refreshes the colour picker. */
    boolean fillsPaletteLater() {
        return false;
    }

    protected void hideColorPicker() {
    }

    /** Gives the color picker the colors of the current selection. */
    protected void applyColors() {
    }

    /**
     * Selects the palette found by findPaletteIndex, or clears the selection when nothing matches,
     * then scrolls to it. During a meeting in tutorial mode scrollToPositionTop is used, otherwise
     * scrollToPosition. The scroll helper receives -1 when nothing matches.
     */
    final void initPaletteActivatedPosition() {
        final DebugLog.TraceSection trace = DebugLog.trace("CameraBasePanel", "initPaletteActivatedPosition");
        final int index = findPaletteIndex();
        if (index > -1) {
            getPaletteAdapter().setSelectedPosition(index);
        } else {
            getPaletteAdapter().clearSelection();
        }

        if (hasMeetingInfo && buttonHolder.isTutorial()) {
            RecyclerViewScrollHelper.scrollToPositionTop(getColorGridView(), index);
        } else {
            RecyclerViewScrollHelper.scrollToPosition(getColorGridView(), index);
        }
        trace.close();
    }

    /**
     * Same steps as initPaletteActivatedPosition for the pattern list, always with
     * scrollToPosition.
     */
    final void initPatternActivatedPosition() {
        final DebugLog.TraceSection trace = DebugLog.trace("CameraBasePanel", "initPatternActivatedPosition");
        final int index = indexOfPattern();
        if (index > -1) {
            getPatternAdapter().setSelectedPosition(index);
        } else {
            getPatternAdapter().clearSelection();
        }
        RecyclerViewScrollHelper.scrollToPosition(getPatternRecycler(), index);
        trace.close();
    }

    /**
     * In teaching mode with the effect applied, the position follows the engine's stored palette
     * guid, and an empty guid maps to the NONE palette. Otherwise it follows the SKU unit's
     * selected palette. Callers treat a negative result as no match.
     */
    protected int findPaletteIndex() {
        final CameraPaletteAdapter paletteAdapter = getPaletteAdapter();

        if (useTeachingModeDefault()) {
            final DebugLog.TraceSection trace = DebugLog.trace("CameraBasePanel", "indexOf::useTeachingModeBaDefaultItemRule()");
            final String activePaletteGuid = EffectManager.getInstance().getPaletteGuid(getBeautyMode());
            if (TextUtils.isEmpty(activePaletteGuid)) {
                return paletteAdapter.indexOf(SkuUnit.Palette.NONE);
            }
            final int position = paletteAdapter.indexOf(activePaletteGuid);
            trace.close();

            return position;
        }

        final DebugLog.TraceSection trace = DebugLog.trace("CameraBasePanel", "indexOf");
        final int position = paletteAdapter.indexOf(skuUnit.getSelectedPalette());
        trace.close();

        return position;
    }

    /**
     * Same rule as findPaletteIndex, applied to patterns: the stored pattern guid in teaching
     * mode, with Pattern2.NONE for an empty guid; otherwise the SKU unit's selected pattern.
     */
    int indexOfPattern() {
        final CameraPatternAdapter patternAdapter = getPatternAdapter();

        if (useTeachingModeDefault()) {
            final DebugLog.TraceSection trace = DebugLog.trace("CameraBasePanel", "indexOf::useTeachingModeBaDefaultItemRule()");
            final String activePatternGuid = EffectManager.getInstance().getPatternGuid(getBeautyMode());
            final int position = TextUtils.isEmpty(activePatternGuid)
                    ? patternAdapter.indexOfItem((SkuUnit.SkuItem) SkuUnit.Pattern2.NONE)
                    : patternAdapter.indexOf(activePatternGuid);
            trace.close();

            return position;
        }

        final DebugLog.TraceSection trace = DebugLog.trace("CameraBasePanel", "indexOf");
        final int position = patternAdapter.indexOfItem((SkuUnit.SkuItem) skuUnit.getSelectedPattern());
        trace.close();

        return position;
    }

    /** Copies of the colors of the selected palette; empty when no palette is selected. */
    static List<YMKPrimitiveData.ColorPrimitive> findColorPrimitives(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        if (skuUnit == null || adapter == null || !adapter.isPaletteSelected()) {
            return Collections.emptyList();
        }
        final ColorAdapter.ColorItem item = adapter.getSelectedItem();
        // Colors edited in the color picker are kept on the item and win over the palette's own.
        final List<? extends YMKPrimitiveData.ColorPrimitive> colors = CollectionUtils.isEmpty(item.getColors())
                ? item.getPalette().getColors() : item.getColors();
        // Each colour is copied into a new ColorPrimitive, so callers get objects apart from the
        // palette's and the item's own.
        final List<YMKPrimitiveData.ColorPrimitive> copies = new ArrayList<>();
        for (YMKPrimitiveData.ColorPrimitive color : colors) {
            copies.add(new YMKPrimitiveData.ColorPrimitive(color));
        }
        return copies;
    }

    /** The first color of the selected palette, or null when there is none. */
    static YMKPrimitiveData.ColorPrimitive findColorPrimitive(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        final List<YMKPrimitiveData.ColorPrimitive> colors = findColorPrimitives(skuUnit, beautyMode, adapter);
        return colors.isEmpty() ? null : colors.get(0);
    }

    /** The colors of the selected palette as the engine takes them; empty when no palette is selected. */
    static List<YMKPrimitiveData.MakeupColor> getMakeupColors(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        if (skuUnit == null || adapter == null || !adapter.isPaletteSelected()) {
            return Collections.emptyList();
        }
        // Unlike findColorPrimitives, this ignores colours edited on the item and returns the
        // palette's own colours in a new ArrayList, without copying the elements.
        return new ArrayList<>(adapter.getSelectedItem().getPalette().getColors());
    }

    /** Same as getMakeupColors. */
    static List<YMKPrimitiveData.MakeupColor> getMakeupColorsV2(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        return getMakeupColors(skuUnit, beautyMode, adapter);
    }

    /** Same as getMakeupColors. */
    static List<YMKPrimitiveData.MakeupColor> getSkuMakeupColors(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        return getMakeupColors(skuUnit, beautyMode, adapter);
    }

    /** Same as getMakeupColors. */
    static List<YMKPrimitiveData.MakeupColor> getDefaultMakeupColors(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        return getMakeupColors(skuUnit, beautyMode, adapter);
    }

    /** Same as getMakeupColors. */
    static List<YMKPrimitiveData.MakeupColor> loadInitialColors(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        return getMakeupColors(skuUnit, beautyMode, adapter);
    }

    /** Same as getMakeupColors. */
    static List<YMKPrimitiveData.MakeupColor> createColorPrimitiveLegacy(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        return getMakeupColors(skuUnit, beautyMode, adapter);
    }

    /** The first color of the selected palette as the engine takes it, or null when there is none. */
    static YMKPrimitiveData.MakeupColor getSelectedMakeupColor(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        final List<YMKPrimitiveData.MakeupColor> colors = getMakeupColors(skuUnit, beautyMode, adapter);
        return colors.isEmpty() ? null : colors.get(0);
    }

    /** Same as getSelectedMakeupColor. */
    static YMKPrimitiveData.MakeupColor createColorPrimitive(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        return getSelectedMakeupColor(skuUnit, beautyMode, adapter);
    }

    /** Same as findColorPrimitives. */
    static List<YMKPrimitiveData.ColorPrimitive> findColorPrimitivesForFeature(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        return findColorPrimitives(skuUnit, beautyMode, adapter);
    }

    /** Same as findColorPrimitives. */
    static List<YMKPrimitiveData.ColorPrimitive> getPickerColors(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        return findColorPrimitives(skuUnit, beautyMode, adapter);
    }

    /** Same as findColorPrimitives. */
    static List<YMKPrimitiveData.ColorPrimitive> getPickerColorsBySubPalette(SkuUnit skuUnit, BeautyMode beautyMode, CameraPaletteAdapter adapter) {
        return findColorPrimitives(skuUnit, beautyMode, adapter);
    }

    /**
     * Teaching mode counts only while this mode's effect is applied. Otherwise the index lookups
     * use the SKU unit's own selection.
     */
    protected final boolean useTeachingModeDefault() {
        return buttonHolder.isTeachingMode() && EffectManager.getInstance().isApplied(getBeautyMode());
    }

    /**
     * createApplyConfiguration runs on CameraSession.EXECUTOR. A null or invalid configuration
     * fails the returned future with IllegalArgumentException.
     */
    private ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyEffectAsync() {
        // The task runs createApplyConfiguration on the executor and yields the subclass's future,
        // which transformAsync unwraps. future.get() inside blocks until that inner future is
        // done, then checks validity.
        final ListenableFutureTask<ListenableFuture<ApplyEffectCtrl.ApplyEffectInput>> task =
                ListenableFutureTask.create(this::createApplyConfiguration);
        CameraSession.EXECUTOR.execute(task);
        return Futures.transformAsync(task, future -> {
            if (future == null || !future.get().isValid()) {
                throw new IllegalArgumentException("Configuration is invalid!");
            }
            return future;
        }, CallingThread.ANY);
    }

    void runApplyTask(ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> action) {
        final ListenableFutureTask<ListenableFuture<ApplyEffectCtrl.ApplyEffectInput>> task =
                ListenableFutureTask.create(() -> action);
        CameraSession.EXECUTOR.execute(task);
    }

    /**
     * Clears the consultation button's selected guid first, then applies the mode again. The
     * template reload is skipped when this side controls the consultation.
     */
    final ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> createApplyFuture() {
        buttonHolder.setSelectedGuid("");
        return applyBeautyModeWith(makeupCamera, getBeautyMode(), buttonHolder.isControlling());
    }

    /** Switches the mode's effect off; panels call it when they have no colour or pattern to apply. */
    public static ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> clearEffect(final LiveCameraView camera, final BeautyMode beautyMode) {
        final ApplyEffectCtrl ctrl = camera.getCameraSession().getApplyEffectCtrl();
        return ctrl.applyEffect(ctrl.newBuilder().setBeautyMode(beautyMode).setEnabled(false).build());
    }

    /**
     * Same as applyBeautyModeWith with skipReloadTemplate false, so the template is reloaded.
     */
    public static ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyBeautyMode(final LiveCameraView camera, final BeautyMode beautyMode) {
        return applyBeautyModeWith(camera, beautyMode, false);
    }

    public static ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyBeautyModeWith(final LiveCameraView camera, final BeautyMode beautyMode, boolean skipReloadTemplate) {
        final ApplyEffectCtrl.ApplyEffectInput input = camera.getCameraSession().getApplyEffectCtrl()
                .newBuilder().setBeautyMode(beautyMode).setSkipReloadTemplate(skipReloadTemplate).build();
        return camera.getCameraSession().getApplyEffectCtrl().applyEffect(input);
    }

    /**
     * Applies the effect and, when connected to a consultation, reports the outcome to the peer
     * through ackApply.
     */
    protected final void applyAndNotify() {
        final ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> action = applyEffectOnPanel();
        if (buttonHolder.isConnected()) {
            ackApply(action);
        }
    }

    /** Shows the selection's product info and applies the panel's effect. */
    protected final ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyEffectOnPanel() {
        updatePanelUnit(skuUnit);

        final ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> action = applyEffectAsync();

        // On success the SKU event listener and the consultation utility are told about the
        // applied input. A failure is only logged at debug level. The callback does not change the
        // future that is returned.
        FluentFuture2.from(action).addCallback(new FutureCallback2() {
            @Override
            public void onSuccess(Object result) {
                onApplied((ApplyEffectCtrl.ApplyEffectInput) result);
            }

            public void onApplied(ApplyEffectCtrl.ApplyEffectInput currentInput) {
                CameraBasePanel.this.getSkuEventListener().onEffectApplied();
                VideoConsultationUtility.getInstance().onEffectApplied(currentInput);
            }

            @Override
            public void onFailure(Throwable error) {
                Log.debug("CameraBasePanel", "applyAsync#onFailure", error);
            }
        });
        return action;
    }

    /** Tells the consultation peer whether the effect it asked for was applied. */
    protected final void ackApply(ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> action) {
        FutureUtils.addCallback(action, new FutureCallback<ApplyEffectCtrl.ApplyEffectInput>() {
            @Override
            public void onSuccess(ApplyEffectCtrl.ApplyEffectInput input) {
                messageSender.onSendAck(MessageHelper.Error.NONE);
            }

            @Override
            public void onFailure(Throwable t) {
                messageSender.onSendAck(MessageHelper.Error.GET_APPLY_CONFIGURATION_FAIL);
            }
        });
    }

    /**
     * Sends nothing and returns false unless this side controls the consultation. The message
     * carries one SKU entry whose item guid is the pattern guid for pattern-based modes and the
     * palette guid otherwise. The subtype and SKU guid are read from skuUnit, so it must be built.
     */
    protected final boolean sendControlMessage(String patternGuid, String paletteGuid, String subPalette) {
        if (!buttonHolder.isControlling()) {
            return false;
        }

        final TrySkuMessage.SkuMakeup skuMakeup = new TrySkuMessage.SkuMakeup();

        skuMakeup.patternGuid = patternGuid;
        skuMakeup.type = getBeautyMode().getFeatureType().toString();
        skuMakeup.subtype = skuUnit.getSelection().getItemSubType().getName();
        skuMakeup.skuGuid = skuUnit.getSku().getGuid();
        skuMakeup.skuItemGuid = SkuTemplateUtils.isPatternBased(getBeautyMode()) ? patternGuid : paletteGuid;
        skuMakeup.subPalette = EmptyChecker.isEmpty(subPalette) ? "" : subPalette;

        final BaseMessage controlMessage = MessageHelper.newTrySkuMessage(MessageHelper.Action.CONTROL, skuMakeup.type,
                Collections.singletonList(skuMakeup));

        messageSender.send(controlMessage);

        return true;
    }

    /**
     * Generic lookup in the inflated panel. panelView is set in onCreateView, so a call before
     * that throws NullPointerException.
     */
    public final <V extends View> V findViewOf(int viewId) {
        return this.panelView.findViewById(viewId);
    }

    /**
     * During a meeting, a TRYOUT is not logged when exactly one of teaching mode and tutorial is
     * on. For example, teaching on and tutorial off is skipped, while both on is logged. All other
     * cases build the event on CLFlurryAgentHelper.SCHEDULER, fill it from the edit data, and send
     * it.
     */
    protected void sendTryoutEvent(YMK1To1TryoutEvent.Operation operation) {
        if (hasMeetingInfo && YMK1To1TryoutEvent.Operation.TRYOUT == operation) {
            final boolean isNormalTryout = buttonHolder.isTeachingMode() && !buttonHolder.isTutorial();
            final boolean isTutorialTryout = !buttonHolder.isTeachingMode() && buttonHolder.isTutorial();
            if (isNormalTryout || isTutorialTryout) {
                return;
            }
        }

        io.reactivex.Single.fromCallable((Callable<YMKTryoutEvent>) () -> {
            final YMKTryoutEvent event = EventHelper.createTryoutEvent(getBeautyMode().getEventFeature(), getEventPage(), buttonHolder, operation);
            YMKApplyBaseEvent.applyItem(getBeautyMode().getEventFeature(), getEditCenterData(), event);
            event.send();
            return event;
        }).subscribeOn(CLFlurryAgentHelper.SCHEDULER).subscribe(RxCallbacks.emptyObserver());
    }

    /**
     * Page reported by tryout events. Subclasses on other screens can override it.
     */
    YMKTryoutEvent.Page getEventPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    private boolean canProceed() {
        return PermissionChecker.allOf(PermissionChecker.forActivity(this.getActivity()), PermissionChecker.forFragment(this)).pass();
    }

    /**
     * Runs on the UI thread if the fragment check still passes. It rebuilds the panel from the
     * try-it link with skipInit from shouldSkipInit, closes the showBusySession dialog when the
     * build ends, and sets up the animation under the given checker.
     */
    private void afterSkuReady(
            final ActivityUtils.PermissionResult checker,
            final SkuTemplateUtils.SkuTryItUrl skuTryItUrl) {
        Log.info("CameraBasePanel", "afterSkuReady, PermissionChecker.forFragment(this).pass(): " + PermissionChecker.forFragment(this).pass()
                + ", this: " + CameraBasePanel.this);

        Globals.runOnUiThread(PermissionChecker.wrap(PermissionChecker.forFragment(this), new Runnable() {
            @Override
            public void run() {
                final boolean skipInit = CameraBasePanel.shouldSkipInit(skuTryItUrl);
                initPanel(skipInit, TemplateItem.fromSkuTryIt(skuTryItUrl))
                        .doFinally(() -> sessionHolder.busySession.close())
                        .subscribe((io.reactivex.functions.Consumer<Boolean>) ready -> CameraBasePanel.this.initPanelAnimationUnit(panelView, checker),
                                (io.reactivex.functions.Consumer<Throwable>) e -> Log.error("CameraBasePanel", "afterSkuReady", e));
            }
        }));
    }

    /**
     * Runs on the UI thread while the activity passes its check. Out-of-date, unsupported or
     * missing templates get an alert; other errors get a debug message in debug builds. It then
     * falls back to a live-template build and sets up the animation under hangUpFilter.
     */
    private void afterSkuFailed(final Throwable error) {
        Log.info("CameraBasePanel", "afterSkuFailed");

        Globals.runOnUiThread(PermissionChecker.wrap(PermissionChecker.forActivity(this.getActivity()), new Runnable() {
            @Override
            public void run() {
                if (error instanceof YMKNetworkAPI.TemplateOutOfDateException
                        || error instanceof YMKNetworkAPI.TemplateNotSupportException
                        || error instanceof YMKNetworkAPI.TemplateNotFoundException) {

                    if (ActivityUtils.isAlive(getActivity())) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(FeatureFlags2.getErrorMessageRes(error))
                                .setPositiveButton(R.string.dialog_Ok)
                                .show();
                    }
                } else if (AppContext.isDebugBuild()) {
                    if (ActivityUtils.isAlive(getActivity()) && getActivity() instanceof BaseFragmentActivity) {
                        ((BaseFragmentActivity) getActivity()).showDebugMessage("download sku failed");
                    }
                }

                initPanel(false, TemplateItem.createLive(EffectManager.getInstance(), getBeautyMode(), getFeatureSubType()))
                        .doFinally(() -> sessionHolder.busySession.close())
                        .subscribe((io.reactivex.functions.Consumer<Boolean>) ready -> CameraBasePanel.this.initPanelAnimationUnit(panelView, hangUpFilter),
                                (io.reactivex.functions.Consumer<Throwable>) e -> Log.error("CameraBasePanel", "afterSkuFailed", e));
            }
        }));
    }

    @Override
    protected VideoConsultationPanelButtonUnit.Type getButtonType() {
        return hasMeetingInfo ? VideoConsultationPanelButtonUnit.Type.NO_BUTTON : VideoConsultationPanelButtonUnit.Type.NONE;
    }

    /**
     * Null means the panel has no subtype, so createSkuUnitBuilder sets no subtype filter.
     */
    public ItemSubType getFeatureSubType() {
        return null;
    }

    abstract DataEditCenter.DataEditor getEditCenterData();

    /**
     * Gives the deep-link busy dialog a single owner that the back handlers and the build
     * callbacks all close.
     */
    private static final class ResourceHolder {
        final BusySession.BusySessionHolder busySession = new BusySession.BusySessionHolder();
    }

    /**
     * Parses a try-on deep link from an intent once, at construction, and keeps the result.
     * handleIntent acts on it: built-in SKUs are applied from their guids, cached SKUs after the
     * local SKU load, and others after a download. Consuming the link removes extras from that
     * same intent object, so a handler parsed later from it sees no link.
     */
    final class DeepLinkHandler {
        private final Intent intent;
        private final BeautyMode beautyMode;
        private final SkuIntentStatus status;

        private DeepLinkHandler(Intent intent, BeautyMode beautyMode) {
            this.intent = intent;
            this.beautyMode = beautyMode;
            this.status = parseIntentStatus(intent, beautyMode);
        }

        /**
         * True for a valid link to a SKU that is not built in, even one already cached;
         * handleIntent then skips the download for a cached single SKU.
         */
        private boolean needsSkuDownload() {
            return this.status.isValid && !this.status.builtIn;
        }

        /** The intent carries a link for this panel that has not been shown yet. */
        boolean isPending() {
            return status.isValid;
        }

        boolean hasBuiltInSku() {
            return this.status.isValid && this.status.builtIn;
        }

        /**
         * Returns false for no link or a built-in SKU, and true when it started applying a cached
         * or downloaded SKU. The finally block consumes the link on every exit except the download
         * branch, where the callbacks consume it.
         */
        private boolean handleIntent() {
            Log.info("CameraBasePanel", "[handleIntent] skuIntentStatus.isValid: " + status.isValid);
            // The deep link is consumed here unless a download callback consumes it later.
            boolean consumeLater = false;
            try {
                if (!status.isValid) {
                    return false;
                }
                if (status.builtIn) {
                    applyIntentGuids(status.paletteGuid, status.patternGuid, status.skuItemGuid);
                    return false;
                }

                // The mode's effect is reset before the SKU changes.
                EffectManager.getInstance().reset(beautyMode);
                final SkuTemplateUtils.SkuTryItUrl skuTryItUrl;
                // For a single-SKU link the edit data takes the SKU's cached metadata before the
                // try-it item is built. A set link builds the item from its set guids and focus
                // set instead.
                if (CollectionUtils.isEmpty(status.skuSetGuids)) {
                    EditDataHolder.setSku(getBeautyMode(), SkuManager2.getSkuCache().getSkuMetadata(status.skuGuid,
                            SkuUnit.getDefaultItemGuid(status.skuGuid)));
                    skuTryItUrl = new SkuTemplateUtils.SkuTryItUrl(status.skuType, status.skuGuid, status.paletteGuid,
                            status.patternGuid, status.applyNone, status.subPalette);
                } else {
                    skuTryItUrl = new SkuTemplateUtils.SkuTryItUrl(status.skuType, status.skuSetGuids, status.focusSkuSetGuid);
                }

                if (shouldSkipInit(skuTryItUrl)) {
                    EffectManager.getInstance().reset(getBeautyMode());
                }

                showBusySession();

                // Only a single SKU that is already downloaded skips the network: it waits for the
                // local SKU load and then applies the link under hangUpFilter. Set links always go
                // through startDownloadSku.
                if (CollectionUtils.isEmpty(status.skuSetGuids) && SkuManager2.getSkuCache().isDownloaded(skuTryItUrl.skuGuid,
                        SkuUnit.getDefaultItemGuid(skuTryItUrl.skuGuid))) {
                    createLocalSkuOnce().subscribe(RxRunnables.onComplete(() -> applySkuUrl(skuTryItUrl)));
                } else {
                    consumeLater = true;
                    FutureUtils.addCallback(startDownloadSku(skuTryItUrl), new FutureCallback<SkuMetadata>() {
                        @Override
                        public void onSuccess(SkuMetadata skuMetadata) {
                            final ItemSubType itemSubType = ItemSubType.fromName(getBeautyMode(), skuMetadata.getSubType());

                            // A face contour SKU whose subtype differs from this panel's is handed
                            // to the camera, which opens a panel for that mode with the SKU and
                            // subtype set in the edit data. This panel closes its busy dialog and
                            // does not build.
                            if (getBeautyMode() == BeautyMode.FACE_CONTOUR && getFeatureSubType() != itemSubType) {
                                sessionHolder.busySession.close();
                                EditDataHolder.setSku(getBeautyMode(), SkuManager2.getSkuCache().getSkuMetadata(skuTryItUrl.skuGuid,
                                        SkuUnit.getDefaultItemGuid(skuTryItUrl.skuGuid)), itemSubType);
                                ((CameraCtrl) makeupCamera).openPanel(getBeautyMode(), skuTryItUrl.skuGuid, null);
                            } else {
                                afterSkuReady(ActivityUtils.PermissionResult.ALWAYS_PASS, skuTryItUrl);
                                consumeDeeplink();
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            Log.info("CameraBasePanel", "startDownloadSku", t);
                            VideoConsultationUtility.getInstance().onApplyFailed(t);
                            consumeDeeplink();
                        }
                    });
                }
                return true;
            } finally {
                if (!consumeLater) {
                    consumeDeeplink();
                }
            }
        }

        private void applySkuUrl(SkuTemplateUtils.SkuTryItUrl skuTryItUrl) {
            afterSkuReady(hangUpFilter, skuTryItUrl);
        }

        /**
         * Removes SkuType and APPLY_NONE. Without SkuType, parseIntentStatus returns an invalid
         * status, which makes the link one-shot. Other link extras stay on the intent.
         */
        private void consumeDeeplink() {
            Log.info("CameraBasePanel", "consumeDeeplink");
            intent.removeExtra("SkuType");
            intent.removeExtra("APPLY_NONE");
        }

        /**
         * Invalid unless the SkuType extra names this mode. A SKU set list wins over all other
         * extras. A built-in SKU keeps the palette and pattern guids as given. Otherwise the guid
         * for the mode's kind is recomputed from the item and sub-item guids and replaces the
         * given one.
         */
        private SkuIntentStatus parseIntentStatus(Intent intent, final BeautyMode beautyMode) {
            final Bundle extras = intent.getExtras();
            final BeautyMode linkType = extras != null ? BeautyMode.valueOfDeepLinkType(extras.getString("SkuType"))
                    : BeautyMode.UNDEFINED;

            if (extras == null
                    || TextUtils.isEmpty(extras.getString("SkuType", ""))
                    || linkType != beautyMode) {
                return new SkuIntentStatus.SkuIntentStatusBuilder().build();
            }

            final String skuType = extras.getString("SkuType", "");
            String paletteGuid = extras.getString("PaletteGuid", "");
            String patternGuid = extras.getString("PatternGuid", "");
            // A missing SkuGuid falls back to a fixed default, so the all-empty check below can
            // only fail the link when SkuGuid is present but empty.
            final String skuGuid = extras.getString("SkuGuid", "Perfect");
            final String skuItemGuid = extras.getString("SkuItemGuid", "");
            final String skuSubItemGuid = extras.getString("SkuSubitemGuid", "");
            final boolean applyNone = extras.getBoolean("APPLY_NONE", false);
            final String subPalette = extras.getString("subPalette", "");
            // Splits on commas: "a,b" gives two entries, and an empty extra gives a one-element
            // list holding an empty string.
            final List<String> subPaletteArray = Arrays.asList(subPalette.split(","));
            final ArrayList<String> skuSetGuids = extras.getStringArrayList("SkuSetGuids");
            final String focusSkuSetGuid = extras.getString("focusSkuSetGuid", "");

            Log.info("CameraBasePanel", "[checkIntentSku] skuType: " + skuType
                    + ", paletteGuid: " + paletteGuid + ", patternGuid: " + patternGuid
                    + ", skuGuid: " + skuGuid + ", skuItemGuid: " + skuItemGuid
                    + ", skuSubItemGuid: " + skuSubItemGuid + ", applyNone: " + applyNone
                    + ", subPalette: " + subPalette + ", skuSetIds: " + skuSetGuids
                    + ", focusSkuSetId: " + focusSkuSetGuid);

            if (!CollectionUtils.isEmpty(skuSetGuids)) {
                return new SkuIntentStatus.SkuIntentStatusBuilder().skuType(skuType).skuSetGuids(skuSetGuids)
                        .focusSkuSetGuid(focusSkuSetGuid).valid().build();
            }

            final SkuIntentStatus.SkuIntentStatusBuilder skuIntentStatus = new SkuIntentStatus.SkuIntentStatusBuilder()
                    .skuType(skuType).skuGuid(skuGuid).skuItemGuid(skuItemGuid).skuSubItemGuid(skuSubItemGuid)
                    .paletteGuid(paletteGuid).patternGuid(patternGuid).applyNone(applyNone).subPalette(subPaletteArray);

            if (SkuManager2.isBuiltInSku(skuGuid)) {
                return skuIntentStatus.valid().builtIn().build();
            }

            if (SkuTemplateUtils.isPatternBased(beautyMode)) {
                patternGuid = SkuTemplateUtils.getPatternGuid(skuType, skuItemGuid, skuSubItemGuid);
                skuIntentStatus.patternGuid(patternGuid);
            } else {
                paletteGuid = SkuTemplateUtils.getPaletteGuid(skuType, skuItemGuid, skuSubItemGuid);
                skuIntentStatus.paletteGuid(paletteGuid);
            }

            // With the SKU guid and both recomputed guids empty, the link is treated as no link.
            if (TextUtils.isEmpty(skuGuid) && TextUtils.isEmpty(paletteGuid) && TextUtils.isEmpty(patternGuid)) {
                return new SkuIntentStatus.SkuIntentStatusBuilder().build();
            }

            return skuIntentStatus.valid().build();
        }
    }

    /**
     * Immutable result of a parse. Fields never set on the builder stay null or false, so an
     * invalid status carries no guids.
     */
    private static final class SkuIntentStatus {
        private final boolean isValid;
        private final boolean builtIn;
        private final String skuType;
        private final String paletteGuid;
        private final String patternGuid;
        private final String skuGuid;
        private final String skuItemGuid;
        private final String skuSubItemGuid;
        private final boolean applyNone;
        private final List<String> subPalette;
        private final List<String> skuSetGuids;
        private final String focusSkuSetGuid;

        private SkuIntentStatus(SkuIntentStatusBuilder builder) {
            isValid = builder.isValid;
            builtIn = builder.builtIn;
            skuType = builder.skuType;
            paletteGuid = builder.paletteGuid;
            patternGuid = builder.patternGuid;
            skuGuid = builder.skuGuid;
            skuItemGuid = builder.skuItemGuid;
            skuSubItemGuid = builder.skuSubItemGuid;
            applyNone = builder.applyNone;
            subPalette = builder.subPalette;
            skuSetGuids = builder.skuSetGuids;
            focusSkuSetGuid = builder.focusSkuSetGuid;
        }

        /**
         * Fluent builder; valid() and builtIn() are the only ways to raise those two flags.
         */
        private static final class SkuIntentStatusBuilder {
            private boolean isValid;
            private boolean builtIn;
            private String skuType;
            private String paletteGuid;
            private String patternGuid;
            private String skuGuid;
            private String skuItemGuid;
            private String skuSubItemGuid;
            private String focusSkuSetGuid;
            private boolean applyNone;
            private List<String> subPalette;
            private List<String> skuSetGuids;

            private SkuIntentStatusBuilder valid() {
                this.isValid = true;
                return this;
            }

            private SkuIntentStatusBuilder builtIn() {
                this.builtIn = true;
                return this;
            }

            private SkuIntentStatusBuilder skuType(String skuType) {
                this.skuType = skuType;
                return this;
            }

            private SkuIntentStatusBuilder skuGuid(String skuGuid) {
                this.skuGuid = skuGuid;
                return this;
            }

            private SkuIntentStatusBuilder skuItemGuid(String skuItemGuid) {
                this.skuItemGuid = skuItemGuid;
                return this;
            }

            private SkuIntentStatusBuilder skuSubItemGuid(String skuSubItemGuid) {
                this.skuSubItemGuid = skuSubItemGuid;
                return this;
            }

            private SkuIntentStatusBuilder paletteGuid(String paletteGuid) {
                this.paletteGuid = paletteGuid;
                return this;
            }

            private SkuIntentStatusBuilder patternGuid(String patternGuid) {
                this.patternGuid = patternGuid;
                return this;
            }

            private SkuIntentStatusBuilder applyNone(boolean applyNone) {
                this.applyNone = applyNone;
                return this;
            }

            private SkuIntentStatusBuilder subPalette(List<String> subPaletteArray) {
                this.subPalette = subPaletteArray;
                return this;
            }

            public SkuIntentStatusBuilder skuSetGuids(List<String> skuSetGuids) {
                this.skuSetGuids = skuSetGuids;
                return this;
            }

            public SkuIntentStatusBuilder focusSkuSetGuid(String focusSkuSetGuid) {
                this.focusSkuSetGuid = focusSkuSetGuid;
                return this;
            }

            private SkuIntentStatus build() {
                return new SkuIntentStatus(this);
            }
        }
    }

    /**
     * SKU panel callbacks for the camera. An applied effect logs a try-out, an item change
     * refreshes the selection while the panel is alive, and during a meeting the purchase,
     * free-sample and more-info actions are logged as one-to-one try-out events instead of the
     * inherited logging.
     */
    public class SkuPanelListener extends SkuPanel.LogHolder {
        @Override
        public void onEffectApplied() {
            sendTryoutEvent(YMK1To1TryoutEvent.Operation.TRYOUT);
        }

        @Override
        public void onItemsChanged() {
            if (canProceed() && skuUnit != null) {
                skuUnit.refreshSelection();
            }
        }

        @Override
        public void logPurchase(SkuUnit.SkuItem<?> item, YMKFeatures.EventFeature feature) {
            if (CameraBasePanel.this.hasMeetingInfo) {
                sendEvent(YMK1To1TryoutEvent.Operation.SHOP_NOW);
            } else {
                super.logPurchase(item, feature);
            }
        }

        @Override
        public void logFreeSample(SkuUnit.SkuItem<?> item, YMKFeatures.EventFeature feature) {
            if (CameraBasePanel.this.hasMeetingInfo) {
                sendEvent(YMK1To1TryoutEvent.Operation.FREE_GIFT);
            } else {
                super.logFreeSample(item, feature);
            }
        }

        @Override
        public void logMoreInfo(SkuUnit.SkuItem<?> item, YMKFeatures.EventFeature feature) {
            if (CameraBasePanel.this.hasMeetingInfo) {
                sendEvent(YMK1To1TryoutEvent.Operation.MORE_INFO);
            } else {
                super.logMoreInfo(item, feature);
            }
        }

        /**
         * Runs buildEvent on CLFlurryAgentHelper.SCHEDULER. The empty observer ignores the result
         * and any error.
         */
        private void sendEvent(final YMK1To1TryoutEvent.Operation operation) {
            io.reactivex.Single.fromCallable((Callable<YMKTryoutEvent>) () -> buildEvent(operation)).subscribeOn(CLFlurryAgentHelper.SCHEDULER)
                    .subscribe(RxCallbacks.emptyObserver());
        }

        /**
         * Fills the one-to-one event from the current edit data, then sends it.
         */
        private YMKTryoutEvent buildEvent(YMK1To1TryoutEvent.Operation operation) throws Exception {
            final YMKTryoutEvent event = new YMK1To1TryoutEvent(getBeautyMode().getEventFeature(), buttonHolder, operation);
            YMKApplyBaseEvent.applyItem(getBeautyMode().getEventFeature(), getEditCenterData(), event);
            event.send();
            return event;
        }
    }
}
