/*
 * Hosts the makeup camera screen: it picks a layout and a matching camera controller from the
 * launch intent, then forwards every lifecycle, key and back event to that controller. A flag set
 * at the start of onCreate marks the case where the app is not yet initialized or not ready to
 * launch; while it is set, each callback only calls the superclass and no controller exists. The
 * activity also owns an app-indexing session, started in onStart and finished in onStop, and a
 * one-on-one consultation ad view that is refreshed on resume and hidden on pause. Permissions, an
 * optional first-run GPU benchmark and analytics events are handled around the controller's calls.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.SenderIntentHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.EventHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.BenchmarkResultEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKHairCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKOneToOneConsultationEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuRequester;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.session.SessionManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.CameraRedirectPageUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ExclusiveModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.OneOnOneAdView;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.EventUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraFeatureFlags;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadUseUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.FeatureFlags2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.MakeupTreeLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.PermissionHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.VideoConsultationRedirectActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.BaseCameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCategoryCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.MediaCameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.ResetEffectCameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.ShopCameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.cyberlink.beautycircle.BeautyCircleSetup;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ConsultationModeHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.ymk.model.BeautyMode;

import java.util.Collections;

import w.dialogs.AlertDialog;

public class CameraActivity extends ExceptionHandlerActivity {
    /**
     * Surface view found in the chosen layout; the controller is registered on its holder in
     * onCreate and removed from it in onDestroy.
     */
    private GPUImageCameraView cameraView;
    /**
     * True when the app was not initialized or not ready to launch at creation time; it is set
     * once in onCreate and turns every later callback into a plain superclass call.
     */
    private boolean intentSkuPending;
    /**
     * Stays null when onCreate returns early, either for the pending case or after the
     * unsupported-device dialog; the lifecycle methods check for null and fall back to the
     * superclass. onDestroy sets it back to null.
     */
    private BaseCameraCtrl cameraCtrl;
    private SessionManager sessionManager;
    private SessionManager.Session session;
    /**
     * Read from the SKIP_CLEAR_SESSION_AND_BUFFER extra; when true, both onCreate and onResume
     * keep the existing image states instead of clearing them.
     */
    private boolean skipClearSession;

    private OneOnOneAdView oneOnOneAdView;

    /**
     * Back handler given to the controllers. Its checks run in a fixed order, and the first that
     * applies wins: finish-on-back, then an explicit back target class, then ActivityHelper's
     * redirect, then a sender intent, then the launcher. The last two start an activity and then
     * fall through to finish().
     */
    private final CameraCtrl.BackActionListener backActionListener = new CameraCtrl.BackActionListener() {
        @Override
        public void goBackAndFinish() {
            // The termination runnable set in onCreate is cleared first, so a normal back exit
            // does not also run the controller's onTerminate.
            clearTerminationHandler();

            final Intent intent = getIntent();
            if (intent != null) {
                // If the finish-on-back is set, don't go back to the launcher, unless -
                // this is the root activity.
                if (intent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false) && !isTaskRoot()) {
                    finish();
                    return;
                }

                // check if back target existed
                Class targetClass = (Class) intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                if (targetClass != null) {
                    Intent targetIntent = new Intent(getApplicationContext(), targetClass);
                    startActivity(targetIntent);
                    finish();
                    return;
                }
                else if (ActivityHelper.handleBackRedirect(CameraActivity.this)) {
                    return;
                }
            }

            if (SenderIntentHelper.hasSenderIntent(CameraActivity.this)) {
                startActivity(SenderIntentHelper.createSenderIntent(CameraActivity.this));
            } else if (DownloadUseUtils.getUseTemplate(CameraActivity.this) == null) {
                Intent launcherIntent = new Intent(getApplicationContext(), LauncherActivity.class);
                launcherIntent.putExtra("DISPLAY_RATE_US", PreferenceHelper.isRateUsPending());
                startActivity(launcherIntent);
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Decided before anything else, so an uninitialized app never loads makeup data, builds
        // views or opens the camera from this activity.
        intentSkuPending = !SplashActivity.isAppInitialized(this) || !SplashActivity.isLaunchReady(this);

        if (intentSkuPending) {
            // Passing null instead of the saved state means the superclass never restores earlier
            // instance state; the same is done on the normal path below.
            super.onCreate(null);
            return;
        }

        BeautyCircleSetup.initialize();

        // Starts loading the full makeup tree; both the result and any error are dropped by empty
        // consumers, so the call runs only for its loading side effect.
        addDisposable(MakeupTreeLoader.load(MakeupItemTreeManager.DisplayMakeupType.All)
                .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer()));

        SkuRequester.loadCachedSkus();

        super.onCreate(null);
        Log.debug("CameraActivity", "Create");

        skipClearSession = getIntent() != null && getIntent().getBooleanExtra("SKIP_CLEAR_SESSION_AND_BUFFER", false);

        final boolean isLivePreview = CameraCtrl.isLivePreview(getIntent());
        final boolean isAiBaTryLook = CameraCtrl.isAiBaTryLook(getIntent());
        final boolean isLiveCamera = CameraCtrl.isLiveCamera(getIntent());
        final boolean isShopCamera = CameraCtrl.isShopCamera(getIntent());
        final boolean isHairCam = CameraCtrl.isHairCam(getIntent());
        final boolean
                isAltMode = CameraCtrl.isAltMode(getIntent()
        );

        // Layout precedence is live camera, then live preview, then AI BA try-look, then shop,
        // then hair cam, then the generic camera. Example: a hair-cam intent in limited mode skips
        // the hair branch and reaches the generic branch. There it still gets the KitKat check,
        // and on newer devices it uses the generic or color-picker layout.
        if (isLiveCamera) {
            setContentView(R.layout.activity_live_camera);
        } else if (isLivePreview) {
            setContentView(R.layout.activity_live_preview_camera);
        } else if (isAiBaTryLook) {
            setContentView(R.layout.activity_ai_ba_try_look_camera);
        } else if (isShopCamera) {
            // Shop live mode and hair cam both refuse to run at API level 19 or lower. The dialog
            // is shown and onCreate returns with no content view and no controller.
            if (CameraCtrl.isShopLiveMode(getIntent()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                showUnsupportedDeviceDialog();
                return;
            }

            setContentView(R.layout.activity_shop_camera);
        } else if (isHairCam && !QuickLaunchPreferenceHelper.ModeSettings.isLimitedMode()) {
            // The hair cam is recorded as visited before the SDK check, so the flag is set even on
            // devices that then get the unsupported dialog.
            PreferenceHelper.setHairCamVisited(true);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                showUnsupportedDeviceDialog();
                return;
            }

            setContentView(R.layout.activity_hair_camera);
        } else {
            if ((isHairCam || isAltMode) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                showUnsupportedDeviceDialog();
                return;
            }

            setContentView(!FeatureFlags2.Feature.isActive() ? R.layout.activity_camera : R.layout.activity_camera_color_picker);
        }

        // Preview entries are prepared from the intent before the controller exists, since the
        // controller is built later in this method.
        applyIntentSku();
        if (!skipClearSession) {
            // Unless the intent asks to keep the session, the buffered image is released, image
            // states are cleared, and the image path is reset to the camera view.
            ViewEngine.getInstance().releaseImage(-7L);
            StatusManager.getInstance().clearImageStates();
            StatusManager.getInstance().setImagePath("cameraView");
        }

        // Runs the controller's onTerminate only if a controller exists when termination fires;
        // goBackAndFinish clears this runnable.
        setTerminationRunnable(new Runnable() {
              @Override
              public void run() {
                  if (cameraCtrl != null) {
                      cameraCtrl.onTerminate();
                  }
              }
          });

        cameraView = (GPUImageCameraView) findViewById(R.id.cameraGLSurfaceView);

        // This must follow the same branch order as the layout choice above, because each
        // controller expects the views of its own layout. LiveCameraCtrl is the only one built
        // without the activity callbacks.
        if (isLiveCamera) {
            // The hair-cam layout has no branch of its own here, so a hair-cam intent gets a plain
            // CameraCtrl.
            cameraCtrl = new LiveCameraCtrl(this, CameraActivity.this, getWindow().getDecorView(), cameraView, backActionListener);
        } else if (isLivePreview) {
            cameraCtrl = new MediaCameraCtrl(this, CameraActivity.this, activityCallbacks, getWindow().getDecorView(), cameraView, backActionListener);
        } else if (isAiBaTryLook) {
            cameraCtrl = new ResetEffectCameraCtrl(this, CameraActivity.this, activityCallbacks, getWindow().getDecorView(), cameraView, backActionListener);
        } else if (isShopCamera) {
            cameraCtrl = new ShopCameraCtrl(this, CameraActivity.this, activityCallbacks, getWindow().getDecorView(), cameraView, backActionListener);
        } else {
            cameraCtrl = new CameraCtrl(this, CameraActivity.this, activityCallbacks, getWindow().getDecorView(), cameraView, backActionListener);
        }
        // The controller's own onCreate runs before the renderer is enabled and before the
        // controller is added as a surface callback.
        cameraCtrl.onCreate();

        if (CameraFeatureFlags.isLiveCamSupported()) {
            cameraCtrl.getApplyEffectCtrl().getRenderer().setEnabled(true, true);
        }

        // addCallback takes a SurfaceHolder.Callback, so the controller receives the surface's
        // create, change and destroy events from here on.
        cameraView.getHolder().addCallback(cameraCtrl);

        sessionManager = SessionManager.getInstance();
        // The session is only created here; onStart clears the manager and starts it, and onStop
        // finishes it and releases the manager.
        session = sessionManager.createSession(Uri.parse("android-app://" + getApplicationContext().getPackageName() + "/ymk/" + getResources().getString(R.string.host_makeupcam) + "/?Type=Look_Live&SourceType=appindexing&SourceId=makeupcam"), getResources().getString(R.string.appindex_title_makeupcam), "Makeup Camera Plus  - Makeover Studio");

        ConsultationModeUnit.setPreviewText(findViewById(R.id.consultation_mode_preview_text));

        // A portrait brand locks the screen to portrait; other brands keep the orientation
        // declared for the activity.
        if (ConsultationModeUnit.getCurrentBrand().isPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        EventHelper.setPending(false);
        YMKLiveCamEvent.setPhotoTaken(false);
        YMKApplyBaseEvent.resetLook();
        // Source precedence: shade-finder mode, then an available AI recommendation, then barcode
        // mode, then live cam as the default.
        YMKApplyBaseEvent.setSource(ConsultationModeUnit.isShadeFinderMode() ? YMKApplyBaseEvent.Source.SHADE_FINDER_CAM : ConsultationModeUnit.AiRecommendHelper.isRecommendationAvailable() ? YMKApplyBaseEvent.Source.AI_TRANSFER : ExclusiveModeUnit.isBarcodeMode() ? YMKApplyBaseEvent.Source.BARCODE_SCAN : YMKApplyBaseEvent.Source.LIVE_CAM);
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);
        // The camera type is only set for a fresh launch. It is left unchanged when the intent is
        // a redirect, when the session was restored, or in shade-finder mode.
        if (!CameraCtrl.isRedirected(getIntent())
                && !CameraCtrl.isSessionRestored()
                && !ConsultationModeUnit.isShadeFinderMode()) {
            EventHelper.setCamType(isHairCam ? EventHelper.CamType.HAIRCAM : EventHelper.CamType.MAKEUP);
        }
        logQuickLaunchEvent();

        // The result is handled asynchronously. GPS is turned on only in the granted callback, and
        // errors go to the shared error consumer.
        PermissionRequest permissionRequest = buildPermissionRequest().build();
        permissionRequest.requestPermissions().subscribe(new PermissionRequest.PermissionCallback(permissionRequest) {
            @Override
            public void onPermissionGranted() {
                CameraCtrl.turnOnGpsWhenPermissionGranted(CameraActivity.this, permissionRequest);
            }
        }, RxSchedulers.ERROR_CONSUMER);

        // The ad view is built last; until then updateConsultationAd returns early because the
        // field is still null.
        oneOnOneAdView = new OneOnOneAdView.OneOnOneAdBuilder(
                this,
                R.dimen.t278dp,
                R.id.cameraPanelContainer
        ).withOnExpand(this::onOneToOneIconClicked)
                .withOnCollapse(this::onOneToOneLinkClicked)
                .build();
    }

    /**
     * Logged when the ad expands, with the controller's current mode and tab category.
     */
    private void onOneToOneIconClicked() {
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ONE_TO_ONE_ICON, cameraCtrl.getMode(), cameraCtrl.getTabCategory()).send();
    }

    /**
     * Logged when the ad collapses through its link; then the video consultation redirect opens on
     * its tile page, using a URI tagged with the live-cam source.
     */
    private void onOneToOneLinkClicked() {
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ONE_TO_ONE_LINK, cameraCtrl.getMode(), cameraCtrl.getTabCategory()).send();

        Uri uri = VideoConsultationUtility.buildConsultationUri(YMKOneToOneConsultationEvent.Source.LIVE_CAM);

        VideoConsultationRedirectActivity.startRedirect(this, new VideoConsultationRedirectActivity.RedirectRequest.RedirectRequestBuilder(uri, VideoConsultationRedirectActivity.RedirectPage.TILE).build());
    }

    public boolean isOneOnOneAdShown() {
        // False while the ad has not been built, including in the pending case and after an early
        // return from onCreate.
        return oneOnOneAdView != null && oneOnOneAdView.isShown();
    }

    /**
     * Prepares the SKU manager for the intent. It keeps only the current consultation key's entry,
     * then requests a preview entry for the feature given by the intent.
     */
    private void applyIntentSku() {
        Intent intent = getIntent();

        // Any other SKU entries are dropped before the preview entry is requested, so an entry
        // from an earlier launch does not carry over.
        SkuManager2.getInstance().retainOnly(Collections.singleton(ConsultationModeHelper.getConsultationKey()));

        // An explicit SkuType wins over HairCamMode. Example: an intent with both gets the preview
        // entry for the deep-link type, not for hair dye.
        if (intent != null
                && intent.getStringExtra("SkuType") != null) {

            BeautyMode deepLinkType = BeautyMode.valueOfDeepLinkType(intent.getStringExtra("SkuType"));
            SkuManager2.getInstance().getPreviewMapEntry(deepLinkType.getFeatureType().toString());

        } else if (intent != null && intent.getBooleanExtra("HairCamMode", false)) {
            SkuManager2.getInstance().getPreviewMapEntry(BeautyMode.HAIR_DYE.getFeatureType().toString());
        }
    }

    /**
     * Called from every onResume that reaches the controller. It updates the hair-cam or live-cam
     * event source from the current intent, which onNewIntent can replace.
     */
    private void recordSourceEvent() {
        Intent intent = getIntent();

        if (CameraCtrl.isHairCam(intent)) {
            YMKHairCamEvent.Source.updateFromIntent(intent);
        } else {
            YMKLiveCamEvent.Source.updateFromIntent(intent);
        }
    }

    /**
     * Reports the stored benchmark values only when a result exists and its report is still
     * pending. The pending flag is then cleared, so each benchmark result is submitted once.
     */
    private static void logQuickLaunchEvent() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.hasBenchmarkResult() && QuickLaunchPreferenceHelper.QuickLaunchSettings.isResultReportPending()) {
            BenchmarkResultEvent.newBuilder()
                    .setGpuFps(QuickLaunchPreferenceHelper.QuickLaunchSettings.getBenchmarkScore())
                    .setCpuFps(QuickLaunchPreferenceHelper.QuickLaunchSettings.getBenchmarkLevel())
                    .submit();

            QuickLaunchPreferenceHelper.QuickLaunchSettings.clearResultReportPending();
        }
    }

    /**
     * Shared by onCreate and onNewIntent. It requires the camera controller's required
     * permissions, asks for its optional ones, and uses the camera-failure message for the dialog.
     */
    private PermissionRequest.PermissionRequestBuilder buildPermissionRequest() {
        PermissionRequest.PermissionRequestBuilder builder = PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail)
                .setRequiredPermissions(CameraCtrl.getRequiredPermissions())
                .setOptionalPermissions(CameraCtrl.getOptionalPermissions())
        ;

        // For a deep-link launch, cancelling the dialog finishes this activity; otherwise the
        // request targets LauncherActivity.
        if (getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            builder.setCancelFinish();
        } else {
            builder.setTargetActivity(LauncherActivity.class);
        }

        return builder;
    }

    @Override
    protected void onStart() {
        if (intentSkuPending) {
            super.onStart();
            return;
        }

        if (cameraCtrl == null) {
            super.onStart();
            return;
        }

        // The superclass starts before the controller. The session manager is cleared before the
        // session starts, so only this activity's session is active.
        super.onStart();
        Log.debug("CameraActivity", "Start");
        cameraCtrl.onStart();

        if (sessionManager != null) {
            sessionManager.clear();
            sessionManager.startSession(session);
        }
    }

    @Override
    protected void onResume() {
        if (intentSkuPending) {
            super.onResume();
            return;
        }

        if (cameraCtrl == null) {
            super.onResume();
            return;
        }

        super.onResume();

        // Recorded before the permission check, so the source event updates even when the camera
        // cannot open.
        recordSourceEvent();

        Log.debug("CameraActivity", "Resume");
        // Clears the paused-activity name that onPause sets to the camera view.
        Globals.getInstance().setPausedActivityName(null);
        // Without the camera permissions, onResume stops here, which skips opening the camera, the
        // view name, the state clear and the consultation ad.
        if (!cameraCtrl.hasCameraPermission()) {
            return;
        }
        cameraCtrl.onResume();

        // On the first run, with no benchmark result stored, the benchmark activity is started
        // with request code 999 instead of opening the camera. Its result is handled in
        // onActivityResult.
        if (!launchBenchmarkIfNeeded()) {
            cameraCtrl.openCamera();
        }

        StatusManager.getInstance().setImagePath("cameraView");

        // Image states are kept when a redirect page is pending, when the intent is an event
        // intent, or when the session was asked to be kept.
        if (!CameraRedirectPageUnit.hasRedirect(this)
                && !EventUnit.isEventIntent(getIntent())
                && !skipClearSession) {
            StatusManager.getInstance().clearImageStates();
        }

        ConsultationModeUnit.checkSession(this);

        // True lets the ad show, subject to the limited-mode and exclusive-mode checks in
        // updateConsultationAd.
        updateConsultationAd(true);
    }

    @Override
    protected void onPause() {
        if (intentSkuPending) {
            super.onPause();
            return;
        }

        if (cameraCtrl == null) {
            super.onPause();
            return;
        }

        // The controller pauses before the superclass, the reverse of onResume. The ad is hidden
        // by passing false.
        Log.debug("CameraActivity", "Pause");
        cameraCtrl.onPause();
        Globals.getInstance().setPausedActivityName("cameraView");

        updateConsultationAd(false);

        super.onPause();
    }

    @Override
    protected void onStop() {
        if (intentSkuPending) {
            super.onStop();
            return;
        }

        if (cameraCtrl == null) {
            super.onStop();
            return;
        }
        Log.debug("CameraActivity", "Stop");
        // The controller stops first. The session is then finished and the manager released,
        // matching the start done in onStart.
        cameraCtrl.onStop();

        if (sessionManager != null) {
            sessionManager.finishSession(session);
            sessionManager.release();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (intentSkuPending) {
            super.onDestroy();
            return;
        }

        if (cameraCtrl == null) {
            super.onDestroy();
            return;
        }
        Log.debug("CameraActivity", "Destroy");
        // The surface callback is removed before the controller is destroyed, so no surface event
        // reaches a destroyed controller. Setting the field to null sends later key and back
        // events to the superclass.
        cameraView.getHolder().removeCallback(cameraCtrl);
        cameraCtrl.onDestroy();
        cameraCtrl = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (intentSkuPending) {
            return super.onKeyDown(keyCode, event);
        }

        if (cameraCtrl == null) {
            return super.onKeyDown(keyCode, event);
        }
        // The controller gets the key first; the superclass sees it only when the controller
        // returns false.
        return cameraCtrl.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (intentSkuPending) {
            return super.onKeyUp(keyCode, event);
        }

        if (cameraCtrl == null) {
            return super.onKeyUp(keyCode, event);
        }
        return cameraCtrl.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void handleBackPressed() {
        // A blocked back press is dropped before any other check, including the pending case.
        if (isBackPressBlocked()) {
            return;
        }

        if (intentSkuPending) {
            super.handleBackPressed();
            return;
        }

        if (cameraCtrl == null) {
            super.handleBackPressed();
            return;
        }

        // super.handleBackPressed runs only when the controller has not handled the back press itself.
        if (!cameraCtrl.onBackPressed())
            super.handleBackPressed();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        if (intentSkuPending) {
            super.onNewIntent(intent);
            return;
        }

        // The new intent is not applied right away. It is applied only after the permission
        // request reports a grant, so a denied request leaves the old intent in place.
        Log.debug("CameraActivity", "NewIntent");
        super.onNewIntent(intent);

        PermissionRequest permissionRequest = buildPermissionRequest().build();
        permissionRequest.requestPermissions().subscribe(new PermissionRequest.PermissionCallback(permissionRequest) {
            @Override
            public void onPermissionGranted() {
                // same as in onCreate()
                CameraCtrl.turnOnGpsWhenPermissionGranted(CameraActivity.this, permissionRequest);

                handleNewIntent(intent);
            }
        }, RxSchedulers.ERROR_CONSUMER);
    }

    private void handleNewIntent(Intent intent) {
        // An intent with IGNORE_ON_NEW_INTENT, or one that arrives after the controller is gone,
        // changes nothing, not even getIntent().
        if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            return;
        }

        if (cameraCtrl == null) {
            return;
        }

        // setIntent runs before the controller is told, so getIntent() returns the new intent from
        // here on, including in later onResume calls.
        setIntent(intent);
        cameraCtrl.onNewIntent();
    }

    @Override
    public void finish() {
        // Passing zero for both animations after super.finish() suppresses the transition,
        // including on every finish() path in goBackAndFinish.
        super.finish();
        // no closing animation
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (intentSkuPending) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Log.verbose("CameraActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 999 is the benchmark started by launchBenchmarkIfNeeded; any other code
        // goes through the first branch.
        if (requestCode != 999) {
            // returning from the permission settings page
            if (requestCode == 48166 && resultCode == RESULT_OK) {
                // After a 2000 ms delay, the activity finishes if the permission check now passes;
                // if it still fails, the activity stays open.
                Globals.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (PermissionChecker.forActivity(CameraActivity.this).pass()) {
                            finish();
                        }
                    }
                }, 2000L);
            }
        } else if (resultCode != RESULT_OK) {
            // benchmark did not complete
            backActionListener.goBackAndFinish();
        } else if (CameraFeatureFlags.isLiveCamSupported()) {
            cameraCtrl.getApplyEffectCtrl().getRenderer().setEnabled(true, true);
        }
    }

    /**
     * Returns true only when it has started the benchmark activity; onResume then skips
     * openCamera.
     */
    private boolean launchBenchmarkIfNeeded() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.hasBenchmarkResult()) {
            return false;
        }

        // The trigger source is sent as the ordinal of the CAMERA enum constant, so the extra is
        // an int.
        Intent intent = new Intent(getApplicationContext(), GpuBenchmarkActivity.class)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal());
        startActivityForResult(intent, 999);
        return true;
    }

    /** After the store page: a new purchase reloads the camera page, so its paid items unlock. */
    protected void updatePurchaseState(boolean fromStore, boolean purchased) {
        Log.debug("CameraActivity", "purchase state from store " + fromStore + ": " + purchased);
        // A purchase is ignored while no controller exists, for example in the pending case.
        if (purchased && cameraCtrl != null) {
            recreate();
        }
    }

    public boolean isLooksCategory() {
        // The pending flag is checked first, so this returns false without touching the controller
        // when the app was not ready.
        return !intentSkuPending && cameraCtrl.getCurrentCategory() == LiveCategoryCtrl.LiveCategory.LOOKS;
    }

    /**
     * Shown while no controller exists. Deep-link launches get the general unsupported-feature
     * message, other launches the live-hair message, and both OK buttons call onBackPressed.
     */
    private void showUnsupportedDeviceDialog() {
        if (getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            new AlertDialog.Builder(this)
                    .withDefaultStyle()
                    .setMessage(R.string.Message_Dialog_Feature_Unsupport_Device)
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    })
                    .show();
        } else {
            new AlertDialog.Builder(this)
                    .withDefaultStyle()
                    .setMessage(R.string.Live_Hair_Unsupport_Device)
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    })
                    .show();
        }
    }

    protected void applyMediaVisibility(boolean visible, boolean animate) {
        // Only a live-preview intent whose controller is a MediaCameraCtrl is affected; in every
        // other case the call does nothing.
        if (CameraCtrl.isLivePreview(getIntent())
                && cameraCtrl instanceof MediaCameraCtrl) {
            ((MediaCameraCtrl) cameraCtrl).setCameraMediaVisible(visible, animate);
        }
    }

    /**
     * Does nothing until the ad view exists. The ad is updated only when the caller allows it,
     * limited mode is off and exclusive mode is inactive; otherwise it is hidden.
     */
    public void updateConsultationAd(boolean preConditionOk) {
        if (oneOnOneAdView == null) {
            return;
        }

        if (preConditionOk
                && !QuickLaunchPreferenceHelper.ModeSettings.isLimitedMode()
                && !ExclusiveModeUnit.isActive()) {
            VideoConsultationUtility.updateAdView(oneOnOneAdView);
        } else {
            oneOnOneAdView.hide();
        }
    }
}
