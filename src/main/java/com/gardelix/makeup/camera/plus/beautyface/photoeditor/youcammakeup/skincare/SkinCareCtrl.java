/*
 * Runs a live skin-analysis camera screen. The camera is opened on a background executor, and each
 * NV21 preview frame is cropped to the view's aspect ratio and fed to the live makeup controller.
 * Scores and detection panels update from that, and a countdown auto-captures once a complete
 * report arrives. After capture the screen switches to a before/after compare view, can re-render
 * one score category, and saves images and a record before opening the skin diary. The camera
 * starts only when the surface, screen and resume flags are all set. UI work goes through the
 * main-thread handler, while camera work runs on CameraSession.EXECUTOR through CameraWorker.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.GPUImageFilterGroup;
import com.cyberlink.clgpuimage.FrameRenderer;
import com.cyberlink.clgpuimage.Rotation;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.abtest.ABTestController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKAcneCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKAcneDiagnosticEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSkincareLivecam;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSkincareResultEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSkincareScoreEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.LiveDemoConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.engine.MakeupEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceStore;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.acne.SkinCareTutorialDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.acne.SkinScoreInputDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.AcneDaily;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinCareBrandCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinCareDaily;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.CloudBenchmarkUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.LocationCache;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.GpuBenchmarkActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraFeatureFlags;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCategoryCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCtrlBase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.SkinCareCompareView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye.TutorialHelper;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.debug.DebugTimer;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.Stopwatch;
import com.pf.common.utility.TextViewWatcher;
import com.pf.common.utility.Toaster;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraEventListener;
import com.pf.makeupcam.camera.CameraFeedback;
import com.pf.makeupcam.camera.CameraSession;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.camera.PreviewSize;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import w.Resolution;
import w.dialogs.AlertDialog;

/**
 * The surface callbacks start and stop the camera with the preview surface. The daily record
 * listeners refresh the diary and acne buttons. The analysis listener receives live reports and
 * face-check results. Most LiveCtrlBase members are empty or return fixed values, because this
 * screen has no panels, SKUs or video.
 */
public final class SkinCareCtrl implements SurfaceHolder.Callback, LiveCtrlBase,
        AcneDaily.RecordListener, SkinCareDaily.RecordListener, SkinCare.AnalysisListener {

    /**
     * Incremented in each onCreate to build a distinct brand-center registration key. For example,
     * the second controller created in a process registers under "SkinCareBrandCenter2".
     */
    private static int sessionCounter;
    /**
     * Process-wide. showPerformanceHint flips it with getAndSet, so at most one performance dialog
     * appears per process, across controllers.
     */
    private static final AtomicBoolean performanceHintShown = new AtomicBoolean(false);
    /**
     * Cleared by the frame-rate listener before it posts the hint. Slow frames arriving before the
     * dialog shows therefore do not post more hint requests.
     */
    private static boolean performanceHintEnabled = true;

    private final Activity activity;
    private final ActivityCameraHost cameraHost;
    private final View root;
    private final GPUImageCameraView cameraView;
    private final SkinCareCallback callback;
    private final ClickDebouncer debouncer;
    private final Handler handler;
    private final LocationHelper locationProvider;
    private final CameraWorker worker;
    private final CameraSession session;

    /**
     * Created in onCreate before bindViews, because bindViews passes it to the
     * CameraEventListener. Released in onDestroy.
     */
    private CameraFeedback feedback;
    /**
     * Set by configurePreview. It is true when the chosen preview is 640x480 or the estimated fps
     * is negative, and it gates the low-frame-rate performance hint.
     */
    private boolean lowPerformance;
    /**
     * Filled by configurePreview. Its previewSize is the buffer size the preview callback assumes
     * when cropping frames.
     */
    private LiveMakeupBenchmark.Result benchmarkResult;
    private GPUImageFilterGroup renderFilter;
    /**
     * Written on the render thread by the filter group's onOutputSizeChanged and read on the
     * camera executor by captureAnalysis. A capture is cancelled until a positive output size has
     * been reported.
     */
    private volatile boolean outputReady;
    private DetectPanel lightingPanel;
    private DetectPanel facePanel;
    private DetectPanel circlePanel;
    private FocusAreaView focusArea;
    /**
     * Set from the preview size's aspect ratio in applyPreviewRatio and returned by isLiveCamMode.
     */
    private boolean wideAspectRatio;
    /**
     * Chooses which image the compare button shows. enterCompare sets it and shows the before
     * image; leaveCompare clears it and shows the after image.
     */
    private boolean compareActive;
    /**
     * True while a countdown tick sequence is running. isSponsoredMode returns it, and
     * CountdownTick.run checks it to decide whether to keep counting.
     */
    private boolean countdownEnabled;
    /**
     * Latest capture, merged with the live report. It supplies the compare view images, the saved
     * files and the diary record. onDestroy recycles its source bitmap.
     */
    private LiveMakeupCtrl.LiveMakeupResult captureResult;
    /**
     * Set when the screen resumes while still in compare view. returnToPreview then restarts the
     * camera by recreating the surface instead of calling reopenCamera.
     */
    private boolean pendingCameraRestart;
    /**
     * Copy of the latest portrait live report, null while in landscape. captureAnalysis checks it
     * before saving, and mergeWithReport overwrites its fields in place.
     */
    private SkinCare.SkinAnalysisReport lastReport;
    private OrientationEventListener orientationListener;
    private TextViewWatcher viewLogger;
    /**
     * True when the signed-in user has records in the three-month period. It decides whether the
     * daily button is visible in live preview.
     */
    private boolean hasHistory;
    /**
     * Measures time spent on the live preview. Its elapsed time is sent with each capture event;
     * onPause stops it and onResume starts it again.
     */
    private Stopwatch stayTimer;
    private SkinCareBrandCenter brandCenter;
    private String brandCenterKey;
    /**
     * Non-null while a countdown is pending. updateReport creates it on the first valid report. It
     * is cancelled on an invalid report, in onPause and in resetCountdown.
     */
    private ShotAndCountdownTimer countdownTimer;
    private boolean isPaused;
    private TextView countdownText;
    private TextView takePhotoText;
    private TextView detectAcneText;
    private TextView skinDiaryText;
    private TextView bottomBarText;
    private View cameraFacingButton;
    private View cameraDailyButton;
    private View cameraBackButton;
    private View skinDetectRegion;
    private View skinScoreRegion;
    private View scorePanel;
    private View cameraHelpButton;
    private View compareButton;
    private View faceCenterRegion;
    private SkinCareCompareView compareView;
    private TextView skinAgeText;
    private TextView warningText;
    private TextView totalScoreText;
    private TextView skinHealthText;
    private View skinHealthView;
    private View skinDiaryButton;
    private View acneButton;
    private Display display;
    /**
     * Written under the synchronized startCamera and stopCamera on the camera executor.
     * CameraWorker.startPreview also nulls it when startPreview fails. The orientation listener
     * reads it on the UI thread only as a null check.
     */
    private Camera camera;
    private CameraEventListener cameraEvents;
    private int cameraId;

    /**
     * screenOn, resumed and surfaceValid are the three conditions startCamera requires. The screen
     * receiver and the lifecycle methods set them, and the surface callbacks flip surfaceValid.
     */
    private final AtomicBoolean screenOn = new AtomicBoolean(false);
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean surfaceValid = new AtomicBoolean(false);
    /**
     * Starts from the intent extra CAMERA_FACING_BACK, defaulting to front. changeCameraFacing
     * flips it, and startCamera then overwrites it with the facing of the camera actually opened.
     */
    private boolean facingBack = false;
    /**
     * The three preferences are read once at construction. The first feeds setSpotRemoval, the
     * second turns on feedback on each countdown tick, and the third feeds setBeautify in
     * applyOnPreview.
     */
    private final boolean beautyPreference = PreferenceHelper.getBeautyPref();
    private final boolean countdownVibration = PreferenceHelper.getSpeechPref();
    private final boolean faceShapePreference = PreferenceHelper.getKeepScreenPref();
    /**
     * Re-read in onCreate. When true, location updates are enabled on resume and the last location
     * is cached when a capture is saved.
     */
    private boolean quickLaunch = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
    /**
     * While true, the orientation, report and check-result handlers return at once. startCamera
     * clears it after a camera opens.
     */
    private final AtomicBoolean isIgnoreCallbacks = new AtomicBoolean(false);
    /**
     * Indexed by SkinCareDaily.Score ordinal. Each entry is bound in bindViews from
     * SkinCareDaily.SCORE_VIEW_IDS[i].
     */
    private final ScoreItemView[] scoreItems = new ScoreItemView[5];
    /**
     * Last quarter-turn index produced by the orientation listener. The listener acts only when
     * the quantized orientation differs from this value.
     */
    private int lastRotation = -1;
    /**
     * True when the device is turned a quarter or three quarters. Live reports are then discarded
     * and the detection panels are reset.
     */
    private final AtomicBoolean landscape = new AtomicBoolean(false);
    /**
     * Category the user last picked. It is passed to the skin care activity so it opens on that
     * score, and returnToPreview resets it to ALL.
     */
    private SkinCareDaily.Score scoreFilter = SkinCareDaily.Score.ALL;
    /**
     * Incremented by each saved capture and attached to result events as the capture count.
     */
    private int captureCount = 0;

    /**
     * On sign-in success it saves the capture and opens the diary with animation on the UI thread.
     * Both outcomes remove the callback, so it handles one sign-in attempt.
     */
    private final AccountManager.SignInCallback accountCallback = new AccountManager.SignInCallback() {
        @Override
        public void onSuccess() {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveAndOpenDiary(true);
                    }
                });
            }
            AccountManager.removeCallback(SkinCareCtrl.this.accountCallback);
            Log.debug("SkinCareCtrl", "SkinCareCtrl onSuccess");
        }

        @Override
        public void onFail(int errorCode) {
            AccountManager.removeCallback(SkinCareCtrl.this.accountCallback);
            Log.error("SkinCareCtrl", "SkinCareCtrl onFail");
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy. Screen-on also marks the surface
     * valid, so the next surfaceCreated or onResume can start the camera. The camera-button action
     * in the filter changes no flag here.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenOn.set(false);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOn.set(true);
                surfaceValid.set(true);
            }
            Log.debug("isScreenOn", String.valueOf(screenOn.get()));
        }
    };

    /**
     * Attached to the camera view on the first preview frame and detached in stopCamera. It feeds
     * the debug fps text and triggers the one-time performance hint.
     */
    private final FrameRenderer.RenderFrameRateListener renderListener = new FrameRenderer.RenderFrameRateListener() {
        private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugMode()
                || LiveDemoConfigHelper.getInstance().isShowFps();
        private final PublishSubject<Float> fpsSubject = PublishSubject.create();
        // Keeps only the last value per 500 ms window. At 30 reported rates per second, the debug
        // text updates at most twice a second with the newest rate.
        private final Disposable fpsDisposable = fpsSubject.throttleLast(500L, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Float>() {
                    @Override
                    public void accept(Float fps) throws Exception {
                        postFps(fps);
                    }
                }, RxSchedulers.ERROR_CONSUMER);

        @Override
        public void onFrameRate(float fps) {
            if (debugEnabled) {
                fpsSubject.onNext(fps);
            }
            // Posts the hint when the frame rate drops below 10 on a setup configurePreview marked
            // low-performance. The flag is cleared first so later slow frames cannot queue more
            // posts. Passing true lets the hint show even when live support is off.
            if (fps < 10.0f && lowPerformance
                    && !performanceHintShown.get()
                    && performanceHintEnabled) {
                performanceHintEnabled = false;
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
     * Receives an emission on the render thread for each preview frame after the first.
     * subscribeFrames takes the first emission to reveal the preview.
     */
    private final PublishSubject<Object> frameSubject = PublishSubject.create();
    /**
     * Starts disposed so onPause can dispose it even before any camera has started.
     */
    private Disposable frameDisposable = Disposables.disposed();
    /**
     * One-shot action run at the end of a successful startCamera and then replaced by a no-op, so
     * it runs at most once per assignment.
     */
    private Runnable pendingStart = Runnables.doNothing();

    /**
     * Attached to the score rows and the skin health view only while a valid report enables
     * selection, through applyScoreState.
     */
    private final View.OnClickListener scoreItemClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            onScoreItemClicked(v, true);
        }
    };

    private final View.OnClickListener compareToggle = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (compareActive) {
                leaveCompare();
            } else {
                enterCompare();
            }
        }
    };

    /**
     * Posted one second after the first preview frame. It registers this controller as the
     * analysis listener, so reports and check results start arriving only after the preview has
     * run briefly. onPause removes a pending post and clears the listener.
     */
    private final Runnable previewStallCheck = new Runnable() {
        @Override
        public void run() {
            session.getLiveMakeupCtrl().setAnalysisListener(SkinCareCtrl.this);
        }
    };

    /**
     * onCreate must be called before any other lifecycle method, because the views and listeners
     * are bound there. root is assigned before the handler is created because DebugInfoCallback
     * looks up its text views through findView when it is constructed.
     */
    SkinCareCtrl(
            Activity activity,
            ActivityCameraHost host,
            View root,
            GPUImageCameraView cameraView,
            SkinCareCallback callback) {

        this.activity = activity;
        this.cameraHost = host;
        this.root = root;
        this.cameraView = cameraView;
        this.callback = callback;
        this.debouncer = new ClickDebouncer();
        this.handler = new Handler(Looper.getMainLooper(), new DebugInfoCallback());
        this.locationProvider = new LocationHelper(activity, null);
        this.worker = new CameraWorker(this);
        // Applied effects are wrapped with EffectCallback. createApplyTask runs input.prepare() inline
        // and returns the same input rather than scheduling other work.
        this.session = new CameraSession(cameraView, MakeupEngine.getInstance(),
                GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {

            // Every applied effect gets an EffectCallback. Its success hook is empty and failures
            // are ignored, so effect results do not change this screen.
            @Override
            public ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyEffect(Class<?> keyWord, ApplyEffectCtrl.ApplyEffectInput input) {
                return FutureUtils.addCallback(super.applyEffect(keyWord, input), new EffectCallback(keyWord));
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
        this.facingBack = this.activity.getIntent().getBooleanExtra("CAMERA_FACING_BACK", false);
        // The session is constructed with CENTER_INSIDE, and the view's own GPUImage is then
        // switched to FIT_XY. The cropped preview frames fill the view stretched.
        this.cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        session.getLiveMakeupCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugMode());
        session.getLiveMakeupCtrl().setBeautify(TestConfigHelper.getInstance().isBeautyEnabled());
        final TestConfigHelper.PerformanceConfig testConfig = TestConfigHelper.getInstance().getPerformanceConfig();
        // A missing test performance config passes null to the live controller.
        session.getLiveMakeupCtrl().setPerformanceConfig(testConfig != null ? testConfig.getValue() : null);
        session.getLiveMakeupCtrl().setSkinCareMode(true);
        // Adds the skin toner effect to the session setting and zeroes face reshaper and eye
        // enlarger intensity. The live preview shows the skin without face-shape changes.
        session.setEffectSetting(session.getEffectSetting().put(BeautyMode.SKIN_TONER).build());
        EffectManager.getInstance().setIntensity(BeautyMode.FACE_RESHAPER, 0);
        EffectManager.getInstance().setIntensity(BeautyMode.EYE_ENLARGER, 0);
        EffectManager.getInstance().apply();
    }

    /**
     * Unchecked generic cast. A caller that assigns an id to the wrong view type fails with a
     * ClassCastException at the call site, not inside this method.
     */
    private <V extends View> V findView(int id) {
        return root.findViewById(id);
    }

    /**
     * In compare view, back returns to the live preview and restarts the stay timer. Otherwise it
     * stops livecam event sending and asks the callback to leave; with no callback nothing exits.
     */
    private void handleBack() {
        if (isComparing()) {
            returnToPreview();
            resetStayTimer();
            YMKSkincareResultEvent.create("back").setPage("cam_preview").send();
            YMKSkincareLivecam.start("show").send();
        } else {
            YMKSkincareLivecam.start("back").send();
            YMKSkincareLivecam.setSendEnabled(false);
            if (callback != null) {
                callback.onExit();
            }
        }
    }

    /**
     * Order matters. feedback must exist before bindViews creates the CameraEventListener,
     * bindViews must run before initButtons attaches listeners to the bound views, and
     * cameraEvents must exist before it is handed to the live controller.
     */
    @SuppressLint("CheckResult")
    public void onCreate() {
        Log.debug("SkinCareCtrl", "Create");
        display = activity.getWindowManager().getDefaultDisplay();
        lastRotation = display.getRotation() / 90;
        feedback = new CameraFeedback(activity);
        bindViews();
        initButtons();
        registerScreenReceiver();
        brandCenter = new SkinCareBrandCenter();
        // Fire-and-forget load. Values are ignored and errors go to the shared error consumer.
        brandCenter.load().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), RxSchedulers.ERROR_CONSUMER);
        sessionCounter++;
        brandCenterKey = "SkinCareBrandCenter" + sessionCounter;
        // The key travels in intents to the skin care and acne activities so they can find this
        // brand center.
        SkinCareBrandCenter.register(brandCenterKey, brandCenter);
        refreshQuickLaunch();
        CameraUtils.initialize(activity);
        Log.debug("SkinCareCtrl", "setIntentFromCamera to false");
        StatusManager.getInstance().setLocked(false);
        StatusManager.getInstance().setEnabled(false);
        StatusManager.getInstance().setDetectedFaces(Collections.emptyList());

        session.getLiveMakeupCtrl().setCameraEventListener(cameraEvents);
        SkinCareDaily.addListener(this);
        // Asks for one week of skin and acne records. The results come back through
        // onSkinRecordsLoaded and onAcneRecordsLoaded, which refresh the daily and acne buttons.
        SkinCareDaily.requestRecords(SkinCareDaily.Period.TITLE_1W, false);
        AcneDaily.addListener(this);
        AcneDaily.requestRecords(SkinCareDaily.Period.TITLE_1W, false);

        // On the first entry, with the intro experiment on and permissions passed, analysis is
        // held off until the tutorial is dismissed. Dismissal stores the first-entry flag as
        // false. applyCameraDefaults checks the same flag, so the camera cannot turn analysis on
        // while the tutorial is open.
        if (ABTestController.syncSkinCareIntro()
                && PreferenceStore.getInstance().getBoolean("FIRST_ENTER_SKIN_CARE", true)
                && PermissionChecker.forActivity(activity).pass()) {
            session.getLiveMakeupCtrl().setAnalysisEnabled(false);
            SkinCareTutorialDialog dialog = new SkinCareTutorialDialog(activity);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PreferenceStore.getInstance().putBoolean("FIRST_ENTER_SKIN_CARE", false);
                    session.getLiveMakeupCtrl().setAnalysisEnabled(true);
                }
            });
            dialog.show();
        }
    }

    public void onStart() {
        Log.debug("SkinCareCtrl", "Start");
        focusArea.onStart();
    }

    /**
     * Has two paths. In live preview it resets the countdown and score UI and starts the camera.
     * In compare view it keeps the captured result on screen and marks the camera for a later
     * restart.
     */
    public void onResume() {
        Log.debug("SkinCareCtrl", "Resume");
        isPaused = false;
        LiveMakeupCtrl.setPaused(false);
        resumed.set(true);

        if (!isComparing()) {
            resetCountdown();
            warningText.setText(Globals.getAppContext().getString(R.string.skin_care_keep_your_face_inside_the_circle));
            if (Camera.getNumberOfCameras() == 1) {
                cameraFacingButton.setVisibility(View.INVISIBLE);
            }
            screenOn.set(true);
            // If the surface is already valid the camera starts now. Otherwise the view is hidden
            // and shown again to force a new surface, whose surfaceCreated then calls
            // worker.start.
            if (surfaceValid.get()) {
                worker.start();
            } else {
                setPreviewAlpha(false);
                cameraView.setVisibility(View.INVISIBLE);
                cameraView.setVisibility(View.VISIBLE);
            }
            warningText.setText(Globals.getAppContext().getString(R.string.skin_care_keep_your_face_inside_the_circle));
            orientationListener.enable();
            YMKSkincareLivecam.resetScoreShow();
            YMKSkincareLivecam.start("show").send();
            // The first resume creates the stopwatch; later resumes restart the one that onPause
            // stopped.
            if (stayTimer == null) {
                stayTimer = new Stopwatch();
            } else {
                stayTimer.start();
            }
        } else {
            // The captured report is re-applied without animation. isComparing is true, so
            // updateReport does not start a countdown.
            pendingCameraRestart = true;
            updateReport(captureResult.report, false);
            YMKSkincareResultEvent.create("show").setAcneShown(acneButton.getVisibility() == View.VISIBLE).setPage("cam_preview").send();
        }

        viewLogger.watch(warningText);

        session.getLiveMakeupCtrl().resume();

        if (quickLaunch) {
            locationProvider.setEnabled(true);
        }
    }

    /**
     * Stops orientation and text watching, removes the stall check and clears the analysis
     * listener so no report starts a countdown. It then queues the camera stop and clears all
     * three start flags, so a late surfaceCreated cannot reopen the camera. Finally it pauses the
     * live controller, drops queued frames, disposes the first-frame subscription and cancels any
     * countdown, so no auto-capture fires while paused.
     */
    public void onPause() {
        Log.debug("SkinCareCtrl", "Pause");
        locationProvider.setEnabled(false);
        orientationListener.disable();
        viewLogger.unwatch();

        handler.removeCallbacks(previewStallCheck);

        session.getLiveMakeupCtrl().setAnalysisListener((SkinCare.AnalysisListener) null);
        worker.stop();

        screenOn.set(false);
        resumed.set(false);
        surfaceValid.set(false);

        setPreviewAlpha(false);
        session.getLiveMakeupCtrl().pause();
        session.getLiveMakeupCtrl().clearFrames();
        frameDisposable.dispose();

        if (stayTimer != null) {
            stayTimer.stop();
        }

        isPaused = true;

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    public void onStop() {
        Log.debug("SkinCareCtrl", "Stop");
        focusArea.onStop();
    }

    /**
     * Assumes onCreate ran, since it unregisters the receiver registered there. The captured
     * source bitmap is recycled here, so nothing may draw it after destroy.
     */
    public void onDestroy() {
        Log.debug("SkinCareCtrl", "Destroy");
        AccountManager.removeCallback(accountCallback);
        activity.unregisterReceiver(screenReceiver);
        feedback.release();
        if (captureResult != null && captureResult.sourceBitmap != null) {
            Log.debug("FABRIC_CANT_DRAW_TAG", "onDestroy - mSkinCareCaptureResult.originalResultImage.recycle()");
            captureResult.sourceBitmap.recycle();
        }
        // Resets the compare UI and resumes the live controller before it is released.
        exitCompare();
        session.getLiveMakeupCtrl().release();
        SkinCareDaily.removeListener(this);
        AcneDaily.removeListener(this);
    }

    /**
     * Shrinks the text of the view, down to half its size, until it fits the view's width on one
     * line; done on every layout of the view.
     */
    static void fitTextSize(final TextView view) {
        final float original = view.getTextSize();
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int available = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
                CharSequence text = view.getText();
                if (available <= 0 || text == null) {
                    return;
                }
                // Each layout starts again from the original size, so text can grow back when the
                // view widens. For example, text measuring 600 px at 40 px in a 500 px view steps
                // down to 33 px, where 600 × 33 / 40 = 495 fits. The size never goes below 20 px.
                float size = original;
                android.graphics.Paint paint = new android.graphics.Paint(view.getPaint());
                paint.setTextSize(size);
                while (size > original / 2 && paint.measureText(text, 0, text.length()) > available) {
                    size -= 1f;
                    paint.setTextSize(size);
                }
                // Setting the size triggers another layout. That layout computes the same size and
                // skips this call, which ends the cycle.
                if (size != view.getTextSize()) {
                    view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size);
                }
            }
        });
    }

    /**
     * Camera, enter, and any key CameraCtrl.isCaptureKey accepts count as shutter keys.
     */
    public boolean isShutterKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_CAMERA
                || keyCode == KeyEvent.KEYCODE_ENTER
                || CameraCtrl.isCaptureKey(keyCode);
    }

    public boolean isVolumeKey(int keyCode) {
        // Back counts as a volume-style key only while LiveMakeupCtrl.isBusy() reports true.
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_CAMERA
                || keyCode == KeyEvent.KEYCODE_BACK && LiveMakeupCtrl.isBusy();
    }

    /**
     * Always consumes the back press; handleBack decides between leaving compare view and exiting.
     */
    public boolean onBackPressed() {
        handleBack();
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.debug("SkinCareCtrl", "surfaceCreated");
        if (screenOn.get() && resumed.get()) {
            surfaceValid.set(true);
            worker.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.debug("SkinCareCtrl", "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.debug("SkinCareCtrl", "surfaceDestroyed");
        surfaceValid.set(false);
        worker.stop();
        setPreviewAlpha(false);
    }

    /**
     * Hides the preview through alpha rather than visibility, so the surface and its callbacks
     * stay alive while the preview is hidden.
     */
    private void setPreviewAlpha(boolean visible) {
        cameraView.setAlpha(visible ? 1.0f : 0.0f);
    }

    private void bindViews() {
        focusArea = (FocusAreaView) findView(R.id.focusAreaView);
        cameraFacingButton = findView(R.id.cameraFacingButton);
        cameraDailyButton = findView(R.id.cameraDailyButton);
        cameraBackButton = findView(R.id.cameraBackButton);
        skinDetectRegion = findView(R.id.skinDetectRegion);
        skinScoreRegion = findView(R.id.skinScoreRegion);
        scorePanel = findView(R.id.scorePanel);
        cameraEvents = new CameraEventListener(feedback, focusArea);
        compareView = (SkinCareCompareView) findView(R.id.detail_image);
        skinAgeText = (TextView) findView(R.id.skinAge);
        warningText = (TextView) findView(R.id.faceCenterWaringText);
        faceCenterRegion = findView(R.id.faceCenterRegion);
        countdownText = (TextView) findView(R.id.countdownTextView);
        takePhotoText = (TextView) findView(R.id.takePhotoText);
        compareButton = findView(R.id.compareButton);
        totalScoreText = (TextView) findView(R.id.totalScore);
        skinHealthText = (TextView) findView(R.id.skinHealthText);
        skinHealthView = findView(R.id.skinHealth);
        skinDiaryButton = findView(R.id.skinDiaryBtn);
        // The event is sent on every click, but the diary opens only from compare view, where a
        // capture exists to save.
        skinDiaryButton.setOnClickListener(debouncer.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YMKSkincareResultEvent.create("skin_diary").setCaptureCount(captureCount).setPage("cam_preview").send();

                if (isComparing()) {
                    openSkinDiary();
                }
            }
        }));
        acneButton = findView(R.id.dectecAcneBtn);
        // Opens the acne camera, passing on the back-to-makeup-cam flag, the brand center key and
        // this activity as the back target. The current activity then finishes.
        acneButton.setOnClickListener(debouncer.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YMKSkincareResultEvent.create("acne_cam").setCaptureCount(captureCount).setPage("cam_preview").send();
                YMKAcneCamEvent.setSource(YMKAcneCamEvent.Source.SKINCARE_PREVIEW, null);
                YMKAcneDiagnosticEvent.setSource(YMKAcneDiagnosticEvent.Source.SKINCARE_PREVIEW, null);
                Intent intent = new Intent(activity, AcneCamActivity.class);
                intent.putExtra(
                        "SKINCAM_BACK_TO_MAKEUPCAM",
                        activity.getIntent() != null ? activity.getIntent().getBooleanExtra("SKINCAM_BACK_TO_MAKEUPCAM", false) : false
                );
                intent.putExtra("BRAND_CENTER_KEY", brandCenterKey);
                intent.putExtra(Globals.getAppContext().getString(R.string.BACK_TARGET_CLASS), SkinCareActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        }));
        // Binds one row per SkinCareDaily.SCORE_VIEW_IDS entry.
        for (int i = 0; i < scoreItems.length; i++) {
            scoreItems[i] = new ScoreItemView(findView(SkinCareDaily.SCORE_VIEW_IDS[i]));
        }

        // Each panel pairs a container view with its label. onSkinCareCheckResult drives them
        // through setState.
        lightingPanel = new DetectPanel(R.id.detectLightingPanel, R.id.detectLighting);
        facePanel = new DetectPanel(R.id.detectFacePanel, R.id.detectFace);
        circlePanel = new DetectPanel(R.id.detectFaceInCirclePanel, R.id.detectFaceInCircle);
        if (TestConfigHelper.getInstance().isDebugMode()) {
            findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
        refreshDailyButton();
        refreshAcneButton();
        loadTutorialButton();
        detectAcneText = (TextView) findView(R.id.detectAcneText);
        skinDiaryText = (TextView) findView(R.id.skinDiaryText);
        bottomBarText = (TextView) findView(R.id.bottomBarTextSample);
        // The hidden sample holds the longer label. Once the acne button is visible, the sample's
        // laid-out text size is copied to both bottom buttons and the listener removes itself.
        // Layouts before the button shows copy nothing.
        applyBottomBarText(bottomBarText);
        bottomBarText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (SkinCareCtrl.this.acneButton.getVisibility() == View.VISIBLE) {
                    SkinCareCtrl.this.bottomBarText.removeOnLayoutChangeListener(this);
                    float size = SkinCareCtrl.this.bottomBarText.getTextSize();
                    SkinCareCtrl.this.detectAcneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    SkinCareCtrl.this.skinDiaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
            }
        });
    }

    // Uses the longer of the two labels so the bottom bar buttons share one text size.
    public static void applyBottomBarText(TextView textView) {
        String detectAcneText = AppContext.getContext().getString(R.string.detect_acne);
        String analyzeSkinText = AppContext.getContext().getString(R.string.analyze_skin);
        // On equal lengths the acne label is used.
        textView.setText(detectAcneText.length() < analyzeSkinText.length() ? analyzeSkinText : detectAcneText);
    }

    /**
     * Reads the records in the task and applies the result in done. A signed-out user or an empty
     * three-month fill yields false, which hides the daily button. INVISIBLE keeps its layout
     * space.
     */
    private void refreshDailyButton() {
        new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void in) throws PromisedTask.TaskError {
                UserInfo userInfo = AccountManager.getAccountInfo();
                boolean result = false;
                if (userInfo != null) {
                    TreeMap<Date, SkinCareDaily.SkinRecord> list1W = SkinCareDaily.queryRecords(SkinCareDaily.Period.TITLE_1W);
                    TreeMap<Date, SkinCareDaily.SkinRecord> list3M = SkinCareDaily.fillPeriod(new Date(), list1W, SkinCareDaily.Period.TITLE_3M, false);
                    if (list3M != null && !list3M.isEmpty()) {
                        result = true;
                    }
                }
                return result;
            }
        }.execute(null).done(new PromisedTask.Callback<Boolean>() {
            @Override
            protected void onDone(Boolean hasHistory) {
                SkinCareCtrl.this.hasHistory = hasHistory;
                SkinCareCtrl.this.cameraDailyButton.setVisibility(hasHistory ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Skipped entirely when AcneDaily.isEnabled() is false. Otherwise it restyles the diary and acne
     * buttons once acne records exist.
     */
    private void refreshAcneButton() {
        if (!AcneDaily.isEnabled()) {
            return;
        }
        new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void in) throws PromisedTask.TaskError {
                UserInfo userInfo = AccountManager.getAccountInfo();
                boolean result = false;
                if (userInfo != null) {
                    TreeMap<Date, AcneDaily.AcneRecord> list1W = AcneDaily.queryRecords(SkinCareDaily.Period.TITLE_1W);
                    TreeMap<Date, AcneDaily.AcneRecord> list3M = AcneDaily.fillPeriod(new Date(), list1W, SkinCareDaily.Period.TITLE_3M, false);
                    if (list3M != null && !list3M.isEmpty()) {
                        result = true;
                    }
                }
                return result;
            }
        }.execute(null).done(new PromisedTask.Callback<Boolean>() {
            @Override
            protected void onDone(Boolean value) {
                // A false result changes nothing, so the restyle only moves one way while the
                // controller lives.
                if (value) {
                    skinDiaryButton.setBackgroundColor(Color.WHITE);
                    ImageView skinDiaryImg = (ImageView) skinDiaryButton.findViewById(R.id.skinDiaryImg);
                    skinDiaryImg.setImageResource(R.drawable.ico_skincare_calendar_green);
                    TextView diaryText = (TextView) skinDiaryButton.findViewById(R.id.skinDiaryText);
                    diaryText.setTextColor(ResourceUtils.getColor(R.color.skin_care_main_style_color));
                    acneButton.setBackgroundColor(ResourceUtils.getColor(R.color.skin_care_acne_main_color));
                    ImageView cam = (ImageView) acneButton.findViewById(R.id.detectAcneImg);
                    cam.setImageResource(R.drawable.ico_skincare_camera_wht_l);
                    TextView acneText = (TextView) acneButton.findViewById(R.id.detectAcneText);
                    acneText.setTextColor(Color.WHITE);
                    View redDot = acneButton.findViewById(R.id.redDot);
                    redDot.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Enables livecam event sending and keeps the screen on. This controller becomes the surface
     * callback, so surface creation and destruction drive the camera from here on.
     */
    private void initButtons() {

        YMKSkincareLivecam.setSendEnabled(true);
        YMKSkincareLivecam.resetScoreShow();
        cameraView.setKeepScreenOn(true);
        cameraView.getHolder().addCallback(this);

        cameraFacingButton.setOnClickListener(debouncer.wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Acts only when LiveMakeupCtrl.compareAndSetBusy(false, true) allows it. The buttons are disabled
                // until startCamera re-enables them.
                if (LiveMakeupCtrl.compareAndSetBusy(false, true)) {
                    setCameraButtons(false);
                    worker.switchSession();
                    YMKSkincareLivecam.start("change_camera").send();
                }
            }
        }));

        // In compare view the click saves the capture and opens the diary. In live preview it
        // opens the skin care activity directly with the current score filter and finishes this
        // one.
        cameraDailyButton.setOnClickListener(debouncer.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YMKSkincareResultEvent.create("see_diary").setCaptureCount(captureCount).setPage("cam_preview").send();
                if (isComparing()) {
                    openSkinDiary();
                } else {
                    ActivityHelper.startSkinCareActivity(activity, SkinCareActivity.class, false, scoreFilter, facingBack, brandCenterKey, false);
                    activity.finish();
                    YMKSkincareLivecam.start("skin_diary").send();
                    YMKSkincareLivecam.setSendEnabled(false);
                }
            }
        }));
        cameraBackButton.setOnClickListener(debouncer.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while another action holds the busy flag, such as a capture or a camera
                // switch.
                if (LiveMakeupCtrl.compareAndSetBusy(false, true)) {
                    handleBack();
                }
            }
        }));

        // The camera null check keeps orientation handling off until a camera is open.
        orientationListener = new OrientationEventListener(activity, 3) {
            @Override
            public void onOrientationChanged(int rotation) {
                if (camera == null || rotation == OrientationEventListener.ORIENTATION_UNKNOWN || isIgnoreCallbacks.get()) {
                    return;
                }
                // Quantizes to the nearest quarter turn. 44 gives 89/90 = 0, 46 gives 91/90 = 1,
                // 300 gives 345/90 = 3, and 350 gives 395 % 360 = 35, then 0.
                rotation = ((rotation + 45) % 360) / 90;
                if (rotation == lastRotation) {
                    return;
                }
                lastRotation = rotation;

                // Entering landscape clears the scores and shows the landscape warning. Returning
                // to portrait leaves the text for the next check result to replace.
                boolean newLandscape = lastRotation == 1 || lastRotation == 3;
                if (newLandscape != landscape.get()) {
                    landscape.set(newLandscape);
                    if (newLandscape) {
                        resetScoreUi();
                        warningText.setText(Globals.getAppContext().getString(R.string.skin_care_landscape_warning));
                    }
                }
            }
        };
        viewLogger = new TextViewWatcher(activity);
    }

    /**
     * A null listener clears the click handler; a non-null one is wrapped by the debouncer. Null
     * views are skipped.
     */
    private void setClickListeners(View.OnClickListener onClickListener, View... views) {
        for (View view : views) {
            if (view != null) {
                if (onClickListener != null) {
                    view.setOnClickListener(debouncer.wrap(onClickListener));
                } else {
                    view.setOnClickListener(null);
                }
            }
        }
    }

    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_CAMERA_BUTTON);

        activity.registerReceiver(screenReceiver, intentFilter);
    }

    private void refreshQuickLaunch() {
        quickLaunch = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
        runQuickLaunchBenchmark();
    }

    /**
     * Runs only when no benchmark is stored and camera permission is granted. It then turns a
     * cloud result into front and back camera estimates and stores them. For a 1920x1080 model the
     * pixel count passed to the estimates is 2073600. A null cloud result stores nothing.
     */
    private void runQuickLaunchBenchmark() {
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.hasBenchmarkResult() &&
                PermissionRequest.isGranted(activity, Manifest.permission.CAMERA)) {
            CloudBenchmarkUnit.BenchmarkResult result = CloudBenchmarkUnit.getResult();
            if (result != null) {
                QuickLaunchPreferenceHelper.QuickLaunchSettings.setBenchmarkSource(result.source);

                final CloudBenchmarkUnit.DeviceModel deviceModel = result.model;
                Resolution resolution = new Resolution(deviceModel.res_width, deviceModel.res_height);
                float pixelCount = resolution.getWidth() * resolution.getHeight();
                final LiveMakeupBenchmark.Result frontCameraResult = CameraUtils.estimateBenchmark(Camera.CameraInfo.CAMERA_FACING_FRONT, deviceModel.fps, pixelCount);
                final LiveMakeupBenchmark.Result backCameraResult = CameraUtils.estimateBenchmark(Camera.CameraInfo.CAMERA_FACING_BACK, deviceModel.fps, pixelCount);
                saveBenchmark(new GpuBenchmarkActivity.BenchmarkResult.Builder()
                        .setResolution(resolution)
                        .setCpuFps(deviceModel.cpu_fps)
                        .setGpuFps(deviceModel.fps)
                        .setFrontCameraResult(CameraUtils.toScore(frontCameraResult))
                        .setBackCameraResult(CameraUtils.toScore(backCameraResult))
                        .build());

                QuickLaunchPreferenceHelper.QuickLaunchSettings.setResolution(resolution);
                QuickLaunchPreferenceHelper.QuickLaunchSettings.updateBenchmarkTime();
            }

        } else {
            CameraFeatureFlags.updateLiveSupport();
        }
    }

    /**
     * Claims the busy flag and disables the buttons before capturing. If the camera is missing or
     * the flag is already held, it returns a failed future and leaves the buttons alone.
     */
    private ListenableFuture<Void> captureWithPreview(final SkinCare.SkinAnalysisParameters parameters, final String viewAction) {
        if (camera != null && LiveMakeupCtrl.compareAndSetBusy(false, true)) {
            setCameraButtons(false);
            return captureAnalysisAsync(parameters, viewAction);
        }
        return Futures.immediateFailedFuture(new IllegalStateException("Camera is not ready"));
    }

    private void setCameraButtons(boolean enabled) {
        // Disabling also calls setPressed(false) on the back and facing buttons; enabling only calls
        // setEnabled(true).
        CameraButtonsHelper helper = CameraButtonsHelper.of(new View[]{cameraBackButton, cameraFacingButton});
        if (!enabled) {
            helper.setPressed(false);
        }
        helper.setEnabled(enabled);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the buttons keep their layout space when hidden.
     */
    private void setBackAndFacingVisibility(boolean visible) {
        if (visible) {
            cameraBackButton.setVisibility(View.VISIBLE);
            cameraFacingButton.setVisibility(View.VISIBLE);
        } else {
            cameraBackButton.setVisibility(View.INVISIBLE);
            cameraFacingButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on the camera executor. The UI changes are posted, while stop, pause and start run in
     * sequence on this thread, so the new camera opens only after the old one is released.
     */
    private void reopenCamera() {
        Log.debug("SkinCareCtrl", "reopenCamera");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewAlpha(false);
                setCameraButtons(false);
            }
        });
        stopCamera();
        if (session.getLiveMakeupCtrl() != null) {
            session.getLiveMakeupCtrl().pause();
        }
        startCamera();
    }

    /**
     * Stops the camera on the executor, then flips the facing on the UI thread. From there
     * worker.start queues startCamera, which reads the real facing of the camera it opens.
     */
    private void changeCameraFacing() {
        Log.debug("SkinCareCtrl", "changeCameraFacing");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewAlpha(false);
            }
        });
        stopCamera();
        if (session.getLiveMakeupCtrl() != null) {
            session.getLiveMakeupCtrl().pause();
        }
        Globals.postToUiThread(new Runnable() {
            @Override
            public void run() {
                facingBack = !facingBack;
                worker.start();
            }
        });
    }

    /**
     * Synchronized and guarded by the static flag, so concurrent callers show one dialog. It needs
     * live support or force, and the user must not have opted out. Ticking the checkbox and
     * pressing OK stores the opt-out.
     */
    private synchronized void showPerformanceHint(final boolean force) {
        boolean doNotAsk = PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false);
        if ((CameraFeatureFlags.isLiveSupported() || force) && !doNotAsk) {
            if (performanceHintShown.getAndSet(true)) {
                // only one performance hint is allowed
                return;
            }
            new AlertDialog.Builder(activity)
                    .withCheckBox()
                    .setMessage(R.string.camera_live_makeup_warning_message)
                    .setCheckBoxText(R.string.Message_Dialog_Do_not_ask_me_agian)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.OnCheckedClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isCheck) {
                            if (isCheck) {
                                PreferenceHelper.putBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                            }
                        }
                    }).show();
        }
    }

    boolean hasCameraPermission() {
        return PermissionRequest.hasPermissions(activity, CameraCtrl.getRequiredPermissions());
    }

    /**
     * Stores the resolution, fps values and per-camera results, then recomputes live support from
     * the stored values.
     */
    private static void saveBenchmark(final GpuBenchmarkActivity.BenchmarkResult result) {
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBenchmark(result.resolution, result.cpuFps, result.gpuFps);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setFrontCameraResult(result.frontCameraResult);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBackCameraResult(result.backCameraResult);
        CameraFeatureFlags.updateLiveSupport();
    }

    /**
     * DebugInfoCallback shows message code 1 as the fps line. stopCamera posts -1 to blank it with
     * a negative reading.
     */
    private void postFps(float fps) {
        handler.obtainMessage(1, fps).sendToTarget();
    }

    /**
     * Synchronized with stopCamera and run on the camera executor. An already open camera only
     * gets its buttons re-enabled. If any start condition is missing it returns with the buttons
     * still disabled by worker.start.
     */
    private synchronized void startCamera() {
        boolean shouldStart = surfaceValid.get() && screenOn.get() && resumed.get();
        if (camera != null || !shouldStart) {
            if (camera != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setCameraButtons(true);
                    }
                });
            }
            return;
        }
        Log.debug("SkinCareCtrl", "startCamera");
        try {
            // Passes 0 for back and 1 for front, the same values as Camera.CameraInfo's facing
            // constants.
            cameraId = CameraUtils.findCameraId(facingBack ? 0 : 1);
            try {
                camera = Camera.open(cameraId);
            } catch (Exception e) {
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception release) {
                        // no-op
                    }
                }
                camera = null;
                if (!PackageUtils.isInstalled(Globals.getAppContext(), "com.huawei.pmplus")
                        && !PackageUtils.isInstalled(Globals.getAppContext(), "com.lbe.security.miui")
                        && !Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")
                        && !Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toaster.show(R.string.camera_permission_warning_message);
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toaster.show(R.string.camera_permission_warning_message);
                        }
                    });
                }
                // Any open failure queues the permission toast and leaves the screen through
                // handleBack.
                handleBack();
                return;
            }
            isIgnoreCallbacks.set(false);
            // configurePreview picks the preview size and writes the first set of parameters.
            // applyPreviewRatio then posts the wide-ratio check for that size.
            applyPreviewRatio(configurePreview());
            facingBack = CameraUtils.getCameraFacing(cameraId) == Camera.CameraInfo.CAMERA_FACING_BACK;
            Log.debug("FacingBack", String.valueOf(facingBack));
            Camera.Parameters parameters = camera.getParameters();

            updateDisplayOrientation();
            // Only when the demo config asks for continuous focus. This replaces the focus mode
            // configurePreview chose. On the back camera, live makeup is paused while focus moves,
            // so frames taken mid-focus are not processed.
            if (LiveDemoConfigHelper.getInstance().isContinuousFocusEnabled()) {
                if (CameraUtils.supportsContinuousFocus(parameters)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    if (facingBack) {
                        camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                            @Override
                            public void onAutoFocusMoving(boolean moving, Camera camera) {
                                Log.debug("onAutoFocusMoving", String.valueOf(moving));
                                if (moving) {
                                    LiveMakeupCtrl.setPaused(true);
                                } else {
                                    LiveMakeupCtrl.setPaused(false);
                                }
                            }
                        });
                    }
                } else if (CameraUtils.supportsAutoFocus(parameters)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
            camera.setParameters(parameters);

            // The preview size chosen by configurePreview. The callback assumes every buffer has
            // these dimensions before cropping.
            final int previewWidth = benchmarkResult.previewSize.width;
            final int previewHeight = benchmarkResult.previewSize.height;
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                // True until the first callback's finally block runs, including a callback whose
                // frame was dropped.
                private boolean firstFrame = true;

                private final DebugTimer cropTimer = DebugTimer.create(TestConfigHelper.getInstance().isDebugMode(), "cropNV21");

                // Last cropped frame size. The live controller and filter are told the size only
                // when a frame differs from it.
                private int frameW = previewWidth;

                private int frameH = previewHeight;

                // Queued with runOnDraw, so frameSubject emits on the render thread as frames are
                // drawn.
                private final Runnable frameRunnable = new Runnable() {
                    @Override
                    public void run() {
                        frameSubject.onNext(this);
                    }
                };

                @Override
                public void onPreviewFrame(final byte[] data, final Camera previewCamera) {
                    if (data == null) {
                        return;
                    }
                    try {
                        // The first frame attaches the fps listener and schedules the delayed
                        // analysis-listener registration. Every later frame queues one emission to
                        // frameSubject.
                        if (firstFrame) {
                            cameraView.setRenderFrameRateListener(renderListener);
                            handler.postDelayed(previewStallCheck, 1000L);
                        } else {
                            session.getCameraView().getGPUImage().runOnDraw(frameRunnable);
                        }

                        // Current render output size. cropFrame uses it as the target aspect
                        // ratio.
                        final int viewW = cameraView.getGPUImage().getRenderer().getOutputWidth();
                        final int viewH = cameraView.getGPUImage().getRenderer().getOutputHeight();
                        LiveMakeupCtrl.PreviewFrame frame;
                        try {
                            frame = cropFrame(data, previewWidth, previewHeight, viewW, viewH);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            Camera.Size size = previewCamera.getParameters().getPreviewSize();
                            String message = String.format(Locale.US, "data.length=%d, previewW=%d, previewH=%d, frameW=%d, frameH=%d, cameraW=%d, cameraH=%d",
                                    data.length, previewWidth, previewHeight, viewW, viewH, size.width, size.height);
                            Log.error("SkinCareCtrl", message, e);
                            return;
                        }

                        if (frame.width != frameW || frame.height != frameH) {
                            frameW = frame.width;
                            frameH = frame.height;
                            if (camera != null) {
                                // The same frame size is pushed to both the controller and the
                                // live filter, so their frame geometry matches the cropped buffer.
                                session.getLiveMakeupCtrl().setPreviewSize(camera.new Size(frameW, frameH));
                            }
                            session.getLiveMakeupCtrl().getLiveFilter().setFrameSize(frameW, frameH);
                        }
                        session.getLiveMakeupCtrl().processFrame(frame);
                    } finally {
                        firstFrame = false;
                    }
                }

                // Works out how the buffer is rotated relative to the screen, then crops it in
                // place to the view's aspect ratio. When the camera info cannot be read, the
                // uncropped frame is returned.
                private LiveMakeupCtrl.PreviewFrame cropFrame(byte[] data, int previewWidth, int previewHeight, int viewW, int viewH) {
                    LiveMakeupCtrl.PreviewFrame frame = new LiveMakeupCtrl.PreviewFrame();
                    frame.data = data;
                    frame.width = previewWidth;
                    frame.height = previewHeight;
                    frame.isFirstFrame = firstFrame;

                    // Rotation
                    Camera.CameraInfo info;
                    try {
                        info = CameraUtils.getCameraInfo(cameraId);
                    } catch (Exception e) {
                        Log.error("SkinCareCtrl", "onApplyOnPreview", e);
                        return frame;
                    }
                    int degrees;
                    switch (display.getRotation()) {
                        case Surface.ROTATION_0:
                            degrees = 0;
                            break;
                        case Surface.ROTATION_90:
                            degrees = 90;
                            break;
                        case Surface.ROTATION_180:
                            degrees = 180;
                            break;
                        case Surface.ROTATION_270:
                            degrees = 270;
                            break;
                        default:
                            degrees = 0;
                            break;
                    }
                    int result;
                    // Front example: sensor orientation 270 with display rotation 0 gives 270,
                    // mirrored to (360 - 270) % 360 = 90, which is ROTATION_90. Back example:
                    // sensor 90 with display rotation 90 gives (90 - 90 + 360) % 360 = 0, which is
                    // NORMAL.
                    if (!facingBack) { // front-facing
                        result = (info.orientation + degrees) % 360;
                        result = (360 - result) % 360;  // compensate the mirror
                    } else { // back-facing
                        result = (info.orientation - degrees + 360) % 360;
                    }
                    Rotation rotation;
                    switch (result) {
                        case 90:
                            rotation = Rotation.ROTATION_90;
                            break;
                        case 180:
                            rotation = Rotation.ROTATION_180;
                            break;
                        case 270:
                            rotation = Rotation.ROTATION_270;
                            break;
                        default:
                            rotation = Rotation.NORMAL;
                            break;
                    }

                    // Crop
                    int dstW, dstH;
                    // With a quarter-turn rotation the buffer's width runs along the view's
                    // height, so the view's sides are swapped to compare against previewHeight /
                    // previewWidth.
                    if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270) {
                        dstW = viewW;
                        dstH = viewH;
                    } else {
                        dstW = viewH;
                        dstH = viewW;
                    }
                    float srcRatio = (float) previewHeight / previewWidth;
                    float dstRatio = (float) dstW / dstH;
                    // Example with a 1280x720 buffer (ratio 0.5625), rotated 90. A 1080x1920 view
                    // gives 0.5625, so nothing is cropped. A 1080x1440 view gives 0.75, so the
                    // width is cut to 720 / 0.75 = 960 with x = 160. A 1080x2400 view gives 0.45,
                    // so the height is cut to 1280 × 0.45 = 576 with y = 72.
                    if (srcRatio != dstRatio) {
                        Rect cropRect;
                        if (srcRatio / dstRatio >= 1) {
                            int h = (int) (previewWidth * dstRatio);
                            h = align16(h);
                            int y = (previewHeight - h) / 2;
                            cropRect = new Rect(0, y, previewWidth, y + h);
                        } else {
                            int w = (int) (previewHeight / dstRatio);
                            w = align16(w);
                            int x = (previewWidth - w) / 2;
                            cropRect = new Rect(x, 0, x + w, previewHeight);
                        }
                        DebugTimer.Token token = cropTimer.start();
                        // Crops in place in the same buffer; frame.data keeps pointing at it.
                        CameraUtils.cropNV21(data, previewWidth, previewHeight, cropRect);
                        token.close();
                        frame.data = data;
                        frame.width = cropRect.width();
                        frame.height = cropRect.height();
                    }
                    return frame;
                }

                // Rounds down to a multiple of 16, for example 970 becomes 960. The cropped side
                // may come out a few pixels shorter than the exact ratio.
                private int align16(int w) {
                    return w - w % 16;
                }
            });
            // Hands the open camera and its id to the live controller before the UI-side setup is
            // posted.
            session.getLiveMakeupCtrl().setCamera(camera, cameraId);
            finishCameraSetup();

            pendingStart.run();
            pendingStart = Runnables.doNothing();
        } catch (Exception e) {
            Log.debug("SkinCareCtrl", "startCamera", e);
            if (camera != null) {
                camera.release();
                camera = null;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toaster.show(R.string.launcherNoCameraAvailable);
                    handleBack();
                }
            });
        }
    }

    /**
     * Runs on the main handler. It lays out, wires the focus events, installs the render filter on
     * the preview thread, enables the buttons and subscribes for the first frame, then queues
     * startPreview on the executor. The subscription exists before frames can flow, so the
     * PublishSubject emission is not missed.
     */
    private void finishCameraSetup() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    cameraView.requestLayout();
                    applyCameraEvents();
                    applyOnPreview();
                    setCameraButtons(true);

                    subscribeFrames();
                    markReady();

                    worker.startPreview();
                } catch (Exception e) {
                    Log.error("SkinCareCtrl", "setupCameraParameters", e);
                }
            }

            // Shows the preview and applies the skin care defaults once the first frame arrives.
            private void subscribeFrames() {
                frameDisposable = frameSubject.take(1L)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object frame) {
                                setPreviewAlpha(true);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        applyCameraDefaults();
                                    }
                                });
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Exception {
                                // An error in the first-frame stream still reveals the preview, so
                                // the screen is not left blank.
                                setPreviewAlpha(true);
                            }
                        });
            }

            // Leaves the preview at alpha 0; subscribeFrames reveals it on the first emitted
            // frame.
            private void markReady() {
                setPreviewAlpha(true);
                setPreviewAlpha(false);
            }
        });
    }

    /**
     * Enables all four detection flags and sets acne intensity to 50. Analysis is turned on only
     * when the first-entry tutorial is not pending, that is when the first-enter flag is false or
     * the intro experiment is off.
     */
    private void applyCameraDefaults() {
        session.getLiveMakeupCtrl().setDetectionFlags(true, true, true, true);
        session.getLiveMakeupCtrl().setAcneIntensity(50);
        if (!PreferenceStore.getInstance().getBoolean("FIRST_ENTER_SKIN_CARE", true) || !ABTestController.syncSkinCareIntro()) {
            session.getLiveMakeupCtrl().setAnalysisEnabled(true);
        }
    }

    private void updateDisplayOrientation() {
        if (camera != null) {
            final int degrees = CameraUtils.getDisplayOrientation(display.getRotation(), cameraId);
            camera.setDisplayOrientation(degrees);
        }
    }

    /**
     * Gives the focus and feedback listener the current camera and facing. It runs after each
     * camera open so it never holds a released camera.
     */
    private void applyCameraEvents() {
        if (cameraEvents != null) {
            cameraEvents.setCamera(camera);
            cameraEvents.setFacingBack(facingBack);
        }
    }

    /**
     * Synchronized with startCamera. Errors from stopPreview and release are logged, and the
     * camera reference is cleared either way, so a later startCamera can open a new one.
     */
    synchronized void stopCamera() {
        if (camera == null) {
            return;
        }
        Log.debug("SkinCareCtrl", "stopCamera");
        // clearing render callback and fps
        cameraView.setRenderFrameRateListener(null);
        postFps(-1.0f);

        try {
            camera.stopPreview();
        } catch (Exception e) {
            Log.error("SkinCareCtrl", "stopCamera", e);
        }

        session.getLiveMakeupCtrl().onCameraStopped();

        try {
            camera.release();
        } catch (Exception e) {
            Log.error("SkinCareCtrl", "stopCamera", e);
        }
        camera = null;
    }

    /**
     * Shown when a capture lacks a face or a full live report. OK returns to the live preview with
     * a fresh stay timer.
     */
    private void showAnalysisWarning() {
        new AlertDialog.Builder(activity)
                .withDefaultStyle()
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnToPreview();
                        resetStayTimer();
                    }
                })
                .setMessage(R.string.skin_care_analysis_status_warning)
                .show();
    }

    /**
     * Runs on the camera executor. Until the render output has a size it re-enables the buttons
     * and returns a cancelled future. Otherwise the returned future completes once the result is
     * saved or the warning is queued.
     */
    private ListenableFuture<Void> captureAnalysis(SkinCare.SkinAnalysisParameters parameters) {
        if (!outputReady) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setCameraButtons(true);
                }
            });
            return Futures.immediateCancelledFuture();
        }
        final SettableFuture<Void> captureDone = SettableFuture.create();
        session.getLiveMakeupCtrl().captureSkinAnalysis(new LiveMakeupCtrl.SkinCaptureCallback() {
            @Override
            public void onCaptureResult(LiveMakeupCtrl.LiveMakeupResult result) {
                // Saves only when the last live report is complete and the capture found a face.
                // onComplete fires on success or failure, so the capture future still completes
                // when saving fails.
                if (isReportValid(lastReport) && result.hasFace) {
                    FutureUtils.addCallback(saveCaptureResult(result), new FutureCallback2<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                        }

                        @Override
                        public void onComplete() {
                            captureDone.set(null);
                        }
                    });
                    return;
                }
                captureDone.set(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAnalysisWarning();
                    }
                });
            }

            @Override
            public void onImageReady() {
                Log.debug("PICTURE_TAKEN", "[CameraCtrl] - onImageReady");
                // Stops the camera once the still image is ready, so the preview freezes behind
                // the compare view.
                worker.stop();
            }
        }, facingBack, true, parameters);
        return captureDone;
    }

    /**
     * Runs on the main thread through a PermissionChecker wrapper built from a check taken at call
     * time. When the test config enables the score input dialog, finishing waits for that dialog
     * to be dismissed.
     */
    private ListenableFuture<Void> saveCaptureResult(final LiveMakeupCtrl.LiveMakeupResult result) {
        final SettableFuture<Void> saved = SettableFuture.create();
        final ActivityUtils.PermissionResult check = PermissionChecker.forActivity(activity);
        handler.post(PermissionChecker.wrap(check, new Runnable() {
            @Override
            public void run() {
                captureResult = mergeWithReport(result);
                if (TestConfigHelper.getInstance().isSkinCareScoreInputDialogEnabled()) {
                    SkinScoreInputDialog dialog = new SkinScoreInputDialog(activity, captureResult.report);
                    dialog.setOnDismissListener(PermissionChecker.wrap(check,
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(final DialogInterface dialog) {
                                    finishSave();
                                }
                            }
                        )
                    );
                    dialog.show();

                } else {
                    finishSave();
                }
            }

            // Switches to compare view, shows the merged report and selects all categories. It
            // then restarts the stay timer, counts the capture and completes the returned future
            // last.
            private void finishSave() {
                if (quickLaunch) {
                    LocationCache.getInstance().updateLocation(locationProvider.getLastLocation());
                }
                showCompareResult(false);
                applyReport(captureResult.report, true);
                ScoreSelection selection = new ScoreSelection(true, true, true, true);
                updateScoreSelection(selection);
                resetStayTimer();
                captureCount++;

                YMKSkincareResultEvent.create("show").setAcneShown(acneButton.getVisibility() == View.VISIBLE).setPage("cam_preview").send();
                saved.set(null);
            }
        }));
        return saved;
    }

    // Keeps the live preview scores unless the captured analysis differs by more than 10.
    private LiveMakeupCtrl.LiveMakeupResult mergeWithReport(LiveMakeupCtrl.LiveMakeupResult captureResult) {
        SkinCare.SkinAnalysisReport report = lastReport;
        if (report != null) {
            // A live spot score of 60 against a captured 75 differs by 15, so 75 is used. Against
            // a captured 68 the difference is 8, so 60 stays. lastReport is modified in place.
            if (Math.abs(report.spot_report - captureResult.report.spot_report) > 10) {
                report.spot_report = captureResult.report.spot_report;
            }
            if (Math.abs(report.texture_report - captureResult.report.texture_report) > 10) {
                report.texture_report = captureResult.report.texture_report;
            }
            if (Math.abs(report.wrinkle_report - captureResult.report.wrinkle_report) > 10) {
                report.wrinkle_report = captureResult.report.wrinkle_report;
            }
            if (Math.abs(report.dark_circle_report - captureResult.report.dark_circle_report) > 10) {
                report.dark_circle_report = captureResult.report.dark_circle_report;
            }
            // Zero here marks a value the live report lacked, so the captured value fills it.
            if (report.total_score == 0) {
                report.total_score = captureResult.report.total_score;
            }
            if (report.skin_age == 0) {
                report.skin_age = captureResult.report.skin_age;
            }
            return new LiveMakeupCtrl.LiveMakeupResult(captureResult.sourceBitmap, captureResult.resultBitmap, captureResult.compareBitmap, captureResult.faces, report, true);
        }
        return captureResult;
    }

    /**
     * Turns off orientation handling and loads the before and after images. Clearing the analysis
     * listener stops live reports from overwriting the captured scores, and the rows are
     * re-enabled for category picks.
     */
    private void showCompareResult(boolean animate) {
        orientationListener.disable();
        compareView.reset();
        compareView.setBeforeImage(captureResult.compareBitmap);
        compareView.setAfterImage(captureResult.resultBitmap);
        compareView.setVisibility(View.VISIBLE);
        cameraBackButton.setClickable(true);
        cameraFacingButton.setVisibility(View.INVISIBLE);
        compareButton.setVisibility(View.GONE);
        compareButton.setOnClickListener(compareToggle);
        cameraDailyButton.setVisibility(View.GONE);

        session.getLiveMakeupCtrl().setAnalysisListener((SkinCare.AnalysisListener) null);
        setScoreItemsEnabled(true);
        setFaceCenterVisible(false);
        LiveMakeupCtrl.setPaused(false);
        YMKSkincareLivecam.setSendEnabled(false);

        skinDiaryButton.setVisibility(View.VISIBLE);
        // The acne button appears only when AcneDaily.isEnabled() is true.
        acneButton.setVisibility(!AcneDaily.isEnabled() ? View.GONE : View.VISIBLE);
    }

    /**
     * Leaves the back and facing buttons disabled; a later startCamera re-enables them.
     */
    private void resetCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        setCameraButtons(false);
        setBackAndFacingVisibility(true);
        resetScoreUi();
    }

    /**
     * Zero scores make the report invalid, so the detect region replaces the score region and the
     * face circle shows again.
     */
    private void resetScoreUi() {
        setScoreValues(true, 0, 0, 0, 0);
        resetDetectPanels();
        resetScoreItems();
        applyScoreState(false);
    }

    /**
     * Clears the compare state, resets scores and the filter, and turns orientation handling back
     * on. It then restarts the camera in one of two ways.
     */
    private void returnToPreview() {
        exitCompare();
        LiveMakeupCtrl.setPaused(false);
        resetCountdown();
        scoreFilter = SkinCareDaily.Score.ALL;
        orientationListener.enable();
        cameraDailyButton.setVisibility(hasHistory ? View.VISIBLE : View.INVISIBLE);
        warningText.setText(Globals.getAppContext().getString(R.string.skin_care_keep_your_face_inside_the_circle));
        skinDiaryButton.setVisibility(View.GONE);
        acneButton.setVisibility(View.GONE);
        // After a resume in compare view, the camera restarts through a new surface. Otherwise it
        // is reopened directly, on the camera executor.
        if (pendingCameraRestart) {
            pendingCameraRestart = false;
            if (Camera.getNumberOfCameras() == 1) {
                cameraFacingButton.setVisibility(View.INVISIBLE);
            }
            screenOn.set(true);
            setPreviewAlpha(false);
            cameraView.setVisibility(View.INVISIBLE);
            cameraView.setVisibility(View.VISIBLE);

        } else {
            CameraSession.EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    reopenCamera();
                }
            });
        }
    }

    /**
     * Ends the before/after toggle, hides and clears the compare view, shows the face circle,
     * resumes the live controller and re-enables livecam events.
     */
    private void exitCompare() {
        leaveCompare();
        compareView.setVisibility(View.GONE);
        compareView.clear();
        compareButton.setVisibility(View.GONE);
        setFaceCenterVisible(true);
        session.getLiveMakeupCtrl().resume();

        YMKSkincareLivecam.setSendEnabled(true);
    }

    private void setFaceCenterVisible(boolean visible) {
        faceCenterRegion.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return LiveCategoryCtrl.TabCategory.NONE;
    }

    @Override
    public CameraSession getCameraSession() {
        return session;
    }

    /**
     * CountdownTick.run reads this to decide whether to keep counting, so cancel stops a countdown
     * by clearing the flag.
     */
    @Override
    public boolean isSponsoredMode() {
        return countdownEnabled;
    }

    /**
     * Plays capture feedback and sends the capture event with the stay time, which is 0 without a
     * stopwatch. The capture runs on the camera executor. setFuture ties the returned future to
     * the capture's outcome, including cancellation.
     */
    private ListenableFuture<Void> captureAnalysisAsync(final SkinCare.SkinAnalysisParameters parameters, final String viewAction) {
        feedback.play(2);
        YMKSkincareLivecam.SkincareLivecamBuilder event = YMKSkincareLivecam.start(viewAction);
        event.setStayTime(stayTimer != null ? stayTimer.elapsed() : 0L).send();
        final SettableFuture<Void> captureDone = SettableFuture.create();
        CameraSession.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                captureDone.setFuture(captureAnalysis(parameters));
            }
        });
        return captureDone;
    }

    /**
     * Queued on the preview thread. Effects are reset and the intensity, spot removal and beautify
     * settings are re-applied on every camera start. The filter group is replaced only when the
     * view is not already showing it.
     */
    private void applyOnPreview() {
        session.runOnPreview(new Runnable() {

            @Override
            public void run() {
                Log.debug("SkinCareCtrl", "applyOnPreview");
                CLMakeupLiveFilter render = session.getLiveMakeupCtrl().getLiveFilter();

                if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                    render.applyDemoConfig(LiveDemoConfigHelper.getInstance().getDemoConfig());
                }
                session.getLiveMakeupCtrl().resetEffects();
                session.getLiveMakeupCtrl().setIntensity(50);
                session.getLiveMakeupCtrl().setSpotRemoval(beautyPreference);
                session.getLiveMakeupCtrl().setBeautify(faceShapePreference);
                if (renderFilter != null && renderFilter == cameraView.getFilter()) {
                    return;
                }
                renderFilter = new GPUImageFilterGroup() {
                    @Override
                    public void onOutputSizeChanged(final int width, final int height) {
                        Log.debug("SkinCareCtrl", "onOutputSizeChanged width " + width + " height " + height);
                        super.onOutputSizeChanged(width, height);
                        // A 0x0 output, as before the first layout, leaves captures cancelled.
                        outputReady = width > 0 && height > 0;
                    }
                };

                renderFilter.addFilter(render);
                cameraView.setFilter(renderFilter);
            }
        });
    }

    /**
     * Picks a preview size from the supported list using the stored benchmark fps, the stored
     * resolution's pixel count and a 15 fps target, and forces NV21 buffers. The picture size is
     * set only when a supported picture size exactly matches the preview. Auto focus is preferred
     * over continuous picture.
     */
    private PreviewSize configurePreview() {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();

        float dpFps = QuickLaunchPreferenceHelper.QuickLaunchSettings.getBenchmarkFps();
        Resolution res = QuickLaunchPreferenceHelper.QuickLaunchSettings.getResolution();
        benchmarkResult = LiveMakeupBenchmark.choosePreviewSize(sizeList, dpFps, res.getWidth() * res.getHeight(), getTargetFps());
        PreviewSize cameraPreviewSize = benchmarkResult.previewSize;
        session.getLiveMakeupCtrl().getLiveFilter().setFrameSize(cameraPreviewSize.width, cameraPreviewSize.height);
        parameters.setPreviewSize(cameraPreviewSize.width, cameraPreviewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);

        postBenchmarkInfo(benchmarkResult);

        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (size.width == cameraPreviewSize.width && size.height == cameraPreviewSize.height) {
                parameters.setPictureSize(cameraPreviewSize.width, cameraPreviewSize.height);
            }
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        camera.setParameters(parameters);
        session.getLiveMakeupCtrl().setPreviewSize(cameraPreviewSize);

        // For example, a 640x480 pick or an estimated fps of -1 marks the setup low-performance.
        lowPerformance = benchmarkResult.previewSize.width == 640 && benchmarkResult.previewSize.height == 480
                || benchmarkResult.estimatedFps < 0.0f;
        return cameraPreviewSize;
    }

    /**
     * Codes 2 to 6 match the preview size, estimated fps, bit rate, CPU and GPU lines in
     * DebugInfoCallback; they show only in debug mode.
     */
    private void postBenchmarkInfo(LiveMakeupBenchmark.Result result) {
        handler.obtainMessage(2, result.previewSize.width + "x" + result.previewSize.height).sendToTarget();
        handler.obtainMessage(3, result.estimatedFps).sendToTarget();
        handler.obtainMessage(4, result.videoBitRate).sendToTarget();
        handler.obtainMessage(5, QuickLaunchPreferenceHelper.QuickLaunchSettings.getCpuBenchmark()).sendToTarget();
        handler.obtainMessage(6, QuickLaunchPreferenceHelper.QuickLaunchSettings.getGpuBenchmark()).sendToTarget();
    }

    @Override
    public boolean isLiveCamMode() {
        return wideAspectRatio;
    }

    /**
     * Open range, so the endpoints count as not wide. 1920x1080 gives 1.7778, which is wide;
     * 1280x960 gives 1.3333, which is not.
     */
    private void applyPreviewRatio(final PreviewSize cameraPreviewSize) {
        handler.post(PermissionChecker.wrap(PermissionChecker.forActivity(activity), new Runnable() {
            @Override
            public void run() {
                Range<Float> range = Range.open(1.6777778F, 1.8777778F);
                float ratio = (float) cameraPreviewSize.width / cameraPreviewSize.height;
                wideAspectRatio = range.contains(ratio);
            }
        }));
    }

    /**
     * Called off the main thread and re-posted there. The copy keeps lastReport separate from the
     * object the analysis passed in. In landscape the report is dropped and the UI shows an empty
     * report.
     */
    @Override
    public void onSkinAnalysisReport(final SkinCare.SkinAnalysisReport report) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isIgnoreCallbacks.get()) {
                    return;
                }
                if (!landscape.get()) {
                    lastReport = copyReport(report);
                    updateReport(report, true);
                } else {
                    lastReport = null;
                    updateReport(null, true);
                }
            }
        });
    }

    private SkinCare.SkinAnalysisReport copyReport(SkinCare.SkinAnalysisReport report) {
        SkinCare.SkinAnalysisReport copy = new SkinCare.SkinAnalysisReport();
        copy.wrinkle_report = report.wrinkle_report;
        copy.spot_report = report.spot_report;
        copy.texture_report = report.texture_report;
        copy.dark_circle_report = report.dark_circle_report;
        copy.total_score = report.total_score;
        copy.skin_age = report.skin_age;
        return copy;
    }

    /**
     * Posted again, so it runs after any UI work already queued. The first complete report in live
     * preview starts a 3-step countdown. An incomplete report cancels it.
     */
    private void updateReport(final SkinCare.SkinAnalysisReport report, final boolean animate) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isIgnoreCallbacks.get()) {
                    return;
                }
                if (countdownTimer == null && isReportValid(report) && !isPaused && !isComparing()) {
                    countdownTimer = new ShotAndCountdownTimer();
                    countdownTimer.start(3);
                }
                if (countdownTimer != null && !isReportValid(report)) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                applyReport(report, animate);
            }
        });
    }

    /**
     * A valid report shows the score region at full opacity with its values. Otherwise selection
     * is cleared and the panel is dimmed to 0.4 with zero scores.
     */
    private void applyReport(SkinCare.SkinAnalysisReport report, boolean animate) {
        boolean enableSelection = isReportValid(report);
        applyScoreState(enableSelection);
        if (enableSelection) {
            scorePanel.setAlpha(1.0f);
            scorePanel.setActivated(true);
            totalScoreText.setText(String.valueOf(report.total_score));
            skinAgeText.setText(String.valueOf(report.skin_age));
            setScoreValues(animate, report.spot_report, report.wrinkle_report, report.texture_report, report.dark_circle_report);
        } else {
            updateScoreSelection(new ScoreSelection(false, false, false, false));
            scorePanel.setAlpha(0.4f);
            scorePanel.setActivated(false);
            setScoreValues(animate, 0, 0, 0, 0);
        }
    }

    private void setScoreValues(boolean animate, int spot, int wrinkle, int texture, int darkCircle) {
        scoreItems[SkinCareDaily.Score.SPOT.ordinal()].setScore(spot, animate);
        scoreItems[SkinCareDaily.Score.SPOT.ordinal()].setScoreEnabled(spot != 0);
        scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].setScore(wrinkle, animate);
        scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].setScoreEnabled(spot != 0);
        scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].setScore(texture, animate);
        scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].setScoreEnabled(spot != 0);
        scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScore(darkCircle, animate);
        scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScoreEnabled(spot != 0);
    }

    /**
     * Deselects the four category rows without animation and re-enables all rows.
     */
    private void resetScoreItems() {
        scoreItems[SkinCareDaily.Score.SPOT.ordinal()].setSelectedState(false, false);
        scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].setSelectedState(false, false);
        scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].setSelectedState(false, false);
        scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setSelectedState(false, false);
        for (ScoreItemView scoreItemView : scoreItems) {
            scoreItemView.setScoreEnabled(true);
        }
    }

    /**
     * State 0 disables each panel and blanks its label. The null checks cover calls made before
     * bindViews has built the panels.
     */
    private void resetDetectPanels() {
        if (lightingPanel != null) {
            lightingPanel.setState(0);
        }
        if (facePanel != null) {
            facePanel.setState(0);
        }
        if (circlePanel != null) {
            circlePanel.setState(0);
        }
    }

    /**
     * Any zero field makes the report incomplete. For example, all scores set but skin_age 0 is
     * invalid and will not start a countdown.
     */
    private static boolean isReportValid(SkinCare.SkinAnalysisReport report) {
        return report != null
                && report.skin_age != 0
                && report.total_score != 0 && report.spot_report != 0
                && report.wrinkle_report != 0 && report.texture_report != 0
                && report.dark_circle_report != 0;
    }

    /**
     * A valid report swaps the detect region for the score region, makes the rows clickable and
     * hides the face circle. An invalid one reverses all three.
     */
    private void applyScoreState(boolean enableSelection) {
        skinDetectRegion.setVisibility(enableSelection ? View.GONE : View.VISIBLE);
        skinScoreRegion.setVisibility(enableSelection ? View.VISIBLE : View.GONE);
        setClickListeners(enableSelection ? scoreItemClick : null,
                skinHealthView,
                scoreItems[SkinCareDaily.Score.SPOT.ordinal()].getItemView(),
                scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].getItemView(),
                scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].getItemView(),
                scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getItemView()
        );
        setFaceCenterVisible(!enableSelection);
        YMKSkincareLivecam.markScoreShow(enableSelection);
    }

    /**
     * Posted to the main thread. A null result or landscape resets the panels. Otherwise each
     * quality maps to a panel state: 0 off, 1 not good, 2 ok, 3 good.
     */
    @Override
    public void onSkinCareCheckResult(final SkinCare.SkinCareCheckResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isIgnoreCallbacks.get()) {
                    return;
                }
                if (result == null || landscape.get()) {
                    resetDetectPanels();
                    return;
                }

                // any unknown quality hides all detection results
                boolean unknown = false;

                int lightStatus, frontalStatus, areaStatus;

                switch (result.m_lighting_quality) {
                    case 0:
                        lightStatus = 0;
                        unknown = true;
                        break;
                    case 2:
                        lightStatus = 2;
                        break;
                    case 3:
                        lightStatus = 3;
                        break;
                    default:
                        lightStatus = 1;
                        break;
                }

                switch (result.m_face_frontal_quality) {
                    case 0:
                        frontalStatus = 0;
                        unknown = true;
                        break;
                    case 2:
                        frontalStatus = 3;
                        break;
                    default:
                        frontalStatus = 1;
                        break;
                }

                switch (result.m_face_area_quality) {
                    case 0:
                        areaStatus = 0;
                        unknown = true;
                        break;
                    case 3:
                        areaStatus = 3;
                        break;
                    default:
                        areaStatus = 1;
                        break;
                }

                lightingPanel.setState(unknown ? 0 : lightStatus);
                facePanel.setState(unknown ? 0 : frontalStatus);
                circlePanel.setState(unknown ? 0 : areaStatus);

                // Warnings follow a priority: lighting, then frontal, then area. For example,
                // lighting 3, frontal 2 and area 1 with a face give states 3, 3 and 1, so the area
                // branch runs, and quality 1 selects the too-far-away text.
                if (result.m_is_face_detected && !unknown) {
                    if (1 == lightStatus) {
                        warningText.setText(Globals.getAppContext().getString(R.string.skin_care_light_warning));
                    } else if (1 == frontalStatus) {
                        warningText.setText(Globals.getAppContext().getString(R.string.skin_care_frontal_face_warning));
                    } else if (1 == areaStatus) {
                        if (result.m_face_area_quality != 1) {
                            warningText.setText(Globals.getAppContext().getString(R.string.skin_care_keep_your_face_inside_the_circle));
                        } else {
                            warningText.setText(Globals.getAppContext().getString(R.string.skin_care_too_far_away));
                        }
                    } else {
                        warningText.setText("");
                    }
                } else {
                    warningText.setText(Globals.getAppContext().getString(R.string.skin_care_keep_your_face_inside_the_circle));
                }
            }
        });
    }

    /**
     * Covers the four category rows but not the skin health view. Disabling also clears their
     * pressed state.
     */
    private void setScoreItemsEnabled(boolean enable) {
        CameraButtonsHelper helper = CameraButtonsHelper.of(new View[]{scoreItems[SkinCareDaily.Score.SPOT.ordinal()].getItemView(),
                scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].getItemView(),
                scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].getItemView(),
                scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getItemView()});
        if (!enable) {
            helper.setPressed(false);
        }
        helper.setEnabled(enable);
    }

    /**
     * A click on the already selected row is ignored. The rows stay disabled until the re-render
     * finishes and showCompareResult re-enables them. A click on anything other than the four
     * rows, such as the skin health view, selects all categories.
     */
    private void onScoreItemClicked(final View view, final boolean animate) {
        if (view.isSelected()) {
            return;
        }
        setScoreItemsEnabled(false);

        ScoreSelection selection;
        SkinCare.SkinAnalysisParameters parameters;
        final String viewAction;
        if (view == scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].getItemView()) {
            selection = new ScoreSelection(true, false, false, false);
            parameters = buildParameters(selection);
            scoreFilter = SkinCareDaily.Score.WRINKLE;
            isComparing();
            viewAction = "wrinkle";
        } else if (view == scoreItems[SkinCareDaily.Score.SPOT.ordinal()].getItemView()) {
            selection = new ScoreSelection(false, true, false, false);
            parameters = buildParameters(selection);
            scoreFilter = SkinCareDaily.Score.SPOT;
            isComparing();
            viewAction = "spot";
        } else if (view == scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].getItemView()) {
            selection = new ScoreSelection(false, false, true, false);
            parameters = buildParameters(selection);
            scoreFilter = SkinCareDaily.Score.TEXTURE;
            isComparing();
            viewAction = "texture";
        } else if (view == scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getItemView()) {
            selection = new ScoreSelection(false, false, false, true);
            parameters = buildParameters(selection);
            scoreFilter = SkinCareDaily.Score.DARK_CIRCLE;
            isComparing();
            viewAction = "dark_circle";
        } else {
            selection = new ScoreSelection(true, true, true, true);
            parameters = buildParameters(selection);
            scoreFilter = SkinCareDaily.Score.ALL;
            viewAction = isComparing() ? "all" : null;
        }

        runScoreCapture(parameters, viewAction, selection, animate);
    }

    /**
     * Acts only in compare view: it marks the selection, sends the view event and re-renders the
     * captured image for the chosen categories.
     */
    private void runScoreCapture(final SkinCare.SkinAnalysisParameters parameters, final String viewAction, final ScoreSelection selection, final boolean animate) {
        if (isComparing()) {
            updateScoreSelection(selection);
            YMKSkincareResultEvent.create(viewAction).setAcneShown(acneButton.getVisibility() == View.VISIBLE).setPage("cam_preview").send();
            applyCompareEffect(parameters, captureResult, animate);
        }
    }

    private void openSkinDiary() {
        saveAndOpenDiary(false);
    }

    /**
     * Both file paths come from one timestamp, so the original and the avatar share a name. The
     * host's busy session is closed on both done and error.
     */
    private void saveAndOpenDiary(final boolean animate) {
        final Date now = new Date();
        String currentDateTime = SkinCareDaily.formatDateTime(now);
        final String originalPath = SkinCareDaily.getOriginalImagePath(currentDateTime);
        final String avatarPath = SkinCareDaily.getAvatarPath(currentDateTime);
        final BusySession busySession = cameraHost.acquireSession(500L, 0);
        new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void in) throws PromisedTask.TaskError {

                if (saveImages()) {
                    saveRecord();
                }

                return null;
            }

            // Fails when the parent folder cannot be created or the original cannot be written.
            // The avatar is cut from the first face's rectangle. If that step fails, the original
            // file is deleted so no half-saved pair remains.
            private boolean saveImages() {
                File originalImgPath = new File(originalPath);
                if (!originalImgPath.getParentFile().exists() && !originalImgPath.getParentFile().mkdirs()) {
                    return false;
                }

                try { Bitmaps.Writer.DEFAULT.write(captureResult.sourceBitmap, originalImgPath); } catch (java.io.IOException e) { return false; }

                Bitmap avatarBitmap = null;
                try {
                    avatarBitmap = SkinCareDaily.createAvatar(captureResult.sourceBitmap, ((LiveMakeupCtrl.FaceData) captureResult.faces.get(0)).getFaceRect().orNull());
                    File avatarImgPath = new File(avatarPath);
                    Bitmaps.Writer.DEFAULT.write(avatarBitmap, avatarImgPath);
                } catch (Exception e) {
                    originalImgPath.delete();
                    e.printStackTrace();
                    return false;
                } finally {
                    if (avatarBitmap != null) {
                        avatarBitmap.recycle();
                    }
                }
                return true;
            }

            // Copies the merged scores and device make and model, lowercased and trimmed, then
            // saves the record and sends a score event with the same values.
            private void saveRecord() {
                SkinCareDaily.SkinRecord record = new SkinCareDaily.SkinRecord();
                record.date = now;
                record.originalUrl = Uri.fromFile(new File(originalPath));
                record.avatarUrl = Uri.fromFile(new File(avatarPath));
                record.spot = captureResult.report.spot_report;
                record.texture = captureResult.report.texture_report;
                record.wrinkle = captureResult.report.wrinkle_report;
                record.darkCircle = captureResult.report.dark_circle_report;
                record.totalScore = captureResult.report.total_score;
                record.skinAge = captureResult.report.skin_age;
                record.time = now;
                record.deviceInfo = new SkinCareDaily.DeviceInfo();
                record.deviceInfo.manufacture = Build.MANUFACTURER.toLowerCase(Locale.US).trim();
                record.deviceInfo.model = Build.MODEL.toLowerCase(Locale.US).trim();
                SkinCareDaily.save(record);
                new YMKSkincareScoreEvent(record.skinAge, record.totalScore, record.spot, record.wrinkle, record.texture, record.darkCircle).send();
            }

        }.execute(null).done(new PromisedTask.Callback<Void>() {
            @Override
            protected void onDone(final Void result) {
                // Opens the back-target activity when it is the acne camera or the skin care page,
                // with the current score filter, and finishes this one.
                YMKSkincareLivecam.setSendEnabled(false);
                closeAndRefresh();
                String key = activity.getResources().getString(R.string.BACK_TARGET_CLASS);
                Class targetActivity = (Class) activity.getIntent().getSerializableExtra(key);
                // only the acne cam and the skin care page are returned to; anything else opens the skin care page
                boolean useDefault = targetActivity == null
                        || !targetActivity.equals(AcneCamActivity.class) && !targetActivity.equals(SkinCareActivity.class);
                ActivityHelper.startSkinCareActivity(activity, useDefault ? SkinCareActivity.class : targetActivity, animate, scoreFilter, facingBack, brandCenterKey, false);
                activity.finish();
            }

            // Shows an error toast and re-enables the rows; the screen stays in compare view.
            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
                Toaster.show(R.string.more_error);
                closeAndRefresh();
            }

            private void closeAndRefresh() {
                busySession.close();
                setScoreItemsEnabled(true);
            }
        });
    }

    /**
     * The four category flags are copied from the selection, and overlay is off.
     */
    private SkinCare.SkinAnalysisParameters buildParameters(ScoreSelection selection) {
        return SkinCare.SkinAnalysisParameters.create()
                .setOverlay(false)
                .setWrinkle(selection.wrinkle)
                .setSpot(selection.spot)
                .setTexture(selection.texture)
                .setDarkCircle(selection.darkCircle);
    }

    /**
     * With all four selected, no single row is highlighted; the skin health view is, and its text
     * shadows are removed. A spot-only selection highlights just the spot row and adds the
     * shadows.
     */
    private void updateScoreSelection(ScoreSelection selection) {
        boolean allSelected = selection.wrinkle && selection.spot && selection.texture && selection.darkCircle;
        scoreItems[SkinCareDaily.Score.SPOT.ordinal()].setSelectedState(selection.spot && !allSelected, true);
        scoreItems[SkinCareDaily.Score.WRINKLE.ordinal()].setSelectedState(selection.wrinkle && !allSelected, true);
        scoreItems[SkinCareDaily.Score.TEXTURE.ordinal()].setSelectedState(selection.texture && !allSelected, true);
        scoreItems[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setSelectedState(selection.darkCircle && !allSelected, true);
        skinHealthView.setSelected(allSelected);
        if (allSelected) {
            skinHealthText.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            totalScoreText.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        } else {
            skinHealthText.setShadowLayer(2, 1, 1, Color.BLACK);
            totalScoreText.setShadowLayer(2, 1, 1, Color.BLACK);
        }
    }

    /**
     * Compare mode has no separate field. The compare view's visibility is the state every mode
     * check reads.
     */
    private boolean isComparing() {
        return compareView.getVisibility() == View.VISIBLE;
    }

    /**
     * Renders the chosen categories from a copy of the source pixels; a 1080x1440 source needs
     * 1555200 ints. Only the before image is replaced, and a null render keeps the previous one.
     * Success and error both end in finishCompare, which closes the busy session and redisplays
     * the compare view.
     */
    private void applyCompareEffect(final SkinCare.SkinAnalysisParameters parameters,
                                    final LiveMakeupCtrl.LiveMakeupResult result,
                                    final boolean animate) {

        final BusySession busySession = cameraHost.acquireSession(500L, 0);

        new PromisedTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap run(Void in) throws PromisedTask.TaskError {
                if (parameters != null && result != null && !CollectionUtils.isEmpty(result.faces) && result.sourceBitmap != null) {
                    int width = result.sourceBitmap.getWidth();
                    int height = result.sourceBitmap.getHeight();
                    int[] resultPixels = new int[width * height];
                    result.sourceBitmap.getPixels(resultPixels, 0, width, 0, 0, width, height);
                    return session.getLiveMakeupCtrl().renderSkinAnalysis(width, height, parameters, resultPixels);
                }
                return null;
            }

            @Override
            protected void onDone(Bitmap out) {
                if (out != null) {
                    captureResult = new LiveMakeupCtrl.LiveMakeupResult(result.sourceBitmap, result.resultBitmap, out, result.faces, result.report, result.hasFace);
                }
                finishCompare();
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                super.onError(error);
                finishCompare();
            }

            private void finishCompare() {
                busySession.close();
                leaveCompare();
                showCompareResult(animate);
            }
        }.execute(null);
    }

    private void enterCompare() {
        compareActive = true;
        compareView.showBefore();
        YMKSkincareResultEvent.create("compare").setPage("cam_preview").send();
        compareButton.setActivated(true);
    }

    private void leaveCompare() {
        compareActive = false;
        compareView.showAfter();
        compareButton.setActivated(false);
    }

    @Override
    public void onAcneRecordsLoaded(SkinCareDaily.Period period, TreeMap<Date, AcneDaily.AcneRecord> records) {
        refreshAcneButton();
    }

    @Override
    public void onSkinRecordsLoaded(SkinCareDaily.Period period, TreeMap<Date, SkinCareDaily.SkinRecord> records) {
        refreshDailyButton();
    }

    /**
     * Restarts the stopwatch from zero. Before the first resume there is no stopwatch, and nothing
     * happens.
     */
    private void resetStayTimer() {
        if (stayTimer != null) {
            stayTimer.stop();
            stayTimer.reset();
            stayTimer.start();
        }
    }

    /**
     * The help button is looked up and shown only when a skin care tutorial post exists. Errors
     * are logged and the button stays in its layout state.
     */
    private void loadTutorialButton() {
        TutorialHelper.fetchPostIds().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Map<String, Long>>() {
                    @Override
                    public void accept(Map<String, Long> map) throws Exception {
                        cameraHelpButton = findView(R.id.cameraHelpButton);
                        if (cameraHelpButton != null && TutorialHelper.hasPostId(TutorialHelper.SKIN_CARE.getButtonId())) {
                            cameraHelpButton.setVisibility(View.VISIBLE);
                            cameraHelpButton.setOnClickListener(cameraHost.getClickDebouncer().wrap(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    YMKSkincareLivecam.start("tutorial").send();
                                    final Uri uri = TutorialHelper.getPostUri(TutorialHelper.SKIN_CARE.getButtonId());
                                    Intents.openUri(activity, uri, null, null);
                                }
                            }));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.debug("SkinCareCtrl", "", throwable);
                    }
                });
    }

    private void setCountdownActive(boolean active) {
        countdownEnabled = active;
    }

    /**
     * Frame rate requested from preview size selection in configurePreview.
     */
    private float getTargetFps() {
        return 15.0f;
    }

    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return null;
    }

    @Override
    public boolean isVideoMode() {
        return false;
    }

    @Override
    public final boolean isCapturing() {
        return false;
    }

    /**
     * Members from here to the end of the interface do nothing; this screen has no panels, SKUs,
     * hints or shutter control to drive.
     */
    @Override
    public void onEnterPanel() {
    }

    @Override
    public void onLeavePanel() {
    }

    @Override
    public final void showPreviewUri(Uri imagePath) {
    }

    @Override
    public void showSku(SkuUnit sku, int sessionId) {
    }

    @Override
    public void showHint(CharSequence hint) {
    }

    @Override
    public void setPanelEnabled(boolean enabled) {
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public void openUri(Uri uri) {
    }

    @Override
    public void setIntensity(int intensity) {
    }

    @Override
    public void setColorIndex(int index) {
    }

    @Override
    public void setShutterVisible(boolean visible) {
    }

    @Override
    public void setCompareVisible(boolean visible) {
    }

    /**
     * Its Handler is created on the thread that constructs the timer. updateReport constructs it
     * on the main handler, so ticks run on the main thread.
     */
    class ShotAndCountdownTimer {
        private int remaining;
        private CountdownTick tick;
        private final Handler handler = new Handler();

        /**
         * Fails the pending tick's future with the nested cancellation type, removes the queued
         * tick and hides the countdown texts. Calling it with no tick only clears the flag and
         * hides the texts.
         */
        public void cancel() {
            setCountdownActive(false);
            if (tick != null) {
                tick.result.setException(new Exception());
                handler.removeCallbacks(tick);
                tick = null;
            }
            countdownText.setVisibility(View.GONE);
            takePhotoText.setVisibility(View.GONE);
        }

        /**
         * Cancels any earlier countdown first, so at most one tick sequence runs per timer.
         */
        void start(int countdown) {
            cancel();
            remaining = countdown;
            tick = new CountdownTick();
            tick.begin();
        }

        /**
         * Queues a capture of all four categories on the camera executor with the view action
         * auto_captured.
         */
        ListenableFuture<Void> captureNow() {
            final SettableFuture<Void> capture = SettableFuture.create();
            CameraSession.EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    ScoreSelection selection = new ScoreSelection(true, true, true, true);
                    SkinCareCtrl.this.captureWithPreview(buildParameters(selection), "auto_captured");
                }
            });
            return capture;
        }

        private void showCountdown(CharSequence countText, float sizePx) {
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(countText);
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
            takePhotoText.setVisibility(View.VISIBLE);
        }

        /**
         * Starting at 3, it shows 3 at once, 2 after 666 ms and 1 after 1332 ms. At 1998 ms the
         * count is 0 and the capture runs. Clearing the flag through cancel also ends the count at
         * the next tick.
         */
        class CountdownTick implements Runnable {
            final SettableFuture<Void> result = SettableFuture.create();

            public void begin() {
                setCountdownActive(true);
                run();
            }

            public void finish() {
                setCountdownActive(false);
            }

            @Override
            public void run() {
                if (remaining > 0 && isSponsoredMode()) {
                    showCountdown(String.valueOf(remaining),
                            ResourceUtils.getDimension(new int[]{remaining > 0 ? R.dimen.t126dp : R.dimen.t47dp}));
                    handler.postDelayed(this, 666L);
                    if (countdownVibration) {
                        feedback.play(1);
                    }
                    remaining--;
                } else {
                    countdownText.setText(null);
                    takePhotoText.setVisibility(View.GONE);
                    result.setFuture(captureNow());
                    finish();
                }
            }
        }

        /**
         * Inside ShotAndCountdownTimer the simple name Exception resolves to this class, so
         * cancel's new Exception() builds this CancellationException subtype. Each one logs an
         * error when it is constructed.
         */
        class Exception extends CancellationException {
            public Exception() {
                Log.error("SkinCareCtrl", "ShotAndCountdownTimer#Exception");
            }
        }
    }

    private class ScoreItemView extends SkinCareDaily.ScoreViewBase {
        ScoreItemView(View root) {
            super(root);
        }

        /**
         * The animate flag is ignored. The selected state is written only when it changes.
         */
        @Override
        public void setSelectedState(boolean selected, boolean animate) {
            if (itemView != null && selected != itemView.isSelected()) {
                itemView.setSelected(selected);
            }
        }
    }

    private static class ScoreSelection {
        boolean wrinkle;
        boolean spot;
        boolean texture;
        boolean darkCircle;

        ScoreSelection(boolean wrinkle, boolean spot, boolean texture, boolean darkCircle) {
            this.wrinkle = wrinkle;
            this.spot = spot;
            this.texture = texture;
            this.darkCircle = darkCircle;
        }
    }

    /**
     * Holds the controller weakly, so queued calls become no-ops once it is collected. All camera
     * work goes through the shared CameraSession executor.
     */
    private static class CameraWorker {
        private final Executor executor = CameraSession.EXECUTOR;

        private final WeakReference<SkinCareCtrl> owner;

        CameraWorker(SkinCareCtrl owner) {
            this.owner = new WeakReference<>(owner);
        }

        /**
         * A failed startPreview releases the camera and clears the reference. A later start then
         * opens a fresh camera instead of reusing a broken one.
         */
        void startPreview() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    SkinCareCtrl ctrl = owner.get();
                    if (ctrl != null && ctrl.camera != null) {
                        try {
                            ctrl.camera.startPreview();
                        } catch (Exception e) {
                            try {
                                ctrl.camera.release();
                            } catch (Exception e2) {
                                // no-op
                            }
                            ctrl.camera = null;
                        }
                    }
                }
            });
        }

        /**
         * Disables the buttons on the caller's thread before queuing startCamera, which re-enables
         * them once a camera is open. Live makeup is unpaused afterwards on the main thread.
         */
        void start() {
            final SkinCareCtrl ctrl = owner.get();
            if (ctrl == null) {
                return;
            }
            ctrl.setCameraButtons(false);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.startCamera();
                    unlockMakeup();
                }

                private void unlockMakeup() {
                    ctrl.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveMakeupCtrl.setPaused(false);
                        }
                    });
                }
            });
        }

        void stop() {
            final SkinCareCtrl ctrl = owner.get();
            if (ctrl == null) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.stopCamera();
                }
            });
        }

        void switchSession() {
            final SkinCareCtrl ctrl = owner.get();
            if (ctrl == null) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.changeCameraFacing();
                }
            });
        }
    }

    /**
     * Built in the SkinCareCtrl constructor, which needs root to be set first. Message codes: 1
     * fps, 2 preview size, 3 estimated fps, 4 bit rate, 5 CPU, 6 GPU.
     */
    private class DebugInfoCallback implements Handler.Callback {
        private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugMode();
        private final TextView fpsText = findView(R.id.cameraFpsTextView);
        private final TextView previewSizeText = findView(R.id.previewSizeTextView);
        private final TextView estimatedFpsText = findView(R.id.estimatedFpsTextView);
        private final TextView bitRateText = findView(R.id.videoBitRateTextView);
        private final TextView cpuText = findView(R.id.cpuBenchmarkTextView);
        private final TextView gpuText = findView(R.id.gpuBenchmarkTextView);
        /**
         * Left null outside debug mode. handleMessage returns before any code path uses it.
         */
        private final DecimalFormat format = debugEnabled ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)) : null;

        DebugInfoCallback() {
        }

        @SuppressLint("SetTextI18n")
        @Override
        public boolean handleMessage(Message msg) {
            // Outside debug mode every message is reported unhandled and no text changes.
            if (!debugEnabled) {
                return false;
            }
            switch (msg.what) {
                case 1:
                    fpsText.setText("FPS : " + format.format(msg.obj));
                    break;
                case 2:
                    previewSizeText.setText("Preview Size : " + msg.obj);
                    break;
                case 3:
                    estimatedFpsText.setText("Estimated FPS : " + format.format(msg.obj));
                    break;
                case 4:
                    bitRateText.setText("Video Bit Rate : " + msg.obj);
                    break;
                case 5:
                    cpuText.setText("CPU Benchmark : " + msg.obj);
                    break;
                case 6:
                    gpuText.setText("GPU Benchmark : " + msg.obj);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Success goes to the empty onApplied hook and failures are ignored, so applied effects do not
     * change this screen.
     */
    private final class EffectCallback extends FutureCallback2<ApplyEffectCtrl.ApplyEffectInput> {

        private final Class<?> keyWord;

        EffectCallback(Class<?> keyWord) {
            this.keyWord = keyWord;
        }

        @Override
        public void onSuccess(final ApplyEffectCtrl.ApplyEffectInput input) {
            onApplied(input);
        }

        public void onApplied(ApplyEffectCtrl.ApplyEffectInput input) {
        }

        @Override
        public void onFailure(Throwable t) {
        }
    }

    private class DetectPanel {

        View view;

        TextView label;

        DetectPanel(final int panelId, final int labelId) {
            this.view = findView(panelId);
            this.label = (TextView) findView(labelId);
        }

        /**
         * Re-enables first, so a panel turned off by state 0 comes back on any later state. A
         * value above 3 leaves the panel enabled with its previous label.
         */
        public void setState(int status) {
            if (view == null || label == null) {
                return;
            }
            view.setEnabled(true);
            if (status == 0) {
                view.setEnabled(false);
                label.setText("");
            } else if (status == 1) {
                view.setSelected(false);
                view.setActivated(false);
                label.setText(R.string.skin_care_detect_result_not_good);
            } else if (status == 2) {
                view.setSelected(false);
                view.setActivated(true);
                label.setText(R.string.skin_care_detect_result_ok);
            } else if (status == 3) {
                view.setSelected(true);
                view.setActivated(true);
                label.setText(R.string.skin_care_detect_result_good);
            }
        }
    }

    /**
     * Implemented by the owner to leave the screen. handleBack calls it when not in compare view,
     * and when the camera cannot be opened or started.
     */
    interface SkinCareCallback {
        void onExit();
    }
}
