/*
 * Connects a live camera screen's lifecycle to a LiveCameraCtrl. initCamera must run first: it
 * decides whether the presenter is disabled, resets shared image state, builds the controller and
 * registers it as the surface callback, creates an app-index session, sets analytics sources and
 * requests camera permissions. onStart, onResume, suspendCamera, onStop and destroyCamera then
 * forward to the controller only while it exists and the presenter is enabled. Back actions arrive
 * through the controller's listener, and handleBack picks the next screen from intent extras.
 * onNewIntent reapplies SKU extras and calls showCamera, and hideCamera reverses that.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.cyberlink.beautycircle.BeautyCircleSetup;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.SenderIntentHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.BenchmarkResultEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.EventHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchSettings;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuRequester;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.session.SessionManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.CameraRedirectPageUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.EventUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadUseUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.MakeupTreeLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.PermissionHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.MakeupItemTreeManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.ExceptionHandlerActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.GpuBenchmarkActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.SplashActivity;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ConsultationModeHelper;
import com.pf.common.utility.ResourceUtils;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.TemplateConsts;

import java.util.Collections;
import java.util.UUID;

public class LiveCameraPresenter {
    /**
     * Built by initCamera and set back to null by destroyCamera; the public methods check it, so
     * calls before or after that window do nothing.
     */
    private LiveCameraCtrl liveCameraCtrl;
    private SessionManager appIndexClient;
    private SessionManager.Session appIndexAction;
    private BaseFragmentActivity.Support support;
    private FragmentActivity activity;
    private View rootView;
    private GPUImageCameraView cameraView;
    /**
     * At most one handler is kept: setBackTask disarms the old one before replacing it, and
     * handleBack disarms it before navigating away.
     */
    private ExceptionHandlerActivity.TerminationHandler backTask;
    /**
     * Set by initCamera from the splash readiness checks. Before initCamera it is false, so the
     * lifecycle methods rely on the null controller check instead.
     */
    private boolean disabled;

    /**
     * A single listener instance is handed to the controller, and it routes back actions to
     * handleBack.
     */
    private final CameraCtrl.BackActionListener backCallback = this::handleBack;

    /**
     * Only stores references; nothing touches the camera until initCamera runs.
     */
    public LiveCameraPresenter(FragmentActivity activity, View rootView) {
        this.activity = activity;
        this.support = new BaseFragmentActivity.Support(activity);
        this.rootView = rootView;
    }

    /**
     * Ignored while no controller exists, so the widget is not remembered for later.
     */
    public void updateShoppingCart(ShoppingCartWidget shoppingCartWidget) {
        if (liveCameraCtrl != null) {
            liveCameraCtrl.setShoppingCartWidget(shoppingCartWidget);
        }
    }

    private void setBackTask(Runnable task) {
        cancelBackTask();
        backTask = new ExceptionHandlerActivity.TerminationHandler(task);
    }

    private void cancelBackTask() {
        if (backTask != null) {
            backTask.disarm();
        }
    }

    public void initCamera() {
        // When the app is not initialized or launch is not ready, nothing below runs and the
        // controller stays null, so every other public method becomes a no-op.
        disabled = !SplashActivity.isAppInitialized(activity) || !SplashActivity.isLaunchReady(activity);
        if (disabled) {
            return;
        }
        // Setup BC
        BeautyCircleSetup.initialize();
        // Both success and error are dropped by no-op consumers; the subscription is registered
        // with support.
        support.addDisposable(MakeupTreeLoader.load(MakeupItemTreeManager.DisplayMakeupType.All)
                .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.ERROR_CONSUMER));
        SkuRequester.loadCachedSkus();
        applySkuFromIntent();
        // Image state is reset in a fixed order: image -7 is released from ViewEngine, states are
        // cleared, the id goes to -1, the path is set to cameraView, and the id ends at -7.
        ViewEngine.getInstance().releaseImage(-7L);
        StatusManager.getInstance().clearImageStates();
        StatusManager
                .getInstance().setImageId(-1L, (UUID) null);
        StatusManager
                .getInstance().setImagePath("cameraView");
        StatusManager.getInstance().setImageId(-7L, (UUID) null);
        // The armed task is resumeLiveCamera, which stops the controller's camera if a controller
        // exists.
        setBackTask(this::resumeLiveCamera);
        cameraView = rootView.findViewById(R.id.cameraGLSurfaceView);
        liveCameraCtrl = new LiveCameraCtrl(activity, support, activity.getWindow().getDecorView(), cameraView, backCallback);
        // The camera starts disabled, and showCamera enables it later. onCreate runs before the
        // controller is registered as a surface callback.
        liveCameraCtrl.setCameraEnabled(false);
        liveCameraCtrl.onCreate();
        cameraView.getHolder().addCallback(liveCameraCtrl);
        appIndexClient = SessionManager.getInstance();
        // The session URI combines the package name, the host_makeupcam string and fixed query
        // parameters; onStart starts this session and onStop finishes it.
        appIndexAction = appIndexClient.createSession(
                Uri.parse("android-app://" + activity.getApplicationContext().getPackageName() + "/ymk/"
                        + ResourceUtils.getString(R.string.host_makeupcam) + "/?Type=Look_Live&SourceType=appindexing&SourceId=makeupcam"),
                ResourceUtils.getString(R.string.appindex_title_makeupcam), "Makeup Camera Plus  - Makeover Studio");
        EventHelper.setLookSource(EventHelper.LookSource.MAKEUP_CAM);
        YMKLiveCamEvent.setPhotoTaken(false);
        YMKApplyBaseEvent.resetLook();
        YMKApplyBaseEvent.setSource(YMKApplyBaseEvent.Source.LIVE_CAM);
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);
        sendQuickLaunchEvent();
        PermissionRequest permissionRequest = buildPermissionFlow().build();
        // The callback runs on RxSchedulers.ERROR_CONSUMER, not on the caller's thread.
        permissionRequest.requestPermissions().subscribe(new PermissionRequest.PermissionCallback(permissionRequest) {
                @Override
                public void onPermissionGranted() {
                    CameraCtrl.turnOnGpsWhenPermissionGranted(activity, permissionRequest);
                }
            }, RxSchedulers.ERROR_CONSUMER);
    }

    /**
     * Referenced only as the back task armed in initCamera.
     */
    private void resumeLiveCamera() {
        if (liveCameraCtrl != null) {
            liveCameraCtrl.stopCamera();
        }
    }

    /**
     * Required and optional permissions come from CameraCtrl. A launch whose intent has
     * FROM_DEEPLINK true gets setCancelFinish; any other launch gets LauncherActivity as the
     * target activity.
     */
    private PermissionRequest.PermissionRequestBuilder buildPermissionFlow() {
        PermissionRequest.PermissionRequestBuilder builder = PermissionHelper.buildPermissionDialog(activity, R.string.permission_camera_fail).setRequiredPermissions(CameraCtrl.getRequiredPermissions()).setOptionalPermissions(CameraCtrl.getOptionalPermissions());
        if (activity.getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            builder.setCancelFinish();
        } else {
            builder.setTargetActivity(LauncherActivity.class);
        }
        return builder;
    }

    private static void sendQuickLaunchEvent() {
        // Send benchmark result event.
        if (QuickLaunchSettings.hasBenchmarkResult() && QuickLaunchSettings.isResultReportPending()) {
            BenchmarkResultEvent.newBuilder()
                    .setResult(QuickLaunchSettings.getBenchmarkResult())
                    .setTime(QuickLaunchSettings.getBenchmarkTime()).send();
            QuickLaunchSettings.clearResultReportPending();
        }
    }

    /**
     * Takes the first exit that matches. It finishes when BACK_TARGET_FINISH is true, or starts
     * the BACK_TARGET_CLASS activity and finishes. It stops without finishing when
     * handleBackRedirect handled the back. Otherwise it starts the sender intent if there is one,
     * or the launcher when no template is in use, and then finishes. For example, an intent with
     * no extras while a template is in use simply finishes.
     */
    private void handleBack() {
        cancelBackTask();
        Intent intent = activity.getIntent();
        if (intent != null) {
            if (intent.getBooleanExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), false)) {
                activity.finish();
                return;
            }
            // If present, the extra must hold a Class; any other serializable value fails this
            // cast.
            final Class backTargetClass = (Class) intent.getSerializableExtra(ResourceUtils.getString(R.string.BACK_TARGET_CLASS));
            if (backTargetClass != null) {
                Intent targetIntent = new Intent(activity.getApplicationContext(), backTargetClass);
                activity.startActivity(targetIntent);
                activity.finish();
                return;
            }
            if (ActivityHelper.handleBackRedirect(activity)) {
                return;
            }
        }
        if (SenderIntentHelper.hasSenderIntent(activity)) {
            activity.startActivity(SenderIntentHelper.createSenderIntent(activity));
        } else if (DownloadUseUtils.getUseTemplate(activity) == null){
            Intent launcherIntent = new Intent(activity.getApplicationContext(), LauncherActivity.class);
            activity.startActivity(launcherIntent);
        }
        activity.finish();
    }

    private void applySkuFromIntent() {
        final Intent intent = activity.getIntent();
        final SkuManager2 skuManager = SkuManager2.getInstance();
        // The consultation keys are set on every call, even when the intent carries no SkuType and
        // the method returns early.
        skuManager.setConsultationKeys(Collections.singleton(ConsultationModeHelper.getConsultationKey()));
        if (intent == null || intent.getStringExtra("SkuType") == null) {
            return;
        }

        BeautyMode mode = BeautyMode.valueOfDeepLinkType(intent.getStringExtra("SkuType"));
        SkuManager2.getInstance().getPreviewMapEntry(mode.getFeatureType().toString());
    }

    /**
     * Starts the controller and restarts the app-index session. It is the counterpart of onStop,
     * which finishes and releases that session.
     */
    public void onStart() {
        if (!disabled && liveCameraCtrl != null) {
            liveCameraCtrl.onStart();
            if (appIndexClient != null) {
                appIndexClient.clear();
                appIndexClient.startSession(appIndexAction);
            }
        }
    }

    public void onResume() {
        if (disabled || liveCameraCtrl == null) {
            return;
        }

        // The live-cam source is recorded before the permission check, so it updates even when the
        // camera cannot open.
        recordLiveCamSource();

        if (!liveCameraCtrl.hasCameraPermission()) {
            return;
        }

        liveCameraCtrl.onResume();

        // Opening the camera and launching the benchmark exclude each other: with no stored result
        // the benchmark activity starts and the camera is not opened on this resume.
        if (!launchBenchmarkIfNeeded()) {
            liveCameraCtrl.openCamera();
        }

        // Image states are cleared unless the share page is showing or the intent is an event
        // intent.
        if (!CameraRedirectPageUnit.isSharePageShowing(activity)) {
            Intent intent = activity.getIntent();
            if (!EventUnit.isEventIntent(intent)) {
                StatusManager.getInstance().clearImageStates();
            }
        }
    }

    /**
     * Returns true after starting GpuBenchmarkActivity with request code 999 and the CAMERA source
     * ordinal; returns false without side effects when a result is already stored.
     */
    private boolean launchBenchmarkIfNeeded() {
        if (QuickLaunchSettings.hasBenchmarkResult()) {
            return false;
        }
        final Intent intent = new Intent(activity.getApplicationContext(), GpuBenchmarkActivity.class)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal());
        activity.startActivityForResult(intent, 999);
        return true;
    }

    private void recordLiveCamSource() {
        YMKLiveCamEvent.Source.updateFromIntent(activity.getIntent());
    }

    /**
     * The pause counterpart of onResume; it is skipped when the presenter is disabled or
     * destroyed.
     */
    public void suspendCamera() {
        if (!disabled && liveCameraCtrl != null) {
            liveCameraCtrl.onPause();
        }
    }

    public void onStop() {
        if (disabled || liveCameraCtrl == null) {
            return;
        }
        liveCameraCtrl.onStop();
        // Finishes the session before releasing the client; both calls use the session action
        // built once in initCamera.
        if (appIndexClient != null) {
            appIndexClient.finishSession(appIndexAction);
            appIndexClient.release();
        }
    }

    /**
     * Dropping the reference makes the null-checking methods no-ops afterwards. onNewIntent
     * checks for null as well.
     */
    public void destroyCamera() {
        if (disabled || liveCameraCtrl == null) {
            return;
        }
        // The controller is removed as a surface callback before onDestroy, so the holder no
        // longer calls it during teardown.
        cameraView.getHolder().removeCallback(liveCameraCtrl);
        liveCameraCtrl.onDestroy();
        liveCameraCtrl = null;
    }

    private void showCamera() {
        // Acts only when the camera is not ready: it stops the camera, enables it, resumes the
        // controller, then shows the root view. A ready camera leaves everything as it is.
        if (liveCameraCtrl != null && !liveCameraCtrl.isCameraReady()) {
            liveCameraCtrl.stopCamera();
            liveCameraCtrl.setCameraEnabled(true);
            liveCameraCtrl.onResume();
            rootView.setVisibility(View.VISIBLE);
        }
    }

    public void onNewIntent(final Intent intent) {
        // Does nothing unless initCamera has built liveCameraCtrl and destroyCamera has not run.
        if (disabled || liveCameraCtrl == null) {
            return;
        }
        // Both modes default to false, so an intent without these extras turns them off.
        liveCameraCtrl.liveCameraMode = intent.getBooleanExtra("LiveCameraMode", false);
        liveCameraCtrl.sponsoredMode = intent.getBooleanExtra("SponsoredMode", false);
        // The guid is whitelisted before the sponsored check, so this happens in both branches.
        SkuUnit.addSkuIdToWhiteList(intent.getStringExtra("extra_sku_guid"));

        if (liveCameraCtrl.sponsoredMode) {
            final String skuType = intent.getStringExtra("extra_sku_type");
            final String skuGuid = intent.getStringExtra("extra_sku_guid");
            final String skuItemGuid = intent.getStringExtra("extra_sku_item_guid");
            final String lookGuid = intent.getStringExtra("extra_look_guid");

            // The sponsored SKU extras are copied onto the activity's own intent, with version
            // computed from 38.0, so code that later reads activity.getIntent() sees this SKU;
            // then resetSku runs before applySponsoredSku.
            activity.getIntent()
                    .putExtra("SponsoredMode", intent.getBooleanExtra("SponsoredMode", false))
                    .putExtra("version", String.valueOf(TemplateConsts.toVersionCode("38.0")))
                    .putExtra("SkuGuid", skuGuid)
                    .putExtra("SkuItemGuid", skuItemGuid)
                    .putExtra("SkuType", skuType)
                    .putExtra("guid", lookGuid)
                    .putExtra("Guid", lookGuid);

            liveCameraCtrl.resetSku();
            liveCameraCtrl.applySponsoredSku();
        } else {
            liveCameraCtrl.handleIntentSku(intent);
        }
        showCamera();
    }

    /**
     * Reverses showCamera: it stops and disables the camera and hides the root view. It checks
     * only for a controller, not the disabled flag.
     */
    public void hideCamera() {
        if (liveCameraCtrl != null) {
            liveCameraCtrl.stopCamera();
            liveCameraCtrl.setCameraEnabled(false);
            rootView.setVisibility(View.GONE);
        }
    }

}
