/*
 * Runs a live makeup camera screen on the android.hardware.Camera API: it opens the camera, picks
 * and crops preview frames, feeds them to the makeup session and swaps makeup panels in a fragment
 * container. Lifecycle, surface and screen callbacks set three flags, and CameraWorker runs
 * startCamera and stopCamera on the preview executor, where a camera opens only when all three
 * flags hold. After opening, setupCameraParameters lays the view out on the main thread and
 * reveals the preview once a drawn frame and a layout pass, or a timeout, have both been seen.
 * Launch intents and camera broadcasts go through handleIntentSku, an Rx chain that loads a look,
 * applies it and any SKUs, then opens the matching panel through triggerPanel. Recent look and SKU
 * GUIDs and the last intent extras are written out in onStop.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyberlink.beautycircle.BcPreferences;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveLeftRightFlipFilter;
import com.cyberlink.clgpuimage.GPUImageFilterGroup;
import com.cyberlink.clgpuimage.FrameRenderer;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.Rotation;
import com.google.common.base.Function;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.FrameStats;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKMakeupStayTimeEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.LiveDemoConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.MakeupDownloader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.CameraPreferences;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.engine.MakeupEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuLoadResult;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.CloudBenchmarkUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ExclusiveModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ViewOptions;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.EventUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.shop.CloudLookManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.LaunchRecorder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.IntentExtraHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.SessionUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.GpuBenchmarkActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraBasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraPatternPalettePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.BasePanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.CameraEyeShadowPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.PanelLookFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationLookHowToUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupPanel;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FluentFuture2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.debug.DebugTimer;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.Toaster;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraEventListener;
import com.pf.makeupcam.camera.CameraSession;
import com.pf.makeupcam.camera.CameraFeedback;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.EmptyTemplate;
import com.pf.ymk.template.FunStickerTemplate;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.ObservableSource;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import w.InterceptableRelativeLayout;
import w.Resolution;
import w.dialogs.AlertDialog;
import w.dialogs.OnBackPressedListener;

import ycl.socket.msg.HostMessage;

/**
 * Most UI hooks inherited from BaseCameraCtrl are empty here. View and fragment changes run on the
 * main thread, while camera open, close and preview start run on CameraSession.PREVIEW_EXECUTOR
 * through CameraWorker, so fields shared between the two sides are atomic, volatile or guarded by
 * synchronized methods.
 */
public class LiveCameraCtrl extends BaseCameraCtrl {

    /**
     * Created once when the class loads, so every controller instance in a process shares the same
     * random value.
     */
    public static final UUID SESSION_ID = UUID.randomUUID();

    /**
     * Written through setCameraEnabled and read by startCamera on the preview executor, hence
     * volatile. When false, startCamera returns before touching the camera, and onCreate, onResume
     * and setupControls skip the camera receiver, intent handling and preview lock.
     */
    private volatile boolean isCameraEnabled = true;
    final FragmentActivity hostActivity;
    private final GPUImageCameraView cameraView;
    private final CameraWorker previewController;
    private final CameraSession cameraSession;
    private final LiveCategoryCtrl categoryCtrl;
    private final ActivityCameraHost unitController;
    private final CameraCtrl.BackActionListener cameraCallback;

    <V extends View> V findView(int resId) {
        // Unchecked cast: the type the caller expects is not checked here, so a view of another
        // class fails with ClassCastException where the result is assigned, and an id not in
        // rootView yields null.
        return (V) rootView.findViewById(resId);
    }

    //CameraMode
    private final int MODE_NONE      = 0;
    /**
     * Values for skuMode and lastSkuModeValue: handleIntentSku picks MODE_SKU when the intent has
     * a non-empty SKU GUID and MODE_LOOK otherwise, while MODE_NONE (the start value of
     * lastSkuModeValue) marks that no launch state has been remembered yet.
     */
    private final int MODE_LOOK      = 1;
    private final int MODE_SKU       = 2;

    /**
     * adjustPreviewLayout passes the scaled preview height as a padding bound in FLOATING_WINDOW
     * and the category bar's top in FULL_SCREEN; uiMode is initialised to FULL_SCREEN.
     */
    public enum UIMode {
        FULL_SCREEN,
        FLOATING_WINDOW
    }

    /**
     * The preview type sets getTargetFps (video types 20, photo 15) and the panel's photo mode;
     * RANDOM_MAKEUP counts as video and reuses the video hint string.
     */
    private enum PreviewType {
        PHOTO(R.string.camera_hint_photo_mode),
        VIDEO(R.string.camera_hint_video_mode),
        RANDOM_MAKEUP(R.string.camera_hint_video_mode);

        final int hintResId;

        PreviewType(int hintResId) {
            this.hintResId = hintResId;
        }

        public boolean isPhoto() {
            return this == PHOTO;
        }

        public boolean isVideo() {
            return this == VIDEO || this == RANDOM_MAKEUP;
        }
    }

    /**
     * Records the last state passed to setPanelStatus, so a repeated OPEN or CLOSE only fixes
     * visibility instead of replaying the slide animation; NONE clears that memory.
     */
    private enum PanelDisplayStatus {

        OPEN,
        CLOSE,
        NONE
    }


    /**
     * startCamera opens the camera only when all three flags are true. Lifecycle, surface and
     * screen callbacks write them on the main thread while startCamera reads them on the preview
     * executor, hence atomics.
     */
    private final AtomicBoolean isActive = new AtomicBoolean(false);
    private final AtomicBoolean isResumed = new AtomicBoolean(false);
    private final AtomicBoolean isSurfaceCreated = new AtomicBoolean(false);
    private int lastRotation = -1;
    private Camera camera;
    private int cameraId;
    /**
     * One-shot: when true, the next onResume clears it and returns before any camera or intent
     * work.
     */
    private boolean skipResume;
    /**
     * Set by the filter group built in setupFilters each time the GL output size changes; true
     * only for a positive width and height.
     */
    boolean hasValidOutputSize;
    /**
     * Set in onCreate from the launch intent and again by resetSku. handleIntentSku does nothing
     * while it is false, and PreviewFrameCallback uses the display aspect as its target ratio when
     * it or isDeepLinkIntent is true.
     */
    boolean isFromIntent;
    boolean liveCameraMode;
    boolean sponsoredMode;
    boolean isDeepLinkIntent;

    /**
     * Runs on the main looper with DebugInfoHandler as callback, so integer-coded messages update
     * debug text views, while plain posted runnables run normally.
     */
    private final Handler mainHandler;
    private final LocationHelper locationHelper;
    private Display display;
    private View cameraArea;

    private View rootView;
    private View categoryContainer;

    private CameraZoomView cameraZoomView;
    private View panelContainer;
    private TextView tryLookMessageView;
    private TextView tryLookNameView;
    private int panelContainerId;
    private CameraFeedback cameraSetup;
    private BroadcastReceiver screenReceiver;

    /**
     * Holds the display rotation read from ConsultationModeUnit in onResume; onRotationChanged
     * hands this field, not its argument, to the current panel.
     */
    private int consultationMode = 0;

    //default camera facing.
    private boolean isCameraFacingBack = PreferenceHelper.isCameraFacingBack();
    private boolean mirrorEnabled = PreferenceHelper.isMirrorEnabled();
    private boolean autoBenchmark = QuickLaunchPreferenceHelper.isLocationEnabled();

    /**
     * Created in initViews from cameraSetup and focusAreaView; receives the open camera in
     * updateCameraListener and null in stopCamera.
     */
    private CameraEventListener cameraUpdater;

    /**
     * previewLock holds the busy session acquired in setupControls and is closed when the first
     * preview frame is revealed and again in onDestroy; lookDownloadLock holds the options session
     * opened by showLookDialog and is closed by the download chain's doFinally.
     */
    private final BusySession.BusySessionHolder previewLock = new BusySession.BusySessionHolder();
    private final BusySession.BusySessionHolder lookDownloadLock = new BusySession.BusySessionHolder();
    /**
     * Set by chooseAndApplyPreviewSize; startCamera reads its preview size right afterwards for
     * the frame callback and layout, so it has no value before the first camera open.
     */
    private LiveMakeupBenchmark.Result benchmarkResult;
    /**
     * True for a 640x480 preview or a negative estimated fps; the frame-rate listener shows the
     * performance hint only while it is true.
     */
    private boolean useLowResPreview;
    private LiveCategoryCtrl.TabCategory currentTab = LiveCategoryCtrl.TabCategory.LOOKS;
    private LiveCategoryCtrl.LiveCategory currentCategory;
    private LiveMakeupPanel currentPanel;
    /**
     * Starts null, so the first OPEN request differs from it and plays the slide-in animation.
     */
    private PanelDisplayStatus panelStatus;
    private LiveCameraCtrl.UIMode uiMode = LiveCameraCtrl.UIMode.FULL_SCREEN;
    FocusAreaView focusAreaView;

    private boolean isAspectRatioValid;
    /**
     * Incremented before a look is applied in applyLook and decremented in that future's
     * onComplete; a drop below zero is logged with a stack trace.
     */
    private int applyingEffectCount;

    private ShoppingCartWidget shoppingCartWidget;
    private View shoppingCartView;
    private TextView shopCartCountView;

    /**
     * Collects up to five frame-rate samples from the render listener and sends their average once
     * through FrameStats; startCamera fills in size and facing on its stats builder, and
     * stopCamera stops it.
     */
    private final FpsAverager fpsAverager = new FpsAverager(5);

    //======================= For Quick Launcher =====================

    private List<String> recentSkuGuids;
    /**
     * Loaded in onCreate by loadSkuPrefs and written back in onStop by savePrefs. recentSkuGuids
     * gains look GUIDs in addRecentLookGuid and skuGuids gains SKU keys in applySkuList, each only
     * when not already present.
     */
    private List<String> skuGuids;

    private final String tag = "LiveCameraCtrl";

    private int skuMode;

    /**
     * The SKU and pattern GUIDs of the last remembered launch; showSwitchToast compares the
     * current ones against them to pick a message.
     */
    private String lastSkuGuid;
    private String lastPatternGuid;

    /**
     * Extras of the intent handled last. triggerPanel copies them into a new activity intent,
     * enterPanelFromIntent uses them to select a panel, and saveBcPrefs stores them in onStop.
     */
    private String skuGuid;
    private String patternGuid;
    private String skuType;
    private String skuItemGuid;
    private String skuSubPalette;
    private String lookGuid;
    private String lookDownloadUrl;
    private String historySkuInfo;

    private BroadcastReceiver cameraActionReceiver;

    /**
     * Starts already disposed so handleIntentSku can dispose it unconditionally before starting a
     * new load chain.
     */
    private io.reactivex.disposables.Disposable loadDisposable = io.reactivex.disposables.Disposables.disposed();

    /**
     * Emitted as the SKU result when the intent names no SKUs; applySkuList and applyUsedSkus
     * treat it as nothing to do.
     */
    private final List<SkuLoadResult<String>> emptySkuList = new ArrayList<>();
    /**
     * Mode of the last remembered launch, MODE_NONE until rememberLaunchState runs; it decides
     * whether switch toasts appear.
     */
    private int lastSkuModeValue = 0;
    /**
     * Set when handleIntentSku runs so onResume does not reapply the same intent on every resume;
     * resetSku clears it.
     */
    private AtomicBoolean hasHandledIntentFlag = new AtomicBoolean(false);
    /**
     * Index i pairs with the value at index i in saveBcPrefs, so both arrays must keep the same
     * order and length.
     */
    private final String[] prefKeys = new String[] {
            "PREF_SKU_GUID",
            "PREF_SKU_PATTERN_GUID",
            "PREF_SKU_TYPE",
            "PREF_SKU_ITEM_GUID",
            "PREF_HISTORY_SKU_INFO",
            "PREF_LOOK_GUID",
            "PREF_LOOK_DOWNLOAD_URL"
    };

    /**
     * Returning true consumes every touch on the category container, so touches on it are not
     * passed on to the view behind it.
     */
    private final View.OnTouchListener consumeTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return true;
        }
    };

    /**
     * Holds the throttled fps subscription created in frameRateListener's initializer so onDestroy
     * can dispose it.
     */
    private io.reactivex.disposables.Disposable fpsThrottleDisposable;

    /**
     * Called by the renderer for each measured frame rate once the first preview frame has
     * installed it. Every sample goes to fpsAverager; display of the value and the performance
     * hint are separate optional paths.
     */
    private final FrameRenderer.RenderFrameRateListener frameRateListener = new FrameRenderer.RenderFrameRateListener() {
        // Fixed when the listener is created: fps text is pushed only in debug-info or demo fps
        // builds.
        private final boolean showFps = TestConfigHelper.getInstance().isDebugInfoEnabled() || LiveDemoConfigHelper.getInstance().isShowFps();
        private final PublishSubject<Float> fpsSubject = PublishSubject.create();
        private final io.reactivex.disposables.Disposable fpsDisposable;

        {
            // throttleLast(500 ms) keeps only the last fps in each half-second window, so postFps
            // sends at most about two messages a second to the main handler.
            fpsDisposable = fpsThrottleDisposable = fpsSubject.throttleLast(500L, TimeUnit.MILLISECONDS).subscribe((io.reactivex.functions.Consumer<Float>) fps -> onThrottledFps(fps), RxSchedulers.ERROR_CONSUMER);
        }

        private void onThrottledFps(Float fps) throws Exception {
            postFps(fps.floatValue());
        }

        @Override
        public void onFrameRate(float fps) {
            // Samples enter the subject only when display is on; the averager still receives every
            // sample.
            if (showFps) {
                fpsSubject.onNext(fps);
            }
            fpsAverager.addSample(fps);
            // Shows the hint once per process: the static flag is cleared before posting so frames
            // arriving before the dialog opens do not post it again. Example: 8 fps on a 640x480
            // preview qualifies, 8 fps on a larger preview with a non-negative estimate does not.
            if (fps < 10.0F && useLowResPreview && !hasShownPerformanceHint && FIRST_TIME_BENCHMARK) {
                FIRST_TIME_BENCHMARK = false;
                Globals.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showPerformanceHint(true);
                    }
                });
            }
        }
    };

    /**
     * frameSubject emits from the GL draw of frames after the first; layoutSubject emits after the
     * preview's next layout change. subscribeFirstFrame combines them to decide when the preview
     * becomes visible.
     */
    private final PublishSubject<Object> frameSubject = PublishSubject.create();
    private final PublishSubject<Object> layoutSubject = PublishSubject.create();
    /**
     * Starts disposed; replaced by subscribeFirstFrame and disposed in onPause so a pending reveal
     * does not fire after pausing.
     */
    private io.reactivex.disposables.Disposable previewDisposable = io.reactivex.disposables.Disposables.disposed();
    private PreviewType previewType = PreviewType.PHOTO;

    /**
     * Static, so once the hint dialog is shown no controller in the process shows it again; the
     * stored preference handles later processes.
     */
    private static volatile boolean hasShownPerformanceHint;
    private static boolean FIRST_TIME_BENCHMARK = true;
    /**
     * Static, so a zoom level set by setZoom survives controller instances in the same process; -1
     * means none saved yet.
     */
    private static int savedZoomLevel = -1;

    /**
     * Sentinel look whose GUID "empty" matches the string createDownloadTask emits when the intent
     * names no look; loadLook returns it without loading and applyLookResult clears edit data for
     * it.
     */
    private final static YMKPrimitiveData.LookPrimitive emptyLook = new YMKPrimitiveData.LookPrimitive("empty", "", "", 1f, new EmptyTemplate(), new EmptyTemplate(), YMKPrimitiveData.SourceType.DEFAULT, false);

    /**
     * Returning false leaves every key-up event to default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Order matters: rootView is assigned before mainHandler is built because DebugInfoHandler
     * finds its text views through findView in its field initializers, and categoryContainer is
     * found before LiveCategoryCtrl receives it.
     */
    public LiveCameraCtrl(FragmentActivity hostActivity, ActivityCameraHost unitController, View rootView, GPUImageCameraView cameraView, CameraCtrl.BackActionListener cameraCallback) {

        this.hostActivity = hostActivity;
        this.unitController = unitController;
        this.rootView = rootView;
        this.cameraView  = cameraView;
        this.cameraCallback = cameraCallback;

        panelContainerId = R.id.cameraPanelContainer;
        mainHandler = new Handler(Looper.getMainLooper(), new DebugInfoHandler());
        LiveMakeupCtrl.TestPreviewConfig defaultPreviewConfig = null;
        locationHelper = new LocationHelper(hostActivity, null);
        categoryContainer = findView(R.id.liveCameraCategoryContainer);
        categoryCtrl = new LiveCategoryCtrl(categoryContainer, this, hostActivity);
        previewController = new CameraWorker(this);

        // The session subclass wraps each apply with ApplyEffectCallback and replaces the apply
        // task with one that only calls prepare() on the input and returns it.
        cameraSession = new CameraSession(
                cameraView,
                MakeupEngine.getInstance(),
                GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {

            @Override
            public ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyEffect(Class<?> source, ApplyEffectCtrl.ApplyEffectInput input) {
                // Tags each apply with its source class so the callback can refresh the eye shadow
                // palette when a panel caused the apply.
                return FutureUtils.addCallback(super.applyEffect(source, input), new ApplyEffectCallback(source));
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

        cameraSession.getLiveMakeupCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugInfoEnabled());

        // A camera API set in test config (anything but -1) wins; otherwise consultation mode
        // forces API 0, and without either the live makeup control keeps its own default.
        if (TestConfigHelper.getInstance().getCameraApi() != -1) {
            cameraSession.getLiveMakeupCtrl().setCameraApi(TestConfigHelper.getInstance().getCameraApi());
        } else if (ConsultationModeUnit.isConsultationMode()) {
            cameraSession.getLiveMakeupCtrl().setCameraApi(0);
        }

        TestConfigHelper.TestPreviewInfo testPreviewInfo = TestConfigHelper.getInstance().getTestPreviewInfo();
        // Test config supplies the preview config when present; otherwise the null default is
        // passed.
        cameraSession.getLiveMakeupCtrl().setTestPreviewConfig(testPreviewInfo != null ? testPreviewInfo.toPreviewConfig() : defaultPreviewConfig);
    }

    /**
     * Sends the back stay-time event even when no back listener was given; only the finish call is
     * skipped.
     */
    private void goBack() {
        new YMKMakeupStayTimeEvent(YMKMakeupStayTimeEvent.Button.BACK).send();
        if (cameraCallback != null) {
            cameraCallback.goBackAndFinish();
        }
    }

    /**
     * Order matters here: the display is needed later for orientation and aspect; cameraSetup must
     * exist before initViews builds cameraUpdater from it; initViews finds the shopping cart views
     * that setupViews wraps; the filter group is set before the event listener and detection flags
     * are handed to the live makeup control.
     */
    @Override
    public void onCreate() {

        Log.error(tag, "Create");
        display = hostActivity.getWindowManager().getDefaultDisplay();

        SessionUtils.init();
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isFromQuickLaunch()){
            LaunchRecorder.getInstance().record();
        }

        // Must precede initViews, which passes cameraSetup into the CameraEventListener it
        // creates.
        cameraSetup = new CameraFeedback(hostActivity);
        Intent intent = hostActivity.getIntent();
        isDeepLinkIntent = CameraCtrl.isDeepLinkIntent(intent);
        isFromIntent = CameraCtrl.isLaunchedFromIntent(intent);
        initViews();
        setupViews();
        registerScreenReceiver();
        restoreQuickLaunch();
        CameraUtils.initialize(hostActivity);
        Log.debug(tag, "setIntentFromCamera to false");
        StatusManager.getInstance().setIntentFromCamera(false);
        StatusManager.getInstance().setFromLauncher(false);
        // Starts the screen with no effect infos and cleared edit data, so effects from an earlier
        // session are not reapplied.
        StatusManager.getInstance().setEffectInfos((Collection) Collections.emptyList());
        EditDataHolder.clearAll();
        setupFilters();
        initPanelBeautyModes();
        getCameraSession().getLiveMakeupCtrl().setCameraEventListener(cameraUpdater);
        getCameraSession().getLiveMakeupCtrl().setDetectionFlags(false, false, false, false);

        setupControls();
        if (isCameraEnabledFlag()) {
            registerCameraReceiver();
        }
        // Runs last, so the recent-GUID lists exist before onResume can run handleIntentSku and
        // add to them.
        loadSkuPrefs();
        // The container stays hidden until a panel is shown through an intent or a new-intent
        // request.
        panelContainer.setVisibility(View.GONE);
    }

    /**
     * Finds the views, wires category bar callbacks to the tab and panel handlers, then opens and
     * highlights the category the launch intent selects from its SkuType, SkuGuid and subType
     * extras.
     */
    private void initViews() {
        cameraArea = findView(R.id.CameraArea);
        focusAreaView = findView(R.id.focusAreaView);
        cameraZoomView = findView(R.id.cameraZoomView);
        shoppingCartView = findView(R.id.shoppingCartContainer);
        shopCartCountView  = (TextView) findView(R.id.shopCartCount);
        categoryCtrl.setListener(new LiveCategoryCtrl.CategoryListener() {

            @Override
            public void onTabSelected(LiveCategoryCtrl.TabCategory category) {
                LiveCameraCtrl.this.onTabSelected(category);
            }

            @Override
            public void onCategorySelected(LiveCategoryCtrl.LiveCategory category) {
                LiveCameraCtrl.this.showLookPanel(category, null);
            }
        });
        panelContainer = findView(R.id.cameraPanelContainer);
        cameraUpdater = new CameraEventListener(cameraSetup, focusAreaView);
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        String skuGuid = "";
        Bundle bundle = hostActivity.getIntent().getExtras();
        // Without extras the mode stays UNDEFINED and the SKU GUID empty, leaving the category
        // choice to LiveCategory.fromIntent.
        if (bundle != null) {
            String skuType = bundle.getString("SkuType", "");
            skuGuid = bundle.getString("SkuGuid", "");
            beautyMode = BeautyMode.valueOfDeepLinkType(skuType);
        }
        // Clears any look GUID held by the cloud look and consultation helpers before the first
        // panel opens.
        CloudLookManager.setLookGuid("");
        ConsultationLookHowToUnit.setSelectedLookGuid("");
        // The same category is computed twice: showLookPanel opens its panel and selectCategory
        // marks it in the bar.
        showLookPanel(LiveCategoryCtrl.LiveCategory.fromIntent(beautyMode, hostActivity.getIntent(), IntentExtraHelper.getString(hostActivity, "subType", ""), skuGuid), null);
        categoryCtrl.selectCategory(LiveCategoryCtrl.LiveCategory.fromIntent(beautyMode, hostActivity.getIntent(), IntentExtraHelper.getString(hostActivity, "subType", ""), skuGuid));

        if (TestConfigHelper.getInstance().isDebugInfoEnabled()) {
            findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the "default_original_looks" look together with the original-image input as one
     * combined apply.
     */
    public void applyDefaultLook() {
        // blockingFirst waits on the calling thread for the first loaded primitive; if the source
        // completes empty, a bare primitive with the same GUID is used instead.
        YMKPrimitiveData.LookPrimitive defaultLookPrimitive = PanelDataCenter.loadLookPrimitive("default_original_looks").blockingFirst(new YMKPrimitiveData.LookPrimitive("default_original_looks"));
        FutureUtils.addCallback(BasePanel.createLookInput(getCameraSession().getApplyEffectCtrl(), defaultLookPrimitive), new FutureCallback2() {

            @Override
            public void onSuccess(Object result) {
                applyWithOriginal((ApplyEffectCtrl.ApplyEffectInput) result);
            }

            public void applyWithOriginal(final ApplyEffectCtrl.ApplyEffectInput lookInput) {
                ApplyEffectCtrl.ApplyEffectInput effectInput = PanelLookFactory.createOriginalInput(getCameraSession().getLiveMakeupCtrl().getLiveFilter());
                // Both inputs go in one list so they apply as a single step, and getLook reports
                // the look part rather than the original input.
                cameraSession.apply(new ApplyEffectCtrl.ApplyEffectInput(Arrays.asList(effectInput, lookInput)) {

                    @Override
                    public YMKPrimitiveData.LookPrimitive getLook() {
                        return lookInput.getLook();
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });

    }

    /**
     * Sends an analytics event for the effects, looks and makeup tabs, opens the tab's panel, then
     * records the tab. The event is sent before currentTab changes, so it carries the previous
     * tab.
     */
    private void onTabSelected(LiveCategoryCtrl.TabCategory category) {
        switch (category) {
            case EFFECTS:
                new YMKLiveCamEvent(YMKLiveCamEvent.Operation.EFFECT, getMode(), getTabCategory()).send();
                showLookPanel(LiveCategoryCtrl.LiveCategory.EFFECTS, null);
                break;
            case LOOKS:
                new YMKLiveCamEvent(YMKLiveCamEvent.Operation.LOOKS, getMode(), getTabCategory()).send();
                showLookPanel(LiveCategoryCtrl.LiveCategory.LOOKS, null);
                break;
            case MAKEUP:
                // Only logged; the makeup tab still opens when the previous tab was NONE.
                if (LiveCategoryCtrl.TabCategory.NONE == getTabCategory()) {
                    Log.warn(tag, "getTabCategory() is NONE", new IllegalStateException());
                }
                new YMKLiveCamEvent(YMKLiveCamEvent.Operation.MAKEUP, getMode(), getTabCategory()).send();
                // Opens the makeup tab's category, then forces the panel open and asks for overlay
                // and controls to hide; those two hooks are empty in this class.
                onCategorySelected(categoryCtrl.getMakeupCategory());
                panelStatus = PanelDisplayStatus.OPEN;
                setPanelStatus(panelStatus);
                setOverlayVisible(false);
                setControlsVisible(false);
                break;
            case HAIR:
                showLookPanel(LiveCategoryCtrl.LiveCategory.HAIR, null);
                break;
            case PREMIUM:
                showLookPanel(LiveCategoryCtrl.LiveCategory.PREMIUM_LOOKS, null);
                break;
            case FAVORITE_LOOKS:
                showLookPanel(LiveCategoryCtrl.LiveCategory.FAVORITE_LOOKS, null);
                break;
            default:
                break;
        }
        // Recorded after the branch so showLookPanel's same-tab check compared against the
        // previous tab.
        currentTab = category;
    }

    /**
     * Fetches the category's panel from categoryCtrl, passes the new extras, arms the close
     * runnable on camera panels, raises the category overlay when required, swaps the fragment and
     * marks the panel open.
     */
    private void showLookPanel(LiveCategoryCtrl.LiveCategory category, Bundle bundle) {
        // Reselecting the current tab and category only passes the new extras. currentPanel must
        // be non-null on this path. The makeup menu (NONE) is entered again: a panel's close
        // (resetToMakeupTab) leaves NONE as the category while the closed panel is still current.
        if (category != LiveCategoryCtrl.LiveCategory.NONE && category.getTabCategory() == currentTab && category == currentCategory) {
            currentPanel.setExtras(bundle);
            return;
        }

        // currentCategory is updated before getPanel and showCategoryOverlay, which both read it.
        currentCategory = category;
        LiveMakeupPanel panel = categoryCtrl.getPanel(currentCategory, false);
        panel.setExtras(bundle);
        // The runnable runs when the panel closes: it drops the overlay and returns to the makeup
        // tab. onNewIntent, enterPanelFromIntent and showPanelOrTryLook set other runnables before
        // they dismiss a panel.
        if (panel instanceof CameraBasePanel) {
            ((CameraBasePanel) panel).setOnEnterRunnable(new Runnable() {

                @Override
                public void run() {
                    LiveCameraCtrl.this.hideCategoryOverlay();
                    LiveCameraCtrl.this.resetToMakeupTab();
                }
            });
        }
        // Overlay is raised before enterPanel, which may return early when the panel is already
        // current or permissions fail.
        showCategoryOverlay();
        enterPanel(panel);
        panelStatus = PanelDisplayStatus.OPEN;
        setPanelStatus(panelStatus);

        // Invalidate the panel container again after the eye shadow panel has been shown.
        if (currentCategory == LiveCategoryCtrl.LiveCategory.EYE_SHADOW) {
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
     * NONE only clears the memory. A repeated state sets visibility directly (OPEN is left alone
     * in demo mode). A new state sets panelStatus, loads the slide-in or slide-out animator and
     * runs it on the attached panel view.
     */
    private void setPanelStatus(PanelDisplayStatus status) {
        if (status == PanelDisplayStatus.NONE)  {
            panelStatus = PanelDisplayStatus.NONE;
            return;
        }

        // Example: two OPEN requests in a row; the second makes the panel visible without
        // replaying the animation.
        if (panelStatus == status) {
            if (status == PanelDisplayStatus.OPEN) {
                if (!LiveDemoConfigHelper.getInstance().isDemoMode()) {
                    setPanelVisible(true);
                }
            } else {
                setPanelVisible(false);
            }
            return;
        }

        // Each call inflates a new animator, so listeners never pile up on a shared instance; each
        // listener also removes itself when its animation ends.
        Animator animator;
        switch (status) {
            case OPEN:
                AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator aniamtor) {
                        aniamtor.removeListener(this);
                        panelContainer.requestLayout();
                    }
                };
                // Visibility is set before the slide-in starts so the animation is seen; for
                // CLOSE, visibility drops only after the slide-out ends.
                setPanelVisible(true);
                panelStatus = PanelDisplayStatus.OPEN;
                animator = AnimatorInflater.loadAnimator(hostActivity, R.animator.panel_slide_fade_in_top);
                animator.addListener(listener);
                break;

            default:
                listener = new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator aniamtor) {
                        aniamtor.removeListener(this);
                        panelContainer.requestLayout();
                        setPanelVisible(false);
                    }
                };
                panelStatus = PanelDisplayStatus.CLOSE;
                animator = AnimatorInflater.loadAnimator(hostActivity, R.animator.panel_slide_fade_out_bottom);
                animator.addListener(listener);
                break;
        }

        // When the fragment is not attached yet, for example right after enterPanel posted its
        // transaction, the animation is skipped but panelStatus has already changed.
        View panelView = getCurrentPanelView();
        if (panelView != null) {
            animator.setTarget(panelView);
            animator.start();
        }
    }


    /**
     * Looks the panel up in the fragment manager, not currentPanel, so while a replace transaction
     * is pending it returns the old panel's view or null.
     */
    private View getCurrentPanelView() {
        LiveMakeupPanel currentPanel = (LiveMakeupPanel) hostActivity.getSupportFragmentManager().findFragmentById(panelContainerId);
        View panelView = null;
        if (currentPanel != null) {
            panelView = currentPanel.getPanelView();
        }

        return panelView;
    }

    /**
     * Does nothing when no panel fragment is attached, which leaves the container's visibility
     * unchanged too.
     */
    private void setPanelVisible(boolean visible) {
        View panelView = getCurrentPanelView();
        if (panelView != null) {
            panelView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            panelContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }


    /**
     * Returns when permissions are missing or the panel is already current. Otherwise it records
     * the panel at once and, through unitController.runIfAlive, updates the panel's photo mode and
     * posts the fragment replace to the UI thread.
     */
    private void enterPanel(final LiveMakeupPanel nextPanel) {
        if (!PermissionChecker.forActivity(hostActivity).pass() || currentPanel == nextPanel) {
            return;
        }

        // currentPanel changes before the transaction commits, so code that runs in between sees
        // the new panel while getCurrentPanelView still returns the old one.
        currentPanel = nextPanel;
        YMKTryoutEvent.setFlags(false, false);
        final Runnable doShow = new Runnable() {

            @Override
            public void run() {
                LiveCameraCtrl.this.updatePanelPreviewType();
                Globals.postToUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Checked again on the UI thread because permissions or the panel's
                        // attached state may change between posting and running; isAdded keeps one
                        // panel from being added twice.
                        if (PermissionChecker.forActivity(hostActivity).pass() && !nextPanel.isAdded()) {
                            FragmentTransaction transaction = hostActivity.getSupportFragmentManager().beginTransaction();
                            transaction.replace(panelContainerId, nextPanel);
                            transaction.setCustomAnimations(0, 0, 0, 0);
                            transaction.setTransition(0);
                            // To prevent IllegalStateException occasionally
                            transaction.commitAllowingStateLoss();
                        }
                    }
                });
            }
        };
        unitController.runIfAlive(doShow);
    }

    /**
     * The labeled block is an early exit: only camera panels receive the photo mode, from
     * previewType.isPhoto().
     */
    private void updatePanelPreviewType() {
        done:
        {
            if (!(currentPanel instanceof CameraBasePanel)) {
                break done;
            }
            CameraBasePanel cameraSkuPanel = (CameraBasePanel) currentPanel;
            cameraSkuPanel.setPhotoMode(previewType.isPhoto());
        }
    }

    /**
     * Raises the overlay only for categories needsCategoryOverlay accepts; nothing here lowers it,
     * which happens in hideCategoryOverlay from the close runnables.
     */
    private void showCategoryOverlay() {
        if (needsCategoryOverlay(currentCategory)) {
            setCategoryIntercepted(true);
        }
    }

    private void hideCategoryOverlay() {
        setCategoryIntercepted(false);
    }

    /**
     * Only views that are InterceptableRelativeLayout among those CameraButtonsHelper collects
     * from rootView and categoryContainer get the flag; others are skipped.
     */
    private void setCategoryIntercepted(boolean overlay) {
        CameraButtonsHelper.ViewAction setter = new CameraButtonsHelper.ViewAction() {

            @Override
            public void set(View view) {
                if (view instanceof InterceptableRelativeLayout) {
                    ((InterceptableRelativeLayout) view).setIntercepted(overlay);
                }
            }
        };
        CameraButtonsHelper.of(rootView, categoryContainer)
                           .apply(setter);
    }

    /**
     * Quick-launch sessions never use the overlay; otherwise effects and looks go without it and
     * every other category gets it.
     */
    private static boolean needsCategoryOverlay(LiveCategoryCtrl.LiveCategory category) {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isFromQuickLaunch()) {
            return false;
        }
        switch (category) {
        case EFFECTS:
        case LOOKS:
            return false;

        default:
            return true;
        }
    }

    private void resetToMakeupTab() {
        // The closed panel's category is cleared to NONE, then the MAKEUP branch shows the makeup
        // tab's category: its menu (NONE, which showLookPanel always enters), or in a flat strip of
        // categories the selected one, which the cleared category keeps from the same-category
        // shortcut.
        currentCategory = LiveCategoryCtrl.LiveCategory.NONE;
        onTabSelected(LiveCategoryCtrl.TabCategory.MAKEUP);
    }




    /**
     * Hands onStartTask to EventUnit.loadEvent together with the launch intent as the task to run
     * for it.
     */
    @Override
    public void onStart() {
        Log.error(tag, "Start");

        EventUnit.loadEvent(hostActivity.getIntent(), onStartTask);
    }

    /**
     * Run on AsyncTask.THREAD_POOL_EXECUTOR at the end of each successful startCamera, then reset
     * to a no-op, so a task placed here runs at most once.
     */
    private Runnable pendingStartTask = Runnables.doNothing();
    private final Runnable onStartTask = new Runnable() {

        @Override
        public void run() {
            // Skipped without permissions; otherwise a camera panel opens its SKU unit when the
            // auto-open preference is on.
            if (!PermissionChecker.forActivity(hostActivity).pass()) {
                return;
            }
            if (currentPanel instanceof CameraBasePanel && CameraPreferences.getInstance().isAutoOpenEnabled()) {
                ((CameraBasePanel) currentPanel).openSkuUnit();
            }
        }
    };

    /**
     * Replaces both lists with the stored ones; loading again would drop GUIDs added since the
     * last savePrefs.
     */
    private void loadSkuPrefs() {
        recentSkuGuids = QuickLaunchPreferenceHelper.getRecentLookGuids();
        skuGuids = QuickLaunchPreferenceHelper.getRecentSkuGuids();

    }

    /**
     * Sets the active and resumed flags, resumes the live control, starts the camera when the
     * surface already exists, reapplies rotation, handles the launch intent once and sets the
     * try-look label for look launches.
     */
    @Override
    public void onResume() {
        Log.error(tag, "Resume");

        // A one-shot skip returns before the flags are set, so the camera does not start on that
        // resume.
        if (skipResume) {
            skipResume = false;
            return;
        }

        LiveMakeupCtrl.setAutoFocusMoving(false);
        isActive.set(true);
        isResumed.set(true);

        getCameraSession().getLiveMakeupCtrl().resume();
        // With the surface ready the camera starts now. Otherwise the preview is hidden and the
        // view's visibility toggled; the camera then starts from surfaceCreated, which needs
        // isActive and isResumed, both set above.
        if (isSurfaceCreated.get()) {
            previewController.start();
        } else {
            setPreviewVisible(false);
            cameraView.setVisibility(View.INVISIBLE);
            cameraView.setVisibility(View.VISIBLE);
        }

        // Location is turned on only when the quick-launch location preference was on at creation
        // or restore.
        if (autoBenchmark) {
            locationHelper.setEnabled(true);
        }

        consultationMode = ConsultationModeUnit.getInstance().getDisplayRotation();
        onRotationChanged(consultationMode);

        // The flag keeps a resume from reapplying an intent already handled; a new SKU arrives
        // through the camera broadcast or resetSku.
        if (!hasHandledIntentFlag.get() && isCameraEnabledFlag()) {
            handleIntentSku(hostActivity.getIntent());
        }

        // Label shows only for a look launch from an intent; startCamera repeats this call since
        // stopCamera hides it.
        setTryLookVisibility(isFromIntent && skuMode == MODE_LOOK ? View.VISIBLE : View.GONE);
    }

    /**
     * Queues stopCamera first, then clears all three flags so a startCamera still waiting on the
     * preview executor finds its preconditions unmet and returns.
     */
    @Override
    public void onPause() {
        Log.error(tag, "Pause");

        locationHelper.setEnabled(false);
        previewController.stop();
        isActive.set(false);
        isResumed.set(false);
        isSurfaceCreated.set(false);

        // Drops the zoom view's camera reference at once; stopCamera, which runs later on the
        // executor, clears it again.
        cameraZoomView.setCamera(null);
        setPreviewVisible(false);
        getCameraSession().getLiveMakeupCtrl().pause();
        // Pausing the live control and clearing queued frames stops processing before the camera
        // closes.
        getCameraSession().getLiveMakeupCtrl().clearFrames();

        // Cancels a pending first-frame reveal so it cannot show the preview or release the lock
        // after pausing.
        previewDisposable.dispose();
    }

    /**
     * Reads SKU and look extras, builds the list of SKUs to load and starts the load chain,
     * replacing any earlier chain. Called from onResume, the camera broadcast receiver and
     * applySponsoredSku.
     */
    void handleIntentSku(Intent intent) {
        if (!isFromIntent) {
            return;
        }
        // Marked before loading starts, so a resume during the download does not start a second
        // chain.
        hasHandledIntentFlag.set(true);

        loadDisposable.dispose();
        skuGuid = intent.getStringExtra("extra_sku_guid");
        patternGuid = intent.getStringExtra("extra_sku_pattern_guid");
        skuType = intent.getStringExtra("extra_sku_type");
        skuItemGuid = intent.getStringExtra("extra_sku_item_guid");
        // Example: extra_sku_guid "X" gives MODE_SKU; a missing or empty value gives MODE_LOOK
        // even without a look GUID.
        skuMode = !TextUtils.isEmpty(skuGuid) ? MODE_SKU : MODE_LOOK;
        skuSubPalette = intent.getStringExtra("extra_sku_sub_palette");

        // History SKUs come first, then the intent's SKU unless already listed. Example: history
        // A, B with SKU B gives [A, B]; with SKU C gives [A, B, C].
        final ArrayList<String> skuList = new ArrayList<>();
        historySkuInfo = intent.getStringExtra("extra_history_sku_list");
        final HostMessage.Info historySkuInfoObj = historySkuInfo != null ? Model.fromJson(HostMessage.Info.class, historySkuInfo) : null;
        if (historySkuInfoObj != null && historySkuInfoObj.makeups != null) {
            for (HostMessage.Makeup makeup : historySkuInfoObj.makeups) {
                skuList.add(makeup.skuGuid);
            }
        }
        if (skuGuid != null && !skuList.contains(skuGuid)) {
            skuList.add(skuGuid);
        }
        // Threading order: the dialog is shown and the download lock closed on the main thread,
        // the look is loaded on the io scheduler, and look and SKU application happen on the main
        // thread. Success or error both end in triggerPanel, so the panel opens even if loading
        // fails.
        loadDisposable = createDownloadTask(intent)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe((io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>) disposable -> showLookDialogOnStart(disposable))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(lookDownloadLock::close)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<String, SingleSource>) lookGuid -> loadLook(lookGuid)))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<YMKPrimitiveData.LookPrimitive, SingleSource>) look -> applyLookResult(skuList, look)))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, SingleSource>) skuInfo -> applySkuResult(historySkuInfoObj, skuInfo)))
                .subscribe((io.reactivex.functions.Consumer<List>) result -> onSkuLoaded(result),
                        (io.reactivex.functions.Consumer<Throwable>) throwable -> onSkuLoadError(throwable));
    }

    /**
     * Opens the blocking look dialog when the chain is subscribed; the disposable argument is not
     * read.
     */
    private void showLookDialogOnStart(io.reactivex.disposables.Disposable downloadDisposable) throws Exception {
        showLookDialog();
    }

    /**
     * The "empty" sentinel maps to emptyLook without loading; any other GUID loads its primitive,
     * and firstOrError fails the chain when none is found.
     */
    private static SingleSource loadLook(String lookGuid) throws Exception {
        return !"empty".equals(lookGuid) ?
                PanelDataCenter.loadLookPrimitive(lookGuid).firstOrError() :
                Single.just(emptyLook);
    }

    /**
     * Applies a real look (showing its name in look mode), records it as recent and remembers
     * look-mode launch state; the sentinel instead clears edit data and hides the label. Then it
     * emits the loaded SKUs, or the empty list when none are named.
     */
    private SingleSource applyLookResult(ArrayList<String> skuList, YMKPrimitiveData.LookPrimitive item) throws Exception {
        if (!"empty".equals(item.getGuid())) {
            addRecentLookGuid(item.getGuid());
            applyLookPanel(item, skuMode == MODE_LOOK);
            if (skuMode == MODE_LOOK) {
                // The product-to-look toast appears only when the previous remembered launch was a
                // SKU launch.
                if (lastSkuModeValue == MODE_SKU) {
                    Toaster.show(
                            ResourceUtils.getString(R.string.camera_live_switch_product_to_look));
                }
                rememberLaunchState();
            }
        } else {
            EditDataHolder.clearAll();
            setTryLookVisibility(View.GONE);
        }

        return CollectionUtils.isEmpty((Collection<?>) skuList) ?
                Single.just(emptySkuList) :
                SkuLoader.getInstance().load(skuList).toList();
    }

    /**
     * Adds the loaded SKU keys to the recent list and applies the history's other makeups, then
     * passes the list on unchanged.
     */
    private SingleSource applySkuResult(HostMessage.Info historySkuInfo, List<SkuLoadResult<String>> skuList) throws Exception {
        applySkuList(skuList);
        applyUsedSkus(historySkuInfo, skuList);
        return Single.just(skuList);
    }

    /**
     * Success and error both end in triggerPanel, so the panel opens even when loading fails.
     */
    private void onSkuLoaded(List result) throws Exception {
        triggerPanel();
    }

    private void onSkuLoadError(Throwable error) throws Exception {
        Log.debug(tag, "error:" + error.getMessage());
        triggerPanel();
    }

    /**
     * Rebuilds the activity intent from the handled extras and opens the matching panel from it;
     * in SKU mode it also toasts about the switch and remembers the launch state.
     */
    private void triggerPanel() {
        Log.debug(tag, "triggerPanel() "
                        + "skuType:" + skuType
                        + ", skuGuid:" + skuGuid
                        + ", skuItemGuid:" + skuItemGuid
                        + "skuPatternGuid:" + patternGuid
                        + ", SkuSubPalette:" + skuSubPalette);
        // A fresh intent replaces the activity's, so extras of the original launch, such as look
        // GUID or history list, are not carried over.
        Intent intent = new Intent();
        intent
            .putExtra("LiveCameraMode", true)
            .putExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), true)
            .putExtra("version", String.valueOf(TemplateConsts.toVersionCode("38.0")))
            .putExtra("SkuGuid", skuGuid)
            .putExtra("SkuType", skuType)
            .putExtra("SkuItemGuid", skuItemGuid)
            .putExtra("PatternGuid", patternGuid)
            .putExtra("subPalette", skuSubPalette);
        // For types that do not use a pattern GUID, the pattern GUID is also passed as the
        // sub-item GUID.
        if (!SkuTemplateUtils.usesPatternGuid(SkuTemplateUtils.toBeautyMode(skuType))) {
            intent.putExtra("SkuSubitemGuid", patternGuid);
        }
        hostActivity.setIntent(intent);
        enterPanelFromIntent(intent);
        // No toast for the first remembered launch (MODE_NONE); rememberLaunchState then makes
        // this launch the reference for the next.
        if (skuMode == MODE_SKU) {
            if (lastSkuModeValue != MODE_NONE) {
                showSwitchToast();
            }
            rememberLaunchState();
        }
    }

    /**
     * Reopens the panel matching the new intent: a panel of the same mode is just refreshed, a
     * camera panel is dismissed and the target opened when it closes, and otherwise the target
     * opens at once.
     */
    @Override
    public void onNewIntent() {
        Bundle bundle = hostActivity.getIntent().getExtras();
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        String skuGuid = "";
        if (bundle != null) {
            String skuType = bundle.getString("SkuType", "");
            skuGuid = bundle.getString("SkuGuid", "");
            beautyMode = BeautyMode.valueOfDeepLinkType(skuType);
        }
        // Marks the extras handed to the panel as coming from a new intent.
        Bundle subBundle = new Bundle();
        subBundle.putBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", true);
        panelContainer.setVisibility(View.VISIBLE);
        if (currentPanel != null && currentPanel.getBeautyMode() == beautyMode) {
            currentPanel.refreshUi();
        } else if (currentPanel instanceof CameraBasePanel) {
            // The runnable is set before dismissPanel so it is in place when the panel closes.
            final BeautyMode finalSkuType = beautyMode;
            final String finalSkuGuid = skuGuid;
            ((CameraBasePanel) currentPanel).setOnEnterRunnable(new Runnable() {
                @Override
                public void run() {
                    LiveCameraCtrl.this.onPanelClosedForNewIntent(finalSkuType, finalSkuGuid, subBundle);
                }
            });
            ((CameraBasePanel) currentPanel).dismissPanel();
        } else {
            showLookPanelWithMode(beautyMode, skuGuid, subBundle);
        }
    }

    /**
     * The overlay is lowered before the new panel opens, which raises it again if its category
     * needs it.
     */
    private void onPanelClosedForNewIntent(BeautyMode skuType, String skuGuid, Bundle bundle) {
        hideCategoryOverlay();
        showLookPanelWithMode(skuType, skuGuid, bundle);
    }

    /**
     * Selects the category in the bar before opening it, and for makeup categories sets currentTab
     * so a later request for the same category takes showLookPanel's shortcut.
     */
    private void showLookPanelWithMode(BeautyMode skuType, String skuGuid, Bundle bundle) {
        LiveCategoryCtrl.LiveCategory category = LiveCategoryCtrl.LiveCategory.fromIntent(skuType, hostActivity.getIntent(), IntentExtraHelper.getString(hostActivity, "subType", ""), skuGuid);
        categoryCtrl.selectCategory(category);
        showLookPanel(category, bundle);
        if (category.getTabCategory() == LiveCategoryCtrl.TabCategory.MAKEUP) {
            currentTab = LiveCategoryCtrl.TabCategory.MAKEUP;
        }
    }

    /**
     * Picks one toast: switching from a look names the product category; otherwise a different SKU
     * GUID names it; otherwise a different pattern GUID gives the pattern message; equal GUIDs
     * give no toast.
     */
    private void showSwitchToast() {
        int titleResId = LiveCategoryCtrl.LiveCategory.fromIntent(SkuTemplateUtils.toBeautyMode(skuType), hostActivity.getIntent(), IntentExtraHelper.getString(hostActivity, "subType", ""), skuGuid).getTextId();
        if (lastSkuModeValue == MODE_LOOK) {
            Toaster.show(ResourceUtils.getString(R.string.camera_live_switch_to_product, ResourceUtils.getString(titleResId)));
        } else if (lastSkuGuid != null && !skuGuid.equals(lastSkuGuid)) {
            Toaster.show(ResourceUtils.getString(R.string.camera_live_switch_to_product, ResourceUtils.getString(titleResId)));
        } else if (lastPatternGuid != null && !lastPatternGuid.equals(patternGuid)) {
            Toaster.show(ResourceUtils.getString(R.string.camera_live_switch_pattern));
        }
    }

    /**
     * Keeps the list free of duplicates; order is first application.
     */
    private void addRecentLookGuid(String lookGuid) {
        if (!recentSkuGuids.contains(lookGuid)) {
            recentSkuGuids.add(lookGuid);
        }
    }

    /**
     * Adds each loaded SKU key not yet present, including keys whose load failed.
     */
    private void applySkuList(List<SkuLoadResult<String>> item) {
        if (!CollectionUtils.isEmpty((Collection<?>) item)) {
            for (int i = 0; i < item.size(); ++i) {
                if (!skuGuids.contains(item.get(i).getKey())) {
                    skuGuids.add(item.get(i).getKey());
                }
            }
        }
    }

    /**
     * Snapshot compared by showSwitchToast and applyLookResult on the next launch.
     */
    private void rememberLaunchState() {
        lastSkuModeValue = skuMode;
        lastSkuGuid = skuGuid;
        lastPatternGuid = patternGuid;
    }

    /**
     * Nothing to apply without a history or loaded SKUs; otherwise the work moves to
     * CameraSession.EFFECT_EXECUTOR since it reads panel data and applies effects.
     */
    private void applyUsedSkus(final HostMessage.Info historySkuInfo, final List<SkuLoadResult<String>> skuList) {
        if (historySkuInfo == null || CollectionUtils.isEmpty((Collection<?>) skuList)) {
            return;
        }
        final LiveCameraCtrl cameraCtrl = this;
        Runnable task = new Runnable() {

            @Override
            public void run() {
                cameraCtrl.applyUsedSkusAsync(historySkuInfo, skuList);
            }
        };
        CameraSession.EFFECT_EXECUTOR.execute(task);
    }

    /**
     * Applies each history makeup except the current type. Example: makeups of types P, Q and R
     * with currentType Q apply P and R if their SKUs loaded, skip Q, and a makeup with a null type
     * is always tried.
     */
    private void applyUsedSkusAsync(final HostMessage.Info historySkuInfo, List<SkuLoadResult<String>> skuList) {
        if (historySkuInfo.makeups != null) {
            YMKPrimitiveData.PrimitiveList colors;
            BeautyMode beautyMode;
            String skuGuid;
            String skuItemGuid;
            for (HostMessage.Makeup makeup : historySkuInfo.makeups) {
                if (makeup.type == null || (!makeup.type.equals(historySkuInfo.currentType) && isSkuPresent(makeup, skuList))) {
                    beautyMode = SkuTemplateUtils.toBeautyMode(makeup.type);
                    skuGuid = makeup.patternGuid;
                    // Types that use pattern GUIDs take their palette GUID from the pattern GUID
                    // as well; others use the makeup's SKU item GUID.
                    if (SkuTemplateUtils.usesPatternGuid(beautyMode)) {
                        skuItemGuid = makeup.patternGuid;
                    } else {
                        skuItemGuid = makeup.skuItemGuid;
                    }
                    colors = PanelDataCenter.getPrimitiveList(skuItemGuid);
                    // A makeup without the needed GUIDs is skipped; skin toner needs only the item
                    // GUID.
                    if (isSkuMissing(beautyMode, skuGuid, skuItemGuid)) {
                        continue;
                    }
                    List<YMKPrimitiveData.ColorPrimitive> colorList = PanelDataCenter.getColors(colors);
                    // Starts from the mode's default intensity; buildSelection may replace it when
                    // both GUIDs are present.
                    int intensity = (int) EffectManager.getDefaultIntensity(beautyMode);
                    SkuInfo.Selection skuSelection = new SkuInfo.Selection.Builder().intensity(intensity).build();

                    if (!TextUtils.isEmpty(skuGuid) && !TextUtils.isEmpty(skuItemGuid)) {
                        skuSelection = buildSelection(skuGuid, skuItemGuid, skuSelection);
                        TemplateConsts.IntensityHelper.applyIntensities(colorList, skuSelection.getIntensity(), intensity);
                    } else {
                        TemplateConsts.IntensityHelper.applyDefaultIntensity(colorList, intensity);
                    }

                    if (!colorList.isEmpty()) {
                        Log.debug(tag, "applyUsedSkus->  beautyMode:" + beautyMode + " ,skuGuid:" + makeup.skuGuid + " ,patternGuid:" + skuGuid + " ,paletteGuid:" + skuGuid + " ,intensity:" + colorList.get(0).getIntensity());
                    }
                    // The effect parameters are saved to PanelDataCenter before applying, so the
                    // panel data reflects what is applied.
                    ApplyEffectCtrl.Builder builder = getCameraSession().getApplyEffectCtrl().newBuilder(beautyMode).setPatternGuid(skuGuid).setPaletteGuid(skuItemGuid).setColors(colorList);
                    PanelDataCenter.saveEffectParams(beautyMode, builder.getEffectParam(0));
                    getCameraSession().apply(builder.build());
                }
            }
        }
    }

    /**
     * Builds a selection for a SKU and sub-item: intensity from the first makeup index, else the
     * first color's intensity, else -1; matting and gloss from PanelDataCenter, falling back to
     * the given selection when they are -1.
     */
    public SkuInfo.Selection buildSelection(final String sid, final String sub_id, final SkuInfo.Selection selection) {
        final List<Integer> subItemIndices = PanelDataCenter.getMakeupIndexes(sid, sub_id);
        // Example: indexes [60] give 60; no indexes and a first color of 45 give 45; neither gives
        // -1.
        int intensity = !subItemIndices.isEmpty() ? subItemIndices.get(0) : -1;
        YMKPrimitiveData.PrimitiveList colors = PanelDataCenter.getPrimitiveList(sub_id);
        if (intensity == -1) {
            List<YMKPrimitiveData.ColorPrimitive> list = PanelDataCenter.getColors(colors);
            intensity = !CollectionUtils.isEmpty((Collection<?>) list) ? list.get(0).getIntensity() : -1;
        }
        int mattingIndex = PanelDataCenter.getMattingIndex(sid, sub_id);
        mattingIndex = mattingIndex == -1 ? selection.getMattingIndex() : mattingIndex;

        int glossIndex = PanelDataCenter.getGlossIndex(sid, sub_id);
        glossIndex = glossIndex == -1 ? selection.getGlossIndex() : glossIndex;

        return new SkuInfo.Selection.Builder().intensity(intensity).mattingIndex(mattingIndex).glossIndex(glossIndex).build();
    }

    /**
     * Returns true when a required GUID is empty: skin toner checks only the item GUID, other
     * modes check both.
     */
    private boolean isSkuMissing(BeautyMode beautyMode, String skuGuid, String skuItemGuid) {
        if (beautyMode == BeautyMode.SKIN_TONER) {
            return TextUtils.isEmpty(skuItemGuid);
        } else {
            return TextUtils.isEmpty(skuGuid) || TextUtils.isEmpty(skuItemGuid);
        }
    }

    /**
     * The first entry whose key matches decides; a failed load counts as absent, and an unmatched
     * GUID returns false.
     */
    private boolean isSkuPresent(HostMessage.Makeup makeup, List<SkuLoadResult<String>> skuList) {
        for (int i = 0; i < skuList.size(); ++i) {
            if (skuList.get(i).getKey().equals(makeup.skuGuid)) {
                return skuList.get(i).isSuccess();
            }
        }
        return false;
    }

    /**
     * Records the look extras and picks a source: "empty" when neither GUID nor URL is given, the
     * GUID itself when the look is already stored, otherwise a download by GUID or by URL.
     */
    private Single<String> createDownloadTask(Intent i) {
        Single<String> downloadLookTask;
        lookGuid = i.getStringExtra("extra_look_guid");
        lookDownloadUrl = i.getStringExtra("extra_download_url");
        Log.debug(tag, "getDownloadLookTask(), lookGuid:" + lookGuid
                        + " ,lookDownloadUrl:" + lookDownloadUrl);
        if (TextUtils.isEmpty(lookGuid) && TextUtils.isEmpty(lookDownloadUrl)) {
            downloadLookTask = Single.just("empty");
        } else if (PanelDataCenter.hasLook(lookGuid)) {
            downloadLookTask = Single.just(lookGuid);
        } else {
            // With no URL the download is by GUID list; with a URL it downloads that URL under the
            // given GUID. asSingle(true) turns the started request into the chain's first Single.
            downloadLookTask = (TextUtils.isEmpty(lookDownloadUrl) ?
                    MakeupDownloader.Request.forGuids(Collections.singletonList(lookGuid)) :
                    MakeupDownloader.Request.forUrl(lookDownloadUrl, lookGuid))
                        .setTemplateSource(TemplateUtils.DEFAULT_SOURCE)
                        .create()
                        .start()
                        .asSingle(true);
        }

        return downloadLookTask;
    }

    /**
     * Opens the panel for the handled extras unless KEEP_CURRENT_SETTING is set. The container is
     * shown only when a SKU GUID is present.
     */
    private void enterPanelFromIntent(Intent i) {
        Bundle bundle = i.getExtras();
        BeautyMode skuType = BeautyMode.UNDEFINED;
        boolean keepCurrentSetting = false;
        if (bundle != null) {
            // The beauty mode comes from the skuType field, not the intent bundle; the bundle only
            // has to be non-null.
            skuType = BeautyMode.valueOfDeepLinkType(this.skuType);
            keepCurrentSetting = bundle.getBoolean("KEEP_CURRENT_SETTING", false);

        }
        panelContainer.setVisibility(TextUtils.isEmpty(skuGuid) ? View.GONE : View.VISIBLE);
        if (!keepCurrentSetting) {
            Bundle subBundle = new Bundle();
            subBundle.putBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", true);
            if (currentPanel instanceof CameraBasePanel) {
                // A camera panel of another mode is dismissed and the target opens when it closes.
                if (currentPanel.getBeautyMode() != skuType) {
                    final BeautyMode finalSkuType = skuType;
                    final String sku_guid = skuGuid;
                    ((CameraBasePanel) currentPanel).setOnEnterRunnable(new Runnable() {
                        @Override
                        public void run() {
                            LiveCameraCtrl.this.onPanelClosedForIntent(finalSkuType, sku_guid, subBundle);
                        }
                    });
                    ((CameraBasePanel) currentPanel).dismissPanel();
                } else if (currentPanel instanceof CameraPatternPalettePanel) {
                    int patternIndex;
                    int paletteIndex;
                    // Pattern-using types look up the pattern by pattern GUID and the palette by
                    // item GUID; other types swap the two. Negative indexes mean not found, and
                    // when neither is found the panel is refreshed instead.
                    if (SkuTemplateUtils.usesPatternGuid(skuType)) {
                        patternIndex = ((CameraPatternPalettePanel)currentPanel).getPatternIndex(patternGuid);
                        paletteIndex = ((CameraPatternPalettePanel)currentPanel).getPaletteIndex(skuItemGuid);
                    } else {
                        patternIndex = ((CameraPatternPalettePanel)currentPanel).getPatternIndex(skuItemGuid);
                        paletteIndex = ((CameraPatternPalettePanel)currentPanel).getPaletteIndex(patternGuid);
                    }

                    if (patternIndex < 0 && paletteIndex < 0) {
                        currentPanel.refreshUi();
                    } else {
                        if (patternIndex >= 0) {
                            ((CameraPatternPalettePanel)currentPanel).onPatternSelected(patternIndex);
                        }
                        if (paletteIndex >= 0) {
                            ((CameraPatternPalettePanel)currentPanel).onPaletteSelected(paletteIndex);
                        }
                    }
                }
            } else {
                Log.debug(tag, "enterPanel() " + skuGuid);
                // Without a camera panel the target panel opens directly; a camera panel of the
                // same mode that is not a pattern-palette panel is left as it is.
                showLookPanelWithMode(skuType, skuGuid, subBundle);
            }
        }
    }

    private void onPanelClosedForIntent(BeautyMode skuType, String skuGuid, Bundle bundle) {
        hideCategoryOverlay();
        showLookPanelWithMode(skuType, skuGuid, bundle);
    }

    /**
     * Writes each value under the key at the same index, with one apply per key.
     */
    private void saveBcPrefs() {
        final int size = prefKeys.length;
        final String[] values = new String[] {
                skuGuid,
                patternGuid,
                skuType,
                skuItemGuid,
                historySkuInfo,
                lookGuid,
                lookDownloadUrl
        };
        for (int i = 0; i < size; ++i) {
            BcPreferences.get().edit().putString(prefKeys[i], values[i]).apply();
        }
    }

    /**
     * For a camera panel, dismisses it and shows the look name after it closes (only with
     * permissions); otherwise shows the name at once.
     */
    private void showPanelOrTryLook(String name) {
        if (currentPanel instanceof CameraBasePanel) {
            if (PermissionChecker.forActivity(hostActivity).pass()) {
                ((CameraBasePanel)currentPanel).setOnEnterRunnable(new Runnable() {
                    @Override
                    public void run() {
                        LiveCameraCtrl.this.showTryLookName(name);
                    }
                });
                ((CameraBasePanel) currentPanel).dismissPanel();
            }
        } else {
            setTryLookName(name);
        }
    }


    private void showTryLookName(final String name) {
        setTryLookName(name);
    }


    private void setTryLookName(String name) {
        tryLookNameView.setText(name);
        setTryLookVisibility(View.VISIBLE);
    }


    /**
     * Posted to the UI thread because it is called from Rx, executor and preview threads.
     */
    private void setTryLookVisibility(final int visibility) {
        if (hostActivity != null) {
            hostActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    LiveCameraCtrl.this.applyTryLookVisibility(visibility);
                }
            });
        }
    }

    /**
     * The views are null before setupViews finds them, so calls arriving earlier change nothing.
     */
    private void applyTryLookVisibility(int visibility) {
        if (tryLookMessageView != null) {
            tryLookMessageView.setVisibility(visibility);
        }
        if (tryLookNameView != null) {
            tryLookNameView.setVisibility(visibility);
        }
    }

    /**
     * Shows the look's name only when requested (look-mode launches), otherwise hides the label,
     * then applies the look.
     */
    private void applyLookPanel(YMKPrimitiveData.LookPrimitive lookPrimitive, boolean needPopLookInfo) {
        Log.debug(tag, "needPopLookInfo = " + needPopLookInfo);
        if (needPopLookInfo) {
            showPanelOrTryLook(lookPrimitive.getName());
        } else {
            setTryLookVisibility(View.GONE);
        }
        applyLook(lookPrimitive);
    }

    /**
     * Counts the apply as in progress until its future completes; the success and failure handlers
     * are empty, so failures only end the count.
     */
    private void applyLook(YMKPrimitiveData.LookPrimitive lookPrimitive) {

        increaseApplyingEffectCount();
        FluentFuture2.from(BasePanel.createLookInput(getCameraSession().getApplyEffectCtrl(), lookPrimitive))
             .transform((Function<ApplyEffectCtrl.ApplyEffectInput, ListenableFuture>) input -> applyInput(input))
            .addCallback(new FutureCallback2() {

                @Override
                public void onSuccess(Object result) {
                    onApplied((ListenableFuture<ApplyEffectCtrl.ApplyEffectInput>) result);
                }

                @Override
                public void onComplete() {
                    LiveCameraCtrl.this.reduceApplyingEffectCount();
                }

                public void onApplied(ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> future) {

                }

                @Override
                public void onFailure(Throwable t) {

                }
            });
    }


    /**
     * requireNonNull turns a null input into a failed future instead of an apply.
     */
    private ListenableFuture applyInput(ApplyEffectCtrl.ApplyEffectInput input) {
        return getCameraSession().apply(Objects.requireNonNull(input));
    }

    /**
     * Records the surface only while active and resumed; a surface created while paused is not
     * recorded, and onResume then waits for another surfaceCreated.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.error(tag, "surfaceCreated");

        if (isActive.get() && isResumed.get()) {
            isSurfaceCreated.set(true);
            previewController.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.error(tag, "surfaceChanged");
    }

    /**
     * Clears the flag before stopping so a queued startCamera cannot open against a destroyed
     * surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.error(tag, "surfaceDestroyed");

        isSurfaceCreated.set(false);
        previewController.stop();
        setPreviewVisible(false);
    }

    /**
     * Uses alpha rather than visibility so the surface view keeps its surface while hidden.
     */
    private void setPreviewVisible(boolean visible) {
        if (visible) {
            cameraView.setAlpha(1f);
        } else {
            cameraView.setAlpha(0f);
        }
    }

    /**
     * Both SKU-change and look-change broadcasts go to handleIntentSku with the broadcast intent,
     * which still returns unless isFromIntent is true.
     */
    private void registerCameraReceiver() {
        cameraActionReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                LiveCameraCtrl.this.handleIntentSku(intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("live_event_message_change_sku");
        intentFilter.addAction("live_event_message_change_look");
        // From Android 13 the receiver is registered as not exported so only this app's broadcasts
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hostActivity.registerReceiver(cameraActionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            hostActivity.registerReceiver(cameraActionReceiver, intentFilter);
        }
    }

    /**
     * Both writes run on every stop so the lists and last extras survive a process restart.
     */
    @Override
    public void onStop() {
        Log.error(tag, "Stop");

        savePrefs();
        saveBcPrefs();
    }

    /**
     * Unregisters receivers, releases the live control and camera feedback, closes the preview
     * lock and disposes the fps throttle.
     */
    @Override
    public void onDestroy() {
        Log.error(tag, "Destroy");

        hostActivity.unregisterReceiver(screenReceiver);
        getCameraSession().getLiveMakeupCtrl().release();
        cameraSetup.release();
        previewLock.close();
        if (fpsThrottleDisposable != null) {
            fpsThrottleDisposable.dispose();
        }
        if (cameraActionReceiver != null) {
            hostActivity.unregisterReceiver(cameraActionReceiver);
            cameraActionReceiver = null;
        }
    }

    /**
     * Writes the in-memory lists loaded by loadSkuPrefs and extended by the intent chain.
     */
    private void savePrefs() {
        QuickLaunchPreferenceHelper.setRecentLookGuids(recentSkuGuids);
        QuickLaunchPreferenceHelper.setRecentSkuGuids(skuGuids);
    }

    /**
     * Keeps the screen on, registers this controller for surface callbacks and wraps the shopping
     * cart views when both were found in initViews.
     */
    private void setupViews() {
        cameraView.setKeepScreenOn(true);
        cameraView.getHolder().addCallback(this);
        tryLookMessageView = findView(R.id.tryLookMessage);
        tryLookNameView = findView(R.id.tryLookName);
        categoryContainer.setOnTouchListener(consumeTouchListener);
        hostActivity.getWindowManager().getDefaultDisplay().getRotation();
        if (shoppingCartView != null && shopCartCountView != null) {
            shoppingCartWidget = new ShoppingCartWidget.Builder(hostActivity, shoppingCartView)
                                        .setCountView(shopCartCountView)
                                        .setSourceType(ShoppingCartWidget.SourceType.SHOPCART_CAM)
                                        .build();
        }
    }

    /**
     * Screen-off clears isActive so startCamera will not open; screen-on sets isActive and marks
     * the surface as created. Camera-button broadcasts only log the current state.
     */
    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_CAMERA_BUTTON);

        screenReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    isActive.set(false);
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    isActive.set(true);
                    isSurfaceCreated.set(true);
                }
                Log.error("isScreenOn", String.valueOf(isActive.get()));
            }
        };
        hostActivity.registerReceiver(screenReceiver, intentFilter);
    }

    /**
     * Rereads the location preference, then fills the benchmark from the cloud result when none is
     * stored.
     */
    private void restoreQuickLaunch() {
        autoBenchmark = QuickLaunchPreferenceHelper.isLocationEnabled();

        updateBenchmark();
    }


    /**
     * Needs camera permissions. A stored benchmark only refreshes live support; otherwise a cloud
     * result is converted and stored; without one nothing changes.
     */
    @Override
    public void updateBenchmark() {
        if (!hasCameraPermission()) {
            return;
        }

        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.hasBenchmarkResult()) {
            CameraFeatureFlags.updateLiveSupport();
            return;
        }

        CloudBenchmarkUnit.BenchmarkResult result = CloudBenchmarkUnit.getResult();
        if (result != null) {
            QuickLaunchPreferenceHelper.QuickLaunchSettings.setCloudBenchmarkKey(result.key);
            CloudBenchmarkUnit.DeviceModel model = result.deviceModel;
            Resolution previewSize = new Resolution(model.res_width, model.res_height);
            // Pixel count of the cloud preview size, e.g. 1280x720 gives 921600, passed with the
            // cloud fps to two estimates whose scores become the front and back camera results.
            float previewSizeCapacity = previewSize.getWidth() * previewSize.getHeight();
            LiveMakeupBenchmark.Result gpuFast = CameraUtils.estimateBenchmark(1, model.fps, previewSizeCapacity);
            LiveMakeupBenchmark.Result gpuStable = CameraUtils.estimateBenchmark(0, model.fps, previewSizeCapacity);

            GpuBenchmarkActivity.BenchmarkResult setting = new GpuBenchmarkActivity.BenchmarkResult.Builder()
                    .setResolution(previewSize)
                    .setCpuFps(model.cpu_fps)
                    .setGpuFps(model.fps)
                    .setFrontCameraResult(CameraUtils.toScore(gpuFast))
                    .setBackCameraResult(CameraUtils.toScore(gpuStable))
                    .build();
            // saveBenchmark also refreshes live support, after which the preview size is stored
            // and the benchmark marked done.
            saveBenchmark(setting);
            QuickLaunchPreferenceHelper.QuickLaunchSettings.setBenchmarkPreviewSize(previewSize);
            QuickLaunchPreferenceHelper.QuickLaunchSettings.markBenchmarkDone();

        }
    }

    /**
     * Synchronized with stopCamera so opening and closing do not interleave. Opens the camera,
     * chooses the preview size, sets focus and the frame callback, hands the camera to the live
     * control and posts layout and zoom work to the main thread.
     */
    private synchronized void startCamera() {
        if (!isCameraEnabled) {
            return;
        }

        // Screen-off, pause or a lost surface all block opening, and an already open camera is
        // kept.
        boolean isAbleToOpenCamera = isSurfaceCreated.get() && isActive.get() && isResumed.get();


        if (camera != null || !isAbleToOpenCamera) {
            return;
        }

        // stopCamera hides the try-look label, so it is restored here for look launches.
        setTryLookVisibility(isFromIntent && skuMode == MODE_LOOK ? View.VISIBLE : View.GONE);
        Log.error(tag, "startCamera");
        try {
            PreferenceHelper.setCameraFacingBack(isCameraFacingBack);
            cameraId = CameraUtils.findCameraId(1);
            try {
                // A failed open shows the permission warning and leaves the screen through goBack.
                camera = Camera.open(cameraId);
            } catch (Exception e) {
                if (camera != null) {
                    try	{
                        camera.release();
                    }catch (Exception ef){}
                }
                camera = null;
                if (!PackageUtils.isInstalled(Globals.getAppContext(), "com.huawei.pmplus") && !PackageUtils.isInstalled(Globals.getAppContext(), "com.lbe.security.miui") &&
                        !"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && !"HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toaster.show(R.string.camera_permission_warning_message);
                        }});
                } else {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toaster.show(R.string.camera_permission_warning_message);
                        }});
                }

                goBack();
                return;
            }

            // Facing is taken from the opened camera's info rather than the stored preference.
            isCameraFacingBack = CameraUtils.getCameraFacing(cameraId) == Camera.CameraInfo.CAMERA_FACING_BACK;
            Log.debug(tag, "isCameraFacingBack=" + String.valueOf(isCameraFacingBack));
            // chooseAndApplyPreviewSize sets benchmarkResult and writes size, format and focus;
            // the aspect check and bar colors are posted to the main thread.
            updateAspectRatio(chooseAndApplyPreviewSize());
            // Fetched after the preview size was written, so the size set above stays when these
            // parameters are written back.
            Camera.Parameters parameters = camera.getParameters();
            applyDisplayOrientation();
            // In focus-mode demo builds continuous focus replaces the auto focus set above; on the
            // back camera focus movement is forwarded to LiveMakeupCtrl.
            if (LiveDemoConfigHelper.getInstance().isFocusModeEnabled()) {
                if (CameraUtils.supportsContinuousFocus(parameters)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    if (isCameraFacingBack) {
                        camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {

                            @Override
                            public void onAutoFocusMoving(boolean start, Camera camera) {
                                Log.error("onAutoFocusMoving", String.valueOf(start));

                                if (start) {
                                    LiveMakeupCtrl.setAutoFocusMoving(true);
                                } else {
                                    LiveMakeupCtrl.setAutoFocusMoving(false);
                                }

                            }
                        });
                    }
                } else if (CameraUtils.supportsAutoFocus(parameters)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
            camera.setParameters(parameters);
            // The frame callback crops against this size, which may be the test override set in
            // chooseAndApplyPreviewSize.
            int width = benchmarkResult.previewSize.width;
            int height = benchmarkResult.previewSize.height;
            camera.setPreviewCallback(new PreviewFrameCallback(width,height));
            getCameraSession().getLiveMakeupCtrl().setCamera(camera, cameraId);
            // Posts layout, listener, zoom view, preview settings, first-frame wait and
            // startPreview to the main thread.
            setupCameraParameters(width, height);
            fpsAverager.statsBuilder.previewSize(width, height).facingBack(isCameraFacingBack);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(pendingStartTask);
            pendingStartTask = Runnables.doNothing();
            // Zoom is restored after the camera is handed to the live control, whose zoom range it
            // uses.
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    LiveCameraCtrl.this.restoreZoom();
                }});
        } catch (Exception e) {
            // Any other failure releases a partly set up camera, shows the no-camera toast and
            // leaves the screen.
            Log.error(tag, "startCamera", e);
            if (camera != null) {
                camera.release();
                camera = null;
            }

            hostActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    new Toaster.Builder().longDuration().message(AppContext.getContext().getResources().getText(R.string.launcherNoCameraAvailable)).show();
                    LiveCameraCtrl.this.goBack();
                }});
        }


    }

    /**
     * Queues startCamera on the preview executor; it still opens only when all state flags allow.
     */
    public void openCamera() {
        previewController.start();
    }


    /**
     * Returns when nothing is open. Otherwise it stops the averager and render listener, clears
     * the fps text with -1, pauses processing, then stops preview and releases, each in its own
     * try so release runs even if stopPreview fails.
     */
    @Override
    public synchronized void stopCamera() {

        if (camera == null) {
            return;
        }
        setTryLookVisibility(View.GONE);
        fpsAverager.stop();
        Log.error(tag, "stopCamera");

        cameraView.setRenderFrameRateListener(null);
        postFps(-1.0F);
        cameraUpdater.setCamera((Camera) null);
        cameraSession.getLiveMakeupCtrl().pause();
        try {
            camera.stopPreview();
        } catch (Exception e) {
            Log.error(tag, "stopCamera", e);
        }
        getCameraSession().getLiveMakeupCtrl().onCameraStopped();
        try {
            camera.release();
        } catch (Exception e) {
            Log.error(tag, "stopCamera", e);
        }
        // Cleared so the next startCamera can open a new camera.
        camera = null;
        cameraZoomView.setCamera(null);
    }

    /**
     * manual bypasses only the live-support check; the static flag, missing permissions and the
     * stored do-not-ask preference all still suppress the dialog.
     */
    private void showPerformanceHint(boolean manual) {
        if (hasShownPerformanceHint || !PermissionChecker.forActivity(hostActivity).pass()) {
            return;
        }

        if (!CameraFeatureFlags.isLiveSupported() && !manual) {
            return;
        }

        if (PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false)) {
            return;
        }

        hasShownPerformanceHint = true;
        new AlertDialog.Builder(hostActivity).withoutTitle()
               .setMessage(R.string.camera_live_makeup_warning_message)
               .setCheckBoxText(R.string.Message_Dialog_Do_not_ask_me_agian)
               .setPositiveButton(R.string.dialog_Ok, new AlertDialog.OnCheckedClickListener() {

                   @Override
                   public void onClick(DialogInterface di, int which, boolean isChecked) {
                       // The preference is saved only when the box is checked, so without it the
                       // hint can return in a later process.
                       if (isChecked) {
                           PreferenceHelper.putBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                       }
                   }
               })
               .show();
    }

    /**
     * Sets the FIT_XY scale type, raises the button layers above the camera view, wires back and
     * shutter, and takes a busy session that the first revealed frame releases.
     */
    private void setupControls() {
        cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        CameraButtonsHelper.of(rootView, categoryContainer, R.id.cameraMediaButtons, R.id.cameraTopBarContainer, R.id.resetEffectButton, R.id.cameraBottomBarContainer, R.id.unitSeekBar, R.id.consultation_watermark)
                           .bringToFront();

        View backButton = findView(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(view -> onBackClicked(view));
        findView(R.id.cameraShotButton).setOnClickListener(view -> takePicture());

        if (isCameraEnabledFlag()) {
            previewLock.setSession(unitController.acquireSession(0L, 0));
        }
    }

    /** Captures the live frame; the page after a capture shows the picture. */
    private void takePicture() {
        getCameraSession().getLiveMakeupCtrl().capture((LiveMakeupCtrl.CaptureCallback) result -> mainHandler.post(() -> CameraCtrl.showCaptured(hostActivity, result)));
    }

    private void onBackClicked(View view) {
        goBack();
    }

    /**
     * Sets all four paddings of the content area to zero.
     */
    void applyPadding(final View contentArea, Rect padding) {
        contentArea.setPadding(0,0,0,0);
    }

    /**
     * Maps display rotation to view degrees (90 and 270 keep their value, any other gives 0) and
     * hands it to the category bar and zoom view.
     */
    void onRotationChanged(int rotation) {
        float targetRotation = 0;
        switch (rotation) {
        case Surface.ROTATION_90:
            targetRotation = 90;
            break;
        case Surface.ROTATION_270:
            targetRotation = 270;
            break;
        }

        if (currentPanel != null) {
            currentPanel.updateRotation(consultationMode);
        }
        if (categoryCtrl != null) {
            categoryCtrl.onRotationChanged(rotation);
        }
        if (cameraZoomView != null) {
            cameraZoomView.setRotation(targetRotation);
        }
    }


    /**
     * Volume and camera keys are consumed with no action; back is consumed only while
     * LiveMakeupCtrl reports busy.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_CAMERA:
                return true;
            case KeyEvent.KEYCODE_BACK:
                return LiveMakeupCtrl.isBusy();
        }
        return false;
    }

    /**
     * Requires a current panel. Returns false only when a camera panel did not handle back;
     * otherwise true.
     */
    @Override
    public boolean onBackPressed() {
        if (currentPanel.shouldExitOnBack()) {
            goBack();
        }

        if ((currentPanel instanceof CameraBasePanel) && ! ((CameraBasePanel)currentPanel).onBackPressed()) {
            return false;
        }

        return true;
    }

    /**
     * Returns a new list on each call, so callers may change it.
     */
    public static Collection<String> cameraPermissions() {
        Collection<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissions;
    }

    @Override
    public boolean hasCameraPermission() {
        return PermissionRequest.hasPermissions(hostActivity, cameraPermissions());
    }

    /**
     * Stores resolution and fps, then the two scores as fast and stable target ratios, then
     * refreshes live support.
     */
    public static void saveBenchmark(GpuBenchmarkActivity.BenchmarkResult benchmarkSettings) {
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBenchmark(benchmarkSettings.resolution, benchmarkSettings.cpuFps, benchmarkSettings.gpuFps);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setFastTargetRatio(benchmarkSettings.frontCameraResult);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setStableTargetRatio(benchmarkSettings.backCameraResult);
        CameraFeatureFlags.updateLiveSupport();
    }

    /**
     * Message 1 is the fps line in DebugInfoHandler; -1 is sent when the camera stops.
     */
    private void postFps(float fps) {
        mainHandler.obtainMessage(1, Float.valueOf(fps)).sendToTarget();
    }

    /**
     * Takes effect on the next startCamera; a camera already open stays open.
     */
    public void setCameraEnabled(boolean enabled) {
        isCameraEnabled = enabled;
    }

    public boolean isCameraEnabledFlag() {
        return isCameraEnabled;
    }


    /**
     * Example: a video or random-makeup preview asks chooseAndApplyPreviewSize for 20 fps, a photo
     * preview for 15.
     */
    private float getTargetFps() {
        return previewType.isVideo() ? 20 : 15;
    }

    /**
     * Errors in any step are logged and skip the remaining steps, including startPreview.
     */
    private void setupCameraParameters(final int width, final int height) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    adjustPreviewLayout(width, height);
                    updateCameraListener();
                    cameraZoomView.setCamera(camera);
                    if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                        cameraZoomView.setZoomLevel(LiveDemoConfigHelper.getInstance().getZoomLevel());
                    }
                    // Applied on the preview path before the first-frame wait starts.
                    applyPreviewSettings();
                    subscribeFirstFrame();
                    // Sets alpha to 1 then 0 in the same main-thread run, leaving the preview
                    // hidden until subscribeFirstFrame reveals it.
                    flashPreview();
                    // Preview starts only after layout and the frame wait are set up, so the first
                    // frames find the subscribers in place.
                    previewController.startPreview();
                } catch (Exception e) {
                    Log.error(tag, "setupCameraParameters", e);
                }
            }

            // Shows the preview once a frame has been drawn and the layout has settled or the timeout passed.
            private void subscribeFirstFrame() {
                // The preview becomes visible only after both a drawn frame and the first layout
                // change, or the 5 second timer, have emitted. take(1L) takes the first combined
                // emission. The completion action then reveals the preview and releases the busy
                // lock taken in setupControls.
                previewDisposable = io.reactivex.Observable.combineLatest(frameSubject, firstLayoutOrTimeout(), new io.reactivex.functions.BiFunction<Object, Object, Object>() {

                    @Override
                    public Object apply(Object frame, Object timer) throws Exception {
                        return frame;
                    }
                })
                        .take(1L)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnComplete(new io.reactivex.functions.Action() {

                            @Override
                            public void run() throws Exception {
                                setPreviewVisible(true);
                                previewLock.close();
                                if (!ExclusiveModeUnit.isActive() && currentPanel instanceof CameraBasePanel) {
                                    ((CameraBasePanel)currentPanel).refreshOnResume();
                                }
                            }
                        })
                        .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer());
            }

            // ambArray keeps whichever source emits first: the 5 second timer or the first layout
            // change; layoutSubject is the shared subject fed by adjustPreviewLayout.
            private ObservableSource<Object> firstLayoutOrTimeout() {
                return io.reactivex.Observable.ambArray(new ObservableSource[]{io.reactivex.Observable.timer(5L, TimeUnit.SECONDS), layoutSubject});
            }

            private void flashPreview() {
                setPreviewVisible(true);
                setPreviewVisible(false);

            }
        });
    }

    /**
     * Combines display rotation with the camera id through CameraUtils; it needs display from
     * onCreate and an open camera.
     */
    private void applyDisplayOrientation() {
        int orientation = CameraUtils.getDisplayOrientation(display.getRotation(), cameraId);
        camera.setDisplayOrientation(orientation);
    }

    /**
     * Hands the open camera and its facing to the focus and feedback listener.
     */
    void updateCameraListener() {
        cameraUpdater.setCamera(camera);
        cameraUpdater.setFacingBack(isCameraFacingBack);
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return currentTab;
    }

    @Override
    public CameraSession getCameraSession() {
        return cameraSession;
    }

    /**
     * The BaseCameraCtrl hooks below are empty in this controller; calls such as
     * setControlsVisible in onTabSelected therefore change nothing here.
     */
    @Override
    public final void setExternalImageUri(Uri externalImageUri) {}

    @Override
    public void onSkuSelected(SkuInfo skuInfo, int position) {}

    @Override
    public void setTitle(CharSequence title) {}

    @Override
    public void setControlsVisible(boolean visible) {}

    @Override
    public void showMessage(String message) {}

    @Override
    public void showImageUri(Uri uri) {}

    @Override
    public void onModeChanged(int mode) {}

    @Override
    public void setPanelHeight(int height) {}

    @Override
    public void setOverlayVisible(boolean visible) {}

    @Override
    public void setShowcaseVisible(boolean visible) {}

    /**
     * Chooses a size from the supported list using the stored target ratio, stored preview pixel
     * count and target fps, applies test overrides, writes size, NV21 format, a matching picture
     * size and focus, and returns the size.
     */
    private Camera.Size chooseAndApplyPreviewSize() {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> reportedSizeList = parameters.getSupportedPreviewSizes();
        float targetRatio = QuickLaunchPreferenceHelper.QuickLaunchSettings.getTargetRatio();
        Resolution previewSize = QuickLaunchPreferenceHelper.QuickLaunchSettings.getPreviewSize();
        float pixelCapacity = previewSize.getWidth() * previewSize.getHeight();
        float previewFrameRate = getTargetFps();
        benchmarkResult = LiveMakeupBenchmark.choosePreviewSize(reportedSizeList, targetRatio, pixelCapacity, previewFrameRate);

        int width = TestConfigHelper.getInstance().getCameraPreviewWidth();
        int height = TestConfigHelper.getInstance().getCameraPreviewHeight();
        // The test size replaces the chosen one only on the front camera and only when both test
        // dimensions are positive; benchmarkResult is changed in place, so later readers see the
        // test size.
        if (!isCameraFacingBack && width > 0 && height > 0) {
            Log.debug(tag, "Use testing preview size. width=" + width + ", height=" + height);
            benchmarkResult.previewSize.width = width;
            benchmarkResult.previewSize.height = height;
        }

        // The filter's frame size is set from the same size so filter and preview agree before
        // frames arrive.
        Camera.Size size = camera.new Size(benchmarkResult.previewSize.width, benchmarkResult.previewSize.height);
        cameraSession.getLiveMakeupCtrl().getLiveFilter().setFrameSize(size.width, size.height);
        parameters.setPreviewSize(size.width, size.height);
        parameters.setPreviewFormat(ImageFormat.NV21);

        sendBenchmarkMessages(benchmarkResult);

        // A picture size is set only when one exactly matches the preview size; otherwise the
        // camera default stays.
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        for (Camera.Size pictureSize : pictureSizes) {
            if (pictureSize.width == size.width && pictureSize.height == size.height) {
                parameters.setPictureSize(size.width, size.height);
            }
        }

        // Auto focus is preferred; continuous focus is used only when auto is not supported.
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        getCameraSession().getLiveMakeupCtrl().setPreviewSize(size);
        // Example: a 640x480 choice gives true; 1280x720 with an estimated 24 fps gives false, and
        // any negative estimate gives true.
        useLowResPreview = benchmarkResult.previewSize.width == 640 && benchmarkResult.previewSize.height == 480 || (benchmarkResult.estimatedFps < 0);

        return size;
    }

    /**
     * Message codes 2 to 6 map to the preview size, estimated fps, bit rate, CPU and GPU benchmark
     * lines in DebugInfoHandler.
     */
    private void sendBenchmarkMessages(LiveMakeupBenchmark.Result benchmarkResult) {
        mainHandler.obtainMessage(2, benchmarkResult.previewSize.width + "x" + benchmarkResult.previewSize.height).sendToTarget();
        mainHandler.obtainMessage(3, Float.valueOf(benchmarkResult.estimatedFps)).sendToTarget();
        mainHandler.obtainMessage(4, Integer.valueOf(benchmarkResult.videoBitRate)).sendToTarget();
        mainHandler.obtainMessage(5, Float.valueOf(QuickLaunchPreferenceHelper.QuickLaunchSettings.getCpuBenchmark())).sendToTarget();
        mainHandler.obtainMessage(6, Float.valueOf(QuickLaunchPreferenceHelper.QuickLaunchSettings.getGpuBenchmark())).sendToTarget();
    }

    /**
     * Turns the camera size to portrait, scales it to the root width, sets padding and asks for a
     * layout whose first change feeds layoutSubject.
     */
    private void adjustPreviewLayout(int camWidth, int camHeight) {
        int width, height;
        ViewGroup rootLayout = (ViewGroup) cameraArea.getParent();
        int screenWidth = rootLayout.getWidth();
        int screenHeight = rootLayout.getHeight();
        // Example: camera 1280x720 becomes width 720, height 1280.
        if (camWidth > camHeight) {
            width = camHeight;
            height = camWidth;
        } else {
            width = camWidth;
            height = camHeight;
        }

        // Example: height 1280, root width 1080, width 720 gives 1280 * 1080 / 720 = 1920.
        int scaledHeight = height * screenWidth / width;
        Rect padding = getPreviewPadding(width, height, screenWidth, screenHeight,
                uiMode == UIMode.FLOATING_WINDOW ?
                        scaledHeight :
                        categoryContainer.getTop(),
                         scaledHeight);

        applyPadding(cameraArea, padding);
        // The listener removes itself on first call, so each adjustPreviewLayout emits at most one
        // layout event.
        cameraView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v,
                                       int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                layoutSubject.onNext(this);
            }
        });
        cameraView.requestLayout();
    }

    @Override
    public LiveCategoryCtrl.LiveCategory getCurrentCategory() {
        return currentCategory;
    }

    @Override
    public boolean isAspectRatioValid() {
        return isAspectRatioValid;
    }

    @Override
    public void onCategorySelected(LiveCategoryCtrl.LiveCategory category) {
        showLookPanel(category, null);
    }

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getCategories() {
        return categoryCtrl.getCategories();
    }

    /**
     * Posted to the main thread and run only while permission checks pass.
     */
    private void updateAspectRatio(final Camera.Size previewSize) {
        mainHandler.post(PermissionChecker.wrap(PermissionChecker.forActivity(hostActivity), new Runnable() {
            @Override
            public void run() {
                // Open range, so the bounds themselves are invalid. Example: 1920x1080 gives
                // 1.778, inside; 1280x960 gives 1.333, outside.
                final Range<Float> aspectRatioRange = Range.open(1.6777778F, 1.8777778F);
                final float ratio = (float) previewSize.width / previewSize.height;
                isAspectRatioValid = aspectRatioRange.contains(ratio);

                // isCameraReady returns false here, so a valid ratio gives the half-transparent
                // color; an invalid one gives the opaque color.
                final int translucentColor = ResourceUtils.getColor(isCameraReady() ?
                        R.color.camera_panel_background_full_transparent :
                        R.color.camera_panel_background_half_transparent);
                final int opaqueColor = ResourceUtils.getColor(R.color.camera_panel_background);
                findView(R.id.liveCameraCategoryContainer).setBackgroundColor(isAspectRatioValid ? translucentColor : opaqueColor);
                findView(R.id.liveCameraCategoryTopDivider).setAlpha(isAspectRatioValid ? 0.8f : 1f);
            }
        }));
    }

    /**
     * Loads stored reshaper and eye enlarger intensities into EffectManager, then applies every
     * live mode's intensity.
     */
    private void initPanelBeautyModes() {
        EffectManager.getInstance().setIntensity(BeautyMode.FACE_RESHAPER, PreferenceHelper.getFaceReshaperIntensity());
        EffectManager.getInstance().setIntensity(BeautyMode.EYE_ENLARGER, PreferenceHelper.getEyeEnlargerIntensity());
        applyLookDefaults();
    }

    private void applyLookDefaults() {
        for (BeautyMode beautyMode : ApplyEffectCtrl.LIVE_MODES) {
            applyIntensity(beautyMode, EffectManager.getInstance().getIntensity(beautyMode));
        }
    }

    /**
     * Builds an intensity-only input for the mode and applies it through the session.
     */
    private void applyIntensity(BeautyMode beautyMode, int intensity) {
        ApplyEffectCtrl.ApplyEffectInput input = getCameraSession()
                .getApplyEffectCtrl()
                .newBuilder(beautyMode)
                .setIntensity(intensity)
                .build();
        cameraSession.apply(input);
    }

    private void restoreZoom() {
        if (camera  == null) {
            return;
        }

        LiveMakeupCtrl.ZoomRange zoomRange = getCameraSession().getLiveMakeupCtrl().getZoomRange();
        // When no zoom has been saved, the level is the minimum of the range. savedZoomLevel is
        // static, so it survives controller instances within the process.
        int zoom = LiveCameraCtrl.savedZoomLevel < 0 ?
                zoomRange.getMin() :
                LiveCameraCtrl.savedZoomLevel;
        setZoom(zoom);
    }

    /**
     * Applies the zoom through the live control's range and saves it in the static field.
     */
    private void setZoom(int zoomLevel) {
        getCameraSession().getLiveMakeupCtrl().getZoomRange().setZoom(zoomLevel);
        saveZoomLevel(zoomLevel);
    }

    private static void saveZoomLevel(int zoomLevel) {
        LiveCameraCtrl.savedZoomLevel = zoomLevel;
    }

    @Override
    public final void increaseApplyingEffectCount() {
        applyingEffectCount++;
    }

    @Override
    public final void reduceApplyingEffectCount() {
        applyingEffectCount--;
        if (applyingEffectCount < 0) {
            Log.error(tag, "reduceApplyingEffectCount", new IllegalStateException("count < 0"));
        }
    }

    /**
     * Message 8 shows the sticker GUID in the debug view before the sticker is applied.
     */
    @Override
    public ListenableFuture<FunStickerTemplate> applyFunSticker(FunStickerTemplate template) {
        mainHandler.obtainMessage(8, template.getGuid()).sendToTarget();
        return cameraSession.getLiveMakeupCtrl().applyFunSticker(template);
    }

    /**
     * Closes any previous session first, so the lock holds at most one dialog session; the
     * cameraBackButton view is excluded from it.
     */
    private void showLookDialog() {
        if (lookDownloadLock.hasSession()) {
            lookDownloadLock.close();
        }
        final ViewOptions options = (ViewOptions) unitController.createViewOptions();
        lookDownloadLock.setSession(options);
        options.setExcludedViews(CameraButtonsHelper.of(hostActivity, Integer.valueOf(R.id.cameraBackButton)));
        options.setCancelable(true);
        // Back on the dialog closes it and forwards back to the activity; returning false leaves
        // the press to the dialog's default handling.
        options.setDialog((OnBackPressedListener) () -> onLookDialogAction(options));
    }

    private boolean onLookDialogAction(ViewOptions options) {
        options.close();
        if (PermissionChecker.forActivity(hostActivity).pass()) {
            hostActivity.onBackPressed();
        }

        return false;
    }

    @Override
    public boolean isSponsoredMode() {
        return sponsoredMode;
    }

    /**
     * Re-arms intent handling and forces intent mode so the next resume or applySponsoredSku runs
     * handleIntentSku again.
     */
    void resetSku() {
        hasHandledIntentFlag.set(false);
        isFromIntent = true;
    }

    /**
     * Runs handleIntentSku on the activity's current intent; it still returns unless isFromIntent
     * is true.
     */
    void applySponsoredSku() {
        handleIntentSku(hostActivity.getIntent());
    }

    @Override
    public boolean isCameraReady() {
        return false;
    }


    @Override
    public final boolean isPanelVisible() {
        return false;
    }


    /**
     * Stores up to capacity samples under a lock and, when full, sends their average once. The
     * unlocked checks are fast paths that the locked section repeats.
     */
    private static final class FpsAverager {

        private final int capacity;
        private final float samples[];
        final FrameStats.Builder statsBuilder = new FrameStats.Builder();
        private boolean sampling;
        private boolean finished;
        private int sampleCount;
        private int skipRemaining;
        private final Object lock = new Object();
        volatile int stopCounter;

        FpsAverager(int capacity) {
            this.capacity = capacity;
            this.samples = new float[capacity];
        }

        /**
         * After a finish nothing changes; otherwise sampling stops and stopCounter counts the
         * stops.
         */
        void stop() {
            if (finished) {
                return;
            }

            synchronized (lock) {
                if (finished) {
                    return;
                }

                sampling = false;
                stopCounter++;
            }
        }

        /**
         * Ignores samples once finished, while not sampling or when full, and drops the first
         * skipRemaining samples.
         */
        void addSample(float frameRate) {
            if (finished || !sampling || sampleCount == capacity) {
                return;
            }

            synchronized (lock) {
                if (finished || !sampling || sampleCount == capacity) {
                    return;
                }

                if (skipRemaining > 0) {
                    skipRemaining--;
                    return;
                }

                samples[sampleCount] = frameRate;
                ++sampleCount;
                // The finish happens inside the lock, so only one thread sends the average.
                if (sampleCount == capacity) {
                    finish();
                }
            }
        }

        private void finish() {
            float total = 0;
            for (float sample : samples) {
                total += sample;
            }

            // Divides by the array length, which equals capacity since finish runs only when every
            // slot is filled. Example: 30, 28, 26, 30, 26 gives 28.
            float average = total / samples.length;
            statsBuilder
                    .fps(average)
                    .send();
            finished = true;
        }


    }

    /**
     * Per-frame callback for one camera open: it installs the frame-rate listener on the first
     * frame, drops frames while the render output has the wrong aspect, crops each frame to the
     * view and passes it to the live control.
     */
    private final class PreviewFrameCallback implements Camera.PreviewCallback {
        private boolean hasFrame;
        private boolean firstFrame = true;
        private final DebugTimer debugCapture = DebugTimer.create(TestConfigHelper.getInstance().isDebugInfoEnabled(), "cropNV21");
        /**
         * Field initializers run in order before the constructor body, so aspect is set before the
         * constructor reads it for targetRatio.
         */
        private final float aspect = computeAspect();
        /**
         * Queued on the GL draw for frames after the first; each emission reaches the first-frame
         * combine in subscribeFirstFrame.
         */
        private final Runnable refreshRunnable = new Runnable() {

            @Override
            public void run() {
                frameSubject.onNext(this);
            }};
        private final int previewWidth;
        private final int previewHeight;
        private final float ratioSized;
        private final float targetRatio;
        private final Range<Float> ratioRange;
        private int lastWidth;
        private int lastHeight;

        private PreviewFrameCallback(int previewWidth, int previewHeight) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.ratioSized = previewWidth / (float) previewHeight;
            // Example: a 1080x2340 display gives aspect 2.167, used for intent launches; otherwise
            // a 1280x720 preview gives 1.778 and the accepted range is open (1.678, 1.878).
            this.targetRatio = isFromIntent || isDeepLinkIntent ? this.aspect : this.ratioSized;
            this.ratioRange = Range.open(targetRatio - 0.1f, targetRatio + 0.1f);
            this.lastWidth = previewWidth;
            this.lastHeight = previewHeight;
        }

        /**
         * Display height over width, the same orientation as the view ratio compared in
         * onPreviewFrame.
         */
        private float computeAspect() {
            Point point = new Point();
            display.getSize(point);
            return point.y / (float) point.x;
        }


        @Override
        public void onPreviewFrame(byte[] frame, Camera camera) {
            if (frame == null) {
                return;
            }

            try {
                // The listener is installed only once, on the first non-null frame.
                if (firstFrame) {
                    cameraView.setRenderFrameRateListener(frameRateListener);
                }

                final int viewWidth = cameraView.getGPUImage().getRenderer().getOutputWidth();
                final int viewHeight = cameraView.getGPUImage().getRenderer().getOutputHeight();
                // Example: an output of 1080x1920 gives 1.778, accepted against a 1.778 target; a
                // 1080x1080 output gives 1.0 and the frame is dropped.
                final float currentRatio = viewHeight / (float) viewWidth;
                if (!ratioRange.contains(currentRatio)) {
                    relayout();
                    return;
                }
                hasFrame = true;

                LiveMakeupCtrl.PreviewFrame previewFrame = toPreviewFrame(frame, camera, viewWidth, viewHeight);
                // The first frame does not signal frameSubject, so the reveal waits for a second
                // frame.
                if (!firstFrame) {
                    getCameraSession().getCameraView()
                                      .getGPUImage()
                                      .runOnDraw(refreshRunnable);
                }
                getCameraSession().getLiveMakeupCtrl().processFrame(previewFrame);

            } finally {
                // Cleared in finally so even a dropped or failed first frame ends the first-frame
                // path.
                firstFrame = false;
            }
        }

        /**
         * Posts a layout pass only if a frame was accepted since the last one, so a run of
         * mismatched frames posts one relayout.
         */
        private void relayout() {
            // Debounce.
            if (!hasFrame) {
                return;
            }
            hasFrame = false;
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    adjustPreviewLayout(PreviewFrameCallback.this.previewWidth, PreviewFrameCallback.this.previewHeight);
                }
            });
        }

        /**
         * When the cropped size differs from the last one, the live control's preview size and the
         * filter frame size are updated; the first uncropped frame matches the start values and
         * changes nothing.
         */
        private LiveMakeupCtrl.PreviewFrame toPreviewFrame(byte[] frame, Camera camera, int viewWidth, int viewHeight) {
            LiveMakeupCtrl.PreviewFrame previewFrame = cropFrame(frame, previewWidth, previewHeight, viewWidth, viewHeight);
            if (previewFrame.width != lastWidth || previewFrame.height != lastHeight) {
                lastWidth = previewFrame.width;
                lastHeight = previewFrame.height;
                if (camera != null) {
                    cameraSession.getLiveMakeupCtrl().setPreviewSize(camera.new Size(lastWidth, lastHeight));
                }
                cameraSession.getLiveMakeupCtrl().getLiveFilter().setFrameSize(lastWidth, lastHeight);
            }
            return previewFrame;
        }

        /**
         * Starts from the full frame and crops in place when the rotated view's ratio differs from
         * the source ratio; without camera info the full frame is returned.
         */
        private LiveMakeupCtrl.PreviewFrame cropFrame(byte[] data, int srcWidth, int srcHeight, int viewWidth, int viewHeight) {
            LiveMakeupCtrl.PreviewFrame previewFrame = new LiveMakeupCtrl.PreviewFrame();
            previewFrame.data = data;
            previewFrame.width = srcWidth;
            previewFrame.height = srcHeight;
            previewFrame.isFirstFrame = firstFrame;

            Camera.CameraInfo cameraInfo;
            try {
                cameraInfo = CameraUtils.getCameraInfo(cameraId);
            } catch (Exception e) {
                Log.error(tag, "onApplyOnPreview", e);
                return previewFrame;
            }

            int degree = toDegrees(display.getRotation());
            // Back camera: (orientation - degrees + 360) % 360. Example: orientation 90 at display
            // 0 gives 90; at display 90 gives 0. Front camera: (360 - (orientation + degrees) %
            // 360) % 360, e.g. 270 at display 0 gives 90.
            Rotation rotation = toRotation(isCameraFacingBack ?
                    (cameraInfo.orientation - degree + 360) % 360 :
                    (360 - (cameraInfo.orientation + degree) % 360) % 360);

            // For 0 or 180 degrees the view sides swap so the ratio compares in the frame's own
            // orientation.
            if (rotation != Rotation.ROTATION_270 && rotation != Rotation.ROTATION_90) {
                int swap = viewHeight;
                viewHeight = viewWidth;
                viewWidth = swap;
            }

            // Example: source 1280x720 gives 0.5625; view 1080x1920 at 90 degrees gives 0.5625 and
            // no crop, while 1080x2160 gives 0.5 and crops.
            float srcRatio = srcHeight / (float) srcWidth;
            float dstRatio = viewWidth / (float) viewHeight;
            if (srcRatio != dstRatio) {
                DebugTimer.Token section = this.debugCapture.start();
                Rect cropRect = BaseCameraCtrl.computeCropRect(srcWidth, srcHeight, srcRatio, dstRatio);
                CameraUtils.cropNV21(data, srcWidth, srcHeight, cropRect);
                section.close();
                previewFrame.data = data;
                previewFrame.width = cropRect.width();
                previewFrame.height = cropRect.height();
            }
            return previewFrame;
        }

        /**
         * Degrees other than 90, 180 and 270 map to NORMAL.
         */
        private Rotation toRotation(int degrees) {
            Rotation rotation = Rotation.NORMAL;
            switch (degrees) {
            case 90:
                rotation = Rotation.ROTATION_90;
                break;
            case 180:
                rotation = Rotation.ROTATION_180;
                break;
            case 270:
                rotation = Rotation.ROTATION_270;
                break;
            }
            return rotation;
        }

        /**
         * Unknown rotation values count as 0 degrees.
         */
        private int toDegrees(int rotation) {
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                case Surface.ROTATION_0:
                default:
                    degrees = 0;
                    break;
            }
            return degrees;
        }
    }

    /**
     * Attached to each session apply; after success it refreshes the eye shadow palette when the
     * source is a camera panel class and the bar's current panel shows eye shadow.
     */
    private final class ApplyEffectCallback extends FutureCallback2 {

        private final Class<?> panelClass;

        ApplyEffectCallback(Class<?> panelClass) {
            this.panelClass = panelClass;
        }

        @Override
        public void onSuccess(Object result) {
            onApplied((ApplyEffectCtrl.ApplyEffectInput) result);
        }

        public void onApplied(ApplyEffectCtrl.ApplyEffectInput input) {
            refreshPanel();
        }

        private void refreshPanel() {
            // A null source or a class outside CameraBasePanel skips the refresh.
            if (panelClass != null && CameraBasePanel.class.isAssignableFrom(panelClass)) {
                LiveMakeupPanel currentPanel = categoryCtrl.getCurrentPanel();
                if (currentPanel instanceof CameraEyeShadowPanel) {
                    ((CameraEyeShadowPanel)currentPanel).refreshPalette();
                }
            }
        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onFailure(Throwable t) {

        }
    }

    /**
     * Handles integer-coded main-handler messages by writing debug text: 1 fps, 2 preview size, 3
     * estimated fps, 4 bit rate, 5 CPU and 6 GPU benchmark, 8 sticker GUID.
     */
    private class DebugInfoHandler implements Handler.Callback {
        private final boolean debugEnabled =  TestConfigHelper.getInstance().isDebugInfoEnabled();
        /**
         * The formatter exists only in debug builds, matching the early return in handleMessage;
         * it uses US symbols so the decimal point is always a dot.
         */
        private final DecimalFormat fpsFormat = debugEnabled
                ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US))
                : null;
        private final TextView fpsView = findView(R.id.cameraFpsTextView);
        private final TextView previewSizeView = findView(R.id.previewSizeTextView);
        private final TextView estimatedFpsView = findView(R.id.estimatedFpsTextView);
        private final TextView bitRateView = findView(R.id.videoBitRateTextView);
        private final TextView cpuBenchmarkView = findView(R.id.cpuBenchmarkTextView);
        private final TextView gpuBenchmarkView = findView(R.id.gpuBenchmarkTextView);
        private final TextView funStickerView = findView(R.id.funStickerGuidTextView);
        @Override
        @SuppressLint("SetTextI18n")
        public boolean handleMessage(Message message) {
            // Returning false leaves the message unhandled, so with debug info off nothing is
            // written.
            if (!debugEnabled) {
                return false;
            }
            switch (message.what) {
                case 1:
                    fpsView.setText("FPS : " + fpsFormat.format(message.obj));
                    break;
                case 2:
                    previewSizeView.setText("Preview Size : " + message.obj);
                    break;
                case 3:
                    estimatedFpsView.setText("Estimated FPS : " + fpsFormat.format(message.obj));
                    break;
                case 4:
                    bitRateView.setText("Video Bit Rate : " + message.obj);
                    break;
                case 5:
                    cpuBenchmarkView.setText("CPU Benchmark : " + message.obj);
                    break;
                case 6:
                    gpuBenchmarkView.setText("GPU Benchmark : " + message.obj);
                    break;
                case 8:
                    funStickerView.setText("Fun Sticker GUID : " + message.obj);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Runs camera start, stop and preview start on CameraSession.PREVIEW_EXECUTOR, holding the
     * controller weakly so queued work does nothing once it has been collected.
     */
    private static final class CameraWorker {

        private final Executor executor = CameraSession.PREVIEW_EXECUTOR;

        private final Reference<LiveCameraCtrl> owner;

        CameraWorker(LiveCameraCtrl owner) {
            this.owner = new WeakReference<>(owner);
        }

        /**
         * Only queues the start; doStartPreview checks for an open camera when it runs.
         */
        void startPreview() {
            executor.execute(() -> {
                doStartPreview();
            });
        }

        private void doStartPreview() {
            LiveCameraCtrl camera = owner.get();

            if (camera != null && camera.camera != null) {
                try {
                    camera.camera.startPreview();
                } catch (Exception e) {
                    try {
                        camera.camera.release();
                    }catch (Exception ef){}
                    camera.camera = null;
                }

                // Facing is passed as 0 for back and 1 for front, and is set even after a failed
                // start.
                camera.cameraSession.getLiveMakeupCtrl().setCameraFacing(camera.isCameraFacingBack ? 0 : 1);
            }
        }

        void start() {
            final LiveCameraCtrl camera = owner.get();
            if (camera == null) {
                return;
            }

            // After startCamera returns, the auto-focus moving flag is reset on the main thread,
            // whether or not a camera opened.
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    camera.startCamera();
                    afterStart();
                }

                private void afterStart() {
                    camera.mainHandler.post(() -> resetMakeupState());
                }

                private void resetMakeupState() {
                    LiveMakeupCtrl.setAutoFocusMoving(false);
                }
            });
        }

        /**
         * stopCamera itself returns when no camera is open.
         */
        void stop() {
            final LiveCameraCtrl camera = owner.get();
            if (camera == null) {
                return;
            }
            executor.execute(camera::stopCamera);
        }
    }

    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return shoppingCartWidget;
    }

    public void setShoppingCartWidget(ShoppingCartWidget _shoppingCartWidget) {
        shoppingCartWidget = _shoppingCartWidget;
    }

    /**
     * Puts the live makeup filter in a group whose resize hook sets hasValidOutputSize, adds a
     * flip filter by test flip mode, and sets the group on the camera view.
     */
    private void setupFilters() {
        final CLMakeupLiveFilter filter = getCameraSession().getLiveMakeupCtrl().getLiveFilter();
        final GPUImageFilterGroup group = new GPUImageFilterGroup() {

            @Override
            public void onOutputSizeChanged(int width, int height) {
                Log.debug(tag, "onOutputSizeChanged width " + width + " height " + height);
                super.onOutputSizeChanged(width, height);
                hasValidOutputSize = width > 0 && height > 0;
            }
        };

        group.addFilter(filter);

        // Mode 2 flips for portrait, mode 3 for landscape, mode 0 adds a landscape flip only for
        // rear-only consultation devices; other values add no flip.
        switch (TestConfigHelper.getInstance().getFlipMode()) {
        case 2:
            CLMakeupLiveLeftRightFlipFilter filpFilterForPortrait = new CLMakeupLiveLeftRightFlipFilter();
            filpFilterForPortrait.setFlipMode(CLMakeupLiveLeftRightFlipFilter.FLIP_MODE.FOR_PORTRAIT_ORIENTATION);
            group.addFilter(filpFilterForPortrait);
            break;

        case 3:
            CLMakeupLiveLeftRightFlipFilter flipFilterForLandscape = new CLMakeupLiveLeftRightFlipFilter();
            flipFilterForLandscape.setFlipMode(CLMakeupLiveLeftRightFlipFilter.FLIP_MODE.FOR_LANDSCAPE_ORIENTATION);
            group.addFilter(flipFilterForLandscape);
            break;

        case 0:
            if(hasOnlyRearCamera()) {
                CLMakeupLiveLeftRightFlipFilter rearOnlyFlipFilter = new CLMakeupLiveLeftRightFlipFilter();
                rearOnlyFlipFilter.setFlipMode(CLMakeupLiveLeftRightFlipFilter.FLIP_MODE.FOR_LANDSCAPE_ORIENTATION);
                group.addFilter(rearOnlyFlipFilter);
            }
            break;
        }

        cameraView.setFilter(group);
    }

    /**
     * True only with no front camera, a back camera and consultation mode on; any exception while
     * querying cameras counts as false.
     */
    private static boolean hasOnlyRearCamera() {
        try {
            if(CameraUtils.findCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT)==null && CameraUtils.findCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK)!=null && ConsultationModeUnit.isConsultationMode()) {
                return true;
            }
        }catch (Throwable ex){}
        return false;
    }

    /**
     * Runs on the preview path: applies the demo config in demo builds, refreshes effects and sets
     * smoothing, skin and mirror options from preferences.
     */
    private void applyPreviewSettings() {
        cameraSession.runOnPreview(new Runnable() {

            @Override
            public void run() {
                Log.debug(tag, "applyOnPreview");
                CLMakeupLiveFilter filter = getCameraSession().getLiveMakeupCtrl().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                    filter.applyDemoConfig(LiveDemoConfigHelper.getInstance().getDemoConfig());
                }
                getCameraSession().getLiveMakeupCtrl().refreshEffects();
                getCameraSession().getLiveMakeupCtrl().setBeautyOption(PreferenceHelper.getLiveSmoothOption());
                getCameraSession().getLiveMakeupCtrl().setBeautyOption(PreferenceHelper.getLiveSkinOption());
                getCameraSession().getLiveMakeupCtrl().setMirror(mirrorEnabled);
            }
        });
    }
}
