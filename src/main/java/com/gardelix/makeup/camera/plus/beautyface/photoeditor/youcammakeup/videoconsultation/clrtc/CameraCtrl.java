/*
 * Runs the live makeup camera screen inside a video consultation call. It opens an
 * android.hardware.Camera on a private handler thread, picks a preview size from stored benchmark
 * data, crops each NV21 frame to a fixed height/width ratio of 0.575 and feeds it to the live
 * makeup pipeline. It also swaps makeup panel fragments in a container, and applies looks, SKUs
 * and skin care products that arrive as consultation messages. Opening the camera depends on three
 * flags that onResume, surfaceCreated and a screen on/off receiver set. The camera field is shared
 * by the main thread and the camera thread, and startCamera and stopCamera are synchronized on
 * this object. After each start the preview stays transparent until a frame after the first one
 * has been queued for drawing.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.GPUImageFilterGroup;
import com.cyberlink.clgpuimage.FrameRenderer;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.LiveDemoConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.engine.MakeupEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.CloudBenchmarkUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop.CloudLookManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPurchaseHandler;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.IntentExtraHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.SessionUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.MessageSender;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model.BaseMessage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model.TryLookMessage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model.TrySkinCareMessage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.doserver.msg.model.TrySkuMessage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.GpuBenchmarkActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.BaseCameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraFeatureFlags;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraZoomView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCategoryCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveMakeupMenuPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.MotionEventDispatcher;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraEyeShadowPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.OverlayPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.RefreshablePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationLookHowToUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.debug.NotAnError;
import com.pf.common.debug.DebugTimer;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toaster;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraEventListener;
import com.pf.makeupcam.camera.CameraSession;
import com.pf.makeupcam.camera.CameraFeedback;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.LiveOptions;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.FunStickerTemplate;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import w.InterceptableRelativeLayout;
import w.Resolution;

/**
 * Camera controller for the consultation screen. The MessageSender side forwards message handling,
 * acks and listener registration to the consultation UI chosen in the constructor. Many
 * capture-related BaseCameraCtrl hooks near the end are empty or return fixed values.
 */
public class CameraCtrl extends BaseCameraCtrl implements MessageSender {
    /**
     * Created once when the class is loaded, so every CameraCtrl in the same process reports the
     * same id.
     */
    public static final UUID INSTANCE_ID = UUID.randomUUID();
    private final BaseFragmentActivity activity;
    private final GPUImageCameraView cameraView;
    private final ActivityCameraHost panelHost;
    private final View rootView;
    private final View categoryContainer;
    private final int panelContainerId = R.id.cameraPanelContainer;
    /**
     * Changed only through increaseApplyingEffectCount and reduceApplyingEffectCount, with no
     * synchronization. A drop below zero is logged with an IllegalStateException, but the value is
     * kept.
     */
    private int applyingEffectCount;
    /**
     * Bound to the main looper. Messages sent with obtainMessage and a "what" code go to
     * DebugInfoCallback, while Runnables posted through post run directly and skip that callback.
     */
    private final Handler mainHandler;
    private final LocationHelper locationHelper;
    /**
     * screenOn, resumed and surfaceReady must all be true before startCamera opens a camera. They
     * are written on the main thread and by the broadcast receiver and read on the camera thread,
     * so they are atomics.
     */
    private final AtomicBoolean screenOn = new AtomicBoolean(false);
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    /**
     * Refreshed from the current brand on every onResume and passed to the panel and the category
     * bar.
     */
    private int consultationMode = 0;
    /**
     * Both preference flags are read once, when the controller is built. mirrorEnabled is pushed
     * to the live filter each time applyOnPreview runs.
     */
    private final boolean beautyEnabled = PreferenceHelper.isBeautyEnabled();
    private final boolean mirrorEnabled = PreferenceHelper.isMirrorEnabled();
    final LiveCategoryCtrl categoryCtrl;
    private final CameraThread cameraThread;
    /**
     * Anonymous CameraSession built in the constructor. It is the source of the LiveMakeupCtrl
     * that every frame, effect and camera hand-off goes through.
     */
    private final CameraSession makeupController;
    /**
     * Receives the frameNotifier Runnable from the preview callback, once per frame after the
     * first. subscribePreview takes the first emission after each camera start and uses it to make
     * the preview visible.
     */
    private final PublishSubject<Object> previewSubject = PublishSubject.create();
    private boolean quickLaunchEnabled = QuickLaunchPreferenceHelper.isLocationEnabled();
    private final boolean useClrtcUi;
    private final CloseListener closeListener;
    private CameraEventListener focusManager;
    private BroadcastReceiver screenReceiver;
    private Display display;
    private CameraFeedback cameraHelper;
    private View bottomContainer;
    private View panelContainer;
    private PanelDisplayStatus panelStatus;
    private LiveMakeupPanel currentPanel;
    private CameraZoomView cameraZoomView;
    private int cameraId;
    private boolean facingBack;
    private FocusAreaView focusAreaView;
    private GPUImageFilterGroup makeupFilter;
    private Camera camera;
    private boolean meteringSupported;
    private boolean wideAspect;
    private MotionEventDispatcher zoomTouchListener;
    /**
     * Starts out already disposed, so onPause can call dispose before any preview subscription
     * exists.
     */
    private io.reactivex.disposables.Disposable previewDisposable = io.reactivex.disposables.Disposables.disposed();
    private boolean lowResPreview;
    private int pendingCategoryIndex = -1;
    // Runs once on a background thread after the camera has started.
    private Runnable pendingTask = Runnables.doNothing();
    private VideoConsultBaseUI consultationUi;
    private LiveMakeupBenchmark.Result previewBenchmark;
    /**
     * Frames per second used to build the camera fps range. Starts from QVI.DEFAULT, is changed
     * only by CameraThread.applyFps and is read in configurePreviewSize.
     */
    private int preferredFps = VideoConsultationUIControl.QVI.DEFAULT.fps;
    /**
     * Together with selectedTabCategory, lets initPanel skip rebuilding a panel that is already
     * shown. It stays null until the first initPanel call, so the first call always goes through.
     */
    private LiveCategoryCtrl.LiveCategory selectedLiveCategory;
    private LiveCategoryCtrl.TabCategory selectedTabCategory = LiveCategoryCtrl.TabCategory.LOOKS;

    /**
     * Written on the render thread in the filter group's onOutputSizeChanged. It becomes true once
     * both output dimensions are positive, and volatile makes the write visible to other threads.
     */
    private volatile boolean outputSizeValid;

    /**
     * Attached to the category container in setupListeners. Returning true keeps touches on that
     * container from reaching the views below it.
     */
    private static boolean consumeTouch(final View v, final MotionEvent event) {
        return true; // The container root should consume all events.
    }

    /**
     * Returns a new mutable list on each call. hasCameraPermission requires all three entries to
     * be granted.
     */
    public static Collection<String> getCameraPermissions() {
        final Collection<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        return permissions;
    }

    /**
     * Has a side effect: the first call marks the location request as made, so later calls add
     * location only if quick launch location is enabled. Returns an empty list when neither case
     * holds.
     */
    public static Collection<String> getOptionalPermissions() {
        final Collection<String> optional = new ArrayList<>();
        if (PreferenceHelper.isFirstLocationRequest()) {
            PreferenceHelper.markLocationRequested();
            optional.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        else if (QuickLaunchPreferenceHelper.isLocationEnabled()) {
            optional.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return optional;
    }

    /**
     * Does nothing unless the request asked for fine location. A granted permission turns quick
     * launch location on, a denied one leaves the setting as it was, and any exception from the
     * check is swallowed.
     */
    public static void saveLocationPermission(final Context context, final PermissionRequest request) {
        if (!request.getPermissions().contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }

        try {
            final boolean granted = PermissionRequest.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (granted) {
                QuickLaunchPreferenceHelper.setLocationEnabled(true);
            }
        }
        catch (Throwable ignore) {
        }
    }

    /**
     * Stores the benchmark resolution, the CPU and GPU fps and the two camera scores, then lets
     * CameraFeatureFlags recompute live support from the stored values.
     */
    private static void applyBenchmarkSettings(final GpuBenchmarkActivity.BenchmarkResult benchmarkResult) {
        QuickLaunchSettings.setBenchmark(benchmarkResult.resolution, benchmarkResult.cpuFps, benchmarkResult.gpuFps);
        QuickLaunchSettings.setFrontCameraResult(benchmarkResult.frontCameraResult);
        QuickLaunchSettings.setBackCameraResult(benchmarkResult.backCameraResult);
        CameraFeatureFlags.updateLiveSupport();
    }

    /**
     * The consultation UI is created first, because code further on, such as DebugInfoCallback and
     * the message listeners, may need it. The view lookups require rootView to already hold the
     * camera layout.
     */
    public CameraCtrl(final BaseFragmentActivity activity, final ActivityCameraHost panelHost, final View rootView, final GPUImageCameraView gpuCameraView, final CloseListener closeListener, final boolean useClrtcUi) {
        this.activity = activity;
        this.panelHost = panelHost;
        this.rootView = rootView;
        this.cameraView = gpuCameraView;
        this.closeListener = closeListener;
        this.useClrtcUi = useClrtcUi;
        this.initConsultationUi();

        // DebugInfoCallback's field initializers look up the debug TextViews through findView, so
        // rootView must be assigned before this line.
        this.mainHandler = new Handler(Looper.getMainLooper(), new DebugInfoCallback());

        this.locationHelper = new LocationHelper(activity, null);

        this.categoryContainer = this.findView(R.id.liveCameraCategoryContainer);

        this.categoryCtrl = new LiveCategoryCtrl(this.categoryContainer, this, activity);

        this.cameraThread = new CameraThread(this);

        // Every applyEffect future gets an ApplyConfigCallback, which refreshes the eye shadow
        // overlay and notifies VideoConsultationUtility on success. createApplyTask runs only
        // input.prepare() and hands the same input back.
        this.makeupController = new CameraSession(gpuCameraView, MakeupEngine.getInstance(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyEffect(final Class<?> setterOwner, final ApplyEffectCtrl.ApplyEffectInput input) {
                final ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> future = super.applyEffect(setterOwner, input);
                return FutureUtils.addCallback(future, new ApplyConfigCallback(setterOwner));
            }

            @Override
            public Callable<ApplyEffectCtrl.ApplyEffectInput> createApplyTask(final ApplyEffectCtrl.ApplyEffectInput input) {
                return new Callable<ApplyEffectCtrl.ApplyEffectInput>() {
                    @Override
                    public ApplyEffectCtrl.ApplyEffectInput call() throws Exception {
                        input.prepare();
                        return input;
                    }
                };
            }
        };
        // Effect level rule: a test level other than -1 wins. Otherwise the level is 0 when the
        // current brand enables simple effects, and it is left unchanged when it does not.
        this.makeupController.getLiveMakeupCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugMode());

        if (TestConfigHelper.getInstance().getTestEffectLevel() != -1) {
            this.makeupController.getLiveMakeupCtrl().setEffectLevel(TestConfigHelper.getInstance().getTestEffectLevel());
        }
        else {
            if (ConsultationModeUnit.getCurrentBrand().isSimpleEffectEnabled()) {
                this.makeupController.getLiveMakeupCtrl().setEffectLevel(0);
            }
        }
        final TestConfigHelper.TestPreviewConfig config = TestConfigHelper.getInstance().getTestPreviewConfig();

        // A null test preview config passes null to setPreviewSetting.
        this.makeupController.getLiveMakeupCtrl().setPreviewSetting((config != null) ? config.toSetting() : null);
    }

    /**
     * The future is completed from CameraSession.EXECUTOR once LiveMakeupCtrl reports settings.
     * The onFailed branch does not complete it.
     */
    public ListenableFuture<LiveMakeupCtrl.LiveSettings> requestLiveSettings() {
        final SettableFuture<LiveMakeupCtrl.LiveSettings> future = SettableFuture.create();
        CameraSession.EXECUTOR.execute(() -> this.fillSettingsFuture(future));
        return future;
    }

    /**
     * Reads facingBack when the task runs, not when requestLiveSettings was called. Eyebrow
     * detection is on only while an EYE_BROW effect is applied.
     */
    private void fillSettingsFuture(final SettableFuture<LiveMakeupCtrl.LiveSettings> future) {
        final LiveOptions.Builder builder = new LiveOptions.Builder()
                .setFacingBack(this.facingBack)
                .setFaceDetection(true)
                .setFaceAlignment(true)
                .setSkinDetection(true).setEyebrowEnabled(EffectManager.getInstance().isApplied(BeautyMode.EYE_BROW));

        this.makeupController.getLiveMakeupCtrl().requestLiveSettings(builder.build(), null, new LiveMakeupCtrl.SettingsCallback() {
            @Override
            public void onSettings(final LiveMakeupCtrl.LiveSettings settings) {
                future.set(settings);
            }

            @Override
            public void onFailed() {
            }
        });
    }

    /**
     * Unchecked cast: a mismatch between the id and the expected view type shows up as a
     * ClassCastException where the result is assigned.
     */
    private <V extends View> V findView(final int id) {
        return (V) this.rootView.findViewById(id);
    }

    /**
     * closeListener may be null; startCamera failures and showNoCameraError both end up here.
     */
    private void notifyCloseListener() {
        if (this.closeListener != null) {
            this.closeListener.onClosed();
        }
    }

    /**
     * No-op while no panel has been chosen.
     */
    void refreshPanelUi() {
        if (this.currentPanel != null) {
            this.currentPanel.refreshUi();
        }
    }

    @Override
    public void onNewIntent() {

        final Bundle extras = this.activity.getIntent().getExtras();
        String tab = "";
        BeautyMode mode = BeautyMode.UNDEFINED;
        String subType = "";
        if (extras != null) {
            tab = extras.getString("SkuType", "");
            subType = extras.getString("SkuGuid", "");
            mode = BeautyMode.valueOfDeepLinkType(tab);
        }

        final Bundle fragmentExtra = new Bundle();
        // Passed on to the panel so it can tell that this opening came from onNewIntent.
        fragmentExtra.putBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", true);

        // Same mode as the current panel: the panel reloads in place instead of being replaced.
        if (currentPanel != null && currentPanel.getBeautyMode() == mode) {
            currentPanel.reload();
        }
        else {
            // An overlay panel is hidden first, and the new panel is entered from its hidden
            // callback with touch interception turned off. A non-overlay panel is replaced at
            // once.
            if (this.isPanelOverlay()) {
                final BeautyMode finalMode = mode;
                final String finalSubType = subType;
                ((CameraBasePanel) this.currentPanel).setOnHiddenCallback(new Runnable() {
                    @Override
                    public void run() {
                        CameraCtrl.this.disableTouchIntercept();
                        CameraCtrl.this.enterPanel(finalMode, finalSubType, fragmentExtra);
                    }
                });
                ((CameraBasePanel) currentPanel).hide();
            }
            else {
                this.enterPanel(mode, subType, fragmentExtra);
            }
        }
    }

    /**
     * Resolves the category from the beauty mode, the activity intent, the intent's subType extra
     * and the given sub type. It selects that category in the bar, then builds the panel through
     * initPanel.
     */
    private void enterPanel(final BeautyMode mode, final String subType, final Bundle fragmentExtra) {
        if (VideoConsultationUtility.isDebugLogEnabled()) {
            Log.debug("YMK183912-0009", "enterPanel");
        }

        final LiveCategoryCtrl.LiveCategory liveCategory = LiveCategoryCtrl.LiveCategory.fromBeautyMode(mode, this.activity.getIntent(),
                IntentExtraHelper.getString(this.activity, "subType", ""), subType);
        this.categoryCtrl.select(liveCategory);

        initPanel(liveCategory, fragmentExtra);
    }

    @Override
    public void onCreate() {
        Log.error("CameraCtrl", "Create");

        this.display = this.activity.getWindowManager().getDefaultDisplay();

        this.cameraHelper = new CameraFeedback(this.activity);

        SessionUtils.init();

        this.initViews();
        this.setupListeners();
        this.registerScreenReceiver();
        this.refreshQuickLaunch();

        CameraUtils.initialize(this.activity);

        Log.debug("CameraCtrl", "setIntentFromCamera to false");
        StatusManager.getInstance().setLocked(false);
        StatusManager.getInstance().setEnabled(false);
        // Resets shared status and edit data left by an earlier screen, and turns off all four
        // detection flags until a look or SKU is applied.
        StatusManager.getInstance().setDetectedFaces((Collection) Collections.emptyList());
        EditDataHolder.clearAll();
        this.getCameraSession().getLiveMakeupCtrl().setCameraEventListener(this.focusManager);
        this.getCameraSession().getLiveMakeupCtrl().setDetectionFlags(false, false, false, false);
        // Replaces the CENTER_INSIDE scale type given to the CameraSession in the constructor with
        // FIT_XY.
        this.cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        this.cameraView.setZOrderMediaOverlay(true);

        // The three consultation message types are routed to the listeners at the end of the class
        // through the consultation UI's handler registry.
        this.addListener(TryLookMessage.class, this.tryLookListener);
        this.addListener(TrySkuMessage.class, this.trySkuListener);
        this.addListener(TrySkinCareMessage.class, this.trySkinCareListener);
    }

    /**
     * useClrtcUi picks which of the two UI controllers backs the call. The chosen one gets
     * onCreate at once, before the activity's own onCreate reaches this controller.
     */
    private void initConsultationUi() {
        consultationUi = useClrtcUi ? new ClrtcUIControl(this.activity, this) : new VideoConsultationUIControl(this.activity, this);
        consultationUi.onCreate();
    }

    @Override
    public void onStart() {
        Log.error("CameraCtrl", "Start");

        this.focusAreaView.onStart();

        this.consultationUi.onStart();
    }

    @Override
    public void onResume() {
        Log.error("CameraCtrl", "Resume");

        if (this.consultationUi != null && this.consultationUi.isCallEnded()) {
            return;
        }

        final Intent intent = this.activity.getIntent();
        // The extra is read once and removed, so a later resume does not see it again.
        if (intent.getBooleanExtra("START_AS_VIDEO", false)) {
            intent.removeExtra("START_AS_VIDEO");
        }

        LiveMakeupCtrl.setAutoFocusMoving(false);
        this.screenOn.set(true);
        this.resumed.set(true);

        this.getCameraSession().getLiveMakeupCtrl().resume();

        // surfaceReady is true here after a pause only if the screen-on broadcast set it.
        // Otherwise the camera waits for surfaceCreated.
        if (this.surfaceReady.get()) {
            this.cameraThread.openCamera();
        }
        else {
            // The preview is made transparent, then the camera view goes INVISIBLE and back to
            // VISIBLE, so that surfaceCreated can arrive and open the camera.
            this.setPreviewVisible(false);
            this.cameraView.setVisibility(View.INVISIBLE);
            this.cameraView.setVisibility(View.VISIBLE);
        }

        // Location updates run only while resumed and only if quick launch location was enabled
        // when refreshQuickLaunch last ran.
        if (this.quickLaunchEnabled) {
            this.locationHelper.setEnabled(true);
        }

        // The brand's mode is stored in the field first, because updateConsultationMode passes the
        // field, not its argument, to the current panel.
        this.consultationMode = ConsultationModeUnit.getCurrentBrand().getConsultationMode();
        this.updateConsultationMode(consultationMode);

        this.consultationUi.onResume();
    }

    @Override
    public void onPause() {
        Log.error("CameraCtrl", "Pause");

        this.consultationUi.onPause();
        this.locationHelper.setEnabled(false);

        this.cameraThread.closeCamera();

        this.screenOn.set(false);
        this.resumed.set(false);
        this.surfaceReady.set(false);

        // Unbinds the zoom view on the main thread at once, rather than waiting for the posted
        // stopCamera.
        this.cameraZoomView.setCamera(null);

        this.setPreviewVisible(false);

        // Drops queued frames so the next start does not process images from the old session, then
        // pauses the live makeup controller.
        this.getCameraSession().getLiveMakeupCtrl().clearFrames();

        this.getCameraSession().getLiveMakeupCtrl().pause();

        // Cancels a preview-visible subscription that has not fired yet, so a late frame cannot
        // make the preview opaque after pausing.
        this.previewDisposable.dispose();
    }

    @Override
    public void onStop() {
        Log.error("CameraCtrl", "Stop");
        this.focusAreaView.onStop();
    }

    @Override
    public void onDestroy() {
        Log.error("CameraCtrl", "Destroy");
        this.removeListener(TryLookMessage.class, tryLookListener);
        this.removeListener(TrySkuMessage.class, trySkuListener);

        // HandlerThread.quit drops messages that are still queued, so a close posted by onPause
        // that has not run yet is discarded.
        this.cameraThread.quit();
        this.activity.unregisterReceiver(this.screenReceiver);
        this.cameraHelper.release();
        this.getCameraSession().getLiveMakeupCtrl().release();

        this.consultationUi.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_CAMERA) {
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK && LiveMakeupCtrl.isBusy()) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean onBackPressed() {

        {
            final boolean isCallActive = this.consultationUi.isCallActive();
            if (isCallActive) {
                return false;
            }
        }

        if (this.currentPanel != null && this.currentPanel.onBackPressed()) {
            return false;
        }
        return !this.isPanelOverlay() || ((CameraBasePanel) this.currentPanel).onBackPressed();
    }

    @Override
    public void surfaceCreated(final SurfaceHolder surfaceHolder) {
        Log.error("CameraCtrl", "surfaceCreated");
        if (this.screenOn.get() && this.resumed.get()) {
            this.surfaceReady.set(true);
            this.cameraThread.openCamera();
        }

        // Runs the consultation UI's onRemoteJoined on CameraSession.EXECUTOR on each surface
        // creation, whether or not the camera was opened.
        CameraSession.EXECUTOR.execute(() -> CameraCtrl.this.updateUiAsync());
    }

    private void updateUiAsync() {
        this.consultationUi.onRemoteJoined();
    }

    @Override
    public void surfaceChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
        Log.error("CameraCtrl", "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
        Log.error("CameraCtrl", "surfaceDestroyed");
        this.surfaceReady.set(false);
        this.cameraThread.closeCamera();
        this.setPreviewVisible(false);
    }

    /**
     * Only alpha changes: the view and its surface stay in place, while changing a SurfaceView's
     * visibility would tear the surface down.
     */
    private void setPreviewVisible(final boolean visible) {
        if (visible) {
            this.cameraView.setAlpha(1);
        }
        else {
            this.cameraView.setAlpha(0);
        }
    }

    /**
     * Needs cameraHelper to exist, because focusManager is built from it. Category taps and tab
     * taps both end in initPanel or switchTab.
     */
    private void initViews() {
        this.focusAreaView = this.findView(R.id.focusAreaView);
        this.cameraZoomView = this.findView(R.id.cameraZoomView);

        this.focusManager = new CameraEventListener(this.cameraHelper, this.focusAreaView);
        this.zoomTouchListener = new MotionEventDispatcher(this.activity, this.focusManager, this.cameraZoomView, null);

        categoryCtrl.setListener(new LiveCategoryCtrl.CategoryListener() {
            @Override
            public void onTabSelected(final LiveCategoryCtrl.TabCategory category) {
                CameraCtrl.this.switchTab(category);
            }

            @Override
            public void onCategorySelected(final LiveCategoryCtrl.LiveCategory category) {
                CameraCtrl.this.initPanel(category, null);
            }
        });
        this.panelContainer = this.findView(R.id.cameraPanelContainer);
        this.bottomContainer = this.findView(R.id.bottomContainer);
        // Clears any remembered look selection from an earlier session.
        CloudLookManager.setSelectedItemId("");
        ConsultationLookHowToUnit.setSelectedLookGuid("");
        if (TestConfigHelper.getInstance().isDebugMode()) {
            this.findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the panel set from VideoConsultationUtility's shown categories and hides the bottom
     * container first. An empty list leaves the panel unchanged, and a single category opens
     * directly without the category bar. With several, LOOKS is preferred; otherwise the first
     * makeup category is used, or NONE if there is none.
     */
    void setupMakeupPanel() {
        VideoConsultationUtility.VideoConsultationLogger.info("CameraCtrl", "[setupMakeupPanel] by productPanelTypeHelper productTypeEnumSet: " + VideoConsultationUtility.getInstance().productTypeHelper.getProductTypes());
        if (consultationUi != null) {
            VideoConsultationUtility.VideoConsultationLogger.info("CameraCtrl", "[setupMakeupPanel] isBa=" + consultationUi.isBa()
                    + " isInTeachMode=" + consultationUi.isInTeachMode() + " isPreviewMode=" + consultationUi.isPreviewMode());
        }
        final List<LiveCategoryCtrl.LiveCategory> showCategories = VideoConsultationUtility.getInstance().getShownCategories();
        hideBottomContainer();
        if (showCategories.isEmpty()) {
            return;
        }
        if (showCategories.size() == 1) {
            initPanel(showCategories.get(0), null);
        }
        else {
            removeBottomExtras();
            categoryCtrl.setCategories(showCategories);
            if (showCategories.contains(LiveCategoryCtrl.LiveCategory.LOOKS)) {
                initPanel(LiveCategoryCtrl.LiveCategory.LOOKS, null);
                categoryCtrl.select(LiveCategoryCtrl.LiveCategory.LOOKS);
            }
            else {
                LiveCategoryCtrl.LiveCategory categoryCanShow = LiveCategoryCtrl.LiveCategory.NONE;
                if (!VideoConsultationUtility.getInstance().getMakeupCategories().isEmpty()
                        && VideoConsultationUtility.getInstance().getMakeupCategories().get(0) != null) {
                    categoryCanShow = (LiveCategoryCtrl.LiveCategory) VideoConsultationUtility.getInstance().getMakeupCategories().get(0);
                }
                // Changes the list that getShownCategories returns, so the chosen category, or
                // NONE, is added to the shared shown-categories list.
                VideoConsultationUtility.getInstance().getShownCategories().add(categoryCanShow);
                initPanel(categoryCanShow, null);
                categoryCtrl.select(categoryCanShow);
            }
        }
    }

    /**
     * Undoes the two intent flags set by hideBottomContainer before the category bar is shown.
     */
    void removeBottomExtras() {
        this.activity.getIntent().removeExtra("WITHOUT_BOTTOM_CONTAINER");
        this.activity.getIntent().removeExtra("WITHOUT_BOTTOM_CONTAINER_ENTER");
    }

    /**
     * Hides the view if it exists and also records the state in the intent, so panels that read
     * these extras hide their own bottom areas.
     */
    void hideBottomContainer() {
        if (this.bottomContainer != null) {
            this.bottomContainer.setVisibility(View.GONE);
        }
        this.activity.getIntent().putExtra("WITHOUT_BOTTOM_CONTAINER", true);
        this.activity.getIntent().putExtra("WITHOUT_BOTTOM_CONTAINER_ENTER", true);
    }

    /**
     * EFFECTS and LOOKS go through initPanel. MAKEUP shows the menu panel listing the makeup
     * categories and opens it with the slide-in animation. Other tabs change nothing but still
     * become the selected tab.
     */
    private void switchTab(final LiveCategoryCtrl.TabCategory tabCategory) {

        switch (tabCategory) {
            case EFFECTS:
                initPanel(LiveCategoryCtrl.LiveCategory.EFFECTS, null);
                break;
            case LOOKS:
                initPanel(LiveCategoryCtrl.LiveCategory.LOOKS, null);
                break;
            case MAKEUP: {
                final LiveMakeupMenuPanel menu = categoryCtrl.getMenuPanel();
                menu.setCategories(VideoConsultationUtility.getInstance().getMakeupCategories());
                replaceCurrentPanel(menu);
                this.panelStatus = PanelDisplayStatus.OPEN;
                animatePanel(this.panelStatus);
                break;
            }
            default:
                break;
        }
        this.selectedTabCategory = tabCategory;
    }

    /**
     * Early return when both tab and category match the current ones. In that case currentPanel
     * must not be null, and only the extras are replaced, with SKINCARE also reloading. Otherwise
     * the selection is stored before any panel work. NONE updates the selection without swapping
     * the panel.
     */
    private void initPanel(final LiveCategoryCtrl.LiveCategory liveCategory, final Bundle fragmentExtra) {
        Log.debug("CameraCtrl", "initPanel", new NotAnError());
        VideoConsultationUtility.VideoConsultationLogger.info("CameraCtrl", "[initPanel] by liveCategory=" + liveCategory + ", liveCategory.getTabCategory(): "
                + liveCategory.getTabCategory() + ", fragmentExtra=" + fragmentExtra);
        Log.debug("CameraCtrl", "selectedLiveCategory: " + this.selectedLiveCategory + ", selectedTabCategory: " + this.selectedTabCategory);

        final LiveCategoryCtrl.TabCategory tabCategory = liveCategory.getTabCategory();
        // Relies on currentPanel having been set by an earlier call that got past this check.
        if (tabCategory == this.selectedTabCategory && liveCategory == this.selectedLiveCategory) {
            this.currentPanel.setExtras(fragmentExtra);
            VideoConsultationUtility.VideoConsultationLogger.info("CameraCtrl", "[initPanel] early returned");
            if (liveCategory == LiveCategoryCtrl.LiveCategory.SKINCARE) {
                currentPanel.reload();
            }
            return;
        }
        this.selectedLiveCategory = liveCategory;
        this.selectedTabCategory = tabCategory;

        if (this.selectedLiveCategory != LiveCategoryCtrl.LiveCategory.NONE) {
            // Turns touch interception off for the category container before the new panel is
            // attached.
            this.setTouchIntercepted(false);
            final LiveMakeupPanel newPanel = this.categoryCtrl.getPanel(this.selectedLiveCategory, false);
            newPanel.setExtras(fragmentExtra);
            Log.debug("CameraCtrl", "initPanel, newPanel: " + newPanel);

            this.replaceCurrentPanel(newPanel);
            // NONE only records the status in animatePanel, so no slide animation runs for panels
            // opened from here.
            this.panelStatus = PanelDisplayStatus.NONE;
            this.animatePanel(panelStatus);

            // Non-overlay panels ask to hide the camera controls. setControlsVisible is a no-op in
            // this class.
            if (!(newPanel instanceof OverlayPanel)) {
                this.setControlsVisible(false);
            }
        }

        // The delay of 550 ms runs on Globals' delayed poster and calls invalidateCameraView,
        // which is a no-op if panelContainer is null.
        if (this.selectedLiveCategory == LiveCategoryCtrl.LiveCategory.EYE_SHADOW) {
            // Redraw the panel container shortly after the eye shadow panel is shown.
            Globals.postDelayed(() -> CameraCtrl.this.invalidateCameraView(), 550L);
        }
    }

    private void invalidateCameraView() {
        if (this.panelContainer != null) {
            this.panelContainer.invalidate();
        }
    }

    /**
     * Used from the overlay panel's hidden callback in onNewIntent before a new panel is entered.
     */
    private void disableTouchIntercept() {
        this.setTouchIntercepted(false);
    }

    /**
     * Applies the flag to each view that CameraButtonsHelper hands back for the category
     * container, and skips any that are not InterceptableRelativeLayout.
     */
    private void setTouchIntercepted(final boolean enable) {
        final CameraButtonsHelper.ViewAction setter = new CameraButtonsHelper.ViewAction() {
            @Override
            public void set(final View view) {
                if (view instanceof InterceptableRelativeLayout) {
                    ((InterceptableRelativeLayout) view).setIntercepted(enable);
                }
            }
        };
        CameraButtonsHelper
                .of(this.categoryContainer)
                .apply(setter);
    }

    /**
     * The camera view keeps the screen on, and this controller becomes its SurfaceHolder callback.
     * The focus listener's start handler clears the global auto-focus-moving flag.
     */
    private void setupListeners() {
        this.cameraView.setKeepScreenOn(true);
        this.cameraView.getHolder().addCallback(this);

        this.focusAreaView.setOnTouchListener(this.zoomTouchListener);
        this.categoryContainer.setOnTouchListener(m_surfaceTouchListener);
        this.focusManager.setFocusListener(new CameraEventListener.FocusListener() {
            @Override
            public void onFocusStart() {
                LiveMakeupCtrl.setAutoFocusMoving(false);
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

        // The rotation is read and thrown away; applyDisplayOrientation reads it again when the
        // camera starts.
        this.activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * A lambda field, so it is initialized before the constructor body runs and is ready when
     * setupListeners attaches it.
     */
    private final View.OnTouchListener m_surfaceTouchListener = (v, event) -> consumeTouch(v, event);

    /**
     * Registered in onCreate and unregistered in onDestroy. The broadcasts arrive on the main
     * thread.
     */
    private void registerScreenReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        this.activity.registerReceiver(this.screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                    CameraCtrl.this.screenOn.set(false);
                }
                else if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                    CameraCtrl.this.screenOn.set(true);
                    // Screen-on also marks the surface ready, so the next onResume opens the
                    // camera without waiting for surfaceCreated.
                    CameraCtrl.this.surfaceReady.set(true);
                }
                Log.error("isScreenOn", String.valueOf(CameraCtrl.this.screenOn.get()));
            }
        }, filter);
    }

    /**
     * Re-reads the location setting, then refreshes the benchmark data.
     */
    private void refreshQuickLaunch() {
        this.quickLaunchEnabled = QuickLaunchPreferenceHelper.isLocationEnabled();
        this.updateBenchmark();
    }

    @Override
    public void updateBenchmark() {
        if (!hasCameraPermission()) {
            return;
        }

        if (QuickLaunchSettings.hasBenchmarkResult()) {
            CameraFeatureFlags.updateLiveSupport();
        }
        else {
            final CloudBenchmarkUnit.BenchmarkResult result = CloudBenchmarkUnit.getResult();
            if (result != null) {
                QuickLaunchSettings.setBenchmarkSource(result.source);

                final CloudBenchmarkUnit.DeviceModel deviceModel = result.model;
                // The target pixel count is width times height, for example 1280 x 720 gives
                // 921600, and both estimates use the model's fps with it.
                final Resolution resolution = new Resolution(deviceModel.res_width, deviceModel.res_height);
                final float pixels = resolution.getWidth() * resolution.getHeight();
                // The two estimates differ only in their first argument, 1 and 0. The first is
                // stored as the front camera score and the second as the back camera score.
                final LiveMakeupBenchmark.Result defaultPreview = CameraUtils.estimateBenchmark(1, deviceModel.fps, pixels);

                final LiveMakeupBenchmark.Result hdPreview = CameraUtils.estimateBenchmark(0, deviceModel.fps, pixels);

                applyBenchmarkSettings(new GpuBenchmarkActivity.BenchmarkResult.Builder()
                        .setResolution(resolution)
                        .setCpuFps(deviceModel.cpu_fps)
                        .setGpuFps(deviceModel.fps)
                        .setFrontCameraResult(CameraUtils.toScore(defaultPreview))
                        .setBackCameraResult(CameraUtils.toScore(hdPreview)).build());
                // The resolution is stored again after applyBenchmarkSettings, then the benchmark
                // is marked done, which makes later calls take the first branch.
                QuickLaunchSettings.setResolution(resolution);
                QuickLaunchSettings.markBenchmarkDone();
            }
        }
    }

    /**
     * Called on the camera thread from reopenIfSmaller. It hides the preview on the main thread,
     * closes the camera and drops queued frames, then starts again at the given fps. startCamera
     * still returns early if the flags are not all set.
     */
    private void reopenCamera(final float preferredFps) {
        Log.error("CameraCtrl", "reopenCamera:" + preferredFps);
        this.activity.runOnUiThread(() -> CameraCtrl.this.hidePreview());
        this.stopCamera();
        if (this.getCameraSession().getLiveMakeupCtrl() != null) {
            this.getCameraSession().getLiveMakeupCtrl().clearFrames();
        }
        this.startCamera(preferredFps);
    }

    private void hidePreview() {
        this.setPreviewVisible(false);
    }

    /**
     * The busy flag is set by compare-and-set from false to true, so a second tap during a switch
     * is ignored. LiveMakeupCtrl's busy flag also makes onKeyDown consume back.
     */
    void switchCamera() {
        if (LiveMakeupCtrl.compareAndSetBusy(false, true)) {
            this.cameraThread.switchFacing();
        }
    }

    /**
     * Runs on the camera thread. The facing is toggled on Globals' executor, which then posts
     * openCamera back to the camera thread, so the new camera opens after this stop has finished.
     */
    private void changeCameraFacing() {
        Log.error("CameraCtrl", "changeCameraFacing");
        this.activity.runOnUiThread(() -> CameraCtrl.this.hidePreviewAfterFacing());
        this.stopCamera();
        if (this.getCameraSession().getLiveMakeupCtrl() != null) {
            this.getCameraSession().getLiveMakeupCtrl().clearFrames();
        }
        Globals.execute(() -> CameraCtrl.this.toggleCameraFacing());
    }

    private void hidePreviewAfterFacing() {
        this.setPreviewVisible(false);
    }

    private void toggleCameraFacing() {
        // facingBack is only a request here: startCamera overwrites it with the real facing of the
        // camera it opened.
        this.facingBack = !this.facingBack;
        this.cameraThread.openCamera();
    }

    @Override
    public boolean hasCameraPermission() {
        return PermissionRequest.hasPermissions(this.activity, getCameraPermissions());
    }

    /**
     * Message code 1 is the FPS line of the debug overlay. stopCamera sends -1.
     */
    private void postFpsMessage(final float value) {
        this.mainHandler.obtainMessage(1, Float.valueOf(value)).sendToTarget();
    }

    public void openCamera() {
        this.cameraThread.openCamera();
    }

    /**
     * Runs on the camera thread. It returns early if a camera is already open or any of the three
     * flags is false. Otherwise it opens the camera, sizes the preview, sets metering, orientation
     * and focus, installs the frame callback, hands the camera to LiveMakeupCtrl, and posts view
     * setup and preview start to the main thread.
     */
    private synchronized void startCamera(final float preferredFps) {
        // The local variable hides the field of the same name and combines all three flags.
        final boolean surfaceReady = this.surfaceReady.get() && this.screenOn.get() && this.resumed.get();
        if (this.camera != null || !surfaceReady) {
            return;
        }

        Log.error("CameraCtrl", "startCamera:" + preferredFps);

        try {
            // Argument 0 asks for a back camera and 1 for a front camera.
            this.cameraId = CameraUtils.findCameraId(this.facingBack ? 0 : 1);

            try {
                // A failed open shows a permission warning toast on the main thread, notifies the
                // close listener and returns without starting anything.
                this.camera = Camera.open(this.cameraId);
            }
            catch (Exception ignore) {
                if (this.camera != null) {
                    try {
                        this.camera.release();
                    }
                    catch (Exception e2) {
                    }
                }
                this.camera = null;

                // Both branches post the same toast, so the outcome does not depend on the
                // installed packages or the manufacturer.
                if (PackageUtils.isInstalled(Globals.getAppContext(), "com.huawei.pmplus") ||
                        PackageUtils.isInstalled(Globals.getAppContext(), "com.lbe.security.miui") ||
                        "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) ||
                        "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toaster.show(R.string.camera_permission_warning_message);
                        }
                    });
                }
                else {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toaster.show(R.string.camera_permission_warning_message);
                        }
                    });
                }
                this.notifyCloseListener();
                return;
            }
            // Stores the real facing, which can differ from the request if findCameraId picked
            // another camera.
            this.facingBack = (CameraUtils.getCameraFacing(this.cameraId) == Camera.CameraInfo.CAMERA_FACING_BACK);
            Log.debug("CameraCtrl", "isCameraFacingBack=" + String.valueOf(this.facingBack));

            // The returned size has already been cropped to the 0.575 ratio, and postSizeUpdate
            // computes wideAspect from it on the main thread.
            final Camera.Size previewSize = this.configurePreviewSize(preferredFps);
            this.postSizeUpdate(previewSize);

            // These parameters are read after configurePreviewSize has applied its own, so setting
            // them again below keeps its preview and focus settings.
            final Camera.Parameters params = this.camera.getParameters();
            // Metering areas are reset to the camera default when supported, and meteringSupported
            // records whether any are available.
            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(null);
                meteringSupported = true;
            } else {
                meteringSupported = false;
            }

            this.applyDisplayOrientation();
            // With custom focus on, continuous picture focus overrides the AUTO mode chosen in
            // configurePreviewSize. Only the back camera then reports focus movement into
            // LiveMakeupCtrl. Without continuous support it falls back to AUTO.
            if (LiveDemoConfigHelper.getInstance().isCustomFocusEnabled()) {
                if (CameraUtils.supportsContinuousFocus(params)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

                    if (this.facingBack) {
                        this.camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                            @Override
                            public void onAutoFocusMoving(final boolean start, final Camera camera) {
                                Log.error("onAutoFocusMoving", String.valueOf(start));
                                if (start) {
                                    LiveMakeupCtrl.setAutoFocusMoving(true);
                                }
                                else {
                                    LiveMakeupCtrl.setAutoFocusMoving(false);
                                }
                            }
                        });
                    }
                }
                else if (CameraUtils.supportsAutoFocus(params)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
            this.camera.setParameters(params);
            // Uses the uncropped benchmark size, because the callback receives full-size buffers
            // and crops them itself.
            final int previewWidth = this.previewBenchmark.previewSize.width;
            final int previewHeight = this.previewBenchmark.previewSize.height;

            this.camera.setPreviewCallback(new PreviewFrameCallback(previewWidth, previewHeight));

            // LiveMakeupCtrl receives the camera before the main-thread setup starts the preview.
            this.getCameraSession().getLiveMakeupCtrl().setCamera(this.camera, this.cameraId);
            this.setupCameraParameters(previewWidth, previewHeight);
            final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            // The pending task runs on AsyncTask's thread pool and is then replaced with a no-op,
            // so it runs after one successful start only.
            executor.execute(this.pendingTask);
            this.pendingTask = Runnables.doNothing();
        }
        catch (Exception e) {
            Log.error("CameraCtrl", "startCamera", e);
            if (this.camera != null) {
                this.camera.release();
                this.camera = null;
            }

            this.activity.runOnUiThread(() -> CameraCtrl.this.showNoCameraError());
        }
    }

    /**
     * Shows a short toast, then notifies the close listener.
     */
    private void showNoCameraError() {
        new Toaster.Builder().shortDuration().message(AppContext.getContext().getResources().getText(R.string.launcherNoCameraAvailable)).show();
        this.notifyCloseListener();
    }

    /**
     * Everything in run happens on the main thread: bind focus and zoom to the camera, apply demo
     * zoom, install the filter chain, subscribe for the first notified frame, then post
     * startPreview back to the camera thread. An exception is logged and the preview is not
     * started.
     */
    private void setupCameraParameters(final int previewWidth, final int previewHeight) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    CameraCtrl.this.bindCameraToViews();
                    CameraCtrl.this.cameraZoomView.setCamera(CameraCtrl.this.camera);

                    if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                        CameraCtrl.this.cameraZoomView.setZoomLevel(LiveDemoConfigHelper.getInstance().getZoomLevel());
                    }

                    CameraCtrl.this.applyOnPreview();
                    this.subscribePreview();
                    this.flashPreview();

                    // Only posts; startPreviewSafe checks again that the camera is still open.
                    CameraCtrl.this.cameraThread.startPreview();
                }
                catch (final Exception e) {
                    Log.error("CameraCtrl", "setupCameraParameters", e);
                }
            }

            // take(1) means only the first emission after this start counts. The subscription
            // completes, switches to the main thread and makes the preview opaque. Errors are
            // swallowed.
            private void subscribePreview() {
                CameraCtrl.this.previewDisposable = CameraCtrl.this.previewSubject
                        .take(1L)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnComplete(() -> this.showPreview())
                        .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer());
            }

            private void showPreview() throws Exception {
                CameraCtrl.this.setPreviewVisible(true);
            }

            // Setting alpha to 1 and then to 0 in one main-thread pass leaves the preview
            // transparent until showPreview runs.
            private void flashPreview() {
                CameraCtrl.this.setPreviewVisible(true);
                CameraCtrl.this.setPreviewVisible(false);
            }
        });
    }

    /**
     * The same degree value goes to the camera and to the focus listener, so tap-to-focus
     * coordinates match what is on screen.
     */
    private void applyDisplayOrientation() {
        final int degrees = CameraUtils.getDisplayOrientation(this.display.getRotation(), this.cameraId);
        this.camera.setDisplayOrientation(degrees);
        this.focusManager.setDisplayOrientation(degrees);
    }

    private void bindCameraToViews() {
        this.focusManager.setCamera(this.camera);
        this.focusManager.setFacingBack(this.facingBack);
    }

    public void closeCamera() {
        this.cameraThread.closeCamera();
    }

    @Override
    public synchronized void stopCamera() {
        if (this.camera == null) {
            return;
        }
        Log.error("CameraCtrl", "stopCamera");

        this.cameraView.setRenderFrameRateListener(null);
        this.postFpsMessage(-1.0F);

        this.focusManager.setCamera((Camera) null);

        try {
            this.camera.stopPreview();
        }
        catch (Exception e) {
            Log.error("CameraCtrl", "stopCamera", e);
        }

        // Called between stopPreview and release, so LiveMakeupCtrl is told before the camera
        // handle is freed.
        this.getCameraSession().getLiveMakeupCtrl().onCameraStopped();

        try {
            this.camera.release();
        }
        catch (Exception e) {
            Log.error("CameraCtrl", "stopCamera", e);
        }

        this.camera = null;
        // Called from the camera thread, so the zoom view is touched off the main thread here.
        this.cameraZoomView.setCamera(null);
    }

    void setPreferredFps(final int preferredFps) {
        // Applied on the camera thread. The value is ignored if it matches the current one.
        this.cameraThread.setPreferredFps(preferredFps);
    }

    /**
     * Completes after the camera thread has compared preview sizes and, if needed, reopened at 10
     * fps.
     */
    io.reactivex.Completable ensurePreviewSize(final int width, final int height) {
        return this.cameraThread.previewSizeCheck(width, height);
    }

    /**
     * Emits on the io scheduler. See CameraThread.getHdPreviewSize for the case where no camera is
     * open yet.
     */
    Single<Point> getPreferredHdResolution() {
        return this.cameraThread.getHdPreviewSize();
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.NONE;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return this.selectedTabCategory;
    }

    @Override
    public CameraSession getCameraSession() {
        return this.makeupController;
    }

    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return consultationUi.getShoppingCartWidget();
    }

    /**
     * currentPanel is replaced at once, even if the activity check fails and no fragment is
     * committed. The commit itself is handed to panelHost, which runs it only while its host is
     * alive.
     */
    private void replaceCurrentPanel(final LiveMakeupPanel panel) {
        this.currentPanel = panel;

        if (!PermissionChecker.forActivity(this.activity).pass()) {
            VideoConsultationUtility.VideoConsultationLogger.info("CameraCtrl", "[replaceCurrentPanel] activity die");
            return;
        }
        Runnable runnable = () -> replacePanelAsync(panel);
        this.panelHost.runIfAlive(runnable);
    }

    /**
     * Because currentPanel already holds the new panel, resetPanelState clears the shown flag of
     * the incoming overlay panel, not the outgoing one. The commit is then moved to the UI thread.
     */
    private void replacePanelAsync(final LiveMakeupPanel panel) {
        this.resetPanelState();

        AppContext.runOnUiThread(() -> CameraCtrl.this.commitPanel(panel));
    }

    /**
     * The activity is checked again, since it may have gone while the task was queued.
     * commitAllowingStateLoss lets the swap happen even after the activity saved its state, and
     * all transition animations are off.
     */
    private void commitPanel(final LiveMakeupPanel panel) {
        if (PermissionChecker.forActivity(this.activity).pass()) {
            final FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.cameraPanelContainer, panel);
            transaction.setCustomAnimations(0, 0, 0, 0);
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.commitAllowingStateLoss();
            VideoConsultationUtility.VideoConsultationLogger.info("CameraCtrl", "[replaceCurrentPanel] fragment commit");
        }
        else {
            VideoConsultationUtility.VideoConsultationLogger.info("CameraCtrl", "[replaceCurrentPanel] activity die after post");
        }
    }

    /**
     * Only OverlayPanel instances have a shown flag to reset.
     */
    private void resetPanelState() {
        if (this.currentPanel instanceof OverlayPanel) {
            ((OverlayPanel) this.currentPanel).setShown(false);
        }
    }

    /**
     * NONE only records the status. A request matching the current status shows the panel (OPEN,
     * skipped in demo mode) or hides it (CLOSE) without animation. A change of status slides the
     * panel in and makes it visible, or slides it out and hides it when the animation ends.
     */
    private void animatePanel(final PanelDisplayStatus displayStatus) {
        if (displayStatus == PanelDisplayStatus.NONE) {
            this.panelStatus = PanelDisplayStatus.NONE;
            return;
        }

        if (this.panelStatus == displayStatus) {
            switch (displayStatus) {
                case OPEN:
                    if (!LiveDemoConfigHelper.getInstance().isDemoMode()) {
                        this.setPanelVisible(true);
                    }
                    break;
                default:
                    this.setPanelVisible(false);
                    break;
            }
            return;
        }

        final Animator animator;

        switch (displayStatus) {
            case OPEN: {
                final AnimatorListenerAdapter l = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(final Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animator anim) {
                        // Each listener removes itself when it ends, so a reused animator does not
                        // call it again.
                        anim.removeListener(this);
                        CameraCtrl.this.panelContainer.requestLayout();
                    }
                };
                this.setPanelVisible(true);

                this.panelStatus = PanelDisplayStatus.OPEN;
                animator = AnimatorInflater.loadAnimator(this.activity, R.animator.panel_slide_fade_in_top);
                animator.addListener(l);

                break;
            }

            default: {
                final AnimatorListenerAdapter l = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(final Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animator anim) {
                        anim.removeListener(this);
                        CameraCtrl.this.panelContainer.requestLayout();
                        CameraCtrl.this.setPanelVisible(false);
                    }
                };

                this.panelStatus = PanelDisplayStatus.CLOSE;
                animator = AnimatorInflater.loadAnimator(this.activity, R.animator.panel_slide_fade_out_bottom);
                animator.addListener(l);
            }
        }

        // With no panel view, for example in teach mode while the container is hidden, the status
        // still changes but nothing animates.
        final View animationTarget = this.getPanelView();
        if (animationTarget != null) {
            animator.setTarget(animationTarget);
            animator.start();
        }
    }

    /**
     * Looks up the committed fragment, not currentPanel, so right after a swap it may still return
     * the old panel's view until the transaction runs.
     */
    private View getPanelView() {
        if (this.panelContainer.getVisibility() != View.VISIBLE && this.consultationUi.isInTeachMode()) {
            return null;
        }
        final LiveMakeupPanel panel = (LiveMakeupPanel) this.activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        return (panel != null) ? panel.getPanelView() : null;
    }

    /**
     * No panel view means the container is left as it was. Otherwise the panel view and its
     * container get the same visibility, with INVISIBLE rather than GONE so their layout space is
     * kept.
     */
    private void setPanelVisible(final boolean isVisible) {
        final View panelView = this.getPanelView();
        if (panelView != null) {
            panelView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            this.panelContainer.setVisibility(!isVisible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * The task runs through runOnPreview, on the preview side of CameraSession. It applies the
     * demo config, refreshes effects, skin smoothing and mirroring, then installs a new filter
     * group when the view's filter is not the one created here.
     */
    private void applyOnPreview() {

        final Runnable renderTask = new Runnable() {
            @Override
            public void run() {
                Log.debug("CameraCtrl", "applyOnPreview");
                final CLMakeupLiveFilter clFilter = CameraCtrl.this.getCameraSession().getLiveMakeupCtrl().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                    clFilter.applyDemoConfig(LiveDemoConfigHelper.getInstance().getDemoConfig());
                }
                CameraCtrl.this.getCameraSession().getLiveMakeupCtrl().refreshEffects();
                CameraCtrl.this.getCameraSession().getLiveMakeupCtrl().setSkinSmoothEnabled(PreferenceHelper.isSkinSmoothEnabled());
                CameraCtrl.this.getCameraSession().getLiveMakeupCtrl().setMirror(CameraCtrl.this.mirrorEnabled);

                // A new group is built when none exists or when the view's filter has been
                // replaced, so repeated starts reuse the same group.
                if (CameraCtrl.this.makeupFilter == null || CameraCtrl.this.makeupFilter != CameraCtrl.this.cameraView.getFilter()) {
                    CameraCtrl.this.makeupFilter = new GPUImageFilterGroup() {
                        @Override
                        public void onOutputSizeChanged(final int width, final int height) {
                            Log.debug("CameraCtrl", "onOutputSizeChanged width " + width + " height " + height);
                            super.onOutputSizeChanged(width, height);
                            CameraCtrl.this.outputSizeValid = width > 0 && height > 0;
                        }
                    };
                    CameraCtrl.this.makeupFilter.addFilter(clFilter);

                    // Only high-end devices add the consultation renderer after the live makeup
                    // filter. On other devices the group holds the makeup filter alone.
                    if (CameraFeatureFlags.isHighEndDevice()) {
                        CameraCtrl.this.makeupFilter.addFilter(CameraCtrl.this.consultationUi.getRenderer());
                    }
                    CameraCtrl.this.cameraView.setFilter(CameraCtrl.this.makeupFilter);
                }
            }
        };

        this.makeupController.runOnPreview(renderTask);
    }

    @Override
    public void onCategorySelected(final LiveCategoryCtrl.LiveCategory category) {
        this.initPanel(category, null);
    }

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getCategories() {
        return this.categoryCtrl.getCategories();
    }

    /**
     * Picks a size from the supported list using the stored benchmark fps, the stored resolution's
     * pixel count and the target fps, and sets NV21 and the fps range. It then stores the cropped
     * size in LiveMakeupCtrl and returns it, while the camera itself keeps the uncropped size.
     */
    private Camera.Size configurePreviewSize(final float targetFPS) {
        final Camera.Parameters parameters = this.camera.getParameters();
        final List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        final float benchmarkFPS = QuickLaunchSettings.getBenchmarkFps();
        final Resolution preferredResolution = QuickLaunchSettings.getResolution();
        final float hdTargetPixels = preferredResolution.getWidth() * preferredResolution.getHeight();
        this.previewBenchmark = LiveMakeupBenchmark.choosePreviewSize(previewSizes, benchmarkFPS, hdTargetPixels, targetFPS);
        final int testWidth = TestConfigHelper.getInstance().getCameraPreviewWidth();
        final int testHeight = TestConfigHelper.getInstance().getCameraPreviewHeight();
        // The test size override applies only to the front camera.
        if (!this.facingBack && testWidth > 0 && testHeight > 0) {
            Log.debug("CameraCtrl", "Use testing preview size. width=" + testWidth + ", height=" + testHeight);
            this.previewBenchmark.previewSize.width = testWidth;
            this.previewBenchmark.previewSize.height = testHeight;
        }

        // Copies the size, so the cropping below does not change previewBenchmark, which
        // startCamera later reads for the frame callback.
        final Camera.Size previewSize = this.camera.new Size(this.previewBenchmark.previewSize.width, this.previewBenchmark.previewSize.height);
        // The live filter first gets the uncropped frame size. buildFrame replaces it with the
        // cropped size when the first cropped frame arrives.
        this.getCameraSession().getLiveMakeupCtrl().getLiveFilter().setFrameSize(previewSize.width, previewSize.height);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);

        // Camera fps ranges are scaled by 1000, so the default 30 fps becomes 30000.
        final int preferredFramePerMill = this.preferredFps * 1000;
        CameraUtils.setPreviewFpsRange(parameters, preferredFramePerMill);

        this.postPreviewInfo(this.previewBenchmark);

        // The picture size is set only when a supported picture size exactly matches the preview
        // size.
        for (final Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (size.width == previewSize.width && size.height == previewSize.height) {
                parameters.setPictureSize(previewSize.width, previewSize.height);
            }
        }

        // AUTO focus is preferred, with continuous picture as the fallback. startCamera may still
        // override this when custom focus is on.
        final List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        this.camera.setParameters(parameters);

        // After this line previewSize holds the cropped dimensions that the GPU side and
        // postSizeUpdate work with.
        final Resolution croppedResolutionSize = getCroppedSize(previewSize.width, previewSize.height);
        previewSize.width = croppedResolutionSize.getWidth();
        previewSize.height = croppedResolutionSize.getHeight();

        Log.verbose("CameraCtrl", "setupPreviewSize, video mode cropped previewSize width: " + previewSize.width + ", height: " + previewSize.height);
        this.getCameraSession().getLiveMakeupCtrl().setPreviewSize(previewSize); // set cropped previewSize to GPUImage.
        // Marks the preview low resolution for a 640 x 480 choice, or whenever the benchmark
        // estimate is negative.
        this.lowResPreview = this.previewBenchmark.previewSize.width == 640 && this.previewBenchmark.previewSize.height == 480
                || this.previewBenchmark.estimatedFps < 0;

        return previewSize;
    }

    /** The size of a width x height preview once cropped like the sent frames (height/width 0.575). */
    private static Resolution getCroppedSize(final int width, final int height) {
        // A size already at exactly 0.575 is returned unchanged. A 1280 x 720 preview has a ratio
        // of 0.5625, so it goes through computeCropRect.
        final float aspect = (float) height / width;
        if (Float.compare(aspect, 0.575F) == 0) {
            return new Resolution(width, height);
        }
        final Rect rect = CameraCtrl.computeCropRect(width, height, aspect, 0.575F);
        return new Resolution(rect.width(), rect.height());
    }

    /**
     * Sends codes 2 to 6 to DebugInfoCallback: size as "WxH", estimated fps, video bit rate, then
     * the stored CPU and GPU benchmarks.
     */
    private void postPreviewInfo(final LiveMakeupBenchmark.Result choice) {
        this.mainHandler.obtainMessage(2, choice.previewSize.width + "x" + choice.previewSize.height).sendToTarget();
        this.mainHandler.obtainMessage(3, Float.valueOf(choice.estimatedFps)).sendToTarget();
        this.mainHandler.obtainMessage(4, Integer.valueOf(choice.videoBitRate)).sendToTarget();
        this.mainHandler.obtainMessage(5, Float.valueOf(QuickLaunchSettings.getCpuBenchmark())).sendToTarget();
        this.mainHandler.obtainMessage(6, Float.valueOf(QuickLaunchSettings.getGpuBenchmark())).sendToTarget();
    }

    @Override
    public LiveCategoryCtrl.LiveCategory getCurrentCategory() {
        return this.selectedLiveCategory;
    }

    @Override
    public boolean isWideAspect() {
        return this.wideAspect;
    }

    /**
     * The update is posted to the main thread and wrapped with the activity's PermissionChecker.
     */
    private void postSizeUpdate(final Camera.Size size) {
        this.mainHandler.post(PermissionChecker.wrap(PermissionChecker.forActivity(this.activity),
                (Runnable) () -> CameraCtrl.this.updateAspectRatio(size)));
    }

    /**
     * Worked example: width divided by height of 1280 x 720 is 1.778, inside the open range, so it
     * counts as wide. 640 x 480 gives 1.333, which is not. A size cropped exactly to the 0.575
     * ratio gives about 1.739, which is wide.
     */
    private void updateAspectRatio(final Camera.Size size) {
        // Previews with an aspect ratio close to 16:9 count as wide.
        this.wideAspect = Range.open(1.6777778F, 1.8777778F).contains((float) size.width / size.height);
    }

    @Override
    public final void increaseApplyingEffectCount() {
        this.applyingEffectCount++;
    }

    @Override
    public final void reduceApplyingEffectCount() {
        this.applyingEffectCount--;
        if (this.applyingEffectCount < 0) {
            Log.error("CameraCtrl", "reduceApplyingEffectCount", new IllegalStateException("count < 0"));
        }
    }

    @Override
    public void showSku(final SkuUnit skuUnit, final int quantity) {
        this.consultationUi.onProductSelected(skuUnit, quantity);
    }

    /**
     * The panel receives the field and the category bar receives the argument. onResume passes the
     * field, so both get the same value there.
     */
    private void updateConsultationMode(final int consultationMode) {
        if (currentPanel != null) {
            currentPanel.updateRotation(this.consultationMode);
        }
        if (categoryCtrl != null) {
            categoryCtrl.setConsultationMode(consultationMode);
        }
    }

    /**
     * A null response is ignored, so callers may pass the lookup result straight in.
     */
    private void updateProductInfo(final QueryProductBySkuResponse skinCareProduct) {
        if (skinCareProduct != null) {
            getShoppingCartWidget().showProduct(skinCareProduct.productId);
        }
    }

    /**
     * Counts messages handed to the consultation UI whose futures have not finished yet.
     */
    private final java.util.concurrent.atomic.AtomicInteger pendingSends = new java.util.concurrent.atomic.AtomicInteger();

    @Override
    public ListenableFuture<Void> send(final BaseMessage message) {
        final ListenableFuture<Void> sent = this.consultationUi.handleMessage(message);
        pendingSends.incrementAndGet();
        sent.addListener(pendingSends::decrementAndGet, com.google.common.util.concurrent.MoreExecutors.directExecutor());
        return sent;
    }

    @Override
    public boolean isConnected() {
        return this.consultationUi != null && this.consultationUi.isCallActive();
    }

    @Override
    public boolean isSending() {
        return pendingSends.get() > 0;
    }

    @Override
    public ListenableFuture<Void> onSendAck(final MessageHelper.Error result) {
        VideoConsultationUtility.VideoConsultationLogger.debug("CameraCtrl", "onSendAck");
        return this.consultationUi.handleMessageError(result);
    }

    @Override
    public final void addListener(final Class<? extends BaseMessage> messageClass, final MessageHelper.MessageListener<? extends BaseMessage> listener) {
        consultationUi.registerMessageHandler(messageClass, listener);
    }

    @Override
    public final void removeListener(final Class<? extends BaseMessage> messageClass, final MessageHelper.MessageListener<? extends BaseMessage> listener) {
        consultationUi.unregisterMessageHandler(messageClass, listener);
    }

    @Override
    public boolean isRemoteMuted() {
        return this.consultationUi.isRemoteMuted();
    }

    @Override
    public void setApplyFuture(final ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> future) {
        FutureUtils.addCallback(future, new FutureCallback2() {
            @Override
            public void onSuccess(final Object result) {
                this.onApplied((ApplyEffectCtrl.ApplyEffectInput) result);
            }

            public void onApplied(final ApplyEffectCtrl.ApplyEffectInput input) {
                super.onSuccess(input);
                CameraCtrl.this.onSendAck(MessageHelper.Error.NONE);
            }

            @Override
            public void onFailure(final Throwable error) {
                super.onFailure(error);
                CameraCtrl.this.onSendAck(MessageHelper.Error.GET_APPLY_CONFIGURATION_FAIL);
            }
        });
    }

    @Override
    public boolean isInTeachMode() {
        return this.consultationUi != null && this.consultationUi.isInTeachMode();
    }

    @Override
    public boolean isBa() {
        return this.consultationUi != null && this.consultationUi.isBa();
    }

    /**
     * A null panel is not an overlay, so callers may check this before casting currentPanel to
     * CameraBasePanel.
     */
    public boolean isPanelOverlay() {
        return this.currentPanel instanceof CameraBasePanel;
    }

    /**
     * The current panel is refreshed first, then every other refreshable panel known to the
     * category bar, so the current one is not refreshed twice.
     */
    void refreshPanels() {
        if (this.currentPanel instanceof RefreshablePanel) {
            ((RefreshablePanel) this.currentPanel).refresh();
        }
        for (final RefreshablePanel p : this.categoryCtrl.getRefreshablePanels()) {
            if (p != this.currentPanel) {
                p.refresh();
            }
        }
    }

    @Override
    public SkuPurchaseHandler getSkuPurchaseHandler() {
        return this.consultationUi;
    }

    @Override
    public VideoConsultBaseUI getCallSession() {
        return this.consultationUi;
    }

    @Override
    public ListenableFuture<FunStickerTemplate> applyFunSticker(final FunStickerTemplate tpl) {
        this.mainHandler.obtainMessage(8, tpl.getGuid()).sendToTarget();
        return this.makeupController.getLiveMakeupCtrl().applyFunSticker(tpl);
    }

    @Override
    public boolean isRecordingVideo() {
        return false;
    }

    @Override
    public boolean isTakingPicture() {
        return false;
    }

    @Override
    public final boolean isFullScreenMode() {
        return false;
    }

    @Override
    public final void showImageUri(final Uri uri) {
    }

    @Override
    public void showHint(final CharSequence text) {
    }

    @Override
    public void setCaptureEnabled(final boolean enabled) {
    }

    @Override
    public void showMessage(final String message) {
    }

    @Override
    public void showVideoUri(final Uri uri) {
    }

    @Override
    public void setCountdown(final int value) {
    }

    @Override
    public void setProgress(final int value) {
    }

    @Override
    public void setControlsVisible(final boolean visible) {
    }

    @Override
    public void setButtonEnabled(final boolean enabled) {
    }

    /**
     * Serializes camera work on one looper thread: start, stop, facing switch, fps changes and
     * size checks run in the order they are posted. It holds the controller weakly, and most entry
     * points do nothing once the controller has been collected.
     */
    private static class CameraThread extends HandlerThread {

        /**
         * The fps passed to startCamera. It starts at 30 and is lowered to 10 for good by a reopen
         * in reopenIfSmaller.
         */
        private float targetFps = 30;
        /**
         * Emits the first camera that opens successfully and then completes, which lets
         * getHdPreviewSize wait for a camera.
         */
        private final PublishSubject<Camera> previewSubject = PublishSubject.create();
        private final Handler handler;
        private final WeakReference<CameraCtrl> ctrlRef;

        /**
         * The thread is started before its looper is read, because getLooper on a thread that has
         * not started would return null.
         */
        CameraThread(final CameraCtrl ctrl) {
            super("CameraHandlerThread");

            this.start();
            this.handler = new Handler(this.getLooper());
            this.ctrlRef = new WeakReference<>(ctrl);
        }

        void startPreview() {
            this.handler.post(() -> CameraThread.this.startPreviewSafe());
        }

        /**
         * The camera may have been closed between posting and running. If startPreview throws, the
         * camera is released and the field cleared, without a toast.
         */
        private void startPreviewSafe() {
            final CameraCtrl ctrl = this.ctrlRef.get();
            if (ctrl == null || ctrl.camera == null) {
                return;
            }
            try {
                ctrl.camera.startPreview();
            }
            catch (Exception e) {
                try {
                    ctrl.camera.release();
                }
                catch (Exception e2) {
                }
                ctrl.camera = null;
            }
        }

        /**
         * Posts a start using the current targetFps. After a successful open it clears
         * auto-focus-moving on the main thread, tells the consultation UI the call is connected,
         * and publishes the camera once.
         */
        void openCamera() {
            final CameraCtrl ctrl = this.ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    ctrl.startCamera(CameraThread.this.targetFps);
                    if (ctrl.camera == null) {
                        return;
                    }

                    this.notifyLiveMakeupOff();
                    ctrl.consultationUi.onCallConnected();

                    // Because the subject completes here, only the first successful open reaches
                    // getHdPreviewSize.
                    CameraThread.this.previewSubject.onNext(ctrl.camera);
                    CameraThread.this.previewSubject.onComplete();
                }

                private void notifyLiveMakeupOff() {
                    ctrl.mainHandler.post(() -> this.setLiveMakeupOff());
                }

                private void setLiveMakeupOff() {
                    LiveMakeupCtrl.setAutoFocusMoving(false);
                }
            });
        }

        /**
         * The posted task stops the camera and then reports the call as disconnected to the
         * consultation UI.
         */
        void closeCamera() {
            final CameraCtrl ctrl = this.ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            this.handler.post(() -> CameraThread.stopAndResetUi(ctrl));
        }

        private static void stopAndResetUi(final CameraCtrl ctrl) {
            ctrl.stopCamera();
            ctrl.consultationUi.onCallDisconnected();
        }

        /**
         * Posts the switch so it runs after any open or close already in the queue.
         */
        void switchFacing() {
            final CameraCtrl ctrl = this.ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            this.handler.post(() -> CameraThread.changeFacingStatic(ctrl));
        }

        private static void changeFacingStatic(final CameraCtrl ctrl) {
            ctrl.changeCameraFacing();
        }

        void setPreferredFps(final int preferredFps) {
            this.handler.post(() -> CameraThread.this.applyFps(preferredFps));
        }

        /**
         * Stores the new value even while no camera is open, so the next configurePreviewSize uses
         * it. An open camera gets the range right away, and a failure there is logged.
         */
        private void applyFps(final int preferredFps) {
            final CameraCtrl ctrl = this.ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            if (ctrl.preferredFps == preferredFps) {
                return;
            }
            ctrl.preferredFps = preferredFps;

            final Camera c = ctrl.camera;
            if (c == null) {
                return;
            }

            try {
                final Camera.Parameters params = c.getParameters();
                CameraUtils.setPreviewFpsRange(params, preferredFps * 1000);
                c.setParameters(params);
            }
            catch (Throwable t) {
                Log.error("CameraCtrl", "setPreferredFps", t);
            }
        }

        io.reactivex.Completable previewSizeCheck(final int desiredWidth, final int desiredHeight) {
            final PublishSubject<Object> subject = PublishSubject.create();
            this.handler.post(() -> CameraThread.this.reopenIfSmaller(subject, desiredWidth, desiredHeight));
            return io.reactivex.Completable.fromObservable(subject);
        }

        /**
         * Completes the Completable in every branch: when no controller or camera exists, when the
         * current preview is large enough, or after a reopen.
         */
        private void reopenIfSmaller(final PublishSubject<Object> subject, final int desiredWidth, final int desiredHeight) {
            final CameraCtrl ctrl = this.ctrlRef.get();
            if (ctrl == null) {
                subject.onComplete();
                return;
            }

            final Camera c = ctrl.camera;
            if (c == null) {
                subject.onComplete();
                return;
            }
            final Camera.Size size = c.getParameters().getPreviewSize();
            // Compares pixel counts. A 640 x 480 preview (307200) against a desired 1280 x 720
            // (921600) needs a reopen, while 1280 x 720 against a desired 960 x 540 does not.
            final boolean noNeedReopen = size.width * size.height >= desiredWidth * desiredHeight;
            if (noNeedReopen) {
                Log.debug("CameraCtrl", "No need reopen, current(" + size.width + "," + size.height + "), prefer(" + desiredWidth + "," + desiredHeight + ")");
                subject.onComplete();
                return; // HD preview exist, no need to reopen camera.
            }

            // The reopen uses 10 fps, and since this changes the field, later openCamera calls
            // also start at 10 fps.
            this.targetFps = 10;

            ctrl.reopenCamera(this.targetFps);
            subject.onComplete();
        }

        /**
         * Chooses a size for a 10 fps target from the camera's supported sizes, the stored
         * benchmark fps and the stored resolution's pixel count. The test size override applies
         * here regardless of facing.
         */
        private static Point computeHdPreview(final Camera camera) {
            final List<Camera.Size> supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
            final float benchmarkFPS = QuickLaunchSettings.getBenchmarkFps();
            final Resolution maxSize = QuickLaunchSettings.getResolution();
            final LiveMakeupBenchmark.Result choice = LiveMakeupBenchmark.choosePreviewSize(supportedPreviewSizes, benchmarkFPS, maxSize.getWidth() * maxSize.getHeight(), 10);

            final int testWidth = TestConfigHelper.getInstance().getCameraPreviewWidth();
            final int testHeight = TestConfigHelper.getInstance().getCameraPreviewHeight();
            if (testWidth > 0 && testHeight > 0) {
                Log.debug("CameraCtrl", "Use testing preview size. width=" + testWidth + ", height=" + testHeight);
                choice.previewSize.width = testWidth;
                choice.previewSize.height = testHeight;
            }
            Log.debug("CameraCtrl", "getPreferredResolutionForHDMode:(" + choice.previewSize.width + "," + choice.previewSize.height + ")");
            final Point previewSize = new Point(choice.previewSize.width, choice.previewSize.height);
            return previewSize;
        }

        /**
         * With a camera open, the HD size is computed on the io scheduler from that camera.
         * Otherwise the result waits for the camera published by the first successful openCamera.
         */
        Single<Point> getHdPreviewSize() {
            final CameraCtrl ctrl = this.ctrlRef.get();
            final Camera c = ctrl != null ? ctrl.camera : null;
            if (c != null) {
                return Single.fromCallable((Callable) new Callable<Point>() {
                    @Override
                    public Point call() throws Exception {
                        return this.computePreview();
                    }

                    public Point computePreview() throws Exception {
                        return CameraThread.computeHdPreview(c);
                    }
                }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
            }
            return Single.fromObservable(this.previewSubject)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .map(new io.reactivex.functions.Function<Object, Point>() {
                        @Override
                        public Point apply(final Object o) throws Exception {
                            return this.previewFor((Camera) o);
                        }

                        public Point previewFor(final Camera camera) throws Exception {
                            return CameraThread.computeHdPreview(camera);
                        }
                    });
        }
    }

    /**
     * Fills the debug overlay from main-handler messages, keyed by code: 1 FPS, 2 preview size, 3
     * estimated fps, 4 bit rate, 5 CPU, 6 GPU, 8 sticker GUID. Outside debug mode it returns false
     * for every message. The TextViews are looked up when the callback is built, inside the
     * constructor.
     */
    private class DebugInfoCallback implements Handler.Callback {

        private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugMode();
        private final TextView fpsText = findView(R.id.cameraFpsTextView);
        private final TextView previewSizeText = findView(R.id.previewSizeTextView);
        private final TextView estimatedFpsText = findView(R.id.estimatedFpsTextView);
        private final TextView bitRateText = findView(R.id.videoBitRateTextView);
        private final TextView cpuText = findView(R.id.cpuBenchmarkTextView);
        private final TextView gpuText = findView(R.id.gpuBenchmarkTextView);
        private final TextView stickerGuidText = findView(R.id.funStickerGuidTextView);
        /**
         * The US locale fixes the decimal point, so 29.87 is shown as "29.9". The format is null
         * outside debug mode, where handleMessage returns before using it.
         */
        private final DecimalFormat decimalFormat = this.debugEnabled ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)) : null;

        @SuppressLint("SetTextI18n")
        @Override
        public boolean handleMessage(final Message message) {

            if (!this.debugEnabled) {
                return false;
            }

            // Unknown codes return false, so the Handler takes its default path.
            switch (message.what) {
                case 1:
                    this.fpsText.setText("FPS : " + this.decimalFormat.format(message.obj));
                    return true;
                case 2:
                    this.previewSizeText.setText("Preview Size : " + message.obj);
                    return true;
                case 3:
                    this.estimatedFpsText.setText("Estimated FPS : " + this.decimalFormat.format(message.obj));
                    return true;
                case 4:
                    this.bitRateText.setText("Video Bit Rate : " + message.obj);
                    return true;
                case 5:
                    this.cpuText.setText("CPU Benchmark : " + message.obj);
                    return true;
                case 6:
                    this.gpuText.setText("GPU Benchmark : " + message.obj);
                    return true;
                case 8:
                    this.stickerGuidText.setText("Fun Sticker GUID : " + message.obj);
                    return true;
            }
            return false;
        }
    }

    /**
     * Runs for each preview buffer. It crops the buffer in place, checks its length and passes it
     * to LiveMakeupCtrl. Every frame after the first also queues a notifier on the GL draw queue,
     * which makes the preview visible once.
     */
    private final class PreviewFrameCallback implements Camera.PreviewCallback {
        private boolean firstFrame = true;
        private final DebugTimer cropTracker = DebugTimer.create(TestConfigHelper.getInstance().isDebugMode(), "cropNV21");
        /**
         * Initialized before the constructor body runs, so displayAspect below can copy it.
         */
        private final float screenAspect = this.getScreenAspect();
        /**
         * Emitted from the draw queue, so previewSubject fires only when the GPU side is about to
         * draw a frame.
         */
        private final Runnable frameNotifier = new Runnable() {
            @Override
            public void run() {
                CameraCtrl.this.previewSubject.onNext(this);
            }
        };
        private final int previewWidth;
        private final int previewHeight;
        private final float targetAspect;
        private final Range<Float> targetAspectRange;
        private final float displayAspect;
        private final Range<Float> displayAspectRange;
        private int lastWidth;
        private int lastHeight;

        /**
         * lastWidth and lastHeight start at the uncropped size, so the first cropped frame whose
         * size differs triggers the size update in buildFrame.
         */
        private PreviewFrameCallback(final int previewWidth, final int previewHeight) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.targetAspect = this.getTargetAspect();
            this.targetAspectRange = Range.open(this.targetAspect - 0.2F, this.targetAspect + 0.2F);
            this.displayAspect = this.screenAspect;
            this.displayAspectRange = Range.open(this.displayAspect - 0.1F, this.displayAspect + 0.1F);
            this.lastWidth = previewWidth;
            this.lastHeight = previewHeight;
        }

        /**
         * Returns height over width of the display, which is greater than 1 in portrait.
         */
        private float getScreenAspect() {
            final Point point = new Point();
            CameraCtrl.this.display.getSize(point);
            return (float) point.y / point.x;
        }

        /**
         * An NV21 frame needs 1.5 bytes per pixel. For a 640 x 480 frame at least 460800 bytes are
         * required. Null or zero-sized frames are rejected too, and any exception counts as
         * invalid.
         */
        private boolean verifyBufferLength(final LiveMakeupCtrl.PreviewFrame frame) {
            try {
                if (frame != null && frame.width != 0 && frame.height != 0 && frame.data != null
                        && !(frame.data.length < frame.width * frame.height * 1.5)) {
                    return true;
                }
                Log.warn("CameraCtrl", "Invalid frame!" + frame, new NotAnError());
                return false;
            }
            catch (Throwable t) {
                Log.warn("CameraCtrl", "verifyBufferLength", t);
                return false;
            }
        }

        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            if (data == null) {
                return;
            }
            try {
                // The render fps listener is attached on the first frame of each callback
                // instance, and stopCamera removes it.
                if (this.firstFrame) {
                    CameraCtrl.this.cameraView.setRenderFrameRateListener(CameraCtrl.this.renderFpsListener);
                }
                final int outputWidth = CameraCtrl.this.cameraView.getGPUImage().getRenderer().getOutputWidth();
                final int outputHeight = CameraCtrl.this.cameraView.getGPUImage().getRenderer().getOutputHeight();
                // The consultation UI gets the renderer's output size with every frame.
                CameraCtrl.this.consultationUi.onPreviewSize(outputWidth, outputHeight);
                final LiveMakeupCtrl.PreviewFrame frame = this.buildFrame(data, camera, outputWidth, outputHeight);
                if (!this.verifyBufferLength(frame)) {
                    return;
                }
                // The first frame is processed without notifying, so the preview becomes visible
                // only after a later frame.
                if (!this.firstFrame) {
                    CameraCtrl.this.getCameraSession().getCameraView().getGPUImage().runOnDraw(this.frameNotifier);
                }
                CameraCtrl.this.getCameraSession().getLiveMakeupCtrl().processFrame(frame);
            }
            finally {
                // Cleared even if a frame is invalid or processing throws, so the first-frame
                // handling happens at most once.
                this.firstFrame = false;
            }
        }

        /**
         * When the cropped size differs from the last one, LiveMakeupCtrl and the live filter get
         * the new size before the frame is processed.
         */
        private LiveMakeupCtrl.PreviewFrame buildFrame(final byte[] data, final Camera camera, final int outputWidth, final int outputHeight) {
            final LiveMakeupCtrl.PreviewFrame frame = this.cropFrame(data, this.previewWidth, this.previewHeight);
            if (frame.width != this.lastWidth || frame.height != this.lastHeight) {
                this.lastWidth = frame.width;
                this.lastHeight = frame.height;
                if (camera != null) {
                    CameraCtrl.this.makeupController.getLiveMakeupCtrl().setPreviewSize(camera.new Size(this.lastWidth, this.lastHeight));
                }
                CameraCtrl.this.makeupController.getLiveMakeupCtrl().getLiveFilter().setFrameSize(this.lastWidth, this.lastHeight);
            }
            // Timestamps are in microseconds from the monotonic clock, not from the camera.
            frame.timestampUs = System.nanoTime() / 1000L;
            frame.orientation = CameraCtrl.this.consultationUi.getFrameOrientation();
            return frame;
        }

        // Crops the NV21 buffer in place when its aspect ratio differs from the target one.
        private LiveMakeupCtrl.PreviewFrame cropFrame(final byte[] data, final int width, final int height) {
            final LiveMakeupCtrl.PreviewFrame frame = new LiveMakeupCtrl.PreviewFrame();
            frame.data = data;
            frame.width = width;
            frame.height = height;
            frame.isFirstFrame = this.firstFrame;
            // The buffer is shared with the camera, so cropping changes it in place, and only
            // width and height show the new size. isFirstFrame is copied before onPreviewFrame
            // clears the flag.
            final float aspect = (float) height / width;
            if (Float.compare(aspect, 0.575F) != 0) {
                final Rect rect = CameraCtrl.computeCropRect(width, height, aspect, 0.575F);
                final DebugTimer.Token scope = this.cropTracker.start();
                CameraUtils.cropNV21(data, width, height, rect);
                scope.close();
                frame.width = rect.width();
                frame.height = rect.height();
            }
            return frame;
        }

        /**
         * The returned constant sets the center of the ±0.2 aspect range built in the constructor.
         */
        private float getTargetAspect() {
            return 1.7384615F;
        }
    }

    /**
     * Attached to each applyEffect future from the CameraSession. Failures are ignored.
     */
    private final class ApplyConfigCallback extends FutureCallback2 {

        private final Class<?> m_setterOwner;

        @Override
        public void onSuccess(final Object result) {
            this.onEffectApplied((ApplyEffectCtrl.ApplyEffectInput) result);
        }

        ApplyConfigCallback(final Class<?> setterOwner) {
            this.m_setterOwner = setterOwner;
        }

        /**
         * Refreshes the overlay panel first, then passes the applied input to
         * VideoConsultationUtility.
         */
        public void onEffectApplied(final ApplyEffectCtrl.ApplyEffectInput input) {
            this.notifyPanelRefresh();
            VideoConsultationUtility.getInstance().onEffectApplied(input);
        }

        /**
         * Only applies when the effect was set by OverlayPanel and the category bar's current
         * panel is the eye shadow panel, whose tryout flag is then reset.
         */
        private void notifyPanelRefresh() {
            if (this.m_setterOwner == OverlayPanel.class) {
                final LiveMakeupPanel currentOverlayPanel = CameraCtrl.this.categoryCtrl.getCurrentPanel();
                if (currentOverlayPanel instanceof CameraEyeShadowPanel) {
                    ((CameraEyeShadowPanel) currentOverlayPanel).resetTryoutFlag();
                }
            }
        }

        @Override
        public void onFailure(final Throwable error) {
        }
    }

    /**
     * Called when the camera cannot be opened, so the host can close the screen.
     */
    public interface CloseListener {
        void onClosed();
    }

    /**
     * Slide state for animatePanel. NONE only records the state.
     */
    private enum PanelDisplayStatus {
        OPEN,
        CLOSE,
        NONE,
    }

    /**
     * Attached to the camera view on the first preview frame. In debug or show-fps mode, samples
     * are throttled to the last one in each 500 ms window and sent as code 1.
     */
    private final FrameRenderer.RenderFrameRateListener renderFpsListener = new FrameRenderer.RenderFrameRateListener() {

        private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugMode() || LiveDemoConfigHelper.getInstance().isShowFps();

        private final PublishSubject<Float> fpsSubject = PublishSubject.create();
        // The subscription is made when the listener is built and is not disposed anywhere in this
        // class.
        private final io.reactivex.disposables.Disposable fpsDisposable = this.fpsSubject.throttleLast(500L, TimeUnit.MILLISECONDS)
                .subscribe((Consumer<Float>) this::onFpsSample, RxSchedulers.ERROR_CONSUMER);

        private void onFpsSample(final Float fps) throws Exception {
            CameraCtrl.this.postFpsMessage(fps.floatValue());
        }

        @Override
        public void onFrameRate(final float fps) {
            if (this.debugEnabled) {
                this.fpsSubject.onNext(fps);
            }
        }
    };

    /**
     * Handles a remote try-look request. Its ack callback does nothing.
     */
    private final MessageHelper.MessageListener<TryLookMessage> tryLookListener = new MessageHelper.MessageListener() {

        @Override
        public void onAck(final BaseMessage message) {
            this.onTryLookAck((TryLookMessage) message);
        }

        @Override
        public void onMessage(final BaseMessage message) {
            this.onTryLook((TryLookMessage) message);
        }

        // Starts applying the look and acks its result through setApplyFuture. It then writes the
        // GUID into the intent, runs onNewIntent to update the panel, and selects LOOKS.
        public void onTryLook(final TryLookMessage m) {
            if (VideoConsultationUtility.isDebugLogEnabled()) {
                Log.debug("YMK183912-0009", "onMessageReceived try look start");
            }

            CameraCtrl.this.setApplyFuture(VideoConsultationUtility.getInstance().applyLook(m.guid));
            final Intent i = CameraCtrl.this.activity.getIntent();
            i.putExtra("Guid", m.guid);
            i.putExtra("IS_APPLY_EFFECT", true);
            CameraCtrl.this.activity.setIntent(i);
            // onNewIntent reads SkuType from the intent, so any SKU type left by an earlier
            // try-SKU message still decides which panel opens here.
            CameraCtrl.this.onNewIntent();
            if (VideoConsultationUtility.isDebugLogEnabled()) {
                Log.debug("YMK183912-0009", "after onNewIntent");
            }

            CameraCtrl.this.consultationUi.updateBottomContainerVisibility();

            CameraCtrl.this.categoryCtrl.select(LiveCategoryCtrl.LiveCategory.LOOKS);
            if (VideoConsultationUtility.isDebugLogEnabled()) {
                Log.debug("YMK183912-0009", "onMessageReceived end");
            }
        }

        public void onTryLookAck(final TryLookMessage message) {

        }
    };

    /**
     * Handles a remote try-SKU request. Its ack callback does nothing.
     */
    private final MessageHelper.MessageListener<TrySkuMessage> trySkuListener = new MessageHelper.MessageListener() {

        @Override
        public void onAck(final BaseMessage message) {
            this.onTrySkuAck((TrySkuMessage) message);
        }

        @Override
        public void onMessage(final BaseMessage message) {
            this.onTrySku((TrySkuMessage) message);
        }

        public void onTrySku(final TrySkuMessage m) {
            if (VideoConsultationUtility.isDebugLogEnabled()) {
                Log.debug("YMK183912-0009", "onMessageReceived try sku start");
            }
            // An empty makeup list is rejected with its own error ack, and nothing is applied.
            if (CollectionUtils.isEmpty((Collection) m.info.makeups)) {
                VideoConsultationUtility.VideoConsultationLogger.error("CameraCtrl", "mTrySkuMessageListener makeups is empty");
                CameraCtrl.this.onSendAck(MessageHelper.Error.TRY_SKU_MAKEUP_LIST_IS_EMPTY);
                return;
            }
            // Only the first makeup entry is used, even if the message lists several.
            final TrySkuMessage.SkuMakeup skuMakeup = m.info.makeups.get(0);
            CameraCtrl.this.setApplyFuture(VideoConsultationUtility.getInstance().applySku(skuMakeup.skuItemGuid));
            final Intent i = CameraCtrl.this.activity.getIntent();
            i.putExtra("SkuType", skuMakeup.type);
            i.putExtra("SkuGuid", skuMakeup.skuGuid);
            // With neither an item nor a pattern GUID the intent marks APPLY_NONE and drops the
            // old GUIDs. Otherwise the item, pattern and sub palette are written for the panel to
            // read.
            if (TextUtils.isEmpty(skuMakeup.skuItemGuid) && TextUtils.isEmpty(skuMakeup.patternGuid)) {
                i.putExtra("APPLY_NONE", true);
                i.removeExtra("SkuItemGuid");
                i.removeExtra("PatternGuid");
            }
            else {
                i.putExtra("APPLY_NONE", false);
                i.putExtra("SkuItemGuid", skuMakeup.skuItemGuid);
                i.putExtra("PatternGuid", skuMakeup.patternGuid);
                i.putExtra("subPalette", skuMakeup.subPalette);
            }
            // onNewIntent turns SkuType into a beauty mode and opens or reloads the matching
            // panel, then the category bar selects the type's category.
            CameraCtrl.this.onNewIntent();
            if (VideoConsultationUtility.isDebugLogEnabled()) {
                Log.debug("YMK183912-0009", "after onNewIntent");
            }

            CameraCtrl.this.consultationUi.updateBottomContainerVisibility();

            CameraCtrl.this.categoryCtrl.select(LiveCategoryCtrl.LiveCategory.fromType(skuMakeup.type));
            if (VideoConsultationUtility.isDebugLogEnabled()) {
                Log.debug("YMK183912-0009", "onMessageReceived try sku end");
            }
        }

        public void onTrySkuAck(final TrySkuMessage message) {

        }
    };

    /**
     * Handles a remote try-skin-care request. Its ack callback does nothing.
     */
    private final MessageHelper.MessageListener<TrySkinCareMessage> trySkinCareListener = new MessageHelper.MessageListener() {

        @Override
        public void onAck(final BaseMessage message) {
            this.onTrySkinCareAck((TrySkinCareMessage) message);
        }

        @Override
        public void onMessage(final BaseMessage message) {
            this.onTrySkinCare((TrySkinCareMessage) message);
        }

        public void onTrySkinCare(final TrySkinCareMessage m) {
            if (VideoConsultationUtility.isDebugLogEnabled()) {
                Log.debug("YMK183912-0009", "onMessageReceived try skin care start");
            }
            // An empty product id is rejected before the lookup, using the same error code as a
            // product that cannot be found.
            if (TextUtils.isEmpty(m.prodId)) {
                VideoConsultationUtility.VideoConsultationLogger.error("CameraCtrl", "mTrySkinCareMessageListener product id is empty");
                CameraCtrl.this.onSendAck(MessageHelper.Error.TRY_SKIN_CARE_PRODUCT_IS_EMPTY);
                return;
            }
            final QueryProductBySkuResponse skinCareProduct = VideoConsultationUtility.getInstance().getSkinCareProduct(m.prodId);
            // Called before the null check, which updateProductInfo tolerates, so the shopping
            // cart shows a product only when one was found.
            CameraCtrl.this.updateProductInfo(skinCareProduct);
            // A product that the lookup cannot find is reported back through the ack.
            if (skinCareProduct == null) {
                VideoConsultationUtility.VideoConsultationLogger.error("CameraCtrl", "mTrySkinCareMessageListener product not found");
                CameraCtrl.this.onSendAck(MessageHelper.Error.TRY_SKIN_CARE_PRODUCT_IS_EMPTY);
                return;
            }
            // The brand and product ids are stored before the SKINCARE panel opens. If SKINCARE is
            // already the current panel, initPanel reloads it.
            EffectManager.getInstance().setSkinCareProduct(skinCareProduct.brandId, skinCareProduct.productId);

            CameraCtrl.this.initPanel(LiveCategoryCtrl.LiveCategory.SKINCARE, null);

            CameraCtrl.this.categoryCtrl.select(LiveCategoryCtrl.LiveCategory.SKINCARE);
            if (VideoConsultationUtility.isDebugLogEnabled()) {
                Log.debug("YMK183912-0009", "onMessageReceived end");
            }
        }

        public void onTrySkinCareAck(final TrySkinCareMessage message) {

        }
    };
}
