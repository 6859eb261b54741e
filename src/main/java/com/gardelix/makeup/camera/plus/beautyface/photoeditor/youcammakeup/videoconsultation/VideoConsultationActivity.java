/*
 * Runs a live-camera video consultation screen whose CameraCtrl handles the camera, the surface
 * callbacks, keys, back presses and closing. onCreate first decides bypassMode, then either
 * finishes early or sets up image state, the camera, an app-index session and a permission
 * request. Most later callbacks check bypassMode first and only call super when it is set, because
 * the camera objects were never built in that case. When the camera closes, cameraCallback chooses
 * the next screen; a missing GPU benchmark makes onResume start GpuBenchmarkActivity, and its
 * result comes back through onActivityResult.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cyberlink.beautycircle.BeautyCircleSetup;
import com.cyberlink.clrtc.util.DeviceCapability;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.SenderIntentHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.BenchmarkResultEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.EventHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.session.SessionManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.CameraRedirectPageUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event.EventUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadUseUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.PermissionHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.clrtc.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.model.MeetingInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.ExceptionHandlerActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.GpuBenchmarkActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.SplashActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.pf.common.AppContext;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ConsultationModeHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.GPUImageCameraView;

import java.util.Collections;
import java.util.UUID;

public class VideoConsultationActivity extends ExceptionHandlerActivity {

    static {
        // Runs once when the class loads, before any instance exists, so device capability data
        // from R.raw.devices_list is loaded before onCreate.
        DeviceCapability.init(AppContext.getContext(), R.raw.devices_list);
    }

    private GPUImageCameraView cameraView;
    private CameraCtrl cameraCtrl;
    /**
     * Created in onCreate, cleared and started in onStart, finished and released in onStop; the
     * null checks cover paths where onCreate returned before creating it.
     */
    private SessionManager appIndexClient;
    private SessionManager.Session appIndexAction;
    /**
     * Set once at the top of onCreate and read by most overrides; when true, none of the camera,
     * session or status setup in onCreate ran.
     */
    private boolean bypassMode;

    /**
     * Made the StatusManager current key in onCreate and reset in onDestroy.
     */
    private final String statusManagerKey = "ONE_ON_ONE_STATUS_MANAGER_KEY";
    /**
     * Runs when CameraCtrl closes, and also from onActivityResult when the benchmark returns
     * without RESULT_OK.
     */
    private final CameraCtrl.CloseListener cameraCallback = new CameraCtrl.CloseListener() {
        @Override
        public void onClosed() {
            // Removes the termination handler before leaving, so the stopCamera runnable
            // registered in onCreate does not remain set for this exit.
            clearTerminationHandler();
            Intent fromIntent = getIntent();
            // Terminate page as request
            if (fromIntent != null) {
                // Precedence is a finish flag, then a target class, then ActivityHelper's
                // redirect; each match returns early, and a handled redirect returns without
                // calling finish here.
                if (fromIntent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                    finish();
                    return;
                } else {
                    // Redirect to target page
                    Class<?> targetClass = (Class<?>) fromIntent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                    if (targetClass != null) {
                        Intent intent = new Intent(getApplicationContext(), targetClass);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    // check if a redirect was already handled
                    if (ActivityHelper.handleBackRedirect(VideoConsultationActivity.this)) {
                        return;
                    }
                }
            }
            // check if got sender intent
            if (SenderIntentHelper.hasSenderIntent(VideoConsultationActivity.this)) {
                // A sender intent wins; otherwise the launcher opens only when no template is in
                // use, and in every case reaching this point the activity finishes below.
                startActivity(SenderIntentHelper.createSenderIntent(VideoConsultationActivity.this));
            } else if (DownloadUseUtils.getUseTemplate(VideoConsultationActivity.this) == null) {
                // redirect to launcher
                Intent mainIntent = new Intent(getApplicationContext(), LauncherActivity.class);
                startActivity(mainIntent);
            }
            finish();

        }
    };

    private void clearSessionAndFinish() {
        ActivityHelper.clearSession((Context) this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Decided before super.onCreate; each path below calls super.onCreate(null) exactly once,
        // so saved instance state is never passed on.
        bypassMode = !(SplashActivity.isAppInitialized(this) && SplashActivity.isLaunchReady(this));
        if (bypassMode) {
            super.onCreate(null);
            return;
        }

        // Read before the enabled check but used only once the null check below has passed.
        final MeetingInfo meetingInfo = getIntent().getParcelableExtra("MEETING_INFO");

        // This path and the null-MeetingInfo path clear the session and finish with bypassMode
        // still false and cameraCtrl never created.
        if (!VideoConsultationUtility.isEnabled()) {
            VideoConsultationUtility.VideoConsultationLogger.warn("VideoConsultationActivity", "enter VideoConsultationActivity using NOP instance ");
            super.onCreate(null);
            clearSessionAndFinish();
            return;
        }

        if (meetingInfo == null) {
            VideoConsultationUtility.VideoConsultationLogger.warn("VideoConsultationActivity", "enter VideoConsultationActivity, but MeetingInfo is null");
            super.onCreate(null);
            clearSessionAndFinish();
            return;
        }

        BeautyCircleSetup.initialize();
        super.onCreate(null);
        VideoConsultationUtility.VideoConsultationLogger.info("VideoConsultationActivity", "onCreate");

        w.utility.WindowHelper.configure(getWindow());

        this.activityCallbacks.setEnabled(true);
        setContentView(R.layout.activity_video_consultation);

        // Refreshes the SKU list for the single consultation key before the camera is created.
        SkuManager2.getInstance().updateSkuList(Collections.singleton(ConsultationModeHelper.getConsultationKey()));

        // The current key is switched to statusManagerKey before the image-state calls that
        // follow; the ids -12 and -1 are passed as given.
        ViewEngine.getInstance().releaseImage(-12L);
        StatusManager.setCurrentKey((Object) statusManagerKey);
        StatusManager.getInstance().clearImageStates();
        StatusManager.getInstance().setImageId(-1L, (UUID) null);
        StatusManager.getInstance().setImagePath("cameraView");
        StatusManager.getInstance().setImageId(-12L, (UUID) null);

        // Null-checked because onDestroy sets cameraCtrl to null after destroying it.
        this.setTerminationRunnable(new Runnable() {
            @Override
            public void run() {
                if (cameraCtrl != null) {
                    cameraCtrl.stopCamera();
                }
            }
        });

        cameraView = (GPUImageCameraView) findViewById(R.id.cameraGLSurfaceView);
        // The last argument is true only when meetingType is 2; cameraCtrl is also added as the
        // surface holder callback, and onDestroy removes it again.
        cameraCtrl = new CameraCtrl(this, this, getWindow().getDecorView(), cameraView, cameraCallback, meetingInfo.meetingType == 2);
        cameraCtrl.onCreate();
        cameraView.getHolder().addCallback(cameraCtrl);

        appIndexClient = SessionManager.getInstance();
        appIndexAction = appIndexClient.createSession(
                Uri.parse("android-app://" + getApplicationContext().getPackageName()  + "/ymk/" + getResources().getString(R.string.host_makeupcam)),
                getResources().getString(R.string.appindex_title_makeupcam),
                "Makeup Camera Plus  - Makeover Studio"
        );

        // The pending event and the live cam event state are reset before the quick launch
        // report is handled.
        EventHelper.setPending(false);
        YMKLiveCamEvent.setPhotoTaken(false);
        YMKApplyBaseEvent.resetLook();
        YMKApplyBaseEvent.setSource(YMKApplyBaseEvent.Source.LIVE_CAM);
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);
        // Runs after the event state resets above, so a pending benchmark report is sent with
        // LIVE_CAM as the current source.
        handleQuickLaunch();

        final PermissionRequest permissionRequest = createPermissionRequest()
                .build();

        // On grant only the location permission choice is saved; the camera itself resumes in
        // onResume once hasCameraPermission is true, and errors go to the shared error consumer.
        permissionRequest.requestPermissions().subscribe(new PermissionRequest.PermissionCallback(permissionRequest) {
            @Override
            public void onPermissionGranted() {
                CameraCtrl.saveLocationPermission(VideoConsultationActivity.this, permissionRequest);
            }
        }, RxSchedulers.ERROR_CONSUMER);

        // Added to the launch intent at the end of setup, so later reads of getIntent see it.
        getIntent().putExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR", true);
    }

    private void recordSourceFromIntent() {
        YMKLiveCamEvent.Source.updateFromIntent(getIntent());
    }

    /**
     * Sends only when a result exists and its report is pending, then clears the pending flag; a
     * stored result that is not pending sends nothing.
     */
    private static void handleQuickLaunch() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.hasBenchmarkResult() && QuickLaunchPreferenceHelper.QuickLaunchSettings.isResultReportPending()) {
            BenchmarkResultEvent.newBuilder()
                    .setResult(QuickLaunchPreferenceHelper.QuickLaunchSettings.getBenchmarkResult())
                    .setType(QuickLaunchPreferenceHelper.QuickLaunchSettings.getBenchmarkType())
                    .send();

            QuickLaunchPreferenceHelper.QuickLaunchSettings.clearResultReportPending();
        }
    }

    /**
     * Shared by onCreate and onNewIntent: camera permissions are required, the others optional;
     * cancelling from a deep link finishes, otherwise it goes to LauncherActivity.
     */
    private PermissionRequest.PermissionRequestBuilder createPermissionRequest() {
        PermissionRequest.PermissionRequestBuilder permissionRequestBuilder = PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail)
                .setRequiredPermissions(CameraCtrl.getCameraPermissions())
                .setOptionalPermissions(CameraCtrl.getOptionalPermissions());

        if (getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            permissionRequestBuilder.setCancelFinish();
        } else {
            permissionRequestBuilder.setTargetActivity(LauncherActivity.class);
        }

        return permissionRequestBuilder;
    }

    @Override
    protected void onStart() {
        if (bypassMode) {
            super.onStart();
            return;
        }
        super.onStart();
        VideoConsultationUtility.VideoConsultationLogger.info("VideoConsultationActivity", "onStart");
        // Each time the screen becomes visible the session is cleared and restarted; onStop
        // finishes and releases it.
        cameraCtrl.onStart();
        if (appIndexClient != null) {
            appIndexClient.clear();
            appIndexClient.startSession(appIndexAction);
        }
    }

    @Override
    protected void onResume() {
        if (bypassMode) {
            super.onResume();
            return;
        }
        super.onResume();

        // Reads the current intent, which applyNewIntent may have replaced.
        recordSourceFromIntent();

        VideoConsultationUtility.VideoConsultationLogger.info("VideoConsultationActivity", "onResume");
        // Clears the name recorded in onPause.
        Globals.getInstance().setPausedActivityName(null);

        // Without camera permission the benchmark, camera resume and image-state work are all
        // skipped for this resume.
        if (!cameraCtrl.hasCameraPermission()) {
            return;
        }

        cameraCtrl.updateBenchmark();
        // When no benchmark result is stored, the benchmark activity is started instead and camera
        // resume waits for a later onResume.
        if (!launchGpuBenchmarkIfNeeded()) {
            cameraCtrl.onResume();
        }

        StatusManager.getInstance().setImagePath("cameraView");
        // Image states are cleared only when no camera redirect was handled and the intent is not
        // an event intent.
        if (!CameraRedirectPageUnit.handleRedirect(this) && !EventUnit.isEventIntent(getIntent())) {
            StatusManager.getInstance().clearImageStates();
        }
    }

    @Override
    protected void onPause() {
        if (bypassMode) {
            super.onPause();
            return;
        }
        VideoConsultationUtility.VideoConsultationLogger.info("VideoConsultationActivity", "onPause");

        // The camera pauses before the paused name is recorded and before super.onPause.
        cameraCtrl.onPause();

        Globals globals = Globals.getInstance();
        globals.setPausedActivityName("VIDEO_CONSULTATION_ACTIVITY");
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (bypassMode) {
            super.onStop();
            return;
        }
        VideoConsultationUtility.VideoConsultationLogger.info("VideoConsultationActivity", "onStop");
        cameraCtrl.onStop();
        if (appIndexClient != null) {
            appIndexClient.finishSession(appIndexAction);
            appIndexClient.release();
        }


        super.onStop();
    }

    @Override
    protected void onDestroy() {
        VideoConsultationUtility.VideoConsultationLogger.info("VideoConsultationActivity", "onDestroy");
        // Runs even in bypass mode, before the check below.
        StatusManager.resetCurrentKey();
        EditDataHolder.clearAll();

        if (bypassMode) {
            super.onDestroy();
            return;
        }
        // release runs in try so the finally block still detaches the surface callback and
        // destroys cameraCtrl if it throws; cameraCtrl is nulled so the termination runnable skips
        // it.
        if (VideoConsultationUtility.isEnabled()) {
            try {
                VideoConsultationUtility.getInstance().release();
            } finally {
                if (this.cameraView != null) {
                    this.cameraView.getHolder().removeCallback(this.cameraCtrl);
                }

                if (this.cameraCtrl != null) {
                    this.cameraCtrl.onDestroy();
                    this.cameraCtrl = null;
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (bypassMode) {
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (bypassMode) {
            return super.onKeyUp(keyCode, event);
        }
        // CameraCtrl gets the key first; super handles it only when CameraCtrl returns false.
        return cameraCtrl.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void handleBackPressed() {
        if (bypassMode) {
            super.handleBackPressed();
            return;
        }
        // Back reaches super only when CameraCtrl returns true from onBackPressed.
        if (cameraCtrl.onBackPressed()) {
            super.handleBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        Log.info("VideoConsultationActivity", "NewIntent");
        // super runs before the bypass check, so the base class sees every new intent.
        super.onNewIntent(intent);
        if (bypassMode) {
            return;
        }

        final PermissionRequest permissionRequest = createPermissionRequest()
                .build();
        // The new intent is applied only after permissions are granted; otherwise the old intent
        // stays current.
        permissionRequest.requestPermissions().subscribe(new PermissionRequest.PermissionCallback(permissionRequest) {
            @Override
            public void onPermissionGranted() {
                CameraCtrl.saveLocationPermission(VideoConsultationActivity.this, permissionRequest);
                applyNewIntent(intent);
            }
        }, RxSchedulers.ERROR_CONSUMER);
    }

    private void applyNewIntent(Intent intent){
        // A sender can set IGNORE_ON_NEW_INTENT to keep the current intent; otherwise setIntent
        // runs before cameraCtrl.onNewIntent so it and later getIntent reads see the new one.
        if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            return;
        }

        setIntent(intent);
        cameraCtrl.onNewIntent();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        if (bypassMode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Log.debug("VideoConsultationActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // On RESULT_OK the check waits 2000 ms, then finishes only if the permission checker
            // passes.
            case 48166: {
                if (resultCode == RESULT_OK) {
                    Globals.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (PermissionChecker.forActivity(VideoConsultationActivity.this).pass()) {
                                finish();
                            }
                        }
                    }, 2000L);
                }
                break;
            }

            // 999 is the request code launchGpuBenchmarkIfNeeded uses; any result other than
            // RESULT_OK runs the same exit path as a camera close.
            case 999: {
                if (resultCode != RESULT_OK) {
                    cameraCallback.onClosed();
                }
                break;
            }

        }
    }

    /**
     * Returns false when a result is already stored; otherwise starts the benchmark with
     * TRIGGER_SOURCE set to the CAMERA ordinal under request code 999 and returns true.
     */
    private boolean launchGpuBenchmarkIfNeeded() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.hasBenchmarkResult()) {
            return false;
        }

        startActivityForResult(
                new Intent(getApplicationContext(), GpuBenchmarkActivity.class)
                        .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal()),
                999
        );
        return true;
    }
}
