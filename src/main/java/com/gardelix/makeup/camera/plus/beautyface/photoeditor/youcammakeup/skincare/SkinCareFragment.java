/*
 * Runs the skin-care camera screen by building a SkinCareCtrl around the layout's GPU camera view
 * and forwarding each fragment lifecycle step to it. onActivityCreated resets shared status,
 * builds the controller, registers it as the surface holder callback and reports a stored
 * benchmark result. onDestroy undoes that registration and drops the controller. On resume, when
 * no benchmark result is stored, a GPU benchmark activity is started for result with request code
 * 999 instead of resuming the controller, and a non-OK answer sends the screen through the exit
 * callback. A termination handler wraps a task that stops the camera, and it is disarmed on exit
 * or when the host finishes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.BeautyCircleSetup;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.SenderIntentHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.BenchmarkResultEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.CameraRedirectPageUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.ExceptionHandlerActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.GpuBenchmarkActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.GPUImageCameraView;

import java.util.UUID;

public class SkinCareFragment extends Fragment
{
    private static final String TAG_FRAGMENT = "SkinCareFragment";

    /**
     * Kept from onCreateView because onActivityCreated looks up the camera view inside it.
     */
    private View rootView;
    private GPUImageCameraView cameraView;

    private SkinCareCtrl skinCareCtrl;

    /**
     * Created by setPendingTask in onActivityCreated and null before that; runPendingTask only
     * disarms it and never clears the field.
     */
    private ExceptionHandlerActivity.TerminationHandler pendingTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.debug(TAG_FRAGMENT, getClass().getName() + " Lifecycle: onCreateView");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_skin_care_generic, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        BeautyCircleSetup.initialize();

        resetStatusState();

        // Only the call's effect is wanted; the returned instance is discarded.
        BeautifierManager.getInstance();

        // for crash pending task
        setPendingTask(new Runnable() {
            @Override
            public void run() {
                if (skinCareCtrl != null) {
                    skinCareCtrl.stopCamera();
                }
            }
        });

        cameraView = rootView.findViewById(R.id.cameraGLSurfaceView);
        // The host activity is cast to ActivityCameraHost, so hosting this fragment in an activity
        // that does not implement it throws ClassCastException here.
        skinCareCtrl = new SkinCareCtrl(getActivity(), (ActivityCameraHost) getActivity(), rootView, cameraView, ctrlListener);
        skinCareCtrl.onCreate();
        // Added after onCreate so surface events reach an initialized controller; onDestroy
        // removes the same callback.
        cameraView.getHolder().addCallback(skinCareCtrl);

        applyQuickLaunch();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.debug(TAG_FRAGMENT, "Start");
        // No null check is needed because onActivityCreated always runs before onStart, so the
        // controller is already set.
        skinCareCtrl.onStart();

    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.debug(TAG_FRAGMENT, "Resume");

        // Clears the name that onPause stores, marking this page as no longer paused.
        Globals.getInstance().setPausedActivityName(null); // clear current page
        // Without camera permission nothing else happens: no benchmark, no controller resume and
        // no status changes.
        if (!skinCareCtrl.hasCameraPermission()) {
            return;
        }

        // When the benchmark activity is launched the controller stays paused. Returning from it
        // triggers onResume again, which resumes the controller once a result is stored.
        if (!launchBenchmarkIfNeeded()) {
            skinCareCtrl.onResume();
        }

        StatusManager.getInstance().setImagePath("skinCareView");

        // Shared status is reset only when CameraRedirectPageUnit reports that no redirect is due,
        // so a pending redirect keeps its state.
        if (!CameraRedirectPageUnit.shouldRedirect(getActivity())) {
            StatusManager.getInstance().resetState();
        }
    }

    @Override
    public void onPause()
    {
        Log.debug(TAG_FRAGMENT, "Pause");

        // The controller pauses before the paused page name is recorded and before super.onPause.
        skinCareCtrl.onPause();
        Globals.getInstance().setPausedActivityName("skinCareView");

        // When the host is finishing, the termination handler is disarmed here as well as in
        // onExit.
        if (getActivity() != null && getActivity().isFinishing()) {
            runPendingTask();
        }

        super.onPause();
    }

    @Override
    public void onStop()
    {
        Log.debug(TAG_FRAGMENT, "Stop");
        skinCareCtrl.onStop();
        super.onStop();

    }

    @Override
    public void onDestroy()
    {
        Log.debug(TAG_FRAGMENT, "Destroy");

        // The holder callback is removed before the controller is destroyed, so surface events
        // stop reaching it.
        cameraView.getHolder().removeCallback(skinCareCtrl);
        skinCareCtrl.onDestroy();
        // From here on, handleKeyCode, handleTouchEvent and isSkinCareActive return false, and the
        // pending task skips stopCamera.
        skinCareCtrl = null;
        super.onDestroy();
    }

    public boolean handleKeyCode(int keyCode)
    {
        // True only while the controller exists and reports keyCode as a volume key.
        return skinCareCtrl != null && skinCareCtrl.isVolumeKey(keyCode);
    }

    public boolean handleTouchEvent(int event)
    {
        return skinCareCtrl != null && skinCareCtrl.isShutterKey(event);
    }

    public boolean isSkinCareActive()
    {
        // Returns the controller's onBackPressed result rather than a separate state flag; false
        // once the controller is gone.
        return skinCareCtrl != null && skinCareCtrl.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.verbose(TAG_FRAGMENT, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);

        super.onActivityResult(requestCode, resultCode, data);

        // 999 is the request code used by launchBenchmarkIfNeeded; any other result code,
        // including a cancelled benchmark, exits the screen.
        if (requestCode == 999 && resultCode != Activity.RESULT_OK) {
            ctrlListener.onExit();
        }
    }

    /**
     * Returns true when it started the benchmark, which tells onResume not to resume the
     * controller.
     */
    private boolean launchBenchmarkIfNeeded()
    {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.hasBenchmarkResult()) {
            return false;
        }
        // The trigger source is sent as the enum's ordinal, an int, not as the enum itself.
        startActivityForResult(new Intent(Globals.getInstance().getApplicationContext(), GpuBenchmarkActivity.class)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal()), 999);
        return true;
    }

    private void resetStatusState()
    {
        // Releases image -7, then resets status and sets ids -1 and -7 to a null UUID.
        ViewEngine.getInstance().releaseImage(-7L);
        StatusManager.getInstance().resetState();
        StatusManager.getInstance().setImageId(-1L, (UUID) null);
        StatusManager.getInstance().setImageId(-7L, (UUID) null);
    }

    /**
     * Exit routing is checked in this order: the launching intent's finish flag, then its
     * back-target class, then ActivityHelper's back redirect, and finally a sender intent or the
     * launcher activity.
     */
    private final SkinCareCtrl.SkinCareCallback ctrlListener = new SkinCareCtrl.SkinCareCallback() {
        @Override
        public void onExit()
        {
            // Disarms the termination handler before any navigation starts.
            runPendingTask();

            if (getActivity() != null) {
                Intent launcherCamera = getActivity().getIntent();
                if (launcherCamera != null) {
                    // With the finish flag set, the host just finishes and no other activity is
                    // started.
                    if (launcherCamera.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                        getActivity().finish();
                        return;
                    } else {
                        // The back target is carried as a serialized Class; when present it is
                        // started and the host finishes.
                        Class backClass = (Class) launcherCamera.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                        if (backClass != null) {
                            Intent intent = new Intent(Globals.getInstance().getApplicationContext(), backClass);
                            startActivity(intent);
                            getActivity().finish();
                            return;
                        } else {
                            // A true result means the redirect was handled; false falls through to
                            // the launcher step.
                            if (ActivityHelper.handleBackRedirect(getActivity())) {
                                return;
                            }
                        }
                    }
                }
                // Start Launcher Activity
                if (SenderIntentHelper.hasSenderIntent(getActivity())) {
                    final Intent intent = SenderIntentHelper.createSenderIntent(getActivity());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
                    startActivity(intent);
                }
                getActivity().finish();
            }
        }

    };

    private static void applyQuickLaunch()
    {
        // Reports only once per stored result: both a result and the pending flag are required,
        // and the flag is cleared after sending.
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings.hasBenchmarkResult()
                && QuickLaunchPreferenceHelper.QuickLaunchSettings.isResultReportPending()) {
            BenchmarkResultEvent.newBuilder()
                    .primaryResult(QuickLaunchPreferenceHelper.QuickLaunchSettings.getPrimaryResult())
                    .secondaryResult(QuickLaunchPreferenceHelper.QuickLaunchSettings.getSecondaryResult())
                    .send();

            QuickLaunchPreferenceHelper.QuickLaunchSettings.clearResultReportPending();
        }
    }


    protected final void setPendingTask(final Runnable pendingTask) {
        // The previous handler, if any, is disarmed before it is replaced.
        runPendingTask();
        this.pendingTask = new ExceptionHandlerActivity.TerminationHandler(pendingTask);
    }

    protected final void runPendingTask() {
        // Reads the field once into a local before the null check.
        final ExceptionHandlerActivity.TerminationHandler task = pendingTask;
        if (task != null) {
            task.disarm();
        }
    }
}
