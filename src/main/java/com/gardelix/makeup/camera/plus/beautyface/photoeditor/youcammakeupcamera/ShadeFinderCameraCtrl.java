/*
 * Runs the shade finder screen around one CameraSession. initialize hooks up the engine's shade
 * reports, the shot and back buttons and a layout listener. The camera opens only when the screen
 * is resumed, the surface exists, permissions are granted and no camera is open, whichever of
 * startCamera, surfaceCreated or cancelCapture comes last. Each open feeds preview frames to the
 * engine and publishes the camera on cameraEvents. The first open also takes a busy session and
 * posts a SetupTask, which reaches private state through the static accessors. A shot hands the
 * last passing analysis to CameraActivity, or resumes the preview when there is none.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.View;

import com.cyberlink.clgpuimage.GPUImage;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.EventHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toaster;
import com.pf.makeupcam.camera.CameraSession;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.ShadeAnalysisData;
import com.pf.makeupcam.camera.ShadeFinderQualityCheck;
import com.pf.makeupcam.utility.CameraUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The shade finder camera: opens the front camera, then sets the live engine up for shade
 * analysis ({@link SetupTask}) once the camera reports in and the view is laid out, and keeps the
 * last analysis the engine reports. Setup covers the screen with a busy session until it is done.
 */
public class ShadeFinderCameraCtrl extends AbstractCameraCtrl implements SurfaceHolder.Callback {

    private static final String TAG = "ShadeFinderCameraCtrl";

    /** Told when the camera can't be used; the screen closes. */
    public interface CameraListener {
        void onCameraFailed();
    }

    /** Told each time the engine has analysed a frame. */
    public interface ShadeAnalysisCallback {
        void onAnalyze(ShadeAnalysisData data, ShadeFinderQualityCheck qualityCheck, LiveMakeupCtrl.PreviewFrame frame);
    }

    /** Told when the engine is set up for shade analysis. */
    public interface SetupCallback {
        void onSetupDone();
    }

    private final FragmentActivity activity;
    private final ActivityCameraHost host;
    private final View rootView;
    private final GPUImageCameraView cameraView;
    private final CameraListener listener;
    private final CameraSession cameraSession;
    /**
     * Main-thread handler: the set-up task, the enabling of the shot button and the camera failure
     * report all run here, and onDestroy drops whatever is still queued.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A BehaviorSubject replays its latest value, so a subscriber added after the camera opened
     * still gets that camera at once.
     */
    private final BehaviorSubject<Object> cameraEvents = BehaviorSubject.create();
    /** Keeps the view's last layout: the view is laid out before the set-up subscribes. */
    private final BehaviorSubject<Object> onCameraViewLaidOut = BehaviorSubject.create();
    private final BusySession.BusySessionHolder setupSignal = new BusySession.BusySessionHolder();
    private final AtomicBoolean resumed = new AtomicBoolean();
    private final AtomicBoolean surfaceReady = new AtomicBoolean();

    private Camera camera;
    private int cameraId = -1;
    /**
     * Starts out disposed, so setSetupDisposable and onDestroy can dispose it before any set-up
     * has run.
     */
    private Disposable setupDisposable = Disposables.disposed();
    /**
     * While this is false, each successful openCamera posts a new SetupTask; it is changed only
     * through setSetupStarted.
     */
    private volatile boolean setupStarted;
    private volatile boolean setupDone;
    /**
     * volatile, so a value written by the report callback is seen by capturePhoto when the shot
     * button is clicked.
     */
    private volatile ShadeAnalysisData lastAnalysis;
    private View shotButton;

    /**
     * Posts to the main handler so the shot button, disabled in initialize, is enabled on the main
     * thread whichever thread reports that the set-up is done.
     */
    private final SetupCallback setupCallback = () -> handler.post(() -> {
        if (shotButton != null) {
            shotButton.setEnabled(true);
        }
    });

    private final ShadeAnalysisCallback analysisCallback = (data, qualityCheck, frame) -> {
        // Analyses without a passed quality check are dropped, and nothing here clears the field.
        // A later failing frame therefore leaves the last passing analysis in place.
        if (qualityCheck != null && qualityCheck.isPassed()) {
            lastAnalysis = data;
        }
    };

    public ShadeFinderCameraCtrl(FragmentActivity activity, ActivityCameraHost host, View rootView,
                                 GPUImageCameraView cameraView, CameraListener listener) {
        this.activity = activity;
        this.host = host;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.listener = listener;
        this.cameraSession = new CameraSession(cameraView, null, GPUImage.ScaleType.CENTER_CROP_CAMERA_YUV_BUFFER);
    }

    // ---- for the setup helpers ----

    static Handler getHandler(ShadeFinderCameraCtrl ctrl) {
        return ctrl.handler;
    }

    static CameraSession getLiveCtrl(ShadeFinderCameraCtrl ctrl) {
        return ctrl.cameraSession;
    }

    static Observable<Object> getCameraEvents(ShadeFinderCameraCtrl ctrl) {
        return ctrl.cameraEvents;
    }

    static Observable<Object> getOnCameraViewLaidOut(ShadeFinderCameraCtrl ctrl) {
        return ctrl.onCameraViewLaidOut;
    }

    static SetupCallback getSetupCallback(ShadeFinderCameraCtrl ctrl) {
        return ctrl.setupCallback;
    }

    static void setSetupStarted(ShadeFinderCameraCtrl ctrl, boolean started) {
        ctrl.setupStarted = started;
    }

    static void setSetupDisposable(ShadeFinderCameraCtrl ctrl, Disposable disposable) {
        // Disposes the previous subscription before storing the new one, so at most one set-up
        // subscription is held.
        ctrl.setupDisposable.dispose();
        ctrl.setupDisposable = disposable;
    }

    /**
     * The set-up's flag (as AiBaCameraCtrl's setSetupFlag): cleared when the set-up starts, set when
     * it ends; the shot waits for it. The engine keeps analysing ({@link #pauseEngine}).
     */
    static void setPaused(ShadeFinderCameraCtrl ctrl, boolean done) {
        ctrl.setupDone = done;
    }

    /** Pauses this camera's own engine session, not the engine pause the other cameras share. */
    private void pauseEngine(boolean pause) {
        if (pause) {
            cameraSession.getLiveMakeupCtrl().pause();
        } else {
            cameraSession.getLiveMakeupCtrl().resume();
        }
    }

    /** Continuous focus, when the camera has it. */
    static synchronized void applyCameraParameters(ShadeFinderCameraCtrl ctrl) {
        Camera camera = ctrl.camera;
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // The parameters are written back only when continuous-picture focus is listed; a null
        // list of focus modes counts as unsupported.
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
    }

    /** Focus back to continuous after the engine moved it. */
    static void restoreFocus(ShadeFinderCameraCtrl ctrl) {
        applyCameraParameters(ctrl);
    }

    /** The engine applies its settings again to the running preview. */
    static void refreshCamera(ShadeFinderCameraCtrl ctrl) {
        ctrl.cameraSession.getLiveMakeupCtrl().refreshEffects();
    }

    BusySession.BusySessionHolder getSetupSignal() {
        return setupSignal;
    }

    // ---- lifecycle ----

    @Override
    public void initialize() {
        CameraUtils.initialize(activity);
        cameraSession.getLiveMakeupCtrl().setShadeReportCallback(new AnalysisListener(analysisCallback));
        EventHelper.setCamType(EventHelper.CamType.SHADE_FINDER_CAM);
        shotButton = rootView.findViewById(R.id.cameraShotButton);
        if (shotButton != null) {
            // The shot stays disabled until setupCallback enables it once the engine is set up.
            shotButton.setEnabled(false);
            shotButton.setOnClickListener(v -> {
                // prepareCapture pauses the engine first. capturePhoto then either leaves for
                // CameraActivity or undoes the pause through cancelCapture.
                prepareCapture();
                capturePhoto();
            });
        }
        View backButton = rootView.findViewById(R.id.cameraBackButton);
        if (backButton != null) {
            backButton.setOnClickListener(v -> {
                // onBack always returns true, so the back button always closes the camera and
                // reports onCameraFailed, which closes the screen.
                if (onBack()) {
                    listener.onCameraFailed();
                }
            });
        }
        // Every layout pass pushes the view, so the subject always holds the latest layout for a
        // later subscriber.
        cameraView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onCameraViewLaidOut.onNext(v));
    }

    @Override
    public boolean canResume() {
        return hasPermissions();
    }

    @Override
    public void onResume() {
        // Resuming doesn't open the camera. startCamera or surfaceCreated does, and only after
        // this flag is set.
        resumed.set(true);
        pauseEngine(false);
    }

    @Override
    public void startCamera() {
        openCamera();
    }

    @Override
    public void onPause() {
        // The flag is cleared before closing, so a surfaceCreated that arrives while paused won't
        // reopen the camera.
        resumed.set(false);
        pauseEngine(true);
        closeCamera();
    }

    @Override
    public void onDestroy() {
        // Disposes the set-up subscription and closes its busy session, drops queued posts such as
        // a pending SetupTask or failure report, then releases the engine.
        setupDisposable.dispose();
        setupSignal.close();
        handler.removeCallbacksAndMessages(null);
        cameraSession.getLiveMakeupCtrl().release();
    }

    /** Leaves the camera: always allowed. */
    @Override
    public boolean onBack() {
        closeCamera();
        return true;
    }

    @Override
    public void stopCamera() {
        closeCamera();
    }

    @Override
    public boolean hasPermissions() {
        return PermissionRequest.hasPermissions(activity, CameraCtrl.getRequiredPermissions());
    }

    /** The last analysis that passed the quality check, or null. */
    public ShadeAnalysisData getLastAnalysis() {
        return lastAnalysis;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    // ---- the shot: shade finder takes no picture, a shot freezes the last analysis ----

    @Override
    public void prepareCapture() {
        pauseEngine(true);
    }

    /**
     * Freezes the last analysis and opens the live camera in shade finder mode with the skin's
     * shade; before the set-up ended or a face was read the preview goes on.
     */
    @Override
    public void capturePhoto() {
        ShadeAnalysisData analysis = lastAnalysis;
        // The analysis is read once into a local, so the null check and the report read use the
        // same one. Without a finished set-up or a passing analysis, the user sees the face
        // message and the preview comes back.
        if (!setupDone || analysis == null) {
            Toaster.show(R.string.acne_your_face_cannot_be_detected);
            cancelCapture();
            return;
        }
        // The camera is released before CameraActivity starts; the analysis reaches that screen
        // only as its report's colour extra.
        closeCamera();
        ConsultationModeUnit.setCameraMode(ConsultationModeUnit.CameraMode.SHADE_FINDER);
        activity.startActivity(new Intent(activity, CameraActivity.class)
                .putExtra("SHADE_FINDER_PANTONE_COLOR", analysis.getReport().pantone_color));
    }

    @Override
    public void cancelCapture() {
        // Resumes the engine paused by prepareCapture; openCamera does nothing if the camera is
        // still open.
        pauseEngine(false);
        openCamera();
    }

    // ---- camera ----

    private synchronized void openCamera() {
        // All four conditions must hold. For example, if surfaceCreated comes before onResume the
        // call returns here, and a later startCamera or cancelCapture opens the camera.
        if (camera != null || !resumed.get() || !surfaceReady.get() || !hasPermissions()) {
            return;
        }
        try {
            cameraId = CameraUtils.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
            camera = Camera.open(cameraId);
            cameraSession.getLiveMakeupCtrl().setCamera(camera, cameraId);
            cameraSession.getLiveMakeupCtrl().resume();
            // The preview size is read once and used for every frame, since the frame buffers
            // carry no size of their own.
            final Camera.Size size = camera.getParameters().getPreviewSize();
            // The engine analyses the preview frames (the renderer that hands them over is a stand-in).
            camera.setPreviewCallback((data, device) -> {
                // Each callback wraps the buffer in a new PreviewFrame and hands it to the engine,
                // which reports analyses to the listener set in initialize.
                LiveMakeupCtrl.PreviewFrame frame = new LiveMakeupCtrl.PreviewFrame();
                frame.data = data;
                frame.width = size.width;
                frame.height = size.height;
                cameraSession.getLiveMakeupCtrl().processFrame(frame);
            });
            camera.startPreview();
        } catch (Exception e) {
            // Any failure while opening closes whatever was opened, then shows a toast and reports
            // onCameraFailed on the main thread. It returns before the set-up, so no busy session
            // is taken.
            Log.error(TAG, "openCamera", e);
            closeCamera();
            handler.post(() -> {
                Toaster.show(R.string.launcherNoCameraAvailable);
                listener.onCameraFailed();
            });
            return;
        }
        // Only while setupStarted is false: the host's default busy session goes into setupSignal
        // and a SetupTask is posted to the main handler.
        if (!setupStarted) {
            setupSignal.setSession(host.acquireDefaultSession());
            handler.post(new SetupTask(this));
        }
        // Published after the set-up is posted; the subject keeps this camera for a set-up that
        // subscribes later.
        cameraEvents.onNext(camera);
    }

    synchronized void closeCamera() {
        // Returns at once when no camera is open, so repeated calls are harmless. A failing stop
        // or release is logged, and the field is still cleared and the engine told that the camera
        // stopped.
        if (camera == null) {
            return;
        }
        try {
            camera.stopPreview();
            camera.release();
        } catch (Exception e) {
            Log.error(TAG, "closeCamera", e);
        }
        camera = null;
        cameraSession.getLiveMakeupCtrl().onCameraStopped();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady.set(true);
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady.set(false);
        closeCamera();
    }
}
