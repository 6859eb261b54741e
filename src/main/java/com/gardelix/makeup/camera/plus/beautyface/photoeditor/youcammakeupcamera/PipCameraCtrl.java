/*
 * Drives a live makeup camera screen that can be shown full screen or as a picture-in-picture
 * window. The device camera is opened on a dedicated handler thread, a preview size is chosen from
 * stored benchmark results, and each preview frame goes into the live makeup session and is drawn
 * through a GPU filter group on the camera view. Lifecycle and surface callbacks set three flags
 * (resumed, active, surface ready), and the camera starts only once all three are set; pause or
 * surface loss posts a stop onto the same thread. Makeup panels are swapped in as fragments for
 * the selected category. The root view is resized between full-screen and PIP layouts inside an
 * enclosing draggable view, and debug figures reach text views through numbered handler messages.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLiveView;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableView;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.GPUImageFilterGroup;
import com.cyberlink.clgpuimage.FrameRenderer;
import com.cyberlink.clgpuimage.GPUImage;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKMakeupStayTimeEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.LiveDemoConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.engine.MakeupEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.EventPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.CloudBenchmarkUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.EventUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop.CloudLookManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.IntentUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.GpuBenchmarkActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraEyeShadowPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationLookHowToUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.pip.CameraPanelUIControl;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.debug.DebugTimer;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.Toaster;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraFeedback;
import com.pf.makeupcam.camera.CameraEventListener;
import com.pf.makeupcam.camera.CameraSession;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.camera.PreviewSize;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.FunStickerTemplate;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import w.Resolution;
import w.dialogs.AlertDialog;

public final class PipCameraCtrl extends BaseCameraCtrl {

    /**
     * Padding computed for full-screen mode, kept statically so that a later switch back from PIP
     * can restore it without recomputing. It is written only while uiMode is FULL_SCREEN.
     */
    private static Rect fullScreenPadding;
    public static final UUID sessionId = UUID.randomUUID();
    /**
     * Process-wide guard so the live makeup performance dialog is built at most once, whether it
     * is triggered by a low frame rate or by a direct call.
     */
    private static final AtomicBoolean performanceHintShown = new AtomicBoolean(false);
    /**
     * Cleared the first time a low frame rate qualifies for the hint. Because it is static, the
     * low-fps trigger fires at most once per process, not once per controller.
     */
    private static boolean lowFpsHintPending = true;
    public static final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor(ThreadFactories.named("CameraCtrl"));
    private static int timerIndex = -1;
    /**
     * Endless iterator over the timer lengths 0, 3, 5 and 10. The static block leaves it
     * positioned just after the stored length.
     */
    private static final Iterator<Integer> timerCycle = Iterables.cycle(0, 3, 5, 10).iterator();
    /**
     * Endless iterator over flash mode names paired with their drawable ids. It is advanced in
     * loadFlashMode and in startCamera so that it stays aligned with currentFlashMode.
     */
    private static final Iterator<Pair<String, Integer>> flashModeCycle;
    private static final Pair<String, Integer> initialFlashMode;
    /**
     * Shared flash mode; applyFlashMode writes it back to preferences and startCamera sets it on
     * the camera parameters.
     */
    private static Pair<String, Integer> currentFlashMode;
    private BroadcastReceiver cameraButtonReceiver;
    private Display display;
    private Camera camera;
    private int cameraId;
    private GPUImageFilterGroup filterGroup;
    private CameraEventListener cameraEventListener;
    private io.reactivex.Completable stopCompletable;
    private boolean flashSupported;
    private boolean meteringSupported;
    private boolean reopenFlag;
    private View cameraArea;
    private View panelContainer;
    private View categoryContainer;
    private FocusAreaView focusAreaView;
    private CameraZoomView zoomView;
    private LiveMakeupPanel currentPanel;
    private View draggablePanelContainer;
    private boolean uiModeChanged;
    private View cameraUiContainer;
    private LiveCategoryCtrl.TabCategory tabCategory;
    private LiveCategoryCtrl.LiveCategory liveCategory;
    private MotionEventDispatcher motionEventDispatcher;
    private FlingGestureListener flingGestureListener;
    private LiveMakeupBenchmark.Result benchmark;
    /**
     * Written from the filter group's onOutputSizeChanged, which runs on the rendering side, so it
     * is volatile. It is true only when both output dimensions are positive.
     */
    private volatile boolean outputSizeReady;
    /**
     * Set after the first failed open so that exactly one delayed retry is attempted. Once set it
     * stays set for this instance, so any later open failure goes straight to the timeout dialog.
     */
    private volatile boolean retriedOpen;
    /**
     * True when the chosen preview is 640x480 or the benchmark estimate is negative. Only in that
     * case does a frame rate under 10 fps raise the performance hint.
     */
    private boolean lowResPreview;
    private boolean pendingPanelRefresh;
    /**
     * startCamera proceeds only when resumed, active and surfaceReady are all true. onResume sets
     * the first two, surfaceCreated sets the third, and onPause clears all three.
     */
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean active = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    private long startTimestamp = -1L;
    private long stopTimestamp = -1L;
    private boolean facingBack = PreferenceHelper.isCameraFacingBack();
    private boolean timerEnabled = PreferenceHelper.getTimerLength() != 0;
    private boolean previewEnhanceEnabled = PreferenceHelper.isPreviewEnhanceEnabled();
    private boolean locationEnabled = QuickLaunchPreferenceHelper.isLocationEnabled();
    private final int panelContainerId;
    /**
     * Requested layout mode and scale. appliedUIMode and appliedScaleRatio hold what was last laid
     * out, and applyUiModeChange does work only when the two pairs differ.
     */
    private UIMode uiMode;
    private float scaleRatio;
    private final FrameRenderer.RenderFrameRateListener frameRateListener;
    /**
     * One-shot hook run at the end of a successful startCamera and then reset to a no-op, so it
     * never runs twice for the same action.
     */
    private Runnable afterStartAction;
    /**
     * Holds only the latest preview-shaped rectangle emitted by emitPipSize. adjustPipLayoutSize
     * takes one value from it, so it gets the replayed last size, or waits for the next emission
     * if none has happened yet.
     */
    private final ReplaySubject<Rect> pipSizeSubject;
    private final Runnable panelEventAction;
    private UIMode appliedUIMode;
    private float appliedScaleRatio;
    private final FragmentActivity activity;
    private final ActivityCameraHost host;
    private final View rootView;
    private final GPUImageCameraView cameraView;
    private final ExitListener exitListener;
    private final ClickDebouncer clickDebouncer;
    private final Handler uiHandler;
    private final LocationHelper locationHelper;
    private final LiveCategoryCtrl categoryCtrl;
    private final CameraHandlerThread cameraThread;
    private final CameraSession session;

    static {
        // Move the timer cycle to the stored timer length.
        while (timerCycle.next().intValue() != PreferenceHelper.getTimerLength()) {
        }
        flashModeCycle = Iterables.cycle(java.util.Arrays.<Pair<String, Integer>>asList(
                Pair.create("auto", Integer.valueOf(R.drawable.image_selector_camera_flash_auto)),
                Pair.create("on", Integer.valueOf(R.drawable.image_selector_camera_flash)),
                Pair.create("off", Integer.valueOf(R.drawable.image_selector_camera_flash_off)),
                Pair.create("torch", Integer.valueOf(R.drawable.image_selector_camera_torch)))).iterator();
        // loadFlashMode consumes flashModeCycle, so the cycle must be built before this call.
        initialFlashMode = loadFlashMode();
        currentFlashMode = initialFlashMode;
    }

    /**
     * Field order matters in this constructor. rootView has to be assigned before uiHandler is
     * built, because the DebugInfoCallback field initializers call findView on it, and before
     * categoryCtrl, which also looks up its container view.
     */
    public PipCameraCtrl(final FragmentActivity activity, final ActivityCameraHost host, final View rootView, final GPUImageCameraView cameraView, final ExitListener exitListener) {
        panelContainerId = R.id.cameraPanelContainer;
        uiMode = UIMode.FULL_SCREEN;
        scaleRatio = 1.0f;
        frameRateListener = new FrameRenderer.RenderFrameRateListener() {
            @Override
            public void onFrameRate(float fps) {
                // Frame rates reach the debug FPS text view only in debug mode or when the demo
                // config asks for FPS display.
                if (TestConfigHelper.getInstance().isDebugMode() || LiveDemoConfigHelper.getInstance().isShowFps()) {
                    postFps(fps);
                }
                // A low-rate hint needs all four conditions: under 10 fps, a low-resolution
                // preview, the dialog never built in this process, and the one-time pending flag
                // still set. The flag is cleared here, before posting to the UI thread, so that
                // later frames do not queue more hints.
                if (fps < 10.0f && lowResPreview && !performanceHintShown.get() && lowFpsHintPending) {
                    lowFpsHintPending = false;
                    Globals.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPerformanceHint(true);
                        }
                    });
                }
            }
        };
        afterStartAction = Runnables.doNothing();
        pipSizeSubject = ReplaySubject.createWithSize(1);
        // Passed to EventUnit.loadEvent in onStart. It opens the SKU unit only if permissions
        // pass, the current panel is a CameraBasePanel, and the event preference says the event
        // should be handled.
        panelEventAction = new Runnable() {
            @Override
            public void run() {
                if (PermissionChecker.forActivity(PipCameraCtrl.this.activity).pass() && currentPanel instanceof CameraBasePanel
                        && EventPreferenceHelper.getInstance().shouldHandleEvent()) {
                    ((CameraBasePanel) currentPanel).openSkuUnit();
                }
            }
        };
        appliedUIMode = UIMode.FULL_SCREEN;
        appliedScaleRatio = 1.0f;
        this.activity = activity;
        this.host = host;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.exitListener = exitListener;
        clickDebouncer = this.host.getClickDebouncer();
        uiHandler = new Handler(Looper.getMainLooper(), new DebugInfoCallback());
        locationHelper = new LocationHelper(activity, null);
        categoryCtrl = new LiveCategoryCtrl(findView(R.id.liveCameraCategoryContainer), this, activity);
        cameraThread = new CameraHandlerThread(this);
        // Wraps every applyEffect future with an EffectApplyCallback tied to the requesting panel
        // class, so that a successful apply from a camera panel can reset the eye shadow tryout
        // flag.
        session = new CameraSession(cameraView, MakeupEngine.getInstance(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyEffect(final Class<?> panelClass, final ApplyEffectCtrl.ApplyEffectInput input) {
                return FutureUtils.addCallback(super.applyEffect(panelClass, input), new EffectApplyCallback(panelClass));
            }
        };
        session.getLiveMakeupCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugMode());
        session.getLiveMakeupCtrl().setPreviewEnhanceEnabled(TestConfigHelper.getInstance().isPreviewEnhanceEnabled());
        final TestConfigHelper.EnhanceStrategy vdoEnhanceStrategy = TestConfigHelper.getInstance().getEnhanceStrategy();
        // A missing enhance strategy is passed on as null rather than as a default value.
        session.getLiveMakeupCtrl().setEnhanceStrategy(vdoEnhanceStrategy != null ? vdoEnhanceStrategy.getValue() : null);
    }

    /**
     * Advances the shared flash cycle until an entry's name equals the stored mode, then pairs
     * that name with the entry's drawable. The cycle is left so that its next value is the mode
     * after the stored one. If the stored name matches no entry, the loop does not end.
     */
    private static Pair<String, Integer> loadFlashMode() {
        String flashMode = PreferenceHelper.getFlashMode();
        Pair<String, Integer> entry;
        do {
            entry = flashModeCycle.next();
        } while (!flashMode.equals(entry.first));
        return Pair.create(flashMode, entry.second);
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V findView(final int id) {
        return (V) rootView.findViewById(id);
    }

    /**
     * Sends the back-button stay-time event before notifying the listener; a null listener only
     * skips the notification.
     */
    private void exitCamera() {
        new YMKMakeupStayTimeEvent(YMKMakeupStayTimeEvent.Button.BACK).send();
        ExitListener listener = this.exitListener;
        if (listener != null) {
            listener.onExit();
        }
    }

    /**
     * Handles a re-delivered intent. With KEEP_CURRENT_SETTING false, edit data is cleared and the
     * category is reshown with a flag bundle. If a camera panel is showing with a different beauty
     * mode, the switch is deferred to that panel's enter runnable and the panel is dismissed. If
     * the mode is the same, the panel only refreshes. With KEEP_CURRENT_SETTING true, the category
     * changes only for a deep-link launch in consultation mode.
     */
    @Override
    public void onNewIntent() {
        Bundle extras = activity.getIntent().getExtras();
        BeautyMode sessionBeautyMode = BeautyMode.UNDEFINED;
        String skuGuid = "";
        boolean keepCurrentSetting = false;
        if (extras != null) {
            String skuType = extras.getString("SkuType", "");
            skuGuid = extras.getString("SkuGuid", "");
            sessionBeautyMode = BeautyMode.valueOfDeepLinkType(skuType);
            keepCurrentSetting = extras.getBoolean("KEEP_CURRENT_SETTING", false);
        }
        if (!keepCurrentSetting) {
            // Marks the panel extras so the panel can tell it was reached through onNewIntent
            // rather than through a normal category switch.
            final Bundle bundle = new Bundle();
            bundle.putBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", true);
            EditDataHolder.clearAll();
            LiveMakeupPanel panel = currentPanel;
            if (panel instanceof CameraBasePanel) {
                if (panel.getBeautyMode() != sessionBeautyMode) {
                    final BeautyMode m = sessionBeautyMode;
                    final String sk = skuGuid;
                    ((CameraBasePanel) currentPanel).setOnEnterRunnable(new Runnable() {
                        @Override
                        public void run() {
                            showCategory(LiveCategoryCtrl.LiveCategory.fromIntent(m, activity.getIntent(), IntentUtils.getString(activity, "subType", ""), sk), bundle);
                            applyUiModeChange();
                        }
                    });
                    ((CameraBasePanel) currentPanel).dismissPanel();
                } else {
                    currentPanel.refreshUi();
                    applyUiModeChange();
                }
                return;
            }
            // Reached when no camera panel is current. The category is shown at once, the panel is
            // refreshed if it is a camera panel, and any pending UI mode change is applied.
            showCategory(LiveCategoryCtrl.LiveCategory.fromIntent(sessionBeautyMode, activity.getIntent(), IntentUtils.getString(activity, "subType", ""), skuGuid), bundle);
            LiveMakeupPanel shownPanel = currentPanel;
            if (shownPanel instanceof CameraBasePanel) {
                shownPanel.refreshUi();
            }
            applyUiModeChange();
            return;
        }
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isFromDeepLink() && ConsultationModeUnit.isConsultationMode()) {
            showCategory(LiveCategoryCtrl.LiveCategory.fromIntent(sessionBeautyMode, activity.getIntent(), IntentUtils.getString(activity, "subType", ""), skuGuid), null);
        }
    }

    /**
     * switchCategory does not set tabCategory, so this method records MAKEUP itself and then moves
     * the category bar's selection to match.
     */
    private void showCategory(final LiveCategoryCtrl.LiveCategory liveCategory, final Bundle bundle) {
        switchCategory(liveCategory, bundle);
        if (liveCategory.getTabCategory() == LiveCategoryCtrl.TabCategory.MAKEUP) {
            tabCategory = LiveCategoryCtrl.TabCategory.MAKEUP;
        }
        categoryCtrl.selectCategory(liveCategory);
    }

    /**
     * Setup order matters. Views and the camera event listener must exist before bindListeners
     * attaches them, and the event listener built in initViews is handed to the live makeup
     * controller last.
     */
    @Override
    public void onCreate() {
        Log.info("CameraCtrl", "Create");
        display = activity.getWindowManager().getDefaultDisplay();
        initGestureListener();
        initViews();
        bindListeners();
        registerCameraButton();
        Log.info("CameraCtrl", "setIntentFromCamera to false");
        StatusManager.getInstance().setLocked(false);
        StatusManager.getInstance().setEnabled(false);
        // Resets shared status to unlocked, disabled and with no detected faces, so that state
        // from an earlier screen does not leak into this one.
        StatusManager.getInstance().setDetectedFaces((Collection) Collections.emptyList());
        EditDataHolder.clearAll();
        applyStoredEffects();
        getCameraSession().getLiveMakeupCtrl().setCameraEventListener(cameraEventListener);
    }

    @Override
    public void onStart() {
        Log.info("CameraCtrl", "Start");
        applyPreferences();
        // Loads any event carried by the launching intent; panelEventAction decides whether the
        // event opens the SKU unit.
        EventUnit.loadEvent(activity.getIntent(), panelEventAction);
        focusAreaView.onStart();
    }

    @Override
    public void onResume() {
        Log.info("CameraCtrl", "Resume");
        // The boolean result is ignored here; the call is used for its side effects of refreshing
        // live support or storing a cloud benchmark.
        ensureCameraPermission(activity);
        LiveMakeupCtrl.setPaused(false);
        // These flags must be set before the surface check, because surfaceCreated also requires
        // them before it will start the camera.
        resumed.set(true);
        active.set(true);
        getCameraSession().getLiveMakeupCtrl().resume();
        // If the surface already exists, the camera start is queued on the camera thread.
        // Otherwise the preview is hidden and the surface view's visibility is toggled, and the
        // camera is started later from surfaceCreated.
        if (surfaceReady.get()) {
            cameraThread.requestStartCamera();
        } else {
            setPreviewVisible(false);
            cameraView.setVisibility(View.INVISIBLE);
            cameraView.setVisibility(View.VISIBLE);
        }
        if (locationEnabled) {
            locationHelper.setEnabled(true);
        }
        // A pending refresh is consumed only when the current panel is a camera panel; otherwise
        // the flag stays set for a later resume.
        if (pendingPanelRefresh) {
            LiveMakeupPanel panel = currentPanel;
            if (panel instanceof CameraBasePanel) {
                pendingPanelRefresh = false;
                ((CameraBasePanel) panel).dismissPanel();
            }
        }
        cameraView.setKeepScreenOn(true);
    }

    @Override
    public void onPause() {
        Log.info("CameraCtrl", "Pause");
        CameraUtils.onCameraReleased(activity);
        locationHelper.setEnabled(false);
        // The stop runs asynchronously on the camera thread. Its completion is kept so that
        // onDestroy can wait for it before quitting that thread.
        stopCompletable = cameraThread.requestStop(this);
        resumed.set(false);
        active.set(false);
        surfaceReady.set(false);
        // Detaches the zoom control at once, without waiting for the camera thread to finish
        // stopping.
        zoomView.setCamera(null);
        setPreviewVisible(false);
        getCameraSession().getLiveMakeupCtrl().pause();
        getCameraSession().getLiveMakeupCtrl().pause();
        cameraView.setKeepScreenOn(false);
    }

    @Override
    public void onStop() {
        Log.info("CameraCtrl", "Stop");
        focusAreaView.onStop();
    }

    @Override
    public void onDestroy() {
        Log.info("CameraCtrl", "Destroy");
        // Quits the camera thread only after the queued stop has finished, so stopCamera is not
        // dropped from the queue. A completable that has already completed notifies a late
        // subscriber immediately.
        io.reactivex.Completable completable = stopCompletable;
        if (completable != null) {
            completable.subscribe(new io.reactivex.functions.Action() {
                @Override
                public void run() {
                    cameraThread.quit();
                }
            });
        } else {
            cameraThread.quit();
        }
        // Pairs with the registration in onCreate, which must have run first or this unregister
        // call will throw.
        activity.unregisterReceiver(cameraButtonReceiver);
        getCameraSession().getLiveMakeupCtrl().release();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Consumes volume up and down and the camera key. Back is consumed only
        // while live makeup is paused.
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_CAMERA || (keyCode == KeyEvent.KEYCODE_BACK && LiveMakeupCtrl.isPaused());
    }

    @Override
    public boolean onBackPressed() {
        // If the panel did not handle back, the camera exits. A sub-category panel has already
        // handled back through the same call.
        if (!currentPanel.onBackPressed()) {
            exitCamera();
            return true;
        }
        return true;
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Log.info("CameraCtrl", "surfaceCreated");
        // A surface created while the screen is paused is not marked ready, so the camera waits
        // until onResume toggles the view and the surface is created again.
        if (resumed.get() && active.get()) {
            surfaceReady.set(true);
            cameraThread.requestStartCamera();
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int w, final int h) {
        Log.info("CameraCtrl", "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        Log.info("CameraCtrl", "surfaceDestroyed");
        // Clearing the flag first makes any startCamera call still queued on the camera thread
        // return early instead of opening the camera without a surface.
        surfaceReady.set(false);
        cameraThread.requestStop(this);
        setPreviewVisible(false);
    }

    /**
     * Hides the preview by alpha rather than visibility, so the surface and its callbacks stay
     * alive while nothing is shown.
     */
    private void setPreviewVisible(final boolean visible) {
        cameraView.setAlpha(visible ? 1.0f : 0.0f);
    }

    private void initGestureListener() {
        flingGestureListener = new FlingGestureListener() {
            @Override
            public void onFling(final FlingGestureListener.Direction direction) {
                // Flings arriving before any panel is set are dropped.
                if (currentPanel != null) {
                    currentPanel.onFling(direction);
                }
            }
        };
    }

    private void initViews() {
        focusAreaView = (FocusAreaView) findView(R.id.focusAreaView);
        cameraArea = findView(R.id.CameraArea);
        categoryContainer = findView(R.id.liveCameraCategoryContainer);
        zoomView = (CameraZoomView) findView(R.id.cameraZoomView);
        // The event listener combines camera feedback with the focus area view. The same instance
        // is later handed to the motion dispatcher, the live makeup controller and the camera.
        cameraEventListener = new CameraEventListener(new CameraFeedback(activity), focusAreaView);
        motionEventDispatcher = new MotionEventDispatcher(activity, cameraEventListener, zoomView, flingGestureListener);
        categoryCtrl.setListener(new LiveCategoryCtrl.CategoryListener() {
            @Override
            public void onTabSelected(final LiveCategoryCtrl.TabCategory category) {
                selectTab(category, true);
            }

            @Override
            public void onCategorySelected(final LiveCategoryCtrl.LiveCategory category) {
                switchCategory(category, null);
            }
        });
        panelContainer = findView(R.id.cameraPanelContainer);
        // Chooses the starting category from the intent. With no beauty mode and an empty SKU guid
        // the category is NONE; otherwise it is derived from the mode, the sub type and the guid.
        Bundle bundle = activity.getIntent().getExtras();
        BeautyMode sessionBeautyMode = BeautyMode.UNDEFINED;
        String skuGuid = "";
        if (bundle != null) {
            String skuType = bundle.getString("SkuType", "");
            skuGuid = bundle.getString("SkuGuid", "");
            sessionBeautyMode = BeautyMode.valueOfDeepLinkType(skuType);
        }
        // Clears the remembered look selections so that a new camera session starts without a look
        // chosen.
        CloudLookManager.setCurrentLookGuid("");
        ConsultationLookHowToUnit.setSelectedLookGuid("");
        switchCategory(sessionBeautyMode == BeautyMode.UNDEFINED && TextUtils.isEmpty(skuGuid) ? LiveCategoryCtrl.LiveCategory.NONE : LiveCategoryCtrl.LiveCategory.fromIntent(sessionBeautyMode, activity.getIntent(), IntentUtils.getString(activity, "subType", ""), skuGuid), null);
        categoryCtrl.selectCategory(sessionBeautyMode == BeautyMode.UNDEFINED && TextUtils.isEmpty(skuGuid) ? LiveCategoryCtrl.LiveCategory.NONE : LiveCategoryCtrl.LiveCategory.fromIntent(sessionBeautyMode, activity.getIntent(), IntentUtils.getString(activity, "subType", ""), skuGuid));
        if (TestConfigHelper.getInstance().isDebugMode()) {
            findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * EFFECTS and LOOKS switch directly to their category, and MAKEUP goes through
     * onCategorySelected with the category controller's makeup category. The analytics event for
     * EFFECTS is sent only when animate is true, which is the case for user tab taps but not for
     * resetToMakeup.
     */
    private void selectTab(final LiveCategoryCtrl.TabCategory tabCategory, final boolean animate) {
        switch (tabCategory) {
            case EFFECTS:
                if (animate) {
                    new YMKLiveCamEvent(YMKLiveCamEvent.Operation.EFFECT, this.getMode(), this.getTabCategory()).send();
                }
                switchCategory(LiveCategoryCtrl.LiveCategory.EFFECTS, null);
                break;
            case LOOKS:
                switchCategory(LiveCategoryCtrl.LiveCategory.LOOKS, null);
                break;
            case MAKEUP:
                onCategorySelected(categoryCtrl.getMakeupCategory());
                setCategoryVisible(false);
                break;
            default:
                break;
        }
        this.tabCategory = tabCategory;
    }

    /**
     * Skips the work when both the tab and the category are already current. Otherwise it records
     * the category, fetches its panel, hands it the extras, and for camera panels installs an
     * enter hook that resets back to the makeup tab.
     */
    private void switchCategory(final LiveCategoryCtrl.LiveCategory category, final Bundle bundle) {
        if (category.getTabCategory() == tabCategory && category == liveCategory) {
            return;
        }
        liveCategory = category;

        final LiveMakeupPanel livePanel = categoryCtrl.getPanel(liveCategory, false);
        livePanel.setExtras(bundle);
        if (livePanel instanceof CameraBasePanel) {
            ((CameraBasePanel) livePanel).setOnEnterRunnable(new Runnable() {
                @Override
                public void run() {
                    resetToMakeup();
                }
            });
        }
        setCurrentPanel(livePanel);
        if (!(livePanel instanceof CameraBasePanel)) {
            setCategoryVisible(false);
        }
        // The eye shadow container is invalidated 550 ms after the switch. The panel container is
        // checked for null because this may run before initViews has assigned it.
        if (liveCategory == LiveCategoryCtrl.LiveCategory.EYE_SHADOW) {
            Globals.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (panelContainer != null) {
                        panelContainer.invalidate();
                    }
                }
            }, 550L);
        }
    }

    /**
     * liveCategory is set to NONE first so that switchCategory's early return does not skip
     * re-showing the makeup category when it was already current.
     */
    private void resetToMakeup() {
        liveCategory = LiveCategoryCtrl.LiveCategory.NONE;
        selectTab(LiveCategoryCtrl.TabCategory.MAKEUP, false);
    }

    private void bindListeners() {
        // Registers this controller as the surface callback, which drives surfaceCreated and
        // surfaceDestroyed and, through them, camera start and stop.
        cameraView.getHolder().addCallback(this);
        focusAreaView.setOnTouchListener(motionEventDispatcher);
        cameraEventListener.setFocusListener(new CameraEventListener.FocusListener() {
            @Override
            public void onFocusStart() {
            }

            @Override
            public void onFocusPoint(final PointF point) {
            }

            @Override
            public void onFocusComplete() {
            }

            @Override
            public void onFocusFail() {
            }
        });
    }

    private void showTimeoutDialog() {
        // Runs only if the activity's permission check still passes when the posted task executes.
        // Both buttons unpause live makeup and reopen the camera.
        uiHandler.post(PermissionChecker.wrap(PermissionChecker.forActivity(activity), new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .withDefaultStyle()
                        .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                LiveMakeupCtrl.setPaused(false);
                                reopenCamera();
                            }
                        })
                        .setNegativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                LiveMakeupCtrl.setPaused(false);
                                reopenCamera();
                            }
                        }).setMessage(R.string.camera_take_picture_time_out).show();
            }
        }));
    }

    private void registerCameraButton() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CAMERA_BUTTON);
        activity.registerReceiver(cameraButtonReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Intent.ACTION_CAMERA_BUTTON.equals(intent.getAction());
            }
        }, filter);
    }

    private void setReopenFlag(final boolean reopen) {
        reopenFlag = reopen;
    }

    private void applyPreferences() {
        // Timer state is taken from the field set at construction, while the location preference
        // is re-read on each start.
        cameraEventListener.setTimerEnabled(timerEnabled);
        locationEnabled = QuickLaunchPreferenceHelper.isLocationEnabled();
    }

    /**
     * Returns true only when a cloud benchmark was converted and saved on this call. It returns
     * false without doing so if a benchmark already exists or the camera permission is missing,
     * refreshing the live support flag first in that case, and also when no cloud result is
     * available.
     */
    public static boolean ensureCameraPermission(final Context context) {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.hasBenchmarkResult() || !PermissionRequest.isGranted(context, "android.permission.CAMERA")) {
            CameraFeatureFlags.updateLiveSupport();
            return false;
        }
        final CloudBenchmarkUnit.BenchmarkResult result = CloudBenchmarkUnit.getResult();
        if (result != null) {
            QuickLaunchPreferenceHelper.QuickLaunchSettings.setBenchmarkSource(result.source);
            final CloudBenchmarkUnit.DeviceModel mode = result.model;
            // Pixel count of the cloud model's resolution; for 1280x720 it is 921600. It is used
            // with the model's fps to estimate scores for camera type 1 and camera type 0.
            final Resolution resolution = new Resolution(mode.res_width, mode.res_height);
            final float previewResolution = resolution.getWidth() * resolution.getHeight();
            final LiveMakeupBenchmark.Result frontBenchmark = CameraUtils.estimateBenchmark(1, mode.fps, previewResolution);
            final LiveMakeupBenchmark.Result backBenchmark = CameraUtils.estimateBenchmark(0, mode.fps, previewResolution);
            saveBenchmark(new GpuBenchmarkActivity.BenchmarkResult.Builder().setResolution(resolution).setCpuFps(mode.cpu_fps).setGpuFps(mode.fps).setFrontCameraResult(CameraUtils.toScore(frontBenchmark)).setBackCameraResult(CameraUtils.toScore(backBenchmark)).build());
            QuickLaunchPreferenceHelper.QuickLaunchSettings.setPreviewResolution(resolution);
            // Marking the benchmark done makes later calls take the early exit at the first check.
            QuickLaunchPreferenceHelper.QuickLaunchSettings.markBenchmarkDone();
            return true;
        }
        return false;
    }

    private void applyFlashMode(final Pair<String, Integer> flashMode) {
        // Stores the mode both in the shared field and in preferences, so the static loader picks
        // it up the next time the class is loaded.
        currentFlashMode = flashMode;
        PreferenceHelper.setFlashMode(currentFlashMode.first);
        boolean supported = flashSupported;
        setReopenFlag(!reopenFlag);
    }

    /**
     * Hiding the preview is posted to the UI thread, while the stop and restart run on the calling
     * thread, normally the camera thread. Pausing live makeup between the two keeps frames from
     * being processed during the gap.
     */
    private void reopenCamera() {
        Log.info("CameraCtrl", "reopenCamera");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewVisible(false);
            }
        });
        stopCamera();
        if (getCameraSession().getLiveMakeupCtrl() != null) {
            getCameraSession().getLiveMakeupCtrl().pause();
        }
        startCamera();
    }

    /**
     * Synchronized together with the atomic flag so that concurrent callers cannot build two
     * dialogs. The dialog is shown when live is supported or when forced, only if the "do not ask"
     * preference is unset, and only once per process. Ticking the checkbox stores the preference.
     */
    private synchronized void showPerformanceHint(final boolean forceShow) {
        boolean shown = PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false);
        if (CameraFeatureFlags.isLiveSupported() || forceShow) {
            if (!shown) {
                if (performanceHintShown.getAndSet(true)) {
                    return;
                }
                new AlertDialog.Builder(activity).withCheckBox().setMessage(R.string.camera_live_makeup_warning_message).setCheckBoxText(R.string.Message_Dialog_Do_not_ask_me_agian).setPositiveButton(R.string.dialog_Ok, new AlertDialog.OnCheckedClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
                        if (isChecked) {
                            PreferenceHelper.putBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                        }
                    }
                }).show();
            }
        }
    }

    /**
     * Returns a fresh mutable list of the camera and external storage permissions on every call.
     */
    public static Collection<String> requiredPermissions() {
        final Collection<String> permissions = new ArrayList<>();
        permissions.add("android.permission.CAMERA");
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        return permissions;
    }

    @Override
    public boolean hasCameraPermission() {
        return PermissionRequest.hasPermissions(activity, requiredPermissions());
    }

    /**
     * Acts only on results that included fine location. A grant turns the location preference on,
     * a denial leaves it unchanged, and any throwable from the check is swallowed.
     */
    public static void onPermissionsResult(final Context context, final PermissionRequest request) {
        if (!request.getPermissions().contains("android.permission.ACCESS_FINE_LOCATION")) {
            return;
        }
        try {
            if (PermissionRequest.isGranted(context, "android.permission.ACCESS_FINE_LOCATION")) {
                QuickLaunchPreferenceHelper.setLocationEnabled(true);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Persists resolution, CPU and GPU fps, and both camera scores, then recomputes live support
     * from the new values.
     */
    public static void saveBenchmark(final GpuBenchmarkActivity.BenchmarkResult benchmark) {
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBenchmark(benchmark.resolution, benchmark.cpuFps, benchmark.gpuFps);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setFrontScore(benchmark.frontCameraResult);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBackScore(benchmark.backCameraResult);
        CameraFeatureFlags.updateLiveSupport();
    }

    private void postFps(final float fps) {
        // Message 1 updates the FPS text view; stopCamera posts -1 here to mark that no frames are
        // arriving.
        uiHandler.obtainMessage(1, String.valueOf(fps)).sendToTarget();
    }

    /**
     * Synchronized with stopCamera so that open and release never overlap. It returns early if a
     * camera is already open or any of the three lifecycle flags is clear, which makes repeated
     * start requests harmless.
     */
    private synchronized void startCamera() {
        Log.info("CameraCtrl", "startCamera");
        boolean ready = surfaceReady.get() && resumed.get() && active.get();
        if (camera != null || !ready) {
            return;
        }
        Log.info("CameraCtrl", "startCamera start");
        try {
            final int typeId = facingBack ? 0 : 1;
            PreferenceHelper.setCameraFacingBack(facingBack);
            cameraId = CameraUtils.findCameraId(typeId);
            try {
                camera = Camera.open(cameraId);
            } catch (Exception e) {
                Log.error("CameraCtrl", "", e);
                // Releases a partly opened camera so that the next retry can open it again.
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception ignored) {
                    }
                }
                camera = null;
                // On devices where certain permission-manager packages are installed, or from
                // certain manufacturers, a permission warning toast is shown and no retry is made.
                if (PackageUtils.isInstalled(Globals.getAppContext(), "com.huawei.pmplus") || PackageUtils.isInstalled(Globals.getAppContext(), "com.lbe.security.miui") || Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") || Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toaster.show(activity.getString(R.string.camera_permission_warning_message));
                        }
                    });
                    return;
                }
                // The first failure schedules one reopen on the camera thread after 1000 ms; a
                // failure after that shows the timeout dialog instead.
                if (retriedOpen) {
                    showTimeoutDialog();
                } else {
                    retriedOpen = true;
                    this.uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cameraThread.requestReopen();
                        }
                    }, 1000L);
                }
                return;
            }
            setupPreviewSize();

            // Re-derives the facing from the camera actually opened, since findCameraId may return
            // a camera other than the one requested.
            facingBack = CameraUtils.getCameraFacing(cameraId) == 0;
            Log.info("FacingBack", String.valueOf(facingBack));

            Camera.Parameters parameters = camera.getParameters();
            flashSupported = CameraUtils.isFlashSupported(facingBack, parameters);
            if (flashSupported) {
                // Applying the flash mode again is posted to the UI thread, where it also writes
                // the preference. The parameter itself is set directly here so it takes effect
                // with the setParameters call below.
                this.uiHandler.post(PermissionChecker.wrap(PermissionChecker.forActivity(activity), new Runnable() {
                    @Override
                    public void run() {
                        applyFlashMode(currentFlashMode);
                    }
                }));
                parameters.setFlashMode(currentFlashMode.first);
                // Keep the flash cycle in step with the current flash mode.
                Pair<String, Integer> entry;
                // Advances the shared flash cycle until it reaches the current mode. Entries with
                // a null name are skipped instead of being compared.
                do {
                    entry = flashModeCycle.next();
                } while (entry.first == null || !entry.first.equals(currentFlashMode.first));
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                // When metering areas are supported they are cleared to null, leaving the choice
                // of area to the camera.
                parameters.setMeteringAreas(null);
                meteringSupported = true;
            } else {
                meteringSupported = false;
            }
            applyDisplayOrientation();
            // Focus is changed here only when the demo config enables it; otherwise the focus mode
            // chosen in setupPreviewSize stays. With continuous focus on a back camera, live
            // makeup pauses while the lens is moving and resumes when it stops.
            if (LiveDemoConfigHelper.getInstance().isFocusModeEnabled()) {
                if (CameraUtils.supportsContinuousFocus(parameters)) {
                    parameters.setFocusMode("continuous-picture");
                    if (facingBack) {
                        camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                            @Override
                            public void onAutoFocusMoving(final boolean start, final Camera movingCamera) {
                                Log.info("onAutoFocusMoving", String.valueOf(start));
                                if (start) {
                                    LiveMakeupCtrl.setPaused(true);
                                } else {
                                    LiveMakeupCtrl.setPaused(false);
                                }
                            }
                        });
                    }
                } else if (CameraUtils.supportsAutoFocus(parameters)) {
                    parameters.setFocusMode("auto");
                }
            }
            camera.setParameters(parameters);
            // Captured as locals so the preview callback labels every frame with the size chosen
            // for this camera session.
            final int previewWidth = benchmark.previewSize.width;
            final int previewHeight = benchmark.previewSize.height;
            // Each frame is wrapped with the chosen size and a first-frame flag and passed to live
            // makeup. The FPS listener is attached on the first frame. From the second frame on, a
            // draw task posts to the UI thread to show the preview, so it becomes visible only
            // after drawing has begun.
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                private boolean firstFrame = true;
                private final DebugTimer timer = DebugTimer.create(TestConfigHelper.getInstance().isDebugMode(), "cropNV21");

                @Override
                public void onPreviewFrame(final byte[] data, final Camera frameCamera) {
                    if (data == null) {
                        return;
                    }
                    try {
                        if (firstFrame) {
                            cameraView.setRenderFrameRateListener(frameRateListener);
                        }
                        final LiveMakeupCtrl.PreviewFrame raw = new LiveMakeupCtrl.PreviewFrame();
                        raw.data = data;
                        raw.width = previewWidth;
                        raw.height = previewHeight;
                        raw.isFirstFrame = firstFrame;
                        if (!firstFrame) {
                            getCameraSession().getCameraView().getGPUImage().runOnDraw(new Runnable() {
                                @Override
                                public void run() {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setPreviewVisible(true);
                                        }
                                    });
                                }
                            });
                        }
                        getCameraSession().getLiveMakeupCtrl().processFrame(raw);
                    } finally {
                        // Cleared in finally so that a frame which throws during processing still
                        // counts as the first one.
                        firstFrame = false;
                    }
                }
            });
            // The live makeup controller gets the camera before the UI-thread setup, which ends by
            // starting the preview on the camera thread.
            getCameraSession().getLiveMakeupCtrl().setCamera(camera, cameraId);
            setupCameraParameters(previewWidth, previewHeight);

            afterStartAction.run();
            afterStartAction = Runnables.doNothing();
        } catch (Exception e2) {
            Log.error("CameraCtrl", "startCamera", e2);
            if (camera != null) {
                camera.release();
                camera = null;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Toaster.Builder().longDuration().message(AppContext.getContext().getResources().getText(R.string.launcherNoCameraAvailable)).show();
                    exitCamera();
                }
            });
        }
    }

    /**
     * Runs on the UI thread in this order: layout padding, event listener camera, zoom control
     * (with the demo zoom level in demo mode), preview filters, and finally the preview start
     * posted back to the camera thread. Any exception is only logged, so the camera stays open
     * without a preview.
     */
    private void setupCameraParameters(final int previewWidth, final int previewHeight) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    applyPreviewLayout(previewWidth, previewHeight);
                    applyCameraToPipeline();
                    zoomView.setCamera(camera);
                    if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                        zoomView.setZoomLevel(LiveDemoConfigHelper.getInstance().getZoomLevel());
                    }
                    applyOnPreview();
                    cameraThread.startPreview();
                } catch (Exception e) {
                    Log.error("CameraCtrl", "setupCameraParameters", e);
                }
            }
        });
    }

    private void applyDisplayOrientation() {
        // The same degree value goes to the camera for display rotation and to the event listener,
        // which keeps touch and focus mapping in step with what is shown.
        final int degrees = CameraUtils.getDisplayOrientation(display.getRotation(), cameraId);
        camera.setDisplayOrientation(degrees);
        cameraEventListener.setDisplayOrientation(degrees);
    }

    private void applyCameraToPipeline() {
        cameraEventListener.setCamera(camera);
        cameraEventListener.setFacingBack(facingBack);
    }

    /**
     * Does nothing when no camera is open. The listener is detached and the debug FPS reset first,
     * then the preview is stopped, live makeup is told, and the camera is released. Errors from
     * the stop and release are logged but do not prevent the field being cleared.
     */
    @Override
    public synchronized void stopCamera() {
        if (camera == null) {
            return;
        }
        Log.info("CameraCtrl", "stopCamera");
        cameraView.setRenderFrameRateListener(null);
        postFps(-1.0f);
        cameraEventListener.setCamera((Camera) null);
        try {
            camera.stopPreview();
        } catch (Exception e) {
            Log.error("CameraCtrl", "stopCamera", e);
        }
        getCameraSession().getLiveMakeupCtrl().onCameraStopped();
        try {
            camera.release();
        } catch (Exception e2) {
            Log.error("CameraCtrl", "stopCamera", e2);
        }
        camera = null;
        zoomView.setCamera(null);
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return tabCategory;
    }

    @Override
    public CameraSession getCameraSession() {
        return session;
    }

    /**
     * The panel is recorded at once even when permissions fail, but the fragment swap happens only
     * if the check passes. The replace is posted once more after prepareTransition and rechecks
     * permissions then. commitAllowingStateLoss lets the swap go ahead even after the activity
     * state has been saved.
     */
    private void setCurrentPanel(final LiveMakeupPanel livePanel) {
        currentPanel = livePanel;
        if (!PermissionChecker.forActivity(activity).pass()) {
            return;
        }

        Globals.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PipCameraCtrl.this.prepareTransition();
                Globals.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (PermissionChecker.forActivity(activity).pass()) {
                            final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                            ft.replace(PipCameraCtrl.this.panelContainerId, livePanel);
                            ft.setCustomAnimations(0, 0, 0, 0);
                            ft.setTransition(0);
                            ft.commitAllowingStateLoss();
                        }
                    }
                });
            }
        });
    }

    private void prepareTransition() {
        LiveMakeupPanel panel = currentPanel;
        if (!(panel instanceof CameraBasePanel)) {
            return;
        }
        CameraBasePanel makeupPanel = (CameraBasePanel) panel;
    }

    /**
     * Runs on the preview's render queue. Effects, smoothing and enhancement are reset on every
     * call, but a new filter group is built only when the view is not already showing the one held
     * in filterGroup, so repeated restarts reuse it.
     */
    private void applyOnPreview() {
        this.session.runOnPreview(new Runnable() {
            @Override
            public void run() {
                Log.info("CameraCtrl", "applyOnPreview");
                final CLMakeupLiveFilter makeupFilter = getCameraSession().getLiveMakeupCtrl().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                    makeupFilter.applyDemoConfig(LiveDemoConfigHelper.getInstance().getDemoConfig());
                }
                getCameraSession().getLiveMakeupCtrl().resetEffects();
                getCameraSession().getLiveMakeupCtrl().setSmoothLevel(PreferenceHelper.getSmoothLevel());
                getCameraSession().getLiveMakeupCtrl().setPreviewEnhanceEnabled(previewEnhanceEnabled);
                if (filterGroup != null && filterGroup == cameraView.getFilter()) {
                    return;
                }
                filterGroup = new GPUImageFilterGroup() {
                    @Override
                    public void onOutputSizeChanged(final int width, final int height) {
                        Log.info("CameraCtrl", "onOutputSizeChanged width " + width + " height " + height);
                        super.onOutputSizeChanged(width, height);
                        outputSizeReady = width > 0 && height > 0;
                    }
                };
                filterGroup.addFilter(makeupFilter);
                cameraView.setFilter(filterGroup);
            }
        });
    }

    @Override
    public void onCategorySelected(LiveCategoryCtrl.LiveCategory liveCategory) {
        switchCategory(liveCategory, null);
    }

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getCategories() {
        return categoryCtrl.getCategories();
    }

    /**
     * Picks the preview size from the supported sizes using the stored benchmark fps, the stored
     * resolution's pixel area and a 15 fps floor. It also sets a matching picture size when one
     * exists and prefers auto focus over continuous. Debug labels receive the chosen values.
     */
    private PreviewSize setupPreviewSize() {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        float benchmarkFps = QuickLaunchPreferenceHelper.QuickLaunchSettings.getBenchmarkFps();
        Resolution resolution = QuickLaunchPreferenceHelper.QuickLaunchSettings.getPreviewResolution();
        benchmark = LiveMakeupBenchmark.choosePreviewSize(supportedPreviewSizes, benchmarkFps, resolution.getWidth() * resolution.getHeight(), getMinFps());
        PreviewSize previewSize = benchmark.previewSize;
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFormat(17);
        postBenchmarkInfo(benchmark);
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            // The picture size is set only when a supported picture size exactly matches the
            // preview size; otherwise the camera default stays.
            if (size.width == previewSize.width && size.height == previewSize.height) {
                parameters.setPictureSize(previewSize.width, previewSize.height);
            }
        }
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (supportedFocusModes.contains("auto")) {
            parameters.setFocusMode("auto");
        } else if (supportedFocusModes.contains("continuous-picture")) {
            parameters.setFocusMode("continuous-picture");
        }
        camera.setParameters(parameters);
        getCameraSession().getLiveMakeupCtrl().setPreviewSize(previewSize);
        lowResPreview = benchmark.previewSize.width == 640 && benchmark.previewSize.height == 480 || benchmark.estimatedFps < 0.0f;
        return previewSize;
    }

    /**
     * Message codes 2 to 6 carry the preview size, estimated fps, video bit rate and CPU and GPU
     * benchmark values to their debug text views.
     */
    private void postBenchmarkInfo(final LiveMakeupBenchmark.Result result) {
        uiHandler.obtainMessage(2, result.previewSize.width + "x" + result.previewSize.height).sendToTarget();
        uiHandler.obtainMessage(3, Float.valueOf(result.estimatedFps)).sendToTarget();
        uiHandler.obtainMessage(4, Integer.valueOf(result.videoBitRate)).sendToTarget();
        uiHandler.obtainMessage(5, Float.valueOf(QuickLaunchPreferenceHelper.QuickLaunchSettings.getCpuBenchmark())).sendToTarget();
        uiHandler.obtainMessage(6, Float.valueOf(QuickLaunchPreferenceHelper.QuickLaunchSettings.getGpuBenchmark())).sendToTarget();
    }

    /**
     * Runs on the UI thread from setupCameraParameters. The preview size is turned to portrait
     * before padding and PIP size are worked out, so a 640x480 preview is handled as 480x640.
     */
    private void applyPreviewLayout(int previewWidth, int previewHeight) {
        if (draggablePanelContainer == null) {
            draggablePanelContainer = activity.findViewById(R.id.draggable_panel_container);
        }
        int width = draggablePanelContainer.getWidth();
        int height = draggablePanelContainer.getHeight();
        // Work with the preview in portrait orientation.
        if (previewWidth > previewHeight) {
            int swap = previewHeight;
            previewHeight = previewWidth;
            previewWidth = swap;
        }
        final Rect padding = calculateFullScreenPadding(previewWidth, previewHeight, width, height);
        emitPipSize(previewWidth, previewHeight, width, height);
        if (uiMode == UIMode.FULL_SCREEN) {
            fullScreenPadding = padding;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cameraArea != null && uiMode == UIMode.FULL_SCREEN) {
                    cameraArea.setPadding(padding.left, padding.top, padding.right, padding.bottom);
                }
            }
        });
    }

    /**
     * Works out the padding that fits the preview above the limit: the category bar's top in full
     * screen, or the scaled height in PIP. Example: preview 480x640 and view 1080x1920 with the
     * bar at 1600 give a scaled height of 1440, so the result is top 160 and bottom 320.
     */
    private Rect calculateFullScreenPadding(int previewWidth, int previewHeight, int viewWidth, int viewHeight) {
        int scaledHeight = previewHeight * viewWidth / previewWidth;
        int bottomLimit;
        if (uiMode == UIMode.PIP) {
            bottomLimit = scaledHeight;
        } else {
            bottomLimit = categoryContainer.getTop();
        }
        int right = 0;
        int top;
        int bottom;
        int left;
        int sideMargin;
        if (bottomLimit >= scaledHeight) {
            top = bottomLimit - scaledHeight;
            bottom = viewHeight - bottomLimit;
            left = 0;
            sideMargin = 0;
        } else if (viewHeight >= scaledHeight) {
            bottom = viewHeight - scaledHeight;
            top = 0;
            left = 0;
            sideMargin = 0;
        } else {
            int horizontalMargin = viewWidth - previewWidth * viewHeight / previewHeight;
            left = horizontalMargin / 2;
            sideMargin = horizontalMargin - left;
            top = 0;
            bottom = 0;
        }
        // Previews close to 16:9 get vertical padding instead of side bars.
        if (Math.abs((float) previewHeight / previewWidth - 1.7777778f) <= 0.1 && left > 0) {
            top = (viewHeight - viewHeight * viewWidth / (viewWidth - left * 2)) / 2;
            bottom = top;
            left = 0;
        } else {
            right = sideMargin;
        }
        return new Rect(left, top, right, bottom);
    }

    /**
     * Example: preview 480x640 in a 1080x1920 view gives a scaled height of 1440, which fits, so
     * 1080x1440 is emitted. In a 1080x1200 view the width is instead reduced to 480*1200/640 =
     * 900, giving 900x1200.
     */
    private void emitPipSize(int previewWidth, int previewHeight, int viewWidth, int viewHeight) {
        // Emits the largest preview-shaped rect that fits the view. When the scaled height exactly
        // equals the view height, the full view size is emitted.
        int scaledHeight = previewHeight * viewWidth / previewWidth;
        if (viewHeight >= scaledHeight) {
            viewHeight = scaledHeight;
        } else {
            viewWidth = previewWidth * viewHeight / previewHeight;
        }
        pipSizeSubject.onNext(new Rect(0, 0, viewWidth, viewHeight));
    }

    @Override
    public LiveCategoryCtrl.LiveCategory getCurrentCategory() {
        return liveCategory;
    }

    /**
     * Restores the stored face reshaper and eye enlarger intensities into the effect manager, then
     * applies every live mode with its current intensity.
     */
    private void applyStoredEffects() {
        EffectManager.getInstance().setIntensity(BeautyMode.FACE_RESHAPER, PreferenceHelper.getFaceReshaperIntensity());
        EffectManager.getInstance().setIntensity(BeautyMode.EYE_ENLARGER, PreferenceHelper.getEyeEnlargerIntensity());
        applyEffectList();
    }

    private void applyEffectList() {
        for (BeautyMode mode : ApplyEffectCtrl.LIVE_MODES) {
            applyEffect(mode, EffectManager.getInstance().getIntensity(mode));
        }
    }

    private void applyEffect(final BeautyMode mode, final int intensity) {
        ApplyEffectCtrl.ApplyEffectInput input = getCameraSession().effectBuilder().setBeautyMode(mode).setIntensity(intensity).build();
        session.apply(input);
    }

    @Override
    public void setUiModeChanged(boolean changed) {
        uiModeChanged = changed;
    }

    /**
     * Exact comparison of mode and scale makes repeated calls with unchanged values do nothing.
     * The applied values are recorded before the layout work, so a second call made during that
     * work is ignored.
     */
    private void applyUiModeChange() {
        if (uiMode == appliedUIMode && Float.compare(scaleRatio, appliedScaleRatio) == 0) {
            return;
        }
        appliedUIMode = uiMode;
        appliedScaleRatio = scaleRatio;
        Log.info("CameraCtrl",
                "applyUIModeChange appliedUIMode=" + appliedUIMode + ", appliedScaleRatio=" + appliedScaleRatio + ", identity="
                + System.identityHashCode(this));
        DraggableView draggableView = findDraggableView(rootView);
        if (draggableView instanceof DraggableLiveView) {
            ((DraggableLiveView) draggableView).resetPosition();
        }
        if (cameraUiContainer == null) {
            cameraUiContainer = findView(R.id.cameraUiContainer);
        }
        setCategoryVisible(false);
        switch (uiMode) {
            case FULL_SCREEN:
                Log.info("CameraCtrl", "applyUIModeChange:FULL_SCREEN");
                rootView.setBackgroundResource(R.color.camera_dark_grey);
                adjustFullScreenLayoutSize();
                cameraUiContainer.setVisibility(View.VISIBLE);
                panelContainer.setVisibility(View.VISIBLE);
                categoryContainer.setVisibility(View.VISIBLE);
                break;
            case PIP:
                Log.info("CameraCtrl", "applyUIModeChange:PIP");
                rootView.setBackgroundResource(R.color.transparent);
                adjustPipLayoutSize();
                // INVISIBLE rather than GONE keeps the camera UI's space in the layout while it is
                // hidden in PIP.
                cameraUiContainer.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * The root is hidden until its next draw, so the resize happens without showing a frame of the
     * old size in between.
     */
    private void adjustFullScreenLayoutSize() {
        rootView.setAlpha(0.0f);
        new DrawOnceListener(rootView, new Runnable() {
            @Override
            public void run() {
                rootView.setAlpha(1.0f);
                adjustFullScreenLayoutSizeImpl();
            }
        }).register();
    }

    private void adjustFullScreenLayoutSizeImpl() {
        // Only padding already computed in full-screen mode is reapplied; before any such layout
        // it is null and the padding stays as it is.
        Rect padding = fullScreenPadding;
        if (padding != null) {
            cameraArea.setPadding(padding.left, fullScreenPadding.top, fullScreenPadding.right, fullScreenPadding.bottom);
        }
        DraggableView draggableView = findDraggableView(rootView);
        if (draggableView != null) {
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            layoutParams.width = draggableView.getWidth();
            layoutParams.height = draggableView.getHeight();
            rootView.setLayoutParams(layoutParams);
            Log.info("CameraCtrl",
                    "adjustFullScreenLayoutSizeImpl rootView:(" + layoutParams.width + "," + layoutParams.height + ")");
            // The parent is hidden and re-laid out, and the draggable view is maximized after that
            // layout pass. The global layout listener removes itself so that this runs once.
            View parent = (View) rootView.getParent();
            if (parent == null) {
                Log.debug("CameraCtrl", "adjustFullScreenLayoutSizeImpl::parent is null");
                return;
            }
            parent.setAlpha(0.0f);
            parent.requestLayout();
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    maximizeDraggableView(rootView);
                }
            });
        } else {
            Log.debug("CameraCtrl", "adjustFullScreenLayoutSizeImpl::draggableView is null");
        }
    }

    private void maximizeDraggableView(View view) {
        DraggableView draggableView = findDraggableView(view);
        if (draggableView != null) {
            Log.info("CameraCtrl", "draggableView.maximize()");
            draggableView.setTopViewResize(true);
            // The top view height is set to the display height so that the maximized panel covers
            // the whole screen.
            draggableView.setTopViewHeight(activity.getWindowManager().getDefaultDisplay().getHeight());
            draggableView.maximize();
        }
    }

    private void adjustPipLayoutSize() {
        rootView.setAlpha(0.0f);
        new DrawOnceListener(rootView, new Runnable() {
            @Override
            public void run() {
                // Takes one rectangle from the replay subject. That is the last emitted preview
                // size, or the next one if the camera has not laid out a preview yet.
                pipSizeSubject.take(1L).subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object value) throws Exception {
                        onPipSize((Rect) value);
                    }

                    public void onPipSize(Rect rect) {
                        rootView.setAlpha(1.0f);
                        adjustPipLayoutSizeImpl(rect);
                    }
                });
            }
        }).register();
    }

    /**
     * Example: a 1080x1440 rectangle at scale 0.5 gives a height of 720, already a multiple of 16,
     * and a width of round(720*1080/1440) = 540. The parent keeps the unscaled 1080x1440, which
     * also becomes the draggable top view height.
     */
    private void adjustPipLayoutSizeImpl(Rect rect) {
        cameraArea.setPadding(0, 0, 0, 0);
        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
        layoutParams.height = roundToMultiple(16, (int) (rect.height() * scaleRatio));
        layoutParams.width = Math.round((float) layoutParams.height * rect.width() / rect.height());
        rootView.setLayoutParams(layoutParams);
        Log.info("CameraCtrl", "adjustPipLayoutSizeImpl rootView:(" + layoutParams.width + "," + layoutParams.height + ")");
        final int topViewHeight = rect.height();
        View parent = (View) rootView.getParent();
        ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
        parentParams.width = rect.width();
        parentParams.height = topViewHeight;
        parent.setLayoutParams(parentParams);
        Log.info("CameraCtrl", "adjustPipLayoutSizeImpl parent:(" + parentParams.width + "," + parentParams.height + ")");
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                minimizeDraggableView(rootView, topViewHeight);
            }
        });
    }

    // Rounds value to the nearest multiple of step.
    private int roundToMultiple(int step, int value) {
        // Ties round up. With step 16, 1000 lies 8 from 992 and 8 from 1008, so it becomes 1008;
        // 999 is 7 from 992 and 9 from 1008, so it becomes 992.
        if (value % step != 0) {
            int lower = value / step;
            int upper = (lower + 1) * step;
            if (upper - value <= value - lower * step) {
                value = upper;
            } else {
                value = lower * step;
            }
        }
        return value;
    }

    private static void minimizeDraggableView(View view, int topViewHeight) {
        DraggableView draggableView = findDraggableView(view);
        if (draggableView != null) {
            Log.info("CameraCtrl", "draggableView.minimize()");
            draggableView.setTopViewResize(true);
            draggableView.setTopViewHeight(topViewHeight);
            // The bottom margin of the minimized view comes from the PIP panel UI control, keeping
            // the window clear of that panel.
            draggableView.setTopViewMarginBottom(CameraPanelUIControl.getBottomMargin());
            draggableView.minimize();
        }
    }

    /**
     * Returns the nearest DraggableView ancestor, or null when the view is detached or no ancestor
     * is one.
     */
    private static DraggableView findDraggableView(View view) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof DraggableView) {
                return (DraggableView) parent;
            }
        }
        return null;
    }

    /**
     * With apply false the new mode and scale are only stored. They take effect on the next
     * applyUiModeChange, for example from onNewIntent.
     */
    public void setUIMode(UIMode uiMode, float scaleRatio, boolean apply) {
        this.uiMode = uiMode;
        this.scaleRatio = scaleRatio;
        if (apply) {
            applyUiModeChange();
        }
    }

    @Override
    public ListenableFuture<FunStickerTemplate> applyFunSticker(FunStickerTemplate template) {
        // Message 8 shows the sticker guid in the debug overlay before the sticker is passed to
        // live makeup.
        uiHandler.obtainMessage(8, template.getGuid()).sendToTarget();
        return session.getLiveMakeupCtrl().applyFunSticker(template);
    }

    private float getMinFps() {
        // The minimum frame rate that choosePreviewSize must meet when it picks a preview size.
        return 15.0f;
    }

    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return null;
    }

    @Override
    public boolean isLiveCamMode() {
        return false;
    }

    @Override
    public boolean isSponsoredMode() {
        return false;
    }

    /**
     * Returns false whatever the camera state is; this controller reports neither readiness nor
     * panel visibility to callers.
     */
    @Override
    public boolean isCameraReady() {
        return false;
    }

    @Override
    public final boolean isPanelVisible() {
        return false;
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public final void showImageUri(final Uri uri) {
    }

    @Override
    public void showSku(final SkuUnit skuUnit, final int idx) {
    }

    @Override
    public void setTitle(final CharSequence title) {
    }

    @Override
    public void setCaptureEnabled(final boolean enabled) {
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Consumes key-up for the camera key, enter and the volume keys, matching the keys
        // handled on key-down.
        return keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }

    @Override
    public void showMessage(final String message) {
    }

    @Override
    public void showVideoUri(final Uri uri) {
    }

    @Override
    public void setFlashIndex(final int flashIndex) {
    }

    @Override
    public void setZoomIndex(final int zoomIndex) {
    }

    @Override
    public void setCategoryVisible(final boolean visibility) {
    }

    // Runs the action once, after the view is first drawn.
    private static final class DrawOnceListener implements ViewTreeObserver.OnDrawListener {
        /**
         * Guards against running the action more than once if further draws happen before the
         * posted removal runs.
         */
        private boolean handled;
        private final View view;
        private final Runnable action;

        DrawOnceListener(final View view, final Runnable action) {
            this.view = view;
            this.action = action;
        }

        /**
         * Registers only while the observer is alive; if it is not, the action never runs and the
         * view stays at alpha 0.
         */
        void register() {
            final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnDrawListener(this);
            }
        }

        @Override
        public void onDraw() {
            if (handled) {
                return;
            }
            handled = true;
            // Removal and the action are posted instead of run inline, because a draw listener may
            // not be removed from inside its own onDraw.
            Globals.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
                    if (viewTreeObserver.isAlive()) {
                        viewTreeObserver.removeOnDrawListener(DrawOnceListener.this);
                    }
                    action.run();
                }
            });
        }
    }

    public enum UIMode {
        FULL_SCREEN,
        PIP
    }

    /**
     * Single thread on which camera start, reopen, preview start and stop are queued in order, so
     * camera calls never run concurrently from here. It holds the controller through a weak
     * reference so that queued work does not keep the controller alive.
     */
    private static class CameraHandlerThread extends HandlerThread {
        private final Handler handler;
        private final WeakReference<PipCameraCtrl> ctrlRef;

        CameraHandlerThread(PipCameraCtrl ctrl) {
            super("CameraHandlerThread");
            // The thread is started before getLooper is called, since the looper exists only after
            // start.
            start();
            handler = new Handler(getLooper());
            ctrlRef = new WeakReference<>(ctrl);
        }

        void startPreview() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    PipCameraCtrl instance = ctrlRef.get();
                    // If starting the preview fails, the camera is released and cleared so that a
                    // later startCamera can open it again.
                    if (instance != null && instance.camera != null) {
                        try {
                            instance.camera.startPreview();
                        } catch (Exception e) {
                            try {
                                instance.camera.release();
                            } catch (Exception ignored) {
                            }
                            instance.camera = null;
                        }
                    }
                }
            });
        }

        void requestStartCamera() {
            final PipCameraCtrl instance = ctrlRef.get();
            if (instance == null) {
                return;
            }
            // Called on the requesting thread before the start is queued; startCamera itself runs
            // on this thread, and live makeup is then unpaused on the UI thread.
            CameraUtils.onCameraOpening(instance.activity);
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    instance.startCamera();
                    disableLiveMakeup();
                }

                private void disableLiveMakeup() {
                    instance.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveMakeupCtrl.setPaused(false);
                        }
                    });
                }
            });
        }

        void requestReopen() {
            final PipCameraCtrl instance = ctrlRef.get();
            if (instance == null) {
                return;
            }
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    instance.reopenCamera();
                }
            });
        }

        /**
         * Returns a Completable that completes after stopCamera has run on this thread, or an
         * already completed one for a null controller. A subscriber added after completion is
         * still notified.
         */
        io.reactivex.Completable requestStop(final PipCameraCtrl instance) {
            if (instance == null) {
                return io.reactivex.Completable.complete();
            }
            final PublishSubject subject = PublishSubject.create();
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    instance.stopCamera();
                    subject.onComplete();
                }
            });
            return subject.ignoreElements();
        }
    }

    /**
     * Maps message codes to debug text views: 1 FPS, 2 preview size, 3 estimated fps, 4 bit rate,
     * 5 CPU and 6 GPU benchmark, 8 fun sticker guid. Other codes return false so the handler's
     * default handling can take them.
     */
    private class DebugInfoCallback implements Handler.Callback {
        private final TextView cameraFpsView = findView(R.id.cameraFpsTextView);
        private final TextView previewSizeView = findView(R.id.previewSizeTextView);
        private final TextView estimatedFpsView = findView(R.id.estimatedFpsTextView);
        private final TextView videoBitRateView = findView(R.id.videoBitRateTextView);
        private final TextView cpuBenchmarkView = findView(R.id.cpuBenchmarkTextView);
        private final TextView gpuBenchmarkView = findView(R.id.gpuBenchmarkTextView);
        private final TextView funStickerGuidText = findView(R.id.funStickerGuidTextView);

        @Override
        @SuppressLint("SetTextI18n")
        public boolean handleMessage(final Message message) {
            boolean handled = true;
            switch (message.what) {
                case 1:
                    cameraFpsView.setText("FPS : " + message.obj);
                    break;
                case 2:
                    previewSizeView.setText("Preview Size : " + message.obj);
                    break;
                case 3:
                    estimatedFpsView.setText("Estimated FPS : " + message.obj);
                    break;
                case 4:
                    videoBitRateView.setText("Video Bit Rate : " + message.obj);
                    break;
                case 5:
                    cpuBenchmarkView.setText("CPU Benchmark : " + message.obj);
                    break;
                case 6:
                    gpuBenchmarkView.setText("GPU Benchmark : " + message.obj);
                    break;
                case 8:
                    funStickerGuidText.setText("Fun Sticker GUID : " + message.obj);
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }
    }

    /**
     * Attached to every applyEffect future through the session override. Failures are only logged.
     */
    private final class EffectApplyCallback extends FutureCallback2 {
        private final Class<?> panelClass;

        @Override
        public void onSuccess(Object result) {
            onApplied((ApplyEffectCtrl.ApplyEffectInput) result);
        }

        EffectApplyCallback(final Class<?> clz) {
            this.panelClass = clz;
        }

        public void onApplied(final ApplyEffectCtrl.ApplyEffectInput input) {
            resetEyeShadowTryout();
        }

        /**
         * Acts only when the effect came from a CameraBasePanel subclass and the category
         * controller's current panel is the eye shadow panel, whose tryout flag is then reset.
         */
        private void resetEyeShadowTryout() {
            if (panelClass != null && CameraBasePanel.class.isAssignableFrom(panelClass)) {
                LiveMakeupPanel panel = categoryCtrl.getCurrentPanel();
                if (panel instanceof CameraEyeShadowPanel) {
                    ((CameraEyeShadowPanel) panel).resetTryoutFlag();
                }
            }
        }

        @Override
        public void onFailure(Throwable t2) {
            Log.info("CameraCtrl", "", t2);
        }
    }

    public interface ExitListener {
        void onExit();
    }
}
