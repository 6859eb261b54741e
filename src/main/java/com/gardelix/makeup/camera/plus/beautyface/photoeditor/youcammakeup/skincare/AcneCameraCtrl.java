/*
 * Runs a guided three-shot acne analysis camera. A legacy android.hardware.Camera is opened on a
 * worker executor, and its NV21 preview frames are cropped and fed into a live makeup pipeline.
 * Per-frame skin-care checks start a countdown when face, lighting and head tilt pass. Each
 * countdown appends one CaptureResult to `captures`: a front shot, then two turned shots. After
 * the third shot, acne detection runs on a single-thread executor while a two-question survey is
 * shown, and the detail page with scores, tips and network-fetched products appears only when both
 * have finished. Callers must use start, then resume/pause pairs, then destroy, and the camera
 * opens only while the surface, screen and resume flags are all set.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.RecyclerViewHelper;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.GPUImageFilterGroup;
import com.cyberlink.clgpuimage.FrameRenderer;
import com.cyberlink.clgpuimage.Rotation;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.AcneScoreEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKAcneCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKAcneDiagnosticEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.LiveDemoConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.engine.MakeupEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.masteraccess.Exporter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.acne.AcneTipBubbleDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.acne.AcneTutorialDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.AcneCompareView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.AcneDaily;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.Product;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.ProductMenuAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinCareBrandCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinCareDaily;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.CloudBenchmarkUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit.SkuItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.LowMemoryRestriction;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.GpuBenchmarkActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.WebViewerExActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraFeatureFlags;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCameraView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCategoryCtrl;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.debug.DebugTimer;
import com.pf.common.futures.FutureCallback2;
import com.pf.common.futures.FutureUtils;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.BitmapSaver;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CameraButtonsHelper;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.IdParser;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.Stopwatch;
import com.pf.common.utility.Toaster;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraFeedback;
import com.pf.makeupcam.camera.CameraSession;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.CameraEventListener;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.makeupcam.camera.acne.AcneResult;
import com.pf.makeupcam.camera.acne.CaptureCallback;
import com.pf.makeupcam.camera.acne.CaptureResult;
import com.pf.makeupcam.camera.acne.SkinCareCheckListener;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.camera.PreviewSize;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import w.BarrierView;
import w.LoadingCircleView;
import w.Resolution;
import w.dialogs.AlertDialog;
import w.utility.RecyclerSnapHelper;

/**
 * Serves as the TTS init listener, the surface callback, the LiveCameraView host and the skin-care
 * check listener. UI mutations are posted to the main looper, while camera open and close run on
 * CameraSession.EXECUTOR through CameraWorker. startCamera and stopCamera are synchronized on this
 * instance so the two never interleave.
 */
public final class AcneCameraCtrl implements TextToSpeech.OnInitListener, SurfaceHolder.Callback, LiveCameraView,
        SkinCareCheckListener {
    /**
     * Incremented in each start() and appended to brandCenterKey, so every controller started in
     * the process registers its brand center under its own key. For example, the third start()
     * registers "SkinCareBrandCenter3".
     */
    private static int sessionCounter;
    /**
     * Directories of frame images for the turn-left and turn-right hint animations. loadFrames
     * reads every file in one of them in sorted name order, and a missing directory simply yields
     * no animation.
     */
    private static final String leftCameraPath = DownloadFolderHelper.getDownloadFolder() + "/camera/left";
    private static final String rightCameraPath = DownloadFolderHelper.getDownloadFolder() + "/camera/right";
    /**
     * Static, so the low-fps warning dialog appears at most once per process. showLiveWarning
     * claims it with getAndSet, so two racing callers cannot both show the dialog.
     */
    private static final AtomicBoolean liveWarningShown = new AtomicBoolean(false);
    /**
     * Cleared by the frame-rate listener before it posts the warning, so a run of slow frames
     * posts only one request. Because it is static, it also stays cleared for later controller
     * instances in the same process.
     */
    private static boolean shouldShowLiveWarning = true;
    /**
     * View ids for the four score views, in the order used to build scoreViews. Index 0 is passed
     * as the special entry to AcneDaily.ScoreView, and updateScoreViews addresses the array by
     * AcneDaily.Score ordinal, so this order has to follow that enum.
     */
    public static final int[] skinCareIds = {R.id.skin_care_gea, R.id.skin_care_pimple, R.id.skin_care_blackHead,
            R.id.skin_care_pigmentedMark};

    private final View rootView;
    private final Activity activity;
    /**
     * Used here only to acquire the BusySession that spans a diary save.
     */
    private final ActivityCameraHost liveFactory;
    /**
     * Wraps click listeners so that rapid repeated taps are debounced before reaching the
     * handlers.
     */
    private final ClickDebouncer clickWrapper;
    /**
     * Main-looper handler. Its DebugInfoHandler callback consumes messages with what 1 to 6 for
     * the debug overlay, while posted Runnables carry camera-thread and pipeline callbacks onto
     * the UI thread.
     */
    private final Handler uiHandler;
    /**
     * Receives onBack when the user leaves from the capture page rather than from the detail page.
     */
    private final ImageReadyListener listener;
    private final GPUImageCameraView gpuImageView;
    /**
     * Non-null only while a countdown is pending. onSkinCareCheck creates it when capture
     * conditions hold and cancels and nulls it as soon as one checked frame fails them.
     */
    private ShotAndCountdownTimer countdownTimer;
    private TextView countdownText;
    private TextView takePhotoText;
    private final LocationHelper locationHelper;
    /**
     * Queues camera start, stop and facing changes on CameraSession.EXECUTOR, so opening the
     * camera does not block the UI thread.
     */
    private final CameraWorker cameraWorker;
    /**
     * Live makeup session for this camera. Its applyEffect attaches an EffectApplyCallback, and
     * its apply task only calls prepare() on the input and hands the same input back.
     */
    private final CameraSession effectCtrl;

    private CameraFeedback feedbackHelper;
    /**
     * Set in setupPreviewSize when the chosen preview is 640x480 or the benchmark's estimated fps
     * is negative. Only while it is true can a frame rate below 10 trigger the live warning.
     */
    private boolean lowResolution;
    /**
     * Result of choosePreviewSize. startCamera reads its previewSize as the expected frame size in
     * the preview callback, so setupPreviewSize must run before the callback is installed.
     */
    private LiveMakeupBenchmark.Result previewBenchmark;
    /**
     * Filter group currently installed on the GPU view. applyOnPreview keeps it so it can skip
     * rebuilding the group while it is still the view's filter.
     */
    private GPUImageFilterGroup previewFilter;
    /**
     * Written by the filter's onOutputSizeChanged and read on the capture executor, hence
     * volatile. A capture is cancelled until both output dimensions are positive.
     */
    private volatile boolean outputSizeValid;
    private DetectPanel lightingPanel;
    private DetectPanel facePanel;
    private DetectPanel circlePanel;
    /**
     * Set when resume() finds the detail page open. leaveDetailPage then leaves the camera restart
     * to surfaceCreated instead of reopening it directly.
     */
    private boolean resumeFromDetail;
    private OrientationEventListener orientationListener;
    private Stopwatch stopwatch;
    /**
     * Flipped when an expand or collapse animation starts, not when it ends. Tap and fling
     * handlers read it to decide which way to go.
     */
    private boolean tipExpanded;
    /**
     * True between an animation's start and end. expandTipPanel and collapseTipPanel return early
     * while it is set, so two slides never overlap.
     */
    private boolean tipAnimating;
    private ProductMenuAdapter productMenuAdapter;
    private RecyclerView productRecyclerView;
    /**
     * Set by pause() and cleared by resume(). While it is true, onSkinCareCheck will not start a
     * new countdown.
     */
    private boolean countdownPaused;
    private TextToSpeech tts;
    /**
     * Survey answers. Both are stored in the diary record and sent with the product query, and
     * answeredDoctor also selects the tip text.
     */
    private boolean answeredDoctor;
    private boolean answeredTight;
    private View analyzingView;
    private View loadingView;
    private LoadingCircleView loadingCircle;
    private ImageView backgroundPhoto;
    private BarrierView barrierView;
    private CameraButtonsHelper compareAnimator;
    private View compareDisclaimer;
    private SkinCareBrandCenter brandCenter;
    private String brandCenterKey;
    /**
     * surveyDone and analysisDone must both be true before the analyzing overlay fully hides and
     * products are requested. Whichever of the two finishes last triggers showProductsIfReady.
     */
    private boolean surveyDone;
    private boolean analysisDone;
    /**
     * Stopwatch reading in milliseconds taken when analysis succeeded. It is sent as the duration
     * of diagnostic events and reset to 0 on leaving the detail page.
     */
    private long analysisStartTime;
    private View faceCenterRegion;
    private View takePhotoAutoText;
    private View scorePanel;
    private TextView gradeText;
    private View productPanel;
    private ImageView brandIcon;
    private View tipPanel;
    private View productTitle;
    private View tipShortDescription;
    private View tipDescription;
    private View tipBackground;
    private View gradeTip;
    private View switchPrevious;
    private View switchNext;
    private View backMenu;
    private View bottomLeftContainer;
    private View saveToDiaryButton;
    private View turnLeftArrow;
    private View turnRightArrow;
    private ImageView turnLeftAnimation;
    private ImageView turnRightAnimation;
    private boolean inDetailPage;
    private GestureDetector tipGestureDetector;
    /**
     * After a successful save, the save button opens the diary instead of saving a second record.
     */
    private boolean diarySaved;
    private AnimatorSet tipAnimatorSet;
    private boolean aspectRatioMatches;
    /**
     * True while a countdown is ticking. Clearing it makes the next tick fire the capture
     * immediately, and detect panels stay hidden while it is set.
     */
    private boolean busy;
    private boolean compareMode;
    private FocusAreaView focusAreaView;
    private View cameraFacingButton;
    private View cameraBackButton;
    private View compareButton;
    private TextView statusText;
    private ImageView detailImage;
    private AcneCompareView compareView;
    private GestureDetector gestureDetector;
    private View swipeView;
    private Display display;
    /**
     * Null whenever no camera is open. startCamera opens a camera only when this is null, and
     * stopCamera and CameraWorker.startPreview set it back to null on release.
     */
    private Camera camera;
    private CameraEventListener focusHelper;
    private int cameraId;
    /**
     * Single thread behind `scheduler`. analyzeResults subscribes on it so acne detection runs off
     * the UI thread, and destroy() shuts it down.
     */
    private final ExecutorService cameraExecutor = Executors.newFixedThreadPool(1);
    private final Scheduler scheduler = io.reactivex.schedulers.Schedulers.from(cameraExecutor);
    /**
     * screenOn, resumed and surfaceReady must all be true for startCamera to open the camera.
     * pause() clears all three, so late start requests become no-ops.
     */
    private final AtomicBoolean screenOn = new AtomicBoolean(false);
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    /**
     * Initially read from the launch intent. startCamera re-derives it from the camera actually
     * opened, and changeCameraFacing flips it before requesting a restart.
     */
    private boolean facingBack = false;
    /**
     * These preferences are read once at construction. keepScreenPref is passed to setSpotRemoval,
     * beautyPref to setBeautify, and speechPref gates the countdown tick sound.
     */
    private final boolean keepScreenPref = PreferenceHelper.getKeepScreenPref();
    private final boolean speechPref = PreferenceHelper.getSpeechPref();
    private final boolean beautyPref = PreferenceHelper.getBeautyPref();
    /**
     * Read again in initBenchmark. When true, resume() turns on the location helper, and pause()
     * always turns it off.
     */
    private boolean quickLaunchEnabled = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
    /**
     * Set by triggerCapture so that orientation changes during a capture are ignored. It is reset
     * to false each time startCamera opens a camera.
     */
    private final AtomicBoolean cameraStopping = new AtomicBoolean(false);
    /**
     * Last quadrant (0 to 3) computed by the orientation listener. Repeated readings that map to
     * the same quadrant are ignored.
     */
    private int displayRotation = -1;
    /**
     * True while the device quadrant is 1 or 3. onSkinCareCheck then blanks the detect panels and
     * skips all capture logic.
     */
    private final AtomicBoolean landscapeWarning = new AtomicBoolean(false);
    /**
     * Capture results in shot order, appended only on the UI thread in addCapture. A size of 0, 1
     * or 2 selects the first, second or third shot, and reaching 3 starts analysis.
     */
    private final List<CaptureResult> captures = new ArrayList<>();
    /**
     * Reordering of captures for the detail page as [third, first, second]. The initial
     * detailIndex of 1 therefore shows the front shot, and previous/next reach the two turned
     * shots.
     */
    private final List<CaptureResult> detailCaptures = new ArrayList<>();
    private int detailIndex = 1;
    /**
     * Attached to the product list only in open mode, so cards snap there and scroll freely in
     * collapsed mode.
     */
    private final RecyclerSnapHelper snapHelper = new RecyclerSnapHelper();
    /**
     * Empty until the product query returns while the detail page is open. The result then
     * replaces it with an immutable list.
     */
    private List<Product> products = Collections.emptyList();
    private final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
    /**
     * shownRoutineNames and shownProductNames deduplicate product_show and product_routine_show
     * events. They are cleared in pause() and leaveDetailPage, so the events fire again after
     * those.
     */
    private final List<String> shownRoutineNames = new ArrayList<>();
    private final List<String> shownProductNames = new ArrayList<>();
    /**
     * Filled in findAllViews from skinCareIds and indexed by AcneDaily.Score ordinal.
     */
    private final AcneDaily.ScoreView[] scoreViews = new AcneDaily.ScoreView[4];
    /**
     * Removes itself from AccountManager on success and on failure, so it reacts to one sign-in
     * outcome. destroy() removes it as well.
     */
    private final AccountManager.SignInCallback accountCallback = new AccountManager.SignInCallback() {
        @Override
        public void onSuccess() {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            AccountManager.removeCallback(accountCallback);
            Log.debug("AcneCameraCtrl", "AcneCameraCtrl onSuccess");
        }

        @Override
        public void onFail(int errorCode) {
            AccountManager.removeCallback(accountCallback);
            Log.error("AcneCameraCtrl", "AcneCameraCtrl onFail");
        }
    };
    /**
     * Registered in start() and unregistered in destroy(). Screen-off clears screenOn, and
     * screen-on sets both screenOn and surfaceReady.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenOn.set(false);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOn.set(true);
                surfaceReady.set(true);
            } else if (Intent.ACTION_CAMERA_BUTTON.equals(intent.getAction())) {
                isScreenOn();
            }
            Log.debug("isScreenOn", String.valueOf(screenOn.get()));
        }
    };
    /**
     * Drives the swipe view on the detail page. A leftward fling (negative velocityX) shows the
     * next capture and a rightward one the previous, but only when the matching arrow is visible.
     */
    private final GestureDetector.OnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.verbose("fling", "Flinged.");
            if (inDetailPage) {
                if (velocityX < 0.0F && switchNext.getVisibility() == View.VISIBLE) {
                    showNext();
                } else if (velocityX > 0.0F && switchPrevious.getVisibility() == View.VISIBLE) {
                    showPrevious();
                }
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }
    };
    /**
     * Fires on every layout of tipDescription while it is visible, which expandTipPanel arranges.
     * The upward offset is computed from the laid-out height. With t80dp = 240 px, a 400 px
     * description and t134dp = 402 px, the offset is 240 - 400 - 402 = -562 when products exist,
     * or -160 when none exist.
     */
    private final View.OnLayoutChangeListener tipLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int oL, int oT, int oR, int oB) {
            if (tipDescription.getVisibility() != View.VISIBLE) {
                return;
            }

            final int offset;
            if (!CollectionUtils.isEmpty(products)) {
                offset = ResourceUtils.getDimensionPixelSize(R.dimen.t80dp) - tipDescription.getHeight()
                        - ResourceUtils.getDimensionPixelSize(R.dimen.t134dp);
            } else {
                offset = ResourceUtils.getDimensionPixelSize(R.dimen.t80dp) - tipDescription.getHeight();
            }
            // Start marks the panel expanded and flips the scroll arrow. The end handler detaches
            // the listener from this set, so it is not called again.
            animatePanels(offset, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    tipAnimating = true;
                    tipPanel.findViewById(R.id.tipScrollUp).setRotation(180F);
                    tipExpanded = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    tipAnimating = false;
                    tipAnimatorSet.removeAllListeners();
                }
            });
        }
    };
    /**
     * Anchors the bubble at the horizontal centre of gradeTip and at its top, in window
     * coordinates. For example, a tip at x = 100 with width 40 anchors at x = 120.
     */
    private final View.OnClickListener gradeTipClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int[] tipLocation = new int[2];
            gradeTip.getLocationInWindow(tipLocation);
            new AcneTipBubbleDialog(activity, tipLocation[0] + gradeTip.getWidth() / 2, tipLocation[1]).show();
        }
    };
    /**
     * Returns true so touches on the product title and panel are consumed there and do not reach
     * the tip gesture detector or views beneath.
     */
    private final View.OnTouchListener consumeTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
    /**
     * Feeds every tip-panel touch to tipGestureDetector and consumes it, so taps and flings on the
     * panel only toggle the tip.
     */
    private final View.OnTouchListener tipTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            tipGestureDetector.onTouchEvent(event);
            return true;
        }
    };
    /**
     * Installed on the GPU view with the first preview frame and removed in stopCamera. In debug
     * mode it forwards fps to the overlay, and it can post the one-time live warning.
     */
    private final FrameRenderer.RenderFrameRateListener frameRateListener = new FrameRenderer.RenderFrameRateListener() {
        private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugMode()
                || LiveDemoConfigHelper.getInstance().isShowFps();
        private final PublishSubject<Float> fpsSubject = PublishSubject.create();
        // throttleLast emits at most one value per 500 ms window, the latest one in that window.
        // The value reaches the UI handler as message 1.
        private final io.reactivex.disposables.Disposable fpsDisposable = fpsSubject.throttleLast(500L, TimeUnit.MILLISECONDS)
                .subscribe((io.reactivex.functions.Consumer<Float>) fps -> forwardFps(fps), RxSchedulers.ERROR_CONSUMER);

        private void forwardFps(Float fps) throws Exception {
            postFps(fps.floatValue());
        }

        @Override
        public void onFrameRate(float fps) {
            if (debugEnabled) {
                fpsSubject.onNext(fps);
            }
            // Warns only when the frame rate is below 10, the preview was judged low resolution,
            // and neither the per-process nor the static guard has fired yet.
            if (fps < 10.0F && lowResolution && !liveWarningShown.get() && shouldShowLiveWarning) {
                shouldShowLiveWarning = false;
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLiveWarning(true);
                    }
                });
            }
        }
    };
    /**
     * Receives an item each time a non-first preview frame is drawn. subscribeCapture takes the
     * first item after a camera start to reveal the preview.
     */
    private final PublishSubject<Object> frameSubject = PublishSubject.create();
    /**
     * Starts out disposed so that pause() can dispose it unconditionally.
     */
    private io.reactivex.disposables.Disposable captureDisposable = io.reactivex.disposables.Disposables.disposed();
    /**
     * Run once after a successful startCamera and then reset to a no-op, so each queued action
     * fires for a single camera start.
     */
    private Runnable pendingStartAction = Runnables.doNothing();
    /**
     * Posted one second after the first preview frame to register this controller for skin-care
     * checks. pause() removes the pending post and clears the listener.
     */
    private final Runnable previewUpdater = new Runnable() {
        @Override
        public void run() {
            effectCtrl.getLiveMakeupCtrl().setSkinCareCheckListener(AcneCameraCtrl.this);
        }
    };
    /**
     * In collapsed mode, a tap switches the list to open mode, selects the card and centres it. In
     * open mode, a tap selects the card and opens its "more" URL.
     */
    private final ProductMenuAdapter.OnProductClickListener productClickListener = new ProductMenuAdapter.OnProductClickListener() {
        @Override
        public void onProductClick(int position) {
            Product product = ((ProductMenuAdapter.Item) productMenuAdapter.getItem(position)).getProduct();
            if (!productMenuAdapter.isOpenMode()) {
                YMKAcneDiagnosticEvent.of("open_product_detail").productName(product.getProductName()).send();
                showProductMenu();
                productMenuAdapter.selectPosition(position);
                RecyclerViewHelper.scrollToCenter(productRecyclerView, position);
            } else {
                productMenuAdapter.selectPosition(position);
                YMKAcneDiagnosticEvent.of("more").productName(product.getProductName()).send();
                Product currentProduct = ((ProductMenuAdapter.Item) productMenuAdapter.getSelectedItem()).getProduct();
                openWebPage(currentProduct.getMoreUrl());
            }
        }
    };
    /**
     * Selects the tapped card, logs the event and opens that product's store URL. Empty URLs are
     * ignored by openWebPage.
     */
    private final ProductMenuAdapter.OnFindStoreClickListener findStoreListener = new ProductMenuAdapter.OnFindStoreClickListener() {
        @Override
        public void onFindStoreClick(int position) {
            Product product = ((ProductMenuAdapter.Item) productMenuAdapter.getItem(position)).getProduct();
            productMenuAdapter.selectPosition(position);
            YMKAcneDiagnosticEvent.of("find_store").productName(product.getProductName()).send();
            Product currentProduct = ((ProductMenuAdapter.Item) productMenuAdapter.getSelectedItem()).getProduct();
            openWebPage(currentProduct.getStoreUrl());
        }
    };
    /**
     * Toggles compare mode on the detail page. Back also leaves compare mode first, through
     * onBackPressed.
     */
    private final View.OnClickListener compareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (compareMode) {
                stopCompare();
            } else {
                startCompare();
            }
        }
    };
    /**
     * speak() skips text equal to this, ignoring case, so a prompt repeated on every checked frame
     * is spoken once.
     */
    private String lastSpokenText = "";

    /**
     * Builds the camera session and configures the live pipeline: test-config debug, beautify and
     * performance settings, then skin-care mode. It adds the skin toner, zeroes the reshaper and
     * enlarger intensities and applies the change. No camera is opened here; start() and resume()
     * handle that.
     */
    AcneCameraCtrl(Activity activity,
                   ActivityCameraHost factory, View rootView,
                   GPUImageCameraView gpuImageView, ImageReadyListener listener) {
        this.activity = activity;
        this.liveFactory = factory;
        this.rootView = rootView;
        this.gpuImageView = gpuImageView;
        this.listener = listener;
        this.clickWrapper = new ClickDebouncer();
        // DebugInfoHandler looks up its views in field initializers through findView, so rootView
        // must already be assigned when this runs.
        this.uiHandler = new Handler(Looper.getMainLooper(), new DebugInfoHandler());
        this.locationHelper = new LocationHelper(activity, null);
        // CameraWorker keeps only a weak reference to this controller, so queued camera tasks do
        // not keep it alive.
        this.cameraWorker = new CameraWorker(this);
        this.effectCtrl = new CameraSession(
                gpuImageView,
                MakeupEngine.getInstance(),
                GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {

            @Override
            public ListenableFuture<ApplyEffectCtrl.ApplyEffectInput> applyEffect(
                    Class<?> callbackClass,
                    ApplyEffectCtrl.ApplyEffectInput effectInput) {
                return FutureUtils.addCallback(super.applyEffect(callbackClass, effectInput),
                        new EffectApplyCallback(callbackClass));
            }

            @Override
            public Callable<ApplyEffectCtrl.ApplyEffectInput> createApplyTask(
                    final ApplyEffectCtrl.ApplyEffectInput effectInput) {
                return new Callable<ApplyEffectCtrl.ApplyEffectInput>() {
                    @Override
                    public ApplyEffectCtrl.ApplyEffectInput call() throws Exception {
                        return applyEffect();
                    }

                    public ApplyEffectCtrl.ApplyEffectInput applyEffect() throws Exception {
                        effectInput.prepare();
                        return effectInput;
                    }
                };
            }
        };
        // Only the initial choice. startCamera overwrites it with the facing of the camera
        // actually opened.
        facingBack = this.activity.getIntent().getBooleanExtra("CAMERA_FACING_BACK", false);
        // Replaces the CENTER_INSIDE scale type given to the CameraSession constructor with
        // FIT_XY.
        this.gpuImageView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        this.effectCtrl.getLiveMakeupCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugMode());
        this.effectCtrl.getLiveMakeupCtrl().setBeautify(TestConfigHelper.getInstance().isBeautyEnabled());
        TestConfigHelper.PerformanceConfig perfConfig = TestConfigHelper.getInstance().getPerformanceConfig();
        this.effectCtrl.getLiveMakeupCtrl().setPerformanceConfig(perfConfig != null ? perfConfig.getValue() : null);
        this.effectCtrl.getLiveMakeupCtrl().setSkinCareMode(true);
        effectCtrl.setEffectSetting(effectCtrl.getEffectSetting().put(BeautyMode.SKIN_TONER).build());
        // Reshaping and eye enlarging are set to 0 so they do not alter the face being analysed.
        // The shared EffectManager is then applied once.
        EffectManager.getInstance().setIntensity(BeautyMode.FACE_RESHAPER, 0);
        EffectManager.getInstance().setIntensity(BeautyMode.EYE_ENLARGER, 0);
        EffectManager.getInstance().apply();
    }

    /**
     * Called by the live pipeline with a check result and the head tilt in degrees, and reposted
     * to the UI thread. It decides whether the current pose allows a capture, picks the status and
     * spoken prompt, and starts or cancels the three-step countdown.
     */
    @Override
    public void onSkinCareCheck(final SkinCare.SkinCareCheckResult result, final float tiltAngle) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (landscapeWarning.get()) {
                    updateDetectPanelsOff();
                } else {
                    updateDetectStates();
                    // Face area quality 3 and a non-zero naked-eye quality are always required.
                    // Non-zero frontal and lighting qualities are required only on the first shot.
                    // For example, a second shot with frontal 0, lighting 0, area 3 and naked-eye
                    // 1 passes here and is then judged by tilt.
                    boolean canCapture = ((result.m_face_frontal_quality != 0 || isSecondShot() || isThirdShot())
                            && result.m_face_area_quality == 3)
                            && ((result.m_lighting_quality != 0 || isSecondShot() || isThirdShot())
                            && result.m_naked_eye_quality != 0);
                    // The first shot needs tilt strictly between -10 and 10. With the front
                    // camera, the second shot needs tilt below -20 and the third above 20; the
                    // back camera reverses these. For example, front camera, second shot, tilt -25
                    // passes, while -15 fails.
                    if (isFirstShot()) {
                        canCapture = canCapture && (tiltAngle < 10.0F && tiltAngle > -10.0F);
                    } else if (isThirdShot()) {
                        canCapture = canCapture && (facingBack ? tiltAngle < -20.0F : tiltAngle > 20.0F);
                    } else if (isSecondShot()) {
                        canCapture = canCapture && (facingBack ? tiltAngle > 20.0F : tiltAngle < -20.0F);
                    }
                    String status = "", speakText = "";
                    // On the first shot the later checks overwrite earlier ones, so the lighting
                    // warning (1) beats the frontal warning, which beats the area messages.
                    // Nothing is spoken for the first shot because speakText stays empty.
                    if (isFirstShot()) {
                        if (!result.m_is_face_detected) {
                            status = stringOf(R.string.skin_care_keep_your_face_inside_the_circle);
                        } else if (result.m_face_area_quality == 1) {
                            status = stringOf(R.string.skin_care_too_far_away);
                        } else if (result.m_face_area_quality == 2) {
                            status = stringOf(R.string.skin_care_keep_your_face_inside_the_circle);
                        }
                        if (result.m_face_frontal_quality == 1) {
                            status = stringOf(R.string.skin_care_frontal_face_warning);
                        }
                        if (result.m_lighting_quality == 1) {
                            status = stringOf(R.string.skin_care_light_warning);
                        }
                    } else if (isThirdShot() || isSecondShot()) {
                        // For turned shots, a missing face and a distant face take priority. Only
                        // when neither applies and the pose still fails is the turn instruction
                        // shown and spoken.
                        if (!result.m_is_face_detected) {
                            status = stringOf(R.string.skin_care_keep_your_face_inside_the_circle);
                            speakText = stringOf(R.string.acne_your_face_cannot_be_detected);
                        } else if (result.m_face_area_quality == 1) {
                            status = stringOf(R.string.skin_care_too_far_away);
                            speakText = stringOf(R.string.acne_please_come_closer);
                        } else if (!canCapture) {
                            if (isSecondShot()) {
                                status = stringOf(R.string.turn_left_and_hold_still);
                                speakText = stringOf(R.string.turn_left_and_hold_still);
                            } else if (isThirdShot()) {
                                status = stringOf(R.string.turn_right_and_hold_still);
                                speakText = stringOf(R.string.turn_right_and_hold_still);
                            }
                        }
                    }

                    // Any failing frame cancels a running countdown, so the user has to hold the
                    // pose through all three ticks.
                    if (!canCapture && countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }
                    // A new countdown starts only when there is no status message, no running
                    // timer, no pause, no detail page, fewer than three captures, and the pose
                    // passes. A running timer is not restarted by later good frames.
                    if (TextUtils.isEmpty(status) && countdownTimer == null && !countdownPaused && !inDetailPage
                            && captures.size() < 3 && canCapture) {
                        countdownTimer = new ShotAndCountdownTimer();
                        countdownTimer.start(3);
                    }
                    // speak() ignores empty text, so a frame with no prompt does not interrupt
                    // speech.
                    speak(speakText);
                    statusText.setText(status);
                }
            }

            // Maps raw qualities to DetectPanel codes. Lighting 2 and 3 map to themselves and
            // other non-zero values to 1; frontal 2 maps to 3 and other non-zero values to 1; area
            // 3 maps to 3 and everything else to 1. A 0 in lighting or frontal blanks all three
            // panels. For example, lighting 2, frontal 2 and area 1 give panels 2, 3 and 1.
            private void updateDetectStates() {
                // Panels are hidden for turned shots and while a countdown is ticking, so they
                // only guide the front shot.
                if (isThirdShot() || isSecondShot() || isBusy()) {
                    setDetectPanelsVisible(false);
                } else {
                    setDetectPanelsVisible(true);
                    // lightningState is set when lighting or frontal quality reports no detection
                    int lightningState = 0, lightningQuality;
                    switch (result.m_lighting_quality) {
                        case 0:
                            lightningState = 1;
                            lightningQuality = 0;
                            break;
                        case 2:
                            lightningQuality = 2;
                            break;
                        case 3:
                            lightningQuality = 3;
                            break;
                        default:
                            lightningQuality = 1;
                            break;
                    }
                    int faceQualityResult;
                    switch (result.m_face_frontal_quality) {
                        case 0:
                            lightningState = 1;
                            faceQualityResult = 0;
                            break;
                        case 2:
                            faceQualityResult = 3;
                            break;
                        default:
                            faceQualityResult = 1;
                            break;
                    }
                    int faceInCircleResult = result.m_face_area_quality == 3 ? 3 : 1;
                    lightingPanel.setResult(lightningState != 0 ? 0 : lightningQuality);
                    facePanel.setResult(lightningState != 0 ? 0 : faceQualityResult);
                    circlePanel.setResult(lightningState == 0 ? faceInCircleResult : 0);
                }
            }

            // Resolves against the application context rather than the activity.
            private String stringOf(int id) {
                return Globals.getAppContext().getString(id);
            }
        });
    }

    /**
     * The shot index is derived from the capture count. With three captures none of these three
     * checks is true.
     */
    private boolean isFirstShot() {
        return captures.isEmpty();
    }

    private boolean isSecondShot() {
        return captures.size() == 1;
    }

    private boolean isThirdShot() {
        return captures.size() == 2;
    }

    /**
     * Sets pitch, rate and the app locale once the TTS engine is ready. An unsupported language or
     * a failed init is only logged.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            tts.setPitch(1.0F);
            tts.setSpeechRate(1.0F);
            final int result = tts.setLanguage(IdParser.getLocale());
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.error("TTS", "This Language is not supported");
            }
        } else {
            Log.error("TTS", "Initilization Failed!");
        }
    }

    /**
     * Unchecked generic cast to whatever type the caller assigns, so a wrong view type fails with
     * ClassCastException at that assignment.
     */
    private <V extends View> V findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * On the detail page, returns to the capture page and restarts the stopwatch. Otherwise it
     * hands control to the listener and marks the user as out of the camera. With no listener and
     * no detail page it does nothing.
     */
    private void goBack() {
        if (inDetailPage) {
            stopTimer();
            leaveDetailPage();
            YMKAcneCamEvent.of("show").send();
            YMKAcneDiagnosticEvent.of("back").send();
        } else if (listener != null) {
            YMKAcneCamEvent.of("back").send();
            listener.onBack();
            YMKAcneCamEvent.setInCamera(false);
        }
    }

    /**
     * One-time setup that must precede resume(), which uses statusText, orientationListener and
     * tts created here. feedbackHelper is created before findAllViews because the focus helper
     * built there takes it.
     */
    public void start() {
        Log.debug("AcneCameraCtrl", "Create");
        display = activity.getWindowManager().getDefaultDisplay();
        displayRotation = display.getRotation() / 90;
        feedbackHelper = new CameraFeedback(activity);
        tts = new TextToSpeech(activity, this);
        SkinCareDaily.requestRecords(SkinCareDaily.Period.TITLE_1W, true);
        AcneDaily.requestRecords(SkinCareDaily.Period.TITLE_1W, true);
        findAllViews();
        initListeners();
        registerScreenReceiver();
        brandCenter = new SkinCareBrandCenter();
        brandCenter.load().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), RxSchedulers.ERROR_CONSUMER);
        // The counter is shared by all instances, so each start gets a new brand-center key even
        // within one activity.
        sessionCounter++;
        brandCenterKey = "SkinCareBrandCenter" + sessionCounter;
        SkinCareBrandCenter.register(brandCenterKey, brandCenter);
        initBenchmark();
        CameraUtils.initialize(activity);
        Log.debug("AcneCameraCtrl", "setIntentFromCamera to false");
        StatusManager.getInstance().setIntentFromCamera(false);
        StatusManager.getInstance().setEnabled(false);
        StatusManager.getInstance().setDetectedFaces(Collections.<com.pf.ymk.engine.DetectedFace>emptyList());
        // focusHelper is created in findAllViews, so it must be set on the live control after that
        // call.
        effectCtrl.getLiveMakeupCtrl().setCameraEventListener(focusHelper);
        initSoundSetting();
        // The swipe view's touch handler dereferences gestureDetector, which exists only from this
        // point on.
        gestureDetector = new GestureDetector(activity, flingListener);
    }

    /**
     * On first use, shows the tutorial with filters and detection turned off until it is
     * dismissed. The tutorial-shown flag also gates speak() and onCameraReady, so nothing is
     * spoken before it is dismissed.
     */
    private void initSoundSetting() {
        if (!PreferenceHelper.isAcneTutorialShown()) {
            setFiltersEnabled(false);
            AcneTutorialDialog dialog = new AcneTutorialDialog(activity);
            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setFiltersEnabled(true);
                    PreferenceHelper.setAcneTutorialShown(true);
                }
            });
        } else {
            setFiltersEnabled(true);
        }
    }

    /**
     * On the capture page, resets the countdown and prompt. It starts the camera if the surface is
     * ready; otherwise it hides the preview and waits for surfaceCreated. On the detail page, it
     * re-enters that page and notes that the camera must restart from the surface callback later.
     */
    public void resume() {
        Log.debug("AcneCameraCtrl", "Resume");
        countdownPaused = false;
        LiveMakeupCtrl.setPaused(false);
        resumed.set(true);
        if (!inDetailPage) {
            resetCountdown();
            speak(ResourceUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            statusText.setText(ResourceUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            if (Camera.getNumberOfCameras() == 1) {
                cameraFacingButton.setVisibility(View.INVISIBLE);
            }
            screenOn.set(true);
            // surfaceReady survives only if the surface was not destroyed since the last pause, in
            // which case the camera can start immediately.
            if (surfaceReady.get()) {
                cameraWorker.start();
            } else {
                setPreviewAlpha(false);
                // Hides and re-shows the GPU view; the camera then waits for surfaceCreated to
                // report a fresh surface.
                gpuImageView.setVisibility(View.INVISIBLE);
                gpuImageView.setVisibility(View.VISIBLE);
            }
            speak(ResourceUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            statusText.setText(ResourceUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            orientationListener.enable();

            // The first resume creates the stopwatch; later resumes restart the one that pause()
            // stopped.
            if (stopwatch == null) {
                stopwatch = new Stopwatch();
            } else {
                stopwatch.start();
            }

            YMKAcneCamEvent.of("show").send();
        } else {
            resumeFromDetail = true;
            enterDetailPage();
            YMKAcneDiagnosticEvent.of("show").duration(analysisStartTime).send();
            logProductShow();
        }
        effectCtrl.getLiveMakeupCtrl().resume();
        if (quickLaunchEnabled) {
            locationHelper.setEnabled(true);
        }
    }

    /**
     * Stops listeners and the camera, then clears all three start flags so any queued or late
     * start request cannot reopen the camera. It then pauses the pipeline and cancels the
     * countdown. The camera stop itself runs asynchronously on the worker executor.
     */
    public void pause() {
        Log.debug("AcneCameraCtrl", "Pause");
        locationHelper.setEnabled(false);
        orientationListener.disable();
        uiHandler.removeCallbacks(previewUpdater);
        effectCtrl.getLiveMakeupCtrl().setSkinCareCheckListener((SkinCareCheckListener) null);
        cameraWorker.stop();
        screenOn.set(false);
        resumed.set(false);
        surfaceReady.set(false);
        setPreviewAlpha(false);
        effectCtrl.getLiveMakeupCtrl().clearFrames();
        effectCtrl.getLiveMakeupCtrl().pause();
        // Drops a pending first-frame subscription so it cannot reveal the preview after pause.
        captureDisposable.dispose();
        if (stopwatch != null) {
            stopwatch.stop();
        }
        // Stops onSkinCareCheck from starting a new countdown until resume() clears the flag.
        countdownPaused = true;
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        // Cleared so product and routine show events are logged again after the next resume.
        shownProductNames.clear();
        shownRoutineNames.clear();
    }

    /**
     * Releases what start() set up: executor, account callback, screen receiver, feedback sounds,
     * live control, TTS and the tip layout listener. It must follow start(), because
     * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered.
     */
    public void destroy() {
        Log.debug("AcneCameraCtrl", "Destroy");
        cameraExecutor.shutdown();
        AccountManager.removeCallback(accountCallback);
        activity.unregisterReceiver(screenReceiver);
        feedbackHelper.release();
        effectCtrl.getLiveMakeupCtrl().release();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        tipDescription.removeOnLayoutChangeListener(tipLayoutListener);
    }

    /**
     * Back is always consumed here. Compare mode is left first, then the detail page, and only
     * then the camera itself.
     */
    public boolean onBackPressed() {
        if (compareMode) {
            stopCompare();
        } else {
            goBack();
        }
        return true;
    }

    /**
     * A new intent arriving while the detail page is open returns to the capture page, which also
     * restarts the camera.
     */
    public void handleIntent(Intent intent) {
        if (inDetailPage) {
            leaveDetailPage();
        }
    }

    /**
     * Marks the surface ready and starts the camera only when the screen is on, the controller is
     * resumed and the detail page is closed. Otherwise the flag stays false.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.debug("AcneCameraCtrl", "surfaceCreated");
        if (screenOn.get() && resumed.get() && !inDetailPage) {
            surfaceReady.set(true);
            cameraWorker.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.debug("AcneCameraCtrl", "surfaceChanged");
    }

    /**
     * Clears surfaceReady before queueing the stop, so a start request queued behind it finds the
     * flags unset and does nothing.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.debug("AcneCameraCtrl", "surfaceDestroyed");
        surfaceReady.set(false);
        cameraWorker.stop();
        setPreviewAlpha(false);
    }

    /**
     * Changes only alpha, so the view keeps its layout and surface while the preview is hidden.
     */
    private void setPreviewAlpha(boolean visible) {
        gpuImageView.setAlpha(visible ? 1.0F : 0.0F);
    }

    /**
     * Looks up and wires every view. It needs feedbackHelper to exist already for the focus
     * helper.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void findAllViews() {
        focusAreaView = (FocusAreaView) findView(R.id.focusAreaView);
        cameraFacingButton = findView(R.id.cameraFacingButton);
        cameraBackButton = findView(R.id.cameraBackButton);
        compareButton = findView(R.id.compareButton);

        // Receives camera events through the live control, once start() registers it there.
        focusHelper = new CameraEventListener(feedbackHelper, focusAreaView);
        statusText = (TextView) findView(R.id.faceCenterWaringText);
        lightingPanel = new DetectPanel(R.id.detectLightingPanel, R.id.detectLighting);
        facePanel = new DetectPanel(R.id.detectFacePanel, R.id.detectFace);
        circlePanel = new DetectPanel(R.id.detectFaceInCirclePanel, R.id.detectFaceInCircle);

        detailImage = (ImageView) findView(R.id.detail_image);
        compareView = (AcneCompareView) findView(R.id.compareView);

        swipeView = findView(R.id.swipeView);
        // Every touch on the swipe view goes to gestureDetector and is consumed.
        swipeView.setOnTouchListener((v, event) -> onSwipeTouch(v, event));

        if (TestConfigHelper.getInstance().isDebugMode()) {
            findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }

        analyzingView = findView(R.id.analyzingView);
        loadingView = findView(R.id.loadingView);
        loadingCircle = (LoadingCircleView) findView(R.id.loadingCircle);
        backgroundPhoto = (ImageView) findView(R.id.backgroundPhoto);
        barrierView = (BarrierView) findView(R.id.barrier_view);

        // The barrier consumes every touch, whatever its authentication flag says.
        barrierView.setOnBarrierTouchListener((view, event, b) -> onBarrierTouch(view, event, b));
        faceCenterRegion = findView(R.id.faceCenterRegion);
        takePhotoAutoText = findView(R.id.takePhotoAutoText);
        scorePanel = findView(R.id.scorePanel);
        gradeText = (TextView) findView(R.id.gradeTextSample);
        // The sample label holds the longest of the four score titles. Its laid-out text size is
        // copied to all score views below.
        setGradeText(gradeText);
        // Runs once, after the sample's first layout, then removes itself. scoreViews is filled
        // synchronously below, before any layout pass, so every entry is non-null when this fires.
        gradeText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int oL, int oT, int oR, int oB) {
                gradeText.removeOnLayoutChangeListener(this);
                float textSize = gradeText.getTextSize();
                for (AcneDaily.ScoreView scoreView : scoreViews) {
                    scoreView.setTextSize(textSize);
                }
            }
        });
        // Index 0 is flagged as the special entry of AcneDaily.ScoreView.
        for (int i = 0; i < scoreViews.length; ++i) {
            scoreViews[i] = new AcneDaily.ScoreView(findView(skinCareIds[i]), i == 0);
        }
        // The GEA score view opens the same tip bubble as the gradeTip icon.
        scoreViews[AcneDaily.Score.GEA.ordinal()].getView().setOnClickListener(
                clickWrapper.wrap(gradeTipClick));

        initProductPanel();
        switchPrevious = findView(R.id.switchPrevious);
        switchNext = findView(R.id.switchNext);
        switchPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrevious();
            }
        });
        switchNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext();
            }
        });
        // The first tap saves and opens the diary. After a save, taps only open the diary.
        saveToDiaryButton = findView(R.id.saveTodiary);
        saveToDiaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (diarySaved) {
                    ActivityHelper.startSkinCareDaily(activity, false, SkinCareDaily.Score.ALL, facingBack,
                            brandCenterKey, true);
                } else {
                    YMKAcneDiagnosticEvent.of("save_to_diary").send();
                    saveToDiary(false);
                }
            }
        });

        turnLeftArrow = findView(R.id.turnLeftArrow);
        turnRightArrow = findView(R.id.turnRightArrow);
        turnLeftAnimation = (ImageView) findView(R.id.turnLeftAnimation);
        turnRightAnimation = (ImageView) findView(R.id.turnRightAnimation);

        countdownText = (TextView) findView(R.id.countdownTextView);
        takePhotoText = (TextView) findView(R.id.takePhotoText);
        compareDisclaimer = findView(R.id.compareDisclaimerText);
    }

    /**
     * Consumes all touches so that flings on the detail image are handled here.
     */
    private boolean onSwipeTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private static boolean onBarrierTouch(View view, MotionEvent event, boolean authSuccess) {
        return true;
    }

    /**
     * Picks the longest of the four labels by character count, keeping the earlier one on ties.
     * For example, lengths 9, 13, 15 and 21 select the 21-character label. Callers measure this
     * text to size the score views.
     */
    public static void setGradeText(TextView gradeText) {
        String grade = AppContext.getContext().getString(R.string.gea_grade);
        String pimple = AppContext.getContext().getString(R.string.pimples_found);
        String blackhead = AppContext.getContext().getString(R.string.blackheads_found);
        String pigmentedMark = AppContext.getContext().getString(R.string.pigmented_marks_found);
        if (grade.length() < pimple.length()) {
            grade = pimple;
        }
        if (grade.length() < blackhead.length()) {
            grade = blackhead;
        }
        if (grade.length() < pigmentedMark.length()) {
            grade = pigmentedMark;
        }
        gradeText.setText(grade);
    }

    /**
     * Moves back one capture, clamping at 0. For example, index 0 becomes -1, is reset to 0, and
     * the images stay unchanged. The arrows are refreshed in every case.
     */
    private void showPrevious() {
        --detailIndex;
        if (detailIndex >= 0) {
            updateScoreViews();
            showDetailImages();
        } else {
            detailIndex = 0;
        }
        updateSwitchArrows();
    }

    /**
     * Moves forward one capture, clamping at the last index. For example, with three captures
     * index 2 becomes 3, is reset to 2, and the images stay unchanged.
     */
    private void showNext() {
        ++detailIndex;
        if (detailIndex < detailCaptures.size()) {
            updateScoreViews();
            showDetailImages();
        } else {
            detailIndex = detailCaptures.size() - 1;
        }
        updateSwitchArrows();
    }

    /**
     * Shows the current capture's result image, and loads its source and compare images as the
     * before/after pair for compare mode.
     */
    private void showDetailImages() {
        detailImage.setImageBitmap(detailCaptures.get(detailIndex).getResultImage());
        compareView.setBeforeImage(detailCaptures.get(detailIndex).getSourceImage());
        compareView.setAfterImage(detailCaptures.get(detailIndex).getCompareImage());
    }

    /**
     * Wires the tip panel. A single tap toggles it, an upward fling expands it only when products
     * exist, and a downward fling collapses it.
     */
    private void initProductPanel() {
        gradeTip = findView(R.id.gradeTip);
        gradeTip.setOnClickListener(clickWrapper.wrap(gradeTipClick));

        tipPanel = findView(R.id.acneTipPanel);
        tipPanel.setOnTouchListener(tipTouch);

        tipGestureDetector = new GestureDetector(tipPanel.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tipExpanded) {
                    collapseTipPanel();
                } else {
                    expandTipPanel();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!tipExpanded && velocityY < 0.0F && !CollectionUtils.isEmpty(products)) {
                    expandTipPanel();
                } else if (tipExpanded && velocityY > 0.0F) {
                    collapseTipPanel();
                }
                return true;
            }
        });

        tipShortDescription = tipPanel.findViewById(R.id.tipShortDescription);
        tipDescription = tipPanel.findViewById(R.id.tipDescription);
        // The expand slide is started from this listener because the description's height is known
        // only after it is laid out.
        tipDescription.addOnLayoutChangeListener(tipLayoutListener);

        tipBackground = findView(R.id.tipBackground);
        // Tapping the dimmed background outside the tip collapses it.
        tipBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseTipPanel();
            }
        });

        productTitle = findView(R.id.productTitle);
        productTitle.setOnTouchListener(consumeTouch);

        productPanel = findView(R.id.productPanel);
        productPanel.setOnTouchListener(consumeTouch);
        productRecyclerView = (RecyclerView) findView(R.id.productGridView);

        brandIcon = (ImageView) productPanel.findViewById(R.id.brandIcon);
        backMenu = productPanel.findViewById(R.id.backMenu);
        // The back arrow returns the product list from open mode to collapsed mode.
        backMenu.setOnClickListener(clickWrapper.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetProductMenu();
            }
        }));
        bottomLeftContainer = productPanel.findViewById(R.id.bottomLeftContainer);
        bottomLeftContainer.findViewById(R.id.brandBorder)
                .setBackgroundResource(R.drawable.unit_skincare_acne_border);
        bottomLeftContainer.findViewById(R.id.brandIndicator)
                .setVisibility(View.GONE);
    }

    /**
     * Registers this controller for surface callbacks, so surfaceCreated and surfaceDestroyed
     * drive camera start and stop from here on.
     */
    private void initListeners() {
        YMKAcneCamEvent.setInCamera(true);
        gpuImageView.setKeepScreenOn(true);
        gpuImageView.getHolder().addCallback(this);
        // Proceeds only if it can claim the shared LiveMakeupCtrl busy flag, so a second tap
        // cannot switch the camera twice at once.
        cameraFacingButton.setOnClickListener(clickWrapper.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LiveMakeupCtrl.compareAndSetBusy(false, true)) {
                    setControlsVisible(false);
                    cameraWorker.changeFacing();
                    if (isSecondShot() || isThirdShot()) {
                        // Uses facingBack from before the flip, because the flip is queued on the
                        // worker. For the second shot on the front camera this yields true (right
                        // arrow), matching what promptTurnLeft shows on the back camera. For the
                        // third shot on the back camera it yields false.
                        boolean swap = isSecondShot() != facingBack;
                        showTurnArrows(swap);
                    }
                    YMKAcneCamEvent.of("change_camera").send();
                }
            }
        }));
        cameraBackButton.setOnClickListener(clickWrapper.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LiveMakeupCtrl.compareAndSetBusy(false, true)) {
                    goBack();
                }
            }
        }));
        // Rounds the sensor angle to the nearest quadrant with ((orientation + 45) % 360) / 90.
        // For example, 44 gives 0, 46 gives 1, 320 gives 0 (365 % 360 = 5) and 300 gives 3.
        // Entering landscape speaks a warning; leaving it only clears the flag, so the next skin
        // check restores normal prompts.
        orientationListener = new OrientationEventListener(activity, android.hardware.SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (camera != null) {
                    if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN || cameraStopping.get()) {
                        return;
                    }
                    int rotation = ((orientation + 45) % 360) / 90;
                    if (rotation == displayRotation) {
                        return;
                    }
                    displayRotation = rotation;
                    boolean isLandscape = displayRotation == 1 || displayRotation == 3;
                    if (isLandscape != AcneCameraCtrl.this.landscapeWarning.get()) {
                        AcneCameraCtrl.this.landscapeWarning.set(isLandscape);

                        if (isLandscape) {
                            speak(ResourceUtils.getString(R.string.skin_care_landscape_warning));
                            statusText.setText(ResourceUtils.getString(R.string.skin_care_landscape_warning));
                        }
                    }
                }
            }
        };
    }

    /**
     * Needs three captures, since indexes 0 to 2 are read. Each capture writes an original, a
     * result and a thumbnail, and the && chain stops at the first failure. The record is saved
     * only if all three captures succeed, and a busy session is held until the task finishes.
     */
    private void saveToDiary(final boolean edit) {
        final Date date = new Date();
        final String directory = AcneDaily.getRecordFolder(date);
        final String frontFaceOriImg = AcneDaily.getFrontFaceOriImgPath(directory);
        final String frontFaceThumbnail = AcneDaily.getFrontFaceThumbnailPath(directory);
        final String frontFaceResultImg = AcneDaily.getFrontFaceResultImgPath(directory);
        final String leftFaceOriImg = AcneDaily.getLeftFaceOriImgPath(directory);
        final String leftFaceThumbnail = AcneDaily.getLeftFaceThumbnailPath(directory);
        final String leftFaceResultImg = AcneDaily.getLeftFaceResultImgPath(directory);
        final String rightFaceOriImg = AcneDaily.getRightFaceOriImgPath(directory);
        final String rightFaceThumbnail = AcneDaily.getRightFaceThumbnailPath(directory);
        final String rightFaceResultImg = AcneDaily.getRightFaceResultImgPath(directory);

        final BusySession busySession = liveFactory.acquireSession(500L, 0);
        final AtomicBoolean recordSaved = new AtomicBoolean(false);
        new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void v) throws PromisedTask.TaskError {
                // The second capture is stored under the right-face paths and the third under the
                // left-face paths.
                if (saveFaceImages(captures.get(0), frontFaceOriImg, frontFaceThumbnail, frontFaceResultImg) &&
                        saveFaceImages(captures.get(1), rightFaceOriImg, rightFaceThumbnail, rightFaceResultImg) &&
                        saveFaceImages(captures.get(2), leftFaceOriImg, leftFaceThumbnail, leftFaceResultImg)) {
                    saveRecord();
                    recordSaved.set(true);
                }
                return null;
            }

            private boolean writeImage(Bitmap image, File file) {
                try {
                    Bitmaps.Writer.DEFAULT.write(image, file);
                    return true;
                } catch (java.io.IOException e) {
                    Log.error("AcneCameraCtrl", "can't write " + file, e);
                    return false;
                }
            }

            // Creates parent directories, then writes the original, then the result, then a
            // thumbnail cropped around the first face rect. If the thumbnail fails, the original
            // file is deleted and false is returned. The thumbnail bitmap is recycled in finally
            // on both outcomes.
            private boolean saveFaceImages(CaptureResult capture,
                                           String faceOriImg, String faceThumbnail, String faceResultImg) {
                File faceOriImgFile = new File(faceOriImg);
                if (faceOriImgFile.getParentFile().exists() || faceOriImgFile.getParentFile().mkdirs()) {
                    if (!writeImage(capture.getSourceImage(), faceOriImgFile)) {
                        return false;
                    }
                } else {
                    return false;
                }
                File faceResultImgFile = new File(faceResultImg);
                if (faceResultImgFile.getParentFile().exists() || faceResultImgFile.getParentFile().mkdirs()) {
                    if (!writeImage(capture.getResultImage(), faceResultImgFile)) {
                        return false;
                    }
                } else {
                    return false;
                }
                Bitmap faceThumbnailBitmap = null;
                try {
                    faceThumbnailBitmap = AcneDaily.createThumbnail(capture.getSourceImage(),
                            (FaceRect) capture.getFaceRects().get(0));
                    File faceThumbnailFile = new File(faceThumbnail);
                    Bitmaps.Writer.DEFAULT.write(faceThumbnailBitmap, faceThumbnailFile);
                } catch (Exception e) {
                    faceOriImgFile.delete();
                    Log.error(AcneCameraCtrl.class.getSimpleName(), "createThumbnail exception", e);
                    return false;
                } finally {
                    if (faceThumbnailBitmap != null) {
                        faceThumbnailBitmap.recycle();
                    }
                }
                return true;
            }

            // The GEA grade is the rounded mean of the three captures' grades; for example, 2, 3
            // and 3 give 8 / 3 = 2.67, rounded to 3. The counts are stored per side with the same
            // index-to-side mapping as the images.
            private void saveRecord() {
                AcneDaily.AcneRecord record = new AcneDaily.AcneRecord();
                record.time = date;
                record.date = date;
                record.deviceInfo = new AcneDaily.DeviceInfo();
                record.deviceInfo.manufacture = Build.MANUFACTURER.toLowerCase(Locale.US).trim();
                record.deviceInfo.model = Build.MODEL.toLowerCase(Locale.US).trim();
                record.doctor = answeredDoctor;
                record.tight = answeredTight;
                int geaGrade = 0;
                for (int i = 0; i < captures.size(); ++i) {
                    final AcneResult result = captures.get(i).getAcneResult();
                    geaGrade += result.getGeaGrade();
                    switch (i) {
                        case 0:
                            record.frontFacePimple = result.getPimpleCount();
                            record.frontFaceBlackhead = result.getBlackheadCount();
                            record.frontFacePigmentedMark = result.getPigmentedMarkCount();
                            break;
                        case 1:
                            record.rightFacePimple = result.getPimpleCount();
                            record.rightFaceBlackhead = result.getBlackheadCount();
                            record.rightFacePigmentedMark = result.getPigmentedMarkCount();
                            break;
                        case 2:
                            record.leftFacePimple = result.getPimpleCount();
                            record.leftFaceBlackhead = result.getBlackheadCount();
                            record.leftFacePigmentedMark = result.getPigmentedMarkCount();
                            break;
                        default:
                            break;
                    }
                }
                record.geaGrade = Math.round((float) geaGrade / captures.size());
                record.leftFaceOriImg = leftFaceOriImg;
                record.leftFaceThumbnail = leftFaceThumbnail;
                record.leftFaceResultImg = leftFaceResultImg;
                record.frontFaceOriImg = frontFaceOriImg;
                record.frontFaceThumbnail = frontFaceThumbnail;
                record.frontFaceResultImg = frontFaceResultImg;

                record.rightFaceOriImg = rightFaceOriImg;
                record.rightFaceThumbnail = rightFaceThumbnail;
                record.rightFaceResultImg = rightFaceResultImg;
                AcneDaily.save(record);

                new AcneScoreEvent(
                        record.geaGrade, record.leftFacePimple, record.leftFaceBlackhead, record.leftFacePigmentedMark,
                        record.frontFacePimple, record.frontFaceBlackhead, record.frontFacePigmentedMark,
                        record.rightFacePimple, record.rightFaceBlackhead, record.rightFacePigmentedMark)
                        .send();
            }
        }.execute(null).done(new PromisedTask.Callback() {
            @Override
            protected void onDone(Object result) {
                onResult((Void) result);
            }

            // Closes the busy session first. Only a saved record then marks the diary saved and
            // opens the diary screen.
            protected void onResult(Void v) {
                closeSession();
                if (!recordSaved.get()) {
                    return;
                }
                diarySaved = true;
                ActivityHelper.startSkinCareDaily(activity, edit, SkinCareDaily.Score.ALL, facingBack,
                        brandCenterKey, true);
            }

            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
                closeSession();
            }

            private void closeSession() {
                busySession.close();
            }
        });
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CAMERA_BUTTON);
        activity.registerReceiver(screenReceiver, filter);
    }

    private void initBenchmark() {
        quickLaunchEnabled = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
        startBenchmark();
    }

    /**
     * If no benchmark is stored and camera permission is granted, it builds one from the cloud
     * result when one exists. Front and rear scores are estimated from the model fps and the
     * resolution area, for example 1280 x 720 = 921600. Otherwise it only refreshes live support.
     */
    private void startBenchmark() {
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.hasBenchmarkResult() &&
                PermissionRequest.isGranted(activity, Manifest.permission.CAMERA)) {
            // Uses the cloud benchmark result for this device, if any
            CloudBenchmarkUnit.BenchmarkResult benchmarkResult = CloudBenchmarkUnit.getResult();
            if (benchmarkResult != null) {
                QuickLaunchPreferenceHelper.QuickLaunchSettings.setBenchmarkSource(benchmarkResult.source);
                CloudBenchmarkUnit.DeviceModel model = benchmarkResult.model;
                Resolution resolution = new Resolution(model.res_width, model.res_height);
                float area = resolution.getWidth() * resolution.getHeight();
                final LiveMakeupBenchmark.Result frontCameraResult = CameraUtils.estimateBenchmark(Camera.CameraInfo.CAMERA_FACING_FRONT, model.fps, area);
                final LiveMakeupBenchmark.Result rearCameraResult = CameraUtils.estimateBenchmark(Camera.CameraInfo.CAMERA_FACING_BACK, model.fps, area);
                GpuBenchmarkActivity.BenchmarkResult result = new GpuBenchmarkActivity.BenchmarkResult.Builder()
                        .setResolution(resolution)
                        .setCpuFps(model.cpu_fps)
                        .setGpuFps(model.fps)
                        .setFrontCameraResult(CameraUtils.toScore(frontCameraResult))
                        .setBackCameraResult(CameraUtils.toScore(rearCameraResult))
                        .build();
                saveBenchmarkResult(result);
                QuickLaunchPreferenceHelper.QuickLaunchSettings.setResolution(resolution);
                QuickLaunchPreferenceHelper.QuickLaunchSettings.updateBenchmarkTime();
            }
        } else {
            CameraFeatureFlags.updateLiveSupport();
        }
    }

    /**
     * Runs on the capture executor. It proceeds only with an open camera and a successfully
     * claimed busy flag; otherwise it returns a failed future.
     */
    private ListenableFuture<Void> takePicture() {
        if (camera != null && LiveMakeupCtrl.compareAndSetBusy(false, true)) {
            setControlsVisible(false);
            return captureWithAutoFocus();
        }
        return Futures.immediateFailedFuture(new IllegalStateException("Camera is not ready"));
    }

    /**
     * Plays feedback sound 2 and then runs captureAndAnalyze on the capture executor. The returned
     * future completes with that result.
     */
    private ListenableFuture<Void> captureWithAutoFocus() {
        feedbackHelper.play(2);
        final SettableFuture<Void> autoFocusDone = SettableFuture.create();
        CameraSession.CAPTURE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                autoFocusDone.setFuture(captureAndAnalyze());
            }
        });
        return autoFocusDone;
    }

    /**
     * Hiding also disables both buttons. Showing restores visibility only.
     */
    private void setControlsVisible(boolean visible) {
        CameraButtonsHelper helper = CameraButtonsHelper.of(new View[]{cameraBackButton, cameraFacingButton});
        if (!visible) {
            helper.setEnabled(false);
        }
        helper.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on the worker executor. The UI work is posted, and the camera is then stopped and
     * started in sequence, with queued frames cleared between so stale data does not reach the new
     * session.
     */
    private void reopenCamera() {
        Log.debug("AcneCameraCtrl", "reopenCamera");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewAlpha(false);
                setControlsVisible(false);
            }
        });
        stopCamera();
        if (effectCtrl.getLiveMakeupCtrl() != null) {
            effectCtrl.getLiveMakeupCtrl().clearFrames();
        }
        startCamera();
    }

    /**
     * Stops the camera, then flips facingBack on the UI thread and queues a fresh start.
     * startCamera afterwards re-derives facingBack from the camera it opened.
     */
    private void changeCameraFacing() {
        Log.debug("AcneCameraCtrl", "changeCameraFacing");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewAlpha(false);
            }
        });
        stopCamera();
        if (effectCtrl.getLiveMakeupCtrl() != null) {
            effectCtrl.getLiveMakeupCtrl().clearFrames();
        }
        Globals.postToUiThread(new Runnable() {
            @Override
            public void run() {
                facingBack = !facingBack;
                cameraWorker.start();
            }
        });
    }

    /**
     * Synchronized. It shows the dialog when live mode is supported or forced and the user has not
     * opted out. The checkbox stores the opt-out, and liveWarningShown limits it to one showing
     * per process.
     */
    private synchronized void showLiveWarning(boolean force) {
        boolean didShow = PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false);
        if ((CameraFeatureFlags.isLiveSupported() || force) && !didShow) {
            if (liveWarningShown.getAndSet(true)) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .withCheckBox()
                    .setMessage(R.string.camera_live_makeup_warning_message)
                    .setCheckBoxText(R.string.Message_Dialog_Do_not_ask_me_agian)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.OnCheckedClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isCheckboxChecked) {
                            if (isCheckboxChecked) {
                                PreferenceHelper.putBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Persists benchmark and camera scores to quick-launch settings, then recomputes live support
     * from them.
     */
    private static void saveBenchmarkResult(GpuBenchmarkActivity.BenchmarkResult result) {
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBenchmark(result.resolution, result.cpuFps, result.gpuFps);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setFrontCameraResult(result.frontCameraResult);
        QuickLaunchPreferenceHelper.QuickLaunchSettings.setBackCameraResult(result.backCameraResult);
        CameraFeatureFlags.updateLiveSupport();
    }

    /**
     * Message 1 feeds the debug fps label. stopCamera posts -1 when the preview ends.
     */
    private void postFps(float fps) {
        uiHandler.obtainMessage(1, fps).sendToTarget();
    }

    /**
     * Runs on the worker executor and is synchronized with stopCamera. With no open camera and all
     * three flags set, it opens one and then, in order, sets up the preview size, aspect ratio,
     * facing, orientation, focus and preview callback, binds the live control, and posts UI setup.
     * With a camera already open, it only re-shows the controls.
     */
    private synchronized void startCamera() {
        boolean allReady = surfaceReady.get() && screenOn.get() && resumed.get();
        if (camera == null && allReady) {
            Log.debug("AcneCameraCtrl", "startCamera");
            try {
                cameraId = CameraUtils.findCameraId(facingBack ? 0 : 1);
                try {
                    camera = Camera.open(cameraId);
                } catch (Exception e) {
                    // Whatever the cause, a failed open releases any partly held camera, posts a
                    // permission warning toast and leaves the camera through goBack.
                    if (camera != null) {
                        try {
                            camera.release();
                        } catch (Exception ex) {
                            // ignored
                        }
                    }
                    camera = null;
                    if (PackageUtils.isInstalled(Globals.getAppContext(), "com.huawei.pmplus")
                            || PackageUtils.isInstalled(Globals.getAppContext(), "com.lbe.security.miui")
                            || Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")
                            || Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toaster.show(R.string.camera_permission_warning_message);
                            }
                        });
                    } else {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toaster.show(R.string.camera_permission_warning_message);
                            }
                        });
                    }
                    goBack();
                    return;
                }
                // A fresh camera starts with orientation tracking enabled again.
                cameraStopping.set(false);
                updateAspectRatio(setupPreviewSize());
                // Re-derived from the opened camera, so the rotation math in buildFrame matches
                // the device that is actually streaming.
                facingBack = CameraUtils.getCameraFacing(cameraId) == 0;
                Log.debug("FacingBack", String.valueOf(facingBack));
                final Camera.Parameters parameters = camera.getParameters();
                setDisplayOrientation();
                // Runs only when continuous focus is enabled in the demo config, and then
                // overrides the mode picked in setupPreviewSize. For the back camera, focus
                // movement pauses the live pipeline until it settles.
                if (LiveDemoConfigHelper.getInstance().isContinuousFocusEnabled()) {
                    if (CameraUtils.supportsContinuousFocus(parameters)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        if (facingBack) {
                            camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                                @Override
                                public void onAutoFocusMoving(boolean start, Camera camera) {
                                    Log.debug("onAutoFocusMoving", String.valueOf(start));
                                    if (start) {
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
                // Captured once per camera start. The callback compares each frame's cropped size
                // against curW and curH, which start at these values.
                final int previewW = previewBenchmark.previewSize.width;
                final int previewH = previewBenchmark.previewSize.height;
                camera.setPreviewCallback(new Camera.PreviewCallback() {
                    private boolean first = true;
                    private final DebugTimer cropLog = DebugTimer.create(TestConfigHelper.getInstance().isDebugMode(),
                            "cropNV21");
                    private int curW = previewW;
                    private int curH = previewH;
                    private final Runnable refreshRunnable = new Runnable() {
                        @Override
                        public void run() {
                            frameSubject.onNext(this);
                        }
                    };

                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        if (data == null) {
                            return;
                        }
                        try {
                            if (first) {
                                gpuImageView.setRenderFrameRateListener(frameRateListener);
                                uiHandler.postDelayed(previewUpdater, 1000L);
                            } else {
                                effectCtrl.getCameraView().getGPUImage().runOnDraw(refreshRunnable);
                            }
                            int frameW = gpuImageView.getGPUImage().getRenderer().getFrameWidth();
                            int frameH = gpuImageView.getGPUImage().getRenderer().getFrameHeight();
                            LiveMakeupCtrl.PreviewFrame frame;
                            try {
                                frame = buildFrame(data, previewW, previewH, frameW, frameH);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                Camera.Size cameraSize = camera.getParameters().getPreviewSize();
                                Log.warn("AcneCameraCtrl",
                                        String.format(Locale.US, "data.length=%d, previewW=%d, previewH=%d, frameW=%d, frameH=%d, cameraW=%d, cameraH=%d",
                                                data.length, previewW, previewH, frameW, frameH, cameraSize.width, cameraSize.height), e);
                                return;
                            }

                            // The frame was cropped in buildFrame(); update the buffer size
                            if (frame.width != curW || frame.height != curH) {
                                // Sizes change normally once, on the first cropped frame. The live
                                // control's preview size and the filter's frame size must both
                                // match the buffer handed to processFrame.
                                curW = frame.width;
                                curH = frame.height;
                                if (AcneCameraCtrl.this.camera != null) {
                                    AcneCameraCtrl.this.effectCtrl.getLiveMakeupCtrl()
                                            .setPreviewSize(AcneCameraCtrl.this.camera.new Size(curW, curH));
                                }
                                effectCtrl.getLiveMakeupCtrl().getLiveFilter().setFrameSize(curW, curH);
                            }

                            AcneCameraCtrl.this.effectCtrl.getLiveMakeupCtrl().processFrame(frame);
                        } finally {
                            first = false;
                        }
                    }

                    // Computes the rotation from sensor to display and swaps the renderer
                    // dimensions for 90 and 270. If the aspect ratios differ, it crops the NV21
                    // data in place to a centred rectangle whose cropped side is rounded down to a
                    // multiple of 16. Any failure to read camera info returns the uncropped frame.
                    private LiveMakeupCtrl.PreviewFrame buildFrame(byte[] data, int previewW, int previewH,
                                                            int frameW, int frameH) {
                        LiveMakeupCtrl.PreviewFrame frame = new LiveMakeupCtrl.PreviewFrame();
                        frame.data = data;
                        frame.width = previewW;
                        frame.height = previewH;
                        frame.isFirstFrame = first;

                        // return the default frame on any exceptions
                        Camera.CameraInfo info;
                        try {
                            info = CameraUtils.getCameraInfo(cameraId);
                        } catch (Exception e) {
                            Log.error("AcneCameraCtrl", "onApplyOnPreview", e);
                            return frame;
                        }

                        int degrees = 0;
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
                        }

                        int rotation;
                        // The front camera adds the display angle and mirrors the result; the back
                        // camera subtracts it. For example, front orientation 270 at display 0
                        // gives 270, mirrored to 90. Back orientation 90 at display 0 gives 90.
                        if (!facingBack) {
                            rotation = (info.orientation + degrees) % 360;
                            rotation = (360 - rotation) % 360;
                        } else {
                            rotation = (info.orientation - degrees + 360) % 360;
                        }

                        Rotation rotationEnum;
                        switch (rotation) {
                            case 90:
                                rotationEnum = Rotation.ROTATION_90;
                                break;
                            case 270:
                                rotationEnum = Rotation.ROTATION_270;
                                break;
                            case 180:
                                rotationEnum = Rotation.ROTATION_180;
                                break;
                            default:
                                rotationEnum = Rotation.NORMAL;
                                break;
                        }
                        // swaps the buffer size if it's landscape
                        int bufferWidth = frameW;
                        int bufferHeight = frameH;
                        if (rotationEnum == Rotation.ROTATION_270 || rotationEnum == Rotation.ROTATION_90) {
                            bufferWidth = frameH;
                            bufferHeight = frameW;
                        }
                        // Ratios are height over width of the rotated buffer and of the camera
                        // preview. They are compared exactly, so any float difference triggers a
                        // crop.
                        float buffer_ratio = (float) bufferHeight / bufferWidth;
                        // Cropping previewData to fit rendering content
                        float camera_ratio = (float) previewH / previewW;
                        if (camera_ratio != buffer_ratio) {
                            Rect rect;
                            // With preview 1280x960 (0.75) and buffer ratio 0.5625, scale is
                            // 1.333. Height is then cropped to alignTo16(1280 x 0.5625) = 720, top
                            // = 120, giving a 1280x720 frame.
                            final float scale = (camera_ratio / buffer_ratio);
                            if (scale >= 1.f) {
                                int cropHeight = alignTo16((int) (previewW * buffer_ratio));
                                int top = (previewH - cropHeight) / 2;
                                rect = new Rect(0, top, previewW, top + cropHeight);
                            } else {
                                // With preview 1280x720 (0.5625) and buffer ratio 0.75, scale is
                                // 0.75. Width is then cropped to alignTo16(720 / 0.75) = 960, left
                                // = 160, giving a 960x720 frame.
                                int cropWidth = alignTo16((int) (previewH / buffer_ratio));
                                int left = (previewW - cropWidth) / 2;
                                rect = new Rect(left, 0, left + cropWidth, previewH);
                            }
                            DebugTimer.Token log = cropLog.start();
                            CameraUtils.cropNV21(data, previewW, previewH, rect);
                            log.close();
                            frame.data = data;
                            frame.width = rect.width();
                            frame.height = rect.height();
                        }
                        return frame;
                    }

                    // Rounds a non-negative value down to a multiple of 16; for example 725
                    // becomes 720 and 720 stays 720.
                    private int alignTo16(int value) {
                        return value - (value % 16);
                    }
                });

                effectCtrl.getLiveMakeupCtrl().setCamera(camera, cameraId);
                afterCameraStart();
                pendingStartAction.run();
                pendingStartAction = Runnables.doNothing();
            } catch (Exception e) {
                Log.debug("AcneCameraCtrl", "startCamera", e);
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toaster.show(R.string.launcherNoCameraAvailable);
                        goBack();
                    }
                });
            }
            return;
        }
        // A second start request while the camera is already open only brings the hidden controls
        // back.
        if (camera != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setControlsVisible(true);
                }
            });
        }
    }

    /**
     * Posted to the UI thread. It subscribes to frameSubject before queueing startPreview on the
     * worker, so the PublishSubject cannot emit the first drawn frame before a subscriber exists.
     * Errors in any step are logged and the remaining steps are skipped.
     */
    private void afterCameraStart() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    gpuImageView.requestLayout();
                    updateFocusView();
                    applyOnPreview();
                    setControlsVisible(true);
                    subscribeCapture();
                    resetCaptureView();
                    cameraWorker.startPreview();
                } catch (Exception e) {
                    Log.error("AcneCameraCtrl", "setupCameraParameters", e);
                }
            }

            // Takes one emission on the main thread, reveals the preview and posts onCameraReady.
            // An error reveals the preview too. pause() disposes a subscription that is still
            // waiting.
            private void subscribeCapture() {
                captureDisposable = frameSubject.take(1L)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Consumer<Object>() {
                            @Override
                            public void accept(Object frame) {
                                setPreviewAlpha(true);
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onCameraReady();
                                    }
                                });
                            }
                        }, new io.reactivex.functions.Consumer() {
                            @Override
                            public void accept(Object error) throws Exception {
                                onError((Throwable) error);
                            }

                            public void onError(Throwable error) {
                                setPreviewAlpha(true);
                            }
                        });
            }

            // Leaves alpha at 0, so the preview stays hidden until the first drawn frame reaches
            // subscribeCapture.
            private void resetCaptureView() {
                setPreviewAlpha(true);
                setPreviewAlpha(false);
            }
        });
    }

    /**
     * Sets acne intensity to 65 for each camera start. Filters are enabled here only once the
     * tutorial is done; before that, dismissing the tutorial enables them.
     */
    private void onCameraReady() {
        effectCtrl.getLiveMakeupCtrl().setAcneIntensity(65);
        if (PreferenceHelper.isAcneTutorialShown()) {
            setFiltersEnabled(true);
        }
    }

    /**
     * Toggles the filters and all four detection flags together, so detection and rendering stay
     * in step.
     */
    private void setFiltersEnabled(boolean enabled) {
        effectCtrl.getLiveMakeupCtrl().setFiltersEnabled(enabled);
        effectCtrl.getLiveMakeupCtrl().setDetectionFlags(enabled, enabled, enabled, enabled);
    }

    private void setDisplayOrientation() {
        if (camera != null) {
            int result = CameraUtils.getDisplayOrientation(display.getRotation(), cameraId);
            camera.setDisplayOrientation(result);
        }
    }

    private void updateFocusView() {
        if (focusHelper != null) {
            focusHelper.setCamera(camera);
            focusHelper.setFacingBack(facingBack);
        }
    }

    /**
     * Synchronized with startCamera. It detaches the fps listener, posts -1 to the overlay, stops
     * the preview, notifies the live control and releases the camera. Each step's exception is
     * only logged, so release is still attempted, and nulling camera lets the next start open
     * again.
     */
    synchronized void stopCamera() {
        if (camera == null) {
            return;
        }

        Log.debug("AcneCameraCtrl", "stopCamera");
        gpuImageView.setRenderFrameRateListener(null);
        postFps(-1.0f);
        try {
            camera.stopPreview();
        } catch (Exception e) {
            Log.error("AcneCameraCtrl", "stopCamera", e);
        }
        effectCtrl.getLiveMakeupCtrl().onCameraStopped();
        try {
            camera.release();
        } catch (Exception e) {
            Log.error("AcneCameraCtrl", "stopCamera", e);
        }

        camera = null;
    }

    /**
     * Shown after a failed detection. OK returns to the capture page and restarts the stopwatch.
     */
    private void showAnalysisWarningIfNeeded() {
        new AlertDialog.Builder(activity)
                .withoutTitle()
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaveDetailPage();
                        stopTimer();
                    }
                })
                .setMessage(R.string.skin_care_analysis_status_warning)
                .show();
    }

    /**
     * Runs on the capture executor. It logs the shot and cancels if the output size is not yet
     * valid, showing the controls again. Otherwise the live control captures, onCaptured appends
     * the result on the UI thread and the next step is chosen from the new count; the returned
     * future completes in onComplete.
     */
    private ListenableFuture<Void> captureAndAnalyze() {
        logAutoCapture();
        if (!outputSizeValid) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    setControlsVisible(true);
                }
            });
            return Futures.immediateCancelledFuture();
        }
        final SettableFuture<Void> captureDone = SettableFuture.create();
        effectCtrl.getLiveMakeupCtrl().capture(new CaptureCallback() {
            @Override
            public void onCaptured(CaptureResult captureResult) {
                FutureUtils.addCallback(addCapture(captureResult), new FutureCallback2() {
                    @Override
                    @SuppressLint("CheckResult")
                    public void onSuccess(Object result) {
                        onCaptureAdded((Void) result);
                    }

                    @SuppressLint("CheckResult")
                    public void onCaptureAdded(Void v) {
                        // After the front shot, the first time ever, it shows the sound notice and
                        // waits for OK before prompting the turn. The flag is stored immediately,
                        // so the notice appears once.
                        if (captures.size() == 1) {
                            if (!PreferenceHelper.isSoundWarningShown()) {
                                new AlertDialog.Builder(activity)
                                        .withoutTitle()
                                        .setMessage(R.string.open_sound_warning_message)
                                        .setPositiveButton(R.string.dialog_Ok,
                                                (dialog, which) -> dismissAndRetry(dialog, which))
                                        .show();
                                PreferenceHelper.setSoundWarningShown(true);
                            } else {
                                promptTurnLeft();
                            }
                        } else if (captures.size() == 2) {
                            resetCountdown();
                            LiveMakeupCtrl.setPaused(false);
                            speak(ResourceUtils.getString(R.string.turn_right_and_hold_still));
                            statusText.setText(R.string.turn_right_and_hold_still);
                            showTurnArrows(!facingBack);
                        } else {
                            releaseAnimation(turnLeftAnimation);
                            releaseAnimation(turnRightAnimation);
                            showAnalyzingUi();
                            showSurvey();
                            analyzeResults().subscribe((io.reactivex.functions.Consumer<Boolean>) success -> onAnalysisResult(success),
                                    RxSchedulers.ERROR_CONSUMER);
                        }
                        setControlsVisible(true);
                    }

                    private void dismissAndRetry(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        promptTurnLeft();
                    }

                    // Marks analysis done regardless of outcome. On success it records elapsed
                    // time, enters the detail page and tries to show products, which waits for the
                    // survey.
                    private void onAnalysisResult(Boolean success) throws Exception {
                        analysisDone = true;
                        hideAnalyzingViews();
                        if (success) {
                            analysisStartTime = stopwatch != null ? stopwatch.elapsed() : 0L;
                            YMKAcneDiagnosticEvent.of("create").duration(analysisStartTime).send();
                            YMKAcneDiagnosticEvent.of("show").duration(analysisStartTime).send();
                            enterDetailPage();
                            showProductsIfReady();
                        } else {
                            showAnalysisWarningIfNeeded();
                        }
                    }

                    @Override
                    public void onComplete() {
                        captureDone.set(null);
                    }
                });
            }

            // After the third image is ready no more frames are needed, so checks stop and the
            // camera is released.
            @Override
            public void onImageReady() {
                Log.debug("PICTURE_TAKEN", "[CameraCtrl] - onImageReady");
                if (isThirdShot()) {
                    effectCtrl.getLiveMakeupCtrl().setSkinCareCheckListener((SkinCareCheckListener) null);
                    cameraWorker.stop();
                }
            }

            // Unpauses the pipeline, cancels any countdown and prompts a left turn. The arrow side
            // follows facing: the front camera shows the left arrow.
            private void promptTurnLeft() {
                LiveMakeupCtrl.setPaused(false);
                resetCountdown();
                speak(ResourceUtils.getString(R.string.turn_left_and_hold_still));
                statusText.setText(R.string.turn_left_and_hold_still);
                showTurnArrows(facingBack);
            }
        }, facingBack, true);
        return captureDone;
    }

    /**
     * Runs detectAcne on the single camera-executor thread and delivers the boolean on the main
     * thread. Errors go to the caller's error consumer.
     */
    @SuppressLint("CheckResult")
    private Single<Boolean> analyzeResults() {
        return Single.just((Object) captures)
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, SingleSource>) list -> detectAcne(list)))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(scheduler);
    }

    /**
     * Optionally saves source images for debugging, then runs detection synchronously. A false
     * result is logged and returned rather than thrown.
     */
    private SingleSource detectAcne(List list) throws Exception {
        saveDebugImages(list);
        boolean success = getCameraSession().getLiveMakeupCtrl().detectAcne(list);
        if (!success) {
            Log.error("AcneCameraCtrl", "detectAcne unsuccessful, captureResult size: " + list.size());
        }
        return Single.just(Boolean.valueOf(success));
    }

    /**
     * Writes each capture's source image as JPEG to the debug folder, only when the test config
     * asks for it.
     */
    private static void saveDebugImages(List<CaptureResult> list) {
        if (TestConfigHelper.getInstance().isSaveCaptureImages()) {
            for (CaptureResult capture : list) {
                BitmapSaver.save(capture.getSourceImage(), Bitmap.CompressFormat.JPEG, Exporter.getDebugFolder());
            }
        }
    }

    /**
     * The capture is appended on the UI thread through the PermissionChecker wrapper. The returned
     * future completes only when that appending Runnable runs.
     */
    private ListenableFuture<Void> addCapture(final CaptureResult captureResult) {
        final SettableFuture<Void> capturing = SettableFuture.create();
        ActivityUtils.PermissionResult permissionResult = PermissionChecker.forActivity(activity);
        uiHandler.post(PermissionChecker.wrap(permissionResult, new Runnable() {
            @Override
            public void run() {
                captures.add(captureResult);
                capturing.set(null);
            }
        }));
        return capturing;
    }

    /**
     * The front capture fills the background behind the spinning loading circle.
     */
    private void showAnalyzingUi() {
        backgroundPhoto.setImageBitmap(captures.get(0).getSourceImage());
        loadingCircle.start();
        loadingView.setVisibility(View.VISIBLE);
        analyzingView.setVisibility(View.VISIBLE);
    }

    /**
     * The loading view hides once analysis is done, but the overlay and background photo clear
     * only after the survey is also done.
     */
    private void hideAnalyzingViews() {
        if (analysisDone) {
            loadingView.setVisibility(View.GONE);
            if (surveyDone) {
                analyzingView.setVisibility(View.GONE);
                backgroundPhoto.setImageBitmap(null);
            }
        }
    }

    /**
     * Non-cancelable two-step survey. No to the first question ends it; Yes asks the second. Each
     * final answer sets surveyDone, hides the overlay if analysis is done, and tries to show
     * products.
     */
    private void showSurvey() {
        new AlertDialog.Builder(activity)
                .withoutTitle()
                .setMessage(R.string.survey_question1)
                .setCancelable(false)
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answeredDoctor = false;
                        dialog.dismiss();
                        surveyDone = true;
                        hideAnalyzingViews();
                        showProductsIfReady();
                    }
                }).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answeredDoctor = true;
                new AlertDialog.Builder(activity)
                        .withoutTitle()
                        .setMessage(R.string.survey_question2)
                        .setCancelable(false)
                        .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                answeredTight = false;
                                dialog.dismiss();
                                surveyDone = true;
                                hideAnalyzingViews();
                                showProductsIfReady();
                            }
                        }).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answeredTight = true;
                        dialog.dismiss();
                        surveyDone = true;
                        hideAnalyzingViews();
                        showProductsIfReady();
                    }
                }).show();
                // The first dialog is dismissed only after the second one is shown, so the screen
                // is never left without a dialog.
                dialog.dismiss();
            }
        }).show();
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
        return effectCtrl;
    }

    /** The product panel is shown on the detail page. */
    @Override
    public boolean isPanelVisible() {
        // True only on the detail page with the product panel laid out as visible.
        return inDetailPage && productPanel != null && productPanel.getVisibility() == View.VISIBLE;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Queued with runOnPreview. It resets effects, sets intensity to 50, and sets spot removal and
     * beautify from the stored preferences. It installs a filter group around the live filter
     * unless that group is already the view's filter; the group's size callback keeps
     * outputSizeValid current.
     */
    private void applyOnPreview() {
        effectCtrl.runOnPreview(new Runnable() {
            @Override
            public void run() {
                Log.debug("AcneCameraCtrl", "applyOnPreview");
                CLMakeupLiveFilter filter = effectCtrl.getLiveMakeupCtrl().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().isLowIsoSimulation()) {
                    filter.setIso(LiveDemoConfigHelper.getInstance().getIsoValue());
                }
                effectCtrl.getLiveMakeupCtrl().resetEffects();
                effectCtrl.getLiveMakeupCtrl().setIntensity(50);
                effectCtrl.getLiveMakeupCtrl().setSpotRemoval(keepScreenPref);
                effectCtrl.getLiveMakeupCtrl().setBeautify(beautyPref);

                if (previewFilter != null && previewFilter == gpuImageView.getFilter()) {
                    return;
                }
                previewFilter = new GPUImageFilterGroup() {
                    @Override
                    public void onOutputSizeChanged(int width, int height) {
                        Log.debug("AcneCameraCtrl", "onOutputSizeChanged width " + width + " height " + height);
                        super.onOutputSizeChanged(width, height);
                        outputSizeValid = width > 0 && height > 0;
                    }
                };
                previewFilter.addFilter(filter);
                gpuImageView.setFilter(previewFilter);
            }
        });
    }

    /**
     * Needs an open camera. It picks the preview size from the supported sizes using the stored
     * benchmark fps, the resolution area and the 15 fps minimum. It then sets NV21, a matching
     * picture size when one exists, and auto focus in preference to continuous, and pushes debug
     * info.
     */
    private PreviewSize setupPreviewSize() {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> cameraSizes = parameters.getSupportedPreviewSizes();

        // retrieve the best preview size by comparing with benchmark results
        final float benchmarkFps = QuickLaunchPreferenceHelper.QuickLaunchSettings.getBenchmarkFps();
        final Resolution srcSize = QuickLaunchPreferenceHelper.QuickLaunchSettings.getResolution();
        previewBenchmark = LiveMakeupBenchmark.choosePreviewSize(cameraSizes, benchmarkFps,
                srcSize.getWidth() * srcSize.getHeight(), getMinFps());
        final PreviewSize preview = previewBenchmark.previewSize;
        effectCtrl.getLiveMakeupCtrl().getLiveFilter().setFrameSize(preview.width, preview.height);
        parameters.setPreviewSize(preview.width, preview.height);
        parameters.setPreviewFormat(ImageFormat.NV21);

        saveBenchmarkResult(previewBenchmark);

        // set the same to pictureSize
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        // Matches by exact width and height, so a size absent from the picture list leaves the
        // picture size at the camera's default.
        for (Camera.Size pictureSize : pictureSizes) {
            if (pictureSize.width == preview.width && pictureSize.height == preview.height) {
                parameters.setPictureSize(preview.width, preview.height);
            }
        }

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        camera.setParameters(parameters);
        effectCtrl.getLiveMakeupCtrl().setPreviewSize(preview);

        // For example, a 640x480 choice, or any choice with negative estimated fps, counts as low
        // resolution; 1280x720 with 24 estimated fps does not.
        lowResolution = previewBenchmark.previewSize.width == 640 && previewBenchmark.previewSize.height == 480
                || previewBenchmark.estimatedFps < 0.0F;
        return preview;
    }

    /**
     * Only posts debug overlay messages 2 to 6; unlike the static overload it persists nothing.
     */
    private void saveBenchmarkResult(LiveMakeupBenchmark.Result previewBenchmark) {
        uiHandler.obtainMessage(2, previewBenchmark.previewSize.width + "x" + previewBenchmark.previewSize.height)
                .sendToTarget();
        uiHandler.obtainMessage(3, previewBenchmark.estimatedFps).sendToTarget();
        uiHandler.obtainMessage(4, previewBenchmark.videoBitRate).sendToTarget();
        uiHandler.obtainMessage(5, QuickLaunchPreferenceHelper.QuickLaunchSettings.getCpuBenchmark()).sendToTarget();
        uiHandler.obtainMessage(6, QuickLaunchPreferenceHelper.QuickLaunchSettings.getGpuBenchmark()).sendToTarget();
    }

    public boolean isAspectRatioMatched() {
        return aspectRatioMatches;
    }

    /**
     * Posted to the UI thread through PermissionChecker. The range is open, so both ends are
     * excluded. For example, 1280x720 gives 1.7778 and matches, while 640x480 gives 1.3333 and
     * does not.
     */
    private void updateAspectRatio(final PreviewSize size) {
        uiHandler.post(PermissionChecker.wrap(PermissionChecker.forActivity(activity), new Runnable() {
            @Override
            public void run() {
                Range<Float> wideRatioRange = Range.open(1.6777778F, 1.8777778F);
                float ratio = (float) size.width / size.height;
                aspectRatioMatches = wideRatioRange.contains(ratio);
            }
        }));
    }

    /**
     * Code 0 disables each panel and clears its label. The null checks cover panels that have not
     * been found yet.
     */
    private void updateDetectPanelsOff() {
        if (lightingPanel != null) {
            lightingPanel.setResult(0);
        }
        if (facePanel != null) {
            facePanel.setResult(0);
        }
        if (circlePanel != null) {
            circlePanel.setResult(0);
        }
    }

    /**
     * Reports the inverse of cameraStopping; it does not read screenOn.
     */
    private boolean isScreenOn() {
        return !cameraStopping.get();
    }

    /**
     * Restarts the stopwatch from zero rather than leaving it stopped.
     */
    private void stopTimer() {
        if (stopwatch != null) {
            stopwatch.stop();
            stopwatch.reset();
            stopwatch.start();
        }
    }

    /**
     * Only makes the description visible; the slide itself starts in tipLayoutListener once that
     * view lays out. The read-more listener is rebound on each expand and opens the first
     * product's URL when products exist.
     */
    private void expandTipPanel() {
        if (tipAnimating) {
            return;
        }
        if (!CollectionUtils.isEmpty(products)) {
            productPanel.setVisibility(View.VISIBLE);
            productTitle.setVisibility(View.VISIBLE);
        }
        tipShortDescription.setVisibility(View.GONE);
        tipDescription.setVisibility(View.VISIBLE);
        tipBackground.setVisibility(View.VISIBLE);
        tipPanel.findViewById(R.id.readMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CollectionUtils.isEmpty(products)) {
                    YMKAcneDiagnosticEvent.of("read_more").send();
                    Intents.openUrl(activity, Uri.parse(products.get(0).getReadMoreUrl()), null, null, true, false,
                            null, Long.valueOf(0L), true);
                }
            }
        });
        logProductShow();
    }

    /**
     * Slides the panels back to 0. The expanded views are hidden only in onAnimationEnd, so they
     * stay visible during the slide.
     */
    private void collapseTipPanel() {
        if (tipAnimating) {
            return;
        }
        animatePanels(0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                tipAnimating = true;
                tipPanel.findViewById(R.id.tipScrollUp).setRotation(0F);
                tipExpanded = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                productPanel.setVisibility(View.GONE);
                productTitle.setVisibility(View.GONE);
                tipShortDescription.setVisibility(View.VISIBLE);
                tipDescription.setVisibility(View.GONE);
                tipBackground.setVisibility(View.GONE);
                tipAnimating = false;
                tipAnimatorSet.removeAllListeners();
            }
        });
    }

    /**
     * Listeners are removed before cancel(), because cancel() would otherwise run the end handler
     * and change visibility.
     */
    private void cancelTipAnimation() {
        if (tipAnimatorSet != null && tipAnimatorSet.isRunning()) {
            tipAnimatorSet.removeAllListeners();
            tipAnimatorSet.cancel();
        }
    }

    /**
     * Resets everything instantly, without animation, for leaving the detail page.
     */
    private void resetTipPanel() {
        cancelTipAnimation();
        tipExpanded = false;
        tipAnimating = false;
        tipPanel.findViewById(R.id.tipScrollUp).setRotation(0F);
        tipPanel.setTranslationY(0F);
        scorePanel.setTranslationY(0F);
        saveToDiaryButton.setTranslationY(0F);
        tipBackground.setTranslationY(0F);
        productPanel.setVisibility(View.GONE);
        productTitle.setVisibility(View.GONE);
        tipShortDescription.setVisibility(View.VISIBLE);
        tipDescription.setVisibility(View.GONE);
        tipBackground.setVisibility(View.GONE);
    }

    /**
     * Tip, score and save panels move by the same offset. Background alpha runs 0 to 1 on a first
     * expand, 1 to 1 on a re-expand, and 1 to 0 on collapse. Each call replaces tipAnimatorSet,
     * and every run lasts 500 ms.
     */
    private void animatePanels(int offset, Animator.AnimatorListener listener) {
        ObjectAnimator tipAnimator = ObjectAnimator.ofFloat(tipPanel, "translationY", new float[]{tipPanel.getTranslationY(), offset});
        ObjectAnimator scoreAnimator = ObjectAnimator.ofFloat(scorePanel, "translationY", new float[]{scorePanel.getTranslationY(), offset});
        ObjectAnimator saveAnimator = ObjectAnimator.ofFloat(saveToDiaryButton, "translationY", new float[]{saveToDiaryButton.getTranslationY(), offset});
        ObjectAnimator backAnimator = ObjectAnimator.ofFloat(tipBackground, "alpha", new float[]{offset == 0 || tipExpanded ? 1F : 0F, offset == 0 ? 0F : 1F});
        tipAnimatorSet = new AnimatorSet();
        tipAnimatorSet.addListener(listener);
        tipAnimatorSet.playTogether(tipAnimator, scoreAnimator, saveAnimator, backAnimator);
        tipAnimatorSet.setDuration(500L);
        tipAnimatorSet.start();
    }

    /**
     * A Yes to the doctor question overrides the grade. Otherwise grade 1 or lower selects one
     * text and anything higher another; for example, grade 1 gives description1 and grade 2 the
     * default description.
     */
    private void updateTipText(int avgScore) {
        String text;
        if (!answeredDoctor) {
            if (avgScore <= 1) {
                text = ResourceUtils.getString(R.string.skincare_tip_description1);
            } else {
                text = ResourceUtils.getString(R.string.skincare_tip_description);
            }
        } else {
            text = ResourceUtils.getString(R.string.skincare_tip_description2);
        }

        TextView description = (TextView) tipDescription.findViewById(R.id.tipDescriptionText);
        TextView shortDescription = (TextView) tipShortDescription.findViewById(R.id.tipShortDescriptionText);
        description.setText(text);
        shortDescription.setText(text);
    }

    /**
     * Index 0 shows only next, index 1 shows both arrows, and index 2 shows only previous. Any
     * other value leaves the arrows as they were.
     */
    private void updateSwitchArrows() {
        switch (detailIndex) {
            case 0:
                switchPrevious.setVisibility(View.GONE);
                switchNext.setVisibility(View.VISIBLE);
                break;
            case 1:
                switchPrevious.setVisibility(View.VISIBLE);
                switchNext.setVisibility(View.VISIBLE);
                break;
            case 2:
                switchPrevious.setVisibility(View.VISIBLE);
                switchNext.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Builds detailCaptures from three captures so that index 1 is the front shot. It restarts the
     * stopwatch, swaps the capture overlays for the score UI, and groups the views that compare
     * mode hides. Compare mode is restored if it was already on.
     */
    private void enterDetailPage() {
        YMKAcneCamEvent.setInCamera(false);
        stopTimer();
        inDetailPage = true;
        detailCaptures.add(captures.get(2));
        detailCaptures.add(captures.get(0));
        detailCaptures.add(captures.get(1));
        compareView.prepare();
        showDetailImages();
        detailImage.setVisibility(View.VISIBLE);
        compareView.setVisibility(View.INVISIBLE);
        swipeView.setVisibility(View.VISIBLE);
        updateSwitchArrows();

        cameraFacingButton.setVisibility(View.INVISIBLE);
        compareButton.setOnClickListener(compareClick);
        updateScoreViews();
        compareAnimator = CameraButtonsHelper.of(new View[]{detailImage,
                scorePanel,
                saveToDiaryButton,
                tipPanel,
                swipeView,
                cameraBackButton,
                switchPrevious,
                switchNext});
        setDetectPanelsVisible(false);
        faceCenterRegion.setVisibility(View.GONE);
        takePhotoAutoText.setVisibility(View.GONE);

        scorePanel.setVisibility(View.VISIBLE);
        saveToDiaryButton.setVisibility(View.VISIBLE);
        LiveMakeupCtrl.setPaused(false);

        if (compareMode) {
            startCompare();
        }
    }

    /**
     * Needs both survey and analysis done. The averaged result drives the tip text and the product
     * query. Parsed products apply only if the page is still open and the list is non-empty, the
     * first product's brand icon loads when the permission check passes, and the list starts
     * collapsed.
     */
    private void showProductsIfReady() {
        if (surveyDone && analysisDone) {
            final AcneResult result = buildAverageResult();
            updateTipText(result.getGeaGrade());
            tipPanel.setVisibility(View.VISIBLE);
            NetworkUser.querySkinCareProducts(AccountManager.getAccountToken(),
                    result.getGeaGrade(),
                    result.getPimpleCount(),
                    result.getBlackheadCount(),
                    false,
                    answeredDoctor,
                    answeredTight, Value.getAppVersion(), null, null,
                    AppUtils.getCountryCode())
                    .then(new PromisedTask<String, Object, List<SkinCareDaily.Product>>() {
                        @Override
                        protected List<SkinCareDaily.Product> run(String json) throws PromisedTask.TaskError {
                            List<SkinCareDaily.Product> productList = Collections.emptyList();
                            // An empty response yields an empty list, which leaves products
                            // unchanged.
                            if (!TextUtils.isEmpty(json)) {
                                productList = Model.parseList(SkinCareDaily.Product.class, json);
                            }
                            return productList;
                        }
                    })
                    .done(new PromisedTask.Callback() {
                        @Override
                        protected void onDone(Object result) {
                            onResult((List) result);
                        }

                        protected void onResult(List<SkinCareDaily.Product> productList) {
                            if (!CollectionUtils.isEmpty(productList) && inDetailPage) {
                                ImmutableList.Builder<Product> products = ImmutableList.builder();
                                for (SkinCareDaily.Product product : productList) {
                                    products.add(new Product(product));
                                }
                                AcneCameraCtrl.this.products = products.build();
                                if (PermissionChecker.forActivity(activity).pass()) {
                                    Glide.with(activity)
                                            .load(AcneCameraCtrl.this.products.get(0).getBrandIconUrl())
                                            .into(brandIcon);
                                }

                                setupProductMenu(false);
                            }
                        }
                    });
        }
    }

    /**
     * Averages GEA grades with rounding. Pimples and blackheads take the larger of the front count
     * and the sum of both sides; for example, front 4 and sides 3 + 2 = 5 give 5.
     */
    private AcneResult buildAverageResult() {
        int avgScore = 0, frontPimple = 0, sidePimple = 0, frontBlackhead = 0, sideBlackhead = 0;
        for (int i = 0; i < captures.size(); ++i) {
            final AcneResult result = captures.get(i).getAcneResult();
            avgScore += result.getGeaGrade();

            if (i == 0) {
                frontPimple = result.getPimpleCount();
                frontBlackhead = result.getBlackheadCount();
            } else {
                sidePimple += result.getPimpleCount();
                sideBlackhead += result.getBlackheadCount();
            }
        }

        avgScore = Math.round((float) avgScore / captures.size());
        int maxPimple = Math.max(frontPimple, sidePimple);
        int maxBlackhead = Math.max(frontBlackhead, sideBlackhead);
        return new AcneResult(avgScore, maxBlackhead, maxPimple, 0);
    }

    private void setDetectPanelsVisible(boolean visible) {
        lightingPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        facePanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        circlePanel.setVisibility(!visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Resets all detail-page state, releases the compare view, restores the capture UI and clears
     * captures, so the next check counts as a first shot, with detailIndex back at 1. It then
     * restarts the camera either through the surface callback or directly.
     */
    private void leaveDetailPage() {
        Log.debug("AcneCameraCtrl", "leaveDetailPage start");
        YMKAcneCamEvent.setInCamera(true);
        diarySaved = false;
        inDetailPage = false;
        surveyDone = false;
        analysisDone = false;
        Log.debug("AcneCameraCtrl", "leaveDetailPage mDetailImage.setImageBitmap(null)  " + detailImage);
        detailImage.setImageBitmap(null);
        Log.debug("AcneCameraCtrl", "leaveDetailPage mDetailImage.setVisibility(View.GONE);");
        detailImage.setVisibility(View.GONE);
        Log.debug("AcneCameraCtrl", "leaveDetailPage compareView.release();  " + compareView);
        compareView.release();
        Log.debug("AcneCameraCtrl", "leaveDetailPage compareView.setVisibility(View.GONE);");
        compareView.setVisibility(View.GONE);
        resetCountdown();
        swipeView.setVisibility(View.GONE);
        switchPrevious.setVisibility(View.GONE);
        switchNext.setVisibility(View.GONE);
        setDetectPanelsVisible(true);
        faceCenterRegion.setVisibility(View.VISIBLE);
        takePhotoAutoText.setVisibility(View.VISIBLE);
        cameraFacingButton.setVisibility(View.VISIBLE);
        tipPanel.setVisibility(View.GONE);
        productTitle.setVisibility(View.GONE);
        scorePanel.setVisibility(View.GONE);
        productPanel.setVisibility(View.GONE);
        saveToDiaryButton.setVisibility(View.GONE);
        compareButton.setVisibility(View.GONE);
        resetProductMenu();
        resetTipPanel();
        LiveMakeupCtrl.setPaused(false);
        captures.clear();
        detailCaptures.clear();
        detailIndex = 1;
        hideSwitchButtons();

        // On a return from another screen, the camera is left to the surface callback. Otherwise
        // it is restarted directly, on the camera executor.
        if (resumeFromDetail) {
            resumeFromDetail = false;
            if (Camera.getNumberOfCameras() == 1) {
                cameraFacingButton.setVisibility(View.INVISIBLE);
            }
            screenOn.set(true);
            setPreviewAlpha(false);
            gpuImageView.setVisibility(View.INVISIBLE);
            gpuImageView.setVisibility(View.VISIBLE);
        } else {
            // CameraSession.EXECUTOR is also the CameraWorker executor, so this reopen queues in
            // order with pending start and stop requests.
            CameraSession.EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    reopenCamera();
                }
            });
        }

        shownRoutineNames.clear();
        shownProductNames.clear();
        analysisStartTime = 0L;
        Log.debug("AcneCameraCtrl", "leaveDetailPage end");
    }

    /**
     * Cancels a pending countdown. On the first shot the panels are blanked; on later shots they
     * are hidden.
     */
    private void resetCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (isFirstShot()) {
            updateDetectPanelsOff();
        } else {
            setDetectPanelsVisible(false);
        }
    }

    /**
     * Builds a new adapter over the current products each time. Only open mode attaches the snap
     * helper.
     */
    private void setupProductMenu(boolean openMode) {
        productMenuAdapter = new ProductMenuAdapter(activity,
                products, openMode, SkinCareDaily.Score.ACNE,
                productClickListener, findStoreListener);
        productRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        productRecyclerView.setAdapter(productMenuAdapter);

        if (openMode) {
            snapHelper.attachToRecyclerView(productRecyclerView);
        } else {
            snapHelper.attachToRecyclerView((RecyclerView) null);
        }
    }

    /**
     * Does nothing for an empty or null URL. Otherwise it opens the page in the app's web viewer.
     */
    private void openWebPage(String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(activity, WebViewerExActivity.class);
            intent.putExtra("RedirectUrl", url);
            activity.startActivity(intent);
        }
    }

    private void resetProductMenu() {
        bottomLeftContainer.setTranslationX(0F);
        backMenu.setVisibility(View.INVISIBLE);
        setupProductMenu(false);
    }

    /**
     * Open mode shifts the brand block by f_40dp and shows the back arrow. resetProductMenu undoes
     * both.
     */
    private void showProductMenu() {
        float productCardInterval = ResourceUtils.getDimensionPixelSize(R.dimen.f_40dp);
        backMenu.setVisibility(View.VISIBLE);
        bottomLeftContainer.setTranslationX(productCardInterval);
        setupProductMenu(true);
    }

    private void hideSwitchButtons() {
        turnLeftArrow.setVisibility(View.GONE);
        turnRightArrow.setVisibility(View.GONE);
        turnLeftAnimation.setVisibility(View.GONE);
        turnRightAnimation.setVisibility(View.GONE);
    }

    /**
     * Skipped entirely on low-memory devices. start() is called from a pre-draw listener that
     * stays registered; AnimationDrawable.start() has no effect while the animation is already
     * running.
     */
    public static void playAnimation(final ImageView image, final String prefix, boolean oneshot, final int duration) {
        if (LowMemoryRestriction.isLowMemoryDevice()) {
            return;
        }

        final AnimationDrawable ani = buildAnimation(prefix, oneshot, duration);
        if (ani != null) {
            image.setBackground(ani);
            image.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ani.start();
                    return true;
                }
            });
        }
    }

    /**
     * Returns null when no frames load. Every frame gets the same duration, so 10 frames at 200 ms
     * make a 2 s cycle.
     */
    private static AnimationDrawable buildAnimation(String prefix, boolean oneshot, int duration) {
        AnimationDrawable animation = new AnimationDrawable();
        animation.setOneShot(oneshot);
        List<Drawable> frames = loadFrames(prefix);
        if (CollectionUtils.isEmpty(frames)) {
            return null;
        }
        for (Drawable frame : frames) {
            animation.addFrame(frame, duration);
        }
        return animation;
    }

    /**
     * Returns null for a missing or empty directory. Files sort by path name lexicographically, so
     * "10.png" comes before "2.png".
     */
    private static List<Drawable> loadFrames(String prefix) {
        File dir = new File(prefix);
        if (!dir.exists()) {
            return null;
        }
        File[] files = dir.listFiles();
        if (files.length <= 0) {
            return null;
        }
        List<File> imageFiles = Arrays.asList(dir.listFiles());
        Collections.sort(imageFiles);
        List<Drawable> frames = new ArrayList<>();
        for (File file : imageFiles) {
            Log.debug("AcneCameraCtrl", "animation image path:" + file.getPath());
            frames.add(Drawable.createFromPath(file.getPath()));
        }
        return frames;
    }

    /**
     * Stops the animation, recycles every bitmap frame and detaches all callbacks. The ImageView
     * needs a new drawable from playAnimation before it can animate again.
     */
    private static void releaseAnimation(ImageView image) {
        Drawable background = image.getBackground();
        if (background instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) background;
            if (animation.isRunning()) {
                animation.setVisible(false, true);
                animation.stop();
            }
            for (int i = 0; i < animation.getNumberOfFrames(); ++i) {
                Drawable frame = animation.getFrame(i);
                if (frame instanceof BitmapDrawable) {
                    ((BitmapDrawable) frame).getBitmap().recycle();
                }
                frame.setCallback(null);
            }
            animation.setCallback(null);
            image.setBackground(null);
        }
    }

    /**
     * true shows the right arrow set and plays the right-folder frames at 200 ms each, looping.
     * false does the same for the left side.
     */
    private void showTurnArrows(boolean right) {
        turnLeftArrow.setVisibility(right ? View.GONE : View.VISIBLE);
        turnRightArrow.setVisibility(right ? View.VISIBLE : View.GONE);
        turnLeftAnimation.setVisibility(right ? View.GONE : View.VISIBLE);
        turnRightAnimation.setVisibility(right ? View.VISIBLE : View.GONE);
        playAnimation(right ? turnRightAnimation : turnLeftAnimation, right ? rightCameraPath : leftCameraPath, false, 200);
    }

    /**
     * GEA shows the average over all detail captures, while the other three scores come from the
     * capture on screen. Compare is offered only for an average of 2 or less outside country code
     * US; for example, grades 1, 2 and 2 give 5 / 3 = 1.67, rounded to 2, so compare is shown.
     */
    private void updateScoreViews() {
        int avgScore = 0;
        for (CaptureResult capture : detailCaptures) {
            avgScore += capture.getAcneResult().getGeaGrade();
        }
        avgScore = Math.round((float) avgScore / detailCaptures.size());
        final AcneResult result = detailCaptures.get(detailIndex).getAcneResult();

        scoreViews[AcneDaily.Score.GEA.ordinal()].setScore(avgScore);
        scoreViews[AcneDaily.Score.PIMPLE.ordinal()].setScore(result.getPimpleCount());
        scoreViews[AcneDaily.Score.BLACKHEAD.ordinal()].setScore(result.getBlackheadCount());
        scoreViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setScore(result.getPigmentedMarkCount());
        if (avgScore <= 2 && !AppUtils.getCountryCode().equalsIgnoreCase("US")) {
            compareButton.setVisibility(View.VISIBLE);
        } else {
            compareButton.setVisibility(View.GONE);
        }
    }

    private void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * compareAnimator hides the detail views while the compare view and its disclaimer are shown.
     * stopCompare restores them and refreshes the arrows.
     */
    private void startCompare() {
        YMKAcneDiagnosticEvent.of("compare").send();
        compareMode = true;
        compareView.startCompare();
        compareView.setVisibility(View.VISIBLE);
        compareButton.setActivated(true);
        compareAnimator.hide();
        compareDisclaimer.setVisibility(View.VISIBLE);
    }

    private void stopCompare() {
        compareMode = false;
        compareView.stopCompare();
        compareView.setVisibility(View.INVISIBLE);
        compareButton.setActivated(false);
        compareAnimator.show();
        updateSwitchArrows();
        compareDisclaimer.setVisibility(View.GONE);
    }

    /**
     * Skipped when the text is empty, equal to the last spoken text ignoring case, spoken over
     * ongoing speech, or requested before the tutorial is done. Skipped text does not update
     * lastSpokenText, so it can still be spoken later.
     */
    private void speak(String text) {
        if (!TextUtils.isEmpty(text) && !lastSpokenText.equalsIgnoreCase(text) && !tts.isSpeaking()
                && PreferenceHelper.isAcneTutorialShown()) {
            lastSpokenText = text;
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Sent before the capture, so the event names the shot being taken: 1, 2 or 3.
     */
    private void logAutoCapture() {
        if (isFirstShot()) {
            YMKAcneCamEvent.of("auto_captured_1").send();
        } else if (isSecondShot()) {
            YMKAcneCamEvent.of("auto_captured_2").send();
        } else if (isThirdShot()) {
            YMKAcneCamEvent.of("auto_captured_3").send();
        }
    }

    /**
     * Logs only while the product panel is visible. Each product name and routine name is logged
     * once until the sets are cleared.
     */
    private void logProductShow() {
        if (productPanel.getVisibility() == View.VISIBLE) {
            for (Product product : products) {
                if (!shownProductNames.contains(product.getProductName())) {
                    YMKAcneDiagnosticEvent.of("product_show").productName(product.getProductName()).send();
                    shownProductNames.add(product.getProductName());
                }
                if (!shownRoutineNames.contains(product.getRoutineName())) {
                    YMKAcneDiagnosticEvent.of("product_routine_show").routineName(product.getRoutineName()).send();
                    shownRoutineNames.add(product.getRoutineName());
                }
            }
        }
    }

    /**
     * Minimum fps passed to choosePreviewSize when picking the preview size.
     */
    private float getMinFps() {
        return 15.0F;
    }

    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return null;
    }

    @Override
    public boolean isCameraReady() {
        return false;
    }

    public final boolean isPreviewLocked() {
        return false;
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public final void showImageUri(Uri uri) {
    }

    public void onSkuSelected(SkuItem sku, int position) {
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void setPanelEnabled(boolean enabled) {
    }

    @Override
    public void showMessage(String text) {
    }

    @Override
    public void showPreviewUri(Uri uri) {
    }

    public void onCategorySelected(int position) {
    }

    public void onItemSelected(int position) {
    }

    @Override
    public void setOverlayVisible(boolean visible) {
    }

    @Override
    public void setButtonEnabled(boolean enabled) {
    }

    /** The acne camera shows no SKUs. */
    @Override
    public void showSku(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit sku, int catIdx) {
    }

    @Override
    public void setViewStatus(int corner) {
    }

    @Override
    public void setProgress(int progress) {
    }

    /** The acne camera never runs a sponsored session. */
    @Override
    public boolean isSponsoredMode() {
        return false;
    }

    /** The acne camera always shows the live preview. */
    @Override
    public boolean isLiveCamMode() {
        return true;
    }

    /**
     * Created and driven on the UI thread; its Handler binds to the looper of the thread that
     * creates it. start(3) shows 3 at 0 ms, 2 at 666 ms and 1 at 1332 ms, then fires the capture
     * at about 1998 ms.
     */
    class ShotAndCountdownTimer {
        private int remaining;
        private CountdownRunnable countdown;
        private final Handler handler = new Handler();

        /**
         * Clears busy, fails the countdown's future with the nested Exception below, and removes
         * the pending tick. It also hides the countdown text and restores the face guide unless
         * the detail page is open.
         */
        public void cancel() {
            setBusy(false);
            if (countdown != null) {
                countdown.future.setException(new Exception());
                handler.removeCallbacks(countdown);
                countdown = null;
            }
            countdownText.setVisibility(View.GONE);
            takePhotoText.setVisibility(View.GONE);
            faceCenterRegion.setVisibility(inDetailPage ? View.GONE : View.VISIBLE);
        }

        /**
         * Cancels any earlier tick before starting, so only one countdown runs per timer.
         */
        void start(int seconds) {
            cancel();
            remaining = seconds;
            countdown = new CountdownRunnable();
            countdown.startTick();
            faceCenterRegion.setVisibility(View.GONE);
        }

        /**
         * Blocks orientation handling for the capture, then runs takePicture on the capture
         * executor off the UI thread.
         */
        ListenableFuture<Void> triggerCapture() {
            cameraStopping.set(true);
            orientationListener.disable();
            final SettableFuture<Void> result = SettableFuture.create();
            Runnable captureRunnable = new Runnable() {
                @Override
                public void run() {
                    takePicture();
                }
            };
            CameraSession.CAPTURE_EXECUTOR.execute(captureRunnable);
            return result;
        }

        private void showCountdown(CharSequence number, float textSize) {
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(number);
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            takePhotoText.setVisibility(View.VISIBLE);
        }

        /**
         * Each tick re-posts itself every 666 ms while it is still counting down.
         */
        class CountdownRunnable implements Runnable {
            final SettableFuture<Void> future = SettableFuture.create();

            public void startTick() {
                setBusy(true);
                run();
            }

            public void stopTick() {
                setBusy(false);
            }

            @Override
            public void run() {
                // Fires the capture when the count reaches 0, or early if busy was cleared.
                // stopTick then clears busy for the next countdown.
                if (remaining <= 0 || !isBusy()) {
                    hideSwitchButtons();
                    countdownText.setText(null);
                    takePhotoText.setVisibility(View.GONE);
                    future.setFuture(triggerCapture());
                    stopTick();
                } else {
                    float textSize = ResourceUtils.getDimension(new int[]{remaining > 0 ? R.dimen.t126dp
                            : R.dimen.t47dp});
                    showCountdown(String.valueOf(remaining), textSize);
                    // The next tick is queued before the sound plays and the count drops.
                    handler.postDelayed(this, 666L);
                    if (speechPref) {
                        feedbackHelper.play(1);
                    }
                    --remaining;
                }
            }
        }

        /**
         * Shadows java.lang.Exception inside this timer, so `new Exception()` in cancel() creates
         * this CancellationException and logs on construction.
         */
        class Exception extends CancellationException {
            public Exception() {
                Log.error("AcneCameraCtrl", "ShotAndCountdownTimer#Exception");
            }
        }
    }

    /**
     * Queues camera work on CameraSession.EXECUTOR through a weak reference. Once the controller
     * is collected, every call is a no-op.
     */
    private static class CameraWorker {
        private final Executor executor = CameraSession.EXECUTOR;
        private final WeakReference<AcneCameraCtrl> owner;

        CameraWorker(AcneCameraCtrl ctrl) {
            owner = new WeakReference<>(ctrl);
        }

        /**
         * Starts the preview on the worker. On failure it releases the camera and nulls it, so a
         * later start can open it again.
         */
        void startPreview() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    AcneCameraCtrl ctrl = owner.get();
                    if (ctrl != null && ctrl.camera != null) {
                        try {
                            ctrl.camera.startPreview();
                        } catch (Exception e) {
                            try {
                                ctrl.camera.release();
                            } catch (Exception e2) {
                                // ignored
                            }
                            ctrl.camera = null;
                        }
                    }
                }
            });
        }

        /**
         * Hides the controls on the calling thread, queues startCamera, then unpauses the live
         * pipeline on the UI thread.
         */
        void start() {
            final AcneCameraCtrl ctrl = owner.get();
            if (ctrl == null) {
                return;
            }
            ctrl.setControlsVisible(false);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.startCamera();
                    startPreviewSafeTick();
                }

                private void startPreviewSafeTick() {
                    ctrl.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveMakeupCtrl.setPaused(false);
                        }
                    });
                }
            });
        }

        /**
         * Queues stopCamera, so the stop runs after any start already queued on the same executor.
         */
        void stop() {
            final AcneCameraCtrl ctrl = owner.get();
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

        void changeFacing() {
            final AcneCameraCtrl ctrl = owner.get();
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
     * Looks up its views in field initializers, which run from the AcneCameraCtrl constructor, so
     * rootView must already contain them. With debug off it returns false and the messages are
     * dropped.
     */
    private class DebugInfoHandler implements Handler.Callback {
        private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugMode();
        private final TextView fpsText = (TextView) findView(R.id.cameraFpsTextView);
        private final TextView previewSizeText = (TextView) findView(R.id.previewSizeTextView);
        private final TextView estimatedFpsText = (TextView) findView(R.id.estimatedFpsTextView);
        private final TextView bitRateText = (TextView) findView(R.id.videoBitRateTextView);
        private final TextView cpuBenchmarkText = (TextView) findView(R.id.cpuBenchmarkTextView);
        private final TextView gpuBenchmarkText = (TextView) findView(R.id.gpuBenchmarkTextView);
        private final DecimalFormat decimalFormat = debugEnabled
                ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US))
                : null;

        DebugInfoHandler() {
        }

        @Override
        @SuppressLint("SetTextI18n")
        public boolean handleMessage(Message msg) {
            if (!debugEnabled) {
                return false;
            }
            switch (msg.what) {
                case 1:
                    // The "0.0" format uses US symbols; for example, 29.97 shows as "30.0" and the
                    // stop signal -1 as "-1.0".
                    fpsText.setText("FPS : " + decimalFormat.format(msg.obj));
                    break;
                case 2:
                    previewSizeText.setText("Preview Size : " + msg.obj);
                    break;
                case 3:
                    estimatedFpsText.setText("Estimated FPS : " + decimalFormat.format(msg.obj));
                    break;
                case 4:
                    bitRateText.setText("Video Bit Rate : " + msg.obj);
                    break;
                case 5:
                    cpuBenchmarkText.setText("CPU Benchmark : " + msg.obj);
                    break;
                case 6:
                    gpuBenchmarkText.setText("GPU Benchmark : " + msg.obj);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Attached to every applyEffect future; success and failure are both ignored.
     */
    private final class EffectApplyCallback extends FutureCallback2 {
        private final Class<?> effectClass;

        @Override
        public void onSuccess(Object result) {
            onApplied((ApplyEffectCtrl.ApplyEffectInput) result);
        }

        EffectApplyCallback(Class<?> effectClass) {
            this.effectClass = effectClass;
        }

        public void onApplied(ApplyEffectCtrl.ApplyEffectInput input) {
        }

        @Override
        public void onFailure(Throwable throwable) {
        }
    }

    /**
     * Wraps a detect panel and its label, and tolerates either view being missing.
     */
    private class DetectPanel {
        View panel;
        TextView label;

        DetectPanel(int panelId, int detectId) {
            panel = findView(panelId);
            label = (TextView) findView(detectId);
        }

        /**
         * Code 0 disables the panel and clears the label. Codes 1, 2 and 3 set the not-good, ok
         * and good states through selected/activated. Any other value leaves it enabled with its
         * previous text.
         */
        public void setResult(int result) {
            if (panel == null || label == null) {
                return;
            }
            panel.setEnabled(true);
            if (result == 0) {
                panel.setEnabled(false);
                label.setText("");
            } else if (result == 1) {
                panel.setSelected(false);
                panel.setActivated(false);
                label.setText(R.string.skin_care_detect_result_not_good);
            } else if (result == 2) {
                panel.setSelected(false);
                panel.setActivated(true);
                label.setText(R.string.skin_care_detect_result_ok);
            } else if (result == 3) {
                panel.setSelected(true);
                panel.setActivated(true);
                label.setText(R.string.skin_care_detect_result_good);
            }
        }

        public void setVisibility(int visibility) {
            panel.setVisibility(visibility);
            label.setVisibility(visibility);
        }
    }

    /**
     * Implemented by the host to leave the camera when back is pressed on the capture page.
     */
    interface ImageReadyListener {
        void onBack();
    }
}
